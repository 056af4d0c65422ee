/* Stands in for JIDE Grids' SpanModel (commercial): a table model with cells that span over others. */
package com.jidesoft.grid;

public interface SpanModel {
    /** @return null for a cell that spans nothing */
    CellSpan getCellSpanAt(int row, int column);

    boolean isCellSpanOn();
}
