package com.draralin.knime.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.FileUtil;

/**
 * Reader settings holding the data file URL and which structures to import, with defaults of all
 * structures, to the end, starting at 1, total 1.
 */
public class MAEFileReaderNodeSettings {
	/** Key to store data file location (value: {@value}) */
	public static final String CFGKEY_DATAURL = "DataURL";


	/* Location of input data */
	private URL m_dataFileLocation = null;

	public boolean m_importAllStructures;
	public int     m_startLigand;
	public int     m_totalLigand;
	public boolean m_importToEnd;

	/**
	 * Create a new node settings object from the given configuration.
	 *
	 * @param cfg a previously saved configuration
	 * @throws InvalidSettingsException if the configuration has missing or
	 *   invalid data
	 */
	public MAEFileReaderNodeSettings(final NodeSettingsRO cfg) throws InvalidSettingsException {
		// A missing DataURL key leaves the location unset, matching a configuration saved
		// without a location.
		String surl = cfg.getString(CFGKEY_DATAURL, null);
		URL url = null;
		try {
			url = surl == null ? null : MAEFileUtils.textToURL(surl);
			m_dataFileLocation = url;
		} catch (MalformedURLException ex) {
			throw new InvalidSettingsException("Unparseable URL: " + surl, ex);
		}
		// If any of the four range keys is missing, all four are reset to the defaults, including
		// those already read.
		try {
			m_importAllStructures = cfg.getBoolean("importAll");
			m_importToEnd         = cfg.getBoolean("importToEnd");
			m_startLigand         = cfg.getInt("startLigand");
			m_totalLigand         = cfg.getInt("totalLigand");
		} catch (Exception ex) {
			m_importAllStructures = true;
			m_importToEnd         = true;
			m_startLigand         = 1;
			m_totalLigand         = 1;
		}
	}

	/**
	 * Create a new node settings object with default values.
	 */
	public MAEFileReaderNodeSettings() {
		m_importAllStructures = true;
		m_importToEnd         = true;
		m_startLigand         = 1;
		m_totalLigand         = 1;
	}

	/**
	 * Saves the current state of this node's settings into the passed config.
	 *
	 * @param cfg a configuration to be writable
	 */
	public void saveToConfiguration(final NodeSettingsWO cfg) {
		cfg.addBoolean("importAll", m_importAllStructures);
		cfg.addBoolean("importToEnd", m_importToEnd);
		cfg.addInt("startLigand", m_startLigand);
		cfg.addInt("totalLigand", m_totalLigand);

		// The URL is written only when it is set; see the constructor for what happens on reload.
		if (m_dataFileLocation != null) {
			cfg.addString(CFGKEY_DATAURL, m_dataFileLocation.toString());
		}
	}

	/**
	 * Returns data file location.
	 * @return Data file location (might be <code>null</code>).
	 */
	public URL getDataFileLocation() {
		return m_dataFileLocation;
	}

	/**
	 * Sets the data file location
	 * @param url Data file location (might be <code>null</code>).
	 */
	public void setDataFileLocation(final URL url) {
		m_dataFileLocation = url;
	}

	public BufferedReader createNewInputReader() throws IOException {
		if (getDataFileLocation() == null) {
			// Signals a null location with NullPointerException, not IOException.
			throw new NullPointerException(
					"Can't open a stream on a null location");
		}
		BufferedReader result = null;
		// Gzip is detected only from the ".gz" suffix of the URL string. A multi-member stream
		// handles concatenated gzip files; if opening it fails, the plain reader below is used.
		if (m_dataFileLocation.toString().endsWith(".gz")) {
			// if a gzipped file, try to open multi-member stream.
			// the default GZIPInputStream will only read the first member
			InputStream in = null;
			try {
				in = FileUtil.openStreamWithTimeout(m_dataFileLocation);
				result = new BufferedReader(
						new InputStreamReader(new MultiMemberGZIPInputStream(
								in),
								"ISO-8859-1"));
			} catch (IOException ioe) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException closeEx) {
						// ignore
					}
				}
				// ignore. Default to the unzipped InputStreamReader, which
				// will choke on the gunzip data (unless there is only 1 set).
			}
		}
		if (result == null) {
			// This reader uses the platform default charset, while the gzip path uses ISO-8859-1.
			result = new BufferedReader(new InputStreamReader(
					FileUtil.openStreamWithTimeout(m_dataFileLocation)));
		}
		return result;
	}
}
