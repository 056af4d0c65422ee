/* Stands in for JIDE Grids' ExComboBoxUI (commercial): the UI of an ExComboBox. */
package com.jidesoft.plaf;

import com.jidesoft.combobox.PopupPanel;

public interface ExComboBoxUI {
    PopupPanel getPopupPanel();
}
