/*
 * Sets up the display values for an action that finds a path between two selected graph nodes;
 * this class defines no invocation behaviour of its own and reports itself as not toggleable.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ui.base.actions.ActionBase;

import javax.swing.Action;
import javax.swing.Icon;

public class FindPathAction extends ActionBase {
	/**
	 * Public constant that the constructor stores as the action's NAME value.
	 */
	public static final String pathActionName = "Find Path Between Two Selected Nodes";
	private static final Icon largeIcon = IconLoader.loadIcon("highlight_24.png");
	private static final Icon smallIcon = IconLoader.loadIcon("highlight_16.png");

	public FindPathAction() {
		putValue(Action.NAME, pathActionName);
		putValue(Action.SHORT_DESCRIPTION, "Find path between two selected nodes");
		putValue(Action.SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
	}

	@Override
	public boolean isToggleable() {
		return false;
	}
}
