/*
 * Shows a summary of the monitor events, taken from the window's recording controller, in a single
 * label. The label changes only when update is called.
 */
package com.zendeno.frontend.views.threads;

import com.zendeno.core.data.records.ProfilingSummary;
import com.zendeno.frontend.ProfilerWindow;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tells what the monitor history holds: how many events of each kind.
 */
public class MonitorHistoryControls extends JPanel {
    private final ProfilerWindow window;
    private final JLabel summary = new JLabel();

    public MonitorHistoryControls(ProfilerWindow window) {
        this.window = window;
        summary.setName("monitorSummary");
        add(summary);
    }

    public void update() {
        List<ProfilingSummary.Item> items = window.getRecordingController().getMonitorSummary();
        // An empty list gives a fixed message; otherwise each item's string form is joined with
        // commas, so items A and B give "Monitor events: A, B".
        summary.setText(items.isEmpty() ? "No monitor events" : "Monitor events: "
            + items.stream().map(String::valueOf).collect(Collectors.joining(", ")));
    }
}
