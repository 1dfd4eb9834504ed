package com.draralin.knime.type.glidegrid;

import com.draralin.knime.icons.IconProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.Icon;

import org.knime.core.data.DataValue;
import org.knime.core.data.ExtensibleUtilityFactory;

/**
 * Interface for cells to create a {@link DataValue} able to return a blob.
 *
 */
public interface GlideGridValue extends DataValue {


	/**
	 * Factory for the utility class associated with {@link GlideGridValue}.
	 */
	public static class GlideGridUtilityFactory extends ExtensibleUtilityFactory {

		/**
		 * The icon is loaded once, when the factory class is initialized.
		 */
		private final static Icon ICON = IconProvider.getImageIcon("maestro_molecule.png");

		/**
		 * Should be used only by the DataType class.
		 */
		protected GlideGridUtilityFactory() {
			super(GlideGridValue.class);
		}

		/** {@inheritDoc} */
		@Override
		public String getName() {
			return "GlideGrid";
		}

		/** {@inheritDoc} */
		@Override
		public Icon getIcon() {
			return ICON;
		}
	}

	/**
	 * Instance of a {@link GlideGridUtilityFactory} to this type class.
	 */
	public static final GlideGridUtilityFactory UTILITY = new GlideGridUtilityFactory();

	/**
	 * Grid file URL without its final path segment.
	 */
	public String getGridBaseUrl();
	//get the file location of the grid.
	public String getGridFileUrl();
	//get the Location along with the grid prefix to extract grid
	public File getGridBase();
	public File getGridFile();
	//check if file is saved or just posiiton index
	public boolean isSaved();
	//get the prefix of grid
	public String getGridPrefix();
	//get the byte array of grid zip
	public byte[] getZippedBytes();
	//write the bytes to gridLoc
	public void writeTo(File gridLoc) throws Exception;
	//has grd file in zip structure
	public boolean hasGrdFileInZip();

	//getter and setters
	public String getOriginalHostName();
	public String getOriginalLocation();
	public void setOriginalHostName(String originHost);
	public void setOriginalLocation(String originLocation);
	/**
	 * Method to compare the contents of two {@link GlideGridValue}'s.
	 *
	 * @param v1
	 *            first value.
	 * @param v2
	 *            second value.
	 * @return true if both saved grids have equal byte arrays, or both unsaved
	 *         grids have equal grid file URLs.
	 */
	public static boolean equalContent(final GlideGridValue v1, final GlideGridValue v2) {
		// Stays false for a saved and unsaved pair, and for two saved values where either has null
		// bytes.
		boolean isEqual=false;
		boolean grid1IsSaved = v1.isSaved();
		boolean grid2IsSaved = v2.isSaved();
		if(grid1IsSaved && grid2IsSaved)
		{
			byte[] grid1 = v1.getZippedBytes();
			byte[] grid2 = v2.getZippedBytes();
			if(grid1!=null && grid2!=null)
				return Arrays.equals(grid1, grid2);
		}
		//when grid is not saved- indexing done, use grid file URL to compare
		else if( !grid1IsSaved && !grid2IsSaved)
		{
			// Unsaved grids are equal when their URL strings match exactly.
			return v1.getGridFileUrl().equals(v2.getGridFileUrl());
		}

		return isEqual;
	}

	public static int hashCode(final GlideGridValue v1) {
		int hash = 0;

		// Saved values hash by zip bytes and unsaved ones by URL, mirroring equalContent. A null
		// URL string hashes to 0.
		if(v1.isSaved()){
			hash = Arrays.hashCode(v1.getZippedBytes());
		}else{
			hash = Objects.hashCode(v1.getGridFileUrl());
		}
		return hash;
	}
}
