package com.draralin.knime.type.fingerprint;

import com.draralin.knime.type.BinaryArrayCell;

import java.io.IOException;
import java.util.Arrays;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.BlobDataCell;

/**
 * {@link DataCell} implementation holding fingerprint as byte array.
 *
 */
public class FingerPrintCell extends BlobDataCell implements //
		FingerPrintValue, StringValue, BinaryArrayCell {
	/** Serializer. * */
	public static class FingerPrintSerializer implements DataCellSerializer<FingerPrintCell> {

		/**
		 * Save function for FingerPrintCell cell for serialization.
		 */
		public void serialize(FingerPrintCell cell, DataCellDataOutput output) throws IOException {
			// The layout is precision, then byte count, then that many bytes. deserialize reads
			// them back in exactly this order.
			output.writeInt(cell.getPrecision());
			byte[] data = cell.getByteArray();
			output.writeInt(data.length);
			for (int i = 0; i < data.length; i++)
				output.writeByte(data[i]);
		}

		/**
		 * Load function for FingerPrintCell cell for serialization.
		 */
		public FingerPrintCell deserialize(DataCellDataInput input) throws IOException {
			int precision = input.readInt();
			int length = input.readInt();
			// The array is sized from the stored length, so a negative value from the stream
			// throws NegativeArraySizeException here.
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++)
				data[i] = input.readByte();
            return new FingerPrintCell(precision, data);
		}
	}
	/** Basic data type of FingerPrintCell. */
	public static final DataType TYPE = DataType.getType(FingerPrintCell.class);
	/** Serial ID. * */
	private static final long serialVersionUID = 1092183723L;

	/** Field for holding value of this FingerPrintCell. */
	public final byte[] m_byteArray;
	/**
	 * 32 is the same default the one-argument constructor passes in.
	 */
	public int m_precision=32;
	/**
	 * Create new DataCell with a byte array. The byte array is not cloned thus
	 * changing its content may produce undefined results!
	 *
	 * @param byteArray
	 *            a byte array holding fingerprint values
	 */
	public FingerPrintCell(byte[] byteArray) {
		this(32, byteArray);
	}

	/**
	 * Create new DataCell with a byte array and precision. The byte
	 * array is not cloned thus changing its content may produce undefined results!
	 */
	public FingerPrintCell(int precision, byte[] byteArray) {
		// Precision is stored as given, with no range check.
		m_precision = precision;
		if (byteArray == null)
        {
            throw new NullPointerException("Byte array can't be null.");
        }
        m_byteArray = byteArray;
	}
	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		// Only byte content is compared, so cells with equal bytes but different precision are
		// equal here. This matches hashCode.
		return Arrays.equals(m_byteArray, ((FingerPrintValue)dc).getByteArray());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// The hash covers the bytes only, in line with equalsDataCell.
		return Arrays.hashCode(m_byteArray);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getStringValue();
	}

	@Override
	public String getStringValue() {
		// Bytes are decoded with the platform default charset.
		return new String(m_byteArray);
	}

	@Override
	public byte[] getByteArray() {
		// This returns the internal array, not a copy, so callers that change it change this cell.
		return m_byteArray;
	}

	@Override
	public int getPrecision() {
		return m_precision;
	}
}
