/*
 * Paints a text field border as a ring one pixel wide, drawn one pixel inside the component bounds
 * (both JBUI-scaled). The color comes from UIManager keys chosen by enabled and focus state, with
 * a fixed light gray fallback. A disabled component's border is drawn at reduced opacity.
 */
package com.welneria.framework.gui.laf;

import com.intellij.ide.ui.laf.intellij.WinIntelliJTextBorder;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.UIManager;

@SuppressWarnings("UseJBColor")
public class TextFieldBorder extends WinIntelliJTextBorder {
  private static final Color DEFAULT_BORDER_COLOR = new Color(0xd8d8d8);

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    // A copy of the Graphics is used and disposed in finally, so the color, composite and
    // rendering hints never leak to the caller.
    Graphics2D g2d = (Graphics2D)g.create();

    try {
      Rectangle bounds = new Rectangle(x, y, width, height);

      g2d.setColor(getBorderColor(c));
      if (!c.isEnabled()) {
        float alpha = 0.47f;
        // A disabled border is drawn at 47% opacity over what is already painted.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      }

      // For a 100x20 border at 0,0 at scale 1, the outer rectangle becomes 1,1 98x18 and the inner
      // one 2,2 96x16. The even-odd fill then covers only the band between them.
      JBInsets.removeFrom(bounds, JBUI.insets(1));

      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

      Path2D border = new Path2D.Float(Path2D.WIND_EVEN_ODD);
      border.append(bounds, false);
      Rectangle innerRect = new Rectangle(bounds);
      JBInsets.removeFrom(innerRect, JBUI.insets(1));
      border.append(innerRect, false);

      g2d.fill(border);
    }
    finally {
      g2d.dispose();
    }
  }

  private Color getBorderColor(Component c) {
    Color color = lookupThemeBorderColor(c);
    if (color != null) {
      return color;
    }
    return DEFAULT_BORDER_COLOR;
  }

  private Color lookupThemeBorderColor(Component c) {
    // Enabled components use the focused or the normal border key; disabled ones use the native
    // button border key. A null result from any of them falls back to DEFAULT_BORDER_COLOR.
    if (c.isEnabled()) {
      return c.hasFocus() ?
          UIManager.getColor("TextField.focusedBorderColor") :
          UIManager.getColor("TextField.borderColor");
    } else {
      return UIManager.getColor("Button.intellij.native.borderColor");
    }
  }
}
