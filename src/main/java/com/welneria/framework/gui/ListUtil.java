/*
 * Sets a list's cell renderer through raw types, so any renderer fits any list.
 */
package com.welneria.framework.gui;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Helpers for lists.
 */
public class ListUtil {
    public static void setCellRenderer(JList list, ListCellRenderer renderer) {
        list.setCellRenderer(renderer);
    }
}
