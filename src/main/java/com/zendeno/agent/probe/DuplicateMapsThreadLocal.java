package com.zendeno.agent.probe;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Each thread's map of the call tree payloads it added, registered in AnnotationHandler's list so
 * that a reset clears them all.
 */
class DuplicateMapsThreadLocal extends ThreadLocal
{
    protected Object initialValue()
    {
        Map map = new HashMap();
        LinkedList duplicateMaps = AnnotationHandler.getDuplicateMaps();
        synchronized (duplicateMaps)
        {
            // A weak reference lets the map of an ended thread be collected; the list is locked
            // because threads add to it while a reset reads it.
            duplicateMaps.add(new WeakReference(map));
        }
        return map;
    }
}
