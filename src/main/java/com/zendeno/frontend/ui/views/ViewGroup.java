package com.zendeno.frontend.ui.views;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.views.ViewContext;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A group of views of the window, such as the memory or the thread views, shown as tabs.
 */
public class ViewGroup extends JPanel implements ViewContext {
    private final ProfilerWindow window;
    private final JTabbedPane views = new JTabbedPane();

    public ViewGroup(ProfilerWindow window, String name) {
        super(new BorderLayout());
        this.window = window;
        setName(name);
        add(views);
    }

    public ProfilerWindow getProfilerWindow() {
        return window;
    }

    public void addView(String title, JComponent view) {
        // The component takes the tab title as its name, so it can be looked up by title.
        view.setName(title);
        views.addTab(title, view);
    }

    /**
     * Reads the session's data again; called by the window while a live session runs.
     */
    public void refresh() {
        // Only the tab components themselves are refreshed; Refreshable components nested inside
        // them are not.
        for (Component view : views.getComponents())
            if (view instanceof Refreshable)
                ((Refreshable) view).refresh();
    }

    /**
     * A view that reads the session's data again when its group does.
     */
    public interface Refreshable {
        void refresh();
    }
}
