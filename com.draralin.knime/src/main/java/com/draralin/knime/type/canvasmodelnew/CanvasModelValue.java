package com.draralin.knime.type.canvasmodelnew;

import com.draralin.knime.icons.IconProvider;

import java.util.Arrays;

import javax.swing.Icon;

import org.knime.core.data.ExtensibleUtilityFactory;
import org.knime.core.data.StringValue;

/**
 * This is the Value-interface for a column that will contain a canvas model.
 */
public interface CanvasModelValue extends StringValue {

    /**
     * DataCell utility.
     */
    public static final CanvasModelUtilityFactory UTILITY = new CanvasModelUtilityFactory();

    /**
     * DataCell utility.
     */
    public static class CanvasModelUtilityFactory extends ExtensibleUtilityFactory {
        /**
         * Loaded once when the class initialises and shared by every column of this type.
         */
        private static final Icon ICON = IconProvider.getImageIcon("canvas.png");

        /**
         * Constructor.
         */
        protected CanvasModelUtilityFactory() {
            // Ties this name and icon to every cell type implementing CanvasModelValue.
            super(CanvasModelValue.class);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName() {
            return "Canvas Model";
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
     * @return True if v1 and v2 have the same byte array.
     */
    static boolean equalContent(final CanvasModelValue v1, final CanvasModelValue v2) {
        // Only the bytes are compared. Models that differ only in name, type, variables or factor
        // count are equal.
        return Arrays.equals(v1.getByteArray(), v2.getByteArray());
    }

    /**
     * @param v The value to generate a hash code from.
     * @return A hash code for the model's byte array.
     */
    static int hashCode(final CanvasModelValue v) {
        // Hashes only the bytes, which keeps it consistent with equalContent.
        return Arrays.hashCode(v.getByteArray());
    }

    /**
     * @return The name of the canvas model.
     */
    String getModelName();

    /**
     * @return The type of the model.
     */
    String getModelType();

    /**
     * @return The descriptors being modelled.
     */
    String[] getXVariables();

    /**
     * @return The number of factors used for the model.
     */
    int getNumFactors();

    /**
     * @return The serialized model, serialized into a byte array.
     */
    byte[] getByteArray();
}
