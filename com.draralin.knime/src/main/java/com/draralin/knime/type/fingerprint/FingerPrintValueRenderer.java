/*
 * Renders fingerprint columns by replacing each FingerPrintValue with a one-line text that gives
 * its byte length and precision, while any other value goes to the default renderer as it is. The
 * nested Factory builds these renderers, and every one of them reports the shared "Fingerprint"
 * description, whatever text was passed to the constructor.
 */
package com.draralin.knime.type.fingerprint;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * {@link DataValueRendererFactory}for {@link FingerPrintCell}.
 *
 */
public class FingerPrintValueRenderer extends DefaultDataValueRenderer {

	/**
	 * {@link DataValueRendererFactory}for {@link FingerPrintCell}.
	 */
	public static final class Factory extends AbstractDataValueRendererFactory {
		@Override
		public String getDescription() {
			return DESCRIPTION;
		}

		@Override
		public  DataValueRenderer createRenderer(final DataColumnSpec colSpec) {
			return new FingerPrintValueRenderer(getDescription());
		}
	}

	private static final String DESCRIPTION = "Fingerprint";

	/**
	 * @param description
	 *            a description
	 */
	public FingerPrintValueRenderer(final String description) {
		super(description);
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public boolean accepts(final DataColumnSpec colSpec) {
		// Only columns whose type equals FingerPrintCell.TYPE exactly are accepted.
		return colSpec.getType().equals(FingerPrintCell.TYPE);
	}

	@Override
	protected void setValue(final Object value) {
		Object newValue = value;
		if (value instanceof FingerPrintValue) {
			// The size is the raw byte length, and precision starts at 32 so that a missing
			// precision still yields a readable label.
			int size=0;
			int precision=32;
			FingerPrintValue cell = (FingerPrintValue) value;
			size = cell.getByteArray().length;
			// A precision of zero or less keeps the default, so a 128-byte cell with precision 0
			// shows "Fingerprint: size=128 bytes, precision=32 bit".
			if(cell.getPrecision()>0){
				precision = cell.getPrecision();
			}
			newValue = String.format("Fingerprint: size=%d bytes, precision=%d bit", size, precision);
		}
		// Values that are not fingerprints, including null, reach the default renderer unchanged.
		super.setValue(newValue);
		getPreferredSize();
	}
}
