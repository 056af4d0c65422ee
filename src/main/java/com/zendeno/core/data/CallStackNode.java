package com.zendeno.core.data;

/**
 * A node of the call stacks that events refer to: a method called below its parent. A root, which
 * has no parent, stands for the thread and is no frame.
 */
public class CallStackNode {
    private final CallStackNode parent;
    private final int methodId;
    private final int lineNumber;

    /**
     * parent is null for a root. Nodes only link upward, so a stack is read from a leaf through
     * getParent until it reaches null.
     */
    public CallStackNode(CallStackNode parent, int methodId, int lineNumber) {
        this.parent = parent;
        this.methodId = methodId;
        this.lineNumber = lineNumber;
    }

    public CallStackNode getParent() {
        return parent;
    }

    public int getMethodId() {
        return methodId;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
