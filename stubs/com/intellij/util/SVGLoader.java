/* Stands in for the IntelliJ platform's SVGLoader: renders an SVG document to an image, with JSVG. */
package com.intellij.util;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.view.FloatSize;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JComponent;

public class SVGLoader {
    public static Image load(InputStream stream, float scale) throws IOException {
        SVGDocument document = new com.github.weisj.jsvg.parser.SVGLoader().load(stream, null, LoaderContext.createDefault());
        if (document == null) {
            throw new IOException("not an SVG document");
        }
        FloatSize size = document.size();
        BufferedImage image = new BufferedImage(Math.max(1, Math.round(size.width * scale)),
                Math.max(1, Math.round(size.height * scale)), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.scale(scale, scale);
        document.render((JComponent) null, g);
        g.dispose();
        return image;
    }
}
