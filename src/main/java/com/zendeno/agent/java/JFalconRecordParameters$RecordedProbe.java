package com.zendeno.agent.java;

import com.zendeno.agent.util.k;
import com.zendeno.agent.util.m;

import java.io.IOException;

/**
 * A probe name and whether its events are recorded; serialized as UTF name then boolean.
 */
public class JFalconRecordParameters$RecordedProbe {
   String probeName;
   boolean events;

   public JFalconRecordParameters$RecordedProbe(String probeName, boolean events) {
      this.probeName = probeName;
      this.events = events;
   }

   /**
    * Reads the fields in the same order write emits them.
    */
   public JFalconRecordParameters$RecordedProbe(k dis) throws IOException {
      probeName = dis.readUTF();
      events = dis.readBoolean();
   }

   public String getProbeName() {
      return probeName;
   }

   public boolean isEvents() {
      return events;
   }

   public void write(m dos) throws IOException {
      dos.writeUTF(probeName);
      dos.writeBoolean(events);
   }

   public String toString() {
      return "RecordedProbe{" + "probeName='" + probeName + '\'' + ", events=" + events + '}';
   }
}
