/*
 * Stands in for the primitive collections (pcj style) that the agent carries in its own package:
 * only the members that the agent calls, on arrays and the JDK collections.
 */
package com.zendeno.agent.util.collection.pcj;

import java.util.Collection;

public interface IntKeyMap
{
    Object get(int key);

    Object put(int key, Object value);

    Object remove(int key);

    boolean containsKey(int key);

    int size();

    Collection values();
}
