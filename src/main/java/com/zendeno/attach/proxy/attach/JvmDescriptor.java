package com.zendeno.attach.proxy.attach;

/**
 * A local JVM as the attach API lists it.
 */
public class JvmDescriptor {
    private final String id;
    private final String displayName;

    /**
     * Both values as the attach API gives them; the display name may be empty, which JvmInfo shows
     * as unknown.
     */
    public JvmDescriptor(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }
}
