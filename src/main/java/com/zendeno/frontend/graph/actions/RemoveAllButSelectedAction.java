/*
 * Display values for an action that removes every graph node except the selected ones: name,
 * tooltip and a small icon only, with no large icon.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ui.base.actions.ActionBase;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveAllButSelectedAction extends ActionBase {
    /**
     * Taken from a ready-made IconLoader field rather than loaded by file name.
     */
    private static final Icon smallIcon = IconLoader.removeAllButSelectedIcon;

    public RemoveAllButSelectedAction() {
        putValue(Action.NAME, "Remove All But Selected Item");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue(Action.SHORT_DESCRIPTION, "Remove all nodes except for the selected nodes.");
    }
}
