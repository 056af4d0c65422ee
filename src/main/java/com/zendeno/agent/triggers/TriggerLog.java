package com.zendeno.agent.triggers;

import java.io.PrintStream;

/**
 * Where triggers and scripts report their errors.
 */
public class TriggerLog
{
    /**
     * Public and not final, so callers may point it elsewhere; standard error until then.
     */
    public static PrintStream out = System.err;
}
