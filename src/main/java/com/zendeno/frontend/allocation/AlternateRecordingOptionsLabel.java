/*
 * A recording options label that opens the extended allocation options panel, with its
 * window-aware liveness selector, in place of the standard one.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.view.ViewHost;

public class AlternateRecordingOptionsLabel extends RecordingOptionsLabel {

	public AlternateRecordingOptionsLabel(ViewHost<ProfilerWindow> viewHost) {
		super(viewHost);
	}

	@Override
	protected AllocationOptionsPanel createOptionsPanel() {
		return new ExtendedAllocationOptionsPanel((ProfilerWindow) getViewHost().getWindow());
	}
}
