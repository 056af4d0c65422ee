/*
 * Duration column titled "Wait Duration": each cell shows the record's wait duration, and metricOf
 * picks the wait duration metric from the view's statistics, which DurationColumn.refresh passes
 * to the renderer.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.core.monitors.ContentionRecord;
import com.zendeno.frontend.views.threads.contentions.ContentionsTableView;
import com.zendeno.model.monitors.ContentionStatistics;
import com.zendeno.model.monitors.metrics.DurationMetric;

public class WaitDurationColumn extends DurationColumn {
    public WaitDurationColumn(ContentionsTableView view) {
        super("Wait Duration", view);
    }

    @Override
    public Object getValue(ContentionRecord s) {
        return s.getWaitDuration();
    }

    @Override
    protected DurationMetric metricOf(ContentionStatistics stats) {
        return stats.getWaitDurationMetric();
    }

}
