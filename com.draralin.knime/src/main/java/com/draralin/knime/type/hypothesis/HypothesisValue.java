package com.draralin.knime.type.hypothesis;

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
 * Interface definition for the HypothesisValue which has a name, file, flag, and byte array. Implements the
 * {@link DataValue} interface. All renderer/editor/factories work with the HypothesisValue type instead of the
 * HypothesisCell implementation.
 *
 */
public interface HypothesisValue extends DataValue {

    /**
     * Supplies the display name "Hypothesis" and the icon for every column whose type is
     * compatible with HypothesisValue.
     */
    public static class HypothesisUtilityFactory extends ExtensibleUtilityFactory {

        private static final Icon ICON = IconProvider.getImageIcon("hypothesis.png");

        /**
         * Only subclasses in this package can instantiate this factory.
         */
        protected HypothesisUtilityFactory() {
            super(HypothesisValue.class);
        }

        @Override
        public String getName() {
            return "Hypothesis";
        }

        @Override
        public Icon getIcon() {
            return ICON;
        }
    }

    /**
     * Values stored in different modes are never equal, even if the file holds the same data. File
     * values compare by URL, and byte values compare by array content.
     */
    static boolean equalContent(final HypothesisValue v1, final HypothesisValue v2) {
        boolean isEqual = false;
        if (v1.isSavedAsFile() && v2.isSavedAsFile()) {
            isEqual = v1.getFile().equals(v2.getFile());
        } else if (!v1.isSavedAsFile() && !v2.isSavedAsFile()) {
            isEqual = Arrays.equals(v1.getByteArray(), v2.getByteArray());
        }
        return isEqual;
    }

    /**
     * Picks the same branch as equalContent so equal values hash equally. Objects.hashCode maps a
     * null URL to 0.
     */
    static int hashCode(final HypothesisValue v) {
        int hash = 0;
        if (v.isSavedAsFile()) {
            hash = Objects.hashCode(v.getFile());
        } else {
            hash = Arrays.hashCode(v.getByteArray());
        }
        return hash;
    }

    /**
     * @return The utility factory for this DataValue class.
     */
    public static final HypothesisUtilityFactory UTILITY = new HypothesisUtilityFactory();

    /** @return The name of this hypothesis cell. */
    public String getName();

    /** @return The byte array representation of this hypothesis cell. */
    public byte[] getByteArray();

    /** @return The file URL representation of this hypothesis cell. */
    public URL getFile();

    /** @return True if this hypothesis cell data is saved into a file. */
    public boolean isSavedAsFile();

    /**
     * Writes the data inside this {@link HypothesisCell} to a file and returns an optional {@link File} pointing to the
     * cell data.
     *
     * @param destLoc the location to write the cell data.
     * @return An optional file pointing to the cell data.
     */
    public Optional<File> write(final File destLoc);
}
