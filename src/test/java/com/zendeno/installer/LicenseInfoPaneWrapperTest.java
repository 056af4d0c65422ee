/*
 * Points user.home at a temporary directory, stores an unknown licence key in the installer
 * context and checks that InstalledFilesWrapper.isLicenseValid refuses it. It then builds
 * LicenseInfoPaneWrapper on the event thread and checks that check() fails and that the status
 * label names the key.
 */
package com.zendeno.installer;

import com.install4j.api.context.InstallerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import javax.swing.JLabel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class LicenseInfoPaneWrapperTest {
    @TempDir
    File home;

    @Test
    void licenceCheckRefusesAnUnknownKeyAndThePaneReportsIt() throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            InstallerContext ctx = new InstallerContext(Map.of());
            ctx.setVariable("zendeno.licenseKey", "ABCD-1234");
            InstalledFilesWrapper.initZendeNo();
            assertFalse(InstalledFilesWrapper.isLicenseValid(ctx));
            // The pane is built on the event thread. An assertion failing there reaches the test
            // wrapped by invokeAndWait.
            EventQueue.invokeAndWait(() -> {
                LicenseInfoPaneWrapper wrapper = new LicenseInfoPaneWrapper();
                wrapper.update();
                assertFalse(wrapper.check());
                Component status = Arrays.stream(wrapper.getComponent().getComponents())
                        .filter(c -> "status".equals(c.getName())).findFirst().orElseThrow();
                assertEquals("The licence key ABCD-1234 is not valid.", ((JLabel) status).getText());
            });
        } finally {
            // Restored in finally, so a failed assertion does not leave user.home redirected.
            System.setProperty("user.home", userHome);
        }
    }
}
