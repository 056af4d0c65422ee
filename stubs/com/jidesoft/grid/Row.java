/* Stands in for JIDE Grids' Row (commercial): a row of a TreeTable, with the rows below it. */
package com.jidesoft.grid;

import java.util.List;

public interface Row {
    /** @return the child rows, none for a leaf */
    List<? extends Row> getChildren();
}
