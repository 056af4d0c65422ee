/*
 * Checks the custom UI delegates that the light theme installs for JIDE and Swing components. Each
 * delegate must be the one registered for its component and must behave: the combo box delegates
 * keep JIDE's renderer and editor, follow the button's visibility and honor the down key behavior;
 * the cell style header paints through the column renderers; the sortable header sorts on a click;
 * the radio menu item paints its selection. The theme is applied once before all tests through
 * LookAndFeelManagerTest.apply, and the combo box checks run in a shown frame on the event thread.
 */
package com.welneria.framework.gui.laf;

import com.incors.plaf.alloy.AlloyLookAndFeel;
import com.welneria.framework.gui.IconMenuItemSupport;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.grid.CellStyleTableHeader;
import com.jidesoft.plaf.basic.ExComboBoxEditor;
import com.jidesoft.plaf.basic.ExComboBoxRenderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.*;

class LafDelegatesTest {

    /**
     * Runs once before any test; the assertions that a delegate is registered for a component
     * depend on the light theme's defaults being installed by then.
     */
    @BeforeAll
    static void lightTheme() throws Exception {
        LookAndFeelManagerTest.apply(new LookAndFeelManagerTest.Settings(LookAndFeelType.LIGHT));
    }

    /**
     * Each supplier makes a fresh delegate, so every run of exComboBoxUIs installs its own
     * instance.
     */
    static Stream<Supplier<ComboBoxUI>> comboBoxUIs() {
        return Stream.of(DarculaExComboBoxUI::new, MacIntelliJExComboBoxUI::new, WinIntelliJExComboBoxUI::new);
    }

    /** An ExComboBox whose down key behavior and button the test sets. */
    static class Box extends ExComboBox {
        /**
         * Starts at 0; the tests set it to 1 to make the down key open the popup instead of moving
         * the selection.
         */
        int downKeyBehavior;
        boolean buttonVisible = true;

        Box(Object... items) {
            setModel(new DefaultComboBoxModel<>(items));
        }

        @Override
        public int getDownKeyBehavior() {
            return downKeyBehavior;
        }

        @Override
        public boolean isButtonVisible() {
            return buttonVisible;
        }

        /**
         * The old value passed is always the opposite of the new one, so the change event is never
         * suppressed and the installed delegate always hears it.
         */
        void setButtonVisible(boolean visible) {
            buttonVisible = visible;
            firePropertyChange("buttonVisible", !visible, visible);
        }
    }

    /** Shows the box in a frame, runs the check on the event thread, then disposes the frame. */
    static void showing(ExComboBox box, Runnable check) throws Exception {
        // invokeAndWait blocks the test thread until the check ends, and a failed assertion inside
        // comes back as an InvocationTargetException, so it still fails the test.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            frame.add(box);
            frame.pack();
            // The box has to be on screen for the popup that the checks expect to open.
            frame.setVisible(true);
            try {
                check.run();
            } finally {
                // Disposed in finally so a failing check leaves no window behind for later tests.
                frame.dispose();
            }
        });
    }

    static void downKey(ExComboBox box) {
        // Runs the action bound under that name directly, so the test does not depend on focus or
        // on the key bindings; a missing action ends in a NullPointerException.
        box.getActionMap().get("selectNext2").actionPerformed(new ActionEvent(box, ActionEvent.ACTION_PERFORMED, "selectNext2"));
    }

    static JButton arrowButton(ExComboBox box) {
        // The first JButton child is taken as the arrow; a delegate that adds no button fails the
        // test with an AssertionError.
        for (Component child : box.getComponents()) {
            if (child instanceof JButton) {
                return (JButton) child;
            }
        }
        throw new AssertionError("no arrow button");
    }

    @ParameterizedTest
    @MethodSource("comboBoxUIs")
    void exComboBoxUIs(Supplier<ComboBoxUI> uiSupplier) throws Exception {
        // Checked on a fresh ExComboBox, whatever delegate this run installs: the light theme's
        // defaults must give DarculaExComboBoxUI.
        assertTrue(new ExComboBox().getUI() instanceof DarculaExComboBoxUI, "registered under ExComboBoxUI");
        Box box = new Box("a", "b", "c");
        box.setUI(uiSupplier.get());
        // Made editable so that the editor asserted below is the one the delegate installs.
        box.setEditable(true);
        showing(box, () -> {
            assertTrue(box.getRenderer() instanceof ExComboBoxRenderer);
            assertTrue(box.getEditor() instanceof ExComboBoxEditor);
            // Switched off and on again so that the delegate is seen following each property
            // change, not just the initial value.
            box.setButtonVisible(false);
            assertFalse(arrowButton(box).isVisible());
            box.setButtonVisible(true);
            assertTrue(arrowButton(box).isVisible());

            box.setEditable(false);
            // With downKeyBehavior 0 the key moves the selection from index 0 ("a") to 1 ("b").
            downKey(box);
            assertEquals(1, box.getSelectedIndex());
            // With behavior 1 the same key leaves the selection at 1 and opens the popup.
            box.downKeyBehavior = 1;
            downKey(box);
            assertEquals(1, box.getSelectedIndex());
            assertTrue(box.isPopupVisible());
        });
    }

    @Test
    void alloyExComboBoxUI() throws Exception {
        // The box hands out this button from createButtonComponent; assertSame then proves that
        // the Alloy delegate uses it as the arrow instead of making its own.
        JButton button = new JButton("...");
        Box box = new Box("a", "b") {
            @Override
            public AbstractButton createButtonComponent() {
                return button;
            }
        };
        new AlloyLookAndFeel();
        box.setUI(new AlloyExComboBoxUi());
        showing(box, () -> {
            assertSame(button, arrowButton(box));
            assertTrue(box.getRenderer() instanceof ExComboBoxRenderer);
            // Behavior 1 on the two-item box: the selection stays at 0 and the popup opens.
            box.downKeyBehavior = 1;
            downKey(box);
            assertEquals(0, box.getSelectedIndex());
            assertTrue(box.isPopupVisible());
        });
    }

    static JTable table() {
        // Rows out of order, so sorting by Count visibly reorders them: ascending puts 1 (row "a")
        // first, descending puts 3 (row "c") first.
        JTable table = new JTable(new Object[][] {{"b", 2}, {"c", 3}, {"a", 1}}, new Object[] {"Name", "Count"});
        table.setRowSorter(new TableRowSorter<>(table.getModel()));
        CellStyleTableHeader header = new CellStyleTableHeader();
        // The header shares the table's column model, so it lays out the same two columns.
        header.setColumnModel(table.getColumnModel());
        table.setTableHeader(header);
        return table;
    }

    @Test
    void cellStyleHeaderPaintsWithTheColumnRenderers() throws Exception {
        JTable table = table();
        CellStyleTableHeader header = (CellStyleTableHeader) table.getTableHeader();
        assertTrue(header.getUI() instanceof IntelliJCellStyleTableHeaderUI, "registered under CellStyleTableHeaderUI");
        List<Object> painted = new ArrayList<>();
        // Only column 1 gets this recording renderer, so the list holds just what that column's
        // header painted.
        table.getColumnModel().getColumn(1).setHeaderRenderer((t, value, selected, focused, row, column) -> {
            painted.add(value);
            return new JLabel(String.valueOf(value));
        });
        header.setSize(header.getPreferredSize());
        assertTrue(header.getHeight() > 0);
        // Working out the preferred size may call the renderers too; clearing keeps only the calls
        // made by the paint below.
        painted.clear();
        BufferedImage image = new BufferedImage(header.getWidth(), header.getHeight(), BufferedImage.TYPE_INT_ARGB);
        header.paint(image.getGraphics());
        // A single "Count" means column 1 was painted once, through its own renderer.
        assertEquals(List.of("Count"), painted);
    }

    @Test
    void sortableHeaderSortsOnClick() {
        JTable table = table();
        // Set directly, so the click below is handled by this delegate whatever the defaults hold.
        table.getTableHeader().setUI(new IntelliJSortableTableHeaderUI());
        // Five pixels inside column 1's header rectangle, so the click lands on "Count".
        int x = table.getTableHeader().getHeaderRect(1).x + 5;
        // Each click toggles the order: the first click gives ascending with 1 at the top, the
        // second descending with 3 at the top.
        for (SortOrder order : new SortOrder[] {SortOrder.ASCENDING, SortOrder.DESCENDING}) {
            table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, x, 5, 1, false, MouseEvent.BUTTON1));
            assertEquals(order, table.getRowSorter().getSortKeys().get(0).getSortOrder());
            assertEquals(order == SortOrder.ASCENDING ? 1 : 3, table.getValueAt(0, 1));
        }
    }

    @Test
    void radioMenuItemPaintsTheSelection() {
        IconMenuItemSupport.IconMenuItem item = new IconMenuItemSupport.IconMenuItem();
        // The menu item must get this delegate from the theme's defaults.
        assertTrue(item.getUI() instanceof IntelliJRadioButtonMenuItemUI, "registered under RadioButtonMenuItemUI");
        item.setText("Item");
        item.setSelected(true);
        item.setSize(item.getPreferredSize());
        BufferedImage image = new BufferedImage(item.getWidth(), item.getHeight(), BufferedImage.TYPE_INT_RGB);
        item.paint(image.getGraphics());
        // The left border inset, or 2 without a border; the pixel three to its right on row 1 must
        // have the selection color.
        int left = item.getBorder() != null ? item.getBorder().getBorderInsets(item).left : 2;
        assertEquals(IntelliJRadioButtonMenuItemUI.selectionColor.getRGB(), image.getRGB(left + 3, 1));
        // Painting must leave the item without an icon.
        assertNull(item.getIcon(), "the check icon is only set while painting");
    }
}
