package com.zendeno.agent.java;

import com.zendeno.agent.util.e;
import com.zendeno.agent.util.k;
import com.zendeno.agent.util.m;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base recording settings; subclasses append their own fields after these in both readCustom and
 * writeCustom.
 */
public abstract class JFalconRecordParameters
      implements e {
      private String[] inclusiveFilters;
      /**
       * Probes added by readCustom are appended, so reading into a used instance keeps the earlier
       * ones.
       */
      private List recordedProbes = new ArrayList();
      private boolean urlSplitting = true;
      /**
       * Starts as an empty string, not null, because writeUTF rejects null.
       */
      private String retainedParameters = "";

      private boolean sqlPreparedStatementParameters = false;

      public void addProbe(String probeName, boolean events) {
      recordedProbes.add(new JFalconRecordParameters$RecordedProbe(probeName, events));
   }
   
   public String[] getInclusiveFilters()
   {
      return inclusiveFilters;
   }
   

   public List getRecordedProbes()
   {
      return recordedProbes;
   }
   
   public boolean isUrlSplitting()
   {
      return urlSplitting;
   }
   
   public void setUrlSplitting(boolean urlSplitting)
   {
      this.urlSplitting = urlSplitting;
   }
   
   public String getRetainedParameters()
   {
      return retainedParameters;
   }
   
   public void setRetainedParameters(String retainedParameters)
   {
      this.retainedParameters = retainedParameters;
   }
   
   public boolean isSqlPreparedStatementParameters()
   {
      return sqlPreparedStatementParameters;
   }
   
   public void setSqlPreparedStatementParameters(boolean sqlPreparedStatementParameters)
   {
      this.sqlPreparedStatementParameters = sqlPreparedStatementParameters;
   }
   

   public void readCustom(k dis, int version)
                          throws IOException
   {
      // The read order here must stay identical to the write order in writeCustom.
      inclusiveFilters = readArray(dis);
      urlSplitting = dis.readBoolean();
      retainedParameters = dis.readUTF();
      sqlPreparedStatementParameters = dis.readBoolean();

      // The probe count is read once, before the loop.
      for (int i = 0, probeCount = dis.readInt(); i < probeCount; i++) {
         recordedProbes.add(new JFalconRecordParameters$RecordedProbe(dis));
      }
   }
   

   /**
    * Reads an int length followed by that many UTF strings; a negative length makes array creation
    * throw.
    */
   protected static String[] readArray(k dis)
                                       throws IOException
   {
      int length = dis.readInt();
      String[] array = new String[length];
      for (int i = 0; i < length; i++)
         array[i] = dis.readUTF();
      return array;
   }
   

   public void writeCustom(m dos, int version)
                           throws IOException
   {
      // The filters must be set before writing: a null array fails on array.length.
      writeArray(dos, inclusiveFilters);
      dos.writeBoolean(urlSplitting);
      dos.writeUTF(retainedParameters);
      dos.writeBoolean(sqlPreparedStatementParameters);
      dos.writeInt(recordedProbes.size());
      for (int i = 0; i < recordedProbes.size(); i++) {
         JFalconRecordParameters$RecordedProbe probe = (JFalconRecordParameters$RecordedProbe)recordedProbes.get(i);
         probe.write(dos);
      }
   }
   

   protected static void writeArray(m dos, String[] array)
                                    throws IOException
   {
      dos.writeInt(array.length);
      for (int i = 0; i < array.length; i++)
         dos.writeUTF(array[i]);
   }
   


   public void setInclusiveFilters(String[] inclusiveFilters)
   {
      this.inclusiveFilters = inclusiveFilters;
   }
   
   public String toString()
   {
      return "JFalconRecordParameters{" + "inclusiveFilters=" + (inclusiveFilters == null ? null : Arrays.asList(inclusiveFilters)) + ", recordedProbes=" + recordedProbes + ", urlSplitting=" + urlSplitting + ", retainedParameters='" + retainedParameters + '\'' + ", sqlPreparedStatementParameters=" + sqlPreparedStatementParameters + '}';
   }
}
