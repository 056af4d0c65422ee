/*
 * Action that shows the objects referenced by the selected one; it passes false, true to
 * ReferenceDirectionAction, then sets name, tooltip and icons.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ui.base.actions.ReferenceDirectionAction;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowOutgoingReferencesAction extends ReferenceDirectionAction {
	private static final Icon largeIcon = IconLoader.loadIcon("element_next_24.png");
	private static final Icon smallIcon = IconLoader.loadIcon("element_next_16.png");

	public ShowOutgoingReferencesAction() {
		// These flags are the reverse of ShowIncomingReferencesAction, which passes true, false;
		// their meaning is defined in ReferenceDirectionAction.
		super(false, true);

		putValue(Action.NAME, "Show Outgoing References");
		putValue(Action.SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue(Action.SHORT_DESCRIPTION, "Show all objects referenced by the currently selected object.");
	}
}
