/*
 * Renders a removed node entry with the node's icon and styled text, followed by the removal mode.
 * Every value must be a RemovedNode with a non-null node.
 */
package com.zendeno.frontend.view.calltree.common.removal;

import com.welneria.framework.gui.renderer.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;

import javax.swing.JList;

public class RemovedNodeRenderer extends StyledListRenderer
{
    @Override
    protected void customizeStyledLabel(JList list, Object value, int index,
                                        boolean isSelected, boolean cellHasFocus)
    {
        clearStyleRanges();
        RemovedNode node = (RemovedNode)value;
        CallTreeNode treeNode = node.getNode();

        setIcon(treeNode.getNodeIcon());
        // The appended segment shows the mode label, for example "Sub-tree only", in grey
        // foreground after the node text.
        StyledLabelBuilder.setStyledText(this, treeNode.getStyledText() + " {[" + node.getMode() + "]:f:(128,128,128)}");
    }

}
