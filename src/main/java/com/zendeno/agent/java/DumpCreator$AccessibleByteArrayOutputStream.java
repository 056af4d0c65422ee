/*
 * Byte-array stream that exposes its internal array; only the first size() bytes hold data.
 */
package com.zendeno.agent.java;

import java.io.ByteArrayOutputStream;

public class DumpCreator$AccessibleByteArrayOutputStream extends ByteArrayOutputStream
{
    public byte[] getBuffer()
    {
        return buf;
    }
}
