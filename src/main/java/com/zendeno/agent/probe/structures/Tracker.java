/*
 * Maps keys to TrackingData registrations and forwards hotspots or control-object events to every
 * registration under a matching key. A key holds a single TrackingData bare, or a TrackingData[]
 * once two or more are added. The String[] add and remove methods register under many keys and
 * adjust a counter. Dispatch does nothing while that counter is zero. Subclasses differ only in
 * how the lookup key is formed and in what they forward.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.collection.ConcurrentHashMap;

public abstract class Tracker
{
   protected ConcurrentHashMap descriptionToTrackingData = new ConcurrentHashMap();
   private int trackingCount = 0;

   /**
    * For example, adding A then B under one key gives [A, B]. Removing A leaves [null, B], and a
    * later add of C reuses the slot, giving [C, B]. Only a full array grows, by one.
    */
   protected void addTracking(Object key, TrackingData trackingData)
   {
      Object value = descriptionToTrackingData.get(key);
      if (value == null)
         descriptionToTrackingData.put(key, trackingData);
      else if (value instanceof TrackingData)
         descriptionToTrackingData.put(key, new TrackingData[] {(TrackingData) value, trackingData});
      else if (value instanceof TrackingData[])
      {
         TrackingData[] tds = (TrackingData[]) value;
         for (int i = 0; i < tds.length; i++)
         {
            if (tds[i] == null)
            {
               tds[i] = trackingData;
               return;
            }
         }
         TrackingData[] newTds = new TrackingData[tds.length + 1];
         System.arraycopy(tds, 0, newTds, 0, tds.length);
         newTds[tds.length] = trackingData;
         descriptionToTrackingData.put(key, newTds);
      }
   }

   /**
    * Matching is by identity. A bare value removes the key. In an array, matching slots are nulled
    * and the key stays even when every slot is null.
    */
   protected void removeTracking(Object key, TrackingData trackingData)
   {
      Object value = descriptionToTrackingData.get(key);
      if (value == trackingData)
         descriptionToTrackingData.remove(key);
      else if (value instanceof TrackingData[])
      {
         TrackingData[] tds = (TrackingData[]) value;
         for (int i = 0; i < tds.length; i++)
            if (tds[i] == trackingData)
               tds[i] = null;
      }
   }

   /**
    * The counter counts calls, not keys. Removing a TrackingData that was never added still
    * decrements it.
    */
   public void addTracking(String[] descriptions, TrackingData trackingData)
   {
      trackingCount++;
      for (int i = 0; i < descriptions.length; i++)
         addTracking(descriptions[i], trackingData);
   }

   public void removeTracking(String[] descriptions, TrackingData trackingData)
   {
      trackingCount--;
      for (int i = 0; i < descriptions.length; i++)
         removeTracking(descriptions[i], trackingData);
   }

   public boolean isTracking()
   {
      return trackingCount > 0;
   }

   public void clear()
   {
      this.trackingCount = 0;
      descriptionToTrackingData.clear();
   }

   public static class HotspotTracker extends Tracker
   {
      public void trackHotspot(BasePayloadInfo bpi)
      {
         if (isTracking())
         {
            Object tdo = descriptionToTrackingData.get(bpi.getDescription());
            if (tdo != null)
            {
               if (tdo instanceof TrackingData)
                  ((TrackingData) tdo).trackHotspot(bpi);
               else
               {
                  TrackingData[] tds = (TrackingData[]) tdo;
                  for (int i = 0; i < tds.length; i++)
                  {
                     TrackingData td = tds[i];
                     if (td != null)
                        td.trackHotspot(bpi);
                  }
               }
            }
         }
      }
   }

   public static class ControlObjectTracker extends Tracker
   {
      public void trackEvent(ControlObjectInfo coi, int category, BaseProbeEvent event)
      {
         if (isTracking())
         {
            Object tdo = descriptionToTrackingData.get(getKey(coi));
            if (tdo != null)
            {
               if (tdo instanceof TrackingData)
                  ((TrackingData) tdo).trackEvent(category, event);
               else
               {
                  TrackingData[] tds = (TrackingData[]) tdo;
                  for (int i = 0; i < tds.length; i++)
                  {
                     TrackingData td = tds[i];
                     if (td != null)
                        td.trackEvent(category, event);
                  }
               }
            }
         }
      }

      protected Object getKey(ControlObjectInfo coi)
      {
         return coi.getDescriptor() != null ? coi.getDescriptor().getText() : null;
      }
   }

   /**
    * Descriptions are parsed with Integer.valueOf, so a non-numeric one throws
    * NumberFormatException. The lookup key is the object's numeric id, so the description "42"
    * matches an object whose id is 42.
    */
   public static class ControlObjectIdTracker extends ControlObjectTracker
   {
      protected void addTracking(Object key, TrackingData trackingData)
      {
         super.addTracking(Integer.valueOf((String) key), trackingData);
      }

      protected void removeTracking(Object key, TrackingData trackingData)
      {
         super.removeTracking(Integer.valueOf((String) key), trackingData);
      }

      protected Object getKey(ControlObjectInfo coi)
      {
         return new Integer(coi.getId());
      }
   }
}
