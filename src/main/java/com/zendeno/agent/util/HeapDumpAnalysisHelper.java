/*
 * Finds and removes heap dump analysis data stored beside a snapshot file. That data is either a
 * directory at the snapshot path plus ".analysis" or a sibling archive at that path plus ".tar" or
 * ".tar.gz". hasAnalysis reports whether either form exists, and deleteAnalysis removes them.
 * emptyDirectory and deleteDirectory call each other to delete a tree depth-first.
 */
package com.zendeno.agent.util;

import java.io.File;

public class HeapDumpAnalysisHelper {

    public static final String MAIN_FILE_NAME = "main.dat";
    public static final String CHECK_FILE_NAME = "check.dat";
    
    public static final String TAR_SUFFIX = ".tar";
    public static final String GZ_SUFFIX = ".gz";
    public static final String ANALYSIS_SUFFIX = ".analysis";
    
    public static final String INSTANCES_NAME = "jpinstls";
    public static final String MAP_NAME = "map.dat";
    public static final String OUTGOING_NAME = "outgoing.dat";

    /**
     * A null snapshot is ignored. For /x/s.snap the candidates are /x/s.snap.analysis,
     * /x/s.snap.analysis.tar and /x/s.snap.analysis.tar.gz. The directory is removed only if it
     * has a jpinstls subdirectory, while each archive is deleted independently whenever it exists.
     */
    public static void deleteAnalysis(File snapshot) {
        if (snapshot == null)
            return;
        File analysisTempDir = new File(snapshot.getAbsolutePath() + ANALYSIS_SUFFIX);
        if (analysisTempDir.isDirectory()) {
            File instancesDir = new File(analysisTempDir, INSTANCES_NAME);
            if (instancesDir.isDirectory()) {
                deleteDirectory(analysisTempDir);
            }
        }
        File tarballFile = new File(analysisTempDir.getAbsolutePath() + TAR_SUFFIX );
        if (tarballFile.isFile()) {
            tarballFile.delete();
        }
        File gzipFile = new File(tarballFile.getAbsolutePath() + GZ_SUFFIX);
        if (gzipFile.isFile()) {
            gzipFile.delete();
        }
    }

    /**
     * @return true if heap dump analysis data exists for the snapshot.
     */
    public static boolean hasAnalysis(File snapshot) {
        // The directory counts only if it contains both main.dat and check.dat. Otherwise the
        // result depends on either archive file existing. Unlike deleteAnalysis, there is no null
        // check.
        File analysisTempDir = new File(snapshot.getAbsolutePath() + ANALYSIS_SUFFIX);
        if (analysisTempDir.isDirectory()) {
            File checkFile = new File(analysisTempDir, MAIN_FILE_NAME);
            if (checkFile.exists()) {
                checkFile = new File(analysisTempDir, CHECK_FILE_NAME);
                if (checkFile.exists()) {
                    return true;
                }
            }
        }
        File tarballFile = new File(analysisTempDir.getAbsolutePath() + TAR_SUFFIX);
        return tarballFile.isFile() ||
               (new File(tarballFile.getAbsolutePath() + GZ_SUFFIX)).isFile();
    }

    public static void emptyDirectory(File emptyDir) {
        // listFiles returns null when the path is not a directory or cannot be read, and then
        // nothing is deleted.
        File[] listFiles = emptyDir.listFiles();
        if (listFiles == null) {
            return;
        }
        for (int i = 0; i < listFiles.length; i++) {
            File file = listFiles[i];
            // Subdirectories are emptied recursively before removal. Every delete result is
            // ignored, so files that cannot be deleted remain.
            if (file.isDirectory()) {
                deleteDirectory(file);
                file.delete();
            } else {
                file.delete();
            }
        }
    }

    /**
     * Returns only the outcome of deleting the directory itself, which is false if any content
     * survived emptyDirectory.
     */
    public static boolean deleteDirectory(File toDelete) {
        emptyDirectory(toDelete);
        boolean result = toDelete.delete();
        return result;
    }

}
