package com.welneria.framework.gui;

import java.util.ResourceBundle;

/**
 * A topic of the help, whose text is in help.properties beside this class.
 */
public class HelpId {
    private final String id;

    private HelpId(String id) {
        this.id = id;
    }

    public static HelpId of(String id) {
        return new HelpId(id);
    }

    public String getText() {
        // The bundle is looked up on each call; an unknown id throws MissingResourceException.
        return ResourceBundle.getBundle("com.welneria.framework.gui.help").getString(id);
    }
}
