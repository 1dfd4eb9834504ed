package com.draralin.knime.type.qsarmodel;

import com.draralin.knime.icons.IconProvider;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;

import org.knime.core.data.DataValue;
import org.knime.core.data.ExtensibleUtilityFactory;

/**
 * The value interface for all QSAR model values.
 * 
 */
public interface QSARModelValue extends DataValue {
    
    /**
     * {@link UtilityFactory} for {@link QSARModelValue}s.
     */
    public static final QSARModelUtilityFactory UTILITY = new QSARModelUtilityFactory();    
       
    
    /**
     * Returns the file containing the QSARModel. 
     * @return the file
     */
    public URL getFile();
    
    /**
     * Returns the byte array containing the QSARModel. 
     * @return the array
     */
    public byte[] getByteArray();
    
    /**
     * Tells whether the model file is stored on the KNIME Table.
     * @return true if the model file is saved
     */
    public boolean isSaved();
    
    /**
     * Attempts to get the model name (based on zip file structure)
     * @return the model name
     */
    public Optional<String> getModelName();
    
    /**
     * Attempts to write the QSARModel to the specified directory.
     * @param location directory where to write file
     * @return the {@link File} if write successful
     */
    public Optional<File> write(File location);
    
    /**
     * Utility class define default renderer, comparator, icon etc.
     */
    public static class QSARModelUtilityFactory extends ExtensibleUtilityFactory {
        
        private static final Icon ICON = IconProvider.getImageIcon("maestro_molecule.png");
        
        protected QSARModelUtilityFactory() {
            // Binds this factory to QSARModelValue, so its name and icon apply to columns of that
            // value.
            super(QSARModelValue.class);
        }
        
        @Override
        public String getName() {
            return "QSARModel";
        }
        
        @Override
        public Icon getIcon() {
            return ICON;
        }
    }
    
    /**
     * Checks two QSAR model values for equality.
     *
     * @param v1 QSAR model value 1
     * @param v2 QSAR model value 2
     * @return true if content is equal; else false
     */
    static boolean equalContent(QSARModelValue v1, QSARModelValue v2) {
        // either both are saved or saved as files
        boolean isEqual = false;
        // Values stored differently are never equal, even when the file holds the same bytes as
        // the array. File values compare by location only, not by content.
        if (v1.isSaved() && v2.isSaved()) {
            // check if byte arrays are equal
            isEqual = Arrays.equals(v1.getByteArray(), v2.getByteArray());
        }
        else if (!v1.isSaved() && !v2.isSaved()) {
            // check if file locations are the same
            isEqual = v1.getFile().equals(v2.getFile());
        }

        return isEqual;
    }

    /**
     * @param v QSAR model value
     * @return a hash value of the model's content or file location
     * @see Object#hashCode()
     */
    static int hashCode(QSARModelValue v) {
        // This must stay consistent with equalContent. Saved values hash their bytes and file
        // values hash their URL. Objects.hashCode gives 0 for a null file.
        int hash = 0;
        if (v.isSaved()) {
            hash = Arrays.hashCode(v.getByteArray());
        }
        else {
            hash = Objects.hashCode(v.getFile());
        }
        return hash;
    }     
}
