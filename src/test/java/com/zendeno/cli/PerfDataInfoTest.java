/*
 * Tests PerfDataInfo.refresh with java.io.tmpdir pointed at temporary directories, checking the
 * status, file count and path it reports for the current user's hsperfdata directory.
 */
package com.zendeno.cli;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PerfDataInfoTest {
    /**
     * Saved when the test object is created and restored after each test, because the tests change
     * this system property for the whole JVM.
     */
    private final String tmpDir = System.getProperty("java.io.tmpdir");

    @AfterEach
    void restoreTmpDir() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    void countsTheFilesOfAnExistingDirectory(@TempDir Path temp) throws Exception {
        // The directory name is hsperfdata_ plus the USER environment variable; it holds two
        // files, so the count is 2.
        Path perfData = Files.createDirectory(temp.resolve("hsperfdata_" + System.getenv("USER")));
        Files.createFile(perfData.resolve("123"));
        Files.createFile(perfData.resolve("456"));
        System.setProperty("java.io.tmpdir", temp.toString());
        PerfDataInfo info = new PerfDataInfo().refresh();
        assertEquals(PerfDataStatus.OK, info.getStatus());
        assertEquals(2, info.getFileCount());
        assertEquals(perfData.toString(), info.getDir());
    }

    @Test
    void tellsAMissingDirectoryFromAMissingParent(@TempDir Path temp) {
        // An existing tmpdir without the directory gives NO_DIRECTORY, while a tmpdir that does
        // not exist gives PARENT_NO_DIRECTORY.
        System.setProperty("java.io.tmpdir", temp.toString());
        assertEquals(PerfDataStatus.NO_DIRECTORY, new PerfDataInfo().refresh().getStatus());
        System.setProperty("java.io.tmpdir", temp + File.separator + "gone");
        assertEquals(PerfDataStatus.PARENT_NO_DIRECTORY, new PerfDataInfo().refresh().getStatus());
    }
}
