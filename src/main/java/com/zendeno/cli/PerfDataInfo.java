/*
 * Records where the current user's HotSpot performance data directory should be, whether it exists
 * and can be read, and how many entries it holds. refresh fills the fields from the filesystem.
 * writeAttributes stores them as four XML attributes, and the Element constructor reads the same
 * attribute names back.
 */
package com.zendeno.cli;

import com.zendeno.common.Environment;

import java.io.File;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

public class PerfDataInfo {
    public static final String DIR_ATTRIBUTE = "perfDataDir";
    public static final String TEMP_DIR_ATTRIBUTE = "perfDataTempDir";
    public static final String STATUS_ATTRIBUTE = "perfDataStatus";
    public static final String FILE_COUNT_ATTRIBUTE = "perfDataFileCount";

    private PerfDataStatus status = PerfDataStatus.UNKNOWN;
    private String tempDir;
    private String dir;
    private int fileCount;

    public PerfDataInfo() {
    }

    /**
     * DOM returns an empty string for a missing attribute, so an absent or non-numeric file count
     * becomes 0.
     */
    public PerfDataInfo(Element element) throws XMLStreamException {
        dir = element.getAttribute(DIR_ATTRIBUTE);
        tempDir = element.getAttribute(TEMP_DIR_ATTRIBUTE);
        status = PerfDataStatus.fromString(element.getAttribute(STATUS_ATTRIBUTE));
        try {
            fileCount = Integer.parseInt(element.getAttribute(FILE_COUNT_ATTRIBUTE));
        } catch (NumberFormatException e) {
            fileCount = 0;
        }
    }

    /**
     * Status starts as OK and is downgraded: NO_DIRECTORY when the path is not a directory,
     * PARENT_NO_DIRECTORY when its parent also exists but is not a directory, and NOT_ACCESSIBLE
     * when the directory cannot be listed. fileCount changes only when listing succeeds, so
     * otherwise it keeps its earlier value. Returns this so the call can be chained.
     */
    public PerfDataInfo refresh() {
        dir = defaultDirectory();
        tempDir = com.zendeno.attach.AttachUtil.getTempDir();
        File dirFile = new File(dir);
        status = PerfDataStatus.OK;
        if (!dirFile.isDirectory()) {
            status = PerfDataStatus.NO_DIRECTORY;
            if (dirFile.getParentFile() != null && !dirFile.getParentFile().isDirectory()) {
                status = PerfDataStatus.PARENT_NO_DIRECTORY;
            }
        } else {
            File[] files = dirFile.listFiles();
            if (files == null) {
                status = PerfDataStatus.NOT_ACCESSIBLE;
            } else {
                fileCount = files.length;
            }
        }
        return this;
    }

    public PerfDataStatus getStatus() {
        return status;
    }

    public String getTempDir() {
        return tempDir;
    }

    public String getDir() {
        return dir;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeAttribute(DIR_ATTRIBUTE, dir);
        writer.writeAttribute(TEMP_DIR_ATTRIBUTE, tempDir);
        writer.writeAttribute(STATUS_ATTRIBUTE, status.toString());
        writer.writeAttribute(FILE_COUNT_ATTRIBUTE, String.valueOf(fileCount));
    }

    /**
     * Joins the attach temp directory, a separator unless it already ends in one, and hsperfdata_
     * plus the user name from USERNAME on Windows or USER elsewhere. "/tmp" with user "dev" gives
     * "/tmp/hsperfdata_dev".
     */
    public static String defaultDirectory() {
        StringBuilder sb = new StringBuilder();
        String tmp = com.zendeno.attach.AttachUtil.getTempDir();
        sb.append(tmp);
        if (tmp != null && !tmp.endsWith("/") && !tmp.endsWith("\\")) {
            sb.append(File.separator);
        }
        sb.append("hsperfdata_");
        sb.append(System.getenv(Environment.CURRENT.isWindows() ? "USERNAME" : "USER"));
        return sb.toString();
    }
}
