// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.renderer;

/** A renderer that draws its value itself: subclasses keep the value in setValue and paint it in paintComponent. */
public abstract class AbstractPainterDataValueRenderer extends DefaultDataValueRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    protected abstract void setValue(Object value);
}
