package com.zendeno.agent.java;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Stream wrapper that keeps track of the bytes read.
 */
public class ByteBufferThroughputStream extends FilterInputStream
{
    private ByteBuffer byteBuffer;
    private CRC32 crc32 = new CRC32();

    /**
     * Creates a new instance.
     *
     * @param inputStream the underlying stream
     */
    protected ByteBufferThroughputStream(InputStream inputStream)
    {
        super(inputStream);
        byteBuffer = ByteBuffer.allocateDirect(32 * 1024);
    }

    public int read() throws IOException
    {
        int b = super.read();
        // A return of -1 means end of stream and is neither buffered nor included in the checksum.
        if (b > -1)
        {
            ensureCapacity(1);
            byteBuffer.put((byte) b);
            crc32.update(b);
        }
        return b;
    }

    private void ensureCapacity(int n)
    {
        if (byteBuffer.remaining() < n)
        {
            // At least doubles, for example 32 KB to 64 KB, or grows to fit a larger read; written
            // bytes are copied and the position is kept.
            int newCapacity = Math.max(byteBuffer.capacity() * 2, byteBuffer.position() + n);
            ByteBuffer newBuffer = ByteBuffer.allocateDirect(newCapacity);
            byteBuffer.limit(byteBuffer.position());
            byteBuffer.position(0);
            newBuffer.put(byteBuffer);
            byteBuffer = newBuffer;
        }
    }

    public int read(byte[] b, int off, int len)
        throws IOException
    {
        int n = super.read(b, off, len);
        if (n > 0)
        {
            ensureCapacity(n);
            byteBuffer.put(b, off, n);
            crc32.update(b, off, n);
        }
        return n;
    }

    /**
     * Returns an NIO ByteBuffer holding the data read and rewinds the buffer.
     *
     * @return the buffer. Keep a reference to the buffer
     *         as long as you need to this data.
     */
    public ByteBuffer getAndRewindBuffer()
    {
        // The view covers only bytes written so far; rewinding the live buffer means the next
        // reads overwrite that data, so a view can be invalidated by later reads.
        ByteBuffer bytes = byteBuffer.duplicate();
        bytes.limit(byteBuffer.position());
        bytes.position(0);
        byteBuffer.rewind();
        return bytes;
    }

    public void resetChecksum()
    {
        crc32.reset();
    }

    public int getChecksum()
    {
        // The unsigned 32-bit CRC value is truncated to an int and may come out negative.
        return (int) crc32.getValue();
    }
}
