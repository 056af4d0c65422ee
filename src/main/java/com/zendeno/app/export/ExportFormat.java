package com.zendeno.app.export;

/**
 * The formats that views export their data in.
 */
public enum ExportFormat {
    CSV("csv"),
    HTML("html"),
    XML("xml");

    /**
     * The file name extension without the leading dot, for example "csv".
     */
    private final String extension;

    ExportFormat(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
