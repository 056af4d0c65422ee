package com.zendeno.frontend.b.e.a;

import com.zendeno.a.d.Jre;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches directories for JREs: the subdirectories of each location that hold bin/java, with deep
 * also those up to three levels down (as in macOS's Contents/Home). Each JRE found runs once to tell
 * its version, data model and VM; one that cannot run here is left out.
 */
public class JreSearch {
    /**
     * Told of each location that the search looks into.
     */
    public interface Callback {
        void searchingIn(File dir);
    }

    private final Callback callback;
    private final String[] locations;
    private final boolean deep;
    private final List<Jre> found = new ArrayList<>();

    public JreSearch(Callback callback, String[] locations, boolean deep) {
        this.callback = callback;
        this.locations = locations;
        this.deep = deep;
    }

    public void run() {
        for (String location : locations) {
            File dir = new File(location);
            if (dir.isDirectory()) {
                callback.searchingIn(dir);
                // A deep search goes three levels down; otherwise only the direct subdirectories
                // are checked.
                search(dir, deep ? 3 : 1);
            }
        }
    }

    private void search(File dir, int depth) {
        // listFiles returns null when the directory cannot be read, and such a directory is
        // skipped.
        File[] children = dir.listFiles(File::isDirectory);
        if (children == null)
            return;
        // Sorting keeps the order of the JREs found the same from run to run.
        Arrays.sort(children);
        for (File child : children) {
            // A directory with a java launcher counts as a JRE and is not searched further.
            if (new File(child, "bin/java").isFile() || new File(child, "bin/java.exe").isFile())
                add(child);
            else if (depth > 1)
                search(child, depth - 1);
        }
    }

    private void add(File home) {
        try {
            // Canonical paths let a JRE reached through several locations or links count only
            // once.
            String path = home.getCanonicalPath();
            for (Jre jre : found) {
                if (jre.getPath().equals(path))
                    return;
            }
            // -XshowSettings writes to the error stream, so that stream is merged in to be read as
            // well.
            Process process = new ProcessBuilder(new File(path, "bin/java").getPath(), "-XshowSettings:properties", "-version")
                    .redirectErrorStream(true).start();
            Map<String, String> properties = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Only "key = value" lines are kept; other lines are skipped.
                    int equals = line.indexOf(" = ");
                    if (equals > 0)
                        properties.put(line.substring(0, equals).trim(), line.substring(equals + 3).trim());
                }
            }
            String version = properties.get("java.version");
            // A JRE counts only if it exits with 0 and reports java.version.
            if (process.waitFor() == 0 && version != null) {
                // A missing VM name becomes "null" and so counts as no server VM.
                found.add(new Jre(path, version, "64".equals(properties.get("sun.arch.data.model")),
                        String.valueOf(properties.get("java.vm.name")).contains("Server")));
            }
        } catch (IOException e) {
            // not a JRE that runs here
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; this JRE is then left out.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The JREs found.
     */
    public List<Jre> getFoundJres() {
        return found;
    }

    /**
     * The directory of the newest JRE found, "" if none was found.
     */
    public String getNewestJrePath() {
        Jre newest = findNewest(null, null);
        return newest == null ? "" : newest.getPath();
    }

    /**
     * The newest JRE found whose version is at least min and at most max (each compared in as many
     * numbers as it has, so that max 17 takes 17.0.2; null for no bound), or null.
     */
    public Jre findNewest(String min, String max) {
        Jre newest = null;
        for (Jre jre : found) {
            // The bounds compare only as many numbers as they have, so max "17" takes 17.0.2. The
            // newest is found over all numbers, with missing ones counted as 0: 17 and 17.0.0 tie,
            // and the first one found stays.
            if ((min == null || compare(jre.getVersionNumbers(), Jre.parseVersion(min), Jre.parseVersion(min).length) >= 0)
                    && (max == null || compare(jre.getVersionNumbers(), Jre.parseVersion(max), Jre.parseVersion(max).length) <= 0)
                    && (newest == null || compare(jre.getVersionNumbers(), newest.getVersionNumbers(), Integer.MAX_VALUE) > 0))
                newest = jre;
        }
        return newest;
    }

    private static int compare(int[] version, int[] other, int numbers) {
        // A version with fewer numbers is padded with 0.
        for (int k = 0; k < Math.min(numbers, Math.max(version.length, other.length)); k++) {
            int a = k < version.length ? version[k] : 0;
            int b = k < other.length ? other[k] : 0;
            if (a != b)
                return Integer.compare(a, b);
        }
        return 0;
    }
}
