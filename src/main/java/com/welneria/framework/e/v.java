package com.welneria.framework.e;

/**
 * Receives the error of a failed licence check.
 */
public interface v {
    /**
     * Called once for each failed check.
     */
    void a(int code, String message);
}
