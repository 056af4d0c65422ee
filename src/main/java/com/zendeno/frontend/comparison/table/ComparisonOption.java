package com.zendeno.frontend.comparison.table;

/**
 * An option of a comparison, as chosen in its pane.
 */
public class ComparisonOption {
    /**
     * May be null, and then getOptionOrDefault falls back to its default.
     */
    private Object value;

    public ComparisonOption(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
