package com.draralin.knime.node.sdreader;

import com.draralin.knime.util.GlobalUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Reader settings: the file locations plus per-file option arrays, all indexed by the file's
 * position in the list.
 */
public class SDFileReaderNodeSettings {

	/**
	 * convenience access to all config keys.
	 */
	public static final String CFGKEY_DATAURL = "DataURL";

	public static final String CFGKEY_IMPORT_ALL = "importAll";

	public static final String CFGKEY_IMPORT_TO_END = "importToEnd";

	public static final String CFGKEY_START_LIGAND = "startLigand";

	public static final String CFGKEY_TOTAL_LIGAND = "totalLigand";

	private static final NodeLogger LOGGER = NodeLogger.getLogger(SDFileReaderNodeSettings.class);

	private int m_numOfColumns = -1;

	private String[] m_dataFileLocations;

	private Boolean[] m_dataFileLocationsExists;

	public boolean[] m_importAllStructures;

	public boolean[] m_importToEnd;

	public int[] m_startLigand;

	public int[] m_totalLigand;

	public SDFileReaderNodeSettings(final NodeSettingsRO cfg) throws InvalidSettingsException {
		Vector<String> allFL = new Vector<String>();
		Vector<Boolean> allFLExists = new Vector<Boolean>();
		Vector<Integer> kept = new Vector<Integer>();
		int numEntries = 0;
		try {
			String[] dataURLs = cfg.getStringArray(CFGKEY_DATAURL);
			numEntries = dataURLs.length;
			for (int i = 0; i < dataURLs.length; i++) {
				boolean ex = false;
				// An empty entry adds neither a location nor a flag, and its per-file options are
				// dropped below.
				if (dataURLs[i].length() > 0) {
					kept.add(i);
					// An existing path is stored as absolute. Otherwise a file: URL is reduced to
					// its path, so "file:/tmp/a.sdf" becomes "/tmp/a.sdf". Another URL is stored as
					// given and anything else as an absolute path, both flagged as missing.
					if (new File(dataURLs[i]).exists()) {
						allFL.add(new File(dataURLs[i]).getAbsolutePath());
						ex = true;
					} else {
						try {
							if (new URL(dataURLs[i]).getProtocol().equals("file")) {
								String f = null;
								allFL.add((f = new File(new URL(dataURLs[i]).toURI()).getPath()).toString());
								ex = new File(f).exists();
							} else {
								allFL.add(dataURLs[i]);
								ex = false;
							}
						} catch (Exception e) {
							// A string that is not a valid URL is kept as an absolute path with
							// its flag left false.
							allFL.add(new File(dataURLs[i]).getAbsolutePath());
						}
					}
					allFLExists.add(new Boolean(ex));
				}
			}
		} catch (Exception e) {
		}

		m_dataFileLocations = allFL.toArray(new String[0]);
		m_dataFileLocationsExists = allFLExists.toArray(new Boolean[0]);
		// per-file import options; default values when missing
		try {
			m_importAllStructures = cfg.getBooleanArray(CFGKEY_IMPORT_ALL, (boolean[]) null);
			if (m_importAllStructures == null) {
				m_importAllStructures = new boolean[m_dataFileLocations.length];
				Arrays.fill(m_importAllStructures, true);
			}
			m_importToEnd = cfg.getBooleanArray(CFGKEY_IMPORT_TO_END, (boolean[]) null);
			if (m_importToEnd == null) {
				m_importToEnd = new boolean[m_dataFileLocations.length];
				Arrays.fill(m_importToEnd, true);
			}
			m_startLigand = cfg.getIntArray(CFGKEY_START_LIGAND, (int[]) null);
			if (m_startLigand == null) {
				m_startLigand = new int[m_dataFileLocations.length];
				Arrays.fill(m_startLigand, 1);
			}
			m_totalLigand = cfg.getIntArray(CFGKEY_TOTAL_LIGAND, (int[]) null);
			if (m_totalLigand == null) {
				m_totalLigand = new int[m_dataFileLocations.length];
				Arrays.fill(m_totalLigand, 1);
			}
		} catch (Exception e1) {
		}
		if (kept.size() < numEntries) {
			m_importAllStructures = GlobalUtils.keepEntries(m_importAllStructures, kept, numEntries);
			m_importToEnd = GlobalUtils.keepEntries(m_importToEnd, kept, numEntries);
			m_startLigand = GlobalUtils.keepEntries(m_startLigand, kept, numEntries);
			m_totalLigand = GlobalUtils.keepEntries(m_totalLigand, kept, numEntries);
		}
	}

	public SDFileReaderNodeSettings() {
	}

	public void saveToConfiguration(final NodeSettingsWO cfg) {

		if (m_dataFileLocations != null) {
			String[] fileLocations = new String[m_dataFileLocations.length];
			for (int i = 0; i < fileLocations.length; i++) {
				fileLocations[i] = m_dataFileLocations[i].toString();
			}
			cfg.addStringArray(CFGKEY_DATAURL, fileLocations);
		}
		try {
			cfg.addBooleanArray(CFGKEY_IMPORT_ALL, m_importAllStructures);
			cfg.addBooleanArray(CFGKEY_IMPORT_TO_END, m_importToEnd);
			cfg.addIntArray(CFGKEY_START_LIGAND, m_startLigand);
			cfg.addIntArray(CFGKEY_TOTAL_LIGAND, m_totalLigand);
		} catch (Exception e1) {
		}

	}

	public int getNumberOfColumns() {
		return m_numOfColumns;
	}

	public Boolean[] getDataFileLocationsExists() {
		return m_dataFileLocationsExists;
	}

	public String[] getDataFileLocations() {
		return m_dataFileLocations;
	}

	/**
	 * Each entry must be a file: URI string. Spaces are encoded as %20 before parsing, and the
	 * result is stored as an escaped file: URL string. An entry that fails to parse is kept as given.
	 */
	public void setDataFileLocations(final String[] url) {
		m_dataFileLocations = new String[url.length];
		for (int i = 0; i < m_dataFileLocations.length; i++) {
			File f;
			try {
				f = new File(new URI(url[i].replace(" ", "%20")));
				m_dataFileLocations[i] = f.toURI().toURL().toString();
			} catch (Exception ex) {
				ex.printStackTrace();
				m_dataFileLocations[i] = url[i];
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer res = new StringBuffer(super.toString());
		for (int c = 0; c < getNumberOfColumns(); c++) {
			res.append("\nCol_No." + c + ":");
		}
		return res.toString();
	}

	private static InputStream openLocation(final String loc) throws IOException {
		try {
			return new URL(loc).openStream();
		} catch (MalformedURLException e) {
			return new FileInputStream(loc);
		}
	}

	/**
	 * Opens and closes a stream on each data file location to check that it can be read. A
	 * location is opened as a URL, or as a local path when it does not parse as a URL.
	 * 
	 * @return an empty array
	 * @throws IOException
	 *             if a location can not be opened
	 */
	public BufferedReader[] createNewInputReaders() throws IOException {

		if (getDataFileLocations() == null) {

			throw new NullPointerException("Can't open a stream on a null location");
		}
		for (int i = 0; i < getDataFileLocations().length; i++) {
			boolean createBR = true;
			if (getDataFileLocations()[i].toString().endsWith(".gz")) {
				try {
					InputStream in = openLocation(getDataFileLocations()[i]);
					BufferedReader br;
					try {
						br = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(in), "ISO-8859-1"));
					} catch (IOException gzex) {
						in.close();
						throw gzex;
					}
					br.close();
					createBR = false;
				} catch (IOException e) {
					// continue with normal operations
				}
			}
			if (createBR) {
				BufferedReader br = new BufferedReader(new InputStreamReader(openLocation(getDataFileLocations()[i])));
				br.close();
			}
		}
		return new BufferedReader[0];
	}

}
