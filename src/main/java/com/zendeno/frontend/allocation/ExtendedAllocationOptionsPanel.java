/*
 * An allocation options panel whose liveness section uses an ExtendedLivenessSelector, built with
 * the profiler window, instead of the plain selector.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.view.liveness.LivenessSelector;

public class ExtendedAllocationOptionsPanel extends AllocationOptionsPanel {

	public ExtendedAllocationOptionsPanel(ProfilerWindow window) {
		super(window);
	}

	@Override
	protected LivenessSelector createLivenessSelector() {
		return new ExtendedLivenessSelector(getWindow());
	}
}
