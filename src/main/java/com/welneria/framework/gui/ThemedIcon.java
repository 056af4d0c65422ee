package com.welneria.framework.gui;

import javax.swing.Icon;

/**
 * An icon drawn for the current theme; its disabled form is made in the light theme too.
 */
public interface ThemedIcon extends Icon {
}
