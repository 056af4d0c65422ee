/*
 * Copies the raw thread-dump stream returned by invoke into the caller's byte buffer, passing
 * Long.MAX_VALUE as the copy's last argument. The returned stream is closed even when copying
 * fails.
 */
package com.zendeno.agent.java;

import java.io.BufferedInputStream;
import java.io.InputStream;

final class ThreadDumpHandler
        implements JavaAgentManager$ReturnHandler{

    private final DumpCreator$AccessibleByteArrayOutputStream buffer;

    ThreadDumpHandler(DumpCreator$AccessibleByteArrayOutputStream buffer)
    {
        this.buffer = buffer;
    }

    public void handleReturn(Object returnValue)
            throws Exception
    {
        BufferedInputStream bin = new BufferedInputStream((InputStream)returnValue);
        try {
            Util.pumpStream(bin, buffer, 9223372036854775807L);
        } finally {
            bin.close();
        }
    }
}
