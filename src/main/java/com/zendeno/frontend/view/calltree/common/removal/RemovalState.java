/*
 * Pairs the list of removed nodes with view options. Equality and hashing use only the node list,
 * so states with equal nodes but different options compare equal.
 */
package com.zendeno.frontend.view.calltree.common.removal;

import com.zendeno.core.data.analysis.ViewOptions;

import java.util.Collections;
import java.util.List;

public class RemovalState
{
    private List<RemovedNode> nodes;
    private ViewOptions options;

    public RemovalState()
    {
        // The default state has no removed nodes and fresh options, so isEmpty returns true.
        this(Collections.<RemovedNode>emptyList(), new ViewOptions());
    }

    public RemovalState(List<RemovedNode> nodes, ViewOptions options)
    {
        // The list reference is stored as given, so later changes to that list show through
        // getNodes and isEmpty.
        this.nodes = nodes;
        this.options = options;
    }

    public List<RemovedNode> getNodes()
    {
        return nodes;
    }

    public ViewOptions getOptions()
    {
        return options;
    }

    public boolean isEmpty()
    {
        return nodes.isEmpty();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if ((obj == null) || (getClass() != obj.getClass())) return false;

        RemovalState state = (RemovalState)obj;

        if (! nodes.equals(state.nodes)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return nodes.hashCode();
    }
}
