package com.zendeno.core.data;

/**
 * A heap object that stands for several objects, such as all instances of a class.
 */
public interface ObjectGroup {
    boolean isSingleObject();

    boolean isClassGroup();

    long getCount();
}
