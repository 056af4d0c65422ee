/* Stands in for JIDE Grids' PopupPanel (commercial): the panel that an ExComboBox's popup shows. */
package com.jidesoft.combobox;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PopupPanel extends JPanel {
    public PopupPanel() {
        super(new BorderLayout());
    }
}
