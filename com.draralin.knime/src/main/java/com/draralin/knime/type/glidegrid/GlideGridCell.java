/*
 * Wraps a grid named by a .zip or .grd file URL as a table cell, and can pack every file of that
 * grid into an in-memory zip archive so the grid travels with the data. The serializer writes the
 * URL, the original location and host, the saved flag and, for saved cells, the prefix and zip
 * bytes. deserialize reads them in that same order and picks the byte-array or the URL
 * constructor. writeTo unpacks saved bytes into a directory, and equality and hashing use the zip
 * bytes when present and the grid base path otherwise.
 */
package com.draralin.knime.type.glidegrid;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchrodFileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.container.BlobDataCell;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.FileUtil;

public class GlideGridCell extends BlobDataCell  implements
				GlideGridValue {

	public static class GlideGridSerializer implements DataCellSerializer<GlideGridCell> {

		/**
		 * Save function for GlideGridCell cell for serialization.
		 */
		public void serialize(GlideGridCell cell, DataCellDataOutput output) throws IOException {
			output.writeUTF(cell.getGridFileUrl());
			output.writeUTF(cell.getOriginalLocation());
			output.writeUTF(cell.getOriginalHostName());
			// The saved flag decides whether a prefix and a length-prefixed byte block follow, and
			// deserialize depends on this exact field order.
			boolean gridSaved = cell.isSaved();
			output.writeBoolean(gridSaved);
			if(gridSaved){
				output.writeUTF(cell.getGridPrefix());
				byte[] data = cell.getZippedBytes();
				output.writeInt(data.length);
				for (int i = 0; i < data.length; i++)
					output.writeByte(data[i]);
			}
		}

		/**
		 * Load function for GlideGridCell cell for serialization.
		 */
		public GlideGridCell deserialize(DataCellDataInput input) throws IOException {
			 String sGridURL = input.readUTF();
			 String originLoc = input.readUTF();
			 String originHost = input.readUTF();
			 boolean gridSaved = input.readBoolean();
			 GlideGridCell gCell = null;
			 if(gridSaved){
				 String gridPrefix = input.readUTF();
				 int gridDataLength = input.readInt();
				 byte[] gridData = new byte[gridDataLength];
				 for (int i = 0; i < gridDataLength; i++)
					 gridData[i] = input.readByte();
				 gCell = new GlideGridCell(gridData, sGridURL, gridPrefix);
			 }else{
				 // Unsaved cells are rebuilt from the URL, which reruns the extension and
				 // existence checks in init, so reading fails with an IOException if the grid file
				 // is no longer there.
				 gCell = new GlideGridCell(sGridURL, gridSaved);
			 }
             if(gCell!=null){
            	 // The stored location and host replace whatever the constructor derived.
            	 gCell.setOriginalLocation(originLoc);
            	 gCell.setOriginalHostName(originHost);
             }
			 return gCell;
		}
	}
	/** Basic data type of GlideGridCell. */
	public static final DataType TYPE = DataType.getType(GlideGridCell.class);
	/** Serial ID. * */
	private static final long serialVersionUID = 1927836232L;

	private static NodeLogger logger = NodeLogger.getLogger("GlideGridCell");

	/**
	 * URL of the .zip or .grd file that names the grid.
	 */
	private URL m_gridURL;
	/**
	 * Companion grid files are found by their names starting with this prefix.
	 */
	private String m_gridPrefix="";
	private String m_originalLocation="";
	private String m_originalHostName="";
	/**
	 * True exactly when the zip archive of the grid is held in m_zippedBytes, which stays null
	 * otherwise.
	 */
	private boolean m_saveGrid = false;
	private byte[] m_zippedBytes = null;

	public GlideGridCell(String gridFile, boolean save) throws IOException {
		this(SchrodFileUtils.stringToURL(gridFile),save);
	}

	public GlideGridCell(URL gridFile, boolean save) throws IOException {
		init(gridFile, save);
	}

	/**
	 * Validates the URL, records location and prefix, and archives the grid files into memory only
	 * when save is true.
	 */
	private void init(URL gridFileURL, boolean save) throws IOException {
		if(gridFileURL==null)
		{
			throw new IllegalArgumentException("URL is null.");
		}
		String gridExt = SchrodFileUtils.getExtension(gridFileURL.toString());
		// Only an extension equal to ".zip" or ".grd" passes; anything else is rejected before the
		// file's existence is checked.
		if(!gridExt.equals(".zip") && !gridExt.equals(".grd"))
		{
			throw new IllegalArgumentException("URL is not a .zip or .grd file.");
		}
		else if(!SchrodFileUtils.urlExists(gridFileURL))
		{
			throw new IOException( String.format("Grid file '%s' does not exist.", gridFileURL.toString()));
		}

		File gridFile = FileUtil.getFileFromURL(gridFileURL);
		m_gridURL = gridFileURL;
		m_originalLocation = getGridBaseUrl();
		// The prefix has to be set here, before the filter below runs, because the filter reads
		// it.
		m_gridPrefix = MAEFileUtils.getBasename(gridFile);
		m_saveGrid = save;

		String fileNames[] = null;
		// A .zip is archived on its own, while for a .grd every file in its directory that starts
		// with the prefix is taken, except prefix + ".zip"; with prefix "rec" and files rec.grd,
		// rec_coul.dat, rec.zip and other.grd, only rec.grd and rec_coul.dat are chosen.
		if(gridExt.equals(".zip")){
			fileNames = new String[1];
			fileNames[0] = gridFile.getName();
		}else{
			fileNames = gridFile.getParentFile().list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					if(name.equals(m_gridPrefix+".zip"))
					 return false;
					else
						return name.startsWith(m_gridPrefix);
				}
			});
		}
		if(fileNames.length < 1)
		 {
			 throw new IOException(String.format("No files matching with the Grid prefix:'%s' at Grid location:'%s'",m_gridPrefix, getGridBaseUrl()));
		 }
		 if(m_saveGrid)
		 {
			 // all grid files are kept in memory as one zip archive
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 ZipOutputStream zos = new ZipOutputStream(baos);
			 File gridLoc = gridFile.getParentFile();
			 for(int i=0; i< fileNames.length; i++)
			 {
				writeToZipOuputStream(gridLoc, fileNames[i], zos);
			 }
			 // Closing the stream writes the archive's closing records, so it must happen before
			 // toByteArray or the bytes would be incomplete.
			 zos.close();
			 m_zippedBytes = baos.toByteArray();
		 }
	}

	/**
	 * Used by deserialize: init is skipped, so no file checks run and the original location stays
	 * empty until set.
	 */
	public GlideGridCell(byte[] zippedGrid, String sGridURL, String gridPrefix) throws IOException {
		if(zippedGrid==null)
		{
			throw new IllegalArgumentException("Byte array conatining grid data is null");
		}
		m_zippedBytes = zippedGrid;
		m_gridURL = SchrodFileUtils.stringToURL(sGridURL);
		m_gridPrefix = gridPrefix;
		m_saveGrid = true;
	}

	/**
	 * Adds one entry named after the file and copies it in chunks of min(1024, available()) bytes;
	 * if 2500 bytes are reported, the chunks are 1024, 1024 and 452.
	 */
	private void writeToZipOuputStream(File gridLoc, String entryName, ZipOutputStream zos) throws IOException{
		ZipEntry entry = new ZipEntry(entryName);
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(gridLoc, entryName)));
		try {
		int av=0;
		zos.putNextEntry(entry);
		while(bis.available()>0){
			av=bis.available();
			int bri=1024;
			if(av<1024){
				bri=av;
			}
			byte inBytes[] = new byte[bri];
			bis.read(inBytes);
			zos.write(inBytes);
		}
		zos.closeEntry();
		} finally {
		// The file stream is closed even when writing the entry fails.
		bis.close();
		}
	}
	/**
	 * Two cells with zip bytes compare by those bytes, and two without compare by absolute grid
	 * base path; a mix of the two, or a value of another type, is unequal.
	 */
	@Override
	protected boolean equalsDataCell(DataCell dc) {
		if(dc instanceof GlideGridValue){
			GlideGridValue ggc = (GlideGridValue)dc;
			if(m_zippedBytes!=null && ggc.getZippedBytes()!=null){
				return Arrays.equals(m_zippedBytes, ggc.getZippedBytes());
			}else if(m_zippedBytes==null && ggc.getZippedBytes()==null){
				return toString().equals(((GlideGridValue)dc).toString());
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The hash follows equalsDataCell: zip bytes for saved cells, grid base path otherwise.
		if(m_zippedBytes!=null){
			return Arrays.hashCode(m_zippedBytes);
		}
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// The text is the grid directory joined with the prefix, not the file URL.
		return getGridBase().getAbsolutePath();
	}

	/**
	 * Needs the saved zip bytes and writes one file per archive entry into gridDir.
	 */
	public void writeTo(File gridDir) throws Exception{
		ByteArrayInputStream bais = new ByteArrayInputStream(m_zippedBytes);
		ZipInputStream zis = new ZipInputStream(bais);
		ZipEntry ze = null;
		String gridDirPath = gridDir.getCanonicalPath();
		// The trailing separator keeps the prefix test below from accepting a sibling such as
		// /tmp/grid2 when the target is /tmp/grid.
		if(!gridDirPath.endsWith(File.separator)){
			gridDirPath = gridDirPath + File.separator;
		}
		try {
		while((ze=zis.getNextEntry())!=null)
		{
			File newF = new File(gridDir, ze.getName());
			// An entry whose canonical path lands outside gridDir stops the extraction with an
			// IOException.
			if(!newF.getCanonicalPath().startsWith(gridDirPath)){
				zis.close();
				throw new IOException(String.format("Grid entry '%s' is outside of the target directory.", ze.getName()));
			}
			FileOutputStream fos = new FileOutputStream(newF);
			try {
			BufferedInputStream bis = new BufferedInputStream(zis);
			boolean cont = true;
			while(bis.available()>0 && cont){
				int av = 1024;
				if(bis.available()<1024){
					av = bis.available();
				}
				byte inBytes[] = new byte[av];
				bis.read(inBytes);
				if(bis.available()==0){
					if(inBytes.length>1){
						fos.write(inBytes,0,inBytes.length-1);
						cont=false;
					}
				}else{
					fos.write(inBytes);
				}
			}
			} finally {
			fos.close();
			}
		}
		} finally {
		zis.close();
		}
	}

	/**
	 * An unset or empty host name logs a warning and yields an empty string.
	 */
	@Override
	public String getOriginalHostName() {
		if(m_originalHostName!=null && !m_originalHostName.isEmpty())
		{
			return m_originalHostName;
		}
		else
		{
			logger.warn("Original hostname is not available.");
			return "";
		}
	}

	@Override
	public String getOriginalLocation() {
		// A null location falls back to the base URL derived from the grid URL.
		if(m_originalLocation!=null)
		{
			return m_originalLocation;
		}
		else
		{
			return getGridBaseUrl();
		}
	}

	@Override
	public String getGridBaseUrl() {
		String gridFileUrl = m_gridURL.toString();
		// Drops everything from the last MAEFileUtils.separator onward, leaving the directory part
		// of the URL.
		return gridFileUrl.substring(0, gridFileUrl.lastIndexOf(MAEFileUtils.separator));
	}

	@Override
	public String getGridFileUrl() {
		return m_gridURL.toString();
	}

	@Override
	public File getGridFile() {
		return FileUtil.getFileFromURL(m_gridURL);
	}

	@Override
	public File getGridBase() {
		File gridFile=null;
		try
		{
			// If the URL cannot be turned into a file, the stack trace is printed and null is
			// returned.
			File gridLoc = FileUtil.getFileFromURL(m_gridURL).getParentFile();
			gridFile = new File(gridLoc, m_gridPrefix);
		}catch(IllegalArgumentException iaEx)
		{
			iaEx.printStackTrace();
		}
		return gridFile;
	}

	@Override
	public boolean isSaved() {
		return m_saveGrid;
	}

	@Override
	public String getGridPrefix() {
		return m_gridPrefix;
	}

	@Override
	public byte[] getZippedBytes() {
		return m_zippedBytes;
	}

	@Override
	public boolean hasGrdFileInZip() {
		// True when the grid file itself is the .zip rather than a .grd.
		return getGridFile().getName().endsWith(".zip");
	}

	@Override
	public void setOriginalHostName(String originHost) {
		m_originalHostName = originHost;
	}

	@Override
	public void setOriginalLocation(String originLocation) {
		m_originalLocation = originLocation;
	}

	public String getGridLocation() {
		// Parent directory path of the grid file, or null when there is no grid file.
		return getGridFile()!=null ? getGridFile().getParent() : null;
	}

}
