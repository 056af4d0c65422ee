/*
 * Wraps one public int that holders can update in place.
 */
package com.zendeno.agent.util;

public class MutableInt
{
    public int val;
}
