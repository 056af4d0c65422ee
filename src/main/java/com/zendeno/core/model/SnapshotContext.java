/*
 * Gives a model access to the settings, class info, snapshot info, configuration and data of one
 * loaded snapshot; the interface itself holds no state.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.Settings;
import com.zendeno.core.comm.SnapshotData;
import com.zendeno.core.comm.commands.ClassInfo;
import com.zendeno.core.comm.commands.Configuration;
import com.zendeno.core.comm.commands.SnapshotInfo;

/**
 * Where a model's data comes from: a loaded snapshot.
 */
public interface SnapshotContext {
    Settings getSettings();

    ClassInfo getClassInfo();

    SnapshotInfo getSnapshotInfo();

    Configuration getConfiguration();

    SnapshotData getSnapshotData();
}
