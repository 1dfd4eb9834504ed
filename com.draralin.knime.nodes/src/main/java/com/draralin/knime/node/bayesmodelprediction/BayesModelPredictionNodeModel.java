/*
 * Runs already trained Bayesian classification models, given as model cells in the first input
 * table, against the named rows of the second input table, and collects each model's predicted
 * class for every row into one output table. For each non-missing model cell, execute writes the
 * model bytes to the temporary directory, along with a CSV of title, optional y and
 * independent-variable columns, and a fingerprint file when a variable is found in the third
 * input. It then runs up to three external command lines on a worker thread while a second thread
 * keeps the log view up to date. After all models have run, the per-model output CSV files are
 * read in step with each other and matched to input rows by title. configure picks the title
 * column, and the settings and internals methods persist column choices, host, view text and run
 * status.
 */
package com.draralin.knime.node.bayesmodelprediction;

import com.draralin.knime.type.canvasmodelnew.CanvasModelCell;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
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
 * Builds on a shared node base class that supplies the status flags (m_isRunning, m_isError,
 * m_status and the others), m_hostname, m_exec, m_stopThread, allJobIdsToWaitFor and notifyViews,
 * none of which are declared here. The methods below set those fields and call notifyViews around
 * each run.
 */
public class BayesModelPredictionNodeModel extends SchroNodeModel {

	/**
	 * Holds this node model so the anonymous thread in execute can hand it to the view helper.
	 * Inside that anonymous Thread subclass, the keyword this refers to the thread, not to the
	 * model.
	 */
	BayesModelPredictionNodeModel thisObj = null;
	static String nodeName = "BayesModelPrediction";

	/**
	 * Returns the current time as hours:minutes:seconds followed by month.day.year, used to stamp
	 * the command-line log messages. If building or applying that pattern throws, it falls back to
	 * the platform's short-date, long-time format.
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
	 * One slot per external command step: index 0 is the CSV-to-fingerprint conversion, 1 is the
	 * fingerprint combine and 2 is the prediction run. procs records each step's started process,
	 * and the three flag arrays pick how that step's command is wrapped on Windows; with all flags
	 * false, as they are initialised, the run.bat branch is used.
	 */
	Process[] procs = new Process[3];
	boolean[] useWinRun = new boolean[3];
	boolean[] useWinSh = new boolean[3];
	boolean[] useWinNothing = new boolean[3];

	/**
	 * Passes every view stream array and the given process index to the shared helper, and
	 * refreshes the views only when the helper returns true.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);
		if (shouldNotify)
			notifyViews(this);
	}

	/**
	 * Hands the view state and the procs array to the shared helper for process procNum; unlike
	 * clearProc, it does not call notifyViews itself.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream,
				addToViewIsStream, beforeViewText, afterViewText, viewFiles,
				addToViewFiles, executableHasViewThatReadsFromStream, execISout,
				execISerr, procs, procNum);

	}

	/**
	 * Set to true for all three steps in the constructor and passed to the view helpers with the
	 * rest of the view state.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[3];
	/**
	 * Per-view stream bookkeeping sized for a single view. The addTo* arrays are created with
	 * length zero, so every loop over them in this class runs no times.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec; // the viewStreamFromExec to add to
	int[] viewStream;
	int[] addToViewStream; // the viewStream to add to
	int[] addToViewStreamViewNumber; // addToView1 = 0, addToView2 = 1, etc...
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	/**
	 * viewFiles[0] is pointed at the current job's log file before each model run, so the
	 * view-updating thread can follow it.
	 */
	File[] viewFiles;
	File[] addToViewFiles;
	/**
	 * Model cell types accepted in the model column; passed to validateSpecs in configure.
	 */
	public static String[] m_allowedInputTypes = { "CanvasBayes" };
	/**
	 * Name of the first input's model column; when execute cannot find it, column 0 is used
	 * instead.
	 */
	String m_modelColumnName;

	/**
	 * Settings keys paired with the fields that follow. saveSettingsTo, loadValidatedSettingsFrom
	 * and validateSettings all use the same strings, so renaming one breaks the loading of saved
	 * settings.
	 */
	static String CFG_TITLE_COLUMN_NAME = "title_column_name";
	String m_titleColumnName;

	static String CFG_INCLUDE_INPUT = "include_input";
	/**
	 * When true, every column of the second input is copied to the output ahead of the prediction
	 * columns. When false, only a Name column and, if a y column is set, the y values are written.
	 */
	boolean m_includeInput;

	static String CFG_Y_COLUMN = "y_column";
	String m_yColumn;

	public static NodeLogger logger = NodeLogger.getLogger(BayesModelPredictionNodeModel.class);

	/**
	 * Per-view arrays of length 1. viewShouldLogOnError decides whether the view text is logged
	 * when a run fails, and m_endOfExecutionTime records when execute last finished.
	 */
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText, viewText, afterViewText;
	public long m_endOfExecutionTime;

	/**
	 * Streams for the view files and for the processes' standard output and error. They are passed
	 * to the helper methods and closed at the end of a run or on cancel.
	 */
	public InputStream[] viewFilesIS, viewFilesIS2;
	public InputStream[] addToViewFilesIS, addToViewFilesIS2;
	public InputStream[] execISout, execISerr;
	/**
	 * m_thread[0] is the view-updating thread of the current model run and m_procArr[0] is the
	 * finished prediction process. Both are reset to null around each run.
	 */
	Thread[] m_thread;
	public Process[] m_procArr;

	/**
	 * Sizes every per-step array to 3 and every per-view array to 1, and sets default settings:
	 * empty column names and include input on. execute reads three input tables and returns one
	 * output table.
	 */
	protected BayesModelPredictionNodeModel() {
		super(createPorts(3, new int[] { 3 }), createPorts(1, new int[] { }));

		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = true;
		executableHasViewThatReadsFromStream[1] = true;
		executableHasViewThatReadsFromStream[2] = true;
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[1];
		addToViewFiles = new File[0];

		m_modelColumnName = "";
		m_titleColumnName = "";
		m_includeInput = true;
		m_yColumn = "";

		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0;
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = viewShouldLogOnError[i] = false;
		}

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

		// Lets the anonymous view thread in execute pass this model to the helper.
		thisObj = this;
	}

	/**
	 * Runs the models one after another. For each non-missing model cell it writes the input
	 * files, builds the command lines, runs them on execThread and blocks until that thread and
	 * the view thread have both ended; a cancel or a failed command aborts the whole execute with
	 * an exception. Once every model has run, each model's output CSV is opened and the files are
	 * merged line by line into one table whose rows follow the second input.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			ExecutionContext exec) throws Exception {

		// Two smiles-to-molecule column maps; only slot 0 is used, and it is passed to the
		// fingerprint file writer.
		HashMap<String, Integer>[] smilesColToMolCol = new HashMap[2];
		for (int i = 0; i < 2; i++)
			smilesColToMolCol[i] = new HashMap<String, Integer>();
		// emptyTable[0] marks an empty model table, which stops the output merge loop before it
		// starts.
		final boolean emptyTable[] = new boolean[1];

		final File tmpDir;
		final String tmpDirStr;
		final String[] cmdlines = new String[3];
		final BufferedDataTable[] finData = inData;
		final String newline = MAEFileUtils.newline;

		// Cleared so job ids left from a previous run are not waited on.
		allJobIdsToWaitFor.removeAllElements();
		
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		/** check and set up _tmp folder */
		if (!DraralinUIPlugin.getHasLicense())
			throw new Exception("License is not correctly set");

		// Temporary directory from the preferences. Every input, output, log and script file of a
		// run is created here, and every command runs with it as working directory, so some
		// command arguments use bare file names.
		tmpDirStr = DraralinUIPlugin.getDefault().getPreferenceStore()
				.getString("temp.dir");
		tmpDir = new File(tmpDirStr);
		if (!tmpDir.exists() || !tmpDir.isDirectory())
			throw new Exception("Temporary Directory '"
					+ tmpDirStr
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");

		// Clears view text left by a previous execute.
		for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}

		// The install root comes from an environment variable. Without it no command path can be
		// built, so the node is marked as errored, the views are notified and execution stops.
		String draralinEnv = MAEFileUtils.getenv("DRARALIN");
		if (draralinEnv == null) {
			FileNotFoundException e = new FileNotFoundException(
					"DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}
		// Root directory with a trailing separator, used as the prefix of every command path.
		String draralinVar = draralinEnv + MAEFileUtils.separator;

		/** input files can only be generated after the input tables are set */
		for (int i = 0; i < 1; i++)
			emptyTable[i] = inData[i].getRowCount() == 0;

		String m_jobname;

		int m_modelColumnIndex;
		int m_titleColumnIndex;
		int m_yColumnIndex;
		int m_fp_col, var_indices[];
		boolean isFP[];
		String m_fp_name;
		String m_outFile;
		File m_fpFile;
		File m_inputFile;
		String modelFilePath;
		File m_outFP1, fpInFile;

		boolean m_useX;
		boolean m_useFP;
		boolean m_hasY;
		
		int rowNumber;
		
		m_exec = exec;
		// hasErrors is set when any written row had no matching prediction line. hasAllErrors
		// starts true and is cleared by the first written row that did match.
		boolean[] hasErrors = new boolean[2];
		boolean[] hasAllErrors = new boolean[2];
		boolean[] hasErrorsForLine = new boolean[2];

		for (int errorIdx = 0; errorIdx < 2; errorIdx++) {
			hasErrors[errorIdx] = false;
			hasAllErrors[errorIdx] = true;
			hasErrorsForLine[errorIdx] = false;
		}
		// Resets process slots and view indices so nothing from a prior run carries over.
		for (int procIdx = 0; procIdx < 3; procIdx++) {
			procs[procIdx] = null;
		}
		for (int streamViewIdx = 0; streamViewIdx < 1; streamViewIdx++) {
			viewStreamFromExec[streamViewIdx] = 0;
			viewStream[streamViewIdx] = 0;
			viewIsStream[streamViewIdx] = false;
			viewFiles[streamViewIdx] = null;
		}
		for (int addViewIdx = 0; addViewIdx < 0; addViewIdx++) {
			addToViewStreamFromExec[addViewIdx] = 0;
			addToViewStream[addViewIdx] = 0;
			addToViewStreamViewNumber[addViewIdx] = 0;
			addToViewFiles[addViewIdx] = null;
			addToViewIsStream[addViewIdx] = false;
		}

		// Base job name with a random number. Every temporary file name starts with it, and the
		// prefix-based cleanup relies on that. With several models each gets a suffix _1, _2 and
		// so on; for example, the second model's output is <base>_2-out.csv.
		m_jobname = "BayesModelPrediction_" + Math.abs(new Random().nextInt());

		// A missing model column name falls back to column 0; configure validates the name before
		// execution.
		m_modelColumnIndex = inData[0].getDataTableSpec().findColumnIndex(
				m_modelColumnName);
		if (m_modelColumnIndex < 0) {
			// this should have been picked up in the validate settings
			m_modelColumnIndex = 0;
		}
		// Same fallback to column 0 for the title column of the second input.
		m_titleColumnIndex = inData[1].getDataTableSpec().findColumnIndex(
				m_titleColumnName);
		if (m_titleColumnIndex < 0) {
			// this should have been picked up in the validate settings
			m_titleColumnIndex = 0;
		}
		m_hasY = true;
		m_yColumnIndex = -1;
		if (m_yColumn != null && !m_yColumn.equals("<none selected>")
				&& !m_yColumn.trim().equals("")) {
			m_yColumnIndex = inData[1].getDataTableSpec().findColumnIndex(
					m_yColumn);
			if (m_yColumnIndex < 0) {
				// fall back to the first column
				m_yColumnIndex = 0;
			}
		}
		if (m_yColumnIndex < 0) {
			m_hasY = false;
		}

		// run one prediction job for each model in the first input table
		int num_models = inData[0].getRowCount();
		int m_numCategories[] = new int[num_models];
		String m_modelName[] = new String[num_models];
		rowNumber = 0;
		RowIterator ri = inData[0].iterator();
		// rowNumber is the 0-based position of the current model row. It is advanced both for
		// skipped missing cells and at the end of each run.
		while (ri.hasNext()) {
			DataRow dr = ri.next();
			CanvasModelCell cell = (CanvasModelCell) dr
					.getCell(m_modelColumnIndex);

			// A missing model cell gets no files and no run; its entries in m_numCategories and
			// m_modelName keep their default values.
			if (cell.isMissing()) {
				rowNumber++;
				continue;
			}

			m_numCategories[rowNumber] = cell.getNumFactors();
			m_modelName[rowNumber] = cell.getModelName();
			m_useX = false;
			m_useFP = false;
			m_fp_col = -1;
			m_fp_name = "";

			// Resolves each independent variable. The third input is searched first, and a hit
			// marks the variable as a fingerprint; otherwise the second input is searched. A
			// variable found in neither aborts execute. When several variables are fingerprints,
			// m_fp_col and m_fp_name keep the last one found.
			String[] vars = cell.getXVariables();

			var_indices = new int[vars.length];
			isFP = new boolean[vars.length];
			for (int i = 0; i < vars.length; i++) {

				String v = vars[i];
				int index = -1;
				/** check fp's first */
				if (inData[2] != null)
					index = inData[2].getDataTableSpec().findColumnIndex(
							v);
				if (index < 0)
					index = inData[1].getDataTableSpec().findColumnIndex(
							v);
				else {
					isFP[i] = true;
					m_fp_col = index;
					m_fp_name = v;
					if (!m_useFP)
						m_useFP = true;
				}

				if (index < 0) {
					throw new Exception(
							"Input table(s) do not contain independent variable '"
									+ v + "'");
				}
				// useX becomes true as soon as any variable is resolved, whether fingerprint or
				// not.
				if (!m_useX)
					m_useX = true;

				var_indices[i] = index;
			}

			// Per-model job name. The suffix is added only when the model table has more than one
			// row, the same rule used when the output files are reopened after the loop.
			String jobname = m_jobname;
			if (inData[0].getRowCount() > 1)
				jobname += "_" + (rowNumber + 1);

			/** prepare model file */

			long prevTimeModel = System.currentTimeMillis();
			HashMap<String, String> keyToTitle = null;

			File modelInFile;
			// The model cell's bytes are written unchanged to <job>-in.bayes, which the prediction
			// command reads through -imod.
			modelFilePath = tmpDirStr + System.getProperty("file.separator")
					+ jobname + "-in.bayes";
			modelInFile = new File(modelFilePath);
			allTempFiles.add(modelInFile);
			logger.info("Preparing input file '"
					+ modelInFile.getAbsolutePath() + "'");
			FileOutputStream fos = new FileOutputStream(modelInFile);
			fos.write(cell.getByteArray());
			fos.close();

			logger.info("Finished preparing file time "
					+ (System.currentTimeMillis() - prevTimeModel) / 1000.
					+ " seconds");

			// Paths of the descriptor CSV, the prediction output and the combined fingerprint
			// file; they are passed to the command lines below.
			m_inputFile = new File(tmpDirStr
					+ System.getProperty("file.separator") + jobname + "-in.csv");
			m_outFile = tmpDirStr + System.getProperty("file.separator")
					+ jobname + "-out.csv";
			m_fpFile = new File(tmpDirStr + System.getProperty("file.separator")
					+ jobname + "in.fp");

			// The CSV header is Name, then the y column if any, then each non-fingerprint variable
			// in model order. For example, variables [logP, FP1] with FP1 a fingerprint and y
			// column Active give the header Name,Active,logP. Each data row follows the same
			// order, taking values from the second input.
			if (m_useX || m_hasY) {
				/** prepare input file */
				long prevTimeInput = System.currentTimeMillis();
				logger.info("Preparing input file '"
						+ m_inputFile.getAbsolutePath() + "'");
				allTempFiles.add(m_inputFile);
				PrintWriter pw = new PrintWriter(new FileWriter(m_inputFile));
				String line = "Name";
				if (m_hasY) {
					line += "," + m_yColumn;
				}
				if (m_useX) {
					for (int j = 0; j < vars.length; j++) {
						if (isFP[j] == false)
							line += "," + vars[j];
					}
				}

				pw.println(line);
				RowIterator rit = inData[1].iterator();
				while (rit.hasNext()) {
					line = "";
					DataRow row = rit.next();
					// The title is written first and CSV-escaped; output lines are later matched
					// to input rows by their first field.
					line += StringEscapeUtils.escapeCsv(row.getCell(m_titleColumnIndex).toString());
					if (m_hasY) {
						line += ("," + row.getCell(m_yColumnIndex));
					}
					if (m_useX) {
						for (int j = 0; j < vars.length; j++) {
							if (isFP[j] == false)
								line += ("," + row
									.getCell(var_indices[j]).toString());
						}
					}
					pw.println(line);
				}
				pw.close();
				logger.info("Finished preparing file time "
						+ (System.currentTimeMillis() - prevTimeInput) / 1000.
						+ " seconds");
			}
			

			// Fingerprint path. The chosen fingerprint column of the third input is written to a
			// file named from the base job name. If neither y nor X is in use, that file goes
			// straight to the prediction. Otherwise command 0 converts the CSV to a binary
			// fingerprint file, and command 1 combines that file with the written fingerprints
			// into m_fpFile.
			if(m_useFP){
				/** prepare fp file */
				fpInFile = null;

				
				fpInFile = new File(tmpDir
						+ System.getProperty("file.separator")
						+ m_jobname + "_in1.fp");

				
				allTempFiles.add(fpInFile);
				
				long prevTimeFp = System.currentTimeMillis();
				HashMap<String, String> keyToTitleFp = null;

				logger.info("Preparing input file '"
						+ fpInFile.getAbsolutePath() + "'");
				MAEFileUtils.writeTypeToFileFromColumn(fpInFile, 
					finData[2], m_fp_col, keyToTitleFp, false, 
					exec, smilesColToMolCol[0], m_fp_name);
				
				logger.info("Finished preparing file time "
						+ (System.currentTimeMillis() - prevTimeFp)
						/ 1000. + " seconds");

				// fingerprints as inputs
				if (!m_hasY && !m_useX) {
					m_fpFile = fpInFile;
				} else {
					// The -o targets are bare file names; they resolve against the temporary
					// directory, which is each process's working directory.
					cmdlines[0] = draralinVar + "utilities"
						+ MAEFileUtils.separator + "canvasCSV2FPBinary ";
					cmdlines[0] += " -icsv " + m_inputFile;
					m_outFP1 = new File(tmpDir + System.getProperty("file.separator")
							+ m_jobname + "_out1.fp");
					allTempFiles.add(m_outFP1);
					cmdlines[0] += " -o " + m_outFP1.getName();
					cmdlines[1] = draralinVar + "utilities"
						+ MAEFileUtils.separator + "canvasFPCombine " + "  -strict ";
					cmdlines[1] += " -i " + m_outFP1.getName();
					cmdlines[1] += "  " + fpInFile.getName();
					cmdlines[1] += " -o " + m_fpFile.getName();
					
				}
			}
			// now build on the command line
			cmdlines[2] = draralinVar + "utilities"
					+ MAEFileUtils.separator + "canvasBayes " + " -WAIT ";
			cmdlines[2] += " -JOB " + jobname;

			cmdlines[2] += " -HOST "
					+ JobHostManager.prepareHostString(m_hostname, false);
			
			if (m_useFP) {
				cmdlines[2] += " -infp " + m_fpFile;
			} else
				cmdlines[2] += " -in " + m_inputFile;

			cmdlines[2] += " -test";
			// With a y column, the column name is passed double-quoted. Without one, -unknown is
			// passed, and the parsing below skips one extra field per output line.
			if (m_hasY)
				cmdlines[2] += " -y " + MAEFileUtils.doubleQuoteString(m_yColumn);
			else
				cmdlines[2] += " -unknown ";

			cmdlines[2] += " -imod " + modelFilePath;

			cmdlines[2] += " -out " + m_outFile;
			
			// Captured as final locals so the anonymous thread can read them. execFailure[0]
			// carries an IOException or InterruptedException out of the thread, to be rethrown
			// after join.
			final boolean useFP = m_useFP;
			final Exception[] execFailure = new Exception[1];
			
			// Runs commands 0 and 1 (only with fingerprints) and then command 2. Each starts in
			// the temporary directory and is waited for before the next, because each step reads
			// the file the previous one wrote. A cancel seen after a wait returns early, so later
			// steps do not run.
			final Thread execThread = new Thread() {

				public void run() {
					Process proc = null;
					try {
						int rowNumber = 1;

						/** now execute pathway */
						long prevTimeCmd0 = System.currentTimeMillis();

						// the fingerprint steps only run when fingerprints are used
						if (useFP) {
							prevTimeCmd0 = System.currentTimeMillis();
							logger.info(getDateString() + ": Running cmdline[0]='="
									+ cmdlines[0] + "'");
							String[] cmdArgs = { cmdlines[0] };
							/**
							 * if this is windows, we need to add' to the beginning
							 * of the command
							 */
							if (MAEFileUtils.isWindows) {

								// On Windows the command is rewritten. The winrun branch drops
								// everything up to and including the first "run " (so "winrun tool
								// -x" becomes "tool -x") and prefixes winrun.bat. useWinNothing
								// keeps the command as it is. useWinSh writes the converted
								// command into a temporary .sh script run through sh. Otherwise
								// the converted command is prefixed with run.bat from the scripts
								// directory named by an environment variable.
								if (useWinRun[0]) {
									/** must disregard "winrun or run" */
									if (cmdArgs[cmdArgs.length - 1].indexOf("run ") >= 0)
										cmdArgs[cmdArgs.length - 1] = cmdArgs[cmdArgs.length - 1]
												.substring(cmdArgs[cmdArgs.length - 1]
														.indexOf("run ") + 4);
									MAEFileUtils.loadFileToScriptTempIfNotExists(
											"winrun.bat", logger);
									MAEFileUtils.loadFileToScriptTempIfNotExists(
											"winrun.js", logger);
									cmdArgs = new String[] { "'"
											+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "winrun.bat' "
											+ cmdArgs[cmdArgs.length - 1] };
								} else if (useWinNothing[0]) {
									cmdArgs[cmdArgs.length - 1] = cmdArgs[cmdArgs.length - 1];
									cmdArgs = new String[] { cmdArgs[cmdArgs.length - 1] };
								} else if (useWinSh[0]) {
									// The script file is recorded in allTempFiles so the
									// delete-temp cleanup removes it.
									File inFile = File.createTempFile(
											"ChemExternalTool_in_sh_", ".sh", tmpDir);

									allTempFiles.add(inFile);
									FileWriter fw = new FileWriter(inFile);
									fw.write(MAEFileUtils
											.convertFileName(cmdArgs[cmdArgs.length - 1]));
									fw.close();
									cmdArgs[cmdArgs.length - 1] = "sh \""
											+ inFile.getAbsolutePath() + "\"";
								} else {
									cmdArgs[cmdArgs.length - 1] = MAEFileUtils
											.convertFileName(cmdArgs[cmdArgs.length - 1]);
									MAEFileUtils.loadFileToScriptTempIfNotExists(
											"run.bat", logger);
									cmdArgs = new String[] { "'"
											+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "run.bat' "
											+ cmdArgs[cmdArgs.length - 1] };
								}
								logger.info("WINDOWS: '" + cmdArgs[cmdArgs.length - 1]
										+ "'");
							}

							// A one-element command is started through the helper's exec, with the
							// temporary directory as working directory.
							if (cmdArgs.length == 1)
								proc = MAEFileUtils.exec(cmdArgs[0], null, tmpDir);
							else
								proc = Runtime.getRuntime().exec(cmdArgs, null,
										tmpDir);

							// Stored so the view helper, clearProc and reloadProc can reach the
							// process of step 0.
							procs[0] = proc;
							proc.waitFor();
							// m_isCanceled is set outside this thread. Checking it after waitFor
							// stops the chain before the next step starts.
							if (m_isCanceled)
								return;
							logger.info("Completed time "
									+ (System.currentTimeMillis() - prevTimeCmd0)
									/ 1000. + " seconds");

							// now we have a fingerprint
							/** now execute the pathway */
							long prevTimeCmd1 = System.currentTimeMillis();
							logger.info(getDateString() + ": Running cmdline[1]='="
									+ cmdlines[1] + "'");
							String[] cmdArgs1 = { cmdlines[1] };
							/**
							 * if this is windows, we need to add' to the beginning of
							 * the command
							 */
							if (MAEFileUtils.isWindows) {
								// Step 1 applies the same Windows wrapping, chosen by the flags at
								// index 1.
								if (useWinRun[1]) {
									/** must disregard "winrun or run" */
									if (cmdArgs1[cmdArgs1.length - 1].indexOf("run ") >= 0)
										cmdArgs1[cmdArgs1.length - 1] = cmdArgs1[cmdArgs1.length - 1]
												.substring(cmdArgs1[cmdArgs1.length - 1]
														.indexOf("run ") + 4);
									MAEFileUtils.loadFileToScriptTempIfNotExists(
											"winrun.bat", logger);
									MAEFileUtils.loadFileToScriptTempIfNotExists(
											"winrun.js", logger);
									cmdArgs1 = new String[] { "'"
											+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator + "winrun.bat' "
											+ cmdArgs1[cmdArgs1.length - 1] };
								} else if (useWinNothing[1]) {
									cmdArgs1[cmdArgs1.length - 1] = cmdArgs1[cmdArgs1.length - 1];
									cmdArgs1 = new String[] { cmdArgs1[cmdArgs1.length - 1] };
								} else if (useWinSh[1]) {
									File inFile = File.createTempFile(
											"ChemExternalTool_in_sh_", ".sh", tmpDir);
									allTempFiles.add(inFile);

									FileWriter fw = new FileWriter(inFile);
									fw.write(MAEFileUtils.convertFileName(cmdArgs1[cmdArgs1.length - 1]));
									fw.close();
									cmdArgs1[cmdArgs1.length - 1] = "sh \""
											+ inFile.getAbsolutePath() + "\"";
								} else {
									cmdArgs1[cmdArgs1.length - 1] = MAEFileUtils
											.convertFileName(cmdArgs1[cmdArgs1.length - 1]);
									MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",
											logger);
									cmdArgs1 = new String[] { "'"
											+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator + "run.bat' "
											+ cmdArgs1[cmdArgs1.length - 1] };
								}
								logger.info("WINDOWS: '" + cmdArgs1[cmdArgs1.length - 1]
										+ "'");
							}
							if (cmdArgs1.length == 1)
								proc = MAEFileUtils.exec(cmdArgs1[0], null, tmpDir);
							else
								proc = Runtime.getRuntime().exec(cmdArgs1, null, tmpDir);

							procs[1] = proc;
							proc.waitFor();
							if (m_isCanceled)
								return;

							logger.info("Completed time "
									+ (System.currentTimeMillis() - prevTimeCmd1)
									/ 1000. + " seconds");
						}
						/** now execute pathway */
						long prevTimeCmd2 = System.currentTimeMillis();
						logger.info(getDateString() + ": Running cmdline[2]='="
								+ cmdlines[2] + "'");
						String[] cmdArgs = { cmdlines[2] };
						/**
						 * if this is windows, we need to add' to the beginning of
						 * the command
						 */
						if (MAEFileUtils.isWindows) {
							// Step 2 applies the same wrapping, chosen by the flags at index 2.
							if (useWinRun[2]) {
								/** must disregard "winrun or run" */
								if (cmdArgs[cmdArgs.length - 1].indexOf("run ") >= 0)
									cmdArgs[cmdArgs.length - 1] = cmdArgs[cmdArgs.length - 1]
											.substring(cmdArgs[cmdArgs.length - 1]
													.indexOf("run ") + 4);
								MAEFileUtils.loadFileToScriptTempIfNotExists(
										"winrun.bat", logger);
								MAEFileUtils.loadFileToScriptTempIfNotExists(
										"winrun.js", logger);
								cmdArgs = new String[] { "'"
										+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
										+ MAEFileUtils.separator + "winrun.bat' "
										+ cmdArgs[cmdArgs.length - 1] };
							} else if (useWinNothing[2]) {
								cmdArgs[cmdArgs.length - 1] = cmdArgs[cmdArgs.length - 1];
								cmdArgs = new String[] { cmdArgs[cmdArgs.length - 1] };
							} else if (useWinSh[2]) {
								File inFile = File.createTempFile(
										"ChemExternalTool_in_sh_", ".sh", tmpDir);
								allTempFiles.add(inFile);

								FileWriter fw = new FileWriter(inFile);
								fw.write(MAEFileUtils.convertFileName(cmdArgs[cmdArgs.length - 1]));
								fw.close();
								cmdArgs[cmdArgs.length - 1] = "sh \""
										+ inFile.getAbsolutePath() + "\"";
							} else {
								cmdArgs[cmdArgs.length - 1] = MAEFileUtils
										.convertFileName(cmdArgs[cmdArgs.length - 1]);
								MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",
										logger);
								cmdArgs = new String[] { "'"
										+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
										+ MAEFileUtils.separator + "run.bat' "
										+ cmdArgs[cmdArgs.length - 1] };
							}
							logger.info("WINDOWS: '" + cmdArgs[cmdArgs.length - 1]
									+ "'");
						}
						if (cmdArgs.length == 1)
							proc = MAEFileUtils.exec(cmdArgs[0], null, tmpDir);
						else
							proc = Runtime.getRuntime().exec(cmdArgs, null, tmpDir);

						procs[2] = proc;
						proc.waitFor();
						if (m_isCanceled)
							return;
						logger.info("Completed time "
								+ (System.currentTimeMillis() - prevTimeCmd2)
								/ 1000. + " seconds");

						/** finished with external run */
						m_procArr[0] = proc;
					} catch (IOException ioe) {
						// Failures are only recorded here; the main thread rethrows them after
						// both threads have ended.
						ioe.printStackTrace();
						execFailure[0] = ioe;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
						execFailure[0] = ie;
					}

				}
			};

			// The tool's log for this job is the single view file that the view thread follows.
			viewFiles[0] = new File(tmpDirStr
					+ System.getProperty("file.separator") + jobname
					+ "_Bayes.log");

			for (int i = 0; i < 1; i++) {
				viewText[i] = "";
			}
			for (int i = 0; i < 1; i++) {
				viewFilesIS[i] = null;
				viewFilesIS2[i] = null;
			}
			for (int i = 0; i < 0; i++) {
				addToViewFilesIS[i] = null;
				addToViewFilesIS2[i] = null;
			}

			// Marks the node as running and notifies the views before the threads start, so the
			// views show the new state.
			m_isComplete = false;
			m_isRunning = true;
			m_isCanceled = false;
			m_isError = false;
			m_status = "Running...";
			notifyViews(this);

			execThread.start();

			// Reset before the view thread starts; the helper receives both m_stopThread and
			// m_thread.
			m_stopThread[0] = false;
			m_thread[0] = new Thread() {
				public void run() {
					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
							execThread, viewIsStream, viewStream, viewFilesIS,
							viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
							beforeViewText, afterViewText, procs, addToViewFiles,
							addToViewFilesIS, addToViewFilesIS2, addToViewIsStream,
							addToViewStream, addToViewStreamViewNumber, execISout,
							execISerr, executableHasViewThatReadsFromStream,
							viewFiles, addToViewStreamFromExec, viewText, logger,
							thisObj, m_stopThread, m_thread, tmpDir);
				}
			};

			// Cleared before the view thread starts so a process from the previous model is not
			// seen; execThread sets it again once the prediction ends.
			m_procArr[0] = null;
			m_thread[0].start();

			/** wait for a kill command */
			try {
				// Any throwable from this join is ignored. The view thread is joined next, so its
				// last update finishes before the final view check.
				execThread.join();
			} catch (Throwable e) {
				/** stop! */
			}
			if (m_thread[0] != null)
				m_thread[0].join();

			m_thread[0] = null;
			m_procArr[0] = null;
			MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
					viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
					viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
					addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
					viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
					viewFiles, addToViewFiles,
					executableHasViewThatReadsFromStream, execISout, execISerr,
					procs);

			// On cancel, open readers and view streams are closed. If the delete-temp preference
			// is set, files starting with the job name and every recorded temporary file are
			// removed before "Canceled" is thrown.
			if (m_isCanceled) {
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
						addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
				if (DraralinUIPlugin.getDefault().getPreferenceStore()
						.getBoolean("delete.temp")) {
					logger.debug("checking to delete temporary files starting with '"
							+ MAEFileUtils.substringUntilLast(m_jobname, ".") + "'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils
							.substringUntilLast(m_jobname, "."), tmpDir);
					logger.debug("checking to delete temporary files starting with '"
							+ MAEFileUtils.substringUntilLast(m_jobname, ".") + "'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils
							.substringUntilLast(m_jobname, "."), tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}

				beforeCanceledException();
				throw new Exception("Canceled");
			}

			// A command that failed to start or was interrupted aborts execute with its original
			// exception, after the view text is logged where viewShouldLogOnError asks for it.
			if (execFailure[0] != null) {
				exec.setProgress(1, "Error running prediction");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw execFailure[0];
			}

			rowNumber++;
		} // end while next row

		// After all models have run, a single output table is built from readers over every
		// model's -out.csv.
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++)
			dataColumnSpecCreators[i] = new Vector();
		DataColumnSpecCreator dcsc = null;
		int dcscPlace = -1;
		HashSet<String> allRowKeys = new HashSet<String>();
		boolean[] redoDataTableSpec = new boolean[1];
		boolean anyOutput, continueToNextRow;

		boolean finished = false;

		// now initialize the metadata
		redoDataTableSpec[0] = true;

		// now prepare table for output
		BufferedReader[] dataReaders = new BufferedReader[num_models];
		// Each reader is opened from a job name rebuilt with the same suffix rule used for the
		// runs. If a file cannot be opened, execute waits for a still-running view thread and then
		// rethrows.
		for (int z = 0; z < num_models; z++) {
			String jobname = m_jobname;
			if (num_models > 1)
				jobname += "_" + (z + 1);
			try {
				dataReaders[z] = new BufferedReader(new FileReader(tmpDirStr
						+ System.getProperty("file.separator") + jobname
						+ "-out.csv"));
				allTempReaders.add(dataReaders[z]);
			} catch (Exception ex) {
				if (m_thread[0] != null && m_thread[0].isAlive())
					m_thread[0].join();
				exec.setProgress(1, "Error parsing input");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw ex;
			}
			// Skips lines up to the one starting with "Test set" and drops the header line after
			// it, leaving the reader at the first result line. At end of file readLine returns
			// null, startsWith then throws, and this is reported as missing test set results.
			if (dataReaders[z] != null) {
				try {
					String line = "";
					while (!(line = dataReaders[z].readLine()).startsWith("Test set")) {
					}
					dataReaders[z].readLine(); // should be column headers
				} catch (Exception ex) {
					exec.setProgress(1, "Error parsing input");
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					throw new Exception("Output file does not contain test set results.");
				}
			}
		}

		/** generate column headers */
		if (num_models > 0 && dataReaders[0] != null) {

			if (m_includeInput) {
				// copy the columns from input
				for (int colIdx = 0; colIdx < inData[1].getDataTableSpec()
						.getNumColumns(); colIdx++) {
					DataColumnSpec dcs = inData[1].getDataTableSpec()
							.getColumnSpec(colIdx);
					dcsc = new DataColumnSpecCreator(dcs.getName(), dcs.getType());
					dataColumnSpecCreators[0].add(dcsc);
				}

			} else {
				// just add the title
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Name",
						DataType.getType(StringCell.class)));
				if (m_hasY) {
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(m_yColumn,
							inData[1].getDataTableSpec()
									.getColumnSpec(m_yColumnIndex).getType()));
				}
			}

			// now add columns for all predictions

			dcscPlace = dataColumnSpecCreators[0].size();
			// Duplicate model names are made unique by appending _1, _2 and so on: three models
			// all named M give M, M_1 and M_2.
			Vector<String> mod_names = new Vector<String>();
			for (int m = 0; m < num_models; m++) {
				int n = 1;
				String name = m_modelName[m];
				String buff_name = name;
				while (mod_names.contains(buff_name)) {
					buff_name = name + "_" + n;
					n++;
				}
				mod_names.add(buff_name);

				if (m_hasY) {
					dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
							buff_name + ":class", DataType.getType(IntCell.class)));
				}
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator(buff_name
						+ ":predicted", DataType.getType(IntCell.class)));
			}
		}

		/** now populate the metadata cells */
		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators,
				exec);

		int rowID = 0;
		int colID = 0;

		/** now check for errors */
		long prevTimeOutput = System.currentTimeMillis();
		logger.info("Preparing output");
		
		// The merge loop runs only when the model table and the second input both have rows.
		continueToNextRow = !emptyTable[0] && inData[1].getRowCount() > 0;
		anyOutput = emptyTable[0] || inData[1].getRowCount() == 0;

		rowID = 0;
		colID = 0;

		RowIterator keyRowIterator = null;

		// Rows of the second input supply the row keys and the titles to match. The output lines
		// are compared with these rows in order.
		if (finData.length > 0)
			keyRowIterator = inData[1].iterator();

		String prev_line = null;

		// now go through each row and add the results
		while (continueToNextRow) {
			hasErrorsForLine[0] = false;
			DataRow keyDataRow = null;
			if (keyRowIterator != null && keyRowIterator.hasNext())
				keyDataRow = keyRowIterator.next();

			RowKey rk = null;
			rk = (keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row"
					+ rowID));
			while (allRowKeys.contains(rk.toString())) {
				rk = (keyDataRow != null ? keyDataRow.getKey() : new RowKey("Row"
						+ rowID));
				rowID++;
			}
			allRowKeys.add(rk.toString());
			Vector allDataCells = new Vector();

			String currentName;
			String tmpStr;
			String matchName;
			// The title of the current input row, compared with the first field of the output
			// line.
			matchName = keyDataRow.getCell(
					m_titleColumnIndex).toString();

			boolean isMissing = false;
			if (m_includeInput) {
				// first add the initial table
				for (int i = 0; i < keyDataRow.getNumCells(); i++)
					allDataCells.add(keyDataRow.getCell(i));
			}

			// now read through all the predictions...
			// go through the predictions from the source file. If we match the
			// "name", output it

			String dataLine = "";
			if (prev_line != null) {
				dataLine = prev_line;
				prev_line = null;
			} else {
				Boolean readOk = false;
				try {
					dataLine = dataReaders[0].readLine();
					readOk = (dataLine != null);
				} catch (Exception readEx) {
					readOk = false;
				}
				if (!readOk) {
					if (dataReaders[0] != null) {
						try {
							dataReaders[0].close();
						} catch (Exception ex) {
						}
					}
					continueToNextRow = false;
				}
			}

			// Fields are split on commas and quotes are stripped from the name. On a match the
			// line is read as follows: the name; one field per category of model 0, which is
			// skipped; one field that becomes the y cell when only Name and y are output and is
			// dropped otherwise; one more dropped field when there is no y; then the integer
			// prediction fields.
			if (dataLine != null && !dataLine.equals("")) {

				StringTokenizer st = new StringTokenizer(dataLine, ",");
				currentName = st.nextToken();
				currentName = currentName.replace("\"", "");
				if (currentName.equals(matchName)) {
					if (!m_includeInput)
						allDataCells.add(new StringCell(currentName));

					for (int skipIdx = 0; skipIdx < m_numCategories[0]; skipIdx++) {
						tmpStr = st.nextToken();
					}

					if (!m_includeInput && m_hasY) {
						tmpStr = st.nextToken();

						{
							DataColumnSpec dcs_1 = allColumnSpecs[0][allDataCells
									.size()];
							allDataCells.add(MAEFileUtils.createInstanceWithType(dcs_1
									.getType(), tmpStr));
						}
					} else {
						tmpStr = st.nextToken(); // this is the probability of the
												// y value
					}

					if (!m_hasY) {
						tmpStr = st.nextToken(); // this is the y value in
												// numbers
					}

					// Fills the first model's columns up to dcscPlace + 2 with y (class and
					// predicted) or dcscPlace + 1 without it. A field that is absent or not an
					// integer becomes a missing cell. For example, five copied input columns with
					// y give dcscPlace 5, and cells 5 and 6 are filled.
					for (int cellIdx = allDataCells.size(); continueToNextRow
							&& cellIdx < dcscPlace + (m_hasY ? 2 : 1); cellIdx++) {
						tmpStr = "";
						int val;
						try {

							tmpStr = st.nextToken();
							val = Integer.parseInt(tmpStr);
							allDataCells.add(new IntCell(val));
						} catch (Exception ex) {
							allDataCells.add(DataType.getMissingCell());
						}
					}

					// For the second and later models, one line per matched row is read from each
					// file without comparing names, and no category fields are skipped. A model's
					// columns end at dcscPlace + (m + 1) * width; for example, the second model (m
					// = 1) with y fills up to dcscPlace + 4.
					for (int m = 1; m < num_models; m++) {
						Boolean readOk = false;
						try {
							dataLine = dataReaders[m].readLine();
							readOk = (dataLine != null);
						} catch (Exception readEx) {
							readOk = false;
						}
						if (!readOk) {
							if (dataReaders[m] != null) {
								try {
									dataReaders[m].close();
								} catch (Exception ex) {
								}
							}
							// Reaching the end of any model's file ends the loop, and the row
							// being built is then not written.
							continueToNextRow = false;
						}

						if (dataLine != null && !dataLine.equals("")) {
							st = new StringTokenizer(dataLine, ",");
							st.nextToken(); // ignore name
							if (!m_includeInput && m_hasY) {
								tmpStr = st.nextToken();

								{
									DataColumnSpec dcs_1 = allColumnSpecs[0][allDataCells
											.size()];
									allDataCells.add(MAEFileUtils.createInstanceWithType(
											dcs_1.getType(), tmpStr));
								}
							} else {
								tmpStr = st.nextToken();
								// ignore probability for listing
							}

							if (!m_hasY) {
								tmpStr = st.nextToken(); // ignore actual value even if
														// not already output
							}

							// now get the last column - the prediction
							for (int cellIdx = allDataCells.size(); continueToNextRow
									&& cellIdx < dcscPlace + (m + 1) * (m_hasY ? 2 : 1); cellIdx++) {
								tmpStr = "";
								int val;
								try {

									tmpStr = st.nextToken();
									val = Integer.parseInt(tmpStr);
									allDataCells.add(new IntCell(val));
								} catch (Exception ex) {
									allDataCells.add(DataType.getMissingCell());
								}
							}

						}
					}
				} else {
					// we need to create garbage
					if (!m_includeInput) {
						allDataCells.add(new StringCell(matchName));
						if (m_yColumnIndex >= 0)
							allDataCells.add(DataType.getMissingCell());
					}

					for (int cellIdx = dcscPlace; continueToNextRow
							&& cellIdx < dataColumnSpecCreators[0].size(); cellIdx++)
						allDataCells.add(DataType.getMissingCell());

					hasErrorsForLine[0] = true;
					prev_line = dataLine;
				}
			}
			anyOutput = true;
			boolean isCan = false;
			// Checked once per row so a long merge can be canceled; the status is updated before
			// the exception is thrown.
			try {
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				isCan = true;
			}
			if (isCan) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(this);
				beforeCanceledException();

				throw new Exception("Canceled");
			}

			// A row is written only while continueToNextRow still holds; a row cut short by end of
			// file is dropped.
			if (continueToNextRow) {
				anyOutput = true;

				/** actually add output to table */
				DataCell[] dc = new DataCell[allDataCells.size()];
				int q = 0;
				Enumeration en = allDataCells.elements();
				while (en.hasMoreElements()) {
					dc[q] = (DataCell) en.nextElement();
					q++;
				}
				DataRow row = new DefaultRow(rk, dc);
				bdc[0].addRowToTable(row);
				// rowID counts written rows, and the loop ends once it equals the row count of the
				// second input.
				rowID++;
				if (hasErrorsForLine[0])
					hasErrors[0] = true;

				if (hasAllErrors[0] && !hasErrorsForLine[0])
					hasAllErrors[0] = false;

			}

			if (rowID == inData[1].getRowCount()) {
				continueToNextRow = false;
			}
		}

		if (!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0] != null && m_thread[0].isAlive())
				m_thread[0].join();
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output files not found.");
		}

		logger.info("Finished preparing output: time "
				+ (System.currentTimeMillis() - prevTimeOutput) / 1000. + " seconds");

		prevTimeOutput = System.currentTimeMillis();
		logger.info("Preparing output");
		// The helper turns the filled containers into the output tables using the final column
		// specs.
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec,
				allColumnSpecs, dataColumnSpecCreators, exec);

		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		
		// With the delete-temp preference set, files starting with the job name and every recorded
		// temporary file are removed after a successful run.
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean(
				"delete.temp")) {
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_jobname, ".") + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils
					.substringUntilLast(m_jobname, "."), tmpDir);
			logger.debug("checking to delete temporary files starting with '"
					+ MAEFileUtils.substringUntilLast(m_jobname, ".") + "'");
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils
					.substringUntilLast(m_jobname, "."), tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// Final status for the views; m_exec is released because the run is over.
		exec.setProgress(1, "Finished");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		m_exec = null;
		m_endOfExecutionTime = System.currentTimeMillis();

		return outputBT;
	}

	/**
	 * Nothing is reset here; view text and status stay until the next execute clears them.
	 */
	@Override
	protected void reset() {
	}

	/**
	 * Validates the model column against the allowed types, resolves the title column and collects
	 * error messages. It returns null, so no output spec is announced before execution.
	 */
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		Vector<String> invalidSettingsStrings = new Vector<String>();
		// Normalises the stored host string before it is used or saved.
		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

		int inport = 0;
		m_modelColumnName = validateSpecs(inSpecs[inport], m_modelColumnName,
				m_allowedInputTypes);

		// reset the title column if it is no longer present in the input
		if (inSpecs[1] != null) {
			// A saved title column that no longer exists in the second input is dropped, so the
			// default below can replace it.
			if (m_titleColumnName != null
					&& inSpecs[1].getColumnSpec(m_titleColumnName) == null) {
				m_titleColumnName = null;
			}
		}

		// use the first string column by default
		if (m_titleColumnName == null || m_titleColumnName.trim().length() == 0) {
			for (int i = 0; i < inSpecs[1].getNumColumns(); i++) {
				DataType dt = inSpecs[1].getColumnSpec(i).getType();
				if (dt.isCompatible(StringValue.class)) {
					m_titleColumnName = inSpecs[1].getColumnSpec(i)
							.getName();
					break;
				}
			}
		}
		// Configuration fails when no title column is set or when the chosen column is missing or
		// not a string type.
		if (m_titleColumnName == null || m_titleColumnName.trim().length() == 0
				|| inSpecs == null || inSpecs[1] == null
				|| inSpecs[1].getColumnSpec(m_titleColumnName) == null
				|| !inSpecs[1].getColumnSpec(m_titleColumnName).getType()
						.isCompatible(StringValue.class))
			invalidSettingsStrings
					.add("Title input needs to be correct type org.knime.core.data.StringValue");
		if (!invalidSettingsStrings.isEmpty()) {
			// Messages are joined with " and " between them: [a, b] becomes "a and b".
			String invString = "";
			Enumeration en = invalidSettingsStrings.elements();
			while (en.hasMoreElements()) {
				String iS = (String) en.nextElement();
				if (en.hasMoreElements())
					invString += iS + " and ";
				else
					invString += iS;
			}
			throw new InvalidSettingsException(invString);
		}

		return null;
	}

	/**
	 * Save the settings for this node (the user chosen column) into the
	 * argument
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
		// Add the column to the settings file
		settings.addString("column_name", m_modelColumnName);
		settings.addString(CFG_TITLE_COLUMN_NAME, m_titleColumnName);
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
		settings.addString(CFG_Y_COLUMN, m_yColumn);
		settings.addString("hostname", m_hostname);
		// The plugin bundle version is saved so that loading can log a version mismatch.
		settings.addString("draralin_plugin_version", DraralinUIPlugin
				.getDefault().getBundle().getHeaders().get("Bundle-Version"));

	}

	/** Load settings from file */
	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
			throws InvalidSettingsException {
		// The version comparison only logs; any failure in it is ignored.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
		}
		/** Compare this version to the loaded version and let user know */
		try {
			String currentVersionString = DraralinUIPlugin.getDefault()
					.getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0)
				logger
						.info("Loading node created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger
							.info("Loading node created in previous version='"
									+ loadedVersionString + "' current version='"
									+ currentVersionString + "'");
				}
			}
		} catch (Exception ex) {
		}

		// Optional keys are read inside try blocks, so settings without them keep the current
		// values. include_input and hostname are required and throw when absent.
		try {
			m_modelColumnName = settings.getString("column_name");
		} catch (Exception e) {
		}

		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
		
		try {
			m_yColumn = settings.getString(CFG_Y_COLUMN);
		} catch (Exception e) {
		}
		
		try {
			m_titleColumnName = settings.getString(CFG_TITLE_COLUMN_NAME);
		} catch (Exception e) {
		}
		
		m_hostname = settings.getString("hostname");
		try {
			m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
		} catch (Exception hex) {
			logger.warn(hex.getMessage());
		}
		
		// These view and status keys are not written by saveSettingsTo. When the first one is
		// missing, the exception is swallowed, the rest of the block is skipped and the fields
		// keep their values.
		try {
			/** Open view text from settings file */
			for (int viewNum = 0; viewNum < 1; viewNum++) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
			}
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException e) {
		}

	}

	/** Make sure settings are valid */
	@Override
	protected void validateSettings(NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Follows loadValidatedSettingsFrom without changing any field: only a missing
		// include_input or hostname makes validation fail.
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex) {
		}

		/** Compare this version to the loaded version and let user know */
		try {
			String currentVersionString = DraralinUIPlugin.getDefault()
					.getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null
					|| loadedVersionString.toString().trim().length() == 0)
				logger
						.info("Validating node that was created before Draralin nodes v10036, current version='"
								+ currentVersionString + "'");
			else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger
							.info("Validating node that was created in previous version='"
									+ loadedVersionString + "' current version='"
									+ currentVersionString + "'");
				}
			}
		} catch (Exception ex) {
		}
		
		try {
			settings.getString("column_name");
		} catch (Exception e) {
		}

		settings.getBoolean(CFG_INCLUDE_INPUT);
		
		try {
			settings.getString(CFG_Y_COLUMN);
		} catch (Exception e) {
		}
		
		try {
			settings.getString(CFG_TITLE_COLUMN_NAME);
		} catch (Exception e) {
		}
		
		settings.getString("hostname");
	}

	/** Load internals */
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Restores the run status and view text from internalData.xml when the file exists;
		// otherwise the fields are left as they are. A missing key is rethrown as an IOException
		// with the settings exception as its cause.
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				Config subConfig = null;
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				for (int viewNum = 0; viewNum < 1; viewNum++) {
					subConfig = config.getConfig("view_" + viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
			}
		} catch (InvalidSettingsException e) {
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/** Save internals */
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Writes the keys loadInternals reads: the status flags at top level and, for each view, a
		// view_N sub-config holding view, hview, bview and aview. Null texts are stored as empty
		// strings.
		Config config = new NodeSettings("BayesModelPrediction_internal");
		Config settings = config;
		Config subConfig = null;

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < 1; viewNum++) {
			subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				// Form-feed characters are removed from the view text, and from the field itself,
				// before saving.
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'),
						"");
				subConfig.addString("view", viewText[viewNum]);
			} else
				subConfig.addString("view", "");

			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

			if (beforeViewText[viewNum] != null)
				subConfig.addString("bview", beforeViewText[viewNum]);
			else
				subConfig.addString("bview", "");
			if (afterViewText[viewNum] != null)
				subConfig.addString("aview", afterViewText[viewNum]);
			else
				subConfig.addString("aview", "");
		}

		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}

}
