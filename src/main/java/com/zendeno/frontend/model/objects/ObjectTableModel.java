package com.zendeno.frontend.model.objects;

import com.zendeno.frontend.ui.view.table.RowSource;
import com.zendeno.frontend.ui.view.table.columns.ColumnDef;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * The table model of a view of objects: its rows come from a row source, its columns from the
 * view's column builder.
 */
public interface ObjectTableModel extends TableModel {
    void setSource(RowSource source);

    void setColumns(List<ColumnDef> columns);

    /**
     * Declared here so holders of the interface can make the table re-read its rows.
     */
    void fireTableDataChanged();
}
