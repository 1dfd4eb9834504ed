/*
 * Runs an external system-building step for each molecule in the input table and returns a table
 * of the resulting CMS files. execute writes each non-missing input cell to a temp .mae file,
 * optionally runs a script that turns the exclusion ASL into an atom list, writes a .csb command
 * file from the settings and runs the builder, with each process on its own thread watched by a
 * monitor thread that fills the view arrays. A second pass walks the input rows again and collects
 * "<job>_in_<n>-out.cms" files into cells. configure must build the same column layout, and the
 * settings and internals methods share the CFG_* keys.
 */
package com.draralin.knime.node.systembuilder;

import com.draralin.knime.type.desmondcms.DesmondCMSCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;

/**
 * Status fields (m_status, m_isRunning, m_isCanceled, m_isComplete, m_isError), m_exec,
 * m_hostname, m_stopThread, allJobIdsToWaitFor and currentJobId are used here but inherited.
 * execute, the view helpers and the save/load methods all share them through this instance.
 */
public class SystemBuilderNodeModel extends SchroNodeModel {

	/**
	 * Set to this instance at the end of the constructor. The anonymous monitor threads pass it to
	 * MAEFileUtils, and execute copies it into a final local so the script thread can reach
	 * m_exec.
	 */
	SystemBuilderNodeModel thisObj = null;

	static String nodeName = "SystemBuilder";

	/**
	 * Returns the current time as "HH:mm:ss MM.dd.yyyy" for the command log lines. If building or
	 * applying that pattern throws, it falls back to the default locale's short-date, long-time
	 * format.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * Wraps the value in single quotes and turns each embedded single quote into '\'' (close
	 * quote, escaped quote, reopen), the POSIX shell idiom for a literal quote. Example: a'b
	 * becomes 'a'\''b'. An empty value yields '', so the argument still takes up a position.
	 */
	private static String quoteShellArgument(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Process handles written by the command threads. The shown threads store only into slot 0,
	 * and the whole array is passed to the view and reload helpers. The useWin* flags choose how a
	 * command is wrapped on Windows, with one flag per command slot.
	 */
	Process[] procs = new Process[2];
	boolean[] useWinRun = new boolean[2];
	boolean[] useWinSh = new boolean[2];
	boolean[] useWinNothing = new boolean[2];

	/**
	 * Passed to MAEFileUtils together with the view arrays. It is set false in the constructor,
	 * and this class does not change it.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	/**
	 * Per-view bookkeeping for the single view (length 1) and the add-to-view entries (length 0,
	 * as built in the constructor). execute resets them before each run, and MAEFileUtils fills
	 * and reads them while the processes run.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	File[] viewFiles;
	File[] addToViewFiles;

	/**
	 * Hands every view array and the stdout/stderr streams for process procNum to
	 * MAEFileUtils.clearProc. notifyViews runs only when that helper returns true, so open views
	 * refresh only on its say-so.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);

		if (shouldNotify) {
			notifyViews(this);
		}

	}

	/**
	 * Delegates to MAEFileUtils.reloadProc with the view state plus the file, stream and process
	 * arrays, so the view data for process procNum can be rebuilt from what the run recorded.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs, procNum);
	}

	/**
	 * Column types that validateSpecs accepts in configure when it checks or picks the molecule
	 * column.
	 */
	public static final String[] m_allowedInputTypes = { "Maestro" };

	// Node model data/settings
	static String CFG_HAS_ERRORS = "has_errors";
	/**
	 * Saved under CFG_HAS_ERRORS. execute sets it from whether any output row got a missing cell,
	 * and then sets the warning message.
	 */
	boolean m_hasErrors;

	/**
	 * Name of the input column that holds the molecules. configure replaces it with what
	 * validateSpecs returns, and both execute and configure use it to place the output column.
	 */
	String m_columnName;
	/**
	 * File name, without its directory, of the temp input file for the row being processed. The
	 * .csb lines, the ATOMS file name and the log view name are all derived from it. After the
	 * loop it still holds the last row's name.
	 */
	String m_fn_columnName;

	/**
	 * Output layout. m_outputInclude keeps every input column and appends CMS. m_outputUpdate
	 * replaces the molecule column with CMS. With both false, only the CMS column is produced.
	 */
	static String CFG_OUTPUT_INCLUDE = "output_include";
	boolean m_outputInclude;
	static String CFG_OUTPUT_UPDATE = "output_update";
	boolean m_outputUpdate;
	static String CFG_OUTPUT_NOTHING = "output_nothing";
	boolean m_outputJustOutput;

	/**
	 * execute writes no solvent or solvate commands when m_solventModelNone is true. Otherwise
	 * m_solventModelPredefined chooses between the predefined name and the custom file.
	 */
	static String CFG_SOLVENT_MODEL_PREDEFINED = "solvent_model_predefined";
	boolean m_solventModelPredefined;

	static String CFG_SOLVENT_MODEL_NONE = "solvent_model_none";
	boolean m_solventModelNone;

	static String CFG_SOLVENT_MODEL_CUSTOM = "solvent_model_custom";
	boolean m_solventModelCustom;

	/**
	 * The predefined name is lowercased and given ".box.mae", so the default "SPC" becomes
	 * "spc.box.mae". The custom value goes into the .csb file unchanged.
	 */
	static String CFG_PREDEF_SOLVENT_MODEL = "predef_solvent_model";
	String m_predefSolventModel;

	static String CFG_CUSTOM_SOLVENT_MODEL = "custom_solvent_model";
	String m_customSolventModel;

	/**
	 * Display name of the box shape. execute lowercases it and replaces spaces with underscores.
	 * The two rhombic dodecahedron names are instead mapped to dodecahedron_square and
	 * dodecahedron_hexagon.
	 */
	static String CFG_BOX_SHAPE = "box_shape";
	String m_boxShape;

	static String CFG_BUFFER_BOX_SIZE_METHOD = "buffer_box_size_method";
	// if true then create_boundary_conditions should be used
	// if false then boundary_conditions should be used
	boolean m_bufferBoxSizeMethod;

	/**
	 * Three box lengths. Which ones reach the command file depends on the shape and on
	 * m_useMembrane, and the membranize line uses the first two.
	 */
	static String CFG_BOX_DISTANCES = "box_distances";
	double[] m_boxDistances;

	/**
	 * Three angles. They are written for triclinic and for any shape that is not cubic or
	 * orthorhombic.
	 */
	static String CFG_BOX_ANGLES = "box_angles";
	double[] m_boxAngles;

	/**
	 * Ion placement mode. Neutralize writes the ion typers plus a neutralize command, add writes
	 * the typers plus an add_ion line, and none writes no ion typers. Ion names carry their charge
	 * sign, as in "Na+" or "Cl-", and execute strips that sign to form file names.
	 */
	static String CFG_ION_PLACEMENT_NEUTRALIZE = "ion_placement_neutralize";
	boolean m_ionPlacementNeutralize;

	static String CFG_ION_PLACEMENT_NONE = "ion_placement_none";
	boolean m_ionPlacementNone;

	static String CFG_ION_PLACEMENT_ADD = "ion_placement_add";
	boolean m_ionPlacementAdd;

	static String CFG_NEUTRAL_ION = "neutral_ion";
	String m_neutralIon;

	static String CFG_IONS_TO_ADD = "ions_to_add";
	int m_ionsToAdd;

	/**
	 * The last character decides the add_ion polarity: a trailing "+" gives positive, and anything
	 * else gives negative.
	 */
	static String CFG_ADDITION_ION = "addition_ion";
	String m_additionIon;

	/**
	 * When set, salt ion typers and an add_salt line carrying m_saltConc are written. m_saltPosIon
	 * must contain "+" and m_saltNegIon must contain "-", because execute cuts each name at that
	 * sign.
	 */
	static String CFG_ADD_SALT = "add_salt";
	boolean m_addSalt;

	static String CFG_SALT_CONC = "salt_conc";
	double m_saltConc;

	static String CFG_SALT_POS_ION = "salt_pos_ion";
	String m_saltPosIon;

	static String CFG_SALT_NEG_ION = "salt_neg_ion";
	String m_saltNegIon;

	/**
	 * When set, a membranize line is written, and an orthorhombic box gets only its third length,
	 * as "0 0 z".
	 */
	static String CFG_USE_MEMBRANE = "use_membrane";
	boolean m_useMembrane;

	// if true then use Predefined Membrane, otherwise the custom membrane
	static String CFG_USE_PREDEFINED_MEMBRANE = "use_predefined_membrane";
	boolean m_usePredefinedMembrane;

	static String CFG_USE_CUSTOM_MEMBRANE = "use_custom_membrane";
	boolean m_useCustomMembrane;

	/**
	 * The default "POPC (300K)" yields "POPC.mae.gz", since only the text before the first
	 * whitespace is kept.
	 */
	static String CFG_PREDEFINED_MEMBRANE = "predefined_membrane";
	String m_predefinedMembrane;

	static String CFG_CUSTOM_MEMBRANE = "custom_membrane";
	String m_customMembrane;

	/**
	 * The key text stays as written, because saved settings are read back with the same string.
	 */
	static String CFG_EXCLUDED_REGION = "exluded_region";
	String m_excludedRegion;

	/**
	 * m_exclusionASL is passed, quoted, to the ATOMS script. m_excludedRegion is appended,
	 * trimmed, after the atom list in the exclude_ion_from line. m_useExclusion turns both steps
	 * on.
	 */
	static String CFG_EXCLUSION_ASL = "exclusion_asl";
	String m_exclusionASL;

	static String CFG_USE_EXCLUSION = "use_exclusion";
	boolean m_useExclusion;

	/**
	 * Output directory for the copied CMS files. execute tries to create it and falls back to the
	 * Desmond_Files folder under temp.dir when that fails.
	 */
	static String CFG_NEW_DIRECTORY = "new_directory";
	String m_newDirectory;

	public static NodeLogger logger = NodeLogger
			.getLogger(SystemBuilderNodeModel.class);

	// Variables to save view information between closings of windows
	public boolean[] viewShouldLogOnError;
	/**
	 * View state for the single view: the text before, the main text, the text after, and whether
	 * the text is HTML. execute clears them at the start, the monitor thread fills them, and
	 * saveInternals/loadInternals persist them.
	 */
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;

	// Time at which the last execution finished
	public long m_endOfExecutionTime;

	// Variables used to hold the view information between the execute and the
	// viewing of the window
	public InputStream[] viewFilesIS;
	/**
	 * Streams set up for the views during a run. They are closed through closeAllViewInputStreams
	 * at the end of execute, on cancel, and in releaseTempResources.
	 */
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;

	// Variables used to hold the stdout and stderr for each executable that can
	// be viewed on error
	public InputStream[] execISout;
	public InputStream[] execISerr;

	/**
	 * m_thread[0] holds the monitor thread while a command runs and is null between runs.
	 * m_procArr[0] is cleared before each monitor starts and set by the command thread to its last
	 * process when it completes.
	 */
	Thread[] m_thread;
	public Process[] m_procArr;

	/**
	 * Sizes every per-view array for one view and zero add-to-view entries, and gives each setting
	 * its default. This lets saveSettingsTo and execute work before any dialog has stored
	 * settings.
	 */
	protected SystemBuilderNodeModel() {

		// One input table port and one output table port.
		super(1, 1);

		// Create the data structure for the view information
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[1];
		addToViewFiles = new File[0];

		// Initialize the data/settings
		useWinSh[0] = false;
		useWinSh[1] = false;
		useWinNothing[0] = false;
		useWinNothing[1] = false;
		executableHasViewThatReadsFromStream[0] = false;

		m_hasErrors = false;

		m_columnName = "";
		m_fn_columnName = "";

		m_outputInclude = false;
		// The defaults give the replace layout, where the molecule column is swapped for the CMS
		// column.
		m_outputUpdate = true;
		m_outputJustOutput = false;

		m_solventModelPredefined = true;
		m_solventModelNone = false;
		m_solventModelCustom = false;
		m_predefSolventModel = "SPC";
		m_customSolventModel = "";

		m_boxShape = "Cubic";

		// With the default shape and distances, the command file gets " create_boundary_conditions
		// cubic 10.0".
		m_bufferBoxSizeMethod = true;

		m_boxDistances = new double[] { 10.0, 10.0, 10.0 };
		m_boxAngles = new double[] { 90.0, 90.0, 90.0 };

		m_ionPlacementNeutralize = true;
		m_ionPlacementNone = false;
		m_ionPlacementAdd = false;

		m_neutralIon = "Na+";
		m_ionsToAdd = 0;
		m_additionIon = "Na+";
		m_addSalt = false;
		m_saltConc = 0.0;
		m_saltPosIon = "Na+";
		m_saltNegIon = "Cl-";

		m_useMembrane = false;
		m_usePredefinedMembrane = true;
		m_useCustomMembrane = false;

		m_predefinedMembrane = "POPC (300K)";
		m_customMembrane = "";

		m_excludedRegion = "";
		m_exclusionASL = "";
		m_useExclusion = false;

		m_newDirectory = "";
		String temp = "";

		// The assignment inside the condition stores the preference value in temp. The default
		// directory is set only when that path exists; otherwise it stays "" and execute falls
		// back to its own default.
		if ((new File(
				temp = DraralinUIPlugin.getDefault().getPreferenceStore()
						.getString("temp.dir"))).exists()) {
			m_newDirectory = temp + System.getProperty("file.separator")
					+ "Desmond_Files";
		}

		// Initialize the view information
		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];

		m_endOfExecutionTime = 0;

		// Initialize view information
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
		}

		// One slot per view for each of the two view file stream arrays. The add-to-view arrays
		// have length 0, so the loops over them do nothing.
		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		execISout = new InputStream[1];
		execISerr = new InputStream[1];

		m_thread = new Thread[1];
		m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;

		// hack to get at 'this'
		thisObj = this;

	}

	/**
	 * Checks the license and temp directory, chooses the output directory, and runs the external
	 * jobs row by row, awaiting each before starting the next. It then loops over the input again
	 * to collect the outputs into a table. Exceptions raised inside job threads reach this method
	 * only through execError.
	 */
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			ExecutionContext exec) throws Exception {

		// A final copy, so the anonymous threads can reach m_exec on this instance.
		final SystemBuilderNodeModel shareThisObj = thisObj;

		HashMap[] smilesColToMolCol = new HashMap[1];
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap();
		}

		final String newline = MAEFileUtils.newline;

		// Cleared first so that job ids from an earlier run are not waited for again.
		allJobIdsToWaitFor.removeAllElements();

		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// Execution stops before any file is written when the license check fails.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		String tmpDirStrF = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");

		final File tmpDirF = new File(tmpDirStrF);

		// The empty branch means execution continues only when temp.dir names an existing
		// directory. Every temp file, command file and process working directory below is placed
		// there.
		if (tmpDirF.exists() && tmpDirF.isDirectory()) {
		} else {
			throw new Exception(
					"Temporary Directory '"
							+ tmpDirStrF
							+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		// reset the view texts
		for (int viewIndex = 0; viewIndex < 1; viewIndex++) {
			beforeViewText[viewIndex] = "";
			viewText[viewIndex] = "";
			afterViewText[viewIndex] = "";
			viewTextIsHTML[viewIndex] = false;
		}

		// DRARALIN must be set. draralinVar is built before the null check below but is only used
		// after that check passes.
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		final String draralinVar = draralinVarTMP
				+ MAEFileUtils.separator;

		final String tmpDirStr = tmpDirStrF;

		// An existing m_newDirectory is used as is, and a missing one is created. If mkdir fails,
		// which it does for an empty setting, the default under temp.dir is kept and is created
		// later, when the first output is copied.
		String newDirectory = tmpDirStr + System.getProperty("file.separator")
				+ "Desmond_Files";
		if (!(new File(m_newDirectory)).exists()) {
			logger.info("Creating new directory '" + m_newDirectory + "'");
			boolean sucess = (new File(m_newDirectory)).mkdir();
			if (!sucess) {
				logger.warn("Could not create new directory '" + m_newDirectory
						+ "', the files will be stored in the default directory '"
						+ newDirectory + "'");
			} else {

				newDirectory = m_newDirectory;
			}
		} else {

			newDirectory = m_newDirectory;
		}

		// Local copies of the layout flags, so the layout used in this run stays fixed. They must
		// give the same result as configure's choice.
		final boolean m_onlyIncludeInput = m_outputInclude;
		final boolean m_replaceColumn = m_outputUpdate;

		// A column name that is not in the table falls back to column 0.
		int tmpColumnIndex = inData[0].getDataTableSpec().findColumnIndex(
				m_columnName);
		if (tmpColumnIndex < 0) {
			tmpColumnIndex = 0;
		}

		// Prefix for every temp file of this run. The cleanup calls match files on it, and the
		// output pass finds results by it. Example: row 2 gives "<job>_in_2.mae" and
		// "<job>_in_2.csb", and the output pass expects "<job>_in_2-out.cms".
		final String m_jobname = "SystemBuilder_"
				+ MAEFileUtils.randomAsciiString(5);
		{
			// Marks the node as errored and refreshes the views before throwing, so open views
			// show the failure.
			if (draralinVarTMP == null) {
				Exception e = new FileNotFoundException(
						"DRARALIN variable not set");

				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				notifyViews(this);
				throw e;
			}

			final File tmpDir = tmpDirF;

			// Exposes the context to the threads, through shareThisObj.m_exec, for reading the job
			// id and waiting.
			m_exec = exec;
			// run the commands
			final String[] cmdlines = new String[2];

			// Single-element arrays, so their contents can change after being captured. hasErrors
			// records whether any output row got a missing cell.
			final boolean[] hasErrors = new boolean[1];
			final boolean[] hasAllErrors = new boolean[1];
			final boolean[] hasErrorsForLine = new boolean[1];

			for (int i = 0; i < 1; i++) {
				hasErrors[i] = false;
				hasAllErrors[i] = true;
				hasErrorsForLine[i] = false;
			}

			for (int i = 0; i < 2; i++) {
				procs[i] = null;
			}

			for (int viewIndex = 0; viewIndex < 1; viewIndex++) {
				viewStreamFromExec[viewIndex] = 0;
				viewStream[viewIndex] = 0;
				viewIsStream[viewIndex] = false;
				viewFiles[viewIndex] = null;
			}

			for (int addViewIndex = 0; addViewIndex < 0; addViewIndex++) {
				addToViewStreamFromExec[addViewIndex] = 0;
				addToViewStream[addViewIndex] = 0;
				addToViewStreamViewNumber[addViewIndex] = 0;
				addToViewFiles[addViewIndex] = null;
				addToViewIsStream[addViewIndex] = false;
			}

			// Copies the ATOMS script into the scripts directory once, before the row loop, when
			// exclusion is on.
			if (m_useExclusion) {
				MAEFileUtils.loadFileToScriptTempIfNotExists(
						"asl_to_atoms_file.py", logger);
			}

			final DataTableSpec trueSelfDataTableSpec = inData[0]
					.getDataTableSpec();

			final SystemBuilderNodeModel modelCopy = this;

			int columnIndex = inData[0].getDataTableSpec().findColumnIndex(
					modelCopy.m_columnName);
			if (columnIndex < 0) {
				columnIndex = 0;
			}
			final int inputColumnIndex = columnIndex;

			// Threads cannot throw to this method. A command thread therefore stores its
			// IOException here, and the main thread rethrows it after joining.
			final IOException[] execError = new IOException[1];
			// A 1-based counter that names the temp files. It advances for every input row,
			// including rows with missing cells, so file numbers line up with row positions in the
			// output pass.
			int m_rowNumber = 1;
			for (CloseableRowIterator it = inData[0].iterator(); it.hasNext();) {

				DataRow dr = it.next();

				// deleteOnExit and the allTempFiles list both cover this file. It is removed by
				// the delete.temp cleanup or when the JVM exits normally.
				final File inputFile = new File(tmpDir
						+ MAEFileUtils.separator + m_jobname + "_in_"
						+ m_rowNumber + ".mae");
				inputFile.deleteOnExit();
				allTempFiles.add(inputFile);

				// inputFile is a new File and never null, so this is always the bare file name.
				// The commands use it without a directory because each process runs with tmpDir as
				// its working directory.
				m_fn_columnName = inputFile == null ? "" : inputFile.getName();

				if (!dr.getCell(columnIndex).isMissing()) {
					long prevTimeInput = System.currentTimeMillis();
					HashMap<String, String> keyToTitle = null;
					logger.info("Preparing input file '"
							+ inputFile.getAbsolutePath() + "'");
					// Writes the molecule cell into the .mae file, using the declared type of the
					// m_columnName column and passing the row along.
					MAEFileUtils.writeInputFileForCell(
							inputFile,
							inData[0].getDataTableSpec()
									.getColumnSpec(modelCopy.m_columnName)
									.getType(), dr.getCell(columnIndex), -1,
							m_rowNumber, dr, keyToTitle, false);
					logger.info("Finished preparing file time "
							+ ((System.currentTimeMillis() - prevTimeInput) / 1000.0)
							+ " seconds");
				} else {

					// A missing cell produces no files and no job, but its number is still used
					// up. The output pass then finds no "-out.cms" for that number and emits a
					// missing cell.
					m_rowNumber++;
					continue;

				}

				// The script runs on the input file and writes "<stem>-ATOMS.dat". The .csb writer
				// below reads the lines of that file back as the atom list.
				if (m_useExclusion) {
					// run ASL related script

					cmdlines[0] = MAEFileUtils.getenv("DRARALIN")
							+ MAEFileUtils.separator
							+ "run "
							+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
							+ MAEFileUtils.separator + "asl_to_atoms_file.py ";
					cmdlines[0] += "   " + m_fn_columnName + " ";
					cmdlines[0] += " "
							+ MAEFileUtils.substringUntilLast(m_fn_columnName,
									".") + "-ATOMS.dat";
					// The ASL is trimmed and then quoted, so it reaches the script as one shell
					// argument even when it contains spaces.
					cmdlines[0] += " " + quoteShellArgument(m_exclusionASL.trim()) + " ";

					// new threads and wait for its completion.
					final Thread aslExecThread = new Thread() {

						public void run() {
							try {
								Process proc = null;
								long prevTime = System.currentTimeMillis();
								logger.info(SystemBuilderNodeModel
										.getDateString()
										+ ": Running cmdline[0]='="
										+ cmdlines[0] + "'");
								// Starts as one element, and every Windows branch below also
								// leaves exactly one element, so the MAEFileUtils.exec call is the
								// one used.
								String[] execArr = new String[] { cmdlines[0] };
								if (MAEFileUtils.isWindows) {
									// With every useWin* flag false (their initial values), the
									// last branch runs. It converts the command with
									// convertFileName and prefixes it with the run.bat script
									// copied into DRARALIN_KNIME_SCRIPTS.
									if (useWinRun[0]) {
										// if we start with run, then remove the
										// run
										if (execArr[execArr.length - 1]
												.indexOf("run ") >= 0) {
											execArr[execArr.length - 1] = execArr[execArr.length - 1]
													.substring(execArr[execArr.length - 1]
															.indexOf("run ") + 4);
										}
										MAEFileUtils
												.loadFileToScriptTempIfNotExists(
														"winrun.bat", logger);
										MAEFileUtils
												.loadFileToScriptTempIfNotExists(
														"winrun.js", logger);
										execArr = new String[] { "'"
												+ MAEFileUtils
														.getenv("DRARALIN_KNIME_SCRIPTS")
												+ MAEFileUtils.separator
												+ "winrun.bat' "
												+ execArr[execArr.length - 1] };
									} else if (useWinNothing[0]) {
										execArr[execArr.length - 1] = execArr[execArr.length - 1];
										execArr = new String[] { execArr[execArr.length - 1] };
									} else if (useWinSh[0]) {
										File inFile = File.createTempFile(
												"ChemExternalTool_in_sh_",
												".sh", tmpDir);
										allTempFiles.add(inFile);
										FileWriter fw = new FileWriter(inFile);
										fw.write(MAEFileUtils
												.convertFileName(execArr[execArr.length - 1]));
										fw.close();
										execArr[execArr.length - 1] = "sh \""
												+ inFile.getAbsolutePath()
												+ "\"";
									} else {
										execArr[execArr.length - 1] = MAEFileUtils
												.convertFileName(execArr[execArr.length - 1]);
										MAEFileUtils
												.loadFileToScriptTempIfNotExists(
														"run.bat", logger);
										execArr = new String[] { "'"
												+ MAEFileUtils
														.getenv("DRARALIN_KNIME_SCRIPTS")
												+ MAEFileUtils.separator
												+ "run.bat' "
												+ execArr[execArr.length - 1] };
									}
									logger.info("WINDOWS: '"
											+ execArr[execArr.length - 1] + "'");
								}
								if (execArr.length == 1) {
									proc = MAEFileUtils.exec(execArr[0], null,
											tmpDir);
								} else {
									proc = Runtime.getRuntime().exec(execArr,
											null, tmpDir);
								}
								// Stored before any waiting, so the monitor thread and the helpers
								// given procs can see the running process.
								procs[0] = proc;

								// If the run was canceled, the thread ends without reading a job
								// id. The main thread then sees m_isCanceled after the joins.
								if (m_isCanceled) {
									return;
								}

								currentJobId = null;
								// A failure while reading a job id fails the run, since the job
								// cannot be waited for. Only when an id is found is a separate
								// wait command run, and its process replaces procs[0].
								try {
									currentJobId = MAEFileUtils
											.logAndGetJobIDFromStdOutFromProc(
													logger, procs[0],
													shareThisObj.m_exec);
								} catch (Exception jobIdEx) {
									throw new IOException("Could not read the job id", jobIdEx);
								}
								if (currentJobId != null
										&& currentJobId.length() > 0) {
									String cmdLine = MAEFileUtils
											.getWaitForJobIDCmdLine(logger,
													currentJobId);
									logger.info("cmdLine=" + cmdLine);
									proc = MAEFileUtils.exec(cmdLine, null,
											tmpDir);
									procs[0] = proc;
									MAEFileUtils.logAndWaitForProc(logger,
											procs[0], shareThisObj.m_exec);

								}
								// The timing covers the script and, when a job id was found, the
								// wait command too.
								logger.info("Completed time "
										+ ((System.currentTimeMillis() - prevTime) / 1000.0)
										+ " seconds");
								// Publishing the process is the last step. On an IOException it is
								// never reached, and execError is set instead.
								m_procArr[0] = proc;

							} catch (IOException ioe) {
								ioe.printStackTrace();
								execError[0] = ioe;
							} catch (InterruptedException ie) {
								// An interrupt is only printed. execError stays null, so the main
								// thread carries on as if the command had finished.
								ie.printStackTrace();
							}
						}
					};

					// The script run gets no view file: viewFilesIS is swapped for an empty array,
					// and the three loops have zero iterations. The builder step below installs a
					// one-slot array again.
					int fileIndex = 0;

					for (int viewIndex = 0; viewIndex < 0; viewIndex++) {
						viewText[viewIndex] = "";
					}

					viewFilesIS = new InputStream[0];
					fileIndex = 0;

					for (int viewIndex = 0; viewIndex < 0; viewIndex++) {
						viewFilesIS[fileIndex] = null;
						viewFilesIS2[fileIndex] = null;
						fileIndex++;
					}

					for (int viewIndex = 0; viewIndex < 0; viewIndex++) {
						addToViewFilesIS[viewIndex] = null;
						addToViewFilesIS2[viewIndex] = null;
					}

					// Status is set to running and views are notified before the command thread
					// starts.
					this.m_isComplete = false;
					this.m_isRunning = true;
					this.m_isCanceled = false;
					this.m_isError = false;
					this.m_status = "Running...";
					notifyViews(this);
					aslExecThread.start();

					// Reset to false before the monitor starts. The same flag array is handed to
					// the monitor helper.
					this.m_stopThread[0] = false;

					// The monitor thread passes the command thread and all the view state to
					// waitForExecThreadAndUpdateViews. These are the same arrays this method reads
					// afterwards in checkAndUpdateViews.
					this.m_thread[0] = new Thread() {
						public void run() {
							MAEFileUtils.waitForExecThreadAndUpdateViews(
									m_procArr, aslExecThread, viewIsStream,
									viewStream, viewFilesIS, viewFilesIS2,
									viewTextIsHTML, viewStreamFromExec,
									beforeViewText, afterViewText, procs,
									addToViewFiles, addToViewFilesIS,
									addToViewFilesIS2, addToViewIsStream,
									addToViewStream, addToViewStreamViewNumber,
									execISout, execISerr,
									executableHasViewThatReadsFromStream,
									viewFiles, addToViewStreamFromExec,
									viewText, logger, thisObj, m_stopThread,
									m_thread, tmpDir);
						}
					};

					m_procArr[0] = null;
					this.m_thread[0].start();

					// The command thread and then the monitor are both joined before the shared
					// arrays are read below. Any Throwable from joining the command thread is
					// swallowed.
					try {
						aslExecThread.join();
					} catch (Throwable t) {
					}

					if (this.m_thread[0] != null) {
						this.m_thread[0].join();
					}
					this.m_thread[0] = null;
					m_procArr[0] = null;

					MAEFileUtils.checkAndUpdateViews(thisObj, logger,
							viewFilesIS, viewFilesIS2, viewStreamFromExec,
							addToViewStreamFromExec, viewStream, viewText,
							addToViewStream, addToViewStreamViewNumber,
							addToViewFilesIS, addToViewFilesIS2,
							viewTextIsHTML, viewIsStream, addToViewIsStream,
							beforeViewText, afterViewText, viewFiles,
							addToViewFiles,
							executableHasViewThatReadsFromStream, execISout,
							execISerr, procs);
					// Cancel is checked before execError, so a canceled run ends with "Canceled"
					// even if the command also failed. Temp files are removed only when the
					// delete.temp preference is set.
					if (m_isCanceled) {
						MAEFileUtils.clearReaders(allTempReaders);
						MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
								viewFilesIS2, addToViewFilesIS,
								addToViewFilesIS2, execISout, execISerr);

						if (DraralinUIPlugin.getDefault()
								.getPreferenceStore()
								.getBoolean("delete.temp")) {

							logger.debug("checking to delete temporary files starting with '"
									+ m_jobname + "'");
							MAEFileUtils
									.clearAllFilesInDirectoryStartingWith(
											logger, m_jobname, tmpDir);
							MAEFileUtils.clearFiles(allTempFiles);
						}

						beforeCanceledException();
						throw new Exception("Canceled");
					}
					if (execError[0] != null) {
						releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);
						setStatus(Status.ERROR);
						throw execError[0];
					}

				}

				// One command file per row, holding a brace-delimited block with one line per
				// setting. With the defaults and no exclusion, it holds read_solute_structure, the
				// spc.box.mae solvent typer, the Na and Cl ion typers, create_boundary_conditions
				// cubic 10.0, neutralize, solvate and write_mae_file.
				File csbFile = new File(tmpDir + MAEFileUtils.separator
						+ m_jobname + "_in_" + m_rowNumber + ".csb");
				csbFile.deleteOnExit();
				// The finally block closes the writer on every path, so the file is flushed and
				// closed before the builder command starts.
				PrintWriter pw = new PrintWriter(new FileWriter(csbFile));
				try {

				pw.println("{");
				// A bare name, like the other file names in this block. The builder process is
				// started with tmpDir as its working directory.
				pw.println(" read_solute_structure \"" + m_fn_columnName + "\"");

				// SOLVENT SETTINGS

				if (!m_solventModelNone) {
					String solvent_model = "";
					if (m_solventModelPredefined) {
						solvent_model = m_predefSolventModel.toLowerCase() + ".box.mae";
					} else {
						solvent_model = m_customSolventModel;
					}

					pw.println(" solvent_desmond_oplsaa_typer {");
					pw.println("  input_file_name \"" + solvent_model + "\"");
					pw.println("  run");
					pw.println(" }");
				}

				// IONS SETTINGS	

				if (!m_ionPlacementNone) {
					String pos_ion = "";
					String neg_ion = "";
					if (m_ionPlacementNeutralize) {
						// Neutralize pairs the chosen cation with Cl. The name is cut at "+", so
						// "Na+" gives Na.mae. A neutral ion without "+" makes indexOf return -1,
						// and substring then throws.
						pos_ion = m_neutralIon.substring(0, m_neutralIon.indexOf("+"));
						neg_ion = "Cl";
					} else {
						// For added ions, the sign picks the pair: "K+" gives K.mae with Cl.mae,
						// and "Cl-" gives Na.mae with Cl.mae.
						if (m_additionIon.endsWith("+")) {
							pos_ion = m_additionIon.substring(0, m_additionIon.indexOf("+"));
							neg_ion = "Cl";
						} else {
							pos_ion = "Na";
							neg_ion = m_additionIon.substring(0, m_additionIon.indexOf("-"));
						}
					}

					pw.println(" positive_ion_desmond_oplsaa_typer {");
					pw.println("  input_file_name \"" + pos_ion + ".mae\"");
					pw.println("  run");
					pw.println(" }");
					pw.println(" negative_ion_desmond_oplsaa_typer {");
					pw.println("  input_file_name \"" + neg_ion + ".mae\"");
					pw.println("  run");
					pw.println(" }");
				}

				// Salt ions are cut at their sign, so "Na+" and "Cl-" give Na.mae and Cl.mae.
				if (m_addSalt) {
					String pos_ion = m_saltPosIon.substring(0, m_saltPosIon.indexOf("+"));
					String neg_ion = m_saltNegIon.substring(0, m_saltNegIon.indexOf("-"));		

					pw.println(" salt_positive_ion_desmond_oplsaa_typer {");
					pw.println("  input_file_name \"" + pos_ion + ".mae\"");
					pw.println("  run");
					pw.println(" }");
					pw.println(" salt_negative_ion_desmond_oplsaa_typer {");
					pw.println("  input_file_name \"" + neg_ion + ".mae\"");
					pw.println("  run");
					pw.println(" }");
				}

				//MEMBRANE SETTINGS

				if (m_useMembrane) {
					String filename = "";
					if (m_usePredefinedMembrane) {
						String predefined = "";
						StringTokenizer st = new StringTokenizer(m_predefinedMembrane);
						predefined = st.nextToken();
						filename = predefined + ".mae.gz";
					} else {
						filename = m_customMembrane;
					}
					pw.println(" membranize \"" + filename + "\" " 
							+ m_boxDistances[0] + " " + m_boxDistances[1]);
				}

				String distances = "";
				// "Cubic" becomes cubic and "Orthorhombic" becomes orthorhombic; the two
				// dodecahedron names are remapped just below. The comparisons that follow use this
				// converted name, so any other display name falls into the last branch.
				String boxShape = m_boxShape.toLowerCase().replace(" ", "_");
				if ( m_boxShape.equals("Rhombic dodecahedron xy-square") ) {
					boxShape = "dodecahedron_square";
				} else if ( m_boxShape.equals("Rhombic dodecahedron xy-hexagon") ) {
					boxShape = "dodecahedron_hexagon";	
				}

				// Values per shape: cubic has one length; orthorhombic has three, or "0 0 z" with
				// a membrane; triclinic has three lengths and three angles; any other shape has
				// one length and three angles. Double.toString writes 10 as "10.0".
				if ( boxShape.equals("cubic") ) {
					distances = Double.toString(m_boxDistances[0]);				
				} else if ( boxShape.equals("orthorhombic") ) {
					if (m_useMembrane) {
						distances = "0 0 " + Double.toString(m_boxDistances[2]);
					} else {
						distances = Double.toString(m_boxDistances[0]) + " " + 
						Double.toString(m_boxDistances[1]) + " " + Double.toString(m_boxDistances[2]);	
					}
				} else if ( boxShape.equals("triclinic") ) {
					distances = Double.toString(m_boxDistances[0]) + " " + 
					Double.toString(m_boxDistances[1]) + " " + Double.toString(m_boxDistances[2]) + " " +
					Double.toString(m_boxAngles[0]) + " " + Double.toString(m_boxAngles[1]) + " " + Double.toString(m_boxAngles[2]);
				} else { 
					distances = Double.toString(m_boxDistances[0]) + " " + 
					Double.toString(m_boxAngles[0]) + " " + Double.toString(m_boxAngles[1]) + " " + Double.toString(m_boxAngles[2]);	
				}

				// Either keyword takes the same shape and values, for example "
				// boundary_conditions orthorhombic 10.0 12.0 14.0" when m_bufferBoxSizeMethod is
				// false.
				if (m_bufferBoxSizeMethod) {
					pw.println(" create_boundary_conditions " 
							+  boxShape + " " + distances);

				} else {
					pw.println(" boundary_conditions " 
							+  boxShape + " " + distances);	
				}

				// Written after the box line. m_ionsToAdd goes in as is, so a count of 0 is
				// written as "add_ion positive 0".
				if (m_ionPlacementAdd) {	

					if (m_additionIon.endsWith("+")) {
						pw.println(" add_ion positive " + m_ionsToAdd);
					} else {
						pw.println(" add_ion negative " + m_ionsToAdd);	
					}
				}	

				// EXCLUSION OPTIONS

				if (m_useExclusion) {
					ArrayList<String> atoms_list = new ArrayList<String>();
					File f;
					if ((f = new File(tmpDir
							+ System.getProperty("file.separator")
							+ MAEFileUtils.substringUntilLast(
									m_fn_columnName, ".") + "-ATOMS.dat"))
									.exists()) {
						BufferedReader br = new BufferedReader(
								new FileReader(f));
						String line = null;
						while ((line = br.readLine()) != null) {
							atoms_list.add(line.trim());
						}
						br.close();
					}
					if (atoms_list.size() != 0) {
						String exclu = " exclude_ion_from { ";
						for (int atomIndex = 0; atomIndex < atoms_list.size(); atomIndex++) {
							exclu += atoms_list.get(atomIndex) + " ";
						}
						exclu += " } " + (m_excludedRegion.trim());
						pw.println(exclu);	
					} else {
						logger.warn("No atoms found for specified exclusion ASL expression");
					}
				}

				// The closing commands come in this order: add_salt, neutralize, solvate, then
				// write_mae_file.
				if (m_addSalt) {
					pw.println(" add_salt " + m_saltConc);
				}
				if (m_ionPlacementNeutralize) {
					pw.println(" neutralize");
				}
				if (!m_solventModelNone) {
					pw.println(" solvate");
				}

				// The output name is the input stem plus "-out.cms", which is the form the output
				// pass looks for in tmpDir.
				pw.println(" write_mae_file \"" + MAEFileUtils.substringUntilLast(
						m_fn_columnName, ".") + "-out.cms\"");

				pw.println("}");
				} finally {
					pw.close();
				}

				// Builds "<DRARALIN>/utilities/system_builder -HOST <host> -WAIT <csb name>". With
				// -WAIT in the command, the builder thread waits on the process directly and reads
				// no job id, unlike the script thread.
				cmdlines[1] = draralinVar + "utilities" + MAEFileUtils.separator + "system_builder  ";
				cmdlines[1] += " -HOST " + JobHostManager.prepareHostString(m_hostname, false) + " -WAIT ";
				cmdlines[1] += "   " + csbFile.getName();

				// new threads and wait for its completion.

				final BufferedDataTable[] finData = inData;
				// Uses the same Windows wrapping as the script thread. It stores the process in
				// procs[0], waits for it and publishes it in m_procArr[0], or records an
				// IOException in execError.
				final Thread builderThread = new Thread() {

					public void run() {
						try {
							Process proc = null;
							int m_rowNumber = 1;
							long prevTime = System.currentTimeMillis();
							logger.info(getDateString() + ": Running cmdline[1]="
									+ "'=" + cmdlines[1] + "'");
							String[] execArr = new String[] { cmdlines[1] };
							if (MAEFileUtils.isWindows) {
								if (useWinRun[0]) {
									// if we start with run, then remove the run
									if (execArr[execArr.length - 1]
											.indexOf("run ") >= 0) {
										execArr[execArr.length - 1] = execArr[execArr.length - 1]
												.substring(execArr[execArr.length - 1]
														.indexOf("run ") + 4);
									}
									MAEFileUtils
											.loadFileToScriptTempIfNotExists(
													"winrun.bat", logger);
									MAEFileUtils
											.loadFileToScriptTempIfNotExists(
													"winrun.js", logger);
									execArr = new String[] { "'"
											+ MAEFileUtils
													.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "winrun.bat' "
											+ execArr[execArr.length - 1] };
								} else if (useWinNothing[0]) {
									execArr[execArr.length - 1] = execArr[execArr.length - 1];
									execArr = new String[] { execArr[execArr.length - 1] };
								} else if (useWinSh[0]) {
									File inFile = File
											.createTempFile(
													"ChemExternalTool_in_sh_",
													".sh", tmpDir);
									allTempFiles.add(inFile);
									FileWriter fw = new FileWriter(inFile);
									fw.write(MAEFileUtils
											.convertFileName(execArr[execArr.length - 1]));
									fw.close();
									execArr[execArr.length - 1] = "sh \""
											+ inFile.getAbsolutePath() + "\"";
								} else {
									execArr[execArr.length - 1] = MAEFileUtils
											.convertFileName(execArr[execArr.length - 1]);
									MAEFileUtils
											.loadFileToScriptTempIfNotExists(
													"run.bat", logger);
									execArr = new String[] {
											"'"
													+ MAEFileUtils
															.getenv("DRARALIN_KNIME_SCRIPTS")
													+ MAEFileUtils.separator
													+ "run.bat' "
													+ execArr[execArr.length - 1] };
								}
								logger.info("WINDOWS: '"
										+ execArr[execArr.length - 1] + "'");
							}
							if (execArr.length == 1) {
								proc = MAEFileUtils.exec(execArr[0], null,
										tmpDir);
							} else {
								proc = Runtime.getRuntime().exec(execArr,
										null, tmpDir);
							}
							procs[0] = proc;

							proc.waitFor();

							// After waitFor, a canceled run skips publishing the process, and the
							// main thread handles the cancel after the joins.
							if (m_isCanceled) {
								return;
							}

							logger.info("Completed time "
									+ ((System.currentTimeMillis() - prevTime) / 1000.0)
									+ " seconds");
							m_procArr[0] = proc;

						} catch (IOException ioe) {
							ioe.printStackTrace();
							execError[0] = ioe;
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				};

				// Rebuilds the view state for the builder run. The view text is cleared, and
				// viewFiles[0] points at "<stem>.log", so the view is built from the job log.
				int fileIndex = 0;

				for (int viewIndex = 0; viewIndex < 1; viewIndex++) {
					viewText[viewIndex] = "";
				}

				// the log file of the job is shown in the view
				if (m_jobname.indexOf(MAEFileUtils.separator) >= 0) {
					viewFiles[0] = new File(MAEFileUtils
							.substringUntilLast(m_fn_columnName, ".")
							+ ".log");
				} else {
					viewFiles[0] = new File(tmpDirStr + MAEFileUtils.separator
							+ MAEFileUtils.substringUntilLast(m_fn_columnName,
									".") + ".log");
				}

				// A fresh one-slot array, because the exclusion branch may have left viewFilesIS
				// empty. Slot 0 is then cleared in both stream arrays.
				viewFilesIS = new InputStream[1];
				fileIndex = 0;

				for (int viewIndex = 0; viewIndex < 1; viewIndex++) {
					viewFilesIS[fileIndex] = null;
					viewFilesIS2[fileIndex] = null;
					fileIndex++;
				}

				for (int viewIndex = 0; viewIndex < 0; viewIndex++) {
					addToViewFilesIS[viewIndex] = null;
					addToViewFilesIS2[viewIndex] = null;
				}

				this.m_isComplete = false;
				this.m_isRunning = true;
				this.m_isCanceled = false;
				this.m_isError = false;
				this.m_status = "Running...";
				notifyViews(this);
				builderThread.start();

				this.m_stopThread[0] = false;

				this.m_thread[0] = new Thread() {
					public void run() {
						MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
								builderThread, viewIsStream, viewStream,
								viewFilesIS, viewFilesIS2, viewTextIsHTML,
								viewStreamFromExec, beforeViewText,
								afterViewText, procs, addToViewFiles,
								addToViewFilesIS, addToViewFilesIS2,
								addToViewIsStream, addToViewStream,
								addToViewStreamViewNumber, execISout,
								execISerr, executableHasViewThatReadsFromStream,
								viewFiles, addToViewStreamFromExec, viewText,
								logger, thisObj, m_stopThread, m_thread, tmpDir);
					}
				};

				// Cleared just before the monitor starts, so any value seen there afterwards was
				// set by this row's builder thread.
				m_procArr[0] = null;
				this.m_thread[0].start();

				try {
					builderThread.join();
				} catch (Throwable t) {
				}

				if (this.m_thread[0] != null) {
					this.m_thread[0].join();
				}

				this.m_thread[0] = null;
				m_procArr[0] = null;
				MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
						viewFilesIS2, viewStreamFromExec,
						addToViewStreamFromExec, viewStream, viewText,
						addToViewStream, addToViewStreamViewNumber,
						addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
						viewIsStream, addToViewIsStream, beforeViewText,
						afterViewText, viewFiles, addToViewFiles,
						executableHasViewThatReadsFromStream, execISout,
						execISerr, procs);
				// The same cancel-then-error order and cleanup as after the script run.
				if (m_isCanceled) {
					MAEFileUtils.clearReaders(allTempReaders);
					MAEFileUtils.closeAllViewInputStreams(viewFilesIS,
							viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
							execISout, execISerr);

					if (DraralinUIPlugin.getDefault().getPreferenceStore()
							.getBoolean("delete.temp")) {

						logger.debug("checking to delete temporary files starting with '"
								+ m_jobname + "'");
						MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname,
								tmpDir);

						logger.debug("checking to delete temporary files starting with '"
								+ m_jobname + "'");

						MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname,
								tmpDir);
						MAEFileUtils.clearFiles(allTempFiles);
					}

					beforeCanceledException();
					throw new Exception("Canceled");
				}
				if (execError[0] != null) {
					releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);
					setStatus(Status.ERROR);
					throw execError[0];
				}

				// Reached only when the builder finished without a cancel or an IOException.
				// Whether an output file exists is checked in the output pass.
				m_rowNumber++;
			}

			// deal with the outputdatatable

			boolean[] redoDataTableSpec = new boolean[1];
			BufferedDataTable[] outputBT = new BufferedDataTable[1];

			// Output column layout, built as in configure. It starts with a "CMS" column of the
			// CMS cell type and, for include or replace, rebuilds the list from the input columns.
			// An input column already named "CMS" is renamed "CMS_input" so the names stay
			// distinct.
			Vector[] dataColumnSpecCreators = new Vector[1];
			for (int i = 0; i < 1; i++) {
				dataColumnSpecCreators[i] = new Vector();
			}
			DataColumnSpecCreator dcsc = null;
			int dcscPlace = -1;

			HashSet allNewCellsName = new HashSet();
			boolean finished = false;
			for (int t = 0; t < 1; t++) {
				redoDataTableSpec[t] = true;
				if (true) {
					dcsc = new DataColumnSpecCreator("CMS",
							DesmondCMSCell.TYPE);
					DataColumnSpecCreator dcscCopy = dcsc;
					dcscPlace = dataColumnSpecCreators[t].size();
					dataColumnSpecCreators[t].add(dcsc);
				}

				// Example with input columns A, Mol and CMS, where Mol is selected. Replace gives
				// A, CMS (new), CMS_input. Include gives A, Mol, CMS_input, CMS (new).
				if (m_onlyIncludeInput || m_replaceColumn) {
					DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[t]
							.remove(0);
					int colPlaceTmp = -1;
					if (m_columnName != null) {
						colPlaceTmp = inData[0].getDataTableSpec()
								.findColumnIndex(m_columnName);
					}
					for (int inDataVal = 0; inDataVal < inData[0]
							.getDataTableSpec().getNumColumns(); inDataVal++) {
						String oldColumnName = inData[0].getDataTableSpec()
								.getColumnSpec(inDataVal).getName();
						if (m_onlyIncludeInput || colPlaceTmp != inDataVal) {
							DataColumnSpecCreator tmpDCSP;
							dataColumnSpecCreators[t]
									.add(tmpDCSP = new DataColumnSpecCreator(
											inData[0].getDataTableSpec()
													.getColumnSpec(inDataVal)));
							if (oldColumnName.equals("CMS")) {
								tmpDCSP.setName(oldColumnName + "_input");
							}
						} else {
							dataColumnSpecCreators[t].add(dcscTmp);
						}
					}
					if (m_onlyIncludeInput) {
						colPlaceTmp = dataColumnSpecCreators[t].size();
						dataColumnSpecCreators[t].add(dcscTmp);
					}
					dcscPlace = colPlaceTmp;
				}
			}

			// Counts output files from 1, in step with m_rowNumber in the job loop. It advances
			// once per emitted row, whether the file was found or not.
			int fileNumber = 1;
			String fileNumberString = String
					.format("%d", new Integer(fileNumber));
			boolean continueToNextRow = true;

			BufferedDataContainer[] bdc = new BufferedDataContainer[1];
			DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
			// Creates the container from the column specs, which must agree with the spec
			// configure returned.
			MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
					dataColumnSpecCreators, exec);

			int rowID = 0;
			int colID = 0;

			long outputStartTime = System.currentTimeMillis();
			logger.info("Preparing output");
			continueToNextRow = true;
			boolean anyOutput = false;
			File dir = null;

			rowID = 0;
			colID = 0;
			// The input is iterated again, so each output row can reuse the key and cells of the
			// matching input row.
			CloseableRowIterator iterator = null;
			HashSet allRowKeys = new HashSet();
			if (inData.length > 0) {
				iterator = inData[0].iterator();
			}

			// Each pass yields a CMS cell if "<job>_in_<n>-out.cms" exists, and a missing cell
			// while n is within the input row count; otherwise the loop ends. Example: with three
			// rows and row 2 failed, it emits CMS, missing, CMS and stops at n = 4.
			while (continueToNextRow) {
				hasErrorsForLine[0] = false;
				DataRow dataRowForKey = null;
				if (iterator != null) {
					if (iterator.hasNext()) {
						dataRowForKey = iterator.next();
					}
				}

				// Input rows keep their own key. "Row<n>" keys are made only once the input has
				// run out, and numbers already in allRowKeys are skipped.
				RowKey rk = null;
				if (dataRowForKey != null) {
					rk = dataRowForKey.getKey();
					while (allRowKeys.contains(rk.toString())) {
						rowID++;
						rk = dataRowForKey.getKey();
					}

				} else {
					rk = new RowKey("Row" + (rowID));
					while (allRowKeys.contains(rk.toString())) {
						rowID++;
						rk = new RowKey("Row" + (rowID));
					}
				}

				allRowKeys.add(rk.toString());
				Vector allDataCells = new Vector();

				try {
					{
						if (new File(tmpDir
								+ System.getProperty("file.separator")
								+ m_jobname + "_in_" + fileNumberString
								+ "-out.cms").exists()) {

							// copy the result into the output directory
							File cms_file = new File(tmpDir
									+ System.getProperty("file.separator")
									+ m_jobname + "_in_" + fileNumberString
									+ "-out.cms");
							// The output directory is created here if needed. Failing to create it
							// aborts the run through the Exception handler below.
							dir = new File(newDirectory);
							if (dir.exists() || dir.mkdir()) {
							} else {
								logger.error("Cannot create directory 'Desmond_Files' in temp directory.");
								throw new Exception("Cannot create directory 'Desmond_Files' in temp directory.");
							}
							String new_file = dir.toString() + System.getProperty("file.separator") + cms_file.getName();

							// Copies the whole file through channels. Both channels are closed in
							// finally blocks even if the transfer fails, and an existing file with
							// the same name is overwritten.
							FileChannel srcChannel = new FileInputStream(cms_file.toString()).getChannel();
							try {
								FileChannel dstChannel = new FileOutputStream(new_file).getChannel();
								try {
									dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
								} finally {
									dstChannel.close();
								}
							} finally {
								srcChannel.close();
							}
							if ( !((new File(new_file)).exists()) ) {
								logger.error("Cannot copy output file to directory '" + dir.toString() + "'");
								throw new Exception("Cannot copy output file to directory '" + dir.toString() + "'");
							}
							cms_file = new File(new_file);

							// The cell is made from the copy in the output directory, not from the
							// temp file that the cleanup may delete.
							allDataCells.add(MAEFileUtils
									.createDesmondCMSInstance(cms_file));
							fileNumber++;
							fileNumberString = String.format("%d",
									new Integer(fileNumber));
						}

						else if (fileNumber <= inData[0].getRowCount()) {
							// Marks the row as errored, so the node ends with a warning instead of
							// failing.
							allDataCells.add(DataType.getMissingCell());
							hasErrorsForLine[0] = true;
							fileNumber++;
							fileNumberString = String.format("%d",
									new Integer(fileNumber));
							hasErrorsForLine[0] = true;
						} else {
							continueToNextRow = false;
						}
					}
				} catch (ArrayIndexOutOfBoundsException aibe) {
					// Ends the loop instead of failing the run.
					continueToNextRow = false;
				} catch (OutOfMemoryError ex) {
					// Out-of-memory errors, and any other exception raised while building the
					// cell, release the temp resources, set error status and propagate.
					logger.error("OutOfMemoryError: message='"
							+ ex.getMessage() + "'");
					releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);
					setStatus(Status.ERROR);
					beforeCanceledException();
					throw ex;
				} catch (Exception ex) {
					logger.error("Exception: message='" + ex.getMessage() + "'");
					releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);
					setStatus(Status.ERROR);
					beforeCanceledException();
					throw ex;
				}
				// Expands the CMS cell into a full row in the same order as the column list.
				// Include keeps every input cell and appends CMS, and replace puts CMS at the
				// molecule column's index. With no input row, only the CMS cell remains.
				if ((m_onlyIncludeInput || m_replaceColumn)
						&& (!allDataCells.isEmpty())) {
					DataCell dataCell = (DataCell) allDataCells.remove(0);
					if (dataRowForKey != null) {
						int colPlaceTmp = -1;
						if (m_columnName != null) {
							colPlaceTmp = trueSelfDataTableSpec
									.findColumnIndex(m_columnName);
						}
						for (int inDataVal = 0; inDataVal < trueSelfDataTableSpec
								.getNumColumns(); inDataVal++) {
							if (!m_onlyIncludeInput && colPlaceTmp == inDataVal) {
								allDataCells.add(dataCell);
							} else {
								allDataCells.add(dataRowForKey
										.getCell(inDataVal));
							}
						}
						if (m_onlyIncludeInput) {
							allDataCells.add(dataCell);
						}
					}
				}

				boolean isCan = false;

				// Cancellation is checked once per output row. A cancel here sets the status
				// fields directly and cleans up before throwing.
				try {
					exec.checkCanceled();
				} catch (CanceledExecutionException cee) {
					isCan = true;
				}
				if (isCan) {
					this.m_isRunning = false;
					this.m_status = "Canceled";
					this.m_isCanceled = true;
					notifyViews(this);
					releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);
					beforeCanceledException();
					throw new Exception("Canceled");
				}

				// Rows are added only while the loop continues, so the final pass that ends the
				// loop adds nothing.
				if (continueToNextRow) {
					anyOutput = true;

					DataCell[] dc = new DataCell[allDataCells.size()];
					int q = 0;
					for (Enumeration en = allDataCells.elements(); en
							.hasMoreElements(); q++) {
						dc[q] = (DataCell) en.nextElement();
					}
					DataRow row = null;
					row = new DefaultRow(rk, dc);
					bdc[0].addRowToTable(row);
					rowID++;

					// hasErrors becomes true as soon as any row has a missing result.
					if (hasErrorsForLine[0]) {
						hasErrors[0] = true;
					}
					if (hasAllErrors[0] && !hasErrorsForLine[0]) {
						hasAllErrors[0] = false;
					}
				}
			}
			// No row was added, for example because the input table is empty. The node is set to
			// error, a live monitor thread is joined, the view text is logged and temp files are
			// released before the exception.
			if (!anyOutput) {
				JobHostManager.checkScriptsVariable(logger);

				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				if (this.m_thread[0] != null && this.m_thread[0].isAlive()) {
					this.m_thread[0].join();
				}
				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError,
						viewText);
				releaseTempResources(allTempReaders, allTempFiles, m_jobname, tmpDir);
				throw new Exception("Output files not found.");

			}
			logger.info("Finished preparing output: time "
					+ ((System.currentTimeMillis() - outputStartTime) / 1000.0)
					+ " seconds");

			// Turns the filled containers into the output tables.
			MAEFileUtils.populateOutputDataTables(outputBT, bdc,
					redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
					exec);
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			// On success, the cleanup removes files starting with the job name and with the last
			// input file's stem, plus the tracked temp files.
			if (DraralinUIPlugin.getDefault().getPreferenceStore()
					.getBoolean("delete.temp")) {

				logger.debug("checking to delete temporary files starting with '"
						+ m_jobname + "'");
				MAEFileUtils
						.clearAllFilesInDirectoryStartingWith(logger, m_jobname,
						tmpDir);

				logger.debug("checking to delete temporary files starting with '"
						+ m_fn_columnName + "'");

				MAEFileUtils
						.clearAllFilesInDirectoryStartingWith(
								logger,
								MAEFileUtils.substringUntilLast(m_fn_columnName,
										"."), tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}

			// A run with some missing results still finishes normally, but with a warning message.
			m_hasErrors = hasErrors[0];
			if (this.m_hasErrors) {
				this.setWarningMessage("Results of last execution has error(s)");
			}
			exec.setProgress(1.0, "Finished");
			this.m_isRunning = false;
			this.m_status = "Finished";
			this.m_isComplete = true;
			notifyViews(this);
			m_exec = null;
			// Time of this successful finish. It is not updated when execute throws.
			m_endOfExecutionTime = System.currentTimeMillis();
			return outputBT;
		}

	}

	/**
	 * Shared cleanup for the error paths. It closes the readers and view streams. When the
	 * delete.temp preference is set, it also calls clearAllFilesInDirectoryStartingWith with the
	 * job name and deletes the listed temp files.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders,
			Vector<File> allTempFiles, String jobname, File tmpDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"
					+ jobname + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname,
					tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

	/**
	 * Nothing is cleared on reset, so status and view text stay as they are.
	 */
	@Override
	protected void reset() {

	}

	/**
	 * Computes the output spec from the input spec without running anything. The column order must
	 * match what execute builds.
	 */
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		// validateSpecs checks the molecule column against m_allowedInputTypes, and its result
		// replaces m_columnName.
		m_columnName = validateSpecs(inSpecs[0], m_columnName,
				m_allowedInputTypes);

		Vector<String> invalidSettingsStrings = new Vector<String>();

		final boolean m_onlyIncludeInput = m_outputInclude;
		final boolean m_replaceColumn = m_outputUpdate;

		final String m_outColName = "CMS";

		// Normalizes the stored host string before the spec is built.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;
		int colPlaceTmp = -1;
		// Both branches build the same creator list, including the "CMS_input" rename and the
		// include-mode append.
		if (inSpecs.length == 0) {
			{
				// Append new column spec
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
						"CMS", DesmondCMSCell.TYPE));
				// Append all of the existing data spec
				if (m_onlyIncludeInput || m_replaceColumn) {
					DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
							.remove(0);
					if (m_columnName != null) {
						colPlaceTmp = inSpecs[0]
								.findColumnIndex(m_columnName);
					}
					for (int inDataVal = 0; inDataVal < inSpecs[0]
							.getNumColumns(); inDataVal++) {
						String oldColumnName = inSpecs[0].getColumnSpec(
								inDataVal).getName();

						if (m_onlyIncludeInput || colPlaceTmp != inDataVal) {
							DataColumnSpecCreator tmpDCSP;
							dataColumnSpecCreators[0]
									.add(tmpDCSP = new DataColumnSpecCreator(
											inSpecs[0].getColumnSpec(inDataVal)));
							if (oldColumnName.equals("CMS")) {
								tmpDCSP.setName(oldColumnName + "_input");
							}
						} else {
							// Replace the input column with the new one
							dataColumnSpecCreators[0].add(dcscTmp);
						}
					}
					if (m_onlyIncludeInput) {
						dataColumnSpecCreators[0].add(dcscTmp);
					}

				}
			}
		} else {
			{
				// Append new column spec
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(
						"CMS", DesmondCMSCell.TYPE));
				// Append all of the existing data spec
				if (m_onlyIncludeInput || m_replaceColumn) {
					DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[0]
							.remove(0);
					if (m_columnName != null) {
						colPlaceTmp = inSpecs[0]
								.findColumnIndex(m_columnName);
					}
					for (int inDataVal = 0; inDataVal < inSpecs[0]
							.getNumColumns(); inDataVal++) {
						String oldColumnName = inSpecs[0].getColumnSpec(
								inDataVal).getName();

						if (m_onlyIncludeInput || colPlaceTmp != inDataVal) {
							DataColumnSpecCreator tmpDCSP;
							dataColumnSpecCreators[0]
									.add(tmpDCSP = new DataColumnSpecCreator(
											inSpecs[0].getColumnSpec(inDataVal)));
							if (oldColumnName.equals("CMS")) {
								tmpDCSP.setName(oldColumnName + "_input");
							}
						} else {
							// Replace the input column with the new one
							dataColumnSpecCreators[0].add(dcscTmp);
						}
					}
					if (m_onlyIncludeInput) {
						dataColumnSpecCreators[0].add(dcscTmp);
					}
				}
			}
		}

		// Messages collected here are joined with " and ", as in "A and B and C", into a single
		// InvalidSettingsException.
		if (!invalidSettingsStrings.isEmpty()) {
			String invString = "";
			for (Enumeration en = invalidSettingsStrings.elements(); en
					.hasMoreElements();) {
				String iS = (String) en.nextElement();
				if (en.hasMoreElements()) {
					invString += iS + " and ";
				} else {
					invString += iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		// Only a nonempty creator list produces a spec; an empty one leaves dts[i] null.
		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < 1; i++) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i]
						.size()];
				int j = 0;
				for (Enumeration en = dataColumnSpecCreators[i].elements(); en
						.hasMoreElements(); j++) {
					dcsc = (DataColumnSpecCreator) en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
				}
				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
			}
		}

		return dts;
	}

	/**
	 * Every key written here is read back by validateSettings and loadValidatedSettingsFrom, so
	 * renaming a key means changing all three methods.
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
		settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);

		settings.addString("column_name", m_columnName);

		settings.addString("hostname", m_hostname);

		settings.addBoolean(CFG_SOLVENT_MODEL_PREDEFINED, m_solventModelPredefined);
		settings.addBoolean(CFG_SOLVENT_MODEL_NONE, m_solventModelNone);
		settings.addBoolean(CFG_SOLVENT_MODEL_CUSTOM, m_solventModelCustom);
		settings.addString(CFG_PREDEF_SOLVENT_MODEL, m_predefSolventModel);
		settings.addString(CFG_CUSTOM_SOLVENT_MODEL, m_customSolventModel);

		settings.addString(CFG_BOX_SHAPE, m_boxShape);

		settings.addBoolean(CFG_BUFFER_BOX_SIZE_METHOD, m_bufferBoxSizeMethod);
		settings.addDoubleArray(CFG_BOX_DISTANCES, m_boxDistances);
		settings.addDoubleArray(CFG_BOX_ANGLES, m_boxAngles);

		settings.addBoolean(CFG_ION_PLACEMENT_NEUTRALIZE, m_ionPlacementNeutralize);
		settings.addBoolean(CFG_ION_PLACEMENT_NONE, m_ionPlacementNone);
		settings.addBoolean(CFG_ION_PLACEMENT_ADD, m_ionPlacementAdd);
		settings.addString(CFG_NEUTRAL_ION, m_neutralIon);
		settings.addInt(CFG_IONS_TO_ADD, m_ionsToAdd);
		settings.addString(CFG_ADDITION_ION, m_additionIon);
		settings.addBoolean(CFG_ADD_SALT, m_addSalt);
		settings.addDouble(CFG_SALT_CONC, m_saltConc);
		settings.addString(CFG_SALT_POS_ION, m_saltPosIon);
		settings.addString(CFG_SALT_NEG_ION, m_saltNegIon);

		settings.addBoolean(CFG_USE_MEMBRANE, m_useMembrane);
		settings.addBoolean(CFG_USE_PREDEFINED_MEMBRANE, m_usePredefinedMembrane);
		settings.addBoolean(CFG_USE_CUSTOM_MEMBRANE, m_useCustomMembrane);
		settings.addString(CFG_PREDEFINED_MEMBRANE, m_predefinedMembrane);
		settings.addString(CFG_CUSTOM_MEMBRANE, m_customMembrane);

		settings.addString(CFG_EXCLUDED_REGION, m_excludedRegion);
		settings.addString(CFG_EXCLUSION_ASL, m_exclusionASL);
		settings.addBoolean(CFG_USE_EXCLUSION, m_useExclusion);

		settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
		settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
		settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);

		// The plugin version is stored so that load and validate can log when it differs from the
		// running version.
		settings.addString("draralin_plugin_version", DraralinUIPlugin
				.getDefault().getBundle().getHeaders().get("Bundle-Version"));

		settings.addString(CFG_NEW_DIRECTORY, m_newDirectory);

	}

	/**
	 * Optional keys are read inside try blocks, so a missing one leaves the field at its current
	 * value. The other keys throw InvalidSettingsException when missing.
	 */
	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
			throws InvalidSettingsException {
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception exyz) {
		}
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			// This only logs. A missing version, or any exception while reading the current one,
			// is ignored.
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger
						.info("Loading node created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"
							+ loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			}
		} catch (Exception exx) {
		}

		try {
			m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException e) {
		}

		try {
			m_columnName = settings.getString("column_name");
		} catch (Exception e) {
		}

		// The stored host is read as a required key and then normalized. A normalization error is
		// only logged, and the raw string is kept.
		m_hostname = settings.getString("hostname");
		try {
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger,
					false);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}

		m_solventModelPredefined = settings.getBoolean(CFG_SOLVENT_MODEL_PREDEFINED);
		m_solventModelNone = settings.getBoolean(CFG_SOLVENT_MODEL_NONE);
		m_solventModelCustom = settings.getBoolean(CFG_SOLVENT_MODEL_CUSTOM);
		m_predefSolventModel = settings.getString(CFG_PREDEF_SOLVENT_MODEL);
		m_customSolventModel = settings.getString(CFG_CUSTOM_SOLVENT_MODEL);

		m_boxShape = settings.getString(CFG_BOX_SHAPE);

		m_bufferBoxSizeMethod = settings.getBoolean(CFG_BUFFER_BOX_SIZE_METHOD);
		m_boxDistances = settings.getDoubleArray(CFG_BOX_DISTANCES);
		m_boxAngles = settings.getDoubleArray(CFG_BOX_ANGLES);

		m_ionPlacementNeutralize = settings.getBoolean(CFG_ION_PLACEMENT_NEUTRALIZE);
		m_ionPlacementNone = settings.getBoolean(CFG_ION_PLACEMENT_NONE);
		m_ionPlacementAdd = settings.getBoolean(CFG_ION_PLACEMENT_ADD);
		m_neutralIon = settings.getString(CFG_NEUTRAL_ION);
		m_ionsToAdd = settings.getInt(CFG_IONS_TO_ADD);
		m_additionIon = settings.getString(CFG_ADDITION_ION);
		m_addSalt = settings.getBoolean(CFG_ADD_SALT);
		m_saltConc = settings.getDouble(CFG_SALT_CONC);
		m_saltPosIon = settings.getString(CFG_SALT_POS_ION);
		m_saltNegIon = settings.getString(CFG_SALT_NEG_ION);

		m_useMembrane = settings.getBoolean(CFG_USE_MEMBRANE);
		m_usePredefinedMembrane = settings.getBoolean(CFG_USE_PREDEFINED_MEMBRANE);
		m_useCustomMembrane = settings.getBoolean(CFG_USE_CUSTOM_MEMBRANE);
		m_predefinedMembrane = settings.getString(CFG_PREDEFINED_MEMBRANE);
		m_customMembrane = settings.getString(CFG_CUSTOM_MEMBRANE);

		try {
			m_excludedRegion = settings.getString(CFG_EXCLUDED_REGION);
		} catch (InvalidSettingsException e) {
		}
		try {
			m_exclusionASL = settings.getString(CFG_EXCLUSION_ASL);
		} catch (InvalidSettingsException e) {
		}
		try {
			m_useExclusion = settings.getBoolean(CFG_USE_EXCLUSION);
		} catch (InvalidSettingsException e) {
		}
		try {
			m_newDirectory = settings.getString(CFG_NEW_DIRECTORY);
		} catch (InvalidSettingsException e) {
		}

		m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
		m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
		m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);

		// Status and view keys are read in a single try block. The first missing key ends the
		// block, and the assignments made before it stay.
		try {
			for (int viewNum = 0; viewNum < 1; viewNum++) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] = settings
						.getBoolean("hview_" + viewNum);
			}

			this.m_status = settings.getString("status_setting");
			this.m_isRunning = settings.getBoolean("isrunning_setting");
			this.m_isCanceled = settings.getBoolean("iscanceled_setting");
			this.m_isComplete = settings.getBoolean("iscomplete_setting");
			this.m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException e) {
		}
		return;

	}

	/**
	 * Reads every key without storing it, so a missing required key throws before
	 * loadValidatedSettingsFrom runs. Optional keys are wrapped in try blocks, as in the load
	 * method.
	 */
	@Override
	protected void validateSettings(NodeSettingsRO settings)
			throws InvalidSettingsException {
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception exyz) {
		}
		try {
			String currentVersionString = DraralinUIPlugin
					.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0) {
				logger
						.info("Validating node that was created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger
							.info("Validating node that was created in previous version='"
									+ loadedVersionString
									+ "' current version='"
									+ currentVersionString + "'");
				}
			}
		} catch (Exception exx) {
		}

		try {
			settings.getBoolean(CFG_HAS_ERRORS);
		} catch (InvalidSettingsException e) {
		}

		try {
			settings.getString("column_name");
		} catch (Exception e) {
		}

		// Required from here on: hostname, the solvent, box, ion, salt and membrane settings, and
		// the three output flags.
		settings.getString("hostname");

		settings.getBoolean(CFG_SOLVENT_MODEL_PREDEFINED);
		settings.getBoolean(CFG_SOLVENT_MODEL_NONE);
		settings.getBoolean(CFG_SOLVENT_MODEL_CUSTOM);
		settings.getString(CFG_PREDEF_SOLVENT_MODEL);
		settings.getString(CFG_CUSTOM_SOLVENT_MODEL);

		settings.getString(CFG_BOX_SHAPE);

		settings.getBoolean(CFG_BUFFER_BOX_SIZE_METHOD);
		settings.getDoubleArray(CFG_BOX_DISTANCES);
		settings.getDoubleArray(CFG_BOX_ANGLES);

		settings.getBoolean(CFG_ION_PLACEMENT_NEUTRALIZE);
		settings.getBoolean(CFG_ION_PLACEMENT_NONE);
		settings.getBoolean(CFG_ION_PLACEMENT_ADD);
		settings.getString(CFG_NEUTRAL_ION);
		settings.getInt(CFG_IONS_TO_ADD);
		settings.getString(CFG_ADDITION_ION);
		settings.getBoolean(CFG_ADD_SALT);
		settings.getDouble(CFG_SALT_CONC);
		settings.getString(CFG_SALT_POS_ION);
		settings.getString(CFG_SALT_NEG_ION);

		settings.getBoolean(CFG_USE_MEMBRANE);
		settings.getBoolean(CFG_USE_PREDEFINED_MEMBRANE);
		settings.getBoolean(CFG_USE_CUSTOM_MEMBRANE);
		settings.getString(CFG_PREDEFINED_MEMBRANE);
		settings.getString(CFG_CUSTOM_MEMBRANE);

		try {
			settings.getString(CFG_EXCLUDED_REGION);
		} catch (InvalidSettingsException e) {
		}
		try {
			settings.getString(CFG_EXCLUSION_ASL);
		} catch (InvalidSettingsException e) {
		}
		try {
			settings.getBoolean(CFG_USE_EXCLUSION);
		} catch (InvalidSettingsException e) {
		}
		try {
			settings.getString(CFG_NEW_DIRECTORY);
		} catch (InvalidSettingsException e) {
		}

		settings.getBoolean(CFG_OUTPUT_INCLUDE);
		settings.getBoolean(CFG_OUTPUT_UPDATE);
		settings.getBoolean(CFG_OUTPUT_NOTHING);
	}

	/**
	 * Restores the status flags and view text from internalData.xml in the node directory; when
	 * that file does not exist, nothing changes. A missing key is rethrown as an IOException with
	 * the settings exception as its cause.
	 */
	@Override
	protected void loadInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				this.m_status = config.getString("status_setting");
				this.m_isRunning = config.getBoolean("isrunning_setting");
				this.m_isCanceled = config.getBoolean("iscanceled_setting");
				this.m_isComplete = config.getBoolean("iscomplete_setting");
				this.m_isError = config.getBoolean("iserror_setting");

				for (int viewNum = 0; viewNum < 1; viewNum++) {
					Config subConfig = config.getConfig("view_"
							+ viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
				NodeSettingsRO ro = config;
			}

		} catch (InvalidSettingsException e) {
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}

	}

	/**
	 * Writes the keys that loadInternals reads: the status flags at the top level, and view,
	 * bview, aview and hview in a view_<n> sub-config. Null texts are saved as "".
	 */
	@Override
	protected void saveInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// Write the status and the view texts into the node directory
		Config config = new NodeSettings("SystemBuilder_internal");

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				// Form-feed characters are removed from the view text, and the cleaned text is
				// also kept in viewText.
				viewText[viewNum] = viewText[viewNum].replaceAll(
						String.valueOf('\f'), "");
				subConfig.addString("view", viewText[viewNum]);
			} else {
				subConfig.addString("view", "");
			}

			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

			if (beforeViewText[viewNum] != null) {
				subConfig.addString("bview", beforeViewText[viewNum]);
			} else {
				subConfig.addString("bview", "");
			}

			if (afterViewText[viewNum] != null) {
				subConfig.addString("aview", afterViewText[viewNum]);
			} else {
				subConfig.addString("aview", "");
			}
		}

		NodeSettings settings = (NodeSettings) config;
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
