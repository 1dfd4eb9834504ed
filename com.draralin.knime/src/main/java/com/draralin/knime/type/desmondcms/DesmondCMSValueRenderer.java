package com.draralin.knime.type.desmondcms;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * KNIME <code>Renderer</code> to give out DesmondCMSCell informations.
 * 
 */
public class DesmondCMSValueRenderer extends DefaultDataValueRenderer {

    /**
     * Shared by the factory and every renderer it creates.
     */
    private static final String DESCRIPTION = "Desmond CMS Summary";

    /**
     * Factory for DesmondCMSValueRenderer.
     */
    public static final class Factory extends AbstractDataValueRendererFactory {
        
        /** {@inheritDoc} */
        public String getDescription() {
            return DESCRIPTION;
        }
        
        /** {@inheritDoc} */
        public DataValueRenderer createRenderer(final DataColumnSpec colSpec) {
            // Each call builds a new renderer with the fixed description.
            return new DesmondCMSValueRenderer(getDescription());
        }
    }

    /**
     * Creates a new Renderer with the given description.
     * 
     * @param description description of the renderer
     */
    public DesmondCMSValueRenderer(final String description) {
        super(description);
    }
    
    /**
     * {@inheritDoc}
     * 
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public boolean accepts(final DataColumnSpec spec) {
        // Offered only for columns whose type is compatible with DesmondCMSValue.
        return spec.getType().isCompatible(DesmondCMSValue.class);
    }

    /**
     * Set the String value of this DesmondCMSCell.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void setValue(final Object value) {
        String newValue = "";
        if (value instanceof DesmondCMSValue) {
            DesmondCMSValue cell = (DesmondCMSValue)value;
            // The location appears only in file mode; otherwise getFile is null.
            if (cell.isSavedAsFile()) {
                newValue = newValue + "CMS Location: \"" + cell.getFile() + "\"  ";
            }
            // Shows only the title and atom count; a null title prints as null.
            newValue = newValue + "CMS: \"" + cell.getTitle() + "\"" + "  #atoms: " + cell.getNumberOfAtoms();
        } else {
            // Any other value is shown as its toString text.
            newValue = value.toString();
        }
        // The text is built before this call, so the base renderer only ever gets a String.
        super.setValue(newValue);
        // set preferred size of this panel
        getPreferredSize();
    }
}
