/*
 * Adds lookup of a Descriptor by class signature to lookup by class id.
 */
package com.zendeno.agent.probe;

public interface DescriptorProvider extends DescriptorResolver
{
    public Descriptor getDescriptor(String classSignature);
}
