/*
 * Declares the value side of the surface type: getters for the bytes, the URL and the storage-mode
 * flag, plus a utility factory that gives the type the name "Surface" and its icon. The static
 * equalContent and hashCode helpers hold the comparison rules that SurfaceCell delegates to,
 * keeping the two consistent.
 */
package com.draralin.knime.type.surface;

import com.draralin.knime.icons.IconProvider;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.Icon;

import org.knime.core.data.DataValue;
import org.knime.core.data.ExtensibleUtilityFactory;

public interface SurfaceValue extends DataValue {

	/**
	 * KNIME looks up a value interface's utility factory through this static UTILITY field.
	 */
	SurfaceUtilityFactory UTILITY = new SurfaceUtilityFactory();

	class SurfaceUtilityFactory extends ExtensibleUtilityFactory {
		
		private static final Icon ICON = IconProvider.getImageIcon("surface.png");

        protected SurfaceUtilityFactory() {
            super(SurfaceValue.class);
        }

        @Override
        public String getName() {
            return "Surface";
        }
        
        @Override
        public Icon getIcon() {
        	return ICON;
        }
      }

	static boolean equalContent(SurfaceValue v1, SurfaceValue v2) {
		boolean isEqual = false;
		// Values compare only within the same storage mode: two file-backed values by URL, two
		// byte-backed values by array content; a file-backed and a byte-backed value are always
		// unequal.
		if (v1.isSavedAsFile() && v2.isSavedAsFile()) {
			isEqual = v1.getFile().equals(v2.getFile());
		} else if (!v1.isSavedAsFile() && !v2.isSavedAsFile()) {
			isEqual = Arrays.equals(v1.getByteArray(), v2.getByteArray());
		}
		return isEqual;
	}

	static int hashCode(SurfaceValue v) {
		int hash = 0;
		// The hash picks its mode the same way equalContent does, so equal values hash alike;
		// Objects.hashCode gives 0 for a null URL.
		if (v.isSavedAsFile()) {
			hash = Objects.hashCode(v.getFile());
		} else {
			hash = Arrays.hashCode(v.getByteArray());
		}
		return hash;
	}
	
	/**
     * @return the byte array stored in the surface cell.
     */
    public byte[] getByteArray();

    public URL getFile();
    
    public boolean isSavedAsFile();
    
    /**
     * Write this cellValue to the provided file.
     * 
     * @param destFile
     *            where to write
     */
    public void write(File destFile);
}
