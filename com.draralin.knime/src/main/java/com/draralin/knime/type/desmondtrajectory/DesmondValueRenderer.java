/*
 * Shows each trajectory value in a table as a one-line summary. The nested factory makes renderers
 * with the fixed description, accepts checks that the column type is compatible with DesmondValue,
 * and setValue builds the text from the value's directory, name and frame count before passing it
 * to the default renderer.
 */
package com.draralin.knime.type.desmondtrajectory;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * KNIME <code>Renderer</code> to show DesmondCell informations.
 * 
 */
public class DesmondValueRenderer extends DefaultDataValueRenderer {

    private static final long serialVersionUID = 1297364328657973868L;

    private static final String DESCRIPTION = "Trajectory Summary";

    /** Factory for DesmondValueRenderer. */
    public static final class Factory extends AbstractDataValueRendererFactory {

        /** {@inheritDoc} */
        @Override
        public String getDescription() {
            return DESCRIPTION;
        }

        /** {@inheritDoc} */
        @Override
        public DataValueRenderer createRenderer(final DataColumnSpec colSpec) {
            // Each call makes a new renderer carrying the factory's description.
            return new DesmondValueRenderer(getDescription());
        }
    }

    public DesmondValueRenderer(final String description) {
        super(description);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /** {@inheritDoc} */
    @Override
    public boolean accepts(final DataColumnSpec spec) {
        return spec.getType().isCompatible(DesmondValue.class);
    }

    /**
     * Set the String value of this DesmondCell.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void setValue(final Object value) {
        // The toString text stays for values that are not DesmondValue and for trajectories whose
        // directory is null or empty.
        String newValue = value.toString();
        if (value instanceof DesmondValue) {
            DesmondValue cell = (DesmondValue)value;
            String location = cell.getDirectoryName();
            if (location != null && !location.isEmpty()) {
                // Example: directory "/data/run1" and name "md" give Trajectory
                // Location:"/data/run1" Name:"md".
                newValue = String.format("Trajectory Location:\"%s\" Name:\"%s\"", location, cell.getName());
                int numFrames = cell.getNumberFrames();
                // A frame count of zero or below is left out of the summary.
                if (numFrames > 0) {
                    newValue += String.format(" Frames: %d", numFrames);
                }
            }
        }
        super.setValue(newValue);
        // set preferred size of this panel
        getPreferredSize();
    }
}
