/*
 * Wraps each key in a weak Key that hashes and compares by identity, and keeps the entries in a
 * plain HashMap. Entries whose keys were collected are dropped on the next access by draining a
 * reference queue. Only Keys made by put are registered with the queue; lookups build throwaway
 * Keys without one.
 */
package com.zendeno.agent.util.collection;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are compared by identity and held weakly: an entry goes when its key is
 * collected. Not synchronized.
 */
public class WeakIdentityHashMap extends AbstractMap
{
    private final Map map = new HashMap();
    private final ReferenceQueue queue = new ReferenceQueue();

    public Object get(Object key)
    {
        expunge();
        return map.get(new Key(key, null));
    }

    public Object put(Object key, Object value)
    {
        expunge();
        // If an equal Key is present, HashMap keeps the old Key object and only replaces the
        // value, so the registered Key stays in place.
        return map.put(new Key(key, queue), value);
    }

    public boolean containsKey(Object key)
    {
        expunge();
        return map.containsKey(new Key(key, null));
    }

    public Object remove(Object key)
    {
        expunge();
        return map.remove(new Key(key, null));
    }

    public int size()
    {
        expunge();
        return map.size();
    }

    public void clear()
    {
        map.clear();
    }

    /**
     * A copy of the entries whose keys are still there.
     */
    public Set entrySet()
    {
        expunge();
        Set entries = new HashSet();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            Object key = ((Key) entry.getKey()).get();
            // A key collected since expunge ran gives null and is left out.
            if (key != null)
            {
                entries.add(new SimpleEntry(key, entry.getValue()));
            }
        }
        return entries;
    }

    private void expunge()
    {
        Object key;
        while ((key = queue.poll()) != null)
        {
            map.remove(key);
        }
    }

    private static class Key extends WeakReference
    {
        /**
         * Kept from construction, because once the referent is collected its identity hash is
         * gone, yet a queued Key must still hash to its bucket.
         */
        private final int hash;

        Key(Object key, ReferenceQueue queue)
        {
            super(key, queue);
            hash = System.identityHashCode(key);
        }

        public int hashCode()
        {
            return hash;
        }

        public boolean equals(Object o)
        {
            if (o == this)
            {
                // A queued Key has lost its referent, so only this identity check lets expunge's
                // map.remove find it.
                return true;
            }
            Object key = get();
            return key != null && o instanceof Key && ((Key) o).get() == key;
        }
    }
}
