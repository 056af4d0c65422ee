package com.zendeno.frontend.ui.base.tree;

import com.zendeno.frontend.views.ViewHost;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The panel below a tree table with the details of its elements (E), and the settings (S) that
 * filter them.
 */
public abstract class DetailPanel<S, E> extends JPanel {
    private final TreeTablePanel ownerPanel;
    private final S filterSettings;

    protected DetailPanel(TreeTablePanel ownerPanel) {
        super(new MigLayout("insets 5"));
        this.ownerPanel = ownerPanel;
        // Runs inside the superclass constructor, before a subclass's own fields are set, so these
        // three hooks must not rely on them. The settings exist before the components are created.
        filterSettings = createFilterSettings();
        createComponents();
        layoutComponents();
    }

    protected abstract S createFilterSettings();

    protected abstract ViewHost getViewHost();

    protected TreeTablePanel getOwnerPanel() {
        return ownerPanel;
    }

    public S getFilterSettings() {
        return filterSettings;
    }

    protected void createComponents() {
    }

    protected void layoutComponents() {
    }
}
