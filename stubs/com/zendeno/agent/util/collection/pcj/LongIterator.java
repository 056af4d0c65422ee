/*
 * Stands in for the primitive collections (pcj style) that the agent carries in its own package:
 * only the members that the agent calls, on arrays and the JDK collections.
 */
package com.zendeno.agent.util.collection.pcj;

public interface LongIterator
{
    boolean hasNext();

    long next();
}
