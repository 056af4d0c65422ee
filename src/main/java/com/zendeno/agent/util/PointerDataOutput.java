/*
 * Extends DataOutput with writes of pointers in the width given by getPointerSize().
 */
package com.zendeno.agent.util;

import java.io.DataOutput;
import java.io.IOException;

public interface PointerDataOutput extends DataOutput
{
    public void writePointer(long pointer) throws IOException;

    public int getPointerSize();
}
