/*
 * Draws a histogram of one method's call times. setMethod buckets the times with countByTime and
 * keeps them as chart data, setLogarithmic switches the scale, and both repaint. paintComponent
 * scales the BUCKETS bars to the largest count and leaves two text lines at the bottom. The
 * shortest time is drawn at the left there and the longest at the right.
 */
package com.zendeno.frontend.views.sections.methods;

import com.zendeno.common.charts.data.ChartData;
import com.zendeno.core.data.MethodStats;
import com.zendeno.frontend.components.tables.units.ValueUnit;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * The invocation counts of a method by invocation time: the range from its shortest to its
 * longest time in BUCKETS equal parts, with a bar for the count of calls in each, on a linear or a
 * logarithmic scale.
 */
public class InvocationsView extends JComponent {
    private static final int BUCKETS = 50;
    private MethodStats method;
    private ChartData counts;
    private boolean logarithmic;

    public InvocationsView() {
        setPreferredSize(new Dimension(400, 150));
    }

    public void setMethod(MethodStats method) {
        this.method = method;
        // A null method clears the counts, so paintComponent draws nothing.
        counts = method == null ? null : new ChartData(countByTime(method.getTimes()));
        repaint();
    }

    public void setLogarithmic(boolean logarithmic) {
        this.logarithmic = logarithmic;
        repaint();
    }

    /**
     * @param times in ascending order
     */
    static long[] countByTime(long[] times) {
        long[] counts = new long[BUCKETS];
        // Needs at least one time, in ascending order. The +1 keeps the longest time below
        // BUCKETS: times 10 to 109 give range 100, and 109 lands in bucket 99*50/100 = 49. Equal
        // times all land in bucket 0.
        long range = times[times.length - 1] - times[0] + 1;
        for (long time : times)
            counts[(int) ((time - times[0]) * BUCKETS / range)]++;
        return counts;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (counts == null)
            return;
        int height = getHeight() - 2 * g.getFontMetrics().getHeight();
        // With height 100 and a largest count of 8, a count of 2 gets a 25 px bar on the linear
        // scale and 50 px on the logarithmic one, since ln 3 / ln 9 = 0.5. log1p keeps a count of
        // 0 at no bar.
        double max = logarithmic ? Math.log1p(counts.getMaximum()) : counts.getMaximum();
        g.setColor(UIManager.getColor("Label.foreground"));
        for (int i = 0; i < BUCKETS; i++) {
            long count = counts.getValues()[i];
            int bar = (int) Math.round(height * (logarithmic ? Math.log1p(count) : count) / max);
            // Each bar starts at its slot's share of the width and is one pixel narrower than the
            // slot to leave a gap, but never under one pixel wide.
            g.fillRect(getWidth() * i / BUCKETS, height - bar, Math.max(1, getWidth() / BUCKETS - 1), bar);
        }
        long[] times = method.getTimes();
        int y = getHeight() - g.getFontMetrics().getDescent();
        g.drawString(ValueUnit.TIME.format(times[0]), 0, y);
        // The longest time is right-aligned by its measured width, on the same baseline as the
        // shortest.
        String longest = ValueUnit.TIME.format(times[times.length - 1]);
        g.drawString(longest, getWidth() - g.getFontMetrics().stringWidth(longest), y);
    }
}
