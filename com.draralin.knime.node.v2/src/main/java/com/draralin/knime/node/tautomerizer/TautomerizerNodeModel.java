/*
 * Runs an external tautomerizer utility on one Maestro column and puts its results back into that
 * column, one cell per input row. execute writes the chosen column to a temporary .mae file in the
 * preference temp directory, with each row key as a structure title. It starts the utility from
 * the DRARALIN directory on one thread while a second thread feeds the process output into view 0,
 * and joins both before it checks the output file. It then groups the output structures by row key
 * and builds a table whose spec comes from createOutSpec, the same spec configure reports. Status
 * flags and the one-slot view arrays are shared with the view helpers and are saved to and
 * restored from internalData.xml.
 */
package com.draralin.knime.node.tautomerizer;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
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
 * Node model that runs the Draralin tautomerizer utility on a Maestro column and
 * replaces that column with the unique tautomers of each structure (column "CT"; all tautomers
 * of one input row stand in one cell).
 */
public class TautomerizerNodeModel extends SchroNodeModel {

	/**
	 * Kept so the anonymous threads can pass this model to the view helpers.
	 */
	TautomerizerNodeModel thisObj = null;

	/**
	 * Prefix of the temporary input file names and part of the name of the saved internals config.
	 */
	static String nodeName = "Tautomerizer";

	/**
	 * Falls back to the locale's short date and long time format if the fixed pattern fails.
	 */
	static String getDateString() {
		try {
			// Puts the time first, then month, day and year separated by dots; used only to stamp
			// the command line in the log.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * One slot per external process. This node runs one.
	 */
	Process[] procs = new Process[1];

	/**
	 * Set true in the constructor so the helpers treat process 0 as feeding a view from its
	 * stream.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	/**
	 * One view, fed from the process stream (stdout and stderr).
	 */
	int[] viewStreamFromExec = new int[1];
	/**
	 * This node has no extra sources that add to a view, so every addTo* array here has length
	 * zero.
	 */
	int[] addToViewStreamFromExec = new int[0];
	int[] viewStream = new int[1];
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];
	boolean[] viewIsStream = new boolean[1];
	boolean[] addToViewIsStream = new boolean[0];

	/**
	 * Slot for a file-backed view; execute sets it to null because view 0 reads the process stream
	 * instead.
	 */
	File[] viewFiles = new File[1];
	File[] addToViewFiles = new File[0];

	public void clearProc(int procNum) {
		// Hands the view arrays and streams to the helper for slot procNum; views are notified
		// only when it returns true.
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream,
				viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	public void reloadProc(int procNum) {
		// Passes every view array and the process slots so the helper can rebind slot procNum.
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs, procNum);
	}

	static String CFG_COLUMN_NAME = "column_name";

	/**
	 * m_columnName is the chosen Maestro column; m_fn_columnName is set in execute to the
	 * temporary input file name passed with -i.
	 */
	String m_columnName;
	String m_fn_columnName;

	static String CFG_MAX_NUM_ATOMS = "max_num_atoms";
	/**
	 * Both limits are kept as text and checked as integers only when the command line is built, so
	 * a bad value fails execute, not loading. The defaults are 150 and 8.
	 */
	public String m_maxNumAtoms;
	static String CFG_MAX_NUM_TAUTOMERS = "max_num_tautomers";
	public String m_maxNumTautomers;
	static String CFG_RETAIN = "retain";
	/**
	 * Adds -r to the command line when true.
	 */
	boolean m_retain;

	public static NodeLogger logger = NodeLogger.getLogger(TautomerizerNodeModel.class);

	/**
	 * When set, the text of view 0 is written to the log on the failure paths of execute.
	 */
	public boolean[] viewShouldLogOnError = new boolean[1];
	public boolean[] viewTextIsHTML = new boolean[1];

	public String[] beforeViewText = new String[1];
	public String[] viewText = new String[1];
	public String[] afterViewText = new String[1];
	/**
	 * Set only at the end of a successful run.
	 */
	public long m_endOfExecutionTime;

	public InputStream[] viewFilesIS = new InputStream[1];
	public InputStream[] viewFilesIS2 = new InputStream[1];
	public InputStream[] addToViewFilesIS = new InputStream[0];
	public InputStream[] addToViewFilesIS2 = new InputStream[0];

	/**
	 * Process output streams, closed with the view streams at the end of every exit path that
	 * cleans up.
	 */
	public InputStream[] execISout = new InputStream[1];
	public InputStream[] execISerr = new InputStream[1];

	/**
	 * m_thread holds the view-updating thread; m_procArr receives the finished process unless the
	 * run was canceled.
	 */
	Thread[] m_thread = new Thread[1];
	public Process[] m_procArr = new Process[1];

	/**
	 * Constructor for the node model: one Maestro input port, one output port.
	 */
	protected TautomerizerNodeModel() {
		// One input table and one output table.
		super(1, 1);
		executableHasViewThatReadsFromStream[0] = true;
		m_columnName = "";
		m_fn_columnName = "";
		m_maxNumAtoms = "150";
		m_maxNumTautomers = "8";
		m_retain = false;
		m_endOfExecutionTime = 0;
		beforeViewText[0] = "";
		viewText[0] = "";
		afterViewText[0] = "";
		// the process output is written to the log when the run fails
		viewShouldLogOnError[0] = true;
		viewTextIsHTML[0] = false;
		// Anonymous threads cannot use this for the model, so they read this field.
		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// Drops job ids from an earlier run so they are not waited on again.
		allJobIdsToWaitFor.removeAllElements();

		// Every temporary file and reader is collected here so each exit path can close and delete
		// them together.
		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();

		// The license is checked before any files are made or processes started.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		// The directory must already exist; nothing is written before this check passes.
		final String tmpDirStr = DraralinUIPlugin.getDefault()
				.getPreferenceStore().getString("temp.dir");
		final File tmpDir = new File(tmpDirStr);
		if (!tmpDir.exists() || !tmpDir.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStr
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// Cleared so text from an earlier run does not show in the view.
		beforeViewText[0] = "";
		viewText[0] = "";
		afterViewText[0] = "";
		viewTextIsHTML[0] = false;

		final String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		if (draralinVarTMP == null) {
			// The error state is set and views notified before throwing, so an open view shows the
			// failure.
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw new FileNotFoundException("DRARALIN variable not set");
		}
		// Kept for the helpers during the run and cleared when the run ends.
		m_exec = exec;

		final DataTableSpec inSpec = inData[0].getDataTableSpec();
		int columnIndex = inSpec.findColumnIndex(m_columnName);
		// A name not found in the spec falls back to the first column.
		if (columnIndex < 0) {
			columnIndex = 0;
		}

		// The input structures get the row keys as titles, so the output can be matched back.
		File inFile = File.createTempFile(nodeName + "_in_", ".mae", tmpDir);
		// Removed at JVM exit at the latest, even when the delete.temp preference keeps files
		// after the run.
		inFile.deleteOnExit();
		allTempFiles.add(inFile);
		m_fn_columnName = inFile.getName();
		// For an input file named Tautomerizer_in_42.mae the stem is Tautomerizer_in_42, so the
		// output is Tautomerizer_in_42-out.mae. deleteTempFiles later removes every file in the
		// directory that starts with the stem.
		final String stem = MAEFileUtils.substringUntilLast(m_fn_columnName, ".");

		logger.info("Preparing input file '" + inFile.getAbsolutePath() + "'");
		// Filled while writing: it maps each title written into the file to the structure's
		// original title, which is restored when the output is read.
		HashMap<String, String> keyToTitle = new HashMap<String, String>();
		MAEFileUtils.writeTypeToFileFromColumn(inFile, inData[0], columnIndex,
				keyToTitle, true, m_exec, null, m_columnName);

		// Only validated numbers and temp file names are put on the command line.
		final String cmdline = draralinVarTMP + MAEFileUtils.separator + "utilities"
				+ MAEFileUtils.separator + "tautomerizer -i " + m_fn_columnName
				+ " -o " + stem + "-out.mae"
				+ " -m " + numericArgument(CFG_MAX_NUM_ATOMS, m_maxNumAtoms)
				+ " -n " + numericArgument(CFG_MAX_NUM_TAUTOMERS, m_maxNumTautomers)
				+ (m_retain ? " -r" : "");

		// A one-element array lets the anonymous thread hand an IOException back to execute, which
		// rethrows it after the joins.
		final IOException[] execError = new IOException[1];
		final Thread execThread = new Thread() {
			public void run() {
				try {
					final long prevTime = System.currentTimeMillis();
					logger.info(getDateString() + ": Running cmdline='" + cmdline + "'");
					Process proc = MAEFileUtils.exec(cmdline, null, tmpDir);
					// Stored as soon as the process starts, before waitFor returns, so the view
					// helpers can reach the running process.
					procs[0] = proc;
					proc.waitFor();
					// On cancel the thread returns without storing the process in m_procArr.
					if (m_isCanceled) {
						return;
					}
					logger.info("Completed time "
							+ ((System.currentTimeMillis() - prevTime) / 1000.0) + " seconds");
					m_procArr[0] = proc;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					// Only IOException is handed back; an interrupt is printed, and execute goes
					// on to check for the output file.
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		};

		// View 0 is fed from the process stream.
		viewIsStream[0] = true;
		// View 0 reads the stream of process 0.
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;
		viewFiles[0] = null;
		viewFilesIS[0] = null;
		viewFilesIS2[0] = null;

		// Running state is published before the threads start, so views show the running state
		// during the run.
		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		notifyViews(this);

		execThread.start();
		// The flag is cleared and the view thread is given execThread, so it keeps updating view 0
		// while the utility runs.
		m_stopThread[0] = false;
		m_thread[0] = new Thread() {
			public void run() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
						execThread, viewIsStream, viewStream, viewFilesIS,
						viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
						beforeViewText, afterViewText, procs, addToViewFiles,
						addToViewFilesIS, addToViewFilesIS2,
						addToViewIsStream, addToViewStream,
						addToViewStreamViewNumber, execISout, execISerr,
						executableHasViewThatReadsFromStream, viewFiles,
						addToViewStreamFromExec, viewText, logger, thisObj,
						m_stopThread, m_thread, tmpDir);
			}
		};
		m_procArr[0] = null;
		m_thread[0].start();

		// Exceptions from joining the process thread are ignored; the output checks below decide
		// the result.
		try {
			execThread.join();
		} catch (Throwable t) {
		}
		// The view thread is joined too, so the view text is final before the checks and the final
		// update below.
		if (m_thread[0] != null) {
			m_thread[0].join();
		}
		m_thread[0] = null;
		m_procArr[0] = null;

		// One last update after both threads have ended catches output written after the view
		// thread's last pass.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream,
				addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr,
				procs);

		// Cancel is checked first, so a canceled run never reports a missing output file.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
					addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			deleteTempFiles(stem, tmpDir, allTempFiles);
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		// The exception from starting the process is rethrown after the temporary resources are
		// released.
		if (execError[0] != null) {
			releaseTempResources(allTempReaders, stem, tmpDir, allTempFiles);
			setStatus(Status.ERROR);
			throw execError[0];
		}

		File outFile = new File(tmpDir, stem + "-out.mae");
		// A missing output file means the utility failed; the view text is logged to help find the
		// cause.
		if (!outFile.exists()) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(thisObj);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			releaseTempResources(allTempReaders, stem, tmpDir, allTempFiles);
			throw new Exception("Output file '" + stem + "-out.mae' not found");
		}

		logger.info("Preparing output");
		BufferedReader br = new BufferedReader(new FileReader(outFile));
		// Registered so the reader is closed on every later exit path.
		allTempReaders.add(br);
		Iterator<String> allCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec,
				br, outFile, true, true, 1, 100000);

		// The structures of each input row (titled with its row key) are gathered into one
		// cell and get their original titles back.
		HashMap<String, String> keyToCts = new HashMap<String, String>();
		DataType maeType = DataType.getType(MaestroCell.class);
		while (allCts.hasNext()) {
			String ct = allCts.next();
			// Structures without a title cannot be matched to a row and are skipped.
			String title = MAEFileUtils.getKeyStringWithType(maeType, ct);
			if (title == null) {
				continue;
			}
			String key = MAEFileUtils.stripTitleDelimiter(title);
			// Looked up by the title as written, so the original title goes back into the
			// structure; a blank original title clears the title.
			String previousTitle = keyToTitle.get(title);
			if (previousTitle != null) {
				if (previousTitle.trim().length() == 0) {
					ct = MAEFileUtils.setKeyStringToNothingWithType(maeType, ct);
				} else {
					ct = MAEFileUtils.setKeyStringWithType(maeType, ct, previousTitle);
				}
			}
			String before = keyToCts.get(key);
			// Each tautomer of a row is appended in output order, so a row with three tautomers
			// gets one cell holding three structures.
			keyToCts.put(key, before == null ? ct : before + ct);
		}

		// Built by the same method configure uses, so the table matches the spec configure
		// reported.
		DataTableSpec outSpec = createOutSpec(inSpec, columnIndex);
		BufferedDataContainer bdc = exec.createDataContainer(outSpec);
		boolean anyOutput = false;
		for (DataRow row : inData[0]) {
			try {
				// Cancel is checked for each row, and resources are released before the exception
				// is passed on.
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				releaseTempResources(allTempReaders, stem, tmpDir, allTempFiles);
				throw cee;
			}
			// All other cells are copied unchanged; only the chosen column is replaced.
			DataCell[] cells = new DataCell[row.getNumCells()];
			for (int i = 0; i < cells.length; i++) {
				cells[i] = row.getCell(i);
			}
			String ct = keyToCts.get(row.getKey().toString());
			if (ct != null) {
				anyOutput = true;
				cells[columnIndex] = MAEFileUtils.createMaestroInstance(ct, null, logger);
			} else {
				// Rows for which the utility returned nothing get a missing cell instead of being
				// dropped.
				cells[columnIndex] = DataType.getMissingCell();
			}
			bdc.addRowToTable(new DefaultRow(row.getKey(), cells));
		}
		bdc.close();

		// An empty result is treated as a failure of the external run, not as an empty table.
		if (!anyOutput && inData[0].size() > 0) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			releaseTempResources(allTempReaders, stem, tmpDir, allTempFiles);
			throw new Exception("Output files not found.");
		}

		// The success path does the same cleanup as releaseTempResources.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		deleteTempFiles(stem, tmpDir, allTempFiles);

		exec.setProgress(1, "Finished");
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);
		// Cleared so the context of a finished run is not kept.
		m_exec = null;
		m_endOfExecutionTime = System.currentTimeMillis();

		return new BufferedDataTable[] { bdc.getTable() };
	}

	private static String numericArgument(String name, String value)
			throws InvalidSettingsException {
		// A null value is treated as empty text and fails parsing. " 150 " returns "150", while
		// "12a" or a value above 2147483647 throws an error naming the settings key.
		String trimmed = value == null ? "" : value.trim();
		try {
			Integer.parseInt(trimmed);
		} catch (NumberFormatException ex) {
			throw new InvalidSettingsException("Value of '" + name
					+ "' is not a number: '" + value + "'");
		}
		return trimmed;
	}

	/**
	 * The cleanup used on each failure path: close readers, close the view streams, then delete
	 * the files.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, String stem, File tmpDir, Vector<File> allTempFiles) {
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
				addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		deleteTempFiles(stem, tmpDir, allTempFiles);
	}

	/**
	 * Deletes the temporary files of the run when the delete.temp preference is set.
	 */
	private static void deleteTempFiles(String stem, File tmpDir, Vector<File> allTempFiles) {
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			logger.debug("checking to delete temporary files starting with '" + stem + "'");
			// The stem match also removes the utility's output file and any other files it created
			// with that prefix.
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, stem, tmpDir);
			MAEFileUtils.clearFiles(allTempFiles);
		}
	}

	/**
	 * The input spec with the selected column replaced by the Maestro column "CT"; it keeps the
	 * ct_fields property of the input column. An input column already named CT is renamed
	 * CT_input.
	 */
	private static DataTableSpec createOutSpec(DataTableSpec inSpec, int columnIndex) {
		DataColumnSpec[] cols = new DataColumnSpec[inSpec.getNumColumns()];
		for (int i = 0; i < cols.length; i++) {
			DataColumnSpec cs = inSpec.getColumnSpec(i);
			if (i == columnIndex) {
				DataColumnSpecCreator dcsc = new DataColumnSpecCreator("CT",
						DataType.getType(MaestroCell.class));
				Hashtable<String, String> props = new Hashtable<String, String>();
				// Only the ct_fields property is carried over; other properties of the input
				// column are dropped.
				String ctFields = cs.getProperties().getProperty("ct_fields");
				if (ctFields != null) {
					props.put("ct_fields", ctFields);
				}
				dcsc.setProperties(new DataColumnProperties(props));
				cols[i] = dcsc.createSpec();
			} else if (cs.getName().equals("CT")) {
				DataColumnSpecCreator dcsc = new DataColumnSpecCreator(cs);
				dcsc.setName("CT_input");
				cols[i] = dcsc.createSpec();
			} else {
				cols[i] = cs;
			}
		}
		return new DataTableSpec(cols);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// A saved column name that is missing from the input spec is discarded, so the first
		// Maestro column can be picked instead.
		if (m_columnName != null && inSpecs[0].getColumnSpec(m_columnName) == null) {
			// A column name that is gone from the input is discarded, so a new Maestro column can
			// be picked.
			m_columnName = null;
		}
		if (m_columnName == null || m_columnName.trim().length() == 0) {
			// Picks the first Maestro-compatible column in spec order.
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				if (inSpecs[0].getColumnSpec(i).getType().isCompatible(MaestroValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}
		// Fails when no Maestro column exists or when the saved column is not Maestro-compatible.
		if (m_columnName == null || m_columnName.trim().length() == 0
				|| !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class)) {
			throw new InvalidSettingsException("Input needs to be correct type MaestroValue");
		}
		return new DataTableSpec[] { createOutSpec(inSpecs[0], inSpecs[0].findColumnIndex(m_columnName)) };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		// the dialog cannot open without these three keys
		settings.addString(CFG_MAX_NUM_ATOMS, m_maxNumAtoms);
		settings.addString(CFG_MAX_NUM_TAUTOMERS, m_maxNumTautomers);
		settings.addBoolean(CFG_RETAIN, m_retain);
		// Stored with the settings, but loadValidatedSettingsFrom does not read it back.
		settings.addString("draralin_plugin_version", DraralinUIPlugin
				.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		try {
			// A missing column name keeps the current value; configure can pick one later.
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {
		}
		// These three keys are checked in validateSettings, so they are present here.
		m_maxNumAtoms = settings.getString(CFG_MAX_NUM_ATOMS);
		m_maxNumTautomers = settings.getString(CFG_MAX_NUM_TAUTOMERS);
		m_retain = settings.getBoolean(CFG_RETAIN);
		// View text and status are optional here.
		try {
			// Read in order; the first missing key stops the rest, and values read before it stay
			// loaded.
			viewText[0] = settings.getString("view_0");
			beforeViewText[0] = settings.getString("bview_0");
			afterViewText[0] = settings.getString("aview_0");
			viewTextIsHTML[0] = settings.getBoolean("hview_0");
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ex) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// the column name is optional: configure picks the first Maestro column without it
		settings.getString(CFG_MAX_NUM_ATOMS);
		settings.getString(CFG_MAX_NUM_TAUTOMERS);
		settings.getBoolean(CFG_RETAIN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			// Without the file, the current status and view text are kept.
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");
				try {
					// The view text is optional; a missing part stops reading it, but the status
					// already read stays.
					Config subConfig = config.getConfig("view_0");
					viewText[0] = subConfig.getString("view");
					beforeViewText[0] = subConfig.getString("bview");
					afterViewText[0] = subConfig.getString("aview");
					viewTextIsHTML[0] = subConfig.getBoolean("hview");
				} catch (Exception ex) {
				}
			}
		} catch (InvalidSettingsException e) {
			// A missing status key is turned into an IOException that keeps the original exception
			// as its cause.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// The status keys and the view_0 sub-config are the ones loadInternals reads.
		Config config = new NodeSettings(nodeName + "_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		Config subConfig = config.addConfig("view_0");
		// form feed characters are not allowed in XML 1.0 documents
		subConfig.addString("view", viewText[0] == null ? "" : viewText[0].replaceAll(String.valueOf('\f'), ""));
		subConfig.addBoolean("hview", viewTextIsHTML[0]);
		// Null texts are saved as empty strings.
		subConfig.addString("bview", beforeViewText[0] == null ? "" : beforeViewText[0]);
		subConfig.addString("aview", afterViewText[0] == null ? "" : afterViewText[0]);
		// Written to the same file name that loadInternals reads.
		FileOutputStream fos = new FileOutputStream(new File(nodeInternDir, "internalData.xml"));
		config.saveToXML(fos);
		fos.close();
	}

}
