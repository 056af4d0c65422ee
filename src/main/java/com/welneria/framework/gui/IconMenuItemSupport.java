package com.welneria.framework.gui;


import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JRadioButtonMenuItem;

/**
 * Base class of the GUI's actions, which carry their names, descriptions and icons as action values
 * ("largeIcon" and "toolbarText" for the tool bar).
 */
public abstract class IconMenuItemSupport extends AbstractAction {

    /**
     * A menu item that shows a check icon in place of its icon while one is set (the menu item UI sets
     * it for painting a selected item).
     */
    public static class IconMenuItem extends JRadioButtonMenuItem {
        /**
         * Null until the menu item UI sets it, so the item's own icon is used by default.
         */
        private Icon checkIcon;

        public void setCheckIcon(Icon checkIcon) {
            this.checkIcon = checkIcon;
        }

        @Override
        public Icon getIcon() {
            // The check icon wins while it is set; setting it back to null shows the item's own
            // icon again.
            return checkIcon != null ? checkIcon : super.getIcon();
        }
    }
}
