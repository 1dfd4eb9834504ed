/*
 * Turns each canvas matrix value into a one-line text summary for table display instead of its raw
 * bytes. The nested factory builds renderers labelled with the shared description, and accepts
 * limits them to columns of the matrix cell type. setValue picks the text by storage mode and
 * passes it to the default renderer; any other object passes through unchanged.
 */
package com.draralin.knime.type.canvasmatrix;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Renderer for the {@link CanvasMatrixCell}.
 *
 */
public class CanvasMatrixValueRenderer extends DefaultDataValueRenderer {

    /**
     * Factory.
     */
    public static final class Factory extends AbstractDataValueRendererFactory {

        /**
         * {@inheritDoc}
         */
        @Override
        public String getDescription() {
            return DESCRIPTION;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DataValueRenderer createRenderer(final DataColumnSpec colSpec) {
            // The column spec is not consulted; every renderer gets the same fixed description.
            return new CanvasMatrixValueRenderer(getDescription());
        }
    }

    private static final long serialVersionUID = -3502552435279108153L;

    private static final String DESCRIPTION = "Canvas Matrix";

    /**
     * Constructor.
     * 
     * @param description the description of the renderer
     */
    public CanvasMatrixValueRenderer(final String description) {
        super(description);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts(final DataColumnSpec spec) {
        // Only a column whose type equals the matrix cell type is accepted.
        return spec.getType().equals(CanvasMatrixCell.TYPE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setValue(final Object value) {
        Object newValue = value;
        if (value instanceof CanvasMatrixValue) {
            final CanvasMatrixValue cellValue = (CanvasMatrixValue)value;

            // A file-backed cell keeps an empty byte array, so its size would read 0; the file
            // name is shown instead, e.g. "CanvasMatrix: file=m.bin".
            if (cellValue.isSavedAsFile()) {
                newValue = new StringBuilder("CanvasMatrix: file=").append(cellValue.getFileName()).toString();
            } else {
                // A 1024-byte in-memory matrix renders as "CanvasMatrix: size=1024 bytes".
                newValue = new StringBuilder("CanvasMatrix: size=").append(cellValue.getByteArray().length).append(" bytes").toString();
            }
        }
        super.setValue(newValue);
        getPreferredSize();
    }
}
