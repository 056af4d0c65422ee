package com.zendeno.core.model;

import com.zendeno.core.data.ThreadInfo;

/**
 * A thread of the model, with its latest description.
 */
public class ThreadRecord {
    private ThreadInfo info;

    public ThreadRecord(ThreadInfo info) {
        this.info = info;
    }

    /**
     * Replaces the description in place, so every holder of this record sees the new info.
     */
    public void update(ThreadInfo info) {
        this.info = info;
    }

    public ThreadInfo getInfo() {
        return info;
    }

    public long getThreadId() {
        // Read from the current info, so it follows each update.
        return info.getThreadId();
    }
}
