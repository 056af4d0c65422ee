/*
 * Action that shows the objects referencing the selected one; it passes true, false to
 * ReferenceDirectionAction, then sets name, tooltip and icons.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ui.base.actions.ReferenceDirectionAction;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowIncomingReferencesAction extends ReferenceDirectionAction {
	private static final Icon largeIcon = IconLoader.loadIcon("element_previous_24.png");
	private static final Icon smallIcon = IconLoader.loadIcon("element_previous_16.png");

	public ShowIncomingReferencesAction() {
		// These flags are the reverse of ShowOutgoingReferencesAction, which passes false, true;
		// their meaning is defined in ReferenceDirectionAction.
		super(true, false);

		putValue(Action.NAME, "Show Incoming References");
		putValue(Action.SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue(Action.SHORT_DESCRIPTION, "Show all objects referencing the currently selected object.");
	}
}
