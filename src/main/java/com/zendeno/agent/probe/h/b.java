package com.zendeno.agent.probe.h;

/**
 * The context of an interception that PM7Callee hands on.
 */
public interface b
{
}
