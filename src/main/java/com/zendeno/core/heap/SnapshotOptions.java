package com.zendeno.core.heap;

/**
 * What a heap snapshot recorded of arrays; inspections of arrays need it.
 */
public class SnapshotOptions {
    private final boolean arrayContents;
    private final boolean arrayLengths;

    /**
     * The flags are independent: lengths can be recorded without contents.
     */
    public SnapshotOptions(boolean arrayContents, boolean arrayLengths) {
        this.arrayContents = arrayContents;
        this.arrayLengths = arrayLengths;
    }

    public boolean hasArrayContents() {
        return arrayContents;
    }

    public boolean hasArrayLengths() {
        return arrayLengths;
    }
}
