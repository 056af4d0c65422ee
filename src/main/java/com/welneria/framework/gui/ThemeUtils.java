package com.welneria.framework.gui;

import com.formdev.flatlaf.FlatLaf;
import com.install4j.api.Util;
import com.intellij.ide.ui.laf.darcula.DarculaLaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Static helpers for the light and dark themes.
 */
public class ThemeUtils {

    /** FlatLaf's Darcula needs nothing set before it is installed. */
    public static void setupDarcula() {
    }

    /** Whether the operating system is set to dark mode. */
    public static boolean isSystemDark() {
        // Other desktops fail or print something else, which gives false.
        String[] command = Util.isMacOS() ? new String[] {"defaults", "read", "-g", "AppleInterfaceStyle"}
                : Util.isWindows() ? new String[] {"reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme"}
                : new String[] {"gsettings", "get", "org.gnome.desktop.interface", "color-scheme"};
        try {
            // Error output is merged into the one stream that is read, so its text is checked too
            // and only the exit code tells a failure apart.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // readAllBytes returns once the process closes its output, so the waitFor below does
            // not wait long; lower case lets "Dark" match.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).toLowerCase();
            // Windows: AppsUseLightTheme 0x0; macOS: "Dark"; GNOME: 'prefer-dark'
            return process.waitFor() == 0 && (Util.isWindows() ? output.contains("0x0") : output.contains("dark"));
        } catch (IOException | InterruptedException e) {
            // A missing command throws IOException, and then the system is taken to be light.
            return false;
        }
    }

    /** Whether the system look and feel has a dark panel background (a dark GTK theme, for example). */
    public static boolean isSystemDarkLaf() {
        try {
            // The look and feel is only created to read its defaults, never installed;
            // LinkageError covers classes that cannot load on this platform.
            LookAndFeel laf = (LookAndFeel) Class.forName(UIManager.getSystemLookAndFeelClassName()).getDeclaredConstructor().newInstance();
            Color background = laf.getDefaults().getColor("Panel.background");
            // 128 is the middle of the 0 to 255 range.
            return background != null && brightness(background) < 128;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    private static int brightness(Color color) {
        // Weighted so green counts most: (60,63,65) gives (17940+36981+7410)/1000 = 62, and white
        // gives 255.
        return (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000;
    }

    /** The UI defaults are customized for the IntelliJ look and feels (light and Darcula) only. */
    public static boolean shouldCustomize() {
        return UIManager.getLookAndFeel() instanceof DarculaLaf;
    }

    /** Only where the look and feel has the spinner button color that the button selection takes. */
    public static boolean shouldOverrideButtonSelection() {
        // Only checks whether the key is present, not its value.
        return UIManager.getColor("Spinner.darcula.enabledButtonColor") != null;
    }

    public static boolean isDarkTheme() {
        return FlatLaf.isLafDark();
    }

    /** The dark theme takes its colors from the look and feel; the light theme has some of its own. */
    public static boolean usesLafColors() {
        return isDarkTheme();
    }

    public static Color grayColor(int level) {
        // level must be between 0 and 255, or Color throws IllegalArgumentException.
        return new Color(level, level, level);
    }

    /** A label that shows a value: in bold. */
    public static JLabel styleValueLabel(JLabel label) {
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /** The components side by side in a panel of their own. */
    public static JComponent combine(Component... components) {
        // A 4-pixel gap between the components, none above or below; not opaque, so the parent's
        // background shows through.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        panel.setOpaque(false);
        for (Component component : components)
            panel.add(component);
        return panel;
    }

    public static Color getPanelBackground() {
        return UIManager.getColor("Panel.background");
    }

    /** Runs on the event dispatch thread: now when called there, else later. */
    public static void runOnEdt(Runnable runnable) {
        // On the event dispatch thread this runs before returning; elsewhere it returns before the
        // runnable runs.
        if (EventQueue.isDispatchThread())
            runnable.run();
        else
            EventQueue.invokeLater(runnable);
    }

    /** Runs later on the event dispatch thread, also when called there. */
    public static void runLater(Runnable runnable) {
        // Always deferred until the events already queued have been handled.
        EventQueue.invokeLater(runnable);
    }

    /**
     * Shows and hides the component with the other one; where one of them is a label, it labels
     * the other.
     *
     * @return the component
     */
    public static <T extends Component> T bindLabel(T component, Component other) {
        // If both are labels, component labels other.
        if (component instanceof JLabel)
            ((JLabel) component).setLabelFor(other);
        else if (other instanceof JLabel)
            ((JLabel) other).setLabelFor(component);
        // Copies the current state once; the listener keeps it in step after that, but only for
        // changes to other itself, not to its parents.
        component.setVisible(other.isVisible());
        other.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                component.setVisible(true);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                component.setVisible(false);
            }
        });
        return component;
    }

    /** A bold title and a line to the right edge, as the next row of a MigLayout panel. */
    public static void addSectionTitle(JComponent panel, String title) {
        JLabel label = new JLabel(title);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        // "split 2" puts the title and the separator in one cell; the layout must be MigLayout.
        panel.add(label, "split 2");
        // growx stretches the line to the edge and wrap ends the row.
        panel.add(new JSeparator(), "growx, wrap");
    }
}
