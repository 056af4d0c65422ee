/* Stands in for the Alloy combo box UI (commercial), on Metal's. */
package com.incors.plaf.alloy;

import javax.swing.plaf.metal.MetalComboBoxUI;

public class AlloyComboBoxUI extends MetalComboBoxUI {
}
