/*
 * Shows surface cells in table views as a short text summary instead of their data. The nested
 * Factory creates a renderer carrying its description, and accepts limits use to columns whose
 * type is compatible with SurfaceValue.
 */
package com.draralin.knime.type.surface;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

public class SurfaceValueRenderer extends DefaultDataValueRenderer {

	private static final long serialVersionUID = -4595255417690119108L;

	private static final String DESCRIPTION = "Surface Summary";

	public static final class Factory extends AbstractDataValueRendererFactory {
		@Override
		public String getDescription() {
			return DESCRIPTION;
		}

		@Override
		public DataValueRenderer createRenderer(final DataColumnSpec colSpec) {
			return new SurfaceValueRenderer(getDescription());
		}
	}

	/**
	 * @param description Description used in the dialog.
	 */
	public SurfaceValueRenderer(final String description) {
		super(description);
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public boolean accepts(final DataColumnSpec colSpec) {
		// Compatibility covers any column type that implements SurfaceValue, not only
		// SurfaceCell's own type.
		return colSpec.getType().isCompatible(SurfaceValue.class);
	}

	@Override
	protected void setValue(Object value) {
		Object newValue = value;
		// Values that are not surfaces pass through unchanged; a byte-backed cell holding 2048
		// bytes is shown as "Surface: size=2048 bytes".
		if (value instanceof SurfaceValue) {
			SurfaceValue cellValue = (SurfaceValue)value;
			if (cellValue.isSavedAsFile()) {
				newValue ="Surface: file=" + cellValue.getFile().toString();
			} else {
				newValue ="Surface: size=" + cellValue.getByteArray().length + " bytes";				
			}
		}
		super.setValue(newValue);
		getPreferredSize();
	}
}
