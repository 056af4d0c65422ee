package com.zendeno.shared.notices;

/**
 * The notices that the user can turn off.
 */
public enum NoticeKey {
    /**
     * One key per notice, so turning one warning off leaves the other on.
     */
    RECORDED_OBJECTS_COMPARISON_WARNING,
    HEAPWALKER_OBJECTS_COMPARISON_WARNING
}
