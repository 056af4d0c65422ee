/* Stands in for JIDE Grids' ExComboBoxUI (commercial): the UI of an ExComboBox. */
package com.jidesoft.plaf;

public interface ExComboBoxUI {
}
