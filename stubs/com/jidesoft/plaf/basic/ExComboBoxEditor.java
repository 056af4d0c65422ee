/* Stands in for JIDE Grids' ExComboBoxEditor (commercial): the ExComboBox's editor, on the look and feel's. */
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ExComboBox;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxEditor;
import javax.swing.plaf.UIResource;

public class ExComboBoxEditor implements ComboBoxEditor, UIResource {
    private final ComboBoxEditor delegate;

    public ExComboBoxEditor(ComboBoxEditor delegate, ExComboBox comboBox) {
        this.delegate = delegate;
    }

    public Component getEditorComponent() {
        return delegate.getEditorComponent();
    }

    public void setItem(Object item) {
        delegate.setItem(item);
    }

    public Object getItem() {
        return delegate.getItem();
    }

    public void selectAll() {
        delegate.selectAll();
    }

    public void addActionListener(ActionListener l) {
        delegate.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        delegate.removeActionListener(l);
    }
}
