package com.zendeno.cli;

/**
 * The state of the hsperfdata directory through which local JVMs are found.
 */
public enum PerfDataStatus {
    UNKNOWN,
    OK,
    NO_DIRECTORY,
    PARENT_NO_DIRECTORY,
    NOT_ACCESSIBLE;

    /**
     * The inverse of toString; an unknown or empty name gives UNKNOWN.
     */
    public static PerfDataStatus fromString(String name) {
        // Names are compared with toString, and a null or empty name matches no constant, so it
        // gives UNKNOWN.
        for (PerfDataStatus status : values()) {
            if (status.toString().equals(name)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
