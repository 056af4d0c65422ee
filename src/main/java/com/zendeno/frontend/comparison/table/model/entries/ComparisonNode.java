package com.zendeno.frontend.comparison.table.model.entries;

/**
 * A view of a comparison, which the columns of its table belong to.
 */
public interface ComparisonNode {
}
