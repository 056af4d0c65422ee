package com.zendeno.frontend.comparison.table.model;

/**
 * A value in the first and in the second snapshot; pairs order by their difference.
 */
public class ValuePair implements Comparable<ValuePair> {
    private final long first;
    private final long second;

    public ValuePair(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public long getFirst() {
        return first;
    }

    public long getSecond() {
        return second;
    }

    /** The second value less the first. */
    public long getDifference() {
        // Example: 300 then 200 gives -100.
        return second - first;
    }

    @Override
    public int compareTo(ValuePair other) {
        // Orders by change only, so 1 → 5 and 10 → 14 compare as equal; equals is not overridden
        // to match.
        return Long.compare(getDifference(), other.getDifference());
    }
}
