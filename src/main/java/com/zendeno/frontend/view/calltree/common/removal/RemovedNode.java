/*
 * Records one removal: the call tree node, the path of id/line number pairs leading to it, and the
 * mode used. toString gives the node's styled text, or "null" when no node is stored.
 */
package com.zendeno.frontend.view.calltree.common.removal;

import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;

import java.util.List;

public class RemovedNode
{
    private final CallTreeNode node;
    private List<IdLineNumberPair> path;
    private final RemoveMode mode;

    /**
     * The arguments are stored as given, without null checks.
     */
    public RemovedNode(CallTreeNode node, List<IdLineNumberPair> path, RemoveMode mode)
    {
        this.node = node;
        this.path = path;
        this.mode = mode;
    }

    public CallTreeNode getNode()
    {
        return node;
    }

    public List<IdLineNumberPair> getPath()
    {
        return path;
    }

    public RemoveMode getMode()
    {
        return mode;
    }

    @Override
    public String toString()
    {
        return node != null ? node.getStyledText() : "null";
    }
}
