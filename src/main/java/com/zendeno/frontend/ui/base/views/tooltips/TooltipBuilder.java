package com.zendeno.frontend.ui.base.views.tooltips;

import java.util.Set;

import javax.swing.Icon;

/**
 * Builds an HTML tooltip that explains the icons shown: it keeps the entries of those icons.
 */
public class TooltipBuilder {
    public static class Entry {
        private final Icon icon;
        private final String title;
        private final String html;

        Entry(Icon icon, String title, String html) {
            this.icon = icon;
            this.title = title;
            this.html = html;
        }
    }

    private final Set<Object> shownIcons;
    private final StringBuilder html = new StringBuilder();

    public TooltipBuilder(Set<Object> shownIcons) {
        this.shownIcons = shownIcons;
    }

    public void addEntry(Entry entry) {
        // An entry is kept only if its icon is in the set of drawn icons, matched by the set's
        // equality.
        if (shownIcons.contains(entry.icon))
            html.append("<p><b>").append(entry.title).append("</b>: ").append(entry.html).append("</p>");
    }

    /**
     * The tooltip, null without entries.
     */
    public String toHtml() {
        // Returning null lets Swing show no tooltip at all.
        return html.length() == 0 ? null : "<html><body width=400>" + html + "</body></html>";
    }
}
