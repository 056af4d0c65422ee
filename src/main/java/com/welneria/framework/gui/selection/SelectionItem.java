package com.welneria.framework.gui.selection;

/**
 * An item that the user selected in a view, which other views may show.
 */
public interface SelectionItem {
}
