/*
 * Resolves a Descriptor from an integer class id.
 */
package com.zendeno.agent.probe;

public interface DescriptorResolver
{
    public Descriptor	getDescriptor(int classId);
}
