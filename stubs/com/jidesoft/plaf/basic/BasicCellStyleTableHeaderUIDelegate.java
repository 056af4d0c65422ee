/*
 * Stands in for JIDE Grids' BasicCellStyleTableHeaderUIDelegate (commercial): paints the header cells
 * with the column renderers; presses and drags resize and move columns as the basic header does.
 */
package com.jidesoft.plaf.basic;

import com.jidesoft.plaf.TableHeaderUIDelegate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class BasicCellStyleTableHeaderUIDelegate implements TableHeaderUIDelegate {
    protected final JTableHeader header;
    private final CellRendererPane rendererPane;
    private MouseInputListener basicHandler;

    public BasicCellStyleTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        this.header = header;
        this.rendererPane = rendererPane;
    }

    private Component getRendererComponent(int viewColumn) {
        TableColumn column = header.getColumnModel().getColumn(viewColumn);
        TableCellRenderer renderer = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : header.getDefaultRenderer();
        return renderer.getTableCellRendererComponent(header.getTable(), column.getHeaderValue(), false, false, -1, viewColumn);
    }

    public void paint(Graphics g, JComponent c) {
        Rectangle clip = g.getClipBounds();
        for (int i = 0; i < header.getColumnModel().getColumnCount(); i++) {
            Rectangle cell = header.getHeaderRect(i);
            if (clip == null || cell.intersects(clip)) {
                rendererPane.paintComponent(g, getRendererComponent(i), header, cell.x, cell.y, cell.width, cell.height, true);
            }
        }
        rendererPane.removeAll();
    }

    public Dimension getPreferredSize(JComponent c) {
        int height = 0;
        for (int i = 0; i < header.getColumnModel().getColumnCount(); i++) {
            height = Math.max(height, getRendererComponent(i).getPreferredSize().height);
        }
        return new Dimension((int) Math.min(header.getColumnModel().getTotalColumnWidth(), Integer.MAX_VALUE), height);
    }

    /** The basic header's handler, created on the header's current UI (the delegating UI calls neither press nor drag on it). */
    private MouseInputListener basicHandler() {
        if (basicHandler == null) {
            basicHandler = ((BasicTableHeaderUI) header.getUI()).new MouseInputHandler();
        }
        return basicHandler;
    }

    public void uninstallAllListeners() {
        basicHandler = null;
    }

    public void mousePressed(MouseEvent e) {
        basicHandler().mousePressed(e);
    }

    public void mouseDragged(MouseEvent e) {
        basicHandler().mouseDragged(e);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }
}
