/*
 * A blob cell holding alignment text as its string value, together with counts of alignments and
 * sequences. The constructor stores the text and then hands the cell to
 * MAEFileUtils.computeMaestroValueInfo, and AlignmentValueRenderer calls that method again before
 * it reads the counts. Only the text is serialized, so the counts are not written to the stream.
 */
package com.draralin.knime.type.alignment;

import com.draralin.knime.util.MAEFileUtils;

import java.io.IOException;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.BlobDataCell;

/**
 * A DataCell which wraps a set of sequence alignments
 * 
 *
 */
public class AlignmentCell extends BlobDataCell implements AlignmentValue, StringValue
{

	private final String m_alignString;

	/**
	 * Helper class for serializing sequence alignments
	 *
	 */
	public static class AlignmentSerializer implements DataCellSerializer<AlignmentCell>
	{
		public void serialize(AlignmentCell cell, DataCellDataOutput output) throws IOException
		{
			// writeUTF uses modified UTF-8 with a 65535-byte limit on the encoded length; longer
			// text throws UTFDataFormatException.
			output.writeUTF(cell.getStringValue());
		}

		public AlignmentCell deserialize(DataCellDataInput input) throws IOException
		{
			String sCell = input.readUTF();
			// Rebuilding through the constructor reruns the count computation, because the stream
			// holds only the text.
			return new AlignmentCell(sCell);
		}

	};

	/**
	 * -1 means no count has been set yet; alignment_info_set is a separate flag changed only
	 * through its setter.
	 */
	private int m_number_of_alignments = -1;
	private int m_number_of_sequences = -1;
	private boolean alignment_info_set = false;

	/**
	 * {@inheritDoc}
	 */
	public int getNumberOfAlignments() {
	    return m_number_of_alignments;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getNumberOfSequences() {
	    return m_number_of_sequences;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAlignmentInfoSet() {
	        return alignment_info_set;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNumberOfAlignments(int numAlignments) {
	    this.m_number_of_alignments = numAlignments;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNumberOfSequences(int numSequences) {
	    this.m_number_of_sequences = numSequences;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAlignmentInfoSet(boolean isInfoSet) {
	    this.alignment_info_set = isInfoSet;
	}

	/**
	 * Get the {@link org.knime.core.data.DataType} for Alignment (in this version
	 * Maestro format) cells.
	 */
	public static final DataType TYPE = DataType.getType(AlignmentCell.class);

	private static final long serialVersionUID = 1239134891L;

	/**
	 * @param inString
	 */
	public AlignmentCell(String inString)
	{
		if (inString == null)
		{
			// Rejecting null here means equals, hashCode and getStringValue never see null text.
			throw new NullPointerException("String value can't be null.");
		}
		this.m_alignString = inString;
		MAEFileUtils.computeMaestroValueInfo(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean equalsDataCell(DataCell dc)
	{
		// Only the text is compared and the counts are ignored, which keeps equality in step with
		// hashCode.
		return m_alignString.equals(((AlignmentCell) dc).m_alignString);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return m_alignString.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getStringValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getStringValue()
	{
		return m_alignString;
	}

}
