package com.draralin.knime.type.maestro;

import com.draralin.knime.icons.IconProvider;

import javax.swing.Icon;

import org.knime.core.data.DataValue;
import org.knime.core.data.DataValueComparator;
import org.knime.core.data.ExtensibleUtilityFactory;
import org.knime.core.data.StringValue;

/**
 * Interface definition for the MaestroValue which is a String value. Implements the {@link StringValue} interface. All
 * renderer/editor/factories work with the MaestroValue type instead of the MaestroCell implementation.
 * 
 */
public interface MaestroValue extends StringValue {

    /**
     * Places the type in the "Chemistry" group and supplies its icon and a comparator for columns
     * compatible with MaestroValue.
     */
    public static class MaestroUtilityFactory extends ExtensibleUtilityFactory {

        private static final Icon ICON = IconProvider.getImageIcon("maestro_molecule.png");

        /**
         * Only subclasses in this package can instantiate this factory.
         */
        protected MaestroUtilityFactory() {
            // Registers against MaestroValue.class, so every implementing cell type shares this
            // factory.
            super(MaestroValue.class);
        }

        @Override
        public String getName() {
            return "Maestro";
        }

        @Override
        public String getGroupName() {
            return "Chemistry";
        }

        @Override
        public Icon getIcon() {
            return ICON;
        }

        /** The default comparator. */
        private static final DataValueComparator COMPARATOR = new DataValueComparator() {
            /** {@inheritDoc} */
            @Override
            protected int compareDataValues(final DataValue v1, final DataValue v2) {
                // Orders values by the raw MAE text using String.compareTo, not by title or by
                // atom count. Both arguments are cast to MaestroValue.
                return ((MaestroValue)v1).getStringValue().compareTo(((MaestroValue)v2).getStringValue());
            }
        };

        /** {@inheritDoc} */
        @Override
        protected DataValueComparator getComparator() {
            // Every sort on a Maestro column uses this single shared comparator.
            return COMPARATOR;
        }
    }

    /**
     * @return The MAE value of this cell.
     */
    public String getMaestroValue();

    /**
     * @return The number of CTs.
     */
    public int getNumberOfCts();

    /**
     * @return The title of the first CT.
     */
    public String getTitle();

    /**
     * @return The number of atoms of the first CT.
     */
    public int getNumberOfAtoms();

    /**
     * @return The number of bonds of the first CT.
     */
    public int getNumberOfBonds();

    /**
     * @return The flag to check if below Ct info is set.
     */
    public boolean isCTInfoSet();

    /**
     * @return The XPInfo of the first CT.
     */
    public String getXPInfo();

    /**
     * @param numberofCts The number of CTs.
     */
    public void setNumberOfCts(int numberofCts);

    /**
     * @param title Title of first CT.
     */
    public void setTitle(String title);

    /**
     * @param numOfAtoms Number of atoms in first CT.
     */
    public void setNumberOfAtoms(int numOfAtoms);

    /**
     * @param numOfBonds Number of bonds in first CT.
     */
    public void setNumberOfBonds(int numOfBonds);

    /**
     * @param ctInfoSet Flag to verify Ct info is set.
     */
    public void setCTInfoSet(boolean ctInfoSet);

    /**
     * @param xpInfo XPInfo for XPInfoCellFactory.
     */
    public void setXPInfo(String xpInfo);

    /**
     * @return The utility factory for this DataValue class.
     */
    public static final MaestroUtilityFactory UTILITY = new MaestroUtilityFactory();
}
