/*
 * Renders each canvas model value as one line of text giving its name, type, factor count,
 * x-variables and byte size. The nested factory creates renderers with the fixed description, and
 * accepts admits only columns of the model cell type. setValue gathers the fields, builds the
 * summary and passes it to the default renderer.
 */
package com.draralin.knime.type.canvasmodelnew;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Renderer for the {@link CanvasModelCell}.
 *
 */
public class CanvasModelValueRenderer extends DefaultDataValueRenderer {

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
            return new CanvasModelValueRenderer(getDescription());
        }
    }

    private static final String DESCRIPTION = "Canvas Model";
    
    /**
     * Constructor.
     * 
     * @param description the description of the renderer
     */
    public CanvasModelValueRenderer(final String description) {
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
        return spec.getType().equals(CanvasModelCell.TYPE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setValue(final Object value) {
        String vars = "";
        // These defaults stay for values that are not models, so such a value shows an empty name
        // and type, factors=1 and its text length as size.
        int factors = 1;
        int size = 0;
        String name = "";
        String type = "";

        if (value instanceof CanvasModelValue) {
            final CanvasModelValue cell = (CanvasModelValue)value;
            size = cell.getByteArray().length;
            name = cell.getModelName();
            type = cell.getModelType();
            String[] v = cell.getXVariables();
            // A null or empty variable array leaves the list empty; otherwise the names are joined
            // with commas, e.g. {"logP","MW"} gives "logP,MW".
            if (v != null && v.length != 0) {
                vars = v[0];
                for (int i = 1; i < v.length; i++) {
                    vars += "," + v[i];
                }
            }
            factors = cell.getNumFactors();
        } else {
            Object newValue = value;
            // For other objects the size is the character length of their string form, not a byte
            // count of a serialized model.
            size = value.toString().length();
        }
        String f = "factors=";
        // For the BAYES model type the count is labelled as classes, e.g. "classes=2", rather than
        // factors.
        if (type.equals("BAYES")) {
            f = "classes=";
        }
        super.setValue(
                new StringBuilder("Canvas Model: name=").append(name).append(" type=").append(type).append(" ").append(f).append(factors).append(" x-variables: ").append(vars).append(" size=").append(size).append(" bytes").toString());
        getPreferredSize();
    }
}
