/*
 * Passes every byte written to the wrapped stream and feeds the same bytes into a Checksum, CRC32
 * unless one is supplied. Callers can read the running value or reset it between sections.
 */
package com.zendeno.agent.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class ChecksumOutputStream extends FilterOutputStream {

    private Checksum checksum = new CRC32();

    public ChecksumOutputStream(OutputStream out) {
        super(out);
        checksum = new CRC32();
        checksum.reset();
    }

    /**
     * A supplied checksum is reset here, so any state it held before is discarded.
     */
    public ChecksumOutputStream(OutputStream out, Checksum checksum) {
        super(out);
        this.checksum = checksum;
        checksum.reset();
    }

    /**
     * The checksum is updated only after the wrapped write returns, so a write that throws leaves
     * the checksum unchanged.
     */
    public void write(byte b[], int off, int len) throws IOException {
        out.write(b, off, len);
        checksum.update(b, off, len);
    }

    public void write(int b) throws IOException {
        out.write(b);
        checksum.update(b);
    }

    public void resetChecksum() {
        checksum.reset();
    }

    public long getChecksum() {
        return checksum.getValue();
    }
}
