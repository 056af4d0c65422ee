/*
 * Builds the allocation options panel: a liveness-type section above the call stack options,
 * stacked in one grow-and-fill column. The liveness selector and the call stack panel are created
 * in initialize(). Subclasses can swap in another selector by overriding createLivenessSelector.
 * Each time the panel is activated, the call stack panel is reloaded from the session's allocation
 * options.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.ThemeUtils;
import com.zendeno.core.model.CallStackOptions;
import com.zendeno.core.model.options.LivenessType;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.model.callstack.CallStackOptionsPanel;
import com.zendeno.frontend.ui.view.liveness.LivenessSelector;
import com.zendeno.frontend.views.common.base.OptionsPanelBase;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The Allocation Options panel
 */
public class AllocationOptionsPanel extends OptionsPanelBase {
	public static final String TITLE = "Allocation Options";
	private LivenessSelector livenessSelector;
	private CallStackOptionsPanel callStackOptions;
	private JPanel livenessPanel;

	public AllocationOptionsPanel(ProfilerWindow window) {
		super(window, TITLE);
	}

	/**
	 * Hides or shows only the liveness section, and works only after createContent() has built
	 * livenessPanel.
	 */
	public void setPanelVisible(boolean visible) {
		livenessPanel.setVisible(visible);
	}
	
	@Override
	protected int getPreferredWidth() {
		return -400;
	}

	@Override
	protected int getPreferredHeight() {
		return -1;
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Goes through createLivenessSelector so a subclass can supply its own selector.
		livenessSelector = createLivenessSelector();
		callStackOptions = new CallStackOptionsPanel();
		callStackOptions.initialize();
	}

	protected LivenessSelector createLivenessSelector() {
		return new LivenessSelector();
	}

	@Override
	protected JComponent createContent() {
		// hidemode 3 makes a hidden component take no space in MigLayout, so hiding the liveness
		// section also closes its gap.
		JPanel content = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));
		content.add(livenessPanel = createLivenessPanel());
		content.add(callStackOptions);
		return content;
	}

	private JPanel createLivenessPanel() {
		JPanel livenessPanel = new JPanel(new MigLayout("insets 0", "[grow]"));
		ThemeUtils.addSectionTitle(livenessPanel, "Liveness Type");
		livenessSelector.addTo(livenessPanel);
		return livenessPanel;
	}

	@Override
	protected boolean hasOkButton() {
		return false;
	}

	@Override
	protected String getHelpId() {
		return null;
	}

	public CallStackOptions getCallStackOptions() {
		return callStackOptions.getOptions();
	}

	public void setLivenessType(LivenessType type) {
		livenessSelector.setType(type);
	}

	public LivenessType getLivenessType() {
		return livenessSelector.getType();
	}
	
	@Override
	public void setActive(boolean active) {
		if (active) {
			// The settings are loaded before the base activation, so the panel shows the session's
			// current allocation options when it opens.
			callStackOptions.setSettings(getWindow().getSessionConf().getAllocationOptions());
		}
		super.setActive(active);
	}
}
