package com.zendeno.api.platform.descriptors;

/**
 * The text of a payload or class, sent once and then referred to.
 */
public interface Descriptor {
    /**
     * The one text that every reference to this descriptor stands for.
     */
    String getText();
}
