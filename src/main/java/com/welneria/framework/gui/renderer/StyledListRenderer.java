package com.welneria.framework.gui.renderer;

import com.jidesoft.list.StyledListCellRenderer;

/**
 * A list renderer whose rows are jide styled labels; subclasses set the styled text in
 * customizeStyledLabel.
 */
public class StyledListRenderer extends StyledListCellRenderer {
}
