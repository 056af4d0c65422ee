/*
 * Detail panel below a probe event table that shows the consolidated event count and a link to the
 * recording settings page, where the cap on retained events is changed. The owning panel calls
 * updateCount from onShow and addEventCount. countLabel is null until createComponents runs, and
 * layoutComponents and updateCount both use it.
 */
package com.zendeno.frontend.probeevents;

import com.welneria.framework.gui.HelpUtils;
import com.welneria.framework.gui.LinkLabel;
import com.welneria.framework.gui.ThemeUtils;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.dialogs.SettingsDialog;
import com.zendeno.frontend.settings.session.RecordingSettingsPage;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.ui.base.tree.DetailPanel;
import com.zendeno.frontend.ui.base.tree.TreeTablePanel;
import com.zendeno.frontend.views.probes.ProbeDescriptor;

import javax.swing.JLabel;

public abstract class ProbeEventCountPanel extends DetailPanel<ProbeEventSettings, ProbeEvent> {
    private JLabel countLabel;

    public ProbeEventCountPanel(AbstractProbeEventsPanel<?, ?> probeEventsPanel) {
        super(probeEventsPanel);
    }

    protected AbstractProbeEventsPanel<?, ?> getProbePanel() {
        return (AbstractProbeEventsPanel<?, ?>) super.getOwnerPanel();
    }

    /**
     * A count of zero or less hides the label and keeps its old text; 12 shows "12".
     */
    public void updateCount(long eventCount) {
        countLabel.setVisible(eventCount > 0);
        if (eventCount > 0) {
            countLabel.setText(String.valueOf(eventCount));
        }
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        countLabel = ThemeUtils.styleValueLabel(new JLabel(""));
        countLabel.setVisible(false);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        add(
            ThemeUtils.combine(
                new JLabel("Consolidated event count:"),
                countLabel
            ),
            "newline,split,spanx"
        );

        String capInfo = "Probe events can be generated at a high rate. To avoid excessive memory consumption, probe events are consolidated and <b>only the most recent events are retained</b>. In addition, open and close events of control objects are retained preferentially, regardless of their age." +
            "<p>To change the cap on the retained probe event count in the session settings, click on the link to right and adjust the \"Maximum number of recorded events\" option.";
        // The cap explanation is attached as help to the count label.
        HelpUtils.attachHelp(countLabel, this, capInfo);

        add(new LinkLabel("Change cap", e -> showCapSettings()));
    }

    private void showCapSettings() {
        SettingsDialog option = ((ProfilerWindow)getProbePanel().getWindow()).getSettingsDialog();
        // The page is selected before open, so the dialog opens on the recording settings.
        option.selectPage(RecordingSettingsPage.class);
        option.open();
    }

    protected ProbeDescriptor getDetailSession() {
        // Read through the owner's probe context, not held as a field.
        return getProbePanel().getProbeContext().getProbeDescriptor();
    }

    @Override
    protected ViewHost getViewHost() {
        // The owner panel also serves as the view host and the owner panel, matching the cast in
        // getProbePanel.
        return getProbePanel();
    }

    @Override
    protected TreeTablePanel getOwnerPanel() {
        return getProbePanel();
    }
}
