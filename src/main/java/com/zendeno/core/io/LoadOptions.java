package com.zendeno.core.io;

/**
 * Options for loading a snapshot. The snapshot format of the agent has none yet: every section is
 * read.
 */
public class LoadOptions {
}
