/*
 * One heap-histogram row: an instance count, a total byte count and a class name. The handler
 * fills the fields directly while it parses text. write and the DataInput constructor use the same
 * order, two longs then a UTF string, so a written entry reads back unchanged.
 */
package com.zendeno.agent.java;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DumpCreator$HistoEntry
{
    /**
     * Both counts start at -1 and the name at null, so an entry that is missing any parsed column
     * fails isValid.
     */
    long numInstances = -1L;
    long bytes = -1L;
    String className = null;
    
    public DumpCreator$HistoEntry()
    {
    }
    
    /**
     * The format argument is not used; the layout is fixed.
     */
    public DumpCreator$HistoEntry(DataInput dis, int format)
      throws IOException
    {
      numInstances = dis.readLong();
      bytes = dis.readLong();
      className = dis.readUTF();
    }
    
    void write(DataOutput status)
      throws IOException
    {
      status.writeLong(numInstances);
      status.writeLong(bytes);
      status.writeUTF(className);
    }
    
    public String toString()
    {
      return className + ": " + numInstances + ", " + bytes;
    }
    
    /**
     * Keeps only rows with positive counts and a name not starting with '<'. For example, 500
     * instances, 12000 bytes and the name [C pass, while a -1 left over from a short row fails.
     */
    boolean isValid()
    {
      return (bytes > 0L) && (numInstances > 0L) && (className != null) && (!className.startsWith("<"));
    }
    
    public long getNumInstances()
    {
      return numInstances;
    }
    
    public long getBytes()
    {
      return bytes;
    }
    
    public String getClassName()
    {
      return className;
    }
}
