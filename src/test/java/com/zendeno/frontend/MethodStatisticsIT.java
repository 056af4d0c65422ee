package com.zendeno.frontend;

import com.zendeno.agent.java.Base64;
import com.zendeno.attach.proxy.attach.JvmDescriptor;
import com.zendeno.attach.JvmInfo;
import com.zendeno.frontend.views.sections.methods.InvocationsView;
import com.zendeno.frontend.views.sections.methods.MethodsView;
import com.zendeno.testing.ChildJvm;
import com.zendeno.testing.Shop;
import com.zendeno.testing.Snapshots;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MethodStatisticsIT {
    private static final String WORK = "com.zendeno.testing.AgentIT$Work";

    @TempDir
    File dir;

    @Test
    void showsTheRecordedMethodsAndOpensOrChartsTheSelectedOne() throws Exception {
        File snapshot = Snapshots.record(dir, "com.zendeno.testing.AgentIT$Recording", "recordCallTree=true\ninclusiveFilters=" + WORK + "\n");
        System.setProperty("user.home", dir.getPath());
        FrontendApplication.main(new String[] {snapshot.getPath()});
        MethodsView view = find(FrontendIT.window(), MethodsView.class, c -> true);
        AbstractButton[] add = new AbstractButton[1];
        EventQueue.invokeAndWait(() -> {
            JTable table = find(view, JTable.class, c -> true);
            List<String> columns = new ArrayList<>();
            for (int i = 0; i < table.getColumnCount(); i++)
                columns.add(table.getColumnName(i));
            assertEquals(List.of("Method", "Inv.", "Total Time", "Avg. Time", "Median Time", "Min. Time", "Max. Time",
                "Std. Dev.", "Outlier Coeff."), columns);
            assertEquals(WORK, table.getValueAt(0, 0));
            assertTrue((Integer) table.getValueAt(0, 1) > 100, "three seconds of 10 ms calls");
            String median = ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 4), 0, 4)).getText();
            assertTrue(median.matches("1\\d,\\d{3} \u00b5s"), median);
            // a snapshot shows what was recorded
            assertFalse(button(view, "Start Statistics").isEnabled());
            add[0] = button(view, "Add As Exceptional Method");
            assertFalse(add[0].isEnabled());
            table.setRowSelectionInterval(0, 0);
            assertTrue(add[0].isEnabled());
            InvocationsView invocations = find(view, InvocationsView.class, c -> true);
            invocations.setSize(400, 150);
            int linear = paintedPixels(invocations);
            button(view, "Logarithmic Display of Invocation Counts").doClick();
            assertTrue(paintedPixels(invocations) > linear);
        });
        EventQueue.invokeLater(add[0]::doClick);
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100))
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing() && "Method".equals(((JDialog) window).getTitle()))
                    dialog = (JDialog) window;
        assertEquals(WORK, find(dialog, JOptionPane.class, c -> true).getMessage());
        JDialog opened = dialog;
        EventQueue.invokeAndWait(() -> {
            opened.dispose();
            FrontendIT.window().dispose();
        });
        // the settings are saved once the window has closed
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    void startsAndStopsTheStatisticsOfALiveAgent() throws Exception {
        Shop.configureOrders(dir, "");
        Files.writeString(new File(dir, Base64.encodeForFiles("it") + ".properties").toPath(),
            "inclusiveFilters=" + Work.class.getName() + "\n");
        try (ChildJvm app = new ChildJvm(List.of(ChildJvm.javaagent("config=" + dir + ",id=it,port=0")), Calls.class.getName())) {
            app.readUntil("started");
            ProfilingSession session = ProfilingSession.connect(JvmInfo.fromDescriptor(new JvmDescriptor(app.pid(), "")).getPort());
            System.setProperty("user.home", dir.getPath());
            FrontendApplication.main(new String[0]);
            EventQueue.invokeAndWait(() -> FrontendIT.window().open(session));
            MethodsView view = find(FrontendIT.window(), MethodsView.class, c -> true);
            JTable table = find(view, JTable.class, c -> true);
            EventQueue.invokeAndWait(() -> {
                assertEquals(0, table.getRowCount());
                button(view, "Start Statistics").doClick();
            });
            Thread.sleep(1000);
            int[] calls = new int[1];
            EventQueue.invokeAndWait(() -> {
                FrontendIT.window().refresh();
                assertEquals(Work.class.getName(), table.getValueAt(0, 0));
                button(view, "Stop Statistics").doClick();
                calls[0] = (Integer) table.getValueAt(0, 1);
                assertTrue(calls[0] > 10, calls[0] + " calls");
            });
            Thread.sleep(500);
            EventQueue.invokeAndWait(() -> {
                FrontendIT.window().refresh();
                assertEquals(calls[0], table.getValueAt(0, 1));
                FrontendIT.window().dispose();
            });
            EventQueue.invokeAndWait(() -> { });
        }
    }

    private static AbstractButton button(Container view, String text) {
        return find(view, AbstractButton.class, b -> text.equals(b.getText()));
    }

    private static int paintedPixels(Component component) {
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
        component.paint(image.getGraphics());
        int painted = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                painted += image.getRGB(x, y) >>> 24 == 0 ? 0 : 1;
        return painted;
    }

    static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && test.test(type.cast(component)))
                return type.cast(component);
            T found = component instanceof Container ? find((Container) component, type, test) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** Calls Work until it is ended. */
    public static class Calls {
        public static void main(String[] args) throws InterruptedException {
            System.out.println("started");
            while (true)
                Work.run();
        }
    }

    public static class Work {
        static void run() throws InterruptedException {
            Thread.sleep(5);
        }
    }
}
