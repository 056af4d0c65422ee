/*
 * Table popup for contention views: it adds the view's stack menu and a separator to the middle
 * section and then lets TablePopupMenu add its own items. init runs in the constructor once the
 * view has been passed to the superclass.
 */
package com.zendeno.frontend.j.f.d.monitors;

import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.frontend.ui.views.table.TablePopupMenu;

/** Popup menu for all monitor views. */
public class ContentionsPopup extends TablePopupMenu {

    public ContentionsPopup(AbstractContentionsView view) {
        super(view);
        init();
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        builder.add(((AbstractContentionsView) getView()).getStackMenu(), MenuBuilder.SECTION_MIDDLE);
        builder.addSeparator(MenuBuilder.SECTION_MIDDLE);
        super.buildMenu(builder);
    }
}
