/*
 * Shows glide grid columns as one line of text holding the grid file URL, the prefix and a
 * "zipped" marker for cells whose grid bytes are stored in the cell. The nested Factory creates
 * these renderers, each of which reports the "Glide Grid" description.
 */
package com.draralin.knime.type.glidegrid;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

public class GlideGridValueRenderer extends DefaultDataValueRenderer {
 /**
	 * {@link DataValueRendererFactory}for {@link GlideGridCell}.
	 */
	public static final class Factory extends AbstractDataValueRendererFactory {

		@Override
		public String getDescription() {
			return DESCRIPTION;
		}

		@Override
		public  DataValueRenderer createRenderer(final DataColumnSpec colSpec) {
			return new GlideGridValueRenderer(getDescription());
		}
	}

	private static final long serialVersionUID = -9143556469509344710L;

	private static final String DESCRIPTION = "Glide Grid";


	/**
	 * @param description
	 *            a description
	 */
	public GlideGridValueRenderer(final String description) {
		super(description);
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public boolean accepts(final DataColumnSpec colSpec) {
		// Only columns whose type equals GlideGridCell.TYPE exactly are accepted.
		return colSpec.getType().equals(GlideGridCell.TYPE);
	}
	
	@Override
	protected void setValue(final Object value) {
		Object newValue = value;
		if (value instanceof GlideGridValue) {
			GlideGridValue cell = (GlideGridValue) value;
			// A saved cell with prefix "rec" shows "Grid Location: '<url>' Prefix:'rec' zipped",
			// while an unsaved one ends with an empty marker.
			String zipped = cell.isSaved()?"zipped":"";
			newValue = String.format("Grid Location: '%s' Prefix:'%s' %s", cell.getGridFileUrl(), cell.getGridPrefix(),zipped);
		}
		// Values of any other type, including null, are passed to the default renderer untouched.
		super.setValue(newValue);
		getPreferredSize();
	}
}
