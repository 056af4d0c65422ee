/*
 * Display values for an action that removes one item from the graph: name, tooltip, 16- and
 * 24-pixel icons, and isToggleable returning false.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ui.base.actions.ActionBase;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveItemAction extends ActionBase {
	private static final Icon largeIcon = IconLoader.loadIcon("delete_24.png");
	private static final Icon smallIcon = IconLoader.loadIcon("delete_16.png");

	public RemoveItemAction() {
		putValue(Action.NAME, "Remove Item");
		putValue(Action.SMALL_ICON, smallIcon);
		// A custom key holds the 24-pixel icon alongside the standard SMALL_ICON entry.
		putValue("largeIcon", largeIcon);
		putValue(Action.SHORT_DESCRIPTION, "Remove item from graph.");
	}

	@Override
	public boolean isToggleable() {
		return false;
	}
}
