/*
 * Runs the external grid-generation backend once per input row and returns a table holding, for
 * each row, a reference to the grid archive that row produced. execute builds an option map from
 * the dialog settings and any prefixed flow variables, then writes a comma-separated input file
 * with one structure file per row. It starts the backend on a worker thread and waits through the
 * base class view loop. It then writes one small prefix file per row that points at the expected
 * zip archive, and hands those files to NodeUtils to build the output cells. configure predicts
 * the same output spec, and the three settings methods persist and read back the fields that
 * execute relies on.
 */
package com.draralin.knime.node.gridgen;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * This is the model implementation of GridGen. The backend is based on backend
 * script 'generate_glide_grids'.
 */
public class GridGenNodeModel extends SchroNodeModel {
	static String nodeName = "GridGen";
	/**
	 * Passed to validateSpecs in configure, which picks or checks the structure column against
	 * these type names.
	 */
	static String[] m_allowedInputTypes = { "Maestro" };
	static String[] m_allowedOutputTypes = { "GlideGrid" };

	/**
	 * Both are set in configure: the name comes from validateSpecs and the index is looked up from
	 * that name. execute reads structures from this index and marks it as the column that the
	 * output may replace.
	 */
	String m_columnName = "";
	int m_columnIndex = 0;
	/**
	 * Wrapped in a one-element array before it is handed to NodeUtils in both configure and
	 * execute, so both derive the output layout the same way.
	 */
	String m_outputColumnStruct = "Output replaces Input";
	String m_outputType = "GlideGrid";
	boolean m_useOutputColumnName = false;
	String m_outputColumnName = "";

	static String CFG_SAVE_GRID = "save_grid";
	/**
	 * When true, each prefix file carries a save_grid flag after the archive path. When false,
	 * cleanup removes the job's files but keeps the zip archives.
	 */
	boolean m_saveGrid = true;

	static String CFG_CENTER_BY_LIGAND = "center_by_ligand";
	boolean m_centerByLigand = true;

	static String CFG_CENTER_BY_XYZ = "center_by_xyz";
	/**
	 * When true, populateOptionsMap sends the three center strings as one coordinate option and
	 * skips the ligand ASL entirely.
	 */
	boolean m_centerByXYZ = false;

	static String CFG_SIZE_OF_LIGAND = "size_of_ligand";
	boolean m_sizeOfLigand = true;

	static String CFG_SIZE_SUPPLIED = "size_of_inout";
	/**
	 * When true, both box sizes are sent to the backend. The outer value written is the sum of the
	 * outer and inner settings, not the outer setting alone.
	 */
	boolean m_sizeSupplied = false;

	static String CFG_SPEC_LIG_BY_TYPE = "spec_lig_by_type";
	/**
	 * populateOptionsMap matches three exact strings: "Default ASL", "Specified ASL" and "ASL in
	 * column". Any other value sends an empty ligand ASL.
	 */
	String m_specLigandBy = "Default ASL";
	// X, Y & Z coords of the center
	static String CFG_XCENT = "xcent";
	public String m_xCenter = "0.0";

	static String CFG_YCENT = "ycent";
	public String m_yCenter = "0.0";

	static String CFG_ZCENT = "zcent";
	public String m_zCenter = "0.0";
	// Inner & Outer Box size
	static String CFG_INNER_BOX = "inner_box";
	/**
	 * Kept as strings and parsed with Double.parseDouble only when the size is supplied, so a
	 * non-numeric value fails execute at that point.
	 */
	public String m_innerBox = "10";

	static String CFG_OUTER_BOX = "outer_box";
	public String m_outerBox = "20.0";
	// User-specified ASL
	static String CFG_SPECIFIED_ASL = "specified_asl";
	public String m_specifiedASL = "";

	static String CFG_ASL_COLUMN = "asl_column";
	String m_aslColumn = "";
	String m_fn_aslColumn = "";
	// Hbond Constraints
	static String CFG_HBOND_CONSTRAINTS = "hbond_constraints";
	public String m_hbondConstraints = "";

	/**
	 * Sizes every per-port array in execute and configure. The code fills only index 0, so it
	 * relies on this staying 1.
	 */
	int m_numOutports = 1;
	int m_numInports = 1;

	/**
	 * Keys are the backend header names below and values are the option strings. It is rebuilt on
	 * every execute, and writeInpFile emits keys and values in the map's own iteration order.
	 */
	private Map<String, String> m_optsMap = new HashMap<>();

	// input file headers
	private static String RECEPTOR_FILE = "rec_file";
	/**
	 * These names appear both as input-file header columns and as the part after the dash in a
	 * prefixed flow variable name, so a flow variable can set any of them directly.
	 */
	private static String CENTER_COORDINATE = "cent_coor";
	private static String HBOND_CONSTRAINTS = "hbond_cons";
	private static String LIGAND_ASL = "lig_asl";
	private static String RESIDUE_ASL = "res_asl";
	private static String INNER_BOX = "inner_box";
	private static String OUTER_BOX = "outer_box";

	/**
	 * Only flow variables named with this prefix and a dash, such as "GridGen-inner_box", are read
	 * as backend options. The same prefix is passed to resetFlowVariables at the end of execute.
	 */
	private static final String FLOW_VARIABLE_PREFIX = "GridGen";

	/**
	 * Sent as the ligand ASL when the ligand is specified by "Default ASL".
	 */
	private static final String DEFAULT_LIGASL = "mol.atoms 5-130 and (not res.ptype ACE ,ACT ,ACY ,BCT ,BME ,BOG ,CAC ,CIT ,CO3 ,DMS ,EDO "
			+ ",EGL ,EPE ,FES ,FMT ,FS3 ,FS4 ,GOL ,HEC ,HED ,HEM ,IOD ,IPA ,MES ,MO6 ,MPD ,MYR ,NAG ,NCO ,"
			+ "NH2 ,NH3 ,NO3 ,PG4 ,PO4 ,POP ,SEO ,SO4 ,SPD ,SPM ,SUC ,SUL ,TRS ) and not ( ions )";

	// ASL from column
	private static final String LIGASL_FROM_COLUMN = "LIGASL_FROM_COLUMN";

	/**
	 * The backend executable path. The command line is built from it in execute.
	 */
	public static final String BACKEND = MAEFileUtils.DRARALIN_UTILITIES + "generate_glide_grids";

	// Thread slot handed to the output preparation
	Thread[] m_thread = new Thread[1];

	// Failure raised while starting or waiting for the backend job
	private volatile Exception m_execError = null;

	/**
	 * Constructor for the node model.
	 */
	protected GridGenNodeModel(int nrViews) {
		// One input port and one output port, matching the single-element arrays used throughout.
		super(1, 1, nrViews);
		// The slot is handed to NodeUtils.prepareOutput as a one-element holder, so it starts
		// empty.
		m_thread[0] = null;
		logger = NodeLogger.getLogger(GridGenNodeModel.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {
		// The order matters here. The temp directory and job name must exist before the input
		// file, command and cleanup flag are derived from them.
		checkLicense();
		checkDraralin();
		clearAllViews();
		m_exec = exec;
		setJobname(nodeName);
		setTempFile();
		// Passes the save-grid choice to the temp-file helper before any job files exist.
		m_tempFileObj.setCleanAllWithJobname(m_saveGrid);

		pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("generate_glide_grids"));

		// Cleared first so options and flow variables from an earlier run do not leak into this
		// one.
		m_optsMap.clear();
		populateOptionsMap();

		List<String> ligASLFromColumn = null;
		// read the per-row ASLs when the ligand ASL comes from a column
		if (m_optsMap.getOrDefault(LIGAND_ASL, "").contains(LIGASL_FROM_COLUMN)) {
			// Read only when the ligand option holds the column marker. Otherwise the list stays
			// null, and writeInpFile never touches it because no line then contains the marker.
			ligASLFromColumn = getLigAslFromColumn(inData[0]);
		}
		File inpFile = new File(m_tempDir, m_jobname + ".inp");
		// Writes one structure file per row into the temp directory, and the .inp file that lists
		// them next to the options.
		writeInpFile(inpFile, inData[0], m_tempDir, ligASLFromColumn);

		// the command
		String command = BACKEND;
		// A host string starting with "localhost:" also adds -LOCAL. For example, "localhost:4"
		// yields "... -HOST <prepared> -LOCAL GridGen.inp -j <jobname>" when the job name is
		// GridGen.
		command += " -HOST " + JobHostManager.prepareHostString(m_hostname) + " ";
		if (m_hostname.startsWith("localhost:")) {
			command += " -LOCAL ";
		}
		command += inpFile.getName() + " ";
		command += " -j " + m_jobname;

		// Reset before the worker thread is created, so only a failure from this run is reported
		// below.
		m_execError = null;
		// This only builds the thread. Starting it and waiting for it are left to
		// executeAndUpdateViews in the base class.
		createExecThread(command);
		setStatus(Status.RUNNING);
		executeAndUpdateViews();

		// A stored I/O or interrupt failure is reported only when the run was not cancelled, and
		// the cancel branch below takes precedence.
		if (m_execError != null && !m_isCanceled) {
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			setStatus(Status.ERROR);
			throw new Exception("Backend job failed: " + m_execError.getMessage(), m_execError);
		}

		// On cancel, temp files are removed only if the workbench preference allows it. Grid
		// archives survive unless save-grid is off, in which case everything else with the job
		// prefix is deleted as well.
		if (m_isCanceled) {
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				m_tempFileObj.cleanup();
				if (!m_saveGrid) {
					clearJobFilesExceptGrid(m_tempDir, m_jobname);
				}
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}

		// create the output column
		Vector[] output_columns = new Vector[m_numOutports];
		// Builds the same single output column as configure, so the tables produced here match the
		// predicted spec.
		Vector<NodeUtils.Column> column_Vect = new Vector<>();
		// Add output column information
		if (m_outputColumnName.isEmpty()) {
			// An empty name falls back to the output type's default column name, and that name is
			// written back into the field.
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		// Records the input structure column index so NodeUtils can replace it or add beside it,
		// according to m_outputColumnStruct.
		col.setReplaceInputColumn(m_columnIndex);

		column_Vect.add(col);
		output_columns[0] = column_Vect;

		int col_count = output_columns[0].size();

		boolean for_each_row = true;
		// The long row count is narrowed to int, and it sizes the per-row file-name arrays.
		int row_count = (int) inData[0].size();

		// Fill in the names of all output grid prefix files
		NumberFormat formatter = new DecimalFormat("000");
		// Indexed by output port, then row, then output column. Only column 0 receives a name
		// because exactly one output column is defined above.
		String[][][] outputFileNamesARR = new String[m_numOutports][][];
		for (int outSlot = 0; outSlot < m_numOutports; outSlot++) {
			outputFileNamesARR[outSlot] = new String[row_count][];
			for (int row = 0; row < row_count; row++) {
				outputFileNamesARR[outSlot][row] = new String[output_columns[outSlot].size()];
				// grid generation row by row
				String row_str = formatter.format(row + 1);
				for (int column = 0; column < col_count; column++) {
					if (column == 0) {
						// creating an output file
						File inFile = new File(m_tempDir, m_jobname + "-" + row_str + ".gridprefix");
						File gridFile = new File(m_tempDir, m_jobname + "-" + row_str + "-gridgen.zip");

						// Each row gets its own prefix file named with a three-digit, one-based
						// row number. Row 0 becomes "001" and row 1233 becomes "1234", since the
						// "000" pattern sets only a minimum width. The file names the archive the
						// backend is expected to have produced for that row.
						FileWriter fw = new FileWriter(inFile);
						// A missing archive still yields an empty prefix file, with only a
						// warning, so the row is not dropped from the output.
						if (gridFile.exists()) {
							fw.write(gridFile.getAbsolutePath());
							// The "|save_grid" suffix follows the path on the same line, for
							// example "/tmp/x/job-001-gridgen.zip|save_grid".
							if (m_saveGrid) {
								fw.write("|save_grid");
							}
						} else {
							logger.warn("Grid file '" + gridFile.getAbsolutePath() + "' not found.");
							fw.write("");
						}
						fw.close();

						// put the output file name in
						outputFileNamesARR[outSlot][row][column] = inFile.getName();
					}
				}
			}
		}

		// some variables prepared for another function
		String[] outColStruct = { m_outputColumnStruct };
		// Filled by NodeUtils to signal that a port's spec must be rebuilt from the creators once
		// all rows are known.
		boolean[] redoDataTableSpec = new boolean[m_numOutports];
		BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];

		// Allocate memory for the creation of the output data table
		@SuppressWarnings("rawtypes")
		Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
		for (int i = 0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		// This sets the data creators and redoDataTableSpec based on the output
		// types
		NodeUtils.createDataTableSpec(inData, m_numOutports, output_columns, outColStruct, dataColumnSpecCreators,
				redoDataTableSpec);
		BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];

		// Opens one data container per port from the creators that createDataTableSpec just
		// filled.
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		// This does the heavy lifting of preparing all the output data tables
		logger.info("Preparing output");
		String[] viewText = { "" };
		boolean[] viewShouldLogOnError = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		try {
			for (int outSlot = 0; outSlot < m_numOutports; outSlot++) {
				// Turns each prefix file into an output cell per row, using the temp-file readers
				// and the thread slot. Any failure is caught below so readers and views are closed
				// before rethrowing.
				NodeUtils.prepareOutput(inData, allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec, for_each_row,
						outSlot, output_columns, outColStruct, null, outputFileNamesARR, m_tempDir,
						m_tempFileObj.getReaders(), m_tempFileObj.getFiles(), m_thread, exec, null, logger,
						viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
			}
		} catch (OutOfMemoryError omex) {
			// OutOfMemoryError is an Error, so it needs its own clause. The same cleanup as the
			// Exception branch runs before it is rethrown unchanged.
			logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			setStatus(Status.ERROR);
			throw omex;
		} catch (CanceledExecutionException ceex) {
			// A cancel during output preparation is reported with the same plain "Canceled"
			// exception as a cancel during the backend run.
			logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			setStatus(Status.CANCELLED);
			throw new Exception("Canceled");
		} catch (Exception ex) {
			logger.error("Exception: Message='" + ex.getMessage() + "'");
			m_tempFileObj.cleanupReaders();
			closeAllViewStreams();
			setStatus(Status.ERROR);
			throw ex;
		}

		// Puts all the DataContainers for each output port into the proper
		// OutputBufferedDataTables
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
				exec);

		// Readers are closed before temp cleanup, which may delete the very files they read.
		m_tempFileObj.cleanupReaders();
		closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles()) {
			m_tempFileObj.cleanup();
			if (!m_saveGrid) {
				clearJobFilesExceptGrid(m_tempDir, m_jobname);
			}
		}

		// clear out flow variables that are used
		resetFlowVariables(FLOW_VARIABLE_PREFIX);

		// The base class execution context is cleared only on success. Every throwing path above
		// leaves it set.
		exec.setProgress(1.0, "Finished");
		setStatus(Status.FINISHED);

		m_exec = null;

		return outputBT;
	}

	/**
	 * Create thread that executes the command
	 */
	protected void createExecThread(final String command) {
		// The thread only launches the backend and waits for it. Its failures are handed back
		// through m_execError because run cannot throw checked exceptions.
		m_execThread = new Thread() {
			@Override
			public void run() {
				try {

					long startTime = System.currentTimeMillis();

					// Publishes the exact command line as a flow variable before the process
					// starts.
					pushCommandFlowVariable(command);

					// Runs in the temp directory, so the relative .inp file name in the command
					// resolves there. The process is registered in m_allProcs so the base class
					// can reach it.
					Process proc = MAEFileUtils.exec(command, null, m_tempDir);
					m_allProcs.add(proc);

					// The view is attached to the job's log file before waiting, so the node view
					// can follow the output while the job runs.
					File logFile = new File(m_tempDir, m_jobname + ".log");
					ViewData vData = new ViewData(GridGenNodeModel.this, logFile, m_viewDest.NODEVIEW, 0);
					m_views.add(vData);

					// A cancel that arrives while the job is starting skips the wait and leaves
					// the process to the base class.
					if (isCanceled()) {
						return;
					}

					waitForJob(proc);

					logger.info("Completed time " + getElapsedTime(startTime));

				} catch (IOException ioe) {
					// Only these two checked exceptions are stored. execute turns a stored one
					// into a failure unless the run was cancelled.
					ioe.printStackTrace();
					m_execError = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					m_execError = ie;
				}
			}
		};
	}

	/**
	 * Writes an input file for the backend: a header line with the option
	 * names, then one line per row with the receptor structure file written
	 * out for that row followed by the option values.
	 *
	 * @param inpFile
	 *            The input config file for backend (*.inp)
	 * @param inData
	 *            The DataTable from which to extract the data from
	 * @param tmpDir
	 *            The temporary directory to put the structure file
	 * @param ligASLFromColumn
	 *            Per-row ligand ASLs, used when the ASL comes from a column
	 */
	private void writeInpFile(File inpFile, BufferedDataTable inData, File tmpDir, List<String> ligASLFromColumn)
			throws Exception {
		// Constructing File contents
		ArrayList<String> optionsList = new ArrayList<String>();
		// Keys and values are collected in one forEach pass, so the header and each value line
		// list the options in the same order.
		ArrayList<String> valuesList = new ArrayList<String>();
		m_optsMap.forEach((key, value) -> {
			optionsList.add(key);
			valuesList.add(value);
		});
		String line = "";

		StringBuilder inpString = new StringBuilder();
		// The first header column is always the per-row structure file. For example, with lig_asl
		// alone the header reads "rec_file,lig_asl" and a row line reads
		// "GridGen_1.mae,\"<asl>\"".
		String header = String.format("%s,%s", RECEPTOR_FILE, String.join(",", optionsList));
		String cmdArgsLine = String.join(",", valuesList);

		inpString.append(header + MAEFileUtils.newline);

		// Uses the column type named by configure to decide how each cell is written out as a
		// structure file.
		DataType inType = inData.getDataTableSpec().getColumnSpec(m_columnName).getType();

		int rowNumber = 1;

		for (DataRow row : inData) {
			// Structure files are numbered from 1 without padding, such as job_1.mae and
			// job_2.mae, unlike the zero-padded output prefixes in execute.
			File inFile = new File(tmpDir, String.format("%s_%s.mae", m_jobname, rowNumber));
			long startTime = System.currentTimeMillis();
			logger.info(String.format("Preparing input file '%s'", inFile.getAbsolutePath()));
			// Writes the structure in the configured column of this row to its own file before the
			// row's line is built.
			MAEFileUtils.writeInputFileForCell(inFile, inType, row.getCell(m_columnIndex), -1, rowNumber, row, null,
					false);
			logger.info("Finished preparing file time:" + getElapsedTime(startTime));
			// Every value is already wrapped in double quotes by populateOptionsMap, so the marker
			// appears inside quotes and its replacement keeps those quotes.
			line = String.format("%s,%s", inFile.getName(), cmdArgsLine);
			// If ASL is mere LIGASL_FROM_COLUMN then replace it with the row's ASL from the column
			if (line.contains(LIGASL_FROM_COLUMN)) {
				// Both lists follow the table's row order, so index rowNumber - 1 is this row's
				// ASL. quoteReplacement makes '$' and '\' inside an ASL literal text instead of
				// group references.
				line = line.replaceFirst(LIGASL_FROM_COLUMN,
						Matcher.quoteReplacement(ligASLFromColumn.get(rowNumber - 1)));
			}
			inpString.append(line + MAEFileUtils.newline);
			rowNumber++;
		}

		MAEFileUtils.writeStringToFile(inpFile, inpString.toString());

	}

	/**
	 * Method to populate Map with appropriate values. (Additionally) Detects
	 * GridGen variables and overrides the corresponding options values.
	 */
	private void populateOptionsMap() {
		// 1) If 'specify coordinates' chosen, use those values, else
		// use the ligand ASL
		if (m_centerByXYZ) {
			// Joined with commas and later quoted as one value, for example "1.0,2.5,-3.0".
			m_optsMap.put(CENTER_COORDINATE, String.format("%s,%s,%s", m_xCenter, m_yCenter, m_zCenter));
		} else {
			String ligASL = ""; // default, no ligand

			// Exact string matches only. The column choice stores a marker that writeInpFile
			// replaces per row.
			if (m_specLigandBy.equals("Default ASL")) {
				ligASL = DEFAULT_LIGASL;
			} else if (m_specLigandBy.equals("Specified ASL")) {
				ligASL = m_specifiedASL;
			} else if (m_specLigandBy.equals("ASL in column")) {
				ligASL = LIGASL_FROM_COLUMN;
			}
			m_optsMap.put(LIGAND_ASL, ligASL);
		}
		// 2) HBOND Constraints, only when non-empty
		if (m_hbondConstraints != null && !m_hbondConstraints.trim().isEmpty()) {
			// Blank or whitespace-only constraints are omitted entirely rather than sent empty.
			m_optsMap.put(HBOND_CONSTRAINTS, m_hbondConstraints);
		}

		// 3) If box size is supplied -> put inner and outer box sizes
		if (m_sizeSupplied) {
			m_optsMap.put(INNER_BOX, m_innerBox);
			// The sent outer size is outer plus inner. With the defaults "20.0" and "10", the
			// value sent is "30.0" while the inner box stays "10".
			double outerbox = Double.parseDouble(m_outerBox) + Double.parseDouble(m_innerBox);
			m_optsMap.put(OUTER_BOX, Double.toString(outerbox));
		}

		// Overwrite with flow variables (if they exist)
		Map<String, FlowVariable> flowVariableMap = getFlowVariables();
		boolean centCoorFlowVarExists = false;
		boolean ligASLFlowVarExists = false;
		boolean resASLFlowVarExists = false;

		for (String flowVarName : flowVariableMap.keySet()) {
			FlowVariable flowVarObj = flowVariableMap.get(flowVarName);
			// Only flow variables with the node's prefix are considered
			if (!flowVarName.startsWith(FLOW_VARIABLE_PREFIX + '-')) {
				continue;
			}
			// A null string value is treated as a non-string variable, which is logged and
			// skipped.
			String optionValue = flowVarObj.getStringValue();
			if (optionValue == null) {
				logger.warn("Only String types are allowed for " + FLOW_VARIABLE_PREFIX + " flow variable");
				continue;
			}
			// Strip
			optionValue = optionValue.trim();

			// Only the text between the first and second dash becomes the option name. For
			// example, "GridGen-res_asl" sets res_asl.
			String optionName = flowVarName.split("-")[1];
			m_optsMap.put(optionName, optionValue);

			logger.info(String.format("Detected a %s flow variable: %s=%s", FLOW_VARIABLE_PREFIX, flowVarName,
					optionValue));

			// These flags record which center option a flow variable supplied, so the other two
			// center options can be removed below.
			if (optionName.equals(CENTER_COORDINATE)) {
				centCoorFlowVarExists = true;
			} else if (optionName.equals(LIGAND_ASL)) {
				ligASLFlowVarExists = true;
			} else if (optionName.equals(RESIDUE_ASL)) {
				resASLFlowVarExists = true;
			}

		}

		// A flow variable for one of the center options (center coordinate,
		// ligand ASL or residue ASL) removes the other center options from the Map
		if (centCoorFlowVarExists) {
			// When several center flow variables are present, the coordinate wins over the ligand
			// ASL, which wins over the residue ASL. Only the winner stays in the map.
			m_optsMap.remove(LIGAND_ASL);
			m_optsMap.remove(RESIDUE_ASL);
		} else if (ligASLFlowVarExists) {
			m_optsMap.remove(CENTER_COORDINATE);
			m_optsMap.remove(RESIDUE_ASL);
		} else if (resASLFlowVarExists) {
			m_optsMap.remove(CENTER_COORDINATE);
			m_optsMap.remove(LIGAND_ASL);
		}

		// Enclose values with quotes
		// takes only Vals; keys do not change
		m_optsMap.replaceAll((key, value) -> String.format("\"%s\"", value));

	}

	// ASL from column
	List<String> getLigAslFromColumn(BufferedDataTable inData) throws Exception {
		// Resolves which column holds the per-row ligand ASLs and returns one string per row, in
		// table order.
		DataTableSpec dts = inData.getDataTableSpec();
		// A configured column that no longer exists is forgotten, so the first-string-column
		// fallback below can apply.
		if (m_aslColumn != null && dts.getColumnSpec(m_aslColumn) == null) {
			m_aslColumn = null;
		}
		if (m_aslColumn == null || m_aslColumn.trim().isEmpty()) {
			// Find the first string column
			for (int i = 0; i < dts.getNumColumns(); i++) {
				DataColumnSpec dcs = dts.getColumnSpec(i);
				DataType dType = dcs.getType();
				// Only columns whose type is exactly StringCell qualify here, and the first match
				// in column order is taken.
				if (dType.equals(StringCell.TYPE)) {
					m_aslColumn = dcs.getName();
					logger.info("ASL column is not specified. So taking the first String column as ASL Column:"
							+ m_aslColumn);
					break;
				}
			}
		}
		// A null name at this point means no usable column was configured and no StringCell column
		// exists, so the node is marked as errored before it throws.
		if (m_aslColumn == null) {
			setStatus(Status.ERROR);
			throw new Exception("When 'ASL in column' is Selected, a String column should exist and be specified");
		}
		int aslColIndex = dts.findColumnIndex(m_aslColumn);
		List<String> ligAslFromColumn = new ArrayList<String>();
		// Each cell's toString is taken as its ASL text, one entry per row.
		inData.iterator().forEachRemaining((dataRow) -> {
			ligAslFromColumn.add(dataRow.getCell(aslColIndex).toString());
		});
		return ligAslFromColumn;
	}

	/** {@inheritDoc} */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		Vector<String> invalidSettingsStrings = new Vector<String>();
		int inport = 0;
		int outport = 0;

		// validateSpecs returns the structure column to use, checked against the allowed input
		// types, and the index is derived from that name.
		m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
		m_columnIndex = inSpecs[inport].findColumnIndex(m_columnName);

		// Applies the same column resolution as getLigAslFromColumn so the dialog and execute
		// agree on which column is used.
		if (m_specLigandBy.equals("ASL in column")) {
			if (inSpecs != null && inSpecs[inport] != null && m_aslColumn != null
					&& inSpecs[inport].getColumnSpec(m_aslColumn) == null) {
				m_aslColumn = null;
			}
			if (m_aslColumn == null || m_aslColumn.trim().length() == 0) {
				for (int i = 0; i < inSpecs[inport].getNumColumns(); i++) {
					DataType dt = inSpecs[inport].getColumnSpec(i).getType();
					if (dt.equals(DataType.getType(StringCell.class))) {
						m_aslColumn = inSpecs[inport].getColumnSpec(i).getName();
						break;
					}
				}
			}
			// This condition is re-checked after the fallback. The column must exist and be
			// string-compatible, which is a looser rule than the exact StringCell match used for
			// the fallback.
			if (m_aslColumn == null || m_aslColumn.trim().length() == 0 || inSpecs == null || inSpecs[inport] == null
					|| inSpecs[inport].getColumnSpec(m_aslColumn) == null
					|| !inSpecs[inport].getColumnSpec(m_aslColumn).getType().isCompatible(StringValue.class)) {
				invalidSettingsStrings.add("When ASL is from a column, a string column needs to exist and be specified");
			}
		}

		// Create the object that describes the output table
		@SuppressWarnings("rawtypes")
		Vector[] output_columns = new Vector[m_numOutports];

		// Add output column information
		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
		// Mirrors the output column set-up in execute, including the default-name fallback, so the
		// predicted spec follows the same replace-or-add rule.
		if (m_outputColumnName.isEmpty()) {
			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
		}
		NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
		col.setReplaceInputColumn(m_columnIndex);

		column_Vect.add(col);
		output_columns[outport] = column_Vect;

		// Set up the vectors
		String[] outColStruct = { m_outputColumnStruct };
		boolean[] redoDataTableSpec = new boolean[m_numOutports];

		@SuppressWarnings("rawtypes")
		Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
		for (int i = 0; i < m_numOutports; i++) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		// The port index is passed where execute passes the input tables. Both calls fill the
		// creators for port 0.
		NodeUtils.createDataTableSpec(inSpecs[inport], outport, output_columns, outColStruct, dataColumnSpecCreators,
				redoDataTableSpec);

		// Now create the actual output table specs
		DataTableSpec[] dts = new DataTableSpec[m_numOutports];
		// One spec per creator, in creator order, forms the single output table spec.
		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];

		DataColumnSpecCreator dcsc = null;
		int j = 0;
		for (@SuppressWarnings("unchecked")
		Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[outport].elements(); en.hasMoreElements();) {

			dcsc = en.nextElement();
			allDataColumnSpecsForTable[j] = dcsc.createSpec();
			j++;
		}

		dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);

		return dts;
	}

	/** {@inheritDoc} */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Each key stored here is read back in loadValidatedSettingsFrom and checked in
		// validateSettings.
		settings.addString("column_name", m_columnName);
		settings.addString("output_column_struct", m_outputColumnStruct);
		settings.addString("output_type", m_outputType);
		settings.addBoolean("use_output_column_name", m_useOutputColumnName);
		settings.addString("output_column_name", m_outputColumnName);

		settings.addBoolean(CFG_SAVE_GRID, m_saveGrid);
		settings.addBoolean(CFG_CENTER_BY_LIGAND, m_centerByLigand);
		settings.addBoolean(CFG_CENTER_BY_XYZ, m_centerByXYZ);
		settings.addBoolean(CFG_SIZE_OF_LIGAND, m_sizeOfLigand);
		settings.addBoolean(CFG_SIZE_SUPPLIED, m_sizeSupplied);
		settings.addString(CFG_SPEC_LIG_BY_TYPE, m_specLigandBy);
		settings.addString(CFG_XCENT, m_xCenter);
		settings.addString(CFG_YCENT, m_yCenter);
		settings.addString(CFG_ZCENT, m_zCenter);
		settings.addString(CFG_INNER_BOX, m_innerBox);
		settings.addString(CFG_OUTER_BOX, m_outerBox);
		settings.addString(CFG_SPECIFIED_ASL, m_specifiedASL);
		settings.addString(CFG_ASL_COLUMN, m_aslColumn);
		settings.addString(CFG_HBOND_CONSTRAINTS, m_hbondConstraints);

		settings.addString("hostname", m_hostname);

		// Stores the running plugin bundle version, which validateSettings later compares with the
		// current one.
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/** {@inheritDoc} */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Optional keys are read inside try blocks, so a missing key keeps the field's current
		// value.
		printPluginVersion(settings);

		try {
			m_columnName = settings.getString("column_name");
		} catch (Exception ex) {
			// don't do anything
		}

		try {
			m_outputColumnStruct = settings.getString("output_column_struct");
			m_outputType = settings.getString("output_type");
			m_useOutputColumnName = settings.getBoolean("use_output_column_name");
			m_outputColumnName = settings.getString("output_column_name");
		} catch (Exception ex) {
			// don't do anything
		}

		try {
			m_saveGrid = settings.getBoolean(CFG_SAVE_GRID);
		} catch (InvalidSettingsException ex) {
			// keep the default
		}

		try {
			m_centerByLigand = settings.getBoolean(CFG_CENTER_BY_LIGAND);
		} catch (InvalidSettingsException ex) {
			// keep the default
		}

		try {
			m_centerByXYZ = settings.getBoolean(CFG_CENTER_BY_XYZ);
		} catch (InvalidSettingsException ex) {
			// keep the default
		}

		try {
			m_sizeOfLigand = settings.getBoolean(CFG_SIZE_OF_LIGAND);
		} catch (InvalidSettingsException ex) {
			// keep the default
		}

		try {
			m_sizeSupplied = settings.getBoolean(CFG_SIZE_SUPPLIED);
		} catch (InvalidSettingsException ex) {
			// keep the default
		}

		try {
			m_specLigandBy = settings.getString(CFG_SPEC_LIG_BY_TYPE);
		} catch (InvalidSettingsException ex) {
			// keep the default
		}

		// These keys have no try block, so a missing center or box key makes the load fail.
		m_xCenter = settings.getString(CFG_XCENT);
		m_yCenter = settings.getString(CFG_YCENT);
		m_zCenter = settings.getString(CFG_ZCENT);
		m_innerBox = settings.getString(CFG_INNER_BOX);
		m_outerBox = settings.getString(CFG_OUTER_BOX);

		try {
			m_specifiedASL = settings.getString(CFG_SPECIFIED_ASL);
		} catch (InvalidSettingsException ex) {
			// keep the default
		}

		try {
			m_aslColumn = settings.getString(CFG_ASL_COLUMN);
		} catch (Exception ex) {
			// keep the default
		}

		// The constraints key is required as well, unlike the ASL keys around it.
		m_hbondConstraints = settings.getString(CFG_HBOND_CONSTRAINTS);

		try {
			m_hostname = settings.getString("hostname");
		} catch (Exception ex) {
			// don't do anything
		}

		// If none of the center/size settings are present, fall back to
		// center by coordinates with a supplied size
		try {
			// The innermost assignment runs only when all six of these optional keys are missing.
			// In that case the node falls back to centering by coordinates with a supplied box
			// size.
			m_centerByLigand = settings.getBoolean(CFG_CENTER_BY_LIGAND);
		} catch (InvalidSettingsException ex) {
			try {
				m_centerByXYZ = settings.getBoolean(CFG_CENTER_BY_XYZ);
			} catch (InvalidSettingsException ex1) {
				try {
					m_sizeOfLigand = settings.getBoolean(CFG_SIZE_OF_LIGAND);
				} catch (InvalidSettingsException ex2) {
					try {
						m_sizeSupplied = settings.getBoolean(CFG_SIZE_SUPPLIED);
					} catch (InvalidSettingsException ex3) {
						try {
							m_specLigandBy = settings.getString(CFG_SPEC_LIG_BY_TYPE);
						} catch (InvalidSettingsException ex4) {
							try {
								m_specifiedASL = settings.getString(CFG_SPECIFIED_ASL);
							} catch (InvalidSettingsException ex5) {
								m_centerByLigand = false;
								m_centerByXYZ = true;
								m_sizeOfLigand = false;
								m_sizeSupplied = true;
							}
						}
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// An absent or blank stored version is logged as an old node, and a differing version is
		// logged. Neither case rejects the settings.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
			// don't do anything, this is to catch nodes made before 10036
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");

			if ((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='" + loadedVersionString
						+ "' current version='" + currentVersionString + "'");
			}
		} catch (Exception ex) {
			// don't do anything, this is to catch nodes made before 10036
		}

		try {
			settings.getString("column_name");
		} catch (Exception ex) {
			// don't do anything
		}

		try {
			settings.getString("output_column_struct");
			settings.getString("output_type");
			settings.getBoolean("use_output_column_name");
			settings.getString("output_column_name");
		} catch (Exception ex) {
			// don't do anything
		}

		try {
			settings.getBoolean(CFG_CENTER_BY_LIGAND);
		} catch (InvalidSettingsException ex) {
			// optional setting
		}

		try {
			settings.getBoolean(CFG_CENTER_BY_XYZ);
		} catch (InvalidSettingsException ex) {
			// optional setting
		}

		try {
			settings.getBoolean(CFG_SIZE_OF_LIGAND);
		} catch (InvalidSettingsException ex) {
			// optional setting
		}

		try {
			settings.getBoolean(CFG_SIZE_SUPPLIED);
		} catch (InvalidSettingsException ex) {
			// optional setting
		}

		try {
			settings.getString(CFG_SPEC_LIG_BY_TYPE);
		} catch (InvalidSettingsException ex) {
			// optional setting
		}

		// The only checks that can reject settings are the required center and box keys here and
		// the constraints key below.
		settings.getString(CFG_XCENT);
		settings.getString(CFG_YCENT);
		settings.getString(CFG_ZCENT);
		settings.getString(CFG_INNER_BOX);
		settings.getString(CFG_OUTER_BOX);

		try {
			settings.getString(CFG_SPECIFIED_ASL);
		} catch (InvalidSettingsException ex) {
			// optional setting
		}

		try {
			settings.getString(CFG_ASL_COLUMN);
		} catch (Exception ex) {
			// don't do anything
		}

		// Required, matching the unguarded read in loadValidatedSettingsFrom.
		settings.getString(CFG_HBOND_CONSTRAINTS);

		try {
			settings.getString("hostname");
		} catch (Exception ex) {
			// don't do anything
		}
	}

	private void clearJobFilesExceptGrid(File dir, final String jobname) {
		// Deletes every file in the directory whose name starts with the job name and does not end
		// in ".zip". For example, job.inp and job.log are removed, while job-001-gridgen.zip is
		// kept.
		File jobfiles[] = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String file) {

				if (file.startsWith(jobname) && !file.endsWith(".zip")) {
					return true;
				} else {
					return false;
				}
			}
		});

		// listFiles returns null when the directory cannot be listed, so there is nothing to
		// delete.
		if (jobfiles == null)
			return;

		for (int i = 0; i < jobfiles.length; i++) {
			// The result of delete is ignored, so a file that cannot be removed is left in place
			// without an error.
			jobfiles[i].delete();
		}
	}

}
