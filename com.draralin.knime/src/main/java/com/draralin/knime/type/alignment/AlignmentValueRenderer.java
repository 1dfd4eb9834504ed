package com.draralin.knime.type.alignment;

import com.draralin.knime.util.MAEFileUtils;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Render for showing alignment data inside a knime table. The alignment data
 * will be represented by a text and optional information of
 * the number of alignments and sequences stored in the cell.
 * 
 */
public class AlignmentValueRenderer extends DefaultDataValueRenderer
{

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
	{
		// Used for context menu
		return "Alignment Summary";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean accepts(final DataColumnSpec spec)
	{
		// only alignment cell columns are supported
		return spec.getType().equals(AlignmentCell.TYPE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setValue(final Object value)
	{

		// Values that are not an AlignmentValue are passed through unchanged.
		Object newValue;
		if (value instanceof AlignmentValue)
		{
			final AlignmentValue cell = (AlignmentValue) value;
			// compute the alignment info of the cell
			MAEFileUtils.computeMaestroValueInfo(cell);
			// we got the alignment summary with the number of alignments
			if(cell.getNumberOfAlignments() > 1) {
			    // More than one alignment shows only the count, for example "#Alignments: 3".
			    newValue = "#Alignments: " + cell.getNumberOfAlignments();
			}
			else {
			    newValue = "Alignment: ";
			    // A count of 0, or -1 when not computed, leaves just "Alignment: ". Four sequences
			    // gives "Alignment:  #sequences: 4", with two spaces.
			    if(cell.getNumberOfSequences() > 0) {
			    	newValue+=" #sequences: " + cell.getNumberOfSequences();
			    }
			}
		}
		else
		{
			newValue = value;
		}

		super.setValue(newValue);
	}
}
