/*
 * An immutable value naming one method to navigate to: the constructor sets all four fields once
 * and the getters only read them, so a serializer can write the request whole and rebuild it on
 * the other side.
 */
package com.zendeno.integrations.protocol;

import java.io.Serializable;

/**
 * Sent by the GUI: the IDE shows the source (or the bytecode) of a method.
 */
public class NavigationRequest implements Serializable {

    /**
     * Java serialization refuses a stream whose number differs from this one.
     */
    private static final long serialVersionUID = -3302561981205749516L;

    private final String className;
    private final String methodName;
    private final String methodSignature;
    private final boolean bytecode;

    public NavigationRequest(String className, String methodName, String methodSignature, boolean bytecode) {
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.bytecode = bytecode;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    public boolean isBytecode() {
        return bytecode;
    }
}
