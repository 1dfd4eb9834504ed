package com.draralin.knime.node.trajectorymanipulation;

import com.draralin.knime.type.desmondtrajectory.DesmondCell;
import com.draralin.knime.type.desmondtrajectory.DesmondValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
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
 * This class is the "Model" part that implements the node algorithm
 * 
 */
public class TrajectoryManipulationNodeModel extends SchroNodeModel {
	// reference to this model object
	TrajectoryManipulationNodeModel thisObj = null;
	static String nodeName = "TrajectoryManipulation";

	// current time as a display string, falling back to the locale format
	static String getDateString() {
		// If this pattern cannot be formatted, the locale's short date with long time is used.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG)
					.format(Calendar.getInstance().getTime());
		}
	}

	Process[] procs = new Process[1];
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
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
	 * Clears the given process and its view streams.
	 */
	public void clearProc(int procNum) {
		// The helper reports whether anything was cleared, and the views are notified only then.
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);

		// notify the views if clearing changed anything
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout,
				execISerr, procs, procNum);
	}

	// input column name configs
	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName;

	// actions
	static String CFG_COPY_TRAJECTORY = "copy_trajectory";
	boolean m_copyTrajectory;
	static String CFG_MOVE_TRAJECTORY = "move_trajectory";
	boolean m_moveTrajectory;
	static String CFG_DELETE_TRAJECTORY = "delete_trajectory";
	boolean m_deleteTrajectory;

	// function inputs
	static String CFG_NEW_LOCATION = "new_location";
	String m_newLocation;
	static String CFG_NEW_NAME = "new_name";
	String m_newName;
	static String CFG_CREATE_ARCHIVE = "create_archive";
	boolean m_createArchive;

	// the logger instance
	public static NodeLogger logger = NodeLogger.getLogger(TrajectoryManipulationNodeModel.class);

	// whether the view should log on error
	public boolean viewShouldLogOnError[] = null;
	// if the text is in HTML format
	public boolean viewTextIsHTML[] = null;
	// text shown before the view text
	public String beforeViewText[] = null;
	// the view text, view 0 is the output
	public String viewText[] = null;
	// text shown after the view text
	public String afterViewText[] = null;
	// The time of when the execution ended, by default 0
	public long m_endOfExecutionTime = 0;

	// This holds the view input streams that must be cleaned up and closed
	public InputStream viewFilesIS[] = null;
	// This holds the dual stream view input streams that must be cleaned up and
	// closed
	public InputStream viewFilesIS2[] = null;
	// This holds the add to view input streams that must be cleaned up and closed
	public InputStream addToViewFilesIS[] = null;
	// This holds the add to view input streams that must be cleaned up and closed
	public InputStream addToViewFilesIS2[] = null;

	// This holds the exec stdout streams that must be cleaned up and closed
	public InputStream execISout[] = null;
	// This holds the exec stderr streams that must be cleaned up and closed
	public InputStream execISerr[] = null;
	Thread m_thread[] = null;
	public Process m_procArr[] = null;

	/**
	 * Constructor for the node model.
	 */
	protected TrajectoryManipulationNodeModel() {

		// the super(NUMBEROFINPUTS, NUMBEROFOUTPUTS)
		super(1, 1);

		this.useWinSh[0] = false;
		this.useWinNothing[0] = false;
		this.executableHasViewThatReadsFromStream[0] = true;

		// global
		this.viewStreamFromExec = new int[1];
		// This node has one view and no add-to-view entries. The zero-length arrays make the
		// add-to-view loops run zero times.
		this.addToViewStreamFromExec = new int[0];
		this.viewStream = new int[1];
		this.addToViewStream = new int[0];
		this.addToViewStreamViewNumber = new int[0];
		this.viewIsStream = new boolean[1];
		this.addToViewIsStream = new boolean[0];
		this.viewFiles = new File[1];
		this.addToViewFiles = new File[0];

		// default settings

		this.m_columnName = "";
		this.m_copyTrajectory = true;
		this.m_moveTrajectory = false;
		this.m_deleteTrajectory = false;
		this.m_newLocation = "";
		this.m_newName = "";

		this.m_createArchive = false;

		this.viewShouldLogOnError = new boolean[1];
		this.viewTextIsHTML = new boolean[1];
		this.beforeViewText = new String[1];
		this.viewText = new String[1];
		this.afterViewText = new String[1];
		// setup the view and node states beforehand
		m_endOfExecutionTime = 0;

		for (int i = 0; i < 1; ++i) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}

		this.viewFilesIS = new InputStream[1];

		this.viewFilesIS2 = new InputStream[1];

		this.addToViewFilesIS = new InputStream[0];

		this.addToViewFilesIS2 = new InputStream[0];

		this.execISout = new InputStream[1];

		this.execISerr = new InputStream[1];

		// keep track of the threads used by this node
		this.m_thread = new Thread[1];
		this.m_thread[0] = null;

		// keep track of the process used by this node
		this.m_procArr = new Process[1];
		this.m_procArr[0] = null;
		this.thisObj = this;
	}

	/**
	 * This function processes the data, executes programs, and creates the
	 * output(s).
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {
		@SuppressWarnings("unchecked")
		HashMap<String, String>[] smilesColToMolCol = new HashMap[1];
		for (int cc = 0; cc < smilesColToMolCol.length; ++cc) {
			smilesColToMolCol[cc] = new HashMap<String, String>();
		}

		final String newline = MAEFileUtils.newline;

		allJobIdsToWaitFor.removeAllElements();

		// temporary files to clean up at the end of the execution
		final Vector<File> allTempFiles = new Vector<File>();
		// temporary readers to clean up at the end of the execution
		final Vector<Reader> allTempReaders = new Vector<Reader>();

		// The license is checked before the temp directory or any trajectory is touched.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		final String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDirF = new File(tmpDirStrF);
		// The log file is written into this directory, so it must exist before any row is touched.
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStrF
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		// clear our view text
		for (int i = 0; i < 1; ++i) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
		}

		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// Sets the error state and notifies the views before throwing, so they show "Error" rather
		// than a stale status.
		if (draralinVarTMP == null) {
			final FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}

		final String draralinVar = draralinVarTMP + MAEFileUtils.separator;
		// MOVE takes priority over DELETE. COPY is used when neither is set, and the copy flag
		// itself is not read here.
		String m_function = "COPY";
		if (m_moveTrajectory) {
			m_function = "MOVE";
		} else if (m_deleteTrajectory) {
			m_function = "DELETE";
		}
		boolean m_useName = false;
		// A blank or whitespace-only name keeps the original file names.
		if (!m_newName.trim().isEmpty()) {
			m_useName = true;
		}

		final String tmpDirStr = tmpDirStrF;
		final File tmpDir = tmpDirF;
		this.m_exec = exec;

		String[] cmdlines = new String[1];
		boolean[] hasErrors = new boolean[1];
		boolean[] hasAllErrors = new boolean[1];
		boolean[] hasErrorsForLine = new boolean[1];
		for (int i = 0; i < 1; ++i) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;
		}
		for (int i = 0; i < 1; ++i) {
			procs[i] = null;
		}

		// reset the view stream and file bookkeeping
		for (int q = 0; q < 1; ++q) {
			viewStreamFromExec[q] = 0;
			viewStream[q] = 0;
			viewIsStream[q] = false;
			viewFiles[q] = null;
		}

		for (int q = 0; q < 0; ++q) {
			addToViewStreamFromExec[q] = 0;
			addToViewStream[q] = 0;
			addToViewStreamViewNumber[q] = 0;
			addToViewFiles[q] = null;
			addToViewIsStream[q] = false;
		}
		// The job name prefixes the log file, and on cancel the files in the temp directory
		// starting with it are cleared.
		String m_jobname = "TrajectoryManipulation_" + Math.abs(new Random().nextInt());
		String log_file = tmpDirStr + System.getProperty("file.separator") + m_jobname + ".log";
		// View 0 is backed by this log file.
		viewFiles[0] = new File(log_file);
		// Prepare a log file
		PrintWriter logWriter = new PrintWriter(new FileWriter(log_file));
		logWriter.println();
		logWriter.println("Trajectory Manipulation Log");
		logWriter.println("------------------------------");
		logWriter.println("Carrying out function: " + m_function);

		// clear the view text
		for (int i = 0; i < 1; ++i) {
			viewText[i] = "";
		}

		// reset the view input streams
		this.viewFilesIS = new InputStream[1];

		for (int q = 0; q < 1; ++q) {
			viewFilesIS[q] = null;
			viewFilesIS2[q] = null;
		}

		for (int q = 0; q < 0; ++q) {
			addToViewFilesIS[q] = null;
			addToViewFilesIS2[q] = null;
		}

		// Find the column name index in the input data
		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName);

		// fall back to the first column
		if (columnIndex < 0) {
			columnIndex = 0;
		}

		final int columnIndexCopy = columnIndex;

		// the output trajectory cells
		Vector<DataCell> allDataCells = new Vector<DataCell>();
		int rowNum = 0;
		RowIterator rowIterator = inData[0].iterator();
		// For all of the rows of the input data
		try {
		while (rowIterator.hasNext()) {
			// Write the row
			logWriter.println();
			// Rows are numbered from 1 in the log.
			logWriter.println("Processing row " + (rowNum + 1) + ":");
			// Get the current row value by the index
			DataRow currentRowValue = rowIterator.next();
			// Get the value of the input for the selected column
			DataCell dcell = currentRowValue.getCell(columnIndex);
			// if value is missing, leave it out
			if (dcell.isMissing()) {
				// Missing and skipped rows still count, so logged row numbers and name suffixes
				// follow input row positions.
				++rowNum;
				logWriter.println("Row missing....skipping.");
				continue;
			} else { // Check the validity of the input at that row
				DesmondValue cell = (DesmondValue) dcell;
				String dirLoc = cell.getDirectoryName();
				// An invalid trajectory is logged, revalidated and marked as an error. It produces
				// no output cell.
				if (!cell.isValid()) {
					logWriter.println("Invalid Desmond Trajectory at: " + dirLoc);
					cell.validate();
					hasErrors[0] = true;
					++rowNum;
					continue;
				} else {
					if (m_function.equals("DELETE")) {
						logWriter.println("Starting deleting ");
						// DELETE never produces an output cell.
						deleteTrajectory(cell);
						logWriter.println("Trajectory successfully deleted.");
					} else {
						logWriter.println("Copying trajectory to new location '" + m_newLocation + "'");
						File destLoc = new File(m_newLocation);
						if (!destLoc.exists()) {
							logWriter.println("Creating destination directory");
							// If the destination cannot be created, only this row is skipped and
							// the node ends with a warning.
							if (!destLoc.mkdirs()) {
								logWriter.println("Could not create new directory...skipping row.");
								hasErrors[0] = true;
								++rowNum;
								continue;
							}
						}
						String newName = "";
						File newCMS = null;
						if (m_useName) {
							m_newName = m_newName.trim();
							// A suffix is added only when the input table has more than one row.
							// With newName "run" and 3 rows, the copies become "run_1", "run_2"
							// and "run_3". Skipped rows still advance rowNum, so suffixes can have
							// gaps.
							newName = inData[0].size() > 1 ? m_newName + "_" + (rowNum + 1) : m_newName;
							// The output cell expects the renamed CMS file as newName +
							// "-out.cms". Without a new name it keeps the cell's own CMS file
							// name.
							newCMS = new File(destLoc, newName + "-out.cms");
						} else {
							newCMS = new File(destLoc, cell.getCMSFile());
						}
						// The copy runs before any delete, so a MOVE removes the source only after
						// copying has been attempted.
						copyTrajectory(cell, destLoc, newName);
						logWriter.println("Successfully copied trajectory.");
						if (m_createArchive) {
							// With an archive, no output cell is added for this row. The output
							// table therefore stays empty.
							createArchive(cell, destLoc, newName, logWriter);
						} else {
							allDataCells.add(MAEFileUtils.createDesmondTrajectoryInstance(newCMS.getAbsolutePath()));
						}
						// The archive lists the trajectory's files in the source directory, so a
						// MOVE deletes them only after it.
						if (m_function.equals("MOVE")) {
							logWriter.println("Deleting trajectory from old location.");
							deleteTrajectory(cell);
							logWriter.println("Trajectory successfully deleted.");
						}
					}
				}
			}
			++rowNum;
		}

		logWriter.println();
		logWriter.println("Finished.");
		} catch (UncheckedIOException e) {
			setStatus(Status.ERROR);
			throw e.getCause();
		} finally {
			logWriter.close();
		}

		// ---------------------------------------------------------------------------------------------------------------------------------
		// update our views some more
		// ---------------------------------------------------------------------------------------------------------------------------------

		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText,
				afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr,
				procs);

		// check for user cancel
		if (m_isCanceled) {
			// clear the temp readers
			MAEFileUtils.clearReaders(allTempReaders);

			// Ensure we cleanup the files and input streams
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
					execISout, execISerr);

			// Temporary files are removed only when the "delete.temp" preference is set.
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				logger.debug("checking to delete temporary files starting with 'TrajectoryManipulation_'");
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}

		// This contains the output KNIME tables that we will return

		boolean redoDataTableSpec[] = new boolean[1];

		BufferedDataTable[] outputBT = new BufferedDataTable[1];

		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; ++i) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		DataColumnSpecCreator dcsc = null;

		dcsc = new DataColumnSpecCreator("Desmond Trajectory", DesmondCell.TYPE);
		final DataColumnSpecCreator dcscCopy = dcsc;
		dataColumnSpecCreators[0].add(dcsc);

		BufferedDataContainer bdc[] = new BufferedDataContainer[1];
		DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];

		// helper function to initialize the BDC's and dataColumnSpecs array
		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		// only copied or moved trajectories without an archive are output
		if (!m_function.equals("DELETE") && !m_createArchive) {
			for (int c = 0; c < allDataCells.size(); ++c) {
				// Keys count output cells, not input rows, so they run "Row0", "Row1"… without
				// gaps.
				RowKey rk = new RowKey("Row" + c);

				DataCell dc = allDataCells.get(c);

				DataRow row = new DefaultRow(rk, new DataCell[] { dc });

				bdc[0].addRowToTable(row);
			}
		}

		// helper function to populate the output tables
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
				exec);
		// clear all readers
		MAEFileUtils.clearReaders(allTempReaders);

		// Ensure we cleanup the files and input streams
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout,
				execISerr);

		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// Row failures only raise a warning. The table of successful rows is still returned.
		if (hasErrors[0]) {
			setWarningMessage("Results of last execution has error(s)");
		}

		exec.setProgress(1.0, "Finished");

		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
		notifyViews(this);

		m_exec = null;
		// keep track of the time change
		this.m_endOfExecutionTime = System.currentTimeMillis();

		return outputBT;

	}

	protected void deleteTrajectory(DesmondValue trajCell) {
		File trajLoc = new File(trajCell.getDirectoryName());
		String basename = trajCell.getName();

		// Deletes every entry of the trajectory in its directory (see trajectoryFiles), files and
		// subdirectories alike. With name "md", both "md-out.cms" and "md_trj" match, but not the
		// files of a trajectory "md_2" beside it. A failed entry is printed and stops the delete
		// with an unchecked exception.
		Arrays.stream(trajLoc.listFiles(trajectoryFiles(trajLoc, basename))).forEach(file -> {
			try {
				SchrodFileUtils.deletePath(file, true);
			} catch (IOException e) {
				e.printStackTrace();
				throw new UncheckedIOException(e);
			}
		});
	}

	// The filter of the trajectory's entries: their names start with the trajectory name but not
	// with the longer name of another trajectory (another "-out.cms") in the same directory, e.g.
	// "md_2-out.cms" and "md_2_trj" belong to "md_2", not to "md". The directory is listed once.
	static FilenameFilter trajectoryFiles(File trajLoc, String basename) {
		Vector<String> longerNames = new Vector<String>();
		for (String cmsFile : trajLoc.list((dir, name) -> name.endsWith("-out.cms"))) {
			String otherName = cmsFile.substring(0, cmsFile.lastIndexOf("-out.cms"));
			if (otherName.length() > basename.length() && otherName.startsWith(basename)) {
				longerNames.add(otherName);
			}
		}
		return (dir, name) -> name.startsWith(basename) && longerNames.stream().noneMatch(name::startsWith);
	}

	protected void copyTrajectory(DesmondValue trajCell, File destLoc, String newName) {
		File srcLoc = new File(trajCell.getDirectoryName());
		String basename = trajCell.getName();

		// Copies every entry of the trajectory (see trajectoryFiles). A failed entry is printed
		// and stops the copy with an unchecked exception.
		Arrays.stream(srcLoc.listFiles(trajectoryFiles(srcLoc, basename))).forEach(file -> {
			// An empty newName keeps the original names. Otherwise every occurrence of the
			// trajectory name is replaced, e.g. with name "md" and newName "run", "md-out.cms"
			// becomes "run-out.cms".
			String destName = newName.isEmpty() ? file.getName() : file.getName().replace(basename, newName);
			File destPath = new File(destLoc, destName);
			try {
				SchrodFileUtils.copyPath(file, destPath);
			} catch (IOException e) {
				e.printStackTrace();
				throw new UncheckedIOException(e);
			}
		});
	}

	protected void createArchive(DesmondValue trajCell, File destLoc, String newName, PrintWriter logWriter)
			throws IOException {
		File trajLoc = new File(trajCell.getDirectoryName());
		String basename = trajCell.getName();
		// The archive takes the new name when one is given and the trajectory name otherwise, e.g.
		// "run.zip" or "md.zip".
		String archiveName = newName.isEmpty() ? basename : newName;
		File zipFile = new File(destLoc, archiveName + ".zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		logWriter.println(String.format("Creating archive '%s'.", zipFile.getAbsolutePath()));
		Arrays.stream(trajLoc.listFiles(trajectoryFiles(trajLoc, basename))).forEach(file -> {
			// This must give the same destination names that copyTrajectory produced, or the
			// copies are not found and not archived.
			String destName = newName.isEmpty() ? file.getName() : file.getName().replace(basename, newName);
			File destPath = new File(destLoc, destName);
			try {
				// The archive is built from the copies already placed in destLoc, not from the
				// source directory, so copyTrajectory must run first. The source files, which
				// give the names, are deleted for MOVE only after the archive is made.
				if (destPath.isFile()) {
					SchrodFileUtils.zipFile(destPath, zos, destLoc.getAbsolutePath());
				} else if (destPath.isDirectory()) {
					SchrodFileUtils.zipDirectory(destPath, zos, destLoc.getAbsolutePath());
				}
				// Each copy is removed once it is zipped, so only the .zip stays in destLoc for
				// this trajectory.
				SchrodFileUtils.deletePath(destPath, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		zos.close();
		if (zipFile.exists()) {
			logWriter.println("Sucessfully created archive");
		} else {
			logWriter.println("Archive was not created.");
		}
	}

	protected void reset() {
	}

	/**
	 * this function should check incoming data and return the appropriate output
	 * spec
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		Vector<String> invalidSettingsStrings = new Vector<String>();

		String m_outColName = "Desmond Trajectory";

		// inSpecs[0] is the dataTableSpec of the first input port
		if (inSpecs != null && inSpecs[0] != null) {
			// A saved column name that is absent from the new input is dropped so that a
			// trajectory column can be picked again.
			if (m_columnName != null) {
				if (inSpecs[0].getColumnSpec(m_columnName) == null) {
					// not found in the spec
					m_columnName = null;
				}
			}
		}

		// pick the first trajectory column if none is selected
		if (m_columnName == null || m_columnName.trim().length() == 0) {
			// The first column compatible with DesmondValue is used.
			for (int i = 0; i < inSpecs[0].getNumColumns(); ++i) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(DesmondValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}

		}
		// Fails when no compatible trajectory column is found or the chosen one has the wrong
		// type.
		if ((m_columnName == null || m_columnName.trim().length() == 0) || inSpecs == null || inSpecs[0] == null
				|| inSpecs[0].getColumnSpec(m_columnName) == null
				|| !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(DesmondValue.class)) {
			invalidSettingsStrings.add("Input needs to be correct type:Trajectory");
		}

		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; ++i) {
			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
		}

		DataColumnSpecCreator dcsc = null;

		if (inSpecs.length == 0) {

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Desmond Trajectory", DesmondCell.TYPE));
		} else {

			dcsc = new DataColumnSpecCreator("Desmond Trajectory", DesmondCell.TYPE);
			dataColumnSpecCreators[0].add(dcsc);
		}

		// if at this point we couldn't find the column return an invalid exception
		if (!invalidSettingsStrings.isEmpty()) {
			// Multiple problems are joined with " and " into one message.
			String invString = "";
			for (Enumeration<String> en = invalidSettingsStrings.elements(); en.hasMoreElements();) {
				String iS = en.nextElement();
				if (en.hasMoreElements()) {
					// not last
					invString = invString + iS + " and ";
				} else {
					// last
					invString = invString + iS;
				}
			}
			throw new InvalidSettingsException(invString);
		}

		DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < 1; ++i) {
			if (dataColumnSpecCreators[i].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				for (Enumeration<DataColumnSpecCreator> en = dataColumnSpecCreators[i].elements(); en
						.hasMoreElements();) {
					dcsc = en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					++j;
				}

				dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
			}
		}

		return dts;
	}

	/**
	 * this function should save the node settings
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addBoolean(CFG_COPY_TRAJECTORY, m_copyTrajectory);
		settings.addBoolean(CFG_MOVE_TRAJECTORY, m_moveTrajectory);
		settings.addBoolean(CFG_DELETE_TRAJECTORY, m_deleteTrajectory);
		settings.addString(CFG_NEW_LOCATION, m_newLocation);
		settings.addString(CFG_NEW_NAME, m_newName);
		settings.addBoolean(CFG_CREATE_ARCHIVE, m_createArchive);

		// The plugin version is stored so that loading can log when a node came from a different
		// version.
		settings.addString("draralin_plugin_version",
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * this function should load the node settings
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// load the version number, log if we are loading a node from a different
		// version
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
			// eat exception
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			// An empty or absent version marks a node saved before the version key existed. It is
			// only logged.
			if ((loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)) {
				// plugin versions before 10036 do not set the version number
				logger.info("Loading node created before Draralin nodes v10036, " + "current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Loading node created in previous version='" + loadedVersionString + "' " + "current version='"
						+ currentVersionString + "'");
			}
		} catch (Exception e) {
			// eat exception
		}

		// input column name
		try {
			// The column name, new name and archive flag are optional and keep their current
			// values when absent. The action flags and location are required and throw.
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {
			// eat exception
		}

		m_copyTrajectory = settings.getBoolean(CFG_COPY_TRAJECTORY);
		m_moveTrajectory = settings.getBoolean(CFG_MOVE_TRAJECTORY);
		m_deleteTrajectory = settings.getBoolean(CFG_DELETE_TRAJECTORY);
		m_newLocation = settings.getString(CFG_NEW_LOCATION);

		try {
			m_newName = settings.getString(CFG_NEW_NAME);
		} catch (Exception e) {
			// eat exception
		}

		try {
			m_createArchive = settings.getBoolean(CFG_CREATE_ARCHIVE);
		} catch (Exception e) {
			// eat exception
		}

		// load the contents of the view and the node status into the model
		try {
			// View text and status are optional. The first missing key stops loading of the rest,
			// leaving the current values.
			for (int viewNum = 0; viewNum < 1; ++viewNum) {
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
			// the view text or status is not in the settings, keep what we have
		}
	}

	/**
	 * this function should ensure that all settings are OK
	 */
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// load the version number, log if we are loading a node from a different
		// version
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
			// eat exception
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if ((loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)) {
				// plugin versions before 10036 do not set the version number
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='" + loadedVersionString + "' "
						+ "current version='" + currentVersionString + "'");
			}
		} catch (Exception e) {
			// eat exception
		}

		// input column name
		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {
			// eat exception
		}

		// These reads mirror the required keys in loadValidatedSettingsFrom, so an invalid
		// configuration is rejected before loading.
		settings.getBoolean(CFG_COPY_TRAJECTORY);
		settings.getBoolean(CFG_MOVE_TRAJECTORY);
		settings.getBoolean(CFG_DELETE_TRAJECTORY);
		settings.getString(CFG_NEW_LOCATION);

		try {
			settings.getString(CFG_NEW_NAME);
		} catch (Exception e) {
			// eat exception
		}

		try {
			settings.getBoolean(CFG_CREATE_ARCHIVE);
		} catch (Exception e) {
			// eat exception
		}

	}

	/**
	 * Loads the node status and view text from the internal data.
	 */
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		try {
			File f = new File(nodeInternDir, "internalData.xml");
			// Without the file, the status and view text stay as they are.
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				// The status keys are required. If one is missing, the whole load fails as an
				// IOException.
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				// load the contents of the view into an array in the model
				for (int viewNum = 0; viewNum < 1; ++viewNum) {
					// A missing view key keeps the values loaded so far for that view.
					try {
						Config subConfig = config.getConfig("view_" + viewNum);
						viewText[viewNum] = subConfig.getString("view");
						beforeViewText[viewNum] = subConfig.getString("bview");
						afterViewText[viewNum] = subConfig.getString("aview");
						viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
					} catch (Exception e) {
						// eat the exception, keeping the values loaded so far
					}
				}
			}
		} catch (InvalidSettingsException e) {
			// InvalidSettingsException is wrapped to fit the IOException signature, and the cause
			// is kept.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}

	}

	/**
	 * Saves the node status and view text to the internal data.
	 */
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {

		// save the status
		Config config = new NodeSettings("TrajectoryManipulation_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < 1; ++viewNum) {
			Config subConfig = config.addConfig("view_" + viewNum);

			// strip form feeds from the view text before saving
			if (viewText[viewNum] != null) {
				// Form feeds are removed from the stored view text as well as from the saved copy.
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
				subConfig.addString("view", viewText[viewNum]);
			} else {
				// Null texts are saved as empty so that loadInternals finds every key.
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

		Config settings = config;

		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);

	}

}
