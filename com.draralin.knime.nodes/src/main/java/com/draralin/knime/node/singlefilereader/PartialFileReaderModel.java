package com.draralin.knime.node.singlefilereader;

import com.draralin.knime.util.MAEFileReaderNodeSettings;
import com.draralin.knime.util.NodeUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.FileUtil;

/**
 * A reader model that keeps its file location and range options in MAEFileReaderNodeSettings,
 * alongside the base class's file name.
 */
public abstract class PartialFileReaderModel extends SingleFileReaderModel {
	protected MAEFileReaderNodeSettings m_frSettings;

	/** config key to load all structures in one cell */
	public static final String CFG_LOAD_INTO_ONE_CELL = "load_into_one_cell";
	/** Should all structures in the file be loaded into the same cell */
	protected boolean m_loadIntoOneCell = false;

	/**
	 * Leaves the settings null, so configure fails until settings have been loaded.
	 */
	protected PartialFileReaderModel(String nodeName, NodeUtils.TypeEnum typeEnum, DataType dType) {
		super(nodeName, typeEnum, dType);
		m_frSettings = null;
	}

	/**
	 * Constructor for a single file reader that reads partial files.
	 * 
	 * @param nodeName
	 *            Name of the file reader node
	 * @param typeEnum
	 *            Type of data being read in
	 * @param dType
	 *            DataType of the DataTableSpec of the output DataTable
	 * @param context
	 *            NodeCreationContext, used for default values
	 */
	public PartialFileReaderModel(String nodeName, NodeUtils.TypeEnum typeEnum, DataType dType,
			NodeCreationContext context) {
		super(nodeName, typeEnum, dType);

		m_frSettings = new MAEFileReaderNodeSettings();
		// Presets the file location from the creation context's URL.
		m_frSettings.setDataFileLocation(context.getUrl());
	}

	/**
	 * This method checks the settings of the input file provided by the user. It warns the users in case the file
	 * cannot be accessed.
	 * 
	 * @param inSpecs
	 *            is an array of DataTableSpec of input DataTables. This node has no input port and so the input port
	 *            can be ignored.
	 */
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException {
		if (m_frSettings == null) {
			throw new InvalidSettingsException(String.format("%s needs to be setup", m_nodeName));
		}
		URL url = m_frSettings.getDataFileLocation();
		if (url == null) {
			throw new InvalidSettingsException(String.format("%s: need to configure input file", m_nodeName));
		}

		// Unlike the base class, an unreachable file only produces a warning here, so the node can
		// still be configured.
		try {
			FileUtil.openStreamWithTimeout(url).close();
		} catch (IOException ex) {
			setWarningMessage("Cannot access '" + url + "': " + ex.getMessage());
		}

		return createDataTableSpec();
	}

	/**
	 * This method saves current settings of the node in the configuration.
	 * 
	 * @param settings
	 *            is the configuration object where settings parameters are saved
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
		settings.addBoolean(CFG_LOAD_INTO_ONE_CELL, m_loadIntoOneCell);

		// save the URL
		MAEFileReaderNodeSettings tempSettings = (m_frSettings != null) ? m_frSettings
				: new MAEFileReaderNodeSettings();
		// When no settings have been loaded yet, defaults are written so the keys always exist.
		tempSettings.saveToConfiguration(settings);

		super.saveSettingsTo(settings);
	}

	/**
	 * This method loads settings from the configuration.
	 * 
	 * @param settings
	 *            is the saved configuration
	 */
	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {

		// Throws if the key is absent, which stops the load before any other field changes.
		m_loadIntoOneCell = settings.getBoolean(CFG_LOAD_INTO_ONE_CELL);

		try {
			// Missing or invalid reader keys fall back to defaults instead of failing the load.
			m_frSettings = new MAEFileReaderNodeSettings(settings);
		} catch (InvalidSettingsException ex) {
			m_frSettings = new MAEFileReaderNodeSettings();
		}

		try {
			// If the base class cannot read its file name, the location from the reader settings
			// is used instead.
			super.loadValidatedSettingsFrom(settings);
		} catch (InvalidSettingsException ex) {
			this.m_fileName = m_frSettings.getDataFileLocation();
		}
	}

	/**
	 * Checks whether the configured input file can still be accessed and logs a message if it cannot.
	 * 
	 * @param nodeInternDir
	 *            the directory of the node internals
	 * @param exec
	 *            used for the progress bar
	 */
	@Override
	protected void loadInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// There is nothing to check until settings and a file location exist. An unreachable file
		// is only logged and never makes loading fail.
		if (m_frSettings == null) {
			return;
		}

		URL url = m_frSettings.getDataFileLocation();
		if (url == null) {
			return;
		}
		try {
			FileUtil.openStreamWithTimeout(url).close();
		} catch (IOException ioex) {
			logger.info("The file '" + url.toString() + "' can't be accessed anymore!");
		}
	}
}
