package com.draralin.knime.type.desmondtrajectory;

import com.draralin.knime.icons.IconProvider;

import java.util.Objects;

import javax.swing.Icon;

import org.knime.core.data.ExtensibleUtilityFactory;
import org.knime.core.data.StringValue;

/**
 * Representation of a Desmond trajectory value in a KNIME <code>Table</code>. Additionally, the <code>Value</code> provides an
 * <code>UtilityFactory</code> which in turn then provides utility classes such as renderers, data cell comparators, etc. See also <code>DesmondCell</code>.
 * 
 */
public interface DesmondValue extends StringValue {

    /** Enum of the possible trajectory formats */
    public enum TRAJECTORY_FORMAT {
        /**
         * DTR is the format getFormat reports by default.
         */
        DTR, XTC
    };

    /** Convenience access member. */
    public static final DesmondUtilityFactory UTILITY = new DesmondUtilityFactory();

    /** Get the trajectory name */
    public String getName();

    /** Get the name of the directory where the trajectorry is located */
    public String getDirectoryName();

    /** Get the name of the .cms file */
    public String getCMSFile();

    /**
     * Get the trajectory, either a .dtr or .trj directory or a .xtc file
     * 
     * @return the trajectory name
     */
    public String getTrajectory();

    /** Validate the cell when the cell is read */
    public default void validate() {
    }

    /**
     * Get the number of frames in the trajectory
     * 
     * @return the number of frames
     */
    public int getNumberFrames();

    /** @return the format of the trajectory */
    public default TRAJECTORY_FORMAT getFormat() {
        // Default for implementations that do not override it. DesmondCell picks XTC when a
        // matching .xtc file exists.
        return TRAJECTORY_FORMAT.DTR;
    };

    /** @return true if the trajectory is valid */
    public default boolean isValid() {
        // Implementations count as invalid unless they override this.
        return false;
    }

    ;

    /**
     * Utility factory which deals with DesmondCells including renderers, data cell comparators, etc.
     */
    static class DesmondUtilityFactory extends ExtensibleUtilityFactory {

        /**
         * Loaded once when the factory class is initialized.
         */
        private static final Icon ICON = IconProvider.getImageIcon("draralin.png");

        protected DesmondUtilityFactory() {
            // Ties this factory to DesmondValue columns. No comparator is defined here.
            super(DesmondValue.class);
        }

        public String getName() {
            return "Desmond Trajectory";
        }

        @Override
        public Icon getIcon() {
            return ICON;
        }

    }

    /** Compare the trajectories by their .cms file name */
    static boolean equalContent(DesmondValue v1, DesmondValue v2) {
        // v1 must have a non-null .cms file name; v2's may be null and then compares unequal.
        return v1.getCMSFile().equals(v2.getCMSFile());
    }

    /**
     * Hash code based on the .cms file name.
     * 
     */
    static int hashCode(DesmondValue v) {
        // Objects.hashCode gives 0 for a null name, matching equalContent's use of the same field.
        return Objects.hashCode(v.getCMSFile());
    }

}
