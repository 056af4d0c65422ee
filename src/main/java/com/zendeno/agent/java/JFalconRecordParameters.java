/*
 * Holds recording settings: filter strings, per-probe event flags, URL splitting, retained
 * parameters and a prepared-statement flag. They are written in one fixed order: filter array, URL
 * flag, retained-parameters string, statement flag, probe count, then each probe as a name and an
 * event flag. readCustom must read in exactly the order writeCustom writes. The subclass in this
 * package appends its own fields after calling both of these. Arrays are written as a length
 * followed by that many UTF strings, through the shared helpers.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class JFalconRecordParameters
      implements CustomSerializable {
      /**
       * Empty, not null, until set, because writeArray reads the length.
       */
      private String[] inclusiveFilters = new String[0];
      /**
       * getRecordedProbes returns this live list, so changes made through the getter are what
       * writeCustom sends.
       */
      private List recordedProbes = new ArrayList();
      private boolean urlSplitting = true;
      private String retainedParameters = "";

      private boolean sqlPreparedStatementParameters = false;

      public void addProbe(String probeName, boolean events) {
      // Appends without checking for a probe of the same name, so duplicates are kept and written.
      recordedProbes.add(new RecordedProbe(probeName, events));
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
   

   public void readCustom(PointerDataInput dis, int version)
                          throws IOException
   {
      inclusiveFilters = readArray(dis);
      urlSplitting = dis.readBoolean();
      retainedParameters = dis.readUTF();
      sqlPreparedStatementParameters = dis.readBoolean();

      // The count is read once before the loop, and the probes read are added after any already in
      // the list.
      for (int i = 0, probeCount = dis.readInt(); i < probeCount; i++) {
         recordedProbes.add(new RecordedProbe(dis));
      }
   }
   

   protected static String[] readArray(PointerDataInput dis)
                                       throws IOException
   {
      // A negative length makes the array allocation throw NegativeArraySizeException; zero gives
      // an empty array.
      int length = dis.readInt();
      String[] array = new String[length];
      for (int i = 0; i < length; i++)
         array[i] = dis.readUTF();
      return array;
   }
   

   public void writeCustom(PointerDataOutput dos, int version)
                           throws IOException
   {
      writeArray(dos, inclusiveFilters);
      dos.writeBoolean(urlSplitting);
      dos.writeUTF(retainedParameters);
      dos.writeBoolean(sqlPreparedStatementParameters);
      // The count must come before the probes because readCustom uses it as its loop bound.
      dos.writeInt(recordedProbes.size());
      for (int i = 0; i < recordedProbes.size(); i++) {
         RecordedProbe probe = (RecordedProbe)recordedProbes.get(i);
         probe.write(dos);
      }
   }
   

   protected static void writeArray(PointerDataOutput dos, String[] array)
                                    throws IOException
   {
      dos.writeInt(array.length);
      for (int i = 0; i < array.length; i++)
         dos.writeUTF(array[i]);
   }
   


   /**
    * A null array makes a later writeCustom throw NullPointerException in writeArray, though
    * toString accepts null.
    */
   public void setInclusiveFilters(String[] inclusiveFilters)
   {
      this.inclusiveFilters = inclusiveFilters;
   }
   
   public String toString()
   {
      return "JFalconRecordParameters{" + "inclusiveFilters=" + (inclusiveFilters == null ? null : Arrays.asList(inclusiveFilters)) + ", recordedProbes=" + recordedProbes + ", urlSplitting=" + urlSplitting + ", retainedParameters='" + retainedParameters + '\'' + ", sqlPreparedStatementParameters=" + sqlPreparedStatementParameters + '}';
   }

   /**
    * One probe name with its event flag; write and the stream constructor use the same
    * name-then-boolean layout.
    */
   public static class RecordedProbe {
      String probeName;
      boolean events;

      public RecordedProbe(String probeName, boolean events) {
         this.probeName = probeName;
         this.events = events;
      }

      public RecordedProbe(PointerDataInput dis) throws IOException {
         probeName = dis.readUTF();
         events = dis.readBoolean();
      }

      public String getProbeName() {
         return probeName;
      }

      public boolean isEvents() {
         return events;
      }

      public void write(PointerDataOutput dos) throws IOException {
         dos.writeUTF(probeName);
         dos.writeBoolean(events);
      }

      public String toString() {
         return "RecordedProbe{" + "probeName='" + probeName + '\'' + ", events=" + events + '}';
      }
   }
}
