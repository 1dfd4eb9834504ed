package com.draralin.knime.readers;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This class stores the list of data files, addition to a boolean flag array
 * indicating whether the structures are to be imported or not.
 * 
 * 
 */
public class StructureTableSettings extends FileTableSettings {

	/** Config key for boolean array used to represent importing all structures */
	public static final String CFGKEY_IMPORT_ALL = "importAll";
	/** Config key for boolean array used to represent importing to end of the file */
	public static final String CFGKEY_IMPORT_TO_END = "importToEnd";
	/** Config key for integer array holding the first ligand to be imported */
	public static final String CFGKEY_START_LIGAND = "startLigand";
	/** Config key for integer array holding the number of ligands to be imported */
	public static final String CFGKEY_TOTAL_LIGAND = "totalLigand";
	
	/**Boolean array used to represent importing all structures*/
	protected boolean[] m_importAllStructures = null;
	/**Boolean array used to represent importing to end of the file*/
	protected boolean[] m_importToEnd = null;
	/**Integer array holding the first ligand to be imported*/
	protected int[] m_startLigand = null;
	/**Integer array holding the number of ligands to be imported*/
	protected int[] m_totalLigand = null;

	private static final NodeLogger logger = NodeLogger.getLogger(StructureTableSettings.class);

	/**
	 * 
	 * {@inheritDoc}
	 */
	public StructureTableSettings(final NodeSettingsRO settings) 
			throws InvalidSettingsException {
		// The base constructor loads the file list first. Its size sets the length of every
		// default array below.
		super(settings);
		
		int numUrls = m_dataFileLocations.size();
		
		// Check whether the structures are to be imported from a given file.
		// If this setting is not found, it is assumed that all the structures 
		// in the file are to be read
		m_importAllStructures = settings.getBooleanArray(CFGKEY_IMPORT_ALL, (boolean[]) null);
		if (m_importAllStructures == null) {
			m_importAllStructures = new boolean[numUrls];
			Arrays.fill(m_importAllStructures, true);
		}
		
		// Check whether the structures are to be imported until the end
		// of the file. If this setting is not found, it is assumed that 
		// it needs to go until the end of the file
		m_importToEnd = settings.getBooleanArray(CFGKEY_IMPORT_TO_END, (boolean[]) null);
		if (m_importToEnd == null) {
			m_importToEnd = new boolean[numUrls];
			Arrays.fill(m_importToEnd, true);
		}
		
		// If the array to store the starting ligand to be imported for
 		// each file is not found, set all values to 1
		m_startLigand = settings.getIntArray(CFGKEY_START_LIGAND, (int[]) null);
		if (m_startLigand == null) {
			m_startLigand = new int[numUrls];
			// Structures are counted from 1, which matches the dialog rejecting any Start below 1.
			Arrays.fill(m_startLigand, 1);
		}
		
		// If the array to store the total number of ligands to be imported for
		// each file is not found, set all values to 1
		m_totalLigand = settings.getIntArray(CFGKEY_TOTAL_LIGAND, (int[]) null);
		if (m_totalLigand == null) {
			m_totalLigand = new int[numUrls];
			Arrays.fill(m_totalLigand, 1);
		}
	}

	/**
	 * Parameter-less Constructor
	 */
	public StructureTableSettings() {
		// All four arrays stay null until setDataFileLocations or the setters fill them. The
		// dialog then shows an empty table.
		super();		
	}
	
	/**
	 * Retrieve boolean array indicating if the user wants the structures
	 * to be imported from a file or not
	 * @return
	 */
	public boolean[] getImportAllArray() {
		// The stored array itself is returned, so changes made by the caller change these
		// settings.
		return m_importAllStructures;
	}
	
	/**
	 * Boolean array indicating whether to import everything up to the end
	 * of the file
	 * @return
	 */
	public boolean[] getEndArray() {
		return m_importToEnd;
	}
	
	/**
	 * Array with the first ligand in each file which is to be imported
	 * @return
	 */
	public int[] getStartArray() {
		return m_startLigand;
	}
	
	/**
	 * Array with the total number of ligands in each file to be imported
	 * @return
	 */
	public int[] getTotalArray() {
		return m_totalLigand;
	}

	/**
	 * Set array indicating whether to import the entire file 
	 */
	protected void setImportAllArray(boolean[] importAll) {
		// Stores the caller's array by reference.
		m_importAllStructures = importAll;
	}
	
	/**
	 * Set array indicating whether to import everything up to the end
	 * of the file. If this is false, then it means that only the starting
	 * indices and the number of structures are provided
	 */
	protected void setEndArray(boolean[] end) {
		m_importToEnd = end;
	}
	
	/**
	 * Array with the first ligand in each file which is to be imported
	 */
	protected void setStartArray(int[] start) {
		m_startLigand = start;
	}
	
	/**
	 * Array with the total number of ligands in each file to be imported
	 */
	protected void setTotalArray(int[] total) {
		m_totalLigand = total;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void saveToConfiguration(final NodeSettingsWO settings) {
		// These keys must match the ones read in the constructor. The base settings are written
		// first.
		super.saveToConfiguration(settings);
		try {		
			settings.addBooleanArray(CFGKEY_IMPORT_ALL, m_importAllStructures);
			settings.addBooleanArray(CFGKEY_IMPORT_TO_END, m_importToEnd);
			settings.addIntArray(CFGKEY_START_LIGAND, m_startLigand);
			settings.addIntArray(CFGKEY_TOTAL_LIGAND, m_totalLigand);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Set the files to be imported
	 * @param urls - list of the files specified for input
	 */
	@Override
	public void setDataFileLocations(final List<URL> urls) {		
		super.setDataFileLocations(urls);
		
		int numUrls = m_dataFileLocations.size();
		
		try {
			// Only null arrays get defaults. An existing array keeps its length even if the new
			// file list is longer or shorter. For example, a two-entry array stays at two entries
			// after three files are set.
			if (m_importAllStructures == null) {
				m_importAllStructures = new boolean[numUrls];
				Arrays.fill(m_importAllStructures, true);
			}
			if (m_importToEnd == null) {
				m_importToEnd = new boolean[numUrls];
				Arrays.fill(m_importToEnd, true);
			}
			if (m_startLigand == null) {
				m_startLigand = new int[numUrls];
				Arrays.fill(m_startLigand, 1);
			}
			if (m_totalLigand == null) {
				m_totalLigand = new int[numUrls];
				Arrays.fill(m_totalLigand, 1);
			}
		} catch (Exception ex) {
			logger.debug(ex.getMessage());
			ex.printStackTrace();
		}

	}
	
	
}
