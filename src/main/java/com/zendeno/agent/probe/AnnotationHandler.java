/*
 * Collects, merges and serializes probe data for an instrumentation agent. Native calls mark entry
 * to and exit from annotated methods on each thread, and fill scratch payloads with timing and
 * request data. Payloads are stored in a shared map keyed by call tree id, and a per-thread
 * duplicate map merges repeated payloads. Descriptors give payload text a numbered, interned
 * object. Most output is a stream of records, each prefixed by true and the sequence ended by
 * false; saving runs as startSave, then savePayloads, then finishSave through the static saveOut
 * stream.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ThreadManager;
import com.zendeno.agent.probe.interceptor.TrackingInterceptor;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.CallTreePayloadMapValue;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.MetaDataProbe;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerInterceptor;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigHelper;
import com.zendeno.agent.util.collection.ConcurrentHashMap;
import com.zendeno.agent.util.collection.pcj.IntArrayList;
import com.zendeno.agent.util.collection.pcj.LongIterator;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

/**
 * All state is static and shared by every thread. The static initializer builds the JavaCollector
 * around the same callTreePayloadMap instance, so payloads stored here are the ones the
 * collector's merges read.
 */
public class AnnotationHandler {
   /**
    * Derived from the sun.arch.data.model system property; false when the property is absent or
    * reports anything other than 32.
    */
   private static final boolean IS_32_BIT;
   /**
    * Maps a boxed call tree id to its CallTreePayloadMapValue, whose infos array may contain null
    * slots.
    */
   private static final ConcurrentHashMap callTreePayloadMap;
   /**
    * Volatile because reset and consolidation replace the whole map rather than clearing it, and
    * readers must see the new instance.
    */
   private static volatile ConcurrentHashMap stringToDescriptors;
   /**
    * Non-null only while consolidateDescriptors runs, so payloads added concurrently also
    * contribute their descriptors to the map being built.
    */
   private static volatile ConcurrentHashMap tempNewDescriptors;
   private static final Object descriptorMonitor;
   private static int nextDescriptorIndex;
   private static final JavaCollector javaCollector;
   private static PayloadMerger payloadMerger;
   public static long resetTime;
   private static ThreadLocal tempPayloadTL;
   /**
    * Holds WeakReference entries to per-thread duplicate maps; reset relies on that element type
    * and locks this list while walking it.
    */
   private static final LinkedList duplicateMaps;
   private static ThreadLocal duplicateMapsTL;
   public static long startTime;
   private static int eventCap;
   public static int payloadCap;
   private static ControlObjectSampler controlObjectSampler;
   private static DataOutputStream saveOut;
   private static Set usedSaveDescriptors;

   /**
    * Native entry hook; the returned probe context is handed back unchanged to the exit hook.
    */
   private static native long enterAnnotationMethod(String name, long threadId, boolean isRecording);

   private static native void exitAnnotationMethod(long probeContext, long threadId);

   private static native AnnotationHandler.CallSite getCallSite(long threadId);

   private static native void fillAnnotationInfo(long[] data, int type, boolean addCurrentTime, long threadId, int requestCount, long[] requests);

   public static native int getSnapshotId(byte[] bytes, long value);

   /**
    * The recording flag passed in is true only when recording is active and callStackState is not
    * 1. The request is registered with the thread manager in every case, so exitAnnotationMethod
    * can always pop it.
    */
   public static long enterAnnotationMethod(String name) {
      ThreadManager threadManager = InstrumentationCallee.getThreadManager();
      long probeContext = enterAnnotationMethod(name, threadManager.threadId, AgentEnvironment.isJFalconRecording() && threadManager.callStackState != 1);
      threadManager.enterRequest(probeContext);
      return probeContext;
   }

   public static void exitAnnotationMethod(long pc) {
      ThreadManager threadManager = InstrumentationCallee.getThreadManager();
      // This condition is the exact negation of the flag enterAnnotationMethod passes, so the
      // native exit runs only when entry was made as not recording. For example, recording on with
      // callStackState 0 sends true at entry and skips the native exit.
      if (!AgentEnvironment.isJFalconRecording() || threadManager.callStackState == 1) {
         exitAnnotationMethod(pc, threadManager.threadId);
      }

      threadManager.exitRequest();
   }

   public static RemoteCallSite getRemoteCallSite() {
      ThreadManager threadManager = InstrumentationCallee.getThreadManager();
      return new RemoteCallSite(getCallSite(threadManager.threadId));
   }

   public static AnnotationHandler.CallSite getCallSite() {
      ThreadManager threadManager = InstrumentationCallee.getThreadManager();
      return getCallSite(threadManager.threadId);
   }

   public static int getEventCap() {
      return eventCap;
   }

   /**
    * eventCap is pushed to every registered probe at once. payloadCap only reaches
    * CallTreePayloadMapValue objects created afterwards by addCallTreePayload.
    */
   private static void setProbeCaps(int eventCap, int payloadCap) {
      AnnotationHandler.payloadCap = payloadCap;
      AnnotationHandler.eventCap = eventCap;
      Object[] probes = getJavaCollector().nameToProbeContext.entrySet().toArray();

      for(int i = 0; i < probes.length; ++i) {
         ProbeContextImpl probe = (ProbeContextImpl)((Entry)probes[i]).getValue();
         probe.updateEventCap(eventCap);
      }

   }

   /**
    * Rebuilds the descriptor map from descriptors that are still referenced, without copying old
    * entries directly. Payload descriptors are gathered first, then each probe adds its own, then
    * the new map is swapped in and the probes are told to finish. If anything throws,
    * tempNewDescriptors is cleared and the old map stays in use.
    */
   public static void consolidateDescriptors() {
      try {
         ConcurrentHashMap tmpNewDescriptors = new ConcurrentHashMap();
         tempNewDescriptors = tmpNewDescriptors;
         Iterator infoIterator = callTreePayloadMap.values().iterator();

         while(true) {
            BasePayloadInfo[] infos;
            while(true) {
               CallTreePayloadMapValue infoSet;
               do {
                  if (!infoIterator.hasNext()) {
                     Object[] probes = getJavaCollector().nameToProbeContext.entrySet().toArray();

                     int i;
                     for(i = 0; i < probes.length; ++i) {
                        ProbeContextImpl probe = (ProbeContextImpl)((Entry)probes[i]).getValue();
                        probe.addAllDescriptors(tmpNewDescriptors);
                     }

                     // The swap comes after every probe has contributed, and before
                     // finishAddingDescriptors, so probes finish against a complete map.
                     stringToDescriptors = tmpNewDescriptors;
                     tempNewDescriptors = null;

                     for(i = 0; i < probes.length; ++i) {
                        ProbeContextImpl probe = (ProbeContextImpl)((Entry)probes[i]).getValue();
                        probe.finishAddingDescriptors();
                     }

                     return;
                  }

                  infoSet = (CallTreePayloadMapValue)infoIterator.next();
               } while(infoSet == null);

               infos = infoSet.infos;
               if (infos != null) {
                  break;
               }
            }

            for(int i = 0; i < infos.length; ++i) {
               BasePayloadInfo info = infos[i];
               if (info != null && info.getDescriptor() != null && info.getDescriptor().getText() != null) {
                  tmpNewDescriptors.put(info.getDescriptor().getText(), info.getDescriptor());
               }
            }
         }
      } catch (Throwable t) {
         tempNewDescriptors = null;
      }
   }

   /**
    * Interns a descriptor per text by double-checked lookup: a lock-free read first, then a second
    * read under descriptorMonitor before a new one is created. A null text is stored under
    * "<null>". Ids count up from 1 and restart at 1 after resetDifferentialDataTransfer.
    */
   public static Descriptor getDescriptor(String desc) {
      if (desc == null) {
         desc = "<null>";
      }

      Descriptor result = (Descriptor)stringToDescriptors.get(desc);
      if (result != null) {
         return result;
      } else {
         synchronized(descriptorMonitor) {
            result = (Descriptor)stringToDescriptors.get(desc);
            if (result != null) {
               return result;
            } else {
               int id = nextDescriptorIndex++;
               result = new Descriptor(id, desc);
               stringToDescriptors.put(desc, result);
               return result;
            }
         }
      }
   }

   /**
    * Native code writes directly into the payload's data array, using the current thread's id and
    * its open requests. The same object is returned for chaining.
    */
   public static BasePayloadInfo fillAnnotationInfo(BasePayloadInfo info, boolean addCurrentTime) {
      ThreadManager threadManager = InstrumentationCallee.getThreadManager();
      fillAnnotationInfo(info.getData(), info.getType(), addCurrentTime, threadManager.threadId, threadManager.getCurrentRequestCount(), threadManager.getCurrentRequests());
      return info;
   }

   /**
    * Clears matching payloads in place; their slots and map entries remain.
    */
   public static void clearPayload(int type) {
      Iterator infoSetIterator = callTreePayloadMap.values().iterator();

      while(true) {
         BasePayloadInfo[] infos;
         do {
            CallTreePayloadMapValue infoSet;
            do {
               if (!infoSetIterator.hasNext()) {
                  return;
               }

               infoSet = (CallTreePayloadMapValue)infoSetIterator.next();
            } while(infoSet == null);

            infos = infoSet.infos;
         } while(infos == null);

         for(int i = 0; i < infos.length; ++i) {
            BasePayloadInfo info = infos[i];
            if (info != null && info.getType() == type) {
               info.clear();
            }
         }
      }
   }

   /**
    * A payload with call tree id 0 is ignored. A payload this thread has already stored is merged
    * into the stored copy. Otherwise a clone is stored, so the caller can keep reusing its own
    * object. Any exception is swallowed and the payload is lost.
    */
   static void addCallTreePayload(BasePayloadInfo info) {
      if (info.getCallTreeId() != 0L) {
         try {
            ConcurrentHashMap tnd = tempNewDescriptors;
            if (tnd != null) {
               // Runs while consolidation is in progress, so descriptors from payloads arriving
               // mid-rebuild end up in the new map.
               info.addAllDescriptors(tnd);
            }

            Map dupMap = (Map)duplicateMapsTL.get();
            BasePayloadInfo existingInfo = (BasePayloadInfo)dupMap.get(info);
            if (existingInfo != null) {
               existingInfo.merge(info);
            } else {
               BasePayloadInfo newInfo = (BasePayloadInfo)info.clone();
               dupMap.put(newInfo, newInfo);
               Long callTreeIdLong = new Long(newInfo.getCallTreeId());
               CallTreePayloadMapValue infoSet = (CallTreePayloadMapValue)callTreePayloadMap.get(callTreeIdLong);
               if (infoSet == null) {
                  // A new call tree set takes the current payloadCap as its limit.
                  infoSet = new CallTreePayloadMapValue(newInfo, payloadCap, dupMap);
                  callTreePayloadMap.put(callTreeIdLong, infoSet);
               } else {
                  infoSet.add(newInfo, dupMap);
               }
            }
         } catch (Throwable t) {
         }

      }
   }

   /**
    * Uses the thread's scratch payload, filled with the current time included, as the origin
    * source.
    */
   public static Origin getOrigin() {
      BasePayloadInfo tempPayloadInfo = (BasePayloadInfo)tempPayloadTL.get();
      fillAnnotationInfo(tempPayloadInfo, true);
      return new Origin(tempPayloadInfo);
   }

   /**
    * The scratch payload is filled without the current time, and the difference is computed
    * against the given payload.
    */
   public static void calculateTime(BasePayloadInfo info) {
      BasePayloadInfo tempPayloadInfo = (BasePayloadInfo)tempPayloadTL.get();
      fillAnnotationInfo(tempPayloadInfo, false);
      info.calcDifference(tempPayloadInfo);
   }

   /**
    * A null payload is returned as is, and the native fill is skipped.
    */
   public static BasePayloadInfo initTime(BasePayloadInfo payloadInfo) {
      if (payloadInfo != null) {
         BasePayloadInfo tempPayloadInfo = (BasePayloadInfo)tempPayloadTL.get();
         fillAnnotationInfo(tempPayloadInfo, false);
         payloadInfo.initTime(tempPayloadInfo);
      }

      return payloadInfo;
   }

   /**
    * name and sig must be non-null. A null target simply fails to match.
    */
   public static boolean isTargetMethod(String name, String sig, String targetName, String targetSig) {
      return name.equals(targetName) && sig.equals(targetSig);
   }

   /**
    * Empties every live thread's duplicate map and drops references whose map has been collected.
    * After that, all stored payloads are discarded and resetTime is set to the agent counter.
    */
   public static void reset() {
      synchronized(duplicateMaps) {
         Iterator iterator = duplicateMaps.iterator();

         while(iterator.hasNext()) {
            WeakReference wr = (WeakReference)iterator.next();
            Map map = (Map)wr.get();
            if (map == null) {
               iterator.remove();
            } else {
               map.clear();
            }
         }
      }

      callTreePayloadMap.clear();
      resetTime = com.zendeno.agent.Agent.getCounter();
   }

   /**
    * A full restart of differential transfer: payloads, transmitted call trees, trigger state,
    * telemetry times and per-probe state are cleared. startTime is set to -1, so the next
    * doSampling call starts a new baseline. Descriptors start again from id 1.
    */
   public static void resetDifferentialDataTransfer(JavaCollector collector) {
      reset();
      if (collector != null) {
         collector.transmittedProbeCallTrees.clear();
      }

      synchronized(getJavaCollector().telemetryTimes) {
         TriggerInterceptor.getInstance().reset();
         getJavaCollector().telemetryTimes.clear();
         Object[] probes = getJavaCollector().nameToProbeContext.entrySet().toArray();

         int i;
         for(i = 0; i < probes.length; ++i) {
            ProbeContextImpl probe = (ProbeContextImpl)((Entry)probes[i]).getValue();
            probe.reset();
         }

         startTime = -1L;
         // Only on this branch are trigger probes removed from the registry and probe ids reset.
         if (Agent.isJvmti11()) {
            getJavaCollector().interceptorMapComplete = false;

            try {
               Iterator it = getJavaCollector().nameToProbeContext.entrySet().iterator();

               while(it.hasNext()) {
                  Entry e = (Entry)it.next();
                  ProbeContextImpl probe = (ProbeContextImpl)e.getValue();
                  if (probe.isTriggerProbe()) {
                     it.remove();
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            Agent.resetProbeIds();
         }
      }

      // Assigned outside the telemetry lock. getDescriptor calls that raced with it may have
      // written into the old map.
      stringToDescriptors = new ConcurrentHashMap();
      nextDescriptorIndex = 1;
   }

   public static JavaCollector getJavaCollector() {
      return javaCollector;
   }

   /**
    * Re-keys payloads from each old context id to the new id at the same index, so newContextIds
    * must be at least as long as oldContextIds. Hotspot payloads held by the probes are moved with
    * the same pairs afterwards.
    */
   static void moveAnnotations(long[] oldContextIds, long[] newContextIds, boolean deepCopy) {
      Map dupMap = (Map)duplicateMapsTL.get();

      for(int i = 0; i < oldContextIds.length; ++i) {
         long oldContextId = oldContextIds[i];
         long newContextId = newContextIds[i];
         moveAnnotation(oldContextId, newContextId, deepCopy, dupMap);
      }

      Object[] probes = getJavaCollector().nameToProbeContext.entrySet().toArray();

      for(int i = 0; i < probes.length; ++i) {
         ProbeContextImpl probe = (ProbeContextImpl)((Entry)probes[i]).getValue();
         probe.moveHotspotPayloads(oldContextIds, newContextIds, deepCopy);
      }

   }

   /**
    * With deepCopy, the first cap payloads are re-added through addCallTreePayload, which merges
    * them with anything already stored under the new id; if newContextId is 0 they are dropped.
    * Slots beyond cap are passed to addToEarlier only when a set already exists for the new id.
    * Without deepCopy, the whole set is stored under the new id after each payload's id is
    * updated.
    */
   private static void moveAnnotation(long oldContextId, long newContextId, boolean deepCopy, Map dupMap) {
      CallTreePayloadMapValue infoSet = (CallTreePayloadMapValue)callTreePayloadMap.remove(new Long(oldContextId));
      if (infoSet != null) {
         BasePayloadInfo[] infos;
         int i;
         BasePayloadInfo payloadInfo;
         CallTreePayloadMapValue newInfoSet;
         if (deepCopy) {
            infos = infoSet.infos;
            if (infos != null) {
               for(i = 0; i < infos.length && i < infoSet.cap; ++i) {
                  payloadInfo = infos[i];
                  if (payloadInfo != null) {
                     // Removed from this thread's duplicate map before its id changes, so later
                     // additions on this thread do not merge into a payload that now belongs to
                     // another call tree.
                     dupMap.remove(payloadInfo);
                     payloadInfo.setCallTreeId(newContextId);
                     addCallTreePayload(payloadInfo);
                  }
               }

               for(i = infoSet.cap; i < infos.length; ++i) {
                  payloadInfo = infos[i];
                  if (payloadInfo != null) {
                     dupMap.remove(payloadInfo);
                     payloadInfo.setCallTreeId(newContextId);
                     newInfoSet = (CallTreePayloadMapValue)callTreePayloadMap.get(new Long(newContextId));
                     if (newInfoSet != null) {
                        newInfoSet.addToEarlier(payloadInfo);
                     }
                  }
               }
            }
         } else {
            infos = infoSet.infos;
            if (infos != null) {
               for(i = 0; i < infos.length; ++i) {
                  payloadInfo = infos[i];
                  if (payloadInfo != null) {
                     dupMap.remove(payloadInfo);
                     payloadInfo.setCallTreeId(newContextId);
                  }
               }
            }

            callTreePayloadMap.put(new Long(newContextId), infoSet);
         }
      }

   }

   /**
    * Layout: an optional leading interceptorMapComplete flag, written only when returnCallTrees is
    * false. Then, for each non-hidden probe: true, the name, an int type, and a metadata-present
    * flag followed by the metadata. The stream ends with false. A null collector yields just the
    * trailing false, plus the leading false when requested. Any failure returns null.
    */
   static byte[] getMetaData(JavaCollector collector, boolean returnCallTrees) {
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         if (!returnCallTrees) {
            dos.writeBoolean(collector == null ? false : collector.interceptorMapComplete);
         }

         if (collector != null) {
            Object[] probes = collector.nameToProbeContext.entrySet().toArray();

            for(int i = 0; i < probes.length; ++i) {
               Entry e = (Entry)probes[i];
               ProbeContextImpl probe = (ProbeContextImpl)e.getValue();
               if (!probe.isHidden()) {
                  dos.writeBoolean(true);
                  String probeName = (String)e.getKey();
                  dos.writeUTF(probeName);
                  dos.writeInt(probe.getType());
                  MetaDataImpl metaData = probe.getMetaData();
                  if (metaData == null) {
                     dos.writeBoolean(false);
                  } else {
                     dos.writeBoolean(true);
                     metaData.write(dos);
                  }
               }
            }
         }

         dos.writeBoolean(false);
         return bos.toByteArray();
      } catch (Throwable t) {
         t.printStackTrace();
         return null;
      }
   }

   /**
    * For version 30 and later this reads the per-probe records getMetaData writes: name, int,
    * optional metadata. The int is passed to the snapshot context as its second argument. Older
    * versions register three built-in probes with ids -1, -2 and -3, then read a count of id and
    * name pairs, keyed as "probe" plus the id.
    */
   static void putMetaData(JavaCollector collector, byte[] array, int version) {
      try {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(array));
         SnapshotProbeContextImpl probeContext;
         int size;
         if (version < 30) {
            probeContext = new SnapshotProbeContextImpl(new MetaDataProbe(ProbeMetaData.create("JDBC").payload(true)), -1);
            collector.nameToProbeContext.put("builtin.JdbcProbe", probeContext);
            probeContext = new SnapshotProbeContextImpl(new MetaDataProbe(ProbeMetaData.create("JMS").payload(true)), -2);
            collector.nameToProbeContext.put("builtin.JmsProbe", probeContext);
            probeContext = new SnapshotProbeContextImpl(new MetaDataProbe(ProbeMetaData.create("JNDI").payload(true)), -3);
            collector.nameToProbeContext.put("builtin.JndiProbe", probeContext);
            size = dis.readInt();

            for(int i = 0; i < size; ++i) {
               int contextId = dis.readInt();
               String name = dis.readUTF();
               probeContext = new SnapshotProbeContextImpl(new MetaDataProbe(ProbeMetaData.create(name).payload(true)), contextId);
               collector.nameToProbeContext.put("probe" + contextId, probeContext);
            }
         } else {
            while(dis.readBoolean()) {
               String name = dis.readUTF();
               size = dis.readInt();
               MetaDataImpl metaData = null;
               if (dis.readBoolean()) {
                  metaData = new MetaDataImpl();
                  metaData.read(dis, name, version);
               }

               probeContext = new SnapshotProbeContextImpl(new MetaDataProbe(metaData), size);
               collector.nameToProbeContext.put(name, probeContext);
            }
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }

   }

   /**
    * Marks every known descriptor untransferred, so getBytes sends each one again.
    */
   public static void resetDescriptorTransfer() {
      try {
         Iterator descriptorIterator = stringToDescriptors.values().iterator();

         while(descriptorIterator.hasNext()) {
            Descriptor descriptor = (Descriptor)descriptorIterator.next();
            descriptor.setTransferred(false);
         }
      } catch (Throwable t) {
      }

   }

   /**
    * Command 87 carries a probe name, a recording flag and an events flag. Command 90 carries a
    * name, a trackable flag and tracking info read without a size limit. Any other command only
    * logs a message.
    */
   public static void setProbeRecording(int command, byte[] array) {
      try {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(array));
         if (command == 87) {
            String probeName = dis.readUTF();
            boolean recording = dis.readBoolean();
            boolean events = dis.readBoolean();
            com.zendeno.agent.Agent.setProbeRecording(probeName, recording, events, false);
         } else if (command == 90) {
            String probeName = dis.readUTF();
            boolean trackable = dis.readBoolean();
            TrackingInfo trackingInfo = new TrackingInfo();
            trackingInfo.read(dis, Integer.MAX_VALUE);
            com.zendeno.agent.Agent.setProbeTracking(probeName, trackingInfo, trackable, false);
         } else {
            System.err.println("ZendeNo> unknown probe command " + command);
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }

   }

   /**
    * Reuses the collector's shared buffer, resetting it first so earlier contents are discarded.
    * Only non-hidden probes that have recording info are written.
    */
   public static byte[] getProbeRecording() {
      try {
         javaCollector.bos.reset();
         DataOutputStream dos = javaCollector.dos;
         Object[] probes = javaCollector.nameToProbeContext.entrySet().toArray();

         for(int i = 0; i < probes.length; ++i) {
            Entry e = (Entry)probes[i];
            ProbeContextImpl probe = (ProbeContextImpl)e.getValue();
            if (!probe.isHidden() && probe.hasRecordingInfo()) {
               dos.writeBoolean(true);
               String probeName = (String)e.getKey();
               dos.writeUTF(probeName);
               probe.writeRecordingInfo(dos);
            }
         }

         dos.writeBoolean(false);
         return javaCollector.bos.toByteArray();
      } catch (Throwable t) {
         t.printStackTrace();
         return null;
      }
   }

   /**
    * The temp file name is taken from the bytes only on the first call; later arrays are ignored.
    * The file holds the telemetry time count and times, then the records of non-hidden probes that
    * have telemetry data, then false. Returns false on any failure.
    */
   static boolean getTelemetryData(JavaCollector collector, byte[] array) {
      try {
         if (collector.tempFileName == null) {
            collector.tempFileName = new String(array);
            ConfigHelper.deleteOnExit(new File(collector.tempFileName));
         }

         DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(collector.tempFileName)));
         IntArrayList telemetryTimes = collector.telemetryTimes;
         synchronized(telemetryTimes) {
            dos.writeInt(telemetryTimes.size());

            int i;
            for(i = 0; i < telemetryTimes.size(); ++i) {
               dos.writeInt(telemetryTimes.get(i));
            }

            Object[] probes = collector.nameToProbeContext.entrySet().toArray();

            for(i = 0; i < probes.length; ++i) {
               Entry e = (Entry)probes[i];
               ProbeContextImpl probe = (ProbeContextImpl)e.getValue();
               if (!probe.isHidden() && probe.hasTelemetryData()) {
                  dos.writeBoolean(true);
                  String probeName = (String)e.getKey();
                  dos.writeUTF(probeName);
                  probe.writeTelemetries(dos, true);
               }
            }

            dos.writeBoolean(false);
         }

         dos.close();
         return true;
      } catch (Throwable t) {
         t.printStackTrace();
         return false;
      }
   }

   /**
    * Returns null if the probe is unknown or anything fails. Otherwise element 0 holds
    * results.getNewCallTrees().toArray() and element 1 holds the call tree ids collected while writing.
    */
   static Object[] getTupleData(JavaCollector collector, String probeName, byte[] tempBytes) {
      try {
         if (collector.tempFileName == null) {
            collector.tempFileName = new String(tempBytes);
            ConfigHelper.deleteOnExit(new File(collector.tempFileName));
         }

         Object[] returnValue = new Object[2];
         ProbeContextImpl probe = (ProbeContextImpl)collector.nameToProbeContext.get(probeName);
         if (probe == null) {
            return null;
         } else {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(collector.tempFileName)));
            ProbeContextImpl.CallTreeCollector results = new ProbeContextImpl.CallTreeCollector(collector.transmittedProbeCallTrees);
            Set descriptors = new HashSet();
            // Eight-byte scratch buffer handed to writeEvents.
            byte[] propertyBuffer = new byte[8];
            probe.writeEvents(dos, propertyBuffer, results, true, descriptors);
            Iterator descriptorIterator = descriptors.iterator();

            // Descriptors the events referenced follow the events, each as a true-prefixed record,
            // and are marked transferred.
            while(descriptorIterator.hasNext()) {
               Descriptor descriptor = (Descriptor)descriptorIterator.next();
               dos.writeBoolean(true);
               descriptor.write(dos);
               descriptor.setTransferred(true);
            }

            dos.writeBoolean(false);
            dos.close();
            returnValue[0] = results.getNewCallTrees().toArray();
            long[] callTreeIds = new long[results.getThreadManagers().size()];
            int i = 0;

            long callTreeId;
            // Copies the collected ids into the array in iterator order.
            for(LongIterator idIterator = results.getThreadManagers().iterator(); idIterator.hasNext(); callTreeIds[i++] = callTreeId) {
               callTreeId = idIterator.next();
            }

            returnValue[1] = callTreeIds;
            return returnValue;
         }
      } catch (Throwable t) {
         t.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: the call-site flags, a true and an int id for each requested id the tracking
    * interceptor reports as a call site, then false. Next come payload records for those ids, then
    * false. The ids are then negated and the payloads stored under those negative ids follow, then
    * false. Last, the descriptor records, then false. For example, id 42 is looked up again as
    * -42.
    */
   static byte[] getBytes(JavaCollector collector, long[] callTreeIds) {
      try {
         Collection payloads = payloadMerger.mergeCallTreePayloads(collector.callTreePayloadMap, callTreeIds);
         collector.bos.reset();
         TrackingInterceptor newInterceptor = collector.trackingInterceptor;

         for(int i = 0; i < callTreeIds.length; ++i) {
            long id = callTreeIds[i];
            if (newInterceptor.isCallSite(id)) {
               collector.dos.writeBoolean(true);
               collector.dos.writeInt((int)id);
            }
         }

         collector.dos.writeBoolean(false);
         Set descriptors = new HashSet();
         writeCalltreePayloads(collector, payloads, descriptors);
         payloadMerger.clear();
         collector.dos.writeBoolean(false);

         for(int i = 0; i < callTreeIds.length; ++i) {
            // Negates the caller's array in place; it stays negated after return.
            callTreeIds[i] = -callTreeIds[i];
         }

         Collection callerPayloads = payloadMerger.mergeCallTreePayloads(collector.callTreePayloadMap, callTreeIds);
         writeCalltreePayloads(collector, callerPayloads, descriptors);
         payloadMerger.clear();
         collector.dos.writeBoolean(false);
         Iterator descriptorIterator = descriptors.iterator();

         while(true) {
            Descriptor descriptor;
            do {
               if (!descriptorIterator.hasNext()) {
                  collector.dos.writeBoolean(false);
                  return collector.bos.toByteArray();
               }

               descriptor = (Descriptor)descriptorIterator.next();
            } while(descriptor.isTransferred() && !AgentEnvironment.isJFalconRecording());

            collector.dos.writeBoolean(true);
            descriptor.write(collector.dos);
            descriptor.setTransferred(true);
         }
      } catch (Throwable t) {
         t.printStackTrace();
         return null;
      }
   }

   /**
    * Writes only payloads with a positive count and collects their descriptors. The terminating
    * false is left to the caller.
    */
   private static void writeCalltreePayloads(JavaCollector collector, Collection payloads, Set descriptors) throws IOException {
      Iterator payloadIterator = payloads.iterator();

      while(payloadIterator.hasNext()) {
         BasePayloadInfo payloadInfo = (BasePayloadInfo)payloadIterator.next();
         if (payloadInfo.getCount() > 0) {
            collector.dos.writeBoolean(true);
            payloadInfo.write(collector.dos);
            if (payloadInfo.getDescriptor() != null) {
               descriptors.add(payloadInfo.getDescriptor());
            }
         }
      }

   }

   /**
    * When only selected probes are saved and the name array is null, no probe records are written;
    * the time list and the trailing false are still written. Unknown names are skipped.
    */
   private static void saveProbeData(DataOutputStream dos, Set descriptors, boolean saveOnlySelectedProbes, String[] selectedProbeNames) throws IOException {
      IntArrayList telemetryTimes = javaCollector.telemetryTimes;
      synchronized(telemetryTimes) {
         dos.writeInt(telemetryTimes.size());

         int i;
         for(i = 0; i < telemetryTimes.size(); ++i) {
            dos.writeInt(telemetryTimes.get(i));
         }

         byte[] propertyBuffer = new byte[8];
         if (saveOnlySelectedProbes) {
            if (selectedProbeNames != null) {
               for(i = 0; i < selectedProbeNames.length; ++i) {
                  String probeName = selectedProbeNames[i];
                  ProbeContextImpl probe = (ProbeContextImpl)getJavaCollector().nameToProbeContext.get(probeName);
                  if (probe != null) {
                     writeProbeData(dos, descriptors, propertyBuffer, probeName, probe);
                  }
               }
            }
         } else {
            Object[] probes = getJavaCollector().nameToProbeContext.entrySet().toArray();

            for(i = 0; i < probes.length; ++i) {
               Entry e = (Entry)probes[i];
               ProbeContextImpl probe = (ProbeContextImpl)e.getValue();
               String probeName = (String)e.getKey();
               writeProbeData(dos, descriptors, propertyBuffer, probeName, probe);
            }
         }

         dos.writeBoolean(false);
      }

   }

   /**
    * Hidden probes produce no record. Events are written without a call tree collector, followed
    * by telemetries and hotspot entries.
    */
   private static void writeProbeData(DataOutputStream dos, Set descriptors, byte[] propertyBuffer, String probeName, ProbeContextImpl probe) throws IOException {
      if (!probe.isHidden()) {
         dos.writeBoolean(true);
         dos.writeUTF(probeName);
         probe.writeEvents(dos, propertyBuffer, (ProbeContextImpl.CallTreeCollector)null, false, descriptors);
         probe.writeTelemetries(dos, false);
         probe.saveHotspotEntries(dos);
      }
   }

   /**
    * Returns whether a save stream was open and closed. If close throws, handleSaveFailure nulls
    * saveOut first, so the result is false.
    */
   static boolean finishSave() {
      if (saveOut != null) {
         try {
            saveOut.close();
         } catch (Throwable t) {
            handleSaveFailure(t);
         }
      }

      boolean saved = saveOut != null;
      saveOut = null;
      usedSaveDescriptors = null;
      return saved;
   }

   /**
    * Does nothing unless startSave left a stream open. Payload records come first, when requested,
    * then false. Every current descriptor is then written and removed from the used set, so a
    * descriptor present in both is written once. Used descriptors missing from the current map
    * follow, then false.
    */
   static void savePayloads(boolean savePayloads) {
      if (saveOut != null) {
         try {
            Iterator infoSetIterator;
            BasePayloadInfo[] infos;
            int i;
            if (savePayloads) {
               infoSetIterator = callTreePayloadMap.values().iterator();

               while(infoSetIterator.hasNext()) {
                  CallTreePayloadMapValue infoSet = (CallTreePayloadMapValue)infoSetIterator.next();
                  if (infoSet != null) {
                     infos = infoSet.infos;
                     if (infos != null) {
                        for(i = 0; i < infos.length; ++i) {
                           BasePayloadInfo info = infos[i];
                           if (info != null && info.getCount() > 0) {
                              saveOut.writeBoolean(true);
                              info.save(saveOut, false);
                           }
                        }
                     }
                  }
               }
            }

            saveOut.writeBoolean(false);
            infoSetIterator = stringToDescriptors.values().iterator();

            while(infoSetIterator.hasNext()) {
               Descriptor descriptor = (Descriptor)infoSetIterator.next();
               saveOut.writeBoolean(true);
               descriptor.write(saveOut);
               usedSaveDescriptors.remove(descriptor);
            }

            infoSetIterator = usedSaveDescriptors.iterator();

            while(infoSetIterator.hasNext()) {
               Descriptor descriptor = (Descriptor)infoSetIterator.next();
               saveOut.writeBoolean(true);
               descriptor.write(saveOut);
            }

            saveOut.writeBoolean(false);
         } catch (Throwable t) {
            handleSaveFailure(t);
         }

      }
   }

   /**
    * Opens the save file named by the bytes and writes tracking interceptor state and probe data.
    * It records the descriptors the probes used for savePayloads. On failure the stream is closed
    * and the save state is cleared.
    */
   static void startSave(byte[] saveFileName, boolean saveOnlySelectedProbes, String[] selectedProbeNames) {
      try {
         saveOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new String(saveFileName))));
         usedSaveDescriptors = new HashSet();
         TrackingInterceptor.getInstance().save(saveOut);
         saveProbeData(saveOut, usedSaveDescriptors, saveOnlySelectedProbes, selectedProbeNames);
         callTreePayloadMap.values().iterator();
      } catch (Throwable t) {
         handleSaveFailure(t);
      }

   }

   /**
    * Leaves saveOut and usedSaveDescriptors null, so later savePayloads calls do nothing and
    * finishSave reports false.
    */
   private static void handleSaveFailure(Throwable e) {
      e.printStackTrace();

      try {
         saveOut.close();
      } catch (Throwable t) {
      }

      saveOut = null;
      usedSaveDescriptors = null;
   }

   /**
    * The first call after a reset only records the start time. Later calls sample each non-hidden
    * probe with the current tick count. When any probe reports true, the elapsed time is appended
    * in 10 ms units; for example, a start of 1000 and a current time of 1250 append 25.
    */
   public static void doSampling() {
      IntArrayList telemetryTimes = javaCollector.telemetryTimes;
      synchronized(telemetryTimes) {
         long systemTime = System.currentTimeMillis();
         if (startTime == -1L) {
            startTime = systemTime;
            controlObjectSampler.interrupt();
         } else {
            boolean setTime = false;
            Object[] probes = getJavaCollector().nameToProbeContext.entrySet().toArray();
            int ticks = telemetryTimes.size();

            for(int i = 0; i < probes.length; ++i) {
               Entry probeEntry = (Entry)probes[i];
               if (!((ProbeContextImpl)probeEntry.getValue()).isHidden()) {
                  // The probe call comes before the OR, so every probe samples even after another
                  // has returned true.
                  setTime = ((ProbeContextImpl)probeEntry.getValue()).doSampling(ticks) || setTime;
               }
            }

            if (setTime) {
               telemetryTimes.add((int)((systemTime - startTime) / 10L));
            }
         }

      }
   }

   /**
    * The caps default to their current values when the attributes are missing. Each named child
    * updates an existing probe; unknown names are skipped. The finally block always runs, even
    * after a parse failure: it starts recording for custom probes, hands every probe to the
    * sampler, starts the sampler thread if it is not alive, and interrupts it.
    */
   public static void updateProbeConfig(XMLElement xml, boolean doIncrementalConfiguration, boolean triggered) {
      try {
         int newEventCap = xml.getIntAttribute("eventCap", getEventCap());
         int newPayloadCap = xml.getIntAttribute("payloadCap", payloadCap);
         setProbeCaps(newEventCap, newPayloadCap);
         XMLElement probesElement = ConfigHelper.getFirstChild(xml, "probes");
         Vector children = probesElement.getChildren();

         for(int i = 0; i < children.size(); ++i) {
            XMLElement probeElement = (XMLElement)children.get(i);
            String name = probeElement.getStringAttribute("name");
            if (name != null) {
               ProbeContextImpl probe = (ProbeContextImpl)javaCollector.nameToProbeContext.get(name);
               if (probe != null) {
                  String enabledAttr = probeElement.getStringAttribute("enabled");
                  // A missing or empty "enabled" attribute leaves the state unchanged. Otherwise
                  // "true" enables the probe and any other text disables it.
                  ProbeState enabled = ProbeState.STATE_UNCHANGED;
                  if (enabledAttr != null && enabledAttr.length() > 0) {
                     enabled = Boolean.valueOf(enabledAttr).booleanValue() ? ProbeState.STATE_ENABLED : ProbeState.STATE_DISABLED;
                  }

                  AgentProbeConfig probeConfig = ConfigHelper.getProbeConfig(name);
                  if (probeConfig != null) {
                     probeConfig.read(probeElement);
                  }

                  probe.setConfiguration(probeConfig, enabled, doIncrementalConfiguration);
                  boolean recordEvents = probeElement.getBooleanAttribute("events", false);
                  boolean oldRecordEvents = probe.isEventRecording();
                  // Keeps the probe's previous event setting only when the update is triggered,
                  // the probe is recording and the events attribute is false. For example,
                  // triggered with recording on and events="false" keeps the old value.
                  recordEvents = !triggered || !probe.isRecording() || recordEvents ? recordEvents : oldRecordEvents;
                  boolean annotatePayloads = probeElement.getBooleanAttribute("annotatePayloads", false);
                  probe.setAnnotatePayloads(annotatePayloads);
                  if (triggered && probeElement.getBooleanAttribute("startProbeRecording", false)) {
                     probe.setRecording(true, recordEvents, true);
                  }
               }
            }
         }
      } catch (Throwable t) {
         t.printStackTrace();
      } finally {
         Object[] probes = getJavaCollector().nameToProbeContext.values().toArray();

         for(int i = 0; i < probes.length; ++i) {
            ProbeContextImpl probe = (ProbeContextImpl)probes[i];
            if (probe.isCustomProbe()) {
               probe.startCustomProbeRecording();
            }
         }

         controlObjectSampler.setProbes(probes);
         if (!controlObjectSampler.isAlive()) {
            try {
               // Exceptions from start are ignored, such as the one Thread.start throws for a
               // thread that has already run.
               controlObjectSampler.start();
            } catch (Throwable t) {
            }
         }

         controlObjectSampler.interrupt();
      }
   }

   /**
    * Prints the stack trace only when the probeDebug system property named here is true.
    */
   public static void handleThrowable(Throwable t) {
      if (Boolean.getBoolean("zendeno.probeDebug")) {
         t.printStackTrace();
      }

   }

   // Reverses the byte order of the value
   private static short swap(short value) {
      return (short)(value << 8 | value >> 8 & 255);
   }

   private static int swap(int value) {
      // For example, 0x11223344 becomes 0x44332211: the low short swapped to 0x4433 is shifted
      // into the high half, and the high short swapped to 0x2211 fills the low half.
      return swap((short)value) << 16 | swap((short)(value >> 16)) & '\uffff';
   }

   private static long swap(long value) {
      // Built the same way from two swapped ints; the mask keeps the sign of the low part from
      // spreading into the high 32 bits.
      return (long)swap((int)value) << 32 | (long)swap((int)(value >> 32)) & 4294967295L;
   }

   static LinkedList getDuplicateMaps() {
      return duplicateMaps;
   }

   static {
      IS_32_BIT = "32".equals(System.getProperty("sun.arch.data.model"));
      callTreePayloadMap = new ConcurrentHashMap();
      stringToDescriptors = new ConcurrentHashMap();
      descriptorMonitor = new Object();
      nextDescriptorIndex = 1;
      javaCollector = new JavaCollector(callTreePayloadMap, TrackingInterceptor.getInstance(), new HashMap(), false);
      payloadMerger = new PayloadMerger();
      tempPayloadTL = new TempPayloadThreadLocal();
      duplicateMaps = new LinkedList();
      duplicateMapsTL = new DuplicateMapsThreadLocal();
      startTime = -1L;
      eventCap = 20000;
      payloadCap = 50;
      controlObjectSampler = new ControlObjectSampler(null);
   }

   /**
    * A call site identified by id alone; equals and hashCode ignore methodId, type and
    * executionCount. executionCount starts at 1, and -1 marks multiple execution.
    */
   public static class CallSite {
      private int id;
      private long methodId;
      private int executionCount;
      private int type;

      public CallSite(int id) {
         this.id = id;
         this.executionCount = 1;
      }

      public CallSite(int id, long methodId) {
         this(id);
         // On little-endian platforms the method id bytes are reversed
         if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            // On 32-bit JVMs only the low four bytes are reversed, and the int result is
            // sign-extended to a long.
            if (AnnotationHandler.IS_32_BIT) {
               this.methodId = (long)AnnotationHandler.swap((int)methodId);
            } else {
               this.methodId = AnnotationHandler.swap(methodId);
            }
         } else {
            this.methodId = methodId;
         }

      }

      public CallSite(AnnotationHandler.CallSite callSite) {
         this.id = callSite.id;
         this.methodId = callSite.methodId;
         this.executionCount = callSite.executionCount;
         this.type = callSite.type;
      }

      public long getMethodId() {
         return this.methodId;
      }

      public int getType() {
         return this.type;
      }

      public void setType(int type) {
         this.type = type;
      }

      public void incrementExecutionCount() {
         if (this.executionCount != -1) {
            ++this.executionCount;
         }

      }

      /**
       * Once the count is -1 it never changes and this returns false. From 1, one decrement
       * returns true.
       */
      public boolean decrementExecutionCount() {
         if (this.executionCount != -1) {
            --this.executionCount;
         }

         return this.executionCount == 0;
      }

      public void setMultipleExecution() {
         this.executionCount = -1;
      }

      public int getId() {
         return this.id;
      }

      /**
       * Id and method id are written in base 36; for example, id 36 prints as "10".
       */
      public String toString() {
         return this.getPrefix() + Integer.toString(this.id, 36) + ":" + Long.toString(this.methodId, 36) + ":" + this.type;
      }

      protected String getPrefix() {
         return "C1:";
      }

      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         } else if (!(obj instanceof AnnotationHandler.CallSite)) {
            return false;
         } else {
            AnnotationHandler.CallSite cs2 = (AnnotationHandler.CallSite)obj;
            if (this.id != cs2.id) {
               return false;
            } else {
               return true;
            }
         }
      }

      public int hashCode() {
         return this.id;
      }
   }
}
