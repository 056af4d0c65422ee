package com.zendeno.frontend.view.calltree.common;

import com.zendeno.frontend.hidden.HiddenNodeWrapper;

import java.util.List;

/**
 * A view that hides elements of its tree and can show them again.
 */
public interface HiddenElementsView {
    List<HiddenNodeWrapper> getHiddenElements();

    /**
     * Shows the given hidden elements in the tree again.
     */
    void showElements(List<HiddenNodeWrapper> elements);
}
