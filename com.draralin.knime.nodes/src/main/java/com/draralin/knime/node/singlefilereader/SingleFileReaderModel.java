package com.draralin.knime.node.singlefilereader;

import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the Model implementation of SingleFileReaderModel.
 *
 */

public abstract class SingleFileReaderModel extends SchroNodeModel {
	
	protected NodeUtils.TypeEnum m_typeEnum;
	protected DataType m_outDataType;

	/** Config key to be used to store the file name */
	public static final String CFG_FILE_NAME = "filename";

	/** File Name read from the config file or the file chooser */
	protected URL m_fileName = null;

	/** variable to store the absolute path of the selected file. */
	protected File m_filePath = null;

	/** This node has no data input */
	public static final int NUM_INPORTS = 0;

	/** This node has a single data output */
	public static final int NUM_OUTPORTS = 1;

	/**
	 * Constructor for the node model which will read the selected data files.
	 */
	public SingleFileReaderModel(String nodeName, NodeUtils.TypeEnum typeEnum, DataType dType) {
		// Zero input ports and one output port.
		super(NUM_INPORTS, NUM_OUTPORTS);
		m_nodeName = nodeName;
		m_typeEnum = typeEnum;
		m_outDataType = dType;
	}

	/**
	 * Populate the DataTableSpec[0] with data read from File.
	 * 
	 * @return Output Table populated with the data read from the file
	 */
	protected abstract BufferedDataTable[] populateOutputTable() throws Exception;

	/**
	 * This method is executed when the node is executed. It calls populateOutputTable to read the file and cleans up
	 * the temporary files afterwards.
	 * 
	 * @param inData
	 *            The input data of this node. This node has no input port.
	 * @param exec
	 *            Used by KNIME to display progress.
	 * @return Output Table populated with the data read from the file
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {
		m_exec = exec;
		setJobname(m_nodeName);

		// Temporary files must be set up before reading. Afterwards the readers are closed, and
		// the temp directory is removed only if the plugin preference allows it.
		setTempFile();
		BufferedDataTable[] outputBT;
		try {
			outputBT = populateOutputTable();
		} finally {
			// This runs regardless of the delete-temp-files preference.
			m_tempFileObj.cleanupReaders();
			/**
			 * Clean up temp directory after execution, as long as plugin preference to keep temp files is not used
			 */
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
		}

		exec.setProgress(0.01, "Finished");
		this.setStatus(SchroNodeModel.Status.FINISHED);
		// Clearing m_exec ends the window in which populateOutputTable may use it.
		m_exec = null;

		return outputBT;
	}

	/**
	 * This method creates the output table spec with a single column of the output data type.
	 * 
	 * @return an array with the DataTableSpec of the output port
	 */
	protected DataTableSpec[] createDataTableSpec() {
		int numCols = 1;
		DataColumnSpec[] dcs = new DataColumnSpec[numCols];
		DataColumnSpecCreator dcsc = null;

		// The single column takes its name from the type's default column name and its type from
		// the DataType given to the constructor.
		TypeObject tObj = TypeObject.get(m_typeEnum);
		dcsc = new DataColumnSpecCreator(tObj.getDefaultColumnName(), m_outDataType);
		dcs[0] = dcsc.createSpec();

		DataTableSpec[] dts = new DataTableSpec[NUM_OUTPORTS];
		dts[0] = new DataTableSpec(dcs);

		return dts;
	}

	/**
	 * This method checks that the input file is set and exists, and returns the output table spec. Since this node has
	 * only output ports the inSpecs has zero elements.
	 * 
	 * @param inSpecs
	 *            is an array of DataTableSpec of input DataTables. This node has no input port and so the input port
	 *            can be ignored.
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// Configuration fails when no file is set or the URL cannot be found, so the node cannot
		// run without an existing input.
		if (m_fileName == null) {
			throw new InvalidSettingsException("Reader needs to be setup");
		}

		if (!SchrodFileUtils.urlExists(m_fileName)) {
			throw new InvalidSettingsException(String.format("URL '%s' does not exist", m_fileName));
		}

		return createDataTableSpec();
	}

	/**
	 * This method saves current settings of the node in the configuration. It saves the file name selected by the
	 * user and the plugin version.
	 * 
	 * @param settings
	 *            is the configuration object where settings parameters are saved
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		/** This node will save the file name */
		String sUrl = (m_fileName != null) ? m_fileName.toString() : "";
		// A null file name is stored as an empty string, and loadValidatedSettingsFrom turns the
		// empty string back into null.
		settings.addString(CFG_FILE_NAME, sUrl);

		/** Version of the plugin to be stored for plugin upgrade purpose */
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}

	/**
	 * This method loads settings from the configuration. It loads the file name of the node.
	 * 
	 * @param settings
	 *            is the saved configuration
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

		printPluginVersion(settings);

		/** URL - Full Path to the selected File or a directory is saved here */
		String sUrl = settings.getString(CFG_FILE_NAME);
		// An empty string means no file was chosen. A malformed URL is rethrown as
		// InvalidSettingsException.
		if (sUrl.isEmpty()) {
			m_fileName = null;
		} else {
			try {
				m_fileName = SchrodFileUtils.stringToURL(sUrl);
			} catch (MalformedURLException e) {
				throw new InvalidSettingsException(e.getMessage());
			}
		}
	}
}
