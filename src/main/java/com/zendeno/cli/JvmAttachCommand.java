/*
 * Finds running JVMs and lets the user choose one to attach to, for command-line tools built on
 * CommandLineApp. listJvms converts each discovered descriptor into a JvmInfo, dropping failed
 * conversions and duplicate ids. selectJvm sorts them by numeric id, optionally adds Windows
 * service JVMs, and filters by profiling state or a requested PID. It then picks the JVM
 * automatically or asks through the console. On Linux-like systems findDifferentUser inspects the
 * hsperfdata_ directories under the attach temp directory to tell when a JVM belongs to another
 * account, so the tool can suggest rerunning with sudo.
 */
package com.zendeno.cli;

import com.welneria.framework.text.TextUtil;
import com.zendeno.attach.AttachUtil;
import com.zendeno.attach.AttachUtil.AttachException;
import com.zendeno.attach.JvmInfo;
import com.zendeno.attach.MessageSink;
import com.zendeno.attach.ServiceHelper;
import com.zendeno.attach.proxy.attach.JvmDescriptor;
import com.zendeno.attach.proxy.attach.provider.JvmListProvider;
import com.zendeno.cli.console.CliException;
import com.zendeno.cli.console.Console;
import com.zendeno.common.Environment;
import com.zendeno.common.ProfilerSetup;
import com.zendeno.elevation.ElevationDenied;
import com.zendeno.elevation.ElevationFailure;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A command that needs to attach to a JVM.
 */
public abstract class JvmAttachCommand extends CommandLineApp implements MessageSink {
    /**
     * True only when the system property zendeno.debugAttach is "true", ignoring case. It enables
     * the extra diagnostics and stack traces printed during discovery.
     */
    protected static final boolean debugAttach = Boolean.getBoolean("zendeno.debugAttach");

    protected Console log = Console.getInstance();

    /**
     * An empty argument list is valid because selectJvm can find the target interactively.
     */
    @Override
    protected boolean allowsNoArgs() {
        return true;
    }

    @Override
    public void logMessage(String message) {
        log.printLine((Object) message);
    }

    /**
     * Lets the user pick one of the running JVMs that match the filter. On Windows, the user
     * may also include JVMs running as a service. If a PID is given, only that JVM is considered.
     * @param filter filter the choices by profiling status
     * @param targetPid the PID of the requested JVM or {@code null}
     * @return the JVM the user selected, or {@code null} if none was found
     */
    protected JvmInfo selectJvm(JvmFilter filter, Integer targetPid) throws CliException {
        List<JvmInfo> allJvms = listJvms();
        // Orders JVMs by id as an integer, with non-numeric ids counting as 0 and ties broken by
        // string order. So "abc", "7", "12" sort as "abc", "7", "12" rather than the textual "12",
        // "7", "abc".
        Collections.sort(allJvms, new Comparator() {
            public int compareJvms(JvmInfo o1, JvmInfo o2) {
                String id1 = o1.getId();
                String id2 = o2.getId();

                int iId1 = parseOrZero(id1);
                int iId2 = parseOrZero(id2);
                int diff = iId1 - iId2;
                if (diff != 0) {
                    return diff;
                }

                return id1.compareTo(id2);
            }

            private int parseOrZero(String s) {
                try {
                    return Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareJvms((JvmInfo) o1, (JvmInfo) o2);
            }
        });

        // The service search is offered only on Windows and only when no PID was given, with a
        // default answer of no. An ElevationFailure is dropped silently, while a denied elevation
        // or an I/O failure is reported and discovery continues with the JVMs already found.
        if (targetPid == null) {
            if (Environment.CURRENT.isWindows() && log.askYesNo("Do you want to search for JVMs running as service?", false)) {
                try {
                    try {
                        ServiceHelper.addServiceJvms(allJvms);
                    } catch (ElevationFailure ef) {
                        // ignore
                    } catch (ElevationDenied ed) {
                        log.printLine((Object) "Error connecting to service helper. You would have to run this tool as Administrator.");
                    }
                } catch (IOException ioe) {
                    log.printLine((Object) "Error connecting to service helper");
                    if (debugAttach) {
                        log.printLine((Object) "Exception: ");
                        ioe.printStackTrace(System.out);
                    }
                }
            }
        }

        List<JvmInfo> filteredJvms = new ArrayList<JvmInfo>();
        List<String> filteredLabels = new ArrayList<String>();

        for (JvmInfo info : allJvms) {
            if (matchesFilter(info, filter, targetPid)) {
                filteredJvms.add(info);
                // Descriptions are wrapped to 70 columns so each choice in the selection menu
                // stays readable.
                String label = TextUtil.wrap(info.getDescription(), 70);
                filteredLabels.add(label);
            }
        }

        int numProcessChoices = filteredLabels.size();
        // With no match the program ends with status 0; the null return is reached only when exit
        // returns, for example in an override.
        if (numProcessChoices == 0) {
            if (targetPid == null) {
                // The label carries its own trailing space, so PROFILED gives "No profiled JVMs
                // found." and ALL gives "No JVMs found."
                log.printLine((Object) ("No " + filter.getLabel() + "JVMs found."));
            } else {
                log.printLine((Object) ("No JVM with PID " + targetPid + " found that is running as the same user."));
            }
            if (!Environment.CURRENT.isWindows()) {
                log.printEmptyLine();
                log.printLine((Object) "If the target JVM is running as a different user, restart as ");
                log.printLine((Object) ("    sudo -u [user] " + getCommandName()));
            }
            exitNormally();
            return null;
        } else if (numProcessChoices == 1) {
            log.printLine((Object) ("Connecting to " + filteredLabels.get(0) + " ..."));
            return filteredJvms.get(0);
        } else {
            // A result of -1 means the user chose nothing, which ends the program normally.
            int selectedIndex = log.selectOption("Select a JVM:", filteredLabels.toArray(new String[numProcessChoices]), null, -1, true, true);
            if (selectedIndex == -1) {
                log.printLine((Object) "No JVM selected.");
                exitNormally();
            }
            return filteredJvms.get(selectedIndex);
        }
    }

    /**
     * Without a PID, a JVM must pass the filter and not be marked as excluded from the list. With
     * a PID, only the JVM whose id equals the PID's decimal string matches, and the exclusion flag
     * is not checked. If that JVM fails the filter, the program reports it and exits, since no
     * other JVM could be chosen instead.
     */
    private boolean matchesFilter(JvmInfo info, JvmFilter filter, Integer targetPid) {
        if (targetPid == null) {
            return filter.accepts(info) && !info.isExcludedFromList();
        } else {
            if (info.getId().equals(targetPid.toString())) {
                if (filter.accepts(info)) {
                    return true;
                } else {
                    // trim drops the label's trailing space, giving e.g. "is not profiled.". ALL
                    // never reaches here because it accepts every JVM.
                    log.printLine((Object) ("The JVM with PID " + targetPid + " is not " + filter.getLabel().trim() + "."));
                    exitNormally();
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * A descriptor whose conversion throws IOException is skipped, and the exception is shown only
     * in debug mode.
     */
    protected List<JvmInfo> listJvms() {
        List<JvmDescriptor> descriptors = JvmListProvider.getStatic().list();

        List<JvmInfo> res = new ArrayList<JvmInfo>();
        Set<String> processedIds = new HashSet<String>();

        for (JvmDescriptor desc : descriptors) {
            try {
                if (debugAttach) {
                    log.printLine((Object) ("Checking " + desc.id() + " " + desc.displayName()));
                }

                JvmInfo info = JvmInfo.fromDescriptor(desc);
                addIfUnique(res, processedIds, info);
            } catch (IOException e) {
                if (debugAttach) {
                    log.printLine((Object) "Exception: ");
                    e.printStackTrace(System.out);
                }
            }
        }
        return res;
    }

    /**
     * The first JvmInfo seen for an id wins. Later ones with the same id are dropped, so the kept
     * entries stay in descriptor order.
     */
    private void addIfUnique(List<JvmInfo> res, Set<String> processedIds, JvmInfo info) {
        if (debugAttach) {
            log.printLine((Object) ("Profiled: " + info.isProfiled()));
            log.printLine((Object) ("Offline: " + info.isOffline()));
            log.printLine((Object) ("Connected: " + info.isConnected()));
            log.printLine((Object) ("Port: " + info.getPort()));
        }

        String jvmId = info.getId();
        if (processedIds.contains(jvmId)) {
            if (debugAttach) {
                log.printLine((Object) ("Skip " + jvmId + " because it was already processed"));
            }
        } else {
            processedIds.add(jvmId);
            res.add(info);
        }
    }

    /**
     * Does nothing for a null JVM, which selectJvm can return, so its result can be passed in
     * directly.
     */
    protected void warnIfDifferentUser(JvmInfo info) {
        if (info != null) {
            String anotherUser = findDifferentUser(info.getId());
            if (anotherUser != null) {
                log.printLine((Object) "The JVM you are trying to attach to is running with a different user account.");
                log.printLine((Object) "Please run this tool with");
                log.printLine((Object) ("    sudo -u " + anotherUser + " " + getCommandName()));
            }
        }
    }

    /**
     * Returns the owner of the JVM with this PID when that owner differs from the USER environment
     * variable. It returns null on Windows or macOS, when the temp directory is unknown or cannot
     * be listed, or when no perf data directory holds an entry for the PID. The scan stops at the
     * first hsperfdata_ directory that holds the PID.
     */
    public static String findDifferentUser(String pid) {
        if (!Environment.CURRENT.isWindows() && !Environment.CURRENT.isMacOs()) {
            String tempDir = AttachUtil.getTempDir();
            if (tempDir != null) {
                File dir = new File(tempDir);
                File[] contents = dir.listFiles();
                if (contents != null) {
                    for (File file : contents) {
                        if (file.isDirectory() && file.getName().startsWith("hsperfdata_")) {
                            // the user name is the suffix of the perf data directory that holds the PID
                            if (hasEntryNamed(pid, file)) {
                                String perfUser = file.getName().substring("hsperfdata_".length());
                                // If USER is unset the comparison fails, so any owner found is
                                // reported as different.
                                if (perfUser.equals(System.getenv("USER"))) {
                                    return null;
                                }
                                return perfUser;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * listFiles yields null for a directory it cannot read, which counts as having no such entry.
     */
    private static boolean hasEntryNamed(String name, File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected void failWith(Throwable t) {
        t.printStackTrace();
        exit(1);
    }

    protected void exitNormally() {
        exit(0);
    }

    @Override
    protected void exit(int status) {
        System.exit(status);
    }

    /**
     * Failures are printed to standard error and not rethrown, so the command goes on without
     * attach support. If AttachUtil.initialize throws, ProfilerSetup.initialize is not reached.
     */
    protected void initAttachSupport() {
        try {
            AttachUtil.initialize();
            ProfilerSetup.initialize();
        } catch (AttachException ex) {
            System.err.println(ex.getTitle());
            System.err.println(ex.getMessage());
        }
    }

    protected abstract String getCommandName();

    /**
     * Labels end with a space, or are empty for ALL, so they can be placed directly before "JVMs"
     * in messages.
     */
    public static enum JvmFilter {
        PROFILED("profiled "),
        UNPROFILED("unprofiled "),
        ALL("");

        private String label;

        private JvmFilter(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public boolean accepts(JvmInfo info) {
            boolean profiled = info.isProfiled();
            return (this == PROFILED && profiled)
                || (this == UNPROFILED && !profiled)
                || this == ALL;
        }
    }
}
