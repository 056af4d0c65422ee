/*
 * Wraps a hidden call tree node and decides whether a given call tree is the hidden one. Equality
 * and hashing use only the call tree id, so two wrappers with the same id but different
 * topLevelOnly flags are equal and collapse into one entry in hashed sets.
 */
package com.zendeno.frontend.hidden;

import com.zendeno.core.data.CallTree;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;

public class HiddenNodeWrapper
{
    private CallTreeNode node;
    private boolean topLevelOnly;

    public HiddenNodeWrapper(CallTreeNode node, boolean topLevelOnly)
    {
        this.node = node;
        this.topLevelOnly = topLevelOnly;
    }

    public boolean matches(CallTree tree)
    {
        // The ids must match. With topLevelOnly set, the tree must also have no parent or a
        // parentless parent, which means a depth of zero or one. A matching id at depth two fails.
        return node.getCallTree().getId() == tree.getId() &&
               (! topLevelOnly || tree.getParent() == null || tree.getParent().getParent() == null);
    }

    public CallTreeNode getNode()
    {
        return node;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        HiddenNodeWrapper wrapper = (HiddenNodeWrapper)o;

        return node.getCallTree().getId() == wrapper.node.getCallTree().getId();
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(node.getCallTree().getId());
    }
}
