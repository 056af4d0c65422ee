package com.zendeno.core.comm.events;

/**
 * Told how far the load of a snapshot has come.
 */
public interface ProgressListener {
    /**
     * The source of the info tells which load the progress belongs to.
     */
    void progress(ProgressInfo info);
}
