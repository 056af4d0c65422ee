package com.zendeno.core.data.analysis;

/**
 * The options of a call tree view under which its nodes were removed.
 */
public class ViewOptions {
}
