/* Stands in for JIDE Grids' TableHeaderUIDelegate (commercial): the header UI's mouse events go to it. */
package com.jidesoft.plaf;

import javax.swing.event.MouseInputListener;

public interface TableHeaderUIDelegate extends MouseInputListener {
    void uninstallAllListeners();
}
