// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.renderer;

/** Base of renderer factories: the id is the class name. */
public abstract class AbstractDataValueRendererFactory implements DataValueRendererFactory {
    @Override
    public String getId() {
        return getClass().getName();
    }
}
