package com.draralin.knime.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.knime.base.data.xml.SvgCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.image.ImageValue;
import org.knime.core.data.image.png.PNGImageCellFactory;
import org.knime.core.node.NodeLogger;

/**
 * Utilities for {@linkplain DataCell} and its types.
 */
public class DataCellUtils {

	/**
	 * Preparing the logger for this Util class
	 */
	static NodeLogger logger = NodeLogger.getLogger(DataCellUtils.class);
	
	/**
	 * Write the content of Image type {@linkplain DataCell} into a file. Current
	 * supported types include {@linkplain PNGImageCellFactory} and
	 * {@linkplain SvgCellFactory}.
	 * 
	 * @param dCell        the cell to be written
	 * @param destDir      the folder where the file is to be stored
	 * @param filebasename file basename to be used when writing the file
	 * @return the destination File - null if the cell is missing, of an unsupported type or could not be written
	 */
	public static File writeCellToFile(DataCell dCell, File destDir, String filebasename) {
		//If cell is Missing, don't write the cell
		if (dCell.isMissing()) {
			logger.info("Got a missing cell while writing the cell to file. Skipping the same.");
			return null;
		}
		File destFile = null;
		// Handle only PNG Image Type and Svg cell type for now
		if (!dCell.getType().equals(PNGImageCellFactory.TYPE) && !dCell.getType().equals(SvgCellFactory.TYPE)) {
			logger.errorWithFormat("Not a supported type to write the file:%s", (dCell.getType().getName()));
			return null;
		}

		// Only PNG and SVG cells get past the type check above, and both are image values, so this
		// cast holds.
		ImageValue imgValue = (ImageValue) dCell;

		// Basename "mol1" with extension "png" gives mol1.png inside destDir. An existing file
		// with that name is overwritten.
		destFile = new File(destDir, String.format("%s.%s", filebasename, imgValue.getImageExtension()));

		// Write the image content to the destination file
		try (OutputStream outS = new FileOutputStream(destFile)) {
			imgValue.getImageContent().save(outS);
		} catch (IOException ioEx) {
			// An IOException stops here and does not reach the caller. Null is returned
			// when the content could not be written.
			ioEx.printStackTrace();
			return null;
		}

		return destFile;

	}

}
