/*
 * Writes pointers as 4- or 8-byte values, replacing the value 1 with theOnePointer, the mirror of
 * PointerDataInputStream.
 */
package com.zendeno.agent.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PointerDataOutputStream extends DataOutputStream implements PointerDataOutput
{
    /**
     * Zero unless set by the constructor or setPointerSize; writePointer then throws.
     */
    private int pointerSize;
    private long theOnePointer;

    public PointerDataOutputStream(OutputStream out) {
        super(out);
    }

    public PointerDataOutputStream(OutputStream out, int pointerSize) {
        this(out);
        this.pointerSize = pointerSize;
    }

    public void setPointerSize(int pointerSize) {
        this.pointerSize = pointerSize;
    }

    public void setTheOnePointer(long theOnePointer) {
        this.theOnePointer = theOnePointer;
    }

    public int getPointerSize() {
        return pointerSize;
    }

    public void writePointer(long value) throws IOException {
        if (value == 1) {
            value = theOnePointer;
        }

        if (pointerSize == 4) {
            // The cast keeps only the low 32 bits, e.g. 0x100000010 is written as 0x10.
            writeInt((int) value);
        } else if (pointerSize == 8) {
            writeLong(value);
        } else {
            throw new IOException("unsupported pointer size");
        }
    }
}
