package com.zendeno.core.data;

/**
 * The kind of a class in a call tree. Methods of special kinds stand for the profiler's own nodes,
 * not for code of the profiled application.
 */
public enum NodeKind {
    NONE,
    /** The class of the synthetic method whose line numbers are LineNumberKinds. */
    SYNTHETIC_NODE,
    /** Classes cumulated into one node; the method name holds their name. */
    CUMULATION_CLASS,
    TRACKING_SUSPENDED;

    public static boolean isSpecial(NodeKind kind) {
        // TRACKING_SUSPENDED is not special, yet isNonSourceKind counts it as non-source.
        return kind == SYNTHETIC_NODE || kind == CUMULATION_CLASS;
    }

    public static boolean isNonSourceKind(NodeKind kind) {
        return isSpecial(kind) || kind == TRACKING_SUSPENDED;
    }
}
