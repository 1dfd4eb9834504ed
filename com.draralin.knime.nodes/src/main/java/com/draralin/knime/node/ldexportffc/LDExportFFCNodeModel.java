/*
 * Exports image cells to a LiveReport column by running an external backend script. configure
 * resolves the image and corporate ID columns to indices and requires a non-empty LiveReport
 * column name and URL. execute writes each row's image to a file named by its corporate ID inside
 * a job folder, builds a quoted command line that includes the credentials, then runs the script
 * on the thread built by createExecThread. That thread stores the process exit status in
 * m_exitStatus, which execute checks once executeAndUpdateViews returns. The node has no output
 * ports and returns null.
 */
package com.draralin.knime.node.ldexportffc;

import com.draralin.knime.util.DataCellUtils;
import com.draralin.knime.util.LiveDesignUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * LDExportFFC node model: exports images to a LiveReport column using the corporate ID.
 */

public class LDExportFFCNodeModel extends SchroNodeModel {

	
/* Node name */
static final String NODE_NAME = "LDExportFFC"; 
	
/* Allowed types in the image column and the corporate ID column */
static String[] m_allowedInputTypes = new String[] { "PNGImage", "SVGImage" };
/**
 * The corporate ID column must have one of these types, checked both in configure and in the
 * dialog.
 */
static String[] m_allowedCorpIDTypes = new String[] { "String" };
static String[] m_allowedOutputTypes = new String[] {};

/**
 * Image column name, saved under the key column_name; the index stays -1 until configure resolves
 * it.
 */
protected String m_columnName = "";
protected int m_columnIndex = -1;

public static final String CFG_CORPID_COLUMN = "corpid_column";
	String m_corpIdColumnName = "";
protected int m_corpIdIndex = -1;

public static final String CFG_LR_COLUMN_NAME = "lr_column_name";
String m_lrColumnName = "New Column";

static final String CFG_LR_URL = "lr_url";
String m_lrURL = "";

/**
 * Written by the exec thread and read by execute afterwards; -1 marks an IO or interrupt failure
 * in that thread.
 */
protected int m_exitStatus = 0;
/* Backend script */
static final String BACKEND_SCRIPT = "export_ffc_to_ld.py";

/* Input arguments: -jobname -input_folder -column_name -lr_url -username -password */
static final String ARGS_FORMATTER = " -jobname %s -input_folder %s -column_name %s -lr_url %s -username %s -password %s";


static final int m_numInports = 1;
static final int m_numOutports = 0;

static final int IN_PORT = 0;
static final String flowVariablePrefix = "LDExportFFC";

	/**
	 * Constructor for the node model.
	 */
	protected LDExportFFCNodeModel(int numViews) {

		super(m_numInports, m_numOutports, numViews);
		m_nodeName = NODE_NAME;
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData)
			throws Exception {
		// Only this folder's name goes on the command line; exec receives m_tempDir separately.
		File inputFolder = new File(m_tempDir, m_jobname);
		prepareInputFiles(inData[IN_PORT], inputFolder);
		Map.Entry<String, String> credentials = LiveDesignUtils
				.getCredentials(getCredentialsProvider());
		// Each argument passes through shellQuote; the password is part of cmdline, so it is
		// logged only through logCommandWithoutPassword.
		String cmdline = MAEFileUtils.prepareScriptCmd(BACKEND_SCRIPT)
				+ String.format(ARGS_FORMATTER, shellQuote(m_jobname), shellQuote(inputFolder.getName()) ,
			shellQuote(m_lrColumnName), shellQuote(m_lrURL), shellQuote(credentials.getKey()) ,shellQuote(credentials.getValue()));
		MAEFileUtils.loadFileToScriptTempIfNotExists(BACKEND_SCRIPT, logger) ;
		MAEFileUtils.loadFileToScriptTempIfNotExists("knime_ld_utils.py", logger) ;
		// Reset before each run so a status left from an earlier execution cannot fail this one.
		m_exitStatus = 0;
		// The thread must exist before executeAndUpdateViews, which drives the run and returns
		// once it is done.
		createExecThread(cmdline);
		setStatus(Status.RUNNING);
		executeAndUpdateViews();
		// This check comes before the cancel check, so a nonzero status from a canceled run is
		// reported as this error rather than as Canceled.
		if(m_exitStatus != 0) {
			logger.error("Backend returned an exit status: " + m_exitStatus);
			throw new Exception("Error in exporting ffc to LiveDesign.");
		}
		if (m_isCanceled) {
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			// Temporary files are deleted only when the plugin's setting allows it; readers and
			// view streams are closed in every case.
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		return null;
	}
	/**
	 * Wraps a value in single quotes so it is passed to the backend as one argument.
	 */
	private static String shellQuote(String value) {
		// A null value becomes the empty argument ''.
		if (value == null) {
			value = "";
		}
		// Each single quote closes the quoting, adds an escaped quote and reopens it: O'Brien
		// becomes 'O'\''Brien'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Writes each row's image cell to a file in the input folder, named by its corporate ID.
	 */
	protected void prepareInputFiles(BufferedDataTable inData, File inputFolder) {
		long startTime = System.currentTimeMillis();
		inputFolder.mkdirs();
		 inData.forEach(row -> {
			// Rows missing either the corporate ID or the image are logged and skipped, so no file
			// is written for them.
			DataCell corpIdCell = row.getCell(m_corpIdIndex);
			if (corpIdCell.isMissing()) {
				logger.infoWithFormat("Missing Corporate Id at Row:%s", row.getKey().getString());
				return;
			}
			// The cell's string form is the base name of the written file.
			String corpId = corpIdCell.toString();
			DataCell dCell = row.getCell(m_columnIndex);
			if (dCell.isMissing()) {
				logger.infoWithFormat("Missing cell at Row:%s", row.getKey().getString());
				return;
			}
			DataCellUtils.writeCellToFile(dCell, inputFolder, corpId);
		});
		logger.info("Preparing input files completed: " + getElapsedTime(startTime));
	}

	/**
	 * Creates the thread that runs the backend script and records its exit status.
	 */
	protected void createExecThread(final String cmdline) {
		// The thread is only assigned here, not started.
		m_execThread = new Thread() {
			@Override
			public void run() {
				Process proc = null;
				try {
					long startTime = System.currentTimeMillis();
					proc = MAEFileUtils
							.exec(cmdline, null, m_tempDir, null, null, false);
					LiveDesignUtils.logCommandWithoutPassword(cmdline, logger);
					m_views.add(new ViewData(LDExportFFCNodeModel.this,
							m_viewSource.STDOUTERR, m_viewDest.CONSOLE, proc, 0));
					m_allProcs.add(proc);
					// Blocks until the script exits; on cancel it returns without logging the
					// elapsed time.
					m_exitStatus = proc.waitFor();
					if (m_isCanceled) {
						return;
					}
					logger.info("Completed time " + getElapsedTime(startTime));
				} catch (IOException ioe) {
					// Both failures set the status to -1 so that execute raises an error.
					ioe.printStackTrace();
					m_exitStatus = -1;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					m_exitStatus = -1;
				}
			}
		};
	}

	

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		if (inSpecs[0] != null) {
			m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
		}
		if (inSpecs[0] != null) {
			m_corpIdColumnName = validateSpecs(inSpecs[0], m_corpIdColumnName, m_allowedCorpIDTypes);
		}
		m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
		m_corpIdIndex = inSpecs[0].findColumnIndex(m_corpIdColumnName);
		// These checks run on every configure, so an empty name or URL leaves the node
		// unconfigured.
		if (m_lrColumnName.isEmpty()) {
			throw new InvalidSettingsException("Freeform column name is empty. Specify a column name.");
		}
		if (m_lrURL.isEmpty()) {
			throw new InvalidSettingsException("Livereport URL is empty. Specify a valid URL.");
		}
		return null;
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		printPluginVersion(settings);
		try {
			// Each key is read on its own; a missing key prints its stack trace and keeps the
			// field's current value.
			m_columnName = settings.getString("column_name");
		} catch (InvalidSettingsException iex) {
			iex.printStackTrace();
		}
		try {
			m_corpIdColumnName = settings.getString(CFG_CORPID_COLUMN);
		} catch (InvalidSettingsException iex) {
			iex.printStackTrace();
		}
		try {
			m_lrColumnName = settings.getString(CFG_LR_COLUMN_NAME);
		} catch (InvalidSettingsException iex) {
			iex.printStackTrace();
		}
		try {
			m_lrURL = settings.getString(CFG_LR_URL);
		} catch (InvalidSettingsException iex) {
			iex.printStackTrace();
		}
	}

	/**
	 * Left empty, so all checks happen in configure.
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys match the ones read in loadValidatedSettingsFrom; the plugin version is also
		// written, and printPluginVersion receives these settings on load.
		settings.addString("column_name", m_columnName);
		settings.addString(CFG_CORPID_COLUMN, m_corpIdColumnName);
		settings.addString(CFG_LR_COLUMN_NAME, m_lrColumnName);
		settings.addString(CFG_LR_URL, m_lrURL);
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}
}
