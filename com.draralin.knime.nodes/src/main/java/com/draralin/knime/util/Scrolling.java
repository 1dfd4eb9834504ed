package com.draralin.knime.util;

import java.awt.Rectangle;

import javax.swing.JList;

/**
 * Scrolling helpers for Swing lists.
 */
public class Scrolling {

    /**
     * Scrolls the list's viewport so that the cell at index is shown; an index outside the list
     * is ignored.
     */
    public static void ensureIndexIsVisible(final JList list, final int index) {
        if (index < 0 || index >= list.getModel().getSize()) {
            return;
        }
        Rectangle cell = list.getCellBounds(index, index);
        if (cell != null) {
            list.scrollRectToVisible(cell);
        }
    }
}
