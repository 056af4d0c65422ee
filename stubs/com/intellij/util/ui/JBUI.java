/* Stands in for the IntelliJ platform's JBUI: insets scaled with FlatLaf's UI scale. */
package com.intellij.util.ui;

import com.formdev.flatlaf.util.UIScale;

public class JBUI {
    public static JBInsets insets(int all) {
        int scaled = UIScale.scale(all);
        return new JBInsets(scaled, scaled, scaled, scaled);
    }

    public static JBInsets emptyInsets() {
        return new JBInsets(0, 0, 0, 0);
    }
}
