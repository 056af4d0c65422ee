/* Stands in for JIDE Grids' ExComboBoxFocusListener (commercial): the ExComboBox's focus handling, on the UI's. */
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ExComboBox;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class ExComboBoxFocusListener implements FocusListener {
    private final FocusListener delegate;

    public ExComboBoxFocusListener(ExComboBox comboBox, FocusListener delegate) {
        this.delegate = delegate;
    }

    public void focusGained(FocusEvent e) {
        delegate.focusGained(e);
    }

    public void focusLost(FocusEvent e) {
        delegate.focusLost(e);
    }
}
