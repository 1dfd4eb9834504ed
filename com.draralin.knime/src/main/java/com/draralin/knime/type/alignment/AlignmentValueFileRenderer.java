package com.draralin.knime.type.alignment;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Shows the alignment cell as its whole Maestro text, as it would be written to a file.
 */
public class AlignmentValueFileRenderer extends DefaultDataValueRenderer
{

	@Override
	public String getDescription()
	{
		return "Alignment File";
	}

	@Override
	public boolean accepts(final DataColumnSpec spec)
	{
		return spec.getType().equals(AlignmentCell.TYPE);
	}

	@Override
	protected void setValue(final Object value)
	{
		super.setValue(value instanceof AlignmentValue ? ((AlignmentValue) value).getStringValue() : value);
	}
}
