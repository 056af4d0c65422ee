/* Stands in for JIDE Grids' CellStyleTableHeader (commercial): a table header whose UI is "CellStyleTableHeaderUI". */
package com.jidesoft.grid;

import javax.swing.UIManager;
import javax.swing.table.JTableHeader;

public class CellStyleTableHeader extends JTableHeader {
    public static final String UI_CLASS_ID = "CellStyleTableHeaderUI";

    /** Without a registered CellStyleTableHeaderUI (a look and feel that is not customized) it takes the plain header UI. */
    @Override
    public String getUIClassID() {
        return UIManager.get(UI_CLASS_ID) != null ? UI_CLASS_ID : super.getUIClassID();
    }

    /** The UIManager key that may name the class of the UI's delegate. */
    public String getUIDelegateClassID() {
        return "CellStyleTableHeaderUIDelegate";
    }
}
