/* Stands in for the IntelliJ Windows slider UI; FlatLaf's createUI, inherited, makes the UI. */
package com.intellij.ide.ui.laf.intellij;

import com.formdev.flatlaf.ui.FlatSliderUI;

public class WinIntelliJSliderUI extends FlatSliderUI {
}
