package com.welneria.framework.gui.navigation;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A node of a navigation tree: a page with a title, an icon and a component, and child pages.
 */
public interface NavigationNode {
    Collection<? extends NavigationNode> getChildren();

    String getTitle();

    /**
     * expanded lets a node show another icon while its children are shown.
     */
    Icon getIcon(boolean expanded);

    JComponent getComponent();

    void activated();

    void deactivated();

    boolean isDirty();

    void save();

    boolean isHidden();
}
