/* Stands in for JIDE Grids' ExComboBoxPopup (commercial): the combo box popup, its list in a PopupPanel. */
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.PopupPanel;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;

public class ExComboBoxPopup extends BasicComboPopup {
    private PopupPanel popupPanel;

    public ExComboBoxPopup(JComboBox comboBox) {
        super(comboBox);
    }

    @Override
    protected void configurePopup() {
        super.configurePopup();
        popupPanel = new PopupPanel();
        popupPanel.add(scroller);
        add(popupPanel);
    }

    public PopupPanel getPopupPanel() {
        return popupPanel;
    }
}
