/* Plays the installer (the install4j runtime, a host that cannot run here): calls the profiler's
   installer hooks in an installer's order, then shows the licence screen, whose Next button checks the
   licence. Arguments: [LICENCE_KEY [NAME [COMPANY]]], as the installer's variables. */
package installer;

import com.install4j.api.JVMSelector;
import com.install4j.api.context.InstallerContext;
import com.zendeno.a.d.Jre;
import com.zendeno.a.g_2;
import com.zendeno.installer.InstalledFilesWrapper;
import com.zendeno.installer.LicenseInfoPaneWrapper;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.Arrays;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Fills an installer context with Java version bounds and up to three licence arguments, runs the
 * installer hooks in order while printing results, then shows a licence window that Next closes
 * only when the pane's check passes.
 */
public class InstallerExample {
    public static void main(String[] args) throws Exception {
        InstallerContext ctx = new InstallerContext(Map.of("MIN_JAVA_VERSION", "11", "PREFERRED_MIN_JAVA_VERSION", "17",
                "MAX_JAVA_VERSION", "25"));
        String[] variables = {"zendeno.licenseKey", "zendeno.licenseName", "zendeno.licenseCompany"};
        for (int k = 0; k < Math.min(args.length, variables.length); k++)
            ctx.setVariable(variables[k], args[k]);

        InstalledFilesWrapper.initZendeNo();
        System.out.println("Licence valid: " + InstalledFilesWrapper.isLicenseValid(ctx));
        InstalledFilesWrapper.searchForJREs(ctx);
        for (Jre jre : g_2.a().n().getJres())
            System.out.println("JRE: " + jre.getPath());
        System.out.println("Preferred JVM: " + JVMSelector.getPreferredJVM());
        Object options = ctx.getVariable("zendeno.additionalVmOptions");
        System.out.println("VM options: " + (options == null ? "none" : Arrays.toString((String[]) options)));
        InstalledFilesWrapper.saveConfig(ctx);

        EventQueue.invokeAndWait(() -> {
            JFrame frame = new JFrame("Installer: licence");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setVisible(true);
            LicenseInfoPaneWrapper pane = new LicenseInfoPaneWrapper();
            JButton next = new JButton("Next");
            next.addActionListener(e -> {
                if (pane.check())
                    frame.dispose();
            });
            frame.add(pane.getComponent());
            frame.add(next, BorderLayout.SOUTH);
            frame.pack();
            frame.setLocationRelativeTo(null);
            pane.update();
            pane.adjustFocus();
        });
    }
}
