package com.zendeno.agent.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The stream that Streamable objects read from.
 */
public class StreamInput extends DataInputStream {
    public StreamInput(InputStream in) {
        super(in);
    }

    /**
     * Ids are 8-byte big-endian longs, as StreamOutput.writeId writes them.
     */
    public long readId() throws IOException {
        return readLong();
    }
}
