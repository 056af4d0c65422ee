package com.welneria.framework.gui.renderers;

import com.jidesoft.tree.StyledTreeCellRenderer;

/**
 * A tree cell renderer that draws styled text; subclasses set it in customizeStyledLabel.
 */
public class BaseStyledTreeRenderer extends StyledTreeCellRenderer {
}
