package com.draralin.knime.type.sequence;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Shows the sequence cell as its whole Maestro text, as it would be written to a file.
 */
public class SequenceValueFileRenderer extends DefaultDataValueRenderer {

    @Override
    public String getDescription() {
        return "Sequence File";
    }

    @Override
    public boolean accepts(final DataColumnSpec spec) {
        return spec.getType().equals(SequenceCell.TYPE);
    }

    @Override
    protected void setValue(final Object value) {
        super.setValue(value instanceof SequenceValue ? ((SequenceValue) value).getStringValue() : value);
    }
}
