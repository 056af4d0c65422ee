/*
 * Static steps called from an install4j installer. One step starts the frontend. Another copies
 * licence data from installer variables into the licence store and reports whether it passes. The
 * JRE step searches the disk, merges new JREs into the configuration and fills in tasks that have
 * no JRE. On platforms other than Windows and macOS it also picks a preferred JVM within the
 * compiler-variable version range. It then works out -d64, -server and -Xmx options and stores
 * them in an installer variable. The final step marks the configuration as installed and saves it.
 */
package com.zendeno.installer;

import com.welneria.framework.e.v;
import com.welneria.framework.g.PlatformSettings;
import com.install4j.api.JVMSelector;
import com.install4j.api.SystemInfo;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.zendeno.a.d.d;
import com.zendeno.a.d.Jre;
import com.zendeno.a.g_2;
import com.zendeno.a.i_2;
import com.zendeno.a.l;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.b.e.a.JreSearch;
import com.zendeno.frontend.b.e.a.JreLocations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class InstalledFilesWrapper {

    private static final String SEARCH_MESSAGE = "<html>Searching for JREs";
    
    /**
     * Installer variable that receives the collected VM options as a String array; it is set only
     * when at least one option was produced.
     */
    private static final String ADDITIONAL_VM_OPTIONS_KEY = "zendeno.additionalVmOptions";

    // maximum version for the JRE search
    private static final String MAX_VERSION_VARIABLE = "MAX_JAVA_VERSION";

    // preferred minimum version for the JRE search
    private static final String PREFERRED_MIN_VERSION_VARIABLE = "PREFERRED_MIN_JAVA_VERSION";

    // fallback minimum version when searching for JREs if no version with
    // PREFERRED_MIN_JAVA_VERSION can be found
    private static final String MIN_VERSION_VARIABLE = "MIN_JAVA_VERSION";

    public static void initZendeNo() {
        FrontendApplication.G();
    }

    public static boolean isLicenseValid(InstallerContext ctx) {
        final g_2 app = g_2.a();
        final i_2 licRep = app.m();

        final String licenseKey = (String) ctx.getVariable("zendeno.licenseKey");
        // Blank or missing keys are skipped; the name and company are applied only when a key is
        // present.
        if (licenseKey != null && licenseKey.trim().length() > 0) {
            licRep.c(licenseKey);
            final String licenseName = (String) ctx.getVariable("zendeno.licenseName");
            if (licenseName != null && licenseName.trim().length() > 0) licRep.a(licenseName);
            final String licenseCompany = (String) ctx.getVariable("zendeno.licenseCompany");
            if (licenseCompany != null && licenseCompany.trim().length() > 0) licRep.b(licenseCompany);
        }

        final boolean noKeyBlocks = licRep.a((String) null, (v) null, false) == -1;
        // The result is true only when the store's check returns -1.
        return noKeyBlocks;
    }

    public static void searchForJREs(InstallerContext ctx) {

        final g_2 app = g_2.a();
        final d config = app.n();

        // JREs already known to the configuration
        final List jres = config.getJres();

        final List vmOptions = new ArrayList();
        // Decides whether heap-size options are added; it is set when a 64-bit mode or JRE is
        // involved.
        boolean allowServer = false;
        // On platforms where neither PlatformSettings.isWindows() nor PlatformSettings.isMacOs()
        // holds, the search always runs; on the others it runs only when no JRE is configured yet.
        if (!PlatformSettings.isWindows() && !PlatformSettings.isMacOs() || jres.size() == 0) {
            final ProgressInterface callback = ctx.getProgressInterface();
            callback.setStatusMessage(SEARCH_MESSAGE + " ...");

            final JreSearch jreSearch = new JreSearch(new FileOnlySearchCallback(callback, ctx), JreLocations.COMMON_LOCATIONS, true);
            jreSearch.run();

            // A set of the configured JREs lets the loop skip entries equal to ones already
            // present.
            final Set known = new HashSet();
            known.addAll(jres);
            final List names = jreSearch.getFoundJres();
            for (final Iterator it = names.iterator(); it.hasNext();) {
                final Jre jre = (Jre) it.next();
                if (!known.contains(jre)) jres.add(jre);
            }

            final String detectedJREPath = jreSearch.getNewestJrePath();
            config.setDetectedJre(detectedJREPath);

            // set the detected JRE location where none is set yet
            final List allTasks = app.k();
            for (Iterator it = allTasks.iterator(); it.hasNext();) {
                l task = (l) it.next();
                // Only tasks with an empty JRE setting get the detected path; tasks that already
                // have one keep it.
                if (task.aW().equals("")) task.setJre(detectedJREPath);
            }

            // force 64 bit mode
            if (PlatformSettings.isSolaris()) {
                vmOptions.add("-d64");
                allowServer = true;
            }

            // try to find a preferred JRE within the configured version range
            if (!PlatformSettings.isWindows() && !PlatformSettings.isMacOs()) {
                final String upperVersionBound = ctx.getCompilerVariable(MAX_VERSION_VARIABLE);

                // The newest JRE between the preferred minimum and the maximum is tried first;
                // only if none exists is the range widened down to the fallback minimum.
                Jre foundJRE = jreSearch.findNewest(ctx.getCompilerVariable(PREFERRED_MIN_VERSION_VARIABLE), upperVersionBound);
                if (foundJRE == null) {
                    foundJRE = jreSearch.findNewest(ctx.getCompilerVariable(MIN_VERSION_VARIABLE), upperVersionBound);
                }
                if (foundJRE != null) {
                    // If PlatformSettings.isSolaris() is true, -d64 was already added above, so the
                    // found JRE's flags are not checked again, which avoids a duplicate option.
                    if (!PlatformSettings.isSolaris()) {
                        if (foundJRE.supportsD64()) {
                            vmOptions.add("-d64");
                            allowServer = true;
                        } else if (foundJRE.isServer()) {
                            vmOptions.add("-server");
                        }
                    }

                    // A 64-bit JRE enables the heap options even when neither flag was added.
                    if (foundJRE.is64Bit()) {
                        allowServer = true;
                    }

                    // The chosen JRE becomes install4j's preferred JVM.
                    JVMSelector.setPreferredJVM(foundJRE.getPath());
                }
            }
        }

        // a 64-bit JVM allows a larger heap
        if ((PlatformSettings.isWindows() || PlatformSettings.isMacOs()) && System.getProperty("sun.arch.data.model").equals("64")) allowServer = true;

        if (allowServer) {
            final long memory = SystemInfo.getPhysicalMemory();

            // 4608 MiB is 4.5 GiB and 2560 MiB is 2.5 GiB. So 8 GiB of memory gives -Xmx1536m, 3
            // GiB gives -Xmx1024m, and 2 GiB adds no heap option.
            if (memory > 4608L * 1024L * 1024L) vmOptions.add("-Xmx1536m");
            else if (memory > 2560L * 1024L * 1024L) vmOptions.add("-Xmx1024m");
        }

        if (!vmOptions.isEmpty()) {
            ctx.setVariable(ADDITIONAL_VM_OPTIONS_KEY, vmOptions.toArray(new String[vmOptions.size()]));
        }
    }

    public static void saveConfig(InstallerContext ctx) {
        final ProgressInterface callback = ctx.getProgressInterface();
        callback.setDetailMessage("");
        callback.setStatusMessage("Saving configuration ...");

        final g_2 app = g_2.a();
        final d config = app.n();
        // The installed flag is set before saving, and save errors are ignored so the installer
        // goes on.
        config.setInstalled(true);
        try {
            app.t();
        } catch (Exception e) {
            // ignore
        }
    }

}
