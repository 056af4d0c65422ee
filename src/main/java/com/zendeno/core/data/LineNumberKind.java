package com.zendeno.core.data;

/**
 * The line numbers of the synthetic method: each tells what its node stands for.
 */
public enum LineNumberKind {
    SUSPENDED_TIME(1),
    ASYNC_EXECUTION(2),
    DIRECT_OPERATIONS(3),
    DEFERRED_OPERATIONS(4),
    ASYNC_OPERATIONS(5);

    private final short value;

    LineNumberKind(int value) {
        // Stored as short to compare with the short line numbers of call tree keys.
        this.value = (short) value;
    }

    public short getValue() {
        return value;
    }

    /**
     * Null for a line number that is no kind.
     */
    public static LineNumberKind fromLineNumber(short lineNumber) {
        for (LineNumberKind kind : values())
            if (kind.value == lineNumber)
                return kind;
        return null;
    }

    /**
     * What the synthetic node of this line number stands for, as text.
     */
    public static String toText(short lineNumber) {
        LineNumberKind kind = fromLineNumber(lineNumber);
        return kind == null ? "line " + lineNumber : kind.name().charAt(0) + kind.name().substring(1).toLowerCase().replace('_', ' ');
    }
}
