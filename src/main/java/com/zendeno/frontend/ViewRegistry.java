package com.zendeno.frontend;

import com.zendeno.frontend.allocation.ObjectView;
import com.zendeno.frontend.views.ViewType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * The views of objects of the window's session that have been shown, by type; loaded data goes to
 * them.
 */
public class ViewRegistry {
    private final Map<ViewType, ObjectView<?>> views = new EnumMap<>(ViewType.class);

    public void register(ObjectView<?> view) {
        // One view per type: registering a second view of the same type replaces the first.
        views.put(view.getViewType(), view);
    }

    public Collection<ObjectView<?>> getViews() {
        // This is a live view of the map, in ViewType declaration order.
        return views.values();
    }
}
