package com.draralin.knime.renderers;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;

import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Rendering of sdf cells within a table by showing a short summary only.
 */
public class SdSummaryRenderer extends DefaultDataValueRenderer
{
    /** Description of this cell renderer. */
    private static final String DESCRIPTION = "SD Molecule Summary";

    /**
     * The factory for this rendering implementation.
     * 
     */
    public static final class Factory extends AbstractDataValueRendererFactory
    {
        /**
         * {@inheritDoc}
         * 
         * @see AbstractDataValueRendererFactory#getDescription()
         */
        @Override
        public String getDescription()
        {
            return DESCRIPTION;
        }


        /**
         * {@inheritDoc}
         * 
         * @see AbstractDataValueRendererFactory#createRenderer(org.knime.core.data.DataColumnSpec)
         */
        @Override
        public DataValueRenderer createRenderer(DataColumnSpec colSpec)
        {
            // The column spec is ignored, so every SD column gets a renderer with the same shared
            // description.
            return new SdSummaryRenderer(getDescription());
        }
    }


    /**
     * Creates a new instance of <code>SdSummaryRenderer</code>.
     * 
     * @param description
     *            The description of this renderer
     */
    public SdSummaryRenderer(final String description)
    {
        super(description);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        // This returns the constant rather than the constructor argument, so the label stays "SD
        // Molecule Summary" whatever description was passed in.
        return DESCRIPTION;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts(final DataColumnSpec spec)
    {
        // Only columns compatible with SdfValue are accepted
        return spec.getType().isCompatible(SdfValue.class);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void setValue(final Object value)
    {
        // Values that are not an SdfValue are handed to the default renderer unchanged.
        Object newValue = value;
        if (value instanceof SdfValue) {
            String sdfVal = "";
            sdfVal = ((SdfValue) value).getSdfValue();
            // We retrieve the title of the sd string
            final String sdfTitle = MAEFileUtils.getKeyStringWithType(NodeUtils.TypeEnum.SD, sdfVal);
            // Only the title is shown, so two different molecules with the same title render
            // identically.
            newValue = "Molecule: " + sdfTitle;
        }
        super.setValue(newValue);
    }
}
