package com.zendeno.integrations.protocol;

import java.io.Serializable;

/**
 * Sent by the GUI when a profiling request came to nothing.
 */
public class CancelRequest implements Serializable {

    /**
     * Java serialization rejects a stream written under a different value, so keep it unless old
     * streams must stop being read.
     */
    private static final long serialVersionUID = 6270165938271531406L;

    /**
     * The only content: which profiling request the IDE should drop.
     */
    private final String profilingRequestId;

    public CancelRequest(String profilingRequestId) {
        this.profilingRequestId = profilingRequestId;
    }

    public String getProfilingRequestId() {
        return profilingRequestId;
    }
}
