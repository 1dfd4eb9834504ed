/*
 * Turns a QSAR model value into one line of table text. The nested Factory builds renderers that
 * carry the fixed description. accepts() admits any column whose type is compatible with
 * QSARModelValue. setValue() rewrites a model value as a string before handing it to the
 * superclass. A model stored in the table shows its name and byte size, and a model kept as a file
 * reference shows its path.
 */
package com.draralin.knime.type.qsarmodel;

import com.draralin.knime.util.SchrodFileUtils;

import java.net.URISyntaxException;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.DefaultDataValueRenderer;

/**
 * Renders the {@link QSARModelValue}.
 */
public class QSARModelValueRenderer extends DefaultDataValueRenderer {

    private static final long serialVersionUID = -6179403819626193607L;

    /**
     * Renderer factory
     */
    public static final class Factory extends AbstractDataValueRendererFactory {
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String getDescription() {
            return DESCRIPTION;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DataValueRenderer createRenderer(final DataColumnSpec colSpec) {
            // The column spec is ignored, and each call returns a fresh renderer.
            return new QSARModelValueRenderer(getDescription());
        }
        
    }

    /**
     * Serves as the renderer description and also as the fallback label when no model name can be
     * read.
     */
    private static final String DESCRIPTION = "QSAR Model";
    
    /**
     * 
     * Constructor
     * 
     * @param description to show.
     */
    public QSARModelValueRenderer(final String description) {
        super(description);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts(final DataColumnSpec spec) {
        return spec.getType().isCompatible(QSARModelValue.class);
    }  
    

    /**
     * Set the renderer value.
     * @param value the {@link QSARModelValue} to render
     */
    @Override
    protected void setValue(final Object value) {

        // Values that are not QSARModelValue pass through to the superclass unchanged.
        Object newValue = value;
        if (value instanceof QSARModelValue) {
            final QSARModelValue cellValue = (QSARModelValue) value;
            if (cellValue.isSaved()) {
                // getModelName reads the first zip entry and falls back to DESCRIPTION when the
                // bytes hold no entry or cannot be read. For example, a first entry "mymodel/data"
                // and 2048 bytes give "mymodel: Size=" followed by the readable size.
                newValue = String.format("%s: Size=%s", cellValue.getModelName().orElse(DESCRIPTION),
                    SchrodFileUtils.readableFileSize(cellValue.getByteArray().length));
            }
            else {
                String filepath = "";
                try {
                    // toURI().getPath() decodes percent escapes, so "%20" shows as a space. If the
                    // URL is not a valid URI, the raw URL string is shown instead.
                    filepath = cellValue.getFile().toURI().getPath();
                }
                catch (final URISyntaxException e) {
                    filepath = cellValue.getFile().toString();
                }

                newValue = "QSAR Model: File=" + filepath;
            }

        }
        
        super.setValue(newValue);
        
        getPreferredSize();
    }

}
