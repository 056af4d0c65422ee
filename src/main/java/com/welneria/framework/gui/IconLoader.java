package com.welneria.framework.gui;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads the framework's icons from the class path (icons/ beside this class).
 */
public class IconLoader {
    /**
     * Digits right before the extension, as in name_16.png, which gives 16.
     */
    private static final Pattern SIZE = Pattern.compile("_(\\d+)\\.\\w+$");

    /** Without an image resource of that name, a blank icon of the size the name ends with (name_16.png: 16x16). */
    public static Icon loadIcon(String name) {
        // The path is relative to this class's package.
        URL resource = IconLoader.class.getResource("icons/" + name);
        if (resource != null) {
            return new ImageIcon(resource);
        }
        Matcher matcher = SIZE.matcher(name);
        // Names without a size suffix fall back to 16x16.
        int size = matcher.find() ? Integer.parseInt(matcher.group(1)) : 16;
        return new CustomIcon(size, size);
    }
}
