/*
 * A label row reading "Press", followed by text for the session's current recording options and a
 * "[Change rate]" link. The link creates the options panel on first use with its liveness section
 * hidden, then activates it. Once the panel is no longer open, the chosen call stack options go to
 * the session controller and the text is refreshed. Subclasses supply a different panel through
 * createOptionsPanel.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.LinkLabel;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.format.text.config.ConfigText;
import com.zendeno.frontend.ui.view.ViewHost;
import com.zendeno.frontend.ui.view.labels.LabelComponent;
import com.zendeno.frontend.views.ViewContext;

import javax.swing.JLabel;

public class RecordingOptionsLabel extends LabelComponent<ProfilerWindow> {
	public static final String CHANGE_LABEL_NAME = "changeRecordingOptionsLabel";

	private AllocationOptionsPanel optionsPanel;
	private JLabel label;

	public RecordingOptionsLabel(ViewHost<ProfilerWindow> viewHost) {
		super(viewHost, ((ViewContext) viewHost.getView()).getLinkedView(), "Press", "");
	}

	public void updateLabel() {
		final StringBuilder builder = new StringBuilder();
		builder.append("to record ");
		ConfigText.appendTo(builder, ((ProfilerWindow) getViewHost().getWindow()).getSessionConf().getRecordingOptions(), false);
		// Must run after initLabel, which creates label.
		label.setText(builder.toString());
	}

	@Override
	protected void initLabel() {
		super.initLabel();
		label = new JLabel();
	}

	@Override
	protected void buildComponents() {
		super.buildComponents();
		add(label);
		final LinkLabel change = new LinkLabel("[Change rate]", e -> toggleRecording());
		change.setName(CHANGE_LABEL_NAME);
		add(change);
	}

	private void toggleRecording() {
		final ProfilerWindow window = (ProfilerWindow) getViewHost().getWindow();
		if (optionsPanel == null) {
			optionsPanel = createOptionsPanel();
			optionsPanel.setPanelVisible(false);
		}
		optionsPanel.setActive(true);
		// Options are applied only when the panel is not open after activation; while it stays
		// open, nothing is applied here.
		if (!optionsPanel.isOpen()) {
			window.getSessionController().applyOptions(optionsPanel.getCallStackOptions());
			updateLabel();
		}
	}

	protected AllocationOptionsPanel createOptionsPanel() {
		return new AllocationOptionsPanel((ProfilerWindow) getViewHost().getWindow());
	}
}
