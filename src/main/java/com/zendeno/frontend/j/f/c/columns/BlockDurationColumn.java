/*
 * Duration column titled "Block Duration": each cell shows the record's block duration, and
 * metricOf picks the block duration metric from the view's statistics, which
 * DurationColumn.refresh passes to the renderer.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.core.monitors.ContentionRecord;
import com.zendeno.frontend.views.threads.contentions.ContentionsTableView;
import com.zendeno.model.monitors.ContentionStatistics;
import com.zendeno.model.monitors.metrics.DurationMetric;

public class BlockDurationColumn extends DurationColumn {
    public BlockDurationColumn(ContentionsTableView view) {
        super("Block Duration", view);
    }

    @Override
    public Object getValue(ContentionRecord s) {
        return s.getBlockDuration();
    }

    @Override
    protected DurationMetric metricOf(ContentionStatistics stats) {
        return stats.getBlockDurationMetric();
    }

}
