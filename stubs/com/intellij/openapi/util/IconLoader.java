/*
 * Stands in for the IntelliJ platform's IconLoader: keeps the path patchers that are installed. FlatLaf
 * loads no icon by an IntelliJ path, so nothing asks them yet.
 */
package com.intellij.openapi.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IconLoader {
    private static final List<IconPathPatcher> patchers = new CopyOnWriteArrayList<>();

    public static void installPathPatcher(IconPathPatcher patcher) {
        patchers.add(patcher);
    }

    /** The patchers take effect at once, so there is nothing to switch on. */
    public static void activate() {
    }
}
