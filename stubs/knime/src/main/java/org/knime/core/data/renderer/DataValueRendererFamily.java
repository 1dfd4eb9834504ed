// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.renderer;

/** Several renderers for one column; it draws with the first of them. */
public interface DataValueRendererFamily extends DataValueRenderer {
}
