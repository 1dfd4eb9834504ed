package com.draralin.knime.type.canvasmatrix;

import com.draralin.knime.icons.IconProvider;

import java.util.Arrays;
import java.util.Objects;

import javax.swing.Icon;

import org.knime.core.data.ExtensibleUtilityFactory;
import org.knime.core.data.StringValue;

/**
 * This is the Value-interface for a column that will contain a canvas matrix.
 */
public interface CanvasMatrixValue extends StringValue {

    /**
     * DataCell utility.
     */
    public static final CanvasMatrixUtilityFactory UTILITY = new CanvasMatrixUtilityFactory();

    /**
     * DataCell utility.
     */
    public static class CanvasMatrixUtilityFactory extends ExtensibleUtilityFactory {
        /**
         * Loaded once when the class initialises and shared by every column of this type.
         */
        private static final Icon ICON = IconProvider.getImageIcon("matrix.png");

        /**
         * Constructor.
         */
        protected CanvasMatrixUtilityFactory() {
            // Ties this name and icon to every cell type implementing CanvasMatrixValue.
            super(CanvasMatrixValue.class);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName() {
            return "CanvasMatrix";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Icon getIcon() {
            return ICON;
        }
    }

    /**
     * Compares two values for equality.
     * 
     * @param v1 The first value to compare.
     * @param v2 The second value to compare.
     * @return True if both are saved as files with the same file name, or both are held in memory with the same byte
     *         array.
     */
    static boolean equalContent(final CanvasMatrixValue v1, final CanvasMatrixValue v2) {
        boolean isEqual = false;

        // File-backed values are compared by path only, never by file contents.
        if (v1.isSavedAsFile() && v2.isSavedAsFile()) {
            isEqual = v1.getFileName().equals(v2.getFileName());
        } else if (!v1.isSavedAsFile() && !v2.isSavedAsFile()) {
            isEqual = Arrays.equals(v1.getByteArray(), v2.getByteArray());
        }

        // Still false when one value is file-backed and the other is in memory, even if both
        // describe the same matrix.
        return isEqual;
    }

    /**
     * @param v The value to generate a hash code from.
     * @return A hash code for the file name, or for the byte array if the matrix is held in memory.
     */
    static int hashCode(final CanvasMatrixValue v) {
        int hash = 0;

        if (v.isSavedAsFile()) {
            // Objects.hashCode gives 0 for a null name. Equal file names give equal hashes, which
            // keeps this consistent with equalContent.
            hash = Objects.hashCode(v.getFileName());
        } else {
            hash = Arrays.hashCode(v.getByteArray());
        }
        return hash;
    }

    /**
     * @return The matrix, serialized into a byte array.
     */
    byte[] getByteArray();

    /**
     * @return The filename if any.
     */
    String getFileName();

    /**
     * @return If the canvas matrix is saved as a file instead of in memory.
     */
    boolean isSavedAsFile();
}
