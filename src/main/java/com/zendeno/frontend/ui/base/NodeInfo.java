package com.zendeno.frontend.ui.base;

/**
 * What a view tells about one of its tree nodes beyond the node's text.
 */
public interface NodeInfo {
}
