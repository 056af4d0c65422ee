/*
 * Stands in for JIDE Grids' TreeTable (commercial): a table of a TreeTableModel whose first column
 * indents the rows by their level, and which paints the cells that span over others (SpanModel).
 */
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableCellRenderer;

public class TreeTable extends JTable {
    public TreeTable(TreeTableModel<?> model) {
        super(model);
        setUI(new BasicTableUI() {
            @Override
            public void paint(Graphics g, JComponent c) {
                super.paint(g, c);
                paintSpans(g, rendererPane);
            }
        });
    }

    @Override
    public void updateUI() {
        // the table keeps the UI that paints the spans
        if (getUI() == null)
            super.updateUI();
    }

    public Row getRowAt(int row) {
        return ((TreeTableModel<?>) getModel()).getRowAt(row);
    }

    /** The stand-in draws no tree lines; rows show their level by their indent. */
    public void setShowTreeLines(boolean showTreeLines) {
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        if (column == 0 && component instanceof JLabel)
            ((JLabel) component).setBorder(new EmptyBorder(0, 2 + 16 * ((TreeTableModel<?>) getModel()).getLevel(row), 0, 0));
        return component;
    }

    /** Paints each spanning cell again over the cells that it spans. */
    private void paintSpans(Graphics g, CellRendererPane rendererPane) {
        if (!(getModel() instanceof SpanModel) || !((SpanModel) getModel()).isCellSpanOn())
            return;
        SpanModel model = (SpanModel) getModel();
        Rectangle clip = g.getClipBounds();
        for (int row = 0; row < getRowCount(); row++) {
            for (int column = 0; column < getColumnCount(); column++) {
                CellSpan span = model.getCellSpanAt(row, convertColumnIndexToModel(column));
                // the span is painted from its first cell
                if (span != null && span.getRow() == row && span.getColumn() == column && column + span.getColumnSpan() <= getColumnCount()) {
                    Rectangle rect = getCellRect(row, column, false)
                        .union(getCellRect(row + span.getRowSpan() - 1, column + span.getColumnSpan() - 1, false));
                    if (clip == null || rect.intersects(clip)) {
                        Component component = prepareRenderer(getCellRenderer(row, column), row, column);
                        rendererPane.paintComponent(g, component, this, rect.x, rect.y, rect.width, rect.height, true);
                    }
                }
            }
        }
    }
}
