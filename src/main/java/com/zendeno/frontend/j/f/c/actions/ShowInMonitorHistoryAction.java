/*
 * A menu and toolbar action that, when fired, asks the contentions table view it was built with to
 * show that view's current selection in the history view.
 */
package com.zendeno.frontend.j.f.c.actions;

import com.welneria.framework.gui.IconMenuItemSupport;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.threads.contentions.ContentionsTableView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/** Shows the currently selected entry in the monitor history view. */
public class ShowInMonitorHistoryAction extends IconMenuItemSupport {
    private static final Icon smallIcon  = IconLoader.load("monitor_history_16.png");
    private static final Icon largeIcon  = IconLoader.load("monitor_history_24.png");

    private ContentionsTableView view;

    public ShowInMonitorHistoryAction(ContentionsTableView view) {
        this.view = view;

        putValue(NAME, "Show Selection in Monitor History View");
        putValue(SHORT_DESCRIPTION, "Show the currently selected entry in the monitor history view");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        // The toolbar label is given as two strings rather than one.
        putValue("toolbarText", new String[] {"Show In", "History"});

        // Starts disabled, and nothing in this class enables it, so the owning code must call
        // setEnabled(true) before the action can fire.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        view.showSelectionInHistory();
    }
}
