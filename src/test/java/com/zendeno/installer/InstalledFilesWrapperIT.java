/*
 * Points user.home at a temporary directory for each test. The tests then check
 * InstalledFilesWrapper's JRE search, the VM options it picks from the machine's memory, and a
 * saved configuration read back through the g_2 accessors. The context limits Java versions to the
 * running JVM's feature version.
 */
package com.zendeno.installer;

import com.install4j.api.JVMSelector;
import com.install4j.api.SystemInfo;
import com.install4j.api.context.InstallerContext;
import com.zendeno.a.d.Jre;
import com.zendeno.a.g_2;
import com.zendeno.a.l;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class InstalledFilesWrapperIT {
    @TempDir
    File home;
    String userHome = System.getProperty("user.home");
    String feature = String.valueOf(Runtime.version().feature());
    /**
     * The minimum and maximum Java versions are both the running feature version, so only JDKs of
     * that version qualify.
     */
    InstallerContext ctx = new InstallerContext(Map.of("PREFERRED_MIN_JAVA_VERSION", feature, "MAX_JAVA_VERSION", feature));

    @BeforeEach
    void setHome() {
        // The configuration is read and written under this directory. resetHome restores the real
        // home after each test.
        System.setProperty("user.home", home.getPath());
    }

    @AfterEach
    void resetHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void searchFindsTheJdksOfThisMachineAndSetsTheVmOptionsByMemory() throws Exception {
        // 4608 << 20 bytes is 4608 MiB, or 4.5 GiB. On machines with less memory the test is
        // skipped.
        assumeTrue(SystemInfo.getPhysicalMemory() > 4608L << 20);
        InstalledFilesWrapper.initZendeNo();
        InstalledFilesWrapper.searchForJREs(ctx);
        List<Jre> jres = g_2.a().n().getJres();
        // The running JVM's canonical home must be among the JREs found.
        assertTrue(jres.contains(new Jre(new File(System.getProperty("java.home")).getCanonicalPath(), "", true, true)), jres::toString);
        // indexOf returns -1 when the preferred JVM is not in the list, and get then throws.
        Jre preferred = jres.get(jres.indexOf(new Jre(JVMSelector.getPreferredJVM(), "", true, true)));
        assertEquals(Runtime.version().feature(), preferred.getVersionNumbers()[0]);
        // a JDK after 9 refuses -d64
        assertArrayEquals(new String[] {"-server", "-Xmx1536m"}, (String[]) ctx.getVariable("zendeno.additionalVmOptions"));
    }

    @Test
    void savedConfigurationIsReadBackWithTheFoundJreInSessionsWithoutOne() throws Exception {
        File config = new File(home, ".zendeno/config.xml");
        config.getParentFile().mkdirs();
        // One session has an empty jre and the other has an explicit path.
        Files.writeString(config.toPath(), "<config><session name='Shop' jre=''/><session name='Own' jre='/opt/jre'/></config>");
        InstalledFilesWrapper.initZendeNo();
        InstalledFilesWrapper.searchForJREs(ctx);
        InstalledFilesWrapper.saveConfig(ctx);
        List<Jre> jres = new ArrayList<>(g_2.a().n().getJres());

        // Initializing again reads back the configuration saved above.
        InstalledFilesWrapper.initZendeNo();
        assertEquals(jres, g_2.a().n().getJres());
        List<l> sessions = g_2.a().k();
        // The session whose jre was empty now holds a JRE from the search, while the explicit path
        // is left as it was.
        assertTrue(jres.contains(new Jre(sessions.get(0).aW(), "", true, true)), sessions.get(0).aW());
        assertEquals("/opt/jre", sessions.get(1).aW());
    }
}
