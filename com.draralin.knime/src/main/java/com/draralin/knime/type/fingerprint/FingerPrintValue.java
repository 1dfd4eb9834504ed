package com.draralin.knime.type.fingerprint;

import com.draralin.knime.icons.IconProvider;

import java.util.Arrays;

import javax.swing.Icon;

import org.knime.core.data.ExtensibleUtilityFactory;
import org.knime.core.data.StringValue;

/**
 * Interface for cells to create a {@link DataValue} able to return an byte
 * array.
 *
 */
public interface FingerPrintValue extends StringValue {

	/**
	 * Factory for the utility class associated with {@link FingerPrintValue}.
	 */
	public static class FingerPrintUtilityFactory extends ExtensibleUtilityFactory {

		/**
		 * The icon is loaded once, when the factory class is initialized.
		 */
		private final static Icon ICON = IconProvider.getImageIcon("fingerprint.gif");

		/**
		 * Should be used only by the DataType class.
		 */
		protected FingerPrintUtilityFactory() {
			super(FingerPrintValue.class);
		}

		/** {@inheritDoc} */
		@Override
		public String getName() {
			return "Fingerprint";
		}

		/** {@inheritDoc} */
		@Override
		public Icon getIcon() {
			return ICON;
		}
	}

	/**
	 * Instance of a {@link FingerPrintUtilityFactory} to this type class.
	 */
	public static final FingerPrintUtilityFactory UTILITY = new FingerPrintUtilityFactory();

	/**
	 * @return the byte array represented by this value
	 */
	public byte[] getByteArray();


	/**
	 * Precision reported by the value. FingerPrintCell uses 32 unless told otherwise.
	 */
	public int getPrecision();

	/**
	 * Method to compare two FingerPrint values.
	 *
	 * @param v1
	 *            first value.
	 * @param v2
	 *            second value.
	 * @return true if the byte arrays and the precisions of both values are equal.
	 */
	public static boolean equalContent(final FingerPrintValue v1, final FingerPrintValue v2) {
		// Unlike FingerPrintCell.equalsDataCell, this also requires equal precision.
		if (Arrays.equals(v1.getByteArray(), v2.getByteArray()) && (v1.getPrecision()==v2.getPrecision())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This function returns a valid hashcode for FingerPrintValue
	 *
	 * @param fpv
	 *            the value to compute the hashcode for.
	 * @return the hashcode for the FingerPrintValue
	 */
	public static int hashCode(final FingerPrintValue fpv) {
		// The hash uses bytes only, so values that are equal under equalContent always share a
		// hash.
		return Arrays.hashCode(fpv.getByteArray());
	}

}
