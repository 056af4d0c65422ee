package com.zendeno.core.io;

/**
 * Maps the ids of a file to the ids of the session and back.
 */
public interface IdMapper {
    long mapId(long fileId);

    /**
     * The inverse of mapId: turns a session id back into the file id.
     */
    long unmapId(long id);
}
