package com.zendeno.core.comm.connection;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.data.ArrayKind;

/**
 * A connection that describes the classes of the heap.
 */
public interface DescriptorConnection extends Connection {
    /**
     * Describes the class with this id, of the given array kind.
     */
    Descriptor getClassDescriptor(ArrayKind type, long classId);
}
