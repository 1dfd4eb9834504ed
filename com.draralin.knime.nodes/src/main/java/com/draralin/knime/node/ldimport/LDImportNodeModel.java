/*
 * Runs a Python backend script as an external process that imports structures from a remote report
 * into a temporary .mae or .sdf file, then turns that file into a one-column KNIME table.
 * configure only validates the connection port and the one-step report ID, and returns no spec.
 * execute builds the command from the connection and the stored settings, then runs the process on
 * a separate thread whose console output feeds a view. It checks the exit status and cancellation,
 * finds the output file, optionally collects the properties to keep, and then builds the spec and
 * fills the table. The settings methods persist the fields; loading also parses the stored config
 * text into m_configMap, which prepareCommand and populateOutputColumns read later.
 */
package com.draralin.knime.node.ldimport;

import com.draralin.knime.port.connection.ConnectionInformation;
import com.draralin.knime.port.connection.ConnectionInformationPortObject;
import com.draralin.knime.util.LiveDesignUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.ScriptLoader;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * Node model of the "LDImport" node.
 *
 * The node's execute method imports structures from a LiveDesign LiveReport
 * into a Maestro or SD file, as specified in the node's configuration.
 *
 */
public class LDImportNodeModel extends SchroNodeModel {

	/**
	 * Controls whether execute reads the output file's properties: only ROW_PER_POSE calls
	 * populateOutputColumns, while the other mode leaves the imported column list empty after
	 * execute clears it.
	 */
	public enum OutputMode {
		ROW_PER_POSE_NOT_EXTRACTED("Row per pose (not extracted)"),
		ROW_PER_POSE("Row per pose");

		/**
		 * Display text; settings store the constant name instead, so renaming a label does not
		 * break saved workflows but renaming a constant does.
		 */
		private String label;

		private OutputMode(String mode) {
			label = mode;
		}

		public String label() {
			return label;
		}

		/**
		 * Labels come out in declaration order, so index i matches values()[i].
		 */
		public static String[] allLabels() {
			String[] labels = new String[values().length];
			int idx = 0;
			for (OutputMode e : values()) {
				labels[idx++] = e.label;
			}
			return labels;
		}

		/**
		 * Compares against the constant name exactly and case-sensitively; it returns null rather
		 * than throwing when nothing matches.
		 */
		public static OutputMode valueOfName(String name) {
			for (OutputMode e : values()) {
				if (e.name().equals(name)) {
					return e;
				}
			}
			return null;
		}

		/**
		 * Same lookup as valueOfName, but it matches the display label and also returns null on no
		 * match.
		 */
		public static OutputMode valueOfLabel(String label) {
			for (OutputMode e : values()) {
				if (e.label.equals(label)) {
					return e;
				}
			}
			return null;
		}
	}

	/** Unique name for this node */
	static String nodeName = "LDImport";

	// Allowed types for input and output ports
	static String[] m_allowedInputTypes = {};
	/**
	 * These strings are compared literally elsewhere: "Sdf" makes prepareCommand add -osd and
	 * execute expect .sdf, and any other value gives .mae.
	 */
	static String[] m_allowedOutputTypes = {
			"Maestro",
			"Sdf"
	};

	// Settings
	String m_outputColumnStruct = "Output only";
	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false;
	/**
	 * Empty means calculateOutputDTS fills in the type's default column name on first use; that
	 * name then stays in the field and is saved.
	 */
	String m_outputColumnName = "";

	// Non-Settings
	Vector<NodeUtils.Column> m_outputColumnsArr[] = null;
	/**
	 * Per-port arrays, each NUM_OUTPORTS long and indexed by port, are reallocated by
	 * calculateOutputDTS on each execute and then read and updated by NodeUtils.
	 */
	String m_outputColumnStructsArr[] = null;
	boolean m_redoDataTableSpecArr[] = null;
	Vector<DataColumnSpecCreator> m_dataColumnSpecCreatorsArr[] = null;
	DataColumnSpec[][] m_dataColumnSpecsArr = null;
	DataTableSpec[] m_outputDataTableSpecsArr = null;

	// Configuration to select output mode.
	static final String CFG_OUTPUT_MODE = "output_mode";
	/**
	 * Default mode skips property extraction.
	 */
	private OutputMode m_outputMode = OutputMode.ROW_PER_POSE_NOT_EXTRACTED;

	// Model fields to store node configuration data from NodeDialog.
	static final String CFG_ONE_STEP_IMPORT = "one_step_import";
	/**
	 * When true, the report ID comes from m_oneStepLiveReport and the backend writes its own
	 * jobname.inp config; when false, host, ID and columns come from m_configMap.
	 */
	boolean m_oneStepImport = false;

	static final String CFG_ONE_STEP_LIVEREPORT = "one_step_livereport";
	String m_oneStepLiveReport = "";

	static final String CFG_ONE_STEP_COMPOUNDS_ONLY = "one_step_compounds_only";
	boolean m_oneStepCompoundsOnly = false;

	static final String CFG_INP_FILE = "inp_file";
	/**
	 * Stored config text from the dialog; empty means none was ever produced, which execute
	 * rejects unless one-step import is on.
	 */
	String m_inpData = "";

	/**
	 * Stays null until loaded settings contain CFG_INP_FILE; holds the host, report ID, column
	 * IDs, names and types keys read by prepareCommand and populateOutputColumns.
	 */
	Map<String, String> m_configMap = null;

	static final String BACKEND_SCRIPT = "import_from_ld.py";
	/**
	 * Applied line by line to the console text; for "5 structures have been imported from the
	 * LiveReport: abc ", group 2 is "abc ", which execute trims to "abc".
	 */
	static final Pattern IMPORT_LR_URL_REPORT_PATTERN = Pattern.compile("^(.*) have been imported from the LiveReport: (.*)$");

	static final int NUM_INPORTS = 1;
	static final int NUM_OUTPORTS = 1;

	static final String flowVariablePrefix = "LDImport";

	/**
	 * Written by the exec thread and read by execute after the run: the process exit code, or -1
	 * after an IOException or interruption.
	 */
	protected int m_exitStatus = 0;
	/**
	 * Recomputed in execute from m_outputType before populateOutputFiles builds the expected file
	 * name.
	 */
	String m_outExt = ".mae";
	static final int CREDENTIAL_PORT = 0;
	static final int OUT_PORT = 0;
	/**
	 * Property names found in both the output file and the report's columns; they become the
	 * column list in calculateOutputDTS.
	 */
	private List<String> m_importedColumnNames = new ArrayList<>();

	/**
	 * Set in configure; execute and prepareCommand use it, so configure must have run before
	 * execute.
	 */
	private ConnectionInformation m_connectionInformation;

	static final List<String> KNIME_SCRIPTS = Arrays.asList(
		BACKEND_SCRIPT,
		"knime_ld_utils.py"
	);
	/**
	 * Static, so the scripts are registered once per class load; execute calls loadAll before
	 * building the backend thread.
	 */
	static final ScriptLoader KNIME_SCRIPTS_LOADER = new ScriptLoader();
	static {
		KNIME_SCRIPTS_LOADER.addScripts(KNIME_SCRIPTS);
	}

	/**
	 * Constructor for the node model.
	 */
	protected LDImportNodeModel(final int numViews) {
		// One input port carrying connection information and one data table output.
		super( new PortType[] {ConnectionInformationPortObject.TYPE},
			   new PortType[]{ BufferedDataTable.TYPE }, numViews);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final PortObject[] inData,
			final ExecutionContext exec) throws Exception {
		checkLicense();
		checkDraralin();
		clearAllViews();
		m_exec = exec;
		setJobname(nodeName);

		// Initialize tempDir and tempFile
		setTempFile();

		// Check if Live URL & Live Report ID have already been configured.
		if (!m_oneStepImport && m_inpData.isEmpty()) {
			// In classic mode, m_inpData is the only source of the host and report ID, so without
			// it no command can be built.
			throw new InvalidSettingsException("Node must be configured at least once"
					+ " by clicking the 'Settings' button");
		}

        // Cleaning up first
		m_importedColumnNames.clear();

		// Create a SCommand
		SCommand command = new SCommand();
		// Clearing m_importedColumnNames first keeps names from a previous run out of this run's
		// column.
		command.setKNIMEScript(BACKEND_SCRIPT);

		// May throw before any process starts, for example when the classic-mode host does not
		// match or the login mode is unknown.
		prepareCommand(command);
        if (!m_oneStepImport) {
	        // Set the flow variable for later use in downstream nodes
	        String lrUrl = LiveDesignUtils.getLiveReportURL(m_configMap);
	        // Pushed before the run so it holds the configured report; it is overwritten below if
	        // the backend reports a URL.
	        pushFlowVariableString("lr_url", lrUrl);
	        logger.infoWithFormat("Structures will be imported from Live Report: %s", lrUrl);
        }

		KNIME_SCRIPTS_LOADER.loadAll();
		// Only builds the Thread and stores it in m_execThread; it is not started here.
		createExecThread(command);

		setStatus(Status.RUNNING);
        executeAndUpdateViews();

        // A non-zero status is ignored after a cancel, because the process was killed; the cancel
        // block below handles that case.
        if (m_exitStatus != 0 && !m_isCanceled) {
            logger.error("Backend returned an exit status: " + m_exitStatus);
            setStatus(Status.ERROR);
            throw new Exception("Error in importing structures from LiveDesign.");
        }

  		// Reset the flow variable if lr_url has been reported in the logged information
  		String reportText =  getViewText(OUT_PORT).toString();
  		// Only the first matching line counts, and its trimmed group 2 replaces the lr_url pushed
  		// earlier.
  		for (String line: reportText.split("\n")) {
  			Matcher matcher = IMPORT_LR_URL_REPORT_PATTERN.matcher(line);
  			if (matcher.find()) {
  				pushFlowVariableString("lr_url", matcher.group(2).trim() );
  				break;
  			}
  		}

		// If canceled by a user, do the cleanup and return
		if (m_isCanceled) {
			// Readers and view streams are closed before temp files may be deleted; deletion
			// happens only when DraralinUIPlugin.deleteTempFiles() returns true.
			m_tempFileObj.cleanupReaders();
	    	closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}

        // outputFileNames[port][column] holds a file name relative to m_tempDir; there is one
        // structure column per port.
        int numColumns = 1;
        String[][] outputFileNames = new String[NUM_OUTPORTS][numColumns];
		// Must be set before populateOutputFiles, which expects exactly m_jobname plus this
		// extension.
		m_outExt = m_outputType.equals("Maestro") ? ".mae" : ".sdf";
		populateOutputFiles(outputFileNames);

		if (m_outputMode.equals(OutputMode.ROW_PER_POSE)) {
			// Passes the file populateOutputFiles just confirmed, so the properties are read from
			// the actual backend output.
			populateOutputColumns(new File(m_tempDir, outputFileNames[0][0]));
		}

        // Must follow populateOutputColumns, because the column spec carries
        // m_importedColumnNames.
        calculateOutputDTS();

        // Now that we know the number of columns in the output tables,
        // allocate the DataContainer array.
        BufferedDataContainer[] bdc = new BufferedDataContainer[NUM_OUTPORTS];
        // The containers are created from the specs calculateOutputDTS just built, so the spec
        // arrays must be ready first.
        MAEFileUtils.populateDataContainers(bdc, m_outputDataTableSpecsArr, exec);

        logger.info("Preparing output");

        String viewText[] = {""};
        boolean viewShouldLogOnError[] = new boolean[NUM_OUTPORTS];
        boolean hasErrorsForLine[] = new boolean[NUM_OUTPORTS];

        boolean forEachRow = false;
        boolean groupOutput = false;
        try {
        	// No input table here, so prepareOutput gets null for the input, -1 as the column
        	// index, and no grouping or per-row mode.
        	int idxOfMaestroColToCopy = -1;

        	NodeUtils.prepareOutput(null, idxOfMaestroColToCopy, m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr, m_redoDataTableSpecArr,
        			groupOutput, 0, m_outputColumnsArr, m_outputColumnStructsArr,
        			outputFileNames, null, m_tempDir, m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), null,
        			exec, null, forEachRow, nodeName, logger, viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
        } catch (OutOfMemoryError omex) {
        	// Each catch repeats the cancel-path cleanup with its own status; OutOfMemoryError and
        	// general exceptions are rethrown as they are, while a cancel becomes a plain
        	// Exception("Canceled").
        	logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
        	m_tempFileObj.cleanupReaders();
        	closeAllViewStreams();
        	if (DraralinUIPlugin.deleteTempFiles()) {
        		m_tempFileObj.cleanup();
        	}
        	setStatus(Status.ERROR);
        	throw omex;
        }
        catch (CanceledExecutionException ceex) {
        	logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
        	m_tempFileObj.cleanupReaders();
        	closeAllViewStreams();
        	if (DraralinUIPlugin.deleteTempFiles()) {
        		m_tempFileObj.cleanup();
        	}
        	setStatus(Status.CANCELLED);
        	throw new Exception("Canceled");
        }
        catch (Exception ex) {
        	logger.error("Exception: Message='" + ex.getMessage() + "'");
        	m_tempFileObj.cleanupReaders();
        	closeAllViewStreams();
        	if (DraralinUIPlugin.deleteTempFiles()) {
        		m_tempFileObj.cleanup();
        	}
        	setStatus(Status.ERROR);
        	throw ex;
        }

        // Set Flow Variables
        resetFlowVariables(flowVariablePrefix);
        // Records which backend script produced the table, after the node-prefixed variables are
        // reset.
        pushFlowVariableString("backend", BACKEND_SCRIPT);

        BufferedDataTable[] outputBT = new BufferedDataTable[NUM_OUTPORTS];
        // Turns the filled containers into tables using the redo flags and spec arrays that
        // prepareOutput worked with.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, m_redoDataTableSpecArr, m_dataColumnSpecsArr, m_dataColumnSpecCreatorsArr, exec);

		// Same cleanup order as the error paths: readers, then view streams, then optional
		// temp-file deletion.
		m_tempFileObj.cleanupReaders();
        closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles()) {
			m_tempFileObj.cleanup();
		}

		exec.setProgress(1.0, "Finished");
		setStatus(Status.FINISHED);
		// Cleared so the execution context is not kept after the run.
		m_exec = null;
		return outputBT;
	}

	/**
	 * @param outputFile stores row per pose output.
	 * @throws InvalidSettingsException
	 */
	protected void populateOutputColumns(File outputFile) throws InvalidSettingsException {
		// Chooses the config source: the backend-written file in one-step mode, or the stored
		// m_configMap otherwise.
		Map<String, String> configMap = null;
		if (m_oneStepImport) {
			// Reading the config file generated by running the backend script
			File configFile = new File(m_tempDir, m_jobname + ".inp");
			// If the backend wrote no jobname.inp, the method only warns and returns, so the
			// column carries no extracted properties.
			if (!configFile.exists()) {
				logger.warnWithFormat("Backend did not write '%s'. Columns cannot be extracted.", configFile.getAbsolutePath());
				return;
			}
			configMap = MAEFileUtils.parseInputConfig(MAEFileUtils.readFileIntoString(configFile));
		} else {
			configMap = m_configMap;
		}

		List<String> columnNames = NodeUtils.splitCSVLine(configMap.get("LIVEREPORT_COLUMN_NAMES"))
				.stream().map(String::trim).collect(Collectors.toList());
		List<String> columnTypes = NodeUtils.splitCSVLine(configMap.get("LIVEREPORT_COLUMN_TYPES"))
				.stream().map(String::trim).collect(Collectors.toList());
		// Names and types pair up by index, so differing counts are rejected and the node is put
		// in ERROR state.
		if (columnNames.size() != columnTypes.size()) {
			setStatus(Status.ERROR);
			throw new InvalidSettingsException("Length of column names and types are not same in .inp file");
		}

		List<String> internalPropNames = new ArrayList<>();
		for (int idx = 0; idx < columnNames.size(); idx++) {
			String displayName = MAEFileUtils.removeEnclosingQuotes(columnNames.get(idx).trim());
			String propertyType = LiveDesignUtils.LR_COLTYPE_TO_MAE_PROPTYPE.get(columnTypes.get(idx).trim());

			// Skips the structure column and any column whose type has no entry in
			// LR_COLTYPE_TO_MAE_PROPTYPE, so those never get a derived internal name.
			if (displayName.equals("Compound Structure") || propertyType == null) {
				continue;
			}

			// Builds a derived name from the unquoted display name and the mapped type, with the
			// "sd" argument.
			String internalName = MAEFileUtils.displayToInternalName(displayName, propertyType, "sd");
			internalPropNames.add(internalName);
		}

		// Usually in the output file, the internal name is same as the display name
		internalPropNames.addAll(columnNames);

		// Keeps the file's property order and keeps a property if it equals a derived name or a
		// trimmed raw display name, quotes included.
		List<String> allProperties = PythonUtils.getCTProperties(outputFile);
        m_importedColumnNames.clear();
        for (String column : allProperties) {
			try {
				// Decoded as UTF-8 before matching; if decoding throws, the raw name is kept and
				// still matched.
				column = URLDecoder.decode(column, "UTF-8");
			} catch (UnsupportedEncodingException ueEx) {
				logger.infoWithFormat("CT property '%s' cannot be decoded.", column);
				logger.info(ueEx.getMessage());
			}

        	if (internalPropNames.contains(column)) {
        		m_importedColumnNames.add(column);
        	}
        }
	}

	/**
	 * Checks that the backend wrote the output file and stores its name.
	 * @param outputFileNames receives the output file name
	 * @throws Exception if the output file does not exist
	 */
	protected void populateOutputFiles(String outputFileNames[][]) throws Exception {
        File outputFile = new File(m_tempDir, m_jobname + m_outExt);
        final int ctColumn = 0;

		// The expected name is m_jobname plus m_outExt; for example, job "job1" with Sdf output
		// gives "job1.sdf" in m_tempDir.
		String outfileName = m_jobname + m_outExt;
		outputFile = new File(m_tempDir, outfileName);
		// Does the full cleanup and sets ERROR itself before throwing, because execute has no
		// handler around this call.
		if (!outputFile.exists()) {
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
			}
			setStatus(Status.ERROR);
			throw new FileNotFoundException("Output file '" +
							outputFile.getAbsolutePath() + "' does not exist.");
		}
        // Only the name is stored, and execute resolves it against m_tempDir as it does for
        // populateOutputColumns.
        outputFileNames[0][ctColumn] = outputFile.getName();
	}

	/**
	 * Creates the thread that runs the backend command.
	 * @param command the backend command to run
	 */
	protected void createExecThread(SCommand command) {
		m_execThread = new Thread() {
    		@Override
    		public void run() {
    			try {
	    			Process proc = null;
	    			long startTime = System.currentTimeMillis();

	    			// Reset at the start of each run so a previous run's failure status does not
	    			// carry over.
	    			m_exitStatus = 0;
					proc = command.exec(m_tempDir, null, null, null, false);
					// Logged through the helper that leaves out credentials, because the arguments
					// include a password or token.
					LiveDesignUtils.logCommandWithoutCredentials(command, logger);

					// Registers a console view over the process's combined stdout and stderr under
					// OUT_PORT; execute later scans this text for the report URL.
					m_views.add(new ViewData(LDImportNodeModel.this,
							m_viewSource.STDOUTERR, m_viewDest.CONSOLE, proc, OUT_PORT));

					m_allProcs.add(proc);
				    // Blocks this worker thread, not the caller, until the backend exits, and
				    // stores its exit code.
				    m_exitStatus = proc.waitFor();

				    if (m_isCanceled) {
				    	// Process was killed on cancel, so no error
				    	return;
				    }
					logger.info("Completed time " + getElapsedTime(startTime));
					} catch (IOException ioe) {
						ioe.printStackTrace();
						m_exitStatus = -1;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
						m_exitStatus = -1;
						// Restores the interrupt flag that catching InterruptedException cleared.
						Thread.currentThread().interrupt();
					}
    		}
    	};
	}

	/**
	 * Adds the backend arguments to the Command object
	 * @param command the {@link SCommand} to fill
	 * @throws InvalidSettingsException
	 * @throws IllegalArgumentException
	 */
	protected void prepareCommand(SCommand command)
			throws InvalidSettingsException, IllegalArgumentException {

		// Compared with String.equals, so any difference in protocol, case or a trailing slash
		// fails; the check is skipped in one-step mode.
		String configuredHost = m_configMap.get("LIVEDESIGN_HOST");
		String host = m_connectionInformation.getHostWithProtocol();
		if (!m_oneStepImport && !host.equals(configuredHost)) {
			throw new InvalidSettingsException(
				String.format("Current host %s from connection information, is not matching configured host %s",
				host, configuredHost));
		}

		// Jobname & Host
		command.add("-jobname");
		command.add(m_jobname);
		command.add("-host");
		command.add(host);

		// User name & Password
		if (m_connectionInformation.ssoMode()) {
			command.add("-ssotoken");
			command.add(m_connectionInformation.getSSOToken());
		} else if (m_connectionInformation.credentialsMode()) {
			command.add("-username");
			command.add(m_connectionInformation.getUser());
			command.add("-password");
			command.add(m_connectionInformation.getPassword());
		} else {
			throw new InvalidSettingsException("Invalid connection mode: " + m_connectionInformation.getLoginMode());
		}

		command.add("-lr_id");
		// The report ID comes from the one-step field or from the stored config, matching the
		// chosen mode.
		command.add(m_oneStepImport ? m_oneStepLiveReport : m_configMap.get("LIVEREPORT_ID"));

		// One-step mode requests all columns unless compounds-only is set; classic mode passes
		// column IDs only when the config has them, quoted by doubleQuoteString.
		if (m_oneStepImport) {
			if (!m_oneStepCompoundsOnly) {
				command.add("-all_columns");
			}
		} else if (m_configMap.containsKey("LIVEREPORT_COLUMN_IDS")) {
			command.add("-lr_column_ids");
			command.add(MAEFileUtils.doubleQuoteString(m_configMap.get("LIVEREPORT_COLUMN_IDS")));
		}

		// Without -osd the backend is expected to write .mae, matching m_outExt.
		if (m_outputType.equals("Sdf")) {
			command.add("-osd");
		}
	}

    /**
     * Calculate the number of columns required in the output file.
     */
	protected void calculateOutputDTS() {
        // Output Columns
        m_outputColumnsArr = new Vector[NUM_OUTPORTS];
        // Fresh arrays on each call, so specs from an earlier run are dropped.
        m_outputColumnStructsArr = new String[NUM_OUTPORTS];
        m_redoDataTableSpecArr = new boolean[NUM_OUTPORTS];
        m_dataColumnSpecCreatorsArr = new Vector[NUM_OUTPORTS];
        m_dataColumnSpecsArr = new DataColumnSpec[NUM_OUTPORTS][];
        m_outputDataTableSpecsArr = new DataTableSpec[NUM_OUTPORTS];

        // Create Column Structure for Output Column
        Vector<NodeUtils.Column> columnVect = new Vector<NodeUtils.Column>();
		if (m_outputColumnName.isEmpty()) {
			// The default name is written back into the field, so a later save stores it instead
			// of an empty string.
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}

		// The single output column carries the type plus the imported property names, which form
		// an empty array outside ROW_PER_POSE mode.
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType, m_importedColumnNames.toArray(new String[0]));
		columnVect.add(col);

        // Both values are stored at OUT_PORT, the only port.
        m_outputColumnsArr[OUT_PORT]    = columnVect;
        m_outputColumnStructsArr[OUT_PORT] = m_outputColumnStruct;


        // Initialize m_dataColumnSpecCreatorsArr, m_dataColumnSpecsArr &
        // m_outputDataTableSpecsArr
        for (int i=0; i < NUM_OUTPORTS; i++) {
        	// create the data column specification creators. Each column has its name, type, struct column
        	// and other relevant information
            m_dataColumnSpecCreatorsArr[i] = new Vector<DataColumnSpecCreator>();
        }

        // Create column specs (output data table's Column Header Information)
    	NodeUtils.createDataTableSpec(null, 0, m_outputColumnsArr,
				m_outputColumnStructsArr, m_dataColumnSpecCreatorsArr,
				m_dataColumnSpecsArr, m_redoDataTableSpecArr, m_outputDataTableSpecsArr);
	}

    /**
     * {@inheritDoc}
     * Validates the connection information; the output table spec is not known before execution.
     */
    @Override
    protected DataTableSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {

    	// Without specs there is no connection to validate.
    	if (inSpecs == null) {
    		throw new InvalidSettingsException("Configure received null specs.");
    	}

		// Stored for execute, which cannot build a command without it.
		m_connectionInformation = LiveDesignUtils.getValidatedConnectionInformation(inSpecs[CREDENTIAL_PORT]);

		// isBlank, so an ID made only of spaces is rejected as well as an empty one.
		if (m_oneStepImport && m_oneStepLiveReport.isBlank()) {
			throw new InvalidSettingsException("LiveReport ID must be specified.");
		}

		// A null spec tells KNIME the output columns are unknown until execute, because they
		// depend on the backend's output file.
		return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Each setting below is read in its own try, so a missing key leaves only that field at
    	// its current value.
    	printPluginVersion(settings);

		try {
			// An unknown stored name makes valueOfName return null, and that null is assigned.
			m_outputMode = OutputMode.valueOfName(settings.getString(CFG_OUTPUT_MODE));
		} catch (InvalidSettingsException isex) {
			// Do nothing
		}

		try {
			// If the key is missing, the previous value is kept and the stack trace is printed.
			m_outputColumnStruct = settings.getString("output_column_struct");
		} catch (InvalidSettingsException isex) {
			isex.printStackTrace();
		}

		// These three share one try: if output_type is missing, the other two are not read, and if
		// the boolean is missing, the column name is not read.
		try {
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
			m_outputColumnName = settings.getString("output_column_name");
		} catch (InvalidSettingsException isex) {
			// Defaulting to values set in NodeModel
			logger.debug(isex.getMessage());
		}

		try {
			m_oneStepImport = settings.getBoolean(CFG_ONE_STEP_IMPORT);
		} catch (InvalidSettingsException isex) {
			// Defaulting to classic behaviour
			logger.debug(isex.getMessage());
		}

		try {
			m_oneStepLiveReport = settings.getString(CFG_ONE_STEP_LIVEREPORT);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

		try {
			m_oneStepCompoundsOnly = settings.getBoolean(CFG_ONE_STEP_COMPOUNDS_ONLY);
		} catch (InvalidSettingsException isex) {
			logger.debug(isex.getMessage());
		}

        try {
			// m_configMap is rebuilt only when CFG_INP_FILE exists; otherwise both fields keep
			// their current values.
			m_inpData = settings.getString(CFG_INP_FILE);
			m_configMap = MAEFileUtils.parseInputConfig(MAEFileUtils.base64StringToString(m_inpData));
        } catch (InvalidSettingsException isex) {
        	// During very first configuration, this exception will be raised. So it is okay to ignore it.
        	logger.debug(isex.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Stored by constant name to match valueOfName on load.
		settings.addString(CFG_OUTPUT_MODE, m_outputMode.name());
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);

		settings.addBoolean(CFG_ONE_STEP_IMPORT, m_oneStepImport);
		settings.addString(CFG_ONE_STEP_LIVEREPORT, m_oneStepLiveReport);
		settings.addBoolean(CFG_ONE_STEP_COMPOUNDS_ONLY, m_oneStepCompoundsOnly);
		// The config text is saved as read, not rebuilt from m_configMap.
		settings.addString(CFG_INP_FILE, m_inpData);

        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }
}
