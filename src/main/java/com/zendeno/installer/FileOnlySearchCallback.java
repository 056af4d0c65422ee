package com.zendeno.installer;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.zendeno.frontend.b.e.a.JreSearch;

import java.io.File;

/**
 * Shows the directory that the JRE search looks into as the installer's detail message. The search
 * looks at files only, so it needs nothing else of the installer.
 */
public class FileOnlySearchCallback implements JreSearch.Callback {
    private final ProgressInterface progress;

    public FileOnlySearchCallback(ProgressInterface progress, InstallerContext context) {
        this.progress = progress;
    }

    public void searchingIn(File dir) {
        // Shows the full path, once for each directory the search enters.
        progress.setDetailMessage(dir.getPath());
    }
}
