package com.zendeno.frontend.ui.base.views.tooltips;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A renderer that explains the icons it draws in a tooltip.
 */
public interface TooltipProvider {
    /**
     * May add entries for any icon; addEntry drops those not in the builder's set.
     */
    void decorateTooltip(TooltipBuilder builder);

    /**
     * Adds the icons that the renderer drew for the node last.
     */
    void collectIcons(DefaultMutableTreeNode node, Set<Object> icons);
}
