package com.zendeno.agent.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream that Streamable objects write to.
 */
public class StreamOutput extends DataOutputStream {
    public StreamOutput(OutputStream out) {
        super(out);
    }

    /**
     * Written as 8 big-endian bytes, which StreamInput.readId reads back.
     */
    public void writeId(long id) throws IOException {
        writeLong(id);
    }
}
