package com.draralin.knime.type.desmondcms;

import com.draralin.knime.icons.IconProvider;

import java.io.File;
import java.net.URL;

import javax.swing.Icon;

import org.knime.core.data.DataValue;
import org.knime.core.data.DataValueComparator;
import org.knime.core.data.ExtensibleUtilityFactory;
import org.knime.core.data.StringValue;

/**
 * Representation of a Desmond CMS cell in a KNIME <code>Table</code>. The <code>Value</code> provides an <code>UtilityFactory</code> instance, which in turn provides utility classes such as
 * data cell comparators. See also <code>DesmondCMSCell</code>.
 * 
 * @see com.draralin.knime.type.desmondcms.DesmondCMSCell
 */
public interface DesmondCMSValue extends StringValue {

    /**
     * Convenience access member for the <code>DesmondCMSUtilityFactory</code>.
     */
    public static final DesmondCMSUtilityFactory UTILITY = new DesmondCMSUtilityFactory();

    /**
     * Returns the URL of the Maestro File.
     * 
     * @return URL of the Maestro File
     */
    public URL getFile();

    /**
     * Returns the number of Cts (Number of models).
     * 
     * @return number of Cts
     */
    public int getNumberOfCts();

    /**
     * Returns title string of the Maestro File.
     * 
     * @return title string of the Maestro File
     */
    public String getTitle();

    /**
     * Returns the number of atoms.
     * 
     * @return number of atoms
     */
    public int getNumberOfAtoms();

    /**
     * Returns the number of bonds.
     * 
     * @return number of bonds
     */
    public int getNumberOfBonds();

    /**
     * Returns whether a file has been read to include the information about titles, number of CTs
     * 
     * @return boolean
     */
    public boolean isCTInfoSet();
    
    /**
     * Returns whether the cms file will be kept as file to save the memory.
     * 
     * @return boolean
     */
    public boolean isSavedAsFile();

    /**
     * Sets the URL of the Maestro File.
     * 
     * @param url the URL of the Maestro File
     */
    void setFile(final URL url);

    /**
     * Sets the number of Cts of the Maestro File.
     * 
     * @param numberOfCts number of Cts (models)
     */
    void setNumberOfCts(final int numberOfCts);

    /**
     * Sets title string of the Maestro File.
     * 
     * @param value title string of the Maestro File
     */
    void setTitle(final String value);

    /**
     * Sets the number of atoms.
     * 
     * @param value number of atoms
     */
    void setNumberOfAtoms(final int value);

    /**
     * Sets the number of bonds.
     * 
     * @param value number of bonds
     */
    void setNumberOfBonds(final int value);

    /**
     * Sets the flag indicating that the title, number of CTs, atoms and bonds have been computed.
     * 
     * @param value true or false
     */
    void setCTInfoSet(final boolean value);

    /**
     * Write cms to the file specified by file parameter
     * 
     * @param destFile where to write the cms to
     */
    void write(File destFile);

    /**
     * UtilityFactory which deals with DesmondCMSCells including data cell comparators, etc.
     */
    static class DesmondCMSUtilityFactory extends ExtensibleUtilityFactory {

        /**
         * Loaded once, when the factory class is initialized, and shared by all cells.
         */
        private static final Icon ICON = IconProvider.getImageIcon("maestro_molecule.png");

        /** Hidden Utility Factory. This class defines the Comparator. */
        protected DesmondCMSUtilityFactory() {
            // Ties this factory to DesmondCMSValue, so columns of that value type get its name,
            // icon and comparator.
            super(DesmondCMSValue.class);
        }

        public String getName() {
            // Name shown for the type in KNIME.
            return "DesmondCMS";
        }
        
        public String getGroupName() {
            // Group under which the type is listed.
            return "Chemistry";
        }

        @Override
        public Icon getIcon() {
            return ICON;
        }

        private static final DataValueComparator COMPARATOR = new DataValueComparator() {
            protected int compareDataValues(final DataValue v1, final DataValue v2) {
                // Sorts by the full content text with String.compareTo. The casts assume both
                // values are DesmondCMSValue.
                return ((DesmondCMSValue)v1).getStringValue().compareTo(((DesmondCMSValue)v2).getStringValue());
            }
        };

        @Override
        protected DataValueComparator getComparator() {
            // The same stateless comparator instance is returned on every call.
            return COMPARATOR;
        }
    }
}
