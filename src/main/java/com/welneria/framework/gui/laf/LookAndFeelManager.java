/*
 * Installs the Swing look and feel chosen in LafSettings and then rewrites many UIManager
 * defaults. applyLookAndFeel resolves the setting to a concrete type: LIGHT when isMainEDT is
 * true, otherwise AUTO maps to DARCULA or LIGHT from ThemeUtils checks. applyLookAndFeelClass
 * installs an icon path patcher, then either boots the IntelliJ LAF machinery or instantiates and
 * patches a plain LookAndFeel class. It finishes with configureIntelliJDefaults, which adjusts
 * colors, borders, icons, menu UIs, the combo box UI and key bindings when ThemeUtils allows
 * customizing. All effects go into UIManager and static IntelliJ and JIDE state, so a later call
 * overwrites an earlier one.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.GuiIcons;
import com.welneria.framework.gui.ThemeUtils;
import com.welneria.framework.gui.ThemedIcon;
import com.welneria.framework.gui.DisabledIconFactory;
import com.welneria.framework.gui.WindowsAlloyTheme;
import com.incors.plaf.alloy.AlloyLookAndFeel;
import com.incors.plaf.alloy.DefaultAlloyTheme;
import com.install4j.api.Util;
import com.intellij.ide.ui.LafManager;
import com.intellij.ide.ui.UISettings;
import com.intellij.ide.ui.laf.LafManagerImpl;
import com.intellij.ide.ui.laf.darcula.DarculaLaf;
import com.intellij.ide.ui.laf.darcula.DarculaTableHeaderBorder;
import com.intellij.ide.ui.laf.darcula.DarculaUIUtil;
import com.intellij.ide.ui.laf.darcula.ui.DarculaMenuBarUI;
import com.intellij.ide.ui.laf.darcula.ui.DarculaPopupMenuBorder;
import com.intellij.ide.ui.laf.intellij.WinIntelliJSliderUI;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.IconPathPatcher;
import com.intellij.util.SVGLoader;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jidesoft.grid.ContextSensitiveCellRenderer;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class LookAndFeelManager {
    /** Applies the look and feel selected in the given settings. */
    public static void applyLookAndFeel(LafSettings settings, boolean isMainEDT) {
        try {
            LookAndFeelType lookAndFeelType = resolveLookAndFeelType(settings.getLookAndFeel(), isMainEDT);

            // ThemeUtils.setupDarcula runs only for the dark type, and before the look and feel
            // class is installed.
            if (lookAndFeelType == LookAndFeelType.DARCULA) {
                ThemeUtils.setupDarcula();
            }
            String className = lookAndFeelType.getClassName();
            // AUTO is the only constant with a null class name, and resolveLookAndFeelType never
            // returns it.
            if (className != null) {
                applyLookAndFeelClass(className, settings);
            }

            // On macOS in the main EDT case, file choosers use the Metal UI regardless of the
            // installed look and feel.
            if (Util.isMacOS() && isMainEDT) {
                UIManager.put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // in case of an exception, try to set the look and feel to the system look and feel
            try {
                // This retry goes through applyLookAndFeelClass again, so the icon patcher and
                // configureIntelliJDefaults run a second time.
                applyLookAndFeelClass(UIManager.getSystemLookAndFeelClassName(), settings);
            } catch (Exception x) {
                // if a further exception occurs, give up and just live with the default
            }
        }
    }

    /** Determines the look and feel type to use for the given type. */
    private static LookAndFeelType resolveLookAndFeelType(LookAndFeelType type, boolean isMainEDT) {
        if (isMainEDT) {
            // always use the light theme in this case, regardless of the setting
            return LookAndFeelType.LIGHT;
        } else {
            //auto means: auto detect dark/light laf
            if (type == LookAndFeelType.AUTO) {
                // Either ThemeUtils check reporting dark is enough to pick DARCULA.
                if (ThemeUtils.isSystemDark() || ThemeUtils.isSystemDarkLaf()) {
                    return LookAndFeelType.DARCULA;
                } else {
                    return LookAndFeelType.LIGHT;
                }
            }
            // LIGHT, DARCULA and NATIVE pass through unchanged when isMainEDT is false.
            return type;
        }
    }

    private static void applyLookAndFeelClass(String className, LafSettings settings) throws Exception {
        installIconPathPatcher();
        // Class names containing "intellij" (those of LIGHT and DARCULA) are installed through the
        // IntelliJ LafManager. Any other class, such as NATIVE's or the system class in the
        // fallback, is created with its no-argument constructor, patched by configureLookAndFeel
        // and set on UIManager. configureIntelliJDefaults runs last on both paths.
        if (className.contains("intellij")) {
            initIntelliJLaf(settings);
            LafManager.getInstance().setCurrentLookAndFeel(new UIManager.LookAndFeelInfo("IntelliJ Laf", className));
        } else {
            LookAndFeel laf = (LookAndFeel)Class.forName(className).newInstance();
            configureLookAndFeel(laf);
            UIManager.setLookAndFeel(laf);
        }
        configureIntelliJDefaults();
    }

    /** Installs an icon path patcher that maps VCS and run configuration icons to a placeholder icon. */
    public static void installIconPathPatcher() {
        IconLoader.installPathPatcher(new IconPathPatcher() {
            public String patchPath(String path, ClassLoader classLoader) {
                // Paths under /vcs/ or starting with /runConfigurations all resolve to the balloon
                // error SVG. Returning null leaves any other path unpatched.
                if (path.startsWith("/vcs/") || path.startsWith("/runConfigurations")) {
                    return "/general/balloonError.svg";
                }
                return null;
            }
        });
        IconLoader.activate();
    }

    private static void initIntelliJLaf(LafSettings settings) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // override the LAF fonts and suppress the Windows Swing alert
        if(settings.isOverrideUiFont()) {
            UISettings.setOverrideLafFonts(settings.getUiFontFace(), settings.getUiFontSize());
            System.setProperty("ejt.noWindowsSwingAlert", "true");
        }
        try {
            // A failure to install the platform look and feel is only printed, so the IntelliJ
            // setup still continues.
            UIManager.setLookAndFeel(UIUtil.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // just print the stacktrace
            e.printStackTrace();
        }
        UIUtil.initSystemFontData();
        Constructor<LafManagerImpl> ctor = LafManagerImpl.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        Application.setLafManager(ctor.newInstance());
    }

    /**
     * Applies theme fixes for the Alloy, Windows and Metal look and feels.
     * @param laf a look and feel to fix
     */
    public static void configureLookAndFeel(LookAndFeel laf) {
        if (laf instanceof AlloyLookAndFeel) {
            AlloyLookAndFeel lookAndFeel = (AlloyLookAndFeel) laf;
            // On Windows the Alloy theme wraps a WindowsAlloyTheme; on other platforms null is
            // passed to DefaultAlloyTheme.
            WindowsAlloyTheme theme = Util.isWindows() ? new WindowsAlloyTheme() : null;
            lookAndFeel.setTheme(new DefaultAlloyTheme(theme), false);
        } else if(Util.isWindows() && laf.getClass().getName().toLowerCase().contains("windows")) {
            // replace the radio button menu item icon of the Windows look and feel
            try {
                // Writes a private static field of the JDK's Windows icon factory through
                // reflection. Any failure, such as a missing class or refused access, is swallowed
                // and the look and feel is installed without the replacement icon.
                Class iconFactoryClass = Class.forName("com.sun.java.swing.plaf.windows.WindowsIconFactory");
                Field radioButtonMenuItemIcon = iconFactoryClass.getDeclaredField("radioButtonMenuItemIcon");
                radioButtonMenuItemIcon.setAccessible(true);
                radioButtonMenuItemIcon.set(null, new RadioButtonMenuItemIcon());
            } catch(Exception e) {
                // ignore
            }
        } else if(laf.getClass() == MetalLookAndFeel.class) {
            MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
        }
    }

    /**
     * Tweaks some java swing defaults
     */
    @SuppressWarnings({"UseJBColor"})
    private static void configureIntelliJDefaults() {
        // When ThemeUtils.shouldCustomize is false, nothing below runs and the look and feel keeps
        // its own defaults.
        if (ThemeUtils.shouldCustomize()) {
            if (ThemeUtils.shouldOverrideButtonSelection()) {
                UIManager.put("JButton.intellij.selectionBackground", UIManager.getColor("Spinner.darcula.enabledButtonColor"));
            }

            if (!Util.isMacOS()) {
                UIManager.put("MenuBarUI", DarculaMenuBarUI.class.getName());
            }



            final boolean dark = ThemeUtils.isDarkTheme();
            final Map<Icon, Icon> icons = new HashMap<>();
            ((DarculaLaf)UIManager.getLookAndFeel()).setDisabledIconProvider( (icon, component) -> {
                if ((dark && icon != null || icon instanceof ThemedIcon) && icon.getIconWidth()>0 && icon.getIconHeight()>0) {
                    return icons.computeIfAbsent(icon, original -> DisabledIconFactory.create(original, component, true));
                } else {
                    return null;
                }
            });

            try {
                Constructor<LafManagerImpl> ctor = LafManagerImpl.class.getDeclaredConstructor();
                ctor.setAccessible(true);
                ctor.newInstance().updateUI();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only in dark mode do disabled text fields and text areas reuse the menu item's
            // disabled foreground.
            if (dark) {
                Color textFieldDisabledText = UIManager.getColor("MenuItem.disabledForeground");
                UIManager.put("TextField.inactiveForeground", textFieldDisabledText);
                UIManager.put("TextArea.inactiveForeground", textFieldDisabledText);
            }

            UIManager.put("Tree.editorBorder", BorderFactory.createLineBorder(DarculaUIUtil.getOutlineColor(true, true)));

            UIManager.put("Tree.leafIcon", GuiIcons.TREE_LEAF);
            UIManager.put("Tree.openIcon", GuiIcons.TREE_OPEN);
            UIManager.put("Tree.closedIcon", GuiIcons.TREE_CLOSED);
            
            // Replaces the tree's ancestor input map with one that binds ESCAPE to "cancel" and
            // nothing else.
            UIManager.put("Tree.ancestorInputMap", new UIDefaults.LazyInputMap(new Object[] { "ESCAPE", "cancel" } ));

            // These values are read from the defaults as they stand at this point, before the menu
            // item selection background is changed further down.
            UIManager.put("RadioButtonMenuItem.background", UIManager.get("MenuItem.background"));
            UIManager.put("RadioButtonMenuItem.foreground", UIManager.get("MenuItem.foreground"));
            UIManager.put("RadioButtonMenuItem.font", UIManager.get("MenuItem.font"));
            UIManager.put("RadioButtonMenuItem.selectionBackground", UIManager.get("MenuItem.selectionBackground"));
            UIManager.put("RadioButtonMenuItem.selectionForeground", UIManager.get("MenuItem.selectionForeground"));

            UIManager.put("TextPane.background", UIManager.get("TextArea.background"));

            // tabbed pane colors and insets
            UIManager.put("TabbedPane.contentAreaColor", UIManager.get("Separator.foreground"));
            // Tabs get 2 px above and below and 9 px left and right.
            UIManager.put("TabbedPane.tabInsets", new InsetsUIResource(2, 9, 2, 9));
            UIManager.put("TabbedPane.opaque", Boolean.FALSE);

            UIManager.put("ToolBarButton.intellij.focusedBorderColor", ThemeUtils.grayColor(160));
            UIManager.put("ToolBarButton.intellij.pressedBorderColor", ThemeUtils.grayColor(200));

            UIManager.put("MenuItemUI", BasicMenuItemUI.class.getName());
            Color selectionBackground = UIUtil.getListSelectionBackground(true);
            // The focused list selection color is set before the copy and install calls below, so
            // those pick it up as MenuItem.selectionBackground.
            UIManager.put("MenuItem.selectionBackground", selectionBackground);
            UIManager.put("Menu.selectionBackground", selectionBackground);
            copyMenuItemColors("MenuItemUI");

            // Radio and check box menu items share IntelliJRadioButtonMenuItemUI and take over the
            // MenuItem colors.
            installRadioMenuItemUI("RadioButtonMenuItem");
            installRadioMenuItemUI("CheckBoxMenuItem");

            UIManager.put("Tree.intellij.disableWideSelection", true);

            UIManager.put("TableHeader.intellij.noGradientPaint", true);
            UIManager.put("TableHeader.cellBorder", new DarculaTableHeaderBorder() {
                @Override
                public Insets getBorderInsets(Component c) {
                    return JBUI.insets(1).asUIResource();
                }
            });

            // One LineBorder instance, using the outline color, is shared by the scroll pane,
            // table, JIDE scroll pane and titled border keys.
            final LineBorder border = new LineBorder(DarculaUIUtil.getOutlineColor(true, false));
            UIManager.put("ScrollPane.border", border);
            UIManager.put("Table.scrollPaneBorder", border);
            UIManager.put("JideScrollPane.border", border);
            UIManager.put("TitledBorder.border", border);
            // The instance is created only to run its initializer, which assigns the protected
            // noFocusBorder field, and is then dropped.
            new ContextSensitiveCellRenderer() {
                {
                    noFocusBorder = new EmptyBorder(1, 4, 1, 1);
                }
            };

            // These check icon keys are removed from the look and feel defaults rather than
            // overridden. Lookups of them therefore find nothing unless a developer default is
            // set.
            UIManager.getLookAndFeelDefaults().remove("RadioButtonMenuItem.checkIcon");
            UIManager.getLookAndFeelDefaults().remove("RadioButtonMenuItem.checkIconFactory");

            UIManager.getLookAndFeelDefaults().remove("MenuItem.checkIcon");
            UIManager.getLookAndFeelDefaults().remove("MenuItem.checkIconFactory");

            UIManager.getLookAndFeelDefaults().remove("Menu.checkIcon");
            UIManager.getLookAndFeelDefaults().remove("Menu.checkIconFactory");

            UIManager.put("PopupMenu.border", createPopupMenuBorder(dark));
            for (String name : Arrays.asList("MenuItem", "Menu", "CheckBoxMenuItem", "RadioButtonMenuItem")) {
                // Menu items, menus, check box items and radio items all get a minimum text offset
                // of 28.
                UIManager.put(name + ".minimumTextOffset", 28);
            }

            // The shared focus input map is edited in place, only if present, so Enter no longer
            // has a binding there.
            InputMap focusInputMap = (InputMap)UIManager.get("Tree.focusInputMap");
            if (focusInputMap != null) {
                focusInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            }

            UIManager.put("CellStyleTableHeaderUI", IntelliJCellStyleTableHeaderUI.class.getName());
            UIManager.put("SortableTableHeaderUI", IntelliJSortableTableHeaderUI.class.getName());

            UIManager.put("ExComboBoxUI", getComboBoxUIClass(dark).getName());

            // On macOS, JIDE's Aqua defaults are loaded reflectively through JIDE's UI class
            // loader. Any Throwable, including a missing class, is printed and ignored.
            if (Util.isMacOS()) {
                try {
                    UIDefaults defaults = UIManager.getLookAndFeelDefaults();
                    Class utils = LookAndFeelFactory.getUIManagerClassLoader().loadClass("com.jidesoft.plaf.aqua.AquaJideUtils");
                    utils.getMethod("initComponentDefaults", UIDefaults.class).invoke(null, defaults);
                    utils.getMethod("initClassDefaults", UIDefaults.class).invoke(null, defaults);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (Util.isLinux()) {
                // Linux uses WinIntelliJSliderUI, and the light theme additionally gets a fixed
                // gray slider foreground.
                UIManager.put("SliderUI", WinIntelliJSliderUI.class.getName());
                if (!dark) {
                    UIManager.put("Slider.foreground", Color.decode("#6e6e6e"));
                }
            }
            try {
                // A small in-memory 10x10 SVG is parsed at scale 1 and the result is discarded; an
                // IOException is only printed.
                SVGLoader.load(new ByteArrayInputStream(("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\">" +
                        "<g><rect width=\"10\" height=\"10\" x=\"0\" y=\"0\" fill=\"#000\"/></g></svg>").getBytes(
                        StandardCharsets.UTF_8)),
                        1f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void installRadioMenuItemUI(String type) {
        UIManager.put(type + "UI", IntelliJRadioButtonMenuItemUI.class.getName());
        copyMenuItemColors(type);
    }

    private static void copyMenuItemColors(String type) {
        for (String attributeName : Arrays.asList(
                "border", "acceleratorForeground", "acceleratorSelectionForeground",
                "disabledForeground", "selectionForeground", "selectionBackground", "acceleratorDelimiter",
                "background", "foreground")) {
            copyMenuItemColor(type, attributeName);
        }
    }

    /**
     * Copies MenuItem.<name> to <type>.<name> via UIManager.getColor, so any value that is not a
     * Color is read as null.
     */
    private static void copyMenuItemColor(String type, String name) {
        UIManager.put(type + "." + name, UIManager.getColor("MenuItem." + name));
    }

    @SuppressWarnings({"UnnecessaryFullyQualifiedName", "unused", "unchecked"})
    private static Class getComboBoxUIClass(boolean dark) {

        // Dark always uses the Darcula combo UI. In the light theme, macOS and Windows get their
        // own variants and other platforms fall back to Darcula.
        if (dark) {
           return DarculaExComboBoxUI.class;
        }

        if (Util.isMacOS()) {
           return MacIntelliJExComboBoxUI.class;
        } else if (Util.isWindows()) {
           return WinIntelliJExComboBoxUI.class;
        }

        return DarculaExComboBoxUI.class;
    }

    private static Border createPopupMenuBorder(final boolean dark) {
        // In dark mode or on Windows, a Darcula border with 1 px insets first fills the whole area
        // with PopupMenu.translucentBackground and then paints the Darcula outline. It reports
        // itself opaque because that fill covers it. Other cases keep the installed look and
        // feel's popup border.
        if (dark || Util.isWindows()) {
            return new DarculaPopupMenuBorder() {
                @Override
                public Insets getBorderInsets(Component c) {
                    return JBUI.insets(1).asUIResource();
                }

                @Override
                public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                    g.setColor(UIManager.getColor("PopupMenu.translucentBackground"));
                    g.fillRect(0,0,width,height);
                    super.paintBorder(c, g, x, y, width, height);
                }

                @Override
                public boolean isBorderOpaque() {
                    return true;
                }
            };
        }
        return UIManager.getBorder("PopupMenu.border");
    }
}
