package com.zendeno.core.data.analysis.request;

import com.zendeno.core.analysis.settings.StatisticsData;

/**
 * What a call tree analysis is asked for: the times of the threads in which status.
 */
public class CallTreeRequest {
    private final StatisticsData statistics;

    public CallTreeRequest(StatisticsData statistics) {
        this.statistics = statistics;
    }

    public StatisticsData getStatistics() {
        return statistics;
    }
}
