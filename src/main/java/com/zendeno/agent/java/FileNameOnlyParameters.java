/*
 * Carries a single flag, written as one boolean by writeCustom and read back from the same place
 * by readCustom. The version argument does not change the layout, and the flag is false until it
 * is set or read.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;

public class FileNameOnlyParameters
        implements CustomSerializable
{
    private boolean fileNameOnly;

    public void setFileNameOnly(boolean fileNameOnly)
    {
        this.fileNameOnly = fileNameOnly;
    }

    public boolean isFileNameOnly()
    {
        return fileNameOnly;
    }

    public void readCustom(PointerDataInput dis, int version)
            throws IOException
    {
        fileNameOnly = dis.readBoolean();
    }

    public void writeCustom(PointerDataOutput dos, int version)
            throws IOException
    {
        dos.writeBoolean(fileNameOnly);
    }
}
