/*
 * Stands in for JIDE Grids' ExComboBox (commercial, beside the real jide-oss): a JComboBox whose UI is
 * the one registered under "ExComboBoxUI", with a button that a subclass may hide.
 */
package com.jidesoft.combobox;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.UIManager;

public class ExComboBox extends JComboBox<Object> {
    public static final String UI_CLASS_ID = "ExComboBoxUI";

    /** Without a registered ExComboBoxUI (a look and feel that is not customized) it takes the plain combo box UI. */
    @Override
    public String getUIClassID() {
        return UIManager.get(UI_CLASS_ID) != null ? UI_CLASS_ID : super.getUIClassID();
    }

    public String getUIComboBoxEditorClassID() {
        return "ExComboBoxEditor";
    }

    public String getUIComboBoxRendererClassID() {
        return "ExComboBoxRenderer";
    }

    public String getUIComboBoxPopupClassID() {
        return "ExComboBoxPopup";
    }

    /** 1: the down key opens the popup; otherwise (JIDE's default, 0) it selects the next value. */
    public int getDownKeyBehavior() {
        return 0;
    }

    /** A subclass may give its own button; null keeps the look and feel's arrow button. */
    public AbstractButton createButtonComponent() {
        return null;
    }

    /** A subclass that hides its button announces it as a change of the property "buttonVisible". */
    public boolean isButtonVisible() {
        return true;
    }
}
