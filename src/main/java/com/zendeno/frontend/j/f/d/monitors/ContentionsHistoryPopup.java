/*
 * Popup for the history view that puts the view's history selection action into the middle section
 * ahead of the stack menu and separator that ContentionsPopup adds there.
 */
package com.zendeno.frontend.j.f.d.monitors;

import com.welneria.framework.gui.menu.MenuBuilder;

/** Popup menu for the monitor history view. */
public class ContentionsHistoryPopup extends ContentionsPopup {

    public ContentionsHistoryPopup(MonitorHistoryView view) {
        super(view);
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        builder.add(((MonitorHistoryView) getView()).getStackPanel(), MenuBuilder.SECTION_MIDDLE);
        super.buildMenu(builder);
    }

}
