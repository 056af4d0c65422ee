package com.zendeno.agent.io;

import java.io.IOException;

/**
 * An object that writes itself to a stream and reads itself back; the version is the one of the
 * stream, so the format can change between versions.
 */
public interface Streamable {
    void writeExternal(StreamOutput output, int version) throws IOException;

    /**
     * Must read the fields in the order writeExternal wrote them for that version.
     */
    void readExternal(StreamInput input, int version) throws IOException;
}
