package com.zendeno.frontend.comparison.table.model.entries;

import com.zendeno.frontend.comparison.table.model.ValuePair;
import com.zendeno.shared.SessionDescriptor;

/**
 * A row of a comparison: a name with two quantities, each in both snapshots.
 */
public interface ComparisonEntry {
    String getName();

    /**
     * Each pair holds the value in the first snapshot, then in the second.
     */
    ValuePair getPrimary();

    ValuePair getSecondary();

    SessionDescriptor getOwner();
}
