package com.zendeno.frontend.allocation;

import com.zendeno.core.model.options.LivenessType;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.view.liveness.LivenessSelector;

/**
 * Also offers live and garbage collected objects together.
 */
public class ExtendedLivenessSelector extends LivenessSelector {
    /**
     * @param window the window of the panel that shows the selector
     */
    public ExtendedLivenessSelector(ProfilerWindow window) {
        // Offers every liveness type, in declaration order.
        super(LivenessType.values());
    }
}
