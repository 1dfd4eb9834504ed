// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.renderer;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.table.TableCellRenderer;

import org.knime.core.data.DataColumnSpec;

/** Draws values of a column in tables. */
public interface DataValueRenderer extends TableCellRenderer {

    /** @return a short description (shown when choosing a renderer) */
    String getDescription();

    /** @return whether this renderer can draw the column's values */
    boolean accepts(DataColumnSpec spec);

    /** @return the component drawing the value */
    Component getRendererComponent(Object val);

    /** @return the preferred size of the component */
    Dimension getPreferredSize();
}
