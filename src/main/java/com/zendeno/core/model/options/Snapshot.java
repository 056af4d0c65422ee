package com.zendeno.core.model.options;

import java.io.File;

/**
 * A snapshot that a view's data comes from.
 */
public interface Snapshot {
    File getFile();
}
