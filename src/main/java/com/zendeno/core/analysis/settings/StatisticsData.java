package com.zendeno.core.analysis.settings;

/**
 * The thread status whose times are shown.
 */
public enum StatisticsData {
    /**
     * The flags are indexes into a payload's times, so ALL reads index 4, the one after the four
     * single statuses.
     */
    ALL(4),
    RUNNING(0),
    SLEEPING(1),
    BLOCKING(2),
    NET_IO(3);

    private final int flags;

    StatisticsData(int flags) {
        this.flags = flags;
    }

    /**
     * The index of the time of this status in a payload's times.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Whether only the times of one thread status count.
     */
    public boolean isFiltered() {
        return this != ALL;
    }
}
