/*
 * Base for duration columns: a subclass supplies each cell value and, through metricOf, which
 * DurationMetric from the view's statistics the column's DurationRenderer is given.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.frontend.ui.views.table.ColumnType;
import com.zendeno.frontend.views.common.DurationRenderer;
import com.zendeno.frontend.views.threads.contentions.ContentionsTableView;
import com.zendeno.model.monitors.ContentionStatistics;
import com.zendeno.model.monitors.metrics.DurationMetric;

public abstract class DurationColumn extends AbstractColumn {
    /**
     * Holds the renderer built by createRenderer so that refresh can update it later; it is null
     * until createRenderer runs.
     */
    private DurationRenderer model;
    private ContentionsTableView view;

    protected DurationColumn(String name, ContentionsTableView view) {
        super(name);
        this.view = view;
    }

    /** Returns the metric from {@link ContentionStatistics} to be used for values in this column. */
    protected abstract DurationMetric metricOf(ContentionStatistics stats);

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer() {
        model = new DurationRenderer();
        return model;
    }

    /**
     * Reads the current statistics from the view and hands the metric chosen by the subclass to
     * the stored renderer; createRenderer must have run first, or model is still null.
     */
    public void refresh() {
        model.setMetric(metricOf(view.getStatistics()));
    }

}
