/* Stands in for JIDE Grids' ExComboBoxRenderer (commercial): the ExComboBox's renderer, on the look and feel's. */
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ExComboBox;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.UIResource;

public class ExComboBoxRenderer implements ListCellRenderer<Object>, UIResource {
    private final ListCellRenderer<Object> delegate;

    public ExComboBoxRenderer(ListCellRenderer<Object> delegate, ExComboBox comboBox) {
        this.delegate = delegate;
    }

    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
