/*
 * Enumerates kinds of additional telemetry, each with a numeric id and a display label that
 * toString returns.
 */
package com.zendeno.core.data;

/**
 * Types of additional telemetries.
 */
public enum TelemetryType {
    /**
     * Ids are not consecutive, so fromId matches on the id rather than on the ordinal.
     */
    MEMORY_HEAP_USED        (1, "Heap Memory Used"),
    MEMORY_HEAP_COMMITED    (2, "Heap Memory Committed"),

    MEMORY_NON_HEAP_USED    (4, "Non-Heap Memory Used"),
    MEMORY_NON_HEAP_COMMITED(5, "Non-Heap Memory Committed"),

    CPU_USAGE               (7, "Process load"),

    GC_ACTIVITY             (8, "GC activity"),
    MBEAN                   (11, "MBean telemetry"),
    SCRIPT                  (12, "Script telemetry"),
    SYSTEM_LOAD             (13, "System load");


    private int id;
    private String label;

    /**
     * A linear search over values(); an id with no constant raises AssertionError rather than
     * returning null.
     */
    public static TelemetryType fromId(int id) {
        for (TelemetryType type : values())
            if (type.getId() == id)
                return type;

        throw new AssertionError("no additional telemetry type with id " + id + " found");
    }

    TelemetryType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }

}
