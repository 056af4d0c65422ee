/*
 * A right-aligned cell renderer that writes a Long as grouped milliseconds and paints a
 * translucent bar whose width is the value's share of the metric's maximum.
 */
package com.zendeno.frontend.views.common;

import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.model.monitors.metrics.DurationMetric;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a duration in ms with a bar in proportion to the largest duration of its metric.
 */
public class DurationRenderer extends DefaultTableCellRenderer implements CellRenderer {
    private DurationMetric metric;
    private long value;

    public DurationRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public void setMetric(DurationMetric metric) {
        this.metric = metric;
    }

    @Override
    protected void setValue(Object value) {
        // Null gives empty text and a value of 0, so no bar; a non-Long throws ClassCastException.
        this.value = value == null ? 0 : (Long) value;
        setText(value == null ? "" : String.format("%,d ms", this.value));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A maximum of 0 is skipped, as the division would fail.
        if (metric != null && metric.getMax() > 0) {
            g.setColor(new Color(120, 160, 220, 90));
            // Width times value is a long product before dividing: a 200 px cell with value 50 and
            // maximum 200 gets a 50 px bar, inset 2 px top and bottom.
            g.fillRect(0, 2, (int) (getWidth() * value / metric.getMax()), getHeight() - 4);
        }
    }
}
