package com.zendeno.frontend.views.shared.cells;

import com.welneria.framework.gui.table.CustomCellRenderer;
import com.zendeno.common.charts.data.ChartData;
import com.zendeno.frontend.components.tables.units.ValueUnit;

import java.awt.Graphics;

/**
 * Shows a value in its unit; where set visible, with its percentage of the chart data's total and a
 * bar of its share of the chart data's maximum behind it.
 */
public class StatisticsTableCell extends CustomCellRenderer {
    private final ValueUnit unit;
    /**
     * One value object is shared by every cell this renderer paints.
     */
    private final StatisticsCellValue cellValue = new StatisticsCellValue();
    private boolean barVisible = true;
    private boolean percentVisible = true;
    private ChartData chartData;
    private long value;

    public StatisticsTableCell(ValueUnit unit) {
        this.unit = unit;
    }

    public void setBarVisible(boolean barVisible) {
        this.barVisible = barVisible;
    }

    public void setPercentVisible(boolean percentVisible) {
        this.percentVisible = percentVisible;
    }

    public void setChartData(ChartData chartData) {
        this.chartData = chartData;
    }

    /**
     * The one value object of this renderer, which a cell's value is set in.
     */
    public StatisticsCellValue getCellValue() {
        return cellValue;
    }

    @Override
    protected void setValue(Object cell) {
        // The cell's value must be a StatisticsCellValue, or the cast throws ClassCastException.
        value = ((StatisticsCellValue) cell).value;
        // A total of zero shows no percentage, which keeps the division below from dividing by
        // zero.
        boolean percent = percentVisible && chartData != null && chartData.getTotal() > 0;
        // Integer division truncates: 37 of a total of 200 shows "18 %".
        setText(unit.format(value) + (percent ? " (" + value * 100 / chartData.getTotal() + " %)" : ""));
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (barVisible && chartData != null && chartData.getMaximum() > 0) {
            g.setColor(getForeground());
            // The product is taken in long before the cast. A width of 103, a value of 50 and a
            // maximum of 200 give a 25 pixel bar.
            g.drawRect(1, 2, (int) ((getWidth() - 3) * value / chartData.getMaximum()), getHeight() - 5);
        }
        // The bar is drawn first, so the text is painted over it.
        super.paintComponent(g);
    }

    public static class StatisticsCellValue {
        private long value;

        public void setValue(long value) {
            this.value = value;
        }
    }
}
