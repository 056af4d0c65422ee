/*
 * Represents an inspection category as a node in a navigation tree. The title and icon come from
 * the category, and the children are the collection passed in. The component is an empty panel
 * created on first request and reused afterwards. The lifecycle callbacks do nothing, and the node
 * always reports itself as clean and visible.
 */
package com.zendeno.frontend.views.heapwalker.panels.inspections;

import com.welneria.framework.gui.navigation.NavigationNode;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class InspectionNode implements NavigationNode {
    private InspectionCategory category;
    private Collection<? extends NavigationNode> children;
    private JPanel panel;

    public InspectionNode(InspectionCategory category, Collection<? extends NavigationNode> children) {
        this.category = category;
        // The children collection is stored as given and returned by getChildren without copying.
        this.children = children;
    }

    @Override
    public Collection<? extends NavigationNode> getChildren() {
        return children;
    }

    @Override
    public String getTitle() {
        return category.toString();
    }

    @Override
    public Icon getIcon(boolean expanded) {
        return category.getIcon();
    }

    @Override
    public JComponent getComponent() {
        // Created lazily on first call; later calls return the same panel instance.
        if (panel == null) {
            panel = new JPanel();
        }
        return panel;
    }

    @Override
    public void activated() {

    }

    @Override
    public void deactivated() {

    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public void save() {

    }

    @Override
    public boolean isHidden() {
        return false;
    }
}
