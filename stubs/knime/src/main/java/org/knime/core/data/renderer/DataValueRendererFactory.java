// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.renderer;

import org.knime.core.data.DataColumnSpec;

/** Makes renderers; registered per value class in plugin.xml. */
public interface DataValueRendererFactory {

    /** @return the description of the renderers made */
    String getDescription();

    /** @return a new renderer for the column */
    DataValueRenderer createRenderer(DataColumnSpec colSpec);

    /** @return a unique id (the class name) */
    String getId();
}
