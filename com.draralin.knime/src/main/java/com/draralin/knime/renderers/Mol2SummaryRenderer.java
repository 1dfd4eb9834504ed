package com.draralin.knime.renderers;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;

import org.knime.chem.types.Mol2Value;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Rendering of mol2 cells within a table by showing a short summary only.
 */
public class Mol2SummaryRenderer extends DefaultDataValueRenderer
{
    /** Description of this cell renderer. */
    private static final String DESCRIPTION = "Mol2 Molecule Summary";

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
            // The column spec is ignored, so every Mol2 column gets a renderer with the same
            // shared description.
            return new Mol2SummaryRenderer(getDescription());
        }
    }


    /**
     * Creates a new instance of <code>Mol2SummaryRenderer</code>.
     * 
     * @param description
     *            The description of this renderer
     */
    public Mol2SummaryRenderer(final String description)
    {
        super(description);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        // This returns the constant rather than the constructor argument, so the label stays "Mol2
        // Molecule Summary" whatever description was passed in.
        return DESCRIPTION;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts(final DataColumnSpec spec)
    {
        // Only columns compatible with Mol2Value are accepted
        return spec.getType().isCompatible(Mol2Value.class);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void setValue(final Object value)
    {
        // Values that are not a Mol2Value are handed to the default renderer unchanged.
        Object newValue = value;
        if (value instanceof Mol2Value) {
            String mol2Val = "";
            mol2Val = ((Mol2Value) value).getMol2Value();
            // We retrieve the title of the mol2 string
            final String mol2Title = MAEFileUtils.getKeyStringWithType(NodeUtils.TypeEnum.MOL2, mol2Val);
            // Only the title is shown, so two different molecules with the same title render
            // identically.
            newValue = "Molecule: " + mol2Title;
        }
        super.setValue(newValue);
    }
}
