/*
 * A warning panel listing why allocation data may be incomplete: no array allocations were
 * recorded, or call stacks are only approximate under sampling. Once the panel has been made
 * visible, updateWarnings does nothing until reset() is called.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.WarningPanel;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.model.options.ProfilingMode;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.SessionController;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

public class ArrayAllocationWarning extends WarningPanel {
	private static final Insets INSETS = new Insets(3, 0, 3, 0);
	private static final String NO_ARRAY_MESSAGE = "No array allocations are recorded. To record array allocations, please do not profile in attach mode.";
	// set once the warnings have been displayed; updates are skipped until reset()
	private boolean shown;

	public ArrayAllocationWarning() {
		super(NO_ARRAY_MESSAGE);
		// Hidden at first; passing false leaves shown unchanged, so the panel still counts as not
		// yet shown.
		setVisible(false);
	}

	@Override
	protected Insets getPanelInsets() {
		return INSETS;
	}

	public void updateWarnings(ProfilerWindow window) {
		if (shown) {
			return;
		}
		final SessionController controller = window.getSessionController();
		final SessionConfig sessionConf = window.getSessionConf();
		// A null session config counts as not sampling, so in that case only the array message can
		// appear.
		buildWarnings(controller.hasArrayAllocations(), sessionConf != null && sessionConf.getProfilingMode() == ProfilingMode.SAMPLING);
	}

	private void buildWarnings(boolean hasArrays, boolean isSampleMode) {
		final List<String> messages = new ArrayList<String>();
		if (!hasArrays) {
			messages.add(NO_ARRAY_MESSAGE);
		}
		if (isSampleMode) {
			messages.add("Allocation call stacks are only approximate when sampling is used. Use instrumentation for exact call stacks.");
		}
		addMessages(messages);
	}

	public void reset() {
		shown = false;
	}

	@Override
	public void setVisible(boolean aFlag) {
		if (aFlag) {
			shown = true;
		}
		super.setVisible(aFlag);
	}
}
