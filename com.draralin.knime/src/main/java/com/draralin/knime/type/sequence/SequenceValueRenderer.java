/*
 * Summarizes a sequence cell as short text. It accepts only columns whose type is exactly
 * SequenceCell.TYPE. Before choosing a label, setValue recomputes the sequence info on every
 * render.
 */
package com.draralin.knime.type.sequence;

import com.draralin.knime.util.MAEFileUtils;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Renders the {@link SequenceValue}.
 */
public class SequenceValueRenderer extends DefaultDataValueRenderer {

    private static final long serialVersionUID = 3790994800177062269L;

    @Override
    public String getDescription() {
        return "Sequence Summary";
    }
 
    @Override
    public boolean accepts(final DataColumnSpec spec) {
        // Uses exact type equality rather than isCompatible, so other types that implement
        // SequenceValue are not accepted.
        return spec.getType().equals(SequenceCell.TYPE);
    }



    @Override
    protected void setValue(final Object value) {

        Object newValue;
        if (value instanceof SequenceValue) {
            final SequenceValue cell = (SequenceValue) value;
            MAEFileUtils.computeMaestroValueInfo(cell);
            // With several sequences, only the count is shown, for example "#Seqs: 3".
            if (cell.getNumberOfSeq() > 1) {
                newValue = "#Seqs: " + cell.getNumberOfSeq();
            }
            else {
                // The name defaults to "" in SequenceCell, so an unset name still prints "
                // Sequence: ".
                if (cell.getSeqName() != null) {
                    newValue = " Sequence: " + cell.getSeqName();
                }
                else {
                    newValue = " Sequence ";
                }
                // The length is appended only when it is positive, so the default -1 is left out.
                // For example, a name "A" and length 120 give " Sequence: A length: 120".
                if (cell.getSequenceLength() > 0)
                    newValue = newValue + " length: " + cell.getSequenceLength();
            }
        }
        else {
            newValue = value;
        }
        super.setValue(newValue);
        
    }

}
