/*
 * Stands in for the primitive collections (pcj style) that the agent carries in its own package:
 * only the members that the agent calls, on arrays and the JDK collections.
 */
package com.zendeno.agent.util.collection.pcj;

public interface IntSet
{
    /**
     * @return whether the value was not in the set
     */
    boolean add(int value);

    boolean contains(int value);

    int size();

    void clear();
}
