/*
 * Renders each list entry with the wrapped call tree node's icon and styled text. Every value must
 * be a HiddenNodeWrapper; any other type fails the cast.
 */
package com.zendeno.frontend.hidden;

import com.welneria.framework.gui.renderer.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;

import javax.swing.JList;

public class HiddenNodeRenderer extends StyledListRenderer
{
    @Override
    protected void customizeStyledLabel(JList list, Object value, int index,
                                        boolean isSelected, boolean cellHasFocus)
    {
        // Clears style ranges left over from the previously rendered cell before the new text is
        // applied.
        clearStyleRanges();
        CallTreeNode node = ((HiddenNodeWrapper)value).getNode();

        setIcon(node.getNodeIcon());
        StyledLabelBuilder.setStyledText(this, node.getStyledText());
    }

}
