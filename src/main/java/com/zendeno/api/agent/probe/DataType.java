package com.zendeno.api.agent.probe;

/**
 * The type of an additional data value of events and control objects.
 */
public enum DataType
{
    /**
     * Declaration order fixes the ordinals, so reordering changes ordinal() for every constant.
     */
    OBJECT, STRING, INTERNED_STRING, BOOLEAN, INT, LONG, FLOAT, DOUBLE
}
