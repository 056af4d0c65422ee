package com.zendeno.frontend.views;

import com.zendeno.core.data.records.ProfilingSummary;

/**
 * Chooses the summary items that are shown of a recording.
 */
public interface SummaryFilter {
    /**
     * Returns true to keep the item among the summary items shown.
     */
    boolean accept(ProfilingSummary.Item summary);
}
