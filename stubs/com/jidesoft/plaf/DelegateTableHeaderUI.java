/* Stands in for JIDE Grids' DelegateTableHeaderUI (commercial): a table header UI that paints through a delegate. */
package com.jidesoft.plaf;

public interface DelegateTableHeaderUI {
    TableHeaderUIDelegate getHeaderUIDelegate();
}
