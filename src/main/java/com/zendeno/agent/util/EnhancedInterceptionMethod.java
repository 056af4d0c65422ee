package com.zendeno.agent.util;

import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * Adds a flags bit set and a single parameter index to an InterceptionMethod. The constructors
 * chain, so an omitted index becomes NO_SINGLE_PARAMETER and an omitted class name is passed on as
 * null.
 */
public class EnhancedInterceptionMethod extends InterceptionMethod {

    private int flags;
    private int singleParameterIndex;

    // default single parameter index when none is given
    final public static int NO_SINGLE_PARAMETER = -2;

    /**
     * The flags are distinct powers of two, combined with OR and tested with AND. For example,
     * FLAG_INSTR_TYPE_OUTER | FLAG_ON_DEMAND gives 6, and 6 & FLAG_ON_DEMAND is nonzero.
     */
    public static final int FLAG_INSTR_TYPE_OUTER = 2;

    public static final int FLAG_ON_DEMAND = 4;

    public static final int FLAG_PARTIAL_CLASS_NAME = 8;

    public static final int FLAG_JFALCON_ONLY = 16;

    public static final int FLAG_ZENDENO_ONLY = 32;

    public EnhancedInterceptionMethod(String className, String methodName, String signature, int flags, int singleParameterIndex) {
        super(className, methodName, signature);
        this.flags = flags;
        this.singleParameterIndex = singleParameterIndex;
    }


    public EnhancedInterceptionMethod(String className, String methodName, String signature, int flags) {
        this(className, methodName, signature, flags, NO_SINGLE_PARAMETER);
    }

    public EnhancedInterceptionMethod(String methodName, String signature, int flags) {
        this(null, methodName, signature, flags);
    }

    public int getFlags() {
        return flags;
    }
    
    public int getSingleParameterIndex() {
        return singleParameterIndex;
    }
}
