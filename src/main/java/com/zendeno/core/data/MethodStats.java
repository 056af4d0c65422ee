package com.zendeno.core.data;

import com.zendeno.core.analysis.settings.StatisticsData;

import java.util.Arrays;

/**
 * The recorded calls of one method: their times in ns. The agent measures the wall-clock time of
 * each call, so the figures are those of all thread statuses, whichever StatisticsData is asked.
 */
public class MethodStats {
    private final long key;
    private final long[] times;
    private String cachedName;

    /**
     * @param key   the method's id, as the method registry knows it
     * @param times the time of each call, at least one
     */
    public MethodStats(long key, long[] times) {
        this.key = key;
        // Cloned before sorting, so the caller's array keeps its order; min, max and median then
        // read fixed positions.
        this.times = times.clone();
        Arrays.sort(this.times);
    }

    public long getKey() {
        return key;
    }

    /**
     * The times of the calls in ascending order.
     */
    public long[] getTimes() {
        return times;
    }

    public String getCachedName() {
        return cachedName;
    }

    public void setCachedName(String cachedName) {
        this.cachedName = cachedName;
    }

    public int getInvocations(StatisticsData data) {
        return times.length;
    }

    public long getTotalTime(StatisticsData data) {
        long total = 0;
        for (long time : times)
            total += time;
        return total;
    }

    public long getAverageTime(StatisticsData data) {
        // Needs at least one time: with none, times.length is 0 and the division throws
        // ArithmeticException.
        return getTotalTime(data) / times.length;
    }

    /**
     * The middle time; of an even count, the mean of the two middle times.
     */
    public long getMedianTime(StatisticsData data) {
        int middle = times.length / 2;
        // [1, 3, 5] gives 3; [1, 3, 5, 9] gives (3 + 5) / 2 = 4.
        return times.length % 2 == 1 ? times[middle] : (times[middle - 1] + times[middle]) / 2;
    }

    public long getMinTime(StatisticsData data) {
        return times[0];
    }

    public long getMaxTime(StatisticsData data) {
        return times[times.length - 1];
    }

    /**
     * sqrt(1/N * sum((t - average)^2)), rounded.
     */
    public long getStdDev(StatisticsData data) {
        double average = (double) getTotalTime(data) / times.length;
        double squares = 0;
        for (long time : times)
            squares += (time - average) * (time - average);
        // Divides by N, not N - 1, so this is the population deviation: times 2 and 4 give 1.
        return Math.round(Math.sqrt(squares / times.length));
    }

    /**
     * (max - median) / median; 0 when the maximum is the median.
     */
    public double getOutlierCoefficient(StatisticsData data) {
        long median = getMedianTime(data);
        long max = getMaxTime(data);
        // For median 4 and max 9: (9 - 4) / 4 = 1.25.
        return max == median ? 0 : (max - median) / (double) median;
    }
}
