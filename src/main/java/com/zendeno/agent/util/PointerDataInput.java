/*
 * Extends DataInput with reads of pointer values whose byte width the implementation reports.
 */
package com.zendeno.agent.util;

import java.io.DataInput;
import java.io.IOException;

public interface PointerDataInput extends DataInput
{
    public long readPointer() throws IOException;

    public long readPointer(int objectSize) throws IOException;

    public int getPointerSize();
}
