package com.zendeno.frontend.ui.view.table;

import com.welneria.framework.gui.columns.ColumnLayout;
import com.zendeno.frontend.ui.view.table.columns.ColumnDef;

import java.util.List;

import javax.swing.JComponent;

/**
 * Builds the columns of a view's table; initialize lays them out with buildColumns.
 */
public abstract class ColumnBuilder {
    private final JComponent view;
    private List<ColumnDef> columns;

    protected ColumnBuilder(JComponent view) {
        this.view = view;
    }

    /**
     * getColumns() returns null until this has run.
     */
    protected void initialize() {
        ColumnLayout<ColumnDef> layout = new ColumnLayout<>();
        buildColumns(layout);
        columns = layout.getColumns();
    }

    /** Subclasses add their columns after calling this; a view has no columns of its own. */
    protected void buildColumns(ColumnLayout builder) {
    }

    public JComponent getView() {
        return view;
    }

    public List<ColumnDef> getColumns() {
        return columns;
    }
}
