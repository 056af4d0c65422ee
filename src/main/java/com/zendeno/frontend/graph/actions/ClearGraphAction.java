/*
 * Menu action that empties a graph panel: the constructor stores the panel and sets the name,
 * tooltip and two icon sizes, and each invocation forwards to the panel's clearGraph.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.IconMenuItemSupport;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.heap.walker.references.graph.GraphPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ClearGraphAction extends IconMenuItemSupport {
	private static final Icon largeIcon = IconLoader.loadIcon("garbage_24.png");
	private static final Icon smallIcon = IconLoader.loadIcon("garbage_16.png");

	/**
	 * Must not be null, since actionPerformed calls it directly on every invocation.
	 */
	private GraphPanel graphView;

	public ClearGraphAction(GraphPanel graphView) {
		this.graphView = graphView;
		putValue(NAME, "Clear Graph");
		putValue(SHORT_DESCRIPTION, "Clear Graph");
		putValue(SMALL_ICON, smallIcon);
		// The 24-pixel icon goes under a plain string key, next to the standard SMALL_ICON entry.
		putValue("largeIcon", largeIcon);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		graphView.clearGraph();
	}
}
