/*
 * Reads SD files chosen in the dialog into a one-column table of Sdf cells, one row per parsed
 * entry. execute checks the license and temp directory first. It then starts a watcher thread that
 * shares volatile flags with the file loop: the thread polls for cancellation and logs any output
 * of m_convertProc, and the loop checks m_isCanceled before each file. Each file is opened as gzip
 * or plain text and handed to MAEFileUtils with its per-file options. Settings go through
 * readSettingsFromConfiguration, which only validates for validateSettings and installs them for
 * loadValidatedSettingsFrom.
 */
package com.draralin.knime.node.sdreader;

import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.chem.types.SdfCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.util.StringHistory;

/**
 * Node model of the "SDFileReader" node. A dialog is used to specify filenames
 * from which files are read and their content appended to the output table.
 */
public class SDFileReaderNodeModel extends NodeModel {

	/** config history: filename. */
	public static final String FILEREADER_HISTORY_ID = "SDFileReaderfile";

	/** key to store whether to load into one cell. */
	public static final String CFG_LOAD_INTO_ONE_CELL = "load_into_one_cell";

	/**
	 * Key under which m_loadEachIntoOneCell is stored next to CFG_LOAD_INTO_ONE_CELL.
	 */
	public static final String CFG_LOAD_EACH_INTO_ONE_CELL = "load_each_into_one_cell";

	/**
	 * Both flags are written by saveSettingsTo and read back by loadValidatedSettingsFrom; a
	 * config lacking either key fails validateSettings.
	 */
	boolean m_loadIntoOneCell = false;

	boolean m_loadEachIntoOneCell = false;

	private static final NodeLogger logger = NodeLogger.getLogger(SDFileReaderNodeModel.class);

	/**
	 * Stays null until settings are loaded; configure treats null as no files and rejects it,
	 * while execute dereferences it directly.
	 */
	private SDFileReaderNodeSettings m_frSettings;

	/**
	 * Constructor for the node model.
	 */
	public SDFileReaderNodeModel() {

		// Zero input ports and one output port.
		super(0, 1);
		m_frSettings = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {

	}

	/**
	 * Written by execute and read by the watcher thread; volatile so the watcher sees the stop
	 * request without other synchronization.
	 */
	volatile boolean m_cancelCheckThreadStop = false;

	/**
	 * Set by the watcher whenever it ends, including on a normal stop request, so it only signals
	 * cancellation while the file loop is still running.
	 */
	volatile boolean m_isCanceled = false;

	Thread m_cancelCheckThread = null;

	/**
	 * Destroyed and cleared by the watcher when it ends.
	 */
	Process m_convertProc = null;

	/**
	 * Polled by the watcher and set to null after a read error so polling stops.
	 */
	BufferedInputStream stderr = null;

	BufferedInputStream stdout = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] data, final ExecutionContext execH) throws Exception {
		// Look for a License
		if (!DraralinUIPlugin.getHasLicense()) {
			// The license check comes before any file or thread is touched, so an unlicensed run
			// leaves nothing to clean up.
			logger.error("License is not correctly set");
			throw new Exception("License is not correctly set");
		}
		// check for a temporary directory
		String tmpDirStr = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		// The temp directory comes from the plugin preferences and must already exist as a
		// directory.
		File tmpDir = new File(tmpDirStr);
		if (!tmpDir.exists() || !tmpDir.isDirectory()) {
			throw new Exception("Temporary Directory '" + tmpDirStr
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		// Need list so that we can delete later
		Vector<File> allTempFiles = new Vector<File>();
		final ExecutionContext exec = execH;

		execH.setProgress(0.01, "Starting to parse input...");
		// create master cancel thread
		final ExecutionContext m_exec = exec;
		// The shared fields are reset here because one model instance can execute several times
		// and the previous run leaves them set.
		stderr = null;
		stdout = null;
		m_cancelCheckThreadStop = false;
		m_isCanceled = false;
		// Loops about every 10 ms. It polls checkCanceled and drains stderr and stdout into the
		// debug log. It ends on a stop request, an interrupt or a cancellation, and then marks the
		// run canceled and destroys the process.
		m_cancelCheckThread = new Thread() {
			@Override
			public void run() {
				boolean isCan = false;
				while (isCan == false) {
					try {
						if (m_cancelCheckThreadStop) {
							isCan = true;
						} else {
							if (m_exec != null)
								m_exec.checkCanceled(); // may throw Exceptions
							// check std err
							if (stderr != null) {
								try {
									while (stderr.available() > 0) {
										byte b[] = new byte[stderr.available()];
										stderr.read(b);
										// StringTokenizer treats each character of the separator
										// as a delimiter, so with "\r\n" both characters split the
										// text and empty lines are dropped.
										StringTokenizer st = new StringTokenizer(new String(b), System.getProperty("line.separator"));
										while (st.hasMoreElements()) {
											logger.debug("STDERR: " + st.nextToken());
										}
									}
								} catch (IOException ioe) {
									stderr = null;
									ioe.printStackTrace();
								}
							}
							// check std out
							if (stdout != null) {
								try {
									while (stdout.available() > 0) {
										byte b[] = new byte[stdout.available()];
										stdout.read(b);
										StringTokenizer st = new StringTokenizer(new String(b), System.getProperty("line.separator"));
										while (st.hasMoreElements()) {
											logger.debug("STDOUT: " + st.nextToken());
										}
									}
								} catch (IOException ioe) {
									stdout = null;
									ioe.printStackTrace();
								}
							}
							Thread.sleep(10);
						}
					} catch (InterruptedException ie) {
						isCan = true;
					} catch (CanceledExecutionException cee) {
						isCan = true;
					}
					// isCan also becomes true on a stop request, so the process is destroyed on a
					// normal finish too.
					if (isCan) {
						m_isCanceled = true;
						if (m_convertProc != null) {
							m_convertProc.destroy();
							m_convertProc = null;
						}
					}
				}
			}
		};
		m_cancelCheckThread.start();

		// Get the inputFileName out of the settings that were set in the dialog
		String[] inFileNames = m_frSettings.getDataFileLocations();
		String absInFileName = "";
		String outFiles[] = new String[inFileNames.length];
		// Set per file from a case-insensitive ".gz" suffix, so both "a.sdf.gz" and "A.SDF.GZ" are
		// read through the gzip stream.
		boolean useZipInput[] = new boolean[inFileNames.length];
		int numberOfLigandsRead = 0;

		DataColumnSpecCreator dcsc = new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class));

		DataColumnSpec newCol = dcsc.createSpec();
		DataColumnSpec[] newCols = { newCol };
		BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(newCols));
		// A limit of 0 keeps the container from collecting possible values for the column domain.
		c.setMaxPossibleValues(0);
		// Counts across all files so row keys stay unique: 3 entries from the first file give Row0
		// to Row2, and the second file starts at Row3.
		int rowNum = 0;
		try {
		for (int inFileNum = 0; inFileNum < inFileNames.length; inFileNum++) {
			String inFileName = inFileNames[inFileNum].toString();
			// cancelled?
			if (m_isCanceled) {
				break;
			}
			BufferedReader br = null;
			long sizeOfInputFile = -1;
			ByteCountingStream bcs = null;
			// Open the input file
			try {
				// if it ends with .gz, then use the gzip
				// input stream
				if (inFileName.toLowerCase().endsWith(".gz")) {
					useZipInput[inFileNum] = true;
				}
				if (useZipInput[inFileNum]) {
					File f = new File(inFileName);
					// For gzip input this is the compressed size on disk; it is passed to the
					// parser together with the counting stream.
					sizeOfInputFile = f.length();
					FileInputStream in = new FileInputStream(f);
					// If the gzip stream cannot be built, for example on a bad header, the file
					// stream is closed before the exception is rethrown.
					try {
						br = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(bcs = new ByteCountingStream(
								in))));
					} catch (IOException gzex) {
						in.close();
						throw gzex;
					}
				} else {
					File f = new File(inFileName);
					br = new BufferedReader(new FileReader(f));
					sizeOfInputFile = f.length();
				}
			} catch (Exception ex) {
				// Any failure to open a file aborts the whole run as a settings error, after
				// progress is set to complete.
				exec.setProgress(1.0, "Error parsing input");
				throw new InvalidSettingsException("ERROR: SDFileReader: No output with parameters given");
			}
			Iterator<String> allSDs = null;
			// Parse the buffered reader for the SD entries
			allSDs = MAEFileUtils.parseBufferReaderForSDIteratorWithSize(exec, bcs, br, m_frSettings.m_importAllStructures[inFileNum],
					m_frSettings.m_importToEnd[inFileNum], m_frSettings.m_startLigand[inFileNum], m_frSettings.m_totalLigand[inFileNum], sizeOfInputFile,
					inFileNum, inFileNames.length);
			// An empty iterator only logs a warning and skips that file; cancellation is checked
			// once before its rows are added.
			if (allSDs.hasNext()) {
				if (m_isCanceled) {
					br.close();
					break;
				}
				while (allSDs.hasNext()) {
					// Each parsed entry becomes one row holding a single Sdf cell built by
					// MAEFileUtils.
					RowKey rk = new RowKey("Row" + rowNum);
					rowNum++;
					String ctString = allSDs.next();
					DataCell dc[] = { MAEFileUtils.createSdfInstance(ctString) };
					DataRow row = new DefaultRow(rk, dc);
					c.addRowToTable(row);
				}
			} else {
				logger.warn("SDFileReader: specified file '" + inFileName + "' is empty and will be ignored.");
			}
			br.close();
		}
		} finally {
			// Stops the watcher also when reading fails.
			m_cancelCheckThreadStop = true;
		}
		// The container must be closed before getTable is called below.
		c.close();

		// With delete.temp set, each recorded temp file is removed, along with every file in the
		// temp directory whose name starts with that file's name without its extension plus
		// "_bad". For example, "job1.sdf" also removes "job1_bad.sdf".
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			Iterator<File> itf = allTempFiles.iterator();
			while (itf.hasNext()) {
				File f = itf.next();
				f.delete();
				String prefix = f.getName().substring(0, f.getName().lastIndexOf("."));
				String fileNameList[] = tmpDir.list();
				for (int i = 0; i < fileNameList.length; i++) {
					if (fileNameList[i].startsWith(prefix + "_bad")) {
						logger.debug("deleting temporary file '" + tmpDirStr + System.getProperty("file.separator") + fileNameList[i] + "'");
						new File(tmpDirStr + System.getProperty("file.separator") + fileNameList[i]).delete();
					}
				}
			}
			// clear all found files
			allTempFiles.clear();
		}
		// kill cancel check thread
		if (m_cancelCheckThread != null && m_cancelCheckThread.isAlive()) {
			// join waits for the watcher to exit, so the leftover output below is not read by two
			// threads at once.
			m_cancelCheckThreadStop = true;
			try {
				m_cancelCheckThread.join();
			} catch (Exception e) {
			}
			// check std err
			if (stderr != null) {
				try {
					while (stderr.available() > 0) {
						byte b[] = new byte[stderr.available()];
						StringTokenizer st = new StringTokenizer(new String(b), System.getProperty("line.separator"));
						while (st.hasMoreElements()) {
							logger.debug("STDERR: " + st.nextToken());
						}
					}
				} catch (IOException ioe) {
					stderr = null;
				}
				stderr = null;
			}
			// check std out
			if (stdout != null) {
				try {
					while (stdout.available() > 0) {
						byte b[] = new byte[stdout.available()];
						StringTokenizer st = new StringTokenizer(new String(b), System.getProperty("line.separator"));
						while (st.hasMoreElements()) {
							logger.debug("STDOUT: " + st.nextToken());
						}
					}
				} catch (IOException ioe) {
					stdout = null;
				}
				stderr = null;
			}
		}
		exec.setProgress(1.0, "Finished");
		// return the results;
		notifyViews(this);
		newCol = dcsc.createSpec();
		newCols = new DataColumnSpec[] { newCol };
		// The table comes from the container closed above and is the node's only output.
		BufferedDataTable cacheTable = c.getTable();
		return new BufferedDataTable[] { cacheTable };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

		/*
		 * Check to see if all the files exist
		 */
		String[] inFileNames = null;
		// Collects the locations without assuming m_frSettings or its array exists, so a node that
		// was never set up ends with an empty list.
		Vector<String> inFileNamesVect = new Vector<String>();
		if (m_frSettings != null) {
			if (m_frSettings.getDataFileLocations() != null) {
				for (int i = 0; i < m_frSettings.getDataFileLocations().length; i++) {
					inFileNamesVect.add(m_frSettings.getDataFileLocations()[i].toString());
				}
			}
		}
		inFileNames = inFileNamesVect.toArray(new String[0]);

		if (inFileNames.length == 0) {
			// No configured file means the node is not set up, so it stays unexecutable.
			throw new InvalidSettingsException("SDFileReader: needs to be setup");
		}

		// Each location must exist as a local path at configure time; any exception during the
		// check gives the same message.
		for (int i = 0; i < inFileNames.length; i++) {
			try {
				File file = new File(inFileNames[i]);
				if (!file.exists()) {
					throw new InvalidSettingsException("SDFileReader: file '" + inFileNames[i] + "' no longer found");
				}
			} catch (Exception ex) {
				throw new InvalidSettingsException("SDFileReader: file '" + inFileNames[i] + "' no longer found");
			}
		}

		// This must match the single "Sdf" column that execute creates, or the output would differ
		// from the configured spec.
		DataTableSpec dts = new DataTableSpec(new String[] { "Sdf" }, new DataType[] { DataType.getType(SdfCell.class) });

		DataTableSpec[] outSpecs = { dts };

		return outSpecs;
	}

	/**
	 * Building SDFileReaderNodeSettings is itself the validation. In validate-only mode the result
	 * is discarded; otherwise it replaces m_frSettings and each location is added to the shared
	 * file history.
	 */
	private void readSettingsFromConfiguration(final NodeSettingsRO settings, final boolean validateOnly) throws InvalidSettingsException {
		if (settings == null) {
			throw new NullPointerException("Can't read filereader node settings from null config object");
		}
		SDFileReaderNodeSettings newSettings = new SDFileReaderNodeSettings(settings);
		if (validateOnly) {
			return;
		}
		m_frSettings = newSettings;
		StringHistory h = StringHistory.getInstance(FILEREADER_HISTORY_ID);
		if (m_frSettings.getDataFileLocations() != null) {
			for (int i = 0; i < m_frSettings.getDataFileLocations().length; i++) {
				h.add(m_frSettings.getDataFileLocations()[i].toString());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// getBoolean without a default throws on a missing key; validateSettings has already
		// checked both keys.
		m_loadEachIntoOneCell = settings.getBoolean(CFG_LOAD_EACH_INTO_ONE_CELL);
		m_loadIntoOneCell = settings.getBoolean(CFG_LOAD_INTO_ONE_CELL);
		readSettingsFromConfiguration(settings, false);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		if (settings == null) {
			throw new NullPointerException("Can't write filereader node settings into null config object.");
		}
		settings.addBoolean(CFG_LOAD_INTO_ONE_CELL, m_loadIntoOneCell);
		settings.addBoolean(CFG_LOAD_EACH_INTO_ONE_CELL, m_loadEachIntoOneCell);
		// Before any settings are loaded, a default-constructed settings object is saved instead.
		SDFileReaderNodeSettings s = m_frSettings;
		if (s == null) {
			s = new SDFileReaderNodeSettings();
		}
		s.saveToConfiguration(settings);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Both flags are read only so that a missing key fails validation here.
		settings.getBoolean(CFG_LOAD_INTO_ONE_CELL);
		settings.getBoolean(CFG_LOAD_EACH_INTO_ONE_CELL);
		readSettingsFromConfiguration(settings, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// On load, files that have gone missing only raise a warning; nothing is read from
		// nodeInternDir.
		if (m_frSettings == null) {
			return;
		}
		String[] locations = m_frSettings.getDataFileLocations();
		if (locations == null) {
			return;
		}
		for (int i = 0; i < locations.length; i++) {
			File f = new File(locations[i]);
			if (!f.exists()) {
				this.setWarningMessage("The file '" + locations[i] + "' can't be accessed anymore!");
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// nothing to save.
	}

	/**
	 * Add entry to the file history.
	 * 
	 * @param fileName
	 *            entry to add
	 */
	public static void addToFileHistory(final String fileName) {
		// Uses the same history id that readSettingsFromConfiguration fills, so the dialog sees
		// both sources.
		StringHistory.getInstance(FILEREADER_HISTORY_ID).add(fileName);
	}

	/**
	 * Obtain the file history.
	 * 
	 * @return the history as string array
	 */
	public static String[] getFileHistory() {
		return StringHistory.getInstance(FILEREADER_HISTORY_ID).getHistory();
	}

}
