/*
 * Display values for an action that removes unconnected items from the graph, with a 16- and a
 * 24-pixel icon, and isToggleable returning false.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ui.base.actions.ActionBase;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveUnconnectedAction extends ActionBase {
	/**
	 * Static, so each icon file is loaded once for the class rather than once per instance.
	 */
	private static final Icon largeIcon = IconLoader.loadIcon("remove_unconnected_24.png");
	private static final Icon smallIcon = IconLoader.loadIcon("remove_unconnected_16.png");

	public RemoveUnconnectedAction() {
		putValue(Action.NAME, "Remove Unconnected Items");
		putValue(Action.SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue(Action.SHORT_DESCRIPTION, "Remove unconnected items.");
	}
	
	@Override
	public boolean isToggleable() {
		return false;
	}
}
