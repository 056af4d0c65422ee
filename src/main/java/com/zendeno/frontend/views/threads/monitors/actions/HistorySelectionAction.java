/*
 * A toolbar and menu action that asks the monitor history view to show its selection in the thread
 * history. It starts disabled, so its owner has to enable it.
 */
package com.zendeno.frontend.views.threads.monitors.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.f.d.monitors.MonitorHistoryView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shows the waiting thread of the selected monitor event in the thread history.
 */
public class HistorySelectionAction extends AbstractAction {
    private final MonitorHistoryView view;

    public HistorySelectionAction(MonitorHistoryView view) {
        super("Show Selection in Thread History", IconLoader.load("thread_history_16.png"));
        this.view = view;
        // The toolbar text is given as two separate strings instead of the single name.
        putValue("toolbarText", new String[] {"Thread", "History"});
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        view.showInThreadHistory();
    }
}
