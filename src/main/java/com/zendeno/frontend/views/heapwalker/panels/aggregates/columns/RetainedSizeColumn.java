/*
 * Defines a heap walker table column that shows each aggregate's retained size. getValue passes
 * the whole row element through, so the custom renderer can read the size, the instance count and
 * the exactness flag from one object. Sorting compares the raw retained sizes numerically. Package
 * groups render as empty cells. A size covering more than one instance that was not calculated
 * exactly is prefixed with a greater-or-equal sign.
 */
package com.zendeno.frontend.views.heapwalker.panels.aggregates.columns;

import com.welneria.framework.gui.Renderers;
import com.welneria.framework.gui.table.CellRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.core.data.HeapElement;
import com.zendeno.frontend.common.table.ValueFormatter;
import com.zendeno.frontend.common.table.columns.ColumnType;
import com.zendeno.frontend.common.table.units.ValueKind;
import com.zendeno.frontend.views.heapwalker.panels.aggregates.AggregatesPanel;
import com.zendeno.frontend.views.shared.table.columns.HeapColumn;

import javax.swing.JTable;

public class RetainedSizeColumn extends HeapColumn {
   public RetainedSizeColumn(AggregatesPanel view) {
      super("Retained Size", view);
      setToolTip("Apart from the values for primitive arrays, all retained sizes are lower bounds. The algorithm is much" +
              " faster than for a precise calculation and good enough in most cases." +
              "<p>" +
              "If you need the exact retained size on a per-class basis, make a new object set with the class " +
              "of interest and click on the \"Calculate retained and deep sizes\" link in the object set description at the top." +
              "</p>");
   }

   @Override
   public Object getValue(HeapElement g) {
      // Returns the row element itself rather than a number. Both the renderer and compare cast it
      // to HeapAggregate, so rows in this column must be aggregates.
      return g;
   }

   @Override
   protected ColumnType getColumnType() {
      return ColumnType.CUSTOM;
   }

   @Override
   protected CellRenderer createRenderer() {
      return new SizeRenderer();
   }

   @Override
   protected int getDefaultWidth() {
      return 140;
   }

   @Override
   public int compare(HeapElement g1, HeapElement g2) {
      // Longs.compare sorts ascending by retained size, e.g. 100 before 2048, and avoids the
      // overflow that subtracting two longs could cause.
      return Longs.compare(((HeapAggregate) g1).getRetainedSize(), ((HeapAggregate) g2).getRetainedSize());
   }

   private class SizeRenderer extends Renderers.StyledRenderer {
      private SizeRenderer() {
         super(4, false, true);
      }

      @Override
      protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
         HeapAggregate harikari = (HeapAggregate) value;
         // Null values and package groups are rendered with an empty string, so no size appears in
         // those cells.
         if( harikari == null || harikari instanceof HeapGroup.PackageGroup ) {
            super.customizeStyledLabel(table, "", selected, hasFocus, row, column);
         } else {
            StringBuilder builder = new StringBuilder();
            // the retained size of several instances is only a lower bound unless it was calculated exactly
            if( harikari.getInstanceCount() > 1 && !harikari.isRetainedSizeExact()) {
               builder.append( "\u2265 " );
            }
            // Formatting follows the table view's size format. For example, an aggregate of 3
            // instances without an exact size is shown as the prefix followed by the formatted
            // size, while a single instance never gets the prefix.
            ValueFormatter.append(builder, harikari.getRetainedSize(), ValueKind.SIZE, RetainedSizeColumn.this.getTableView().getSizeFormat());
            super.customizeStyledLabel(table, builder.toString(), selected, hasFocus, row, column);
         }
      }
   }
}
