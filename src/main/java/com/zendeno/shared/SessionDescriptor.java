package com.zendeno.shared;

import java.io.File;

/**
 * The session that data comes from: its snapshot file.
 */
public record SessionDescriptor(File file) {
}
