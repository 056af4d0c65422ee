package com.zendeno.core.model.probes;

import com.zendeno.core.comm.events.DataAvailableInfo;

/**
 * Told when profiling data reaches the model.
 */
public interface ProfilingDataListener {
    /**
     * info tells which profiling data became available.
     */
    void profilingDataAvailable(DataAvailableInfo info);
}
