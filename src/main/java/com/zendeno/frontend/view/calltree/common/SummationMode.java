package com.zendeno.frontend.view.calltree.common;

/**
 * Whether the values of an analysis are the total or the self values of the calls.
 */
public enum SummationMode {
    TOTAL("Total"),
    SELF("Self");

    private final String label;

    SummationMode(String label) {
        this.label = label;
    }

    /**
     * @param valueName what the values are, such as "time"
     */
    public String getLabel(String valueName) {
        // SELF with "time" gives "Self time".
        return label + " " + valueName;
    }

    @Override
    public String toString() {
        // Gives the label alone, such as "Total".
        return label;
    }
}
