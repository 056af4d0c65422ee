/*
 * Reads pointers as 4- or 8-byte values, using the default size unless a size is passed. Any value
 * equal to theOnePointer is returned as 1.
 */
package com.zendeno.agent.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PointerDataInputStream extends DataInputStream implements PointerDataInput
{
    /**
     * Zero until set, in which case readPointer() throws, since only 4 and 8 are accepted.
     */
    private int defaultPointerSize;
    private long theOnePointer;

    public PointerDataInputStream(InputStream in) {
        super(in);
    }

    public PointerDataInputStream(InputStream in, int defaultPointerSize) {
        super(in);
        this.defaultPointerSize = defaultPointerSize;
    }

    public void setDefaultPointerSize(int defaultPointerSize) {
        this.defaultPointerSize = defaultPointerSize;
    }

    public void setTheOnePointer(long theOnePointer) {
        this.theOnePointer = theOnePointer;
    }

    public long readPointer(int pointerSize) throws IOException {
        long pointer;
        // A 4-byte pointer is read as a signed int, so a value with the top bit set widens to a
        // negative long.
        if (pointerSize == 4) {
            pointer = readInt();
        } else if (pointerSize == 8) {
            pointer = readLong();
        } else {
            throw new IOException("unsupported pointer size");
        }
        // Reverses PointerDataOutputStream.writePointer; with theOnePointer unset (0), a read of 0
        // returns 1.
        if (pointer == theOnePointer) {
            pointer = 1;
        }
        return pointer;
    }

    public int getPointerSize() {
        return defaultPointerSize;
    }

    public long readPointer() throws IOException {
        return readPointer(defaultPointerSize);
    }
}
