/*
 * Shows hypothesis cells in a table as a one-line text summary instead of their raw bytes. The
 * nested factory creates renderers, accepts() limits them to columns whose type is compatible with
 * HypothesisValue, and setValue turns each HypothesisValue into a summary string before handing it
 * to DefaultDataValueRenderer. Any value that is not a HypothesisValue is passed through
 * unchanged.
 */
package com.draralin.knime.type.hypothesis;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Renderer class for {@link HypothesisCell}.
 * 
 */
public class HypothesisValueRenderer extends DefaultDataValueRenderer {

    private static final long serialVersionUID = 6499098711638090721L;

    /** The human-readable description of the renderer. */
    private static final String DESCRIPTION = "Hypothesis Summary";

    /** The factory that creates instances of this class. */
    public static final class Factory extends AbstractDataValueRendererFactory {
        /** {@inheritDoc} */
        @Override
        public String getDescription() {
            return DESCRIPTION;
        }

        /** {@inheritDoc} */
        @Override
        public DataValueRenderer createRenderer(final DataColumnSpec colSpec) {
            // The column spec is not used, so every column gets an identical renderer.
            return new HypothesisValueRenderer(getDescription());
        }
    }

    /**
     * Constructor.
     * 
     * @param description A human-readable description of the renderer, will be shown to the user.
     */
    public HypothesisValueRenderer(final String description) {
        super(description);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        // The constant is returned even if the constructor was given a different description.
        return DESCRIPTION;
    }

    /** {@inheritDoc} */
    @Override
    public boolean accepts(DataColumnSpec spec) {
        return spec.getType().isCompatible(HypothesisValue.class);
    }

    /** {@inheritDoc} */
    @Override
    protected void setValue(final Object value) {
        Object newValue = value;
        if (value instanceof HypothesisValue) {
            final HypothesisValue cellValue = (HypothesisValue) value;
            // File-backed cells show their URL because no bytes are held in memory, and
            // byte-backed cells show the array length instead.
            if (cellValue.isSavedAsFile()) {
                newValue = "Hypothesis:" + cellValue.getName() + " File=" + cellValue.getFile();
            } else {
                // For example, a byte-backed cell named H1 holding 2048 bytes shows "Hypothesis:H1
                // Size=2048 bytes".
                newValue = "Hypothesis:" + cellValue.getName() + " Size=" + cellValue.getByteArray().length + " bytes";
            }
        }
        super.setValue(newValue);

        getPreferredSize();
    }
}
