/*
 * Copies each VirtualMachine.list() entry into a JvmDescriptor with its id and display name, so
 * each call gives callers a fresh list free of attach API types; one shared instance is reached
 * through getStatic.
 */
package com.zendeno.attach.proxy.attach.provider;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.zendeno.attach.proxy.attach.JvmDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the local JVMs of the current user through the JDK's attach API.
 */
public class JvmListProvider {
    private static final JvmListProvider INSTANCE = new JvmListProvider();

    public static JvmListProvider getStatic() {
        return INSTANCE;
    }

    public List<JvmDescriptor> list() {
        List<JvmDescriptor> result = new ArrayList<JvmDescriptor>();
        for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
            result.add(new JvmDescriptor(descriptor.id(), descriptor.displayName()));
        }
        return result;
    }
}
