package com.zendeno.api.agent;

/**
 * What a probe tracks: hotspots by description, or control objects by description or by id.
 */
public enum ProbeObjectType
{
    /**
     * Declaration order fixes each constant's ordinal and compareTo order.
     */
    HOTSPOT, CONTROL_OBJECT_FROM_DESCRIPTION, CONTROL_OBJECT_FROM_ID
}
