package com.zendeno.frontend.ui.view.table;

import com.zendeno.frontend.allocation.TreeRow;

/**
 * Makes the table rows of the elements that it stands for.
 */
public interface RowFactory<E> {
    /**
     * @return null if this factory makes no row for the element
     */
    TreeRow createRow(E element, TreeRow parent);
}
