/* Stands in for the IntelliJ platform's IconPathPatcher: maps an icon path to another, or null to keep it. */
package com.intellij.openapi.util;

public abstract class IconPathPatcher {
    public abstract String patchPath(String path, ClassLoader classLoader);
}
