/*
 * Shows Maestro cells in a table as a short text summary. The nested factory creates renderers,
 * and accepts() admits columns compatible with MaestroValue. setValue runs
 * MAEFileUtils.computeMaestroValueInfo on each MaestroValue before reading its CT count, title and
 * atom count. A value with more than one CT shows only that count. Any other value shows the
 * title, plus the atom count when it is positive. Values that are not a MaestroValue pass through
 * unchanged.
 */
package com.draralin.knime.type.maestro;

import com.draralin.knime.util.MAEFileUtils;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Renderer class for {@link MaestroCell}.
 * 
 */
public class MaestroValueRenderer extends DefaultDataValueRenderer {

    /** The human-readable description of the renderer. */
    private static final String DESCRIPTION = "Maestro Molecule Summary";

    /** The factory that creates instances of this class. */
    public static final class Factory extends AbstractDataValueRendererFactory {
        /** {@inheritDoc} */
        @Override
        public String getDescription() {
            return DESCRIPTION;
        }

        /** {@inheritDoc} */
        @Override
        public DataValueRenderer createRenderer(final DataColumnSpec colSpec) {
            // The column spec is ignored, and each renderer receives the factory's fixed
            // description.
            return new MaestroValueRenderer(getDescription());
        }
    }

    /**
     * Constructor.
     * 
     * @param description A human-readable description of the renderer, will be shown to the user.
     */
    public MaestroValueRenderer(final String description) {
        super(description);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /** {@inheritDoc} */
    @Override
    public boolean accepts(DataColumnSpec spec) {
        return spec.getType().isCompatible(MaestroValue.class);
    }

    /** {@inheritDoc} */
    @Override
    protected void setValue(final Object value) {
        Object newValue = value;

        if (value instanceof MaestroValue) {
            final MaestroValue cell = (MaestroValue) value;
            // The summary is computed before the getters below read it, for each value that is
            // rendered.
            MAEFileUtils.computeMaestroValueInfo(cell);
            // For example, three CTs give "#CTs: 3". A count of 1, 0 or the -1 starting value
            // takes the single-molecule branch instead.
            if (cell.getNumberOfCts() > 1) {
                newValue = "#CTs: " + cell.getNumberOfCts();
            } else {
                newValue = "Molecule: " + cell.getTitle();
                // For a one-CT value titled benzene with 12 atoms this gives "Molecule: benzene
                // #atoms: 12". A count of 0 or -1 leaves just "Molecule: benzene".
                if (cell.getNumberOfAtoms() > 0) {
                    newValue = newValue + " #atoms: " + cell.getNumberOfAtoms();
                }
            }
        }
        super.setValue(newValue);

        getPreferredSize();
    }
}
