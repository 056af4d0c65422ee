package com.zendeno.agent.java;

import com.zendeno.agent.util.e;
import com.zendeno.agent.util.k;
import com.zendeno.agent.util.m;

import java.io.IOException;

/**
 * Serialized settings holding only a single flag.
 */
public class FileNameOnlyParameters
        implements e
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

    public void readCustom(k dis, int version)
            throws IOException
    {
        // Must read exactly what writeCustom writes, in the same order.
        fileNameOnly = dis.readBoolean();
    }

    public void writeCustom(m dos, int version)
            throws IOException
    {
        dos.writeBoolean(fileNameOnly);
    }
}
