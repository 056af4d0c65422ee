/*
 * Lists whether all requests or only script-selected ones are tracked. toString returns the
 * display label, and getKey the stored key. fromKey returns the supplied default for unknown or
 * null keys.
 */
package com.zendeno.agent.probe.apachehttp;

public enum TrackingMode {

    ALL("All requests", "all"),
    SCRIPT("Use script:", "script");

    private String label;
    private String key;

    public static TrackingMode fromKey(String key, TrackingMode defaultMode) {
        TrackingMode[] values = values();
        for (TrackingMode type : values) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return defaultMode;
    }

    private TrackingMode(String label, String key) {
        this.label = label;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return label;
    }
}
