package com.zendeno.core.comm;

import com.zendeno.core.comm.events.CommEventListener;
import com.zendeno.core.comm.files.SnapshotFiles;
import com.zendeno.core.config.LoadMode;
import com.zendeno.core.io.LoadOptions;
import com.zendeno.core.model.SnapshotModel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Opens snapshot files.
 */
public class SnapshotLoader {
    /**
     * Opens a snapshot file of the format and version of SnapshotFiles as a connection that
     * answers the listener; its load() reads the file. The format knows no flags, options, modes,
     * time zones, analysis or index directories yet, so those arguments are not used.
     *
     * @return null if the file has another format or version
     */
    public static SnapshotData load(CommEventListener listener, boolean isMigrated, File file, int flags,
                                    LoadOptions loadOptions, SnapshotModel model, File analysisDir, String timeZone,
                                    boolean readOnly, LoadMode loadMode, File indexDir) {
        // Only the first two ints are read, and the version is not read if the magic number
        // differs. A file shorter than 8 bytes throws, which gives null.
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            if (input.readInt() != SnapshotFiles.MAGIC || input.readInt() != SnapshotFiles.FORMAT_VERSION)
                return null;
        } catch (IOException e) {
            return null;
        }
        // This does not read the file further; load() opens it again from the start.
        return new SnapshotData(listener, file);
    }
}
