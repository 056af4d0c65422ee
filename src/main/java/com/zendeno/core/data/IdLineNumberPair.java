package com.zendeno.core.data;

/**
 * Method id and line number, the key of a child in a call tree.
 */
public class IdLineNumberPair {
    private final long id;
    private final short lineNumber;

    public IdLineNumberPair(long id, short lineNumber) {
        this.id = id;
        this.lineNumber = lineNumber;
    }

    public long getId() {
        return id;
    }

    public short getLineNumber() {
        return lineNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdLineNumberPair && ((IdLineNumberPair) o).id == id && ((IdLineNumberPair) o).lineNumber == lineNumber;
    }

    @Override
    public int hashCode() {
        // Folds the long id as Long.hashCode does, then mixes in the line number, the two fields
        // that equals compares.
        return (int) (id ^ (id >>> 32)) * 31 + lineNumber;
    }
}
