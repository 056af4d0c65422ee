package com.zendeno.frontend.views.heap.walker.references.common;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ui.base.actions.ActionBase;

import javax.swing.Action;

/**
 * Sets up the action of the reference views that shows the selected object in the graph.
 */
public class ActionSetup {
    public static void configure(ActionBase action) {
        action.putValue(Action.NAME, "Show In Graph");
        action.putValue(Action.SHORT_DESCRIPTION, "Add the selected objects to the graph of the heap walker.");
        action.putValue(Action.SMALL_ICON, IconLoader.loadIcon("graph_16.png"));
        // "largeIcon" is a plain key. GraphPanel uses its value as the button icon when the key is
        // set.
        action.putValue("largeIcon", IconLoader.loadIcon("graph_24.png"));
    }
}
