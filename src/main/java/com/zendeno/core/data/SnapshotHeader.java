package com.zendeno.core.data;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * The first section of a snapshot: when the recording started (ms since the epoch) and how long it
 * ran (ms). The format version is the file's.
 */
public class SnapshotHeader implements Streamable {
    private int version;
    private long timestamp;
    private long duration;

    public SnapshotHeader(long timestamp, long duration) {
        this.timestamp = timestamp;
        this.duration = duration;
    }

    public SnapshotHeader() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * When the recording started, as text.
     */
    public String getTimeDescription() {
        // Formatted in the default locale and time zone, so the text differs between machines.
        return DateFormat.getDateTimeInstance().format(new Date(timestamp));
    }

    /**
     * Only timestamp and duration go to the stream; the version comes from the caller of
     * readExternal.
     */
    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeLong(timestamp);
        output.writeLong(duration);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        this.version = version;
        timestamp = input.readLong();
        duration = input.readLong();
    }
}
