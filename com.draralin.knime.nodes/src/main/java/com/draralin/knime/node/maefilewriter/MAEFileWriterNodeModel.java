package com.draralin.knime.node.maefilewriter;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.StructureConverter;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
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
import org.knime.core.node.config.ConfigRO;
import org.knime.core.util.FileUtil;
import org.knime.core.util.Pair;
import org.knime.core.util.ThreadUtils;

/**
 * Implementation of NodeModel for outputting ".mol2", ".mae", ".pdb" files using structconvert.
 */
public class MAEFileWriterNodeModel extends SchroNodeModel {
	/**
	 * Points to this model. The anonymous thread classes in execute pass it where "this" would
	 * mean the thread.
	 */
	MAEFileWriterNodeModel thisObj = null;

	static String nodeName = "MAEFileWriter";
	static final String[] m_allowedInputTypes = new String[] { "Maestro" };
	static final String[] m_allowedOutputFileColumnTypes = new String[] { "String" };

	/**
	 * Current time as hour:minute:second month.day.year. Falls back to the locale's short date and
	 * long time format if the pattern fails.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
		}
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(
				Calendar.getInstance().getTime());
	}

	// used to keep track of the current launched processes and streams.
	Process[] procs = new Process[1];

	// if true that means that the executable builds its own shell and needs to be run with "cmd /c" to run in Windows.
	boolean[] useWinRun = new boolean[1];

	boolean[] useWinSh = new boolean[1];

	boolean[] useWinNothing = new boolean[1];

	// boolean that says that the viewer can read data from the stream.
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	// does the textStream.output index 0 come from executables exec results.0 where it an integer that gives reflects to
	// the view index, but should be ignored if its -1
	int[] viewStreamFromExec;

	// for each textStream, a list of output indexes to use for its Out and Err streams (first index will be the same
	// as its index to viewStreamFromExec[])
	int[] addToViewStreamFromExec;

	// does the textStream.output index 0 come from exectuables output.0 where it an integer that gives reflects to the
	// view index,but should be ignored if its -1
	int[] viewStream;

	// for each textStream.output index has a list of output text streams to use (first index will be the same
	// as its index to viewStream[])
	int[] addToViewStream;

	// links viewstreamindex to listViews Index
	int[] addToViewStreamViewNumber;

	// if view.output index 0 is the text stream
	boolean[] viewIsStream;

	// for each textStream.output indexed has a list of boolean telling whether or not its a text stream
	boolean[] addToViewIsStream;

	// non text streams stuff in the views.
	File[] viewFiles;

	// for text stream results.out.#' that has a list of boolean telling whether or not its a text stream
	File[] addToViewFiles;

	// the name of the selected column of molecules.
	String m_columnName;
	String m_fn_columnName;

	/**
	 * This is will overwrite the Clear Button in SchroNodeModel. Important to synchronize with the threads, since they
	 * are executed asynchronously.
	 * 
	 * @param procNum the index of the process being run.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);

		// The views are notified only when the helper returns true.
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * This is will overwrite the Reload Button in SchroNodeModel. Important to synchronize with the threads, since they
	 * are executed asynchronously.
	 * 
	 * @param procNum the index to the process to reload.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout,
				execISerr, procs, procNum);
	}

	//
	// Settings of the node
	//

	static String CFG_OUTPUT_FILE = "output_file";
	// the column holding the output file names
	String m_outputFile;
	String m_fn_outputFile;

	static String CFG_OUTPUT_FILE_NAME = "output_file_name";
	// the output file path or URL
	String m_outputFileName;

	static String CFG_OUTPUT_FROM_COLUMN = "output_from_column";
	boolean m_outputFromColumn;

	static String CFG_OUTPUT_IS_FILE = "output_is_file";
	boolean m_outputIsFile;

	static String CFG_WRITE_ALL = "write_all";
	boolean m_writeAll;

	static String CFG_TO_END = "write_to_end";
	boolean m_toEnd;

	static String CFG_START = "write_start";
	/**
	 * Kept as text and parsed only at execution. Start is 1-based and defaults to "1", as does the
	 * total.
	 */
	public String m_start;

	static String CFG_TOTAL = "write_total";
	public String m_total;

	static String CFG_WRITE_TO_MULTIPLE_FILES = "write_to_multiple_files";
	boolean m_writeToMultipleFiles;

	static String CFG_OVERWRITE_OK = "overwrite_ok";
	boolean m_overwriteOK;

	// static instance of logger for this class
	public static NodeLogger logger = NodeLogger.getLogger(MAEFileWriterNodeModel.class);

	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	public long m_endOfExecutionTime;

	/**
	 * Below are variables needed to keep track of the logging
	 */
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;

	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;

	public InputStream[] execISout;
	public InputStream[] execISerr;

	Thread[] m_thread;
	public Process[] m_procArr;

	/**
	 * The constructor
	 */
	protected MAEFileWriterNodeModel() {
		super(1, 0); // 1 input tables, 0 output tables. Here output tables is
		// set to zero because it is a file writer

		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = true;

		// One view and text-stream slot, index 0. The addTo arrays are zero-length, so every loop
		// over them does nothing.
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];

		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];

		viewFiles = new File[1];
		addToViewFiles = new File[0];

		// Initialize all of the instance variables used for the settings dialog
		m_columnName = "";
		m_fn_columnName = "";
		m_outputFile = "";
		m_fn_outputFile = "";
		m_outputFileName = "";
		m_outputFromColumn = false;
		m_outputIsFile = true;

		// Defaults write every row into one file and refuse to overwrite.
		m_writeAll = true;
		m_toEnd = true;
		m_start = "1";
		m_total = "1";
		m_writeToMultipleFiles = false;
		m_overwriteOK = false;

		viewShouldLogOnError = new boolean[1];
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0;
		for (int viewIndex = 0; viewIndex < 1; viewIndex++) {
			beforeViewText[viewIndex] = "";
			viewText[viewIndex] = "";
			afterViewText[viewIndex] = "";
			viewShouldLogOnError[viewIndex] = viewTextIsHTML[viewIndex] = false;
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
		// Set last, once every array the threads use exists.
		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		HashMap<String, String>[] smilesColToMolCol = new HashMap[1];
		for (int mapIndex = 0; mapIndex < 1; mapIndex++) {
			smilesColToMolCol[mapIndex] = new HashMap<String, String>();
		}

		final String newline = MAEFileUtils.newline;

		// remove all of the jobIds that are already started
		allJobIdsToWaitFor.removeAllElements();

		// keep track of the temporary files and readers created while running executables
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		// The temp directory comes from the plugin preference "temp.dir" and must be an existing
		// directory. Nothing is written before this check.
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);

		// check that it exists
		if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
			Exception invalidSettings = new Exception("Temporary Directory '" + tmpDirStrF
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
			throw invalidSettings;
		}

		for (int viewIndex = 0; viewIndex < 1; viewIndex++) {
			beforeViewText[viewIndex] = viewText[viewIndex] = afterViewText[viewIndex] = "";
			viewTextIsHTML[viewIndex] = false;
		}

		// The node refuses to run when DRARALIN is unset. The status goes to Error and the
		// views are told before the exception leaves.
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");

		if (draralinVarTMP == null) {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}

		// some constant variables used to call the executable
		final List<Pair<String, String>> inoutFiles = new ArrayList<Pair<String, String>>();
		final List<String> converterOptions = new ArrayList<String>();
		Vector<File> allFilesToCheck = new Vector<File>();

		// the index of the column name being used
		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		if (columnIndex < 0) {
			columnIndex = 0;
		}
		final int m_columnIndex = columnIndex;

		// the index to the output file name if outputting to a column.
		int outputFileIndex = -1;
		// The file-name column is looked up only in column mode; it too falls back to column 0
		// when not found.
		if (m_outputFromColumn) {
			outputFileIndex = inData[0].getDataTableSpec().findColumnIndex(m_outputFile);
			if (outputFileIndex < 0) {
				outputFileIndex = 0;
			}
		}
		final int m_outputFileIndex = outputFileIndex;

		// whether or not we have a file or a column as output

		if (m_outputIsFile) {
			URL outURL = SchrodFileUtils.stringToURL(m_outputFileName);
			// get the absolute path of the output file
			String resolvedOutFile = FileUtil.getFileFromURL(outURL).getAbsolutePath();

			File MAEOutFile = null;

			String MAEOutFileLC = resolvedOutFile.toLowerCase();

			if (!MAEOutFileLC.contains(".")) {
				logger.info("Filename specified '" + resolvedOutFile + "' does not contain a valid molecule file "
						+ "extension. Using '.mae' by default.");
				MAEOutFileLC = MAEOutFileLC + ".mae";
				resolvedOutFile = resolvedOutFile + ".mae";
			}

			// get extension of the out file.
			String ext = MAEOutFileLC.substring(MAEOutFileLC.lastIndexOf(".")).toLowerCase();

			// check if a .mae version needs to be created for the files
			boolean needToConvertOutput = false;

			// whether or not to use a gzip zip file.
			boolean useZipInput = false;

			try {
				// Plain .mae is written in place, and .maegz and .mae.gz are written in place
				// through GZIPOutputStream. Any other extension is first written to a temporary
				// .mae in the temp directory and then converted by structconvert.
				if (ext.equals(".mae")) {
					// don't need to create a temporary file if its the exact same extension
					MAEOutFile = new File(resolvedOutFile);
				} else if (MAEOutFileLC.endsWith(".maegz") || MAEOutFileLC.endsWith(".mae.gz")) {
					// don't need to create a temporary file if its the exact same extension including zip.
					MAEOutFile = new File(resolvedOutFile);
					// need to use zip files as either input or output
					useZipInput = true;
				} else {
					// needs to be converted to a mae file
					MAEOutFile = File.createTempFile("MAEWriter_out_", ".mae", tmpDirF);
					allTempFiles.add(MAEOutFile);
					needToConvertOutput = true;
				}
				// Missing parent directories of the final output are created. If mkdirs fails, the
				// node reports it as an invalid setting for that path.
				File parent_dir = new File(resolvedOutFile).getParentFile();
				if (parent_dir != null && !parent_dir.exists()) {
					boolean directory_created = parent_dir.mkdirs();

					if (!directory_created) {
						throw new Exception("Could not create the parent directories for path: '" + resolvedOutFile + "'.");
					}
					logger.info("Creating parent directories for the path: '" + resolvedOutFile + "'.");
				}
			} catch (Exception ex) {
				// Sets the error state, lets any running view-update thread finish, then notifies
				// the views once before throwing.
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";

				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}

				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw new InvalidSettingsException("File '" + resolvedOutFile + "' " + ex.getMessage());
			}

			// Open a FileWriter ready to write the MAE structures to the file
			java.io.OutputStreamWriter fw = null;
			String throwString = "";
			boolean shouldThrow = false;
			// Write the MAE strings to the temporary file for the structconvert binary
			try {
				if (ext.equals(".pdb") || m_writeToMultipleFiles) { // write out each structure to its own file
					String MAEOutFileBase = "";
					String Fext = ".mae";
					if (MAEOutFile.toString().toLowerCase().endsWith(".maegz")) {
						Fext = ".maegz";
					}
					if (MAEOutFile.toString().toLowerCase().endsWith(".mae.gz")) {
						// Seven is the length of ".mae.gz", so "/d/out.mae.gz" gives the base
						// "/d/out" rather than "/d/out.mae". Every other name is cut at its last
						// dot.
						MAEOutFileBase = MAEOutFile.toString().substring(0, MAEOutFile.toString().length() - 7);
						Fext = ".mae.gz";
					} else {
						MAEOutFileBase = MAEOutFile.toString().substring(0, MAEOutFile.toString().lastIndexOf("."));
					}
					int cnt = 1;
					long numRows = inData[0].size();
					RowIterator ri = inData[0].iterator();
					if (!m_writeAll) {
						// m_start is 1-based. With m_toEnd the count runs from the start row to
						// the last row; for example, 10 rows and start 4 give 7 rows (rows 4 to
						// 10). Otherwise exactly m_total rows are taken. A non-numeric start or
						// total throws NumberFormatException, which the catch below reports as an
						// invalid setting.
						int startVal = Integer.valueOf(m_start);
						int totalVal = Integer.valueOf(m_total);

						if (m_toEnd) {
							numRows = numRows - startVal + 1;
						} else {
							numRows = totalVal;
						}
						// skip the rows before the start row.
						for (int skip = 1; skip < startVal; skip++) {
							ri.next();
						}
					}

					NumberFormat nf = NumberFormat.getInstance();
					// Zero-pads the file counter to the digit count of the row total,
					// floor(log10(n)) + 1. For example, 9 rows give out_1 to out_9, 10 rows give
					// out_01 to out_10, and 150 rows give out_001 to out_150, so the names sort in
					// row order.
					nf.setMinimumIntegerDigits((int) Math.log10(numRows) + 1);
					nf.setGroupingUsed(false);

					// A single row keeps the plain name with no _N suffix; only two or more rows
					// get numbered names.
					if (numRows > 1) {
						while (ri.hasNext() && cnt <= numRows) {
							String fn = MAEOutFileBase + "_" + nf.format(cnt) + Fext;
							if (needToConvertOutput) {
								allTempFiles.add(new File(fn));
							}

							// Only final files are checked for existence. Temporary per-structure
							// .mae files are written without asking, since their base comes from a
							// freshly created temporary file.
							boolean fexists = new File(fn).exists();
							if (!needToConvertOutput && new File(fn).exists()) {
								if (m_overwriteOK) {
									new File(fn).delete();
								} else {
									shouldThrow = true;
									throwString = "File '" + fn.toString() + "' exists, cannot overwrite";
									throw new Exception(throwString);
								}
							}

							if (needToConvertOutput) {
								logger.info("writing temporary file '" + fn + "'");
							} else {
								String writingStr = "writing";
								// fexists is taken before the delete, so a file removed for
								// overwriting is still logged as "overwriting".
								if (fexists || new File(fn).exists()) {
									writingStr = "overwriting";
								}

								logger.info(writingStr + " file '" + fn + "'");
							}
							if (useZipInput) {
								fw = new java.io.OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fn)));
							} else {
								fw = new FileWriter(fn);
							}
							// Every output file, whether it holds one structure or all of them,
							// gets this version block once at its top, ahead of the cell text.
							fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0"
									+ newline + "}" + newline + newline);

							DataRow dr = ri.next();
							DataCell cell = dr.getCell(m_columnIndex);
							// A missing cell still produces a file holding only the header and
							// still advances the counter, so numbering keeps matching the row's
							// position in the range.
							if (!cell.isMissing()) {
								fw.write(cell.toString() + newline);
							} // else write out nothing
							cnt++;
							fw.close();
						}
					} else {

						// only one molecule but user wants it to be a .pdb
						while (ri.hasNext() && cnt <= numRows) {
							String fn = MAEOutFileBase + Fext;
							if (needToConvertOutput) {
								allTempFiles.add(new File(fn));
							}
							boolean fexists = new File(fn).exists();
							if (!needToConvertOutput && new File(fn).exists()) {
								if (m_overwriteOK) {
									new File(fn).delete();
								} else {
									shouldThrow = true;
									throwString = "File '" + fn.toString() + "' exists, cannot overwrite";
									throw new Exception(throwString);
								}
							}
							if (needToConvertOutput) {
								logger.info("writing temporary file '" + fn + "'");
							} else {
								String writingStr = "writing";
								if (fexists || new File(fn).exists()) {
									writingStr = "overwriting";
								}

								logger.info(writingStr + " file '" + fn + "'");
							}
							if (useZipInput) {
								fw = new java.io.OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fn)));
							} else {
								fw = new FileWriter(fn);
							}
							fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0"
									+ newline + "}" + newline + newline);
							DataRow dr = ri.next();
							DataCell cell = dr.getCell(m_columnIndex);
							if (!cell.isMissing()) {
								fw.write(cell.toString() + newline);
							} // else write out nothing
							cnt++;
							fw.close();
						}
					}
				} else { // Put everything in one file
					// configure checked the name as typed; a name given '.mae' above is checked here
					if (!needToConvertOutput && MAEOutFile.exists() && !m_overwriteOK) {
						shouldThrow = true;
						throwString = "File '" + MAEOutFile.toString() + "' exists, cannot overwrite";
						throw new Exception(throwString);
					}
					if (needToConvertOutput) {
						logger.info("writing temporary file '" + MAEOutFile + "'");
					} else {
						String writingStr = "writing";
						if (MAEOutFile.exists()) {
							writingStr = "overwriting";
						}

						logger.info(writingStr + " file '" + MAEOutFile + "'");
					}

					if (useZipInput) {
						fw = new java.io.OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(MAEOutFile)));
					} else {
						fw = new FileWriter(MAEOutFile);
					}
					fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0" + newline + "}"
							+ newline + newline);

					RowIterator ri = inData[0].iterator();
					long numRows = inData[0].size();

					if (!m_writeAll) {
						int startVal = Integer.valueOf(m_start);
						int totalVal = Integer.valueOf(m_total);

						if (m_toEnd) {
							numRows = numRows - startVal + 1;
						} else {
							numRows = totalVal;
						}

						// skip the rows before the start row.
						for (int skip = 1; skip < startVal; skip++) {
							ri.next();
						}
					}

					int cnt = 0;
					// Starts at 0 with a strict bound, which yields the same numRows rows as the
					// numbered loop that starts at 1 with <=.
					while (ri.hasNext() && cnt < numRows) {
						DataRow dr = ri.next();
						DataCell cell = dr.getCell(m_columnIndex);
						if (!cell.isMissing()) {
							fw.write(cell.toString() + newline);
						} // else write out nothing
						cnt++;
					}

					fw.close();

				}
			} catch (Exception ex) {
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";

				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}

				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				// An overwrite refusal keeps its own message; any other failure is reported with
				// the output path.
				if (shouldThrow) {
					throw new InvalidSettingsException(throwString);
				} else {
					throw new InvalidSettingsException("File '" + resolvedOutFile + "' " + ex.getMessage());
				}
			}

			// .pdb conversions pass -all_occ to structconvert. The option is added once and is
			// applied only to pairs whose output file is .pdb.
			if (needToConvertOutput) {
				if (ext.equals(".pdb")) {
					converterOptions.add("-all_occ");
				}
			}

			// setup the model file list for conversion to iterate through, or the non-model file for structconvert.

			if (needToConvertOutput) {
				// create the input of mae files.
				String MAEOutFileBase = MAEOutFile.toString().substring(0, MAEOutFile.toString().lastIndexOf("."));
				// create the output files.
				String outFileBase = resolvedOutFile.substring(0, resolvedOutFile.lastIndexOf("."));
				long numRows = inData[0].size();
				if (!m_writeAll) {
					int startVal = Integer.valueOf(m_start);
					int totalVal = Integer.valueOf(m_total);

					if (m_toEnd) {
						numRows = numRows - startVal + 1;
					} else {
						numRows = totalVal;
					}
				}
				NumberFormat nf = NumberFormat.getInstance();
				// The row count and digit width must be computed exactly as in the writing loop
				// above. The temporary names rebuilt below have to match the files that loop
				// wrote, or structconvert gets inputs that do not exist.
				nf.setMinimumIntegerDigits((int) Math.log10(numRows) + 1);
				nf.setGroupingUsed(false);

				// determine if .pdb file i.e. if a single file but it writes multiple .pdb files (via multiple models)
				if (numRows > 1 && ((ext.equals(".pdb") && numRows > 1) || m_writeToMultipleFiles)) {
					for (int fileNumber = 1; fileNumber <= numRows; fileNumber++) {
						File outFile = new File(outFileBase + "_" + nf.format(fileNumber) + ext);
						boolean fexists = outFile.exists();
						if (outFile.exists()) {
							if (m_overwriteOK) {
								outFile.delete();
							} else {
								shouldThrow = true;
								throwString = "File '" + outFile.toString() + "' exists, cannot overwrite";
								throw new Exception(throwString);
							}
						}

						String fn = MAEOutFileBase + "_" + nf.format(fileNumber) + ".mae";

						String writingStr = "writing";
						if (fexists || outFile.exists()) {
							writingStr = "overwriting";
						}
						logger.info(writingStr + " file '" + outFile + "'");

						// Each pair is (temporary .mae input, final output). The execution thread
						// runs structconvert once per pair, in list order.
						inoutFiles.add(Pair.create(fn, outFile.getAbsolutePath()));
						// Only converted outputs are listed for the check after conversion. Files
						// written directly as .mae or gzip are not rechecked there.
						allFilesToCheck.add(outFile);
					}
				} else {
					File outFile = new File(resolvedOutFile);
					if (outFile.exists()) {
						if (m_overwriteOK) {
							outFile.delete();
						} else {
							shouldThrow = true;
							throwString = "File '" + outFile.toString() + "' exists, cannot overwrite";
							throw new Exception(throwString);
						}
					}

					inoutFiles.add(Pair.create(MAEOutFile.getAbsolutePath(), outFile.getAbsolutePath()));
					allFilesToCheck.add(outFile);
				}
			}
		} else if (m_outputFromColumn) { // if output is from a column
			// if writing out a .pdb files it is possible to have multiple files generated.
			boolean writeToMultipleFiles = false;
			int cnt = 0;
			long numRows = inData[0].size();
			RowIterator ri = inData[0].iterator();
			// Each row names its own output file in the file-name column. The loop ends when the
			// iterator does.
			while (ri.hasNext() && cnt <= numRows) {
				boolean isCan = false;

				// check for cancellation
				try {
					// Cancellation is polled once per row. On cancel, the state is set, the views
					// are notified and the node throws "Canceled".
					exec.checkCanceled();
				} catch (CanceledExecutionException cee) {
					isCan = true;
				}

				// the user has canceled this node or loop no future rows are going to be affected
				// by this cancel request. The current variables in this loop are no longer being used.
				if (isCan) {
					m_isRunning = false;
					m_status = "Canceled";
					m_isCanceled = true;

					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}

					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					beforeCanceledException();
					throw new Exception("Canceled");
				}

				DataRow dr = ri.next();
				DataCell cell = dr.getCell(m_columnIndex);
				// cnt counts every row read, including skipped ones. A row with a missing molecule
				// or a missing file name produces no output and no error.
				cnt++;
				if (cell.isMissing()) {
					// if molecule cell is missing there is nothing to write out
					continue;
				}

				if (dr.getCell(m_outputFileIndex).isMissing()) {
					// if the output file name is missing there is nowhere to write to
					continue;
				}

				MaestroValue mcell = (MaestroValue) cell;

				// Create or find the filenames for outputting the files.

				String outputFileName = dr.getCell(m_outputFileIndex).toString();
				URL outURL = SchrodFileUtils.stringToURL(outputFileName);
				String resolvedOutFile = FileUtil.getFileFromURL(outURL).getAbsolutePath();

				// set the full filename to directory + filename
				if (!resolvedOutFile.contains(File.separator)) {
					logger.warn("No directory specified for output file '" + resolvedOutFile
							+ "' using the temporary directory '" + tmpDirStrF + "'");
					resolvedOutFile = tmpDirStrF + MAEFileUtils.separator + resolvedOutFile;
				}

				// check that the ".mae" extension added if no extension is set.
				File MAEOutFile = null;

				String MAEOutFileLC = resolvedOutFile.toLowerCase();

				// A name with no dot gets ".mae" appended to both the lower-cased and the original
				// form, so the two stay in step.
				if (!MAEOutFileLC.contains(".")) {
					logger
							.info("Filename specified '" + resolvedOutFile + "' does not contain a valid molecule file "
									+ "extension. Using '.mae' by default.");
					MAEOutFileLC = MAEOutFileLC + ".mae";
					resolvedOutFile = resolvedOutFile + ".mae";
				}

				// get extension of the out file.
				String ext = MAEOutFileLC.substring(MAEOutFileLC.lastIndexOf(".")).toLowerCase();

				// check if a .mae version needs to be created for the files
				boolean needToConvertOutput = false;

				// whether or not to use a gzip zip file.
				boolean useZipInput = false;

				try {
					if (ext.equals(".mae")) {
						// Will write the mae file directly to this location.
						MAEOutFile = new File(resolvedOutFile);
					} else if (MAEOutFileLC.endsWith(".maegz") || MAEOutFileLC.endsWith(".mae.gz")) {
						// don't need to create a temporary file if its the exact same extension including zip.
						MAEOutFile = new File(resolvedOutFile);
						useZipInput = true;
					} else {
						// Temporary file that needs to be converted.
						MAEOutFile = File.createTempFile("MAEWriter_out_", ".mae", tmpDirF);
						allTempFiles.add(MAEOutFile);
						needToConvertOutput = true;
					}

					File parent_dir = new File(resolvedOutFile).getParentFile();
					if (parent_dir != null && !parent_dir.exists()) {
						boolean directory_created = parent_dir.mkdirs();

						if (!directory_created) {
							throw new Exception("Could not create the parent directories for path: '" + resolvedOutFile
									+ "'.");
						}
						logger.info("Creating parent directories for the path: '" + resolvedOutFile + "'.");
					}
				} catch (Exception ex) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";

					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}

					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					throw new Exception("File '" + resolvedOutFile + "' " + ex.getMessage());
				}

				// Open a FileWriter ready to write the MAE structures to the file
				java.io.OutputStreamWriter fw = null;
				String throwString = "";
				boolean shouldThrow = false;
				// Write the MAE strings to the temporary file for the structconvert binary
				try {
					if (ext.equals(".pdb") || writeToMultipleFiles) { // write out each structure to its own file
						String MAEOutFileBase = "";
						String Fext = ".mae";
						if (MAEOutFile.toString().toLowerCase().endsWith(".maegz")) {
							Fext = ".maegz";
						}
						if (MAEOutFile.toString().toLowerCase().endsWith(".mae.gz")) {
							MAEOutFileBase = MAEOutFile.toString().substring(0, MAEOutFile.toString().length() - 7);
							Fext = ".mae.gz";
						} else {
							MAEOutFileBase = MAEOutFile.toString().substring(0, MAEOutFile.toString().lastIndexOf("."));
						}
						int cntCT = 1;
						// The counter width and the choice between one file and numbered files
						// follow the cell's total CT count. The iterator, by contrast, yields only
						// the CTs selected by the write-all, to-end, start and total settings.
						long numRowsCT = mcell.getNumberOfCts();
						int startValCT = Integer.valueOf(m_start);
						int totalValCT = Integer.valueOf(m_total);

						// Splits the cell's text into CT blocks, keeping only the selected range.
						// Each block becomes one file below.
						Iterator<String> itStr = MAEFileUtils.parseBufferReaderForCTsIteratorWithSize(exec,
								new BufferedReader(new StringReader(mcell.toString())), m_writeAll, m_toEnd, startValCT,
								totalValCT, 0);

						NumberFormat nf = NumberFormat.getInstance();
						nf.setMinimumIntegerDigits((int) Math.log10(numRowsCT) + 1);
						nf.setGroupingUsed(false);
						if (numRowsCT > 1) {

							while (itStr.hasNext() && cntCT <= numRowsCT) {
								String fn = MAEOutFileBase + "_" + nf.format(cntCT) + Fext;
								if (needToConvertOutput) {
									allTempFiles.add(new File(fn));
								}
								boolean fexists = new File(fn).exists();
								if (!needToConvertOutput && new File(fn).exists()) {
									if (m_overwriteOK) {
										new File(fn).delete();
									} else {
										shouldThrow = true;
										throwString = "File '" + fn.toString() + "' exists, cannot overwrite";
										throw new Exception(throwString);
									}
								}

								if (needToConvertOutput) {
									logger.info("writing temporary file '" + fn + "'");
								} else {
									String writingStr = "writing";
									if (fexists || new File(fn).exists()) {
										writingStr = "overwriting";
									}

									logger.info(writingStr + " file '" + fn + "'");
								}
								if (useZipInput) {
									fw = new java.io.OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fn)));
								} else {
									fw = new FileWriter(fn);
								}
								fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0"
										+ newline + "}" + newline + newline);

								fw.write(itStr.next().toString() + newline);
								fw.close();
								cntCT++;
							}
						} else {
							// only one molecule but user wants it to be a .pdb
							while (itStr.hasNext() && cntCT <= numRowsCT) {
								String fn = MAEOutFileBase + Fext;
								File outFile = new File(fn);

								boolean fexists = outFile.exists();

								if (outFile.exists() && !needToConvertOutput) {
									if (m_overwriteOK) {
										outFile.delete();
									} else {
										shouldThrow = true;
										throwString = "File '" + outFile.toString() + "' exists, cannot overwrite";
										throw new Exception(throwString);
									}
								}

								if (needToConvertOutput) {
									logger.info("writing temporary file '" + fn + "'");
								} else {
									String writingStr = "writing";
									if (fexists || new File(fn).exists()) {
										writingStr = "overwriting";
									}

									logger.info(writingStr + " file '" + fn + "'");
								}
								if (useZipInput) {
									fw = new java.io.OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fn)));
								} else {
									fw = new FileWriter(fn);
								}
								fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0"
										+ newline + "}" + newline + newline);
								fw.write(itStr.next().toString() + newline);
								fw.close();
								cntCT++;
							}
						}
					} else { // Put everything in one file
						// The existence check applies only to direct output. A temporary
						// MAEOutFile was just created and is simply overwritten.
						boolean fexists = MAEOutFile.exists();
						if (MAEOutFile.exists() && !needToConvertOutput) {
							if (m_overwriteOK) {
								MAEOutFile.delete();
							} else {
								shouldThrow = true;
								throwString = "File '" + MAEOutFile.toString() + "' exists, cannot overwrite";
								throw new Exception(throwString);
							}
						}

						if (needToConvertOutput) {
							logger.info("writing temporary file '" + MAEOutFile + "'");
						} else {
							String writingStr = "writing";
							if (fexists || MAEOutFile.exists()) {
								writingStr = "overwriting";
							}

							logger.info(writingStr + " file '" + MAEOutFile + "'");
						}
						if (useZipInput) {
							fw = new java.io.OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(MAEOutFile)));
						} else {
							fw = new FileWriter(MAEOutFile);
						}
						fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0"
								+ newline + "}" + newline + newline);

						int startVal = Integer.valueOf(m_start);
						int totalVal = Integer.valueOf(m_total);

						Iterator<String> itStr = MAEFileUtils.parseBufferReaderForCTsIteratorWithSize(exec,
								new BufferedReader(new StringReader(mcell.toString())), m_writeAll, m_toEnd, startVal,
								totalVal, 0);

						while (itStr.hasNext()) {
							fw.write(itStr.next().toString() + newline);
						}

						fw.close();
					}
				} catch (Exception ex) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";

					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}

					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					throw new Exception("ERROR: " + ex.getMessage());
				}

				if (needToConvertOutput) {
					if (ext.equals(".pdb") && !converterOptions.contains("-all_occ")) {
						converterOptions.add("-all_occ");
					}
				}

				// setup the model file list for conversion to iterate through, or the non-model file for structconvert.

				if (needToConvertOutput) {
					// create the input of mae files.
					String MAEOutFileBase = MAEOutFile.toString().substring(0, MAEOutFile.toString().lastIndexOf("."));
					// create the output files.
					String outFileBase = resolvedOutFile.substring(0, resolvedOutFile.lastIndexOf("."));
					int startVal = Integer.valueOf(m_start);
					int totalVal = Integer.valueOf(m_total);
					int numCTs = mcell.getNumberOfCts();

					Iterator<String> selectedCTs = MAEFileUtils.parseBufferReaderForCTsIteratorWithSize(exec,
							new BufferedReader(new StringReader((mcell.toString()))), m_writeAll, m_toEnd, startVal,
							totalVal, 0);
					int numSelectedCTs = 0;
					while (selectedCTs.hasNext()) {
						selectedCTs.next();
						numSelectedCTs++;
					}
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMinimumIntegerDigits((int) Math.log10(numCTs) + 1);
					nf.setGroupingUsed(false);

					// determine if .pdb file i.e. if a single file but it writes multiple .pdb files (via multiple models)
					if (numCTs > 1 && ((ext.equals(".pdb") && numCTs > 1) || writeToMultipleFiles)) {
						for (int fileNumber = 1; fileNumber <= numSelectedCTs; fileNumber++) {
							File outFile = new File(outFileBase + "_" + nf.format(fileNumber) + ext);

							if (outFile.exists()) {
								if (m_overwriteOK) {
									outFile.delete();
								} else {
									shouldThrow = true;
									throwString = "File '" + outFile.toString() + "' exists, cannot overwrite";
									throw new Exception(throwString);
								}
							}

							String fn = MAEOutFileBase + "_" + nf.format(fileNumber) + ".mae";
							String writingStr = "writing";
							if (outFile.exists()) {
								writingStr = "overwriting";
							}
							logger.info(writingStr + " file '" + outFile + "'");

							inoutFiles.add(Pair.create(fn, outFile.getAbsolutePath()));
							allFilesToCheck.add(outFile);
						}
					} else {
						// Wrapped so that an overwrite refusal reaches the caller with its own
						// message, after the error state is set.
						try {
							File outFile = new File(resolvedOutFile);
							if (outFile.exists()) {
								if (m_overwriteOK) {
									outFile.delete();
								} else {
									shouldThrow = true;
									throwString = "File '" + outFile.toString() + "' exists, cannot overwrite";
									throw new Exception(throwString);
								}
							}

							inoutFiles.add(Pair.create(MAEOutFile.getAbsolutePath(), outFile.getAbsolutePath()));
							allFilesToCheck.add(outFile);
						} catch (Exception ex) {
							m_isComplete = false;
							m_isCanceled = false;
							m_isRunning = false;
							m_isError = true;
							m_status = "Error";

							if (m_thread[0] != null && m_thread[0].isAlive()) {
								m_thread[0].join();
							}

							notifyViews(this);
							MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
							if (shouldThrow) {
								throw new Exception(throwString);
							} else {
								throw new Exception("Error, structconvert failed outputFile='" + resolvedOutFile + "' "
										+ ex.getMessage());
							}
						}
					}
				}
			}

		}
		// Final copy so the thread classes below can use the temp directory.
		final File tmpDir = tmpDirF;
		final Exception[] execError = new Exception[1];

		m_exec = exec;
		boolean[] hasErrors = new boolean[0];
		boolean[] hasAllErrors = new boolean[0];
		boolean[] hasErrorsForLine = new boolean[0];

		for (int errorIndex = 0; errorIndex < 0; errorIndex++) {
			hasErrors[errorIndex] = hasErrorsForLine[errorIndex] = false;
			hasAllErrors[errorIndex] = true;
		}

		// clear the process and the view settings before starting the conversions.
		int procIndex = 0;
		for (int clearIndex = 0; clearIndex < 1; clearIndex++) {
			procs[procIndex] = null;
		}

		for (int textStreamIndex = 0; textStreamIndex < 1; textStreamIndex++) {
			viewStreamFromExec[textStreamIndex] = 0;
			viewStream[textStreamIndex] = 0;
			viewIsStream[textStreamIndex] = false;
			viewFiles[textStreamIndex] = null;

			for (int addToViewIndex = 0; addToViewIndex < 0; addToViewIndex++) {
				addToViewStreamFromExec[addToViewIndex] = 0;
				addToViewStream[addToViewIndex] = 0;
				addToViewStreamViewNumber[addToViewIndex] = 0;
				addToViewFiles[addToViewIndex] = null;
				addToViewIsStream[addToViewIndex] = false;
			}
		}

		// Run the executable(s) as a thread so that when
		// the cancel button is pressed the thread can be killed.
		final Thread execThread = new ThreadUtils.ThreadWithContext() {

			/**
			 * when the thread is started this function will be executed.
			 */
			public void runWithContext() {
				Process proc = null;
				// Counts pairs for the log messages, starting at 1.
				int m_rowNumber = 1;
				try {
					if (!inoutFiles.isEmpty()) {
						m_exec.setProgress(0);

						m_rowNumber = 1;
						logger.info("Starting to execute list with " + inoutFiles.size() + " Entries...");
						long prevAllTime = System.currentTimeMillis();
						// One converter serves every pair; the option list is passed only for .pdb
						// outputs, and the input and output files change per run.
						StructureConverter stConvert = new StructureConverter();
						for (Pair<String, String> inoutFile : inoutFiles) {
							stConvert.setArgs(inoutFile.getSecond().toLowerCase().endsWith(".pdb") ? converterOptions
									: new ArrayList<String>());
							stConvert.setInoutFiles(inoutFile);

							logger.infoWithFormat("Executing Row #%d: Command:%s", m_rowNumber, stConvert.command());
							long startTime = System.currentTimeMillis();
							proc = stConvert.convert(tmpDir);

							// reset the viewer to nothing
							clearProc(procIndex);

							procs[procIndex] = proc;
							// reload at the first row before waiting for the progress bar.

							reloadProc(procIndex);

							// Blocks until this conversion ends, so exitValue can be read without
							// an exception.
							proc.waitFor();
							int exitValue = proc.exitValue();
							if (exitValue != 0) {
								logger.warnWithFormat("Conversion failed for Row#%d. Backend returned exitvalue: %d", m_rowNumber,
										exitValue);
							}
							MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
									addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
									addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
									beforeViewText, afterViewText, viewFiles, addToViewFiles,
									executableHasViewThatReadsFromStream, execISout, execISerr, procs);
							// checks to see if it was canceled
							boolean isCan = false;

							// check for cancellation
							try {
								if (m_exec != null) {
									m_exec.checkCanceled();
								}
								// Either the execution context or the model's own cancel flag
								// stops the loop. The remaining pairs are skipped, and the process
								// just waited for has already finished.
								if (m_isCanceled) {
									isCan = true;
								}
							} catch (CanceledExecutionException cee) {
								isCan = true;
							}

							if (isCan) {
								m_isRunning = false;
								m_status = "Canceled";
								m_isCanceled = true;

								notifyViews(this);

								beforeCanceledException();
								break;
							} else {
								logger.infoWithFormat("Completed time %s", getElapsedTime(startTime));
							}
							m_rowNumber++;
						}
						logger.info("All Rows Completed Total time: " + ((System.currentTimeMillis() - prevAllTime) / 1000.0)
								+ " seconds");
					}

					// The last process run is stored in m_procArr, which the view-update thread
					// receives.
					m_procArr[0] = proc;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					execError[0] = ie;
				}
			}
		};

		// in case we can't keep track of which is a stream or not, it needs to be created
		// before the execution thread is started so it is not null while the thread is
		// waiting.
		// assume everything is a stream till file for a stream is specified.

		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;

		for (int clearIndex = 0; clearIndex < 1; clearIndex++) {
			viewText[clearIndex] = "";
		}
		for (int clearIndex = 0; clearIndex < 1; clearIndex++) {
			viewFilesIS[clearIndex] = null;
			viewFilesIS2[clearIndex] = null;
		}

		for (int clearIndex = 0; clearIndex < 0; clearIndex++) {
			addToViewFilesIS[clearIndex] = null;
			addToViewFilesIS2[clearIndex] = null;
		}

		m_isComplete = false;
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";

		notifyViews(this);

		// Start the execution thread and wait for it to finish
		execThread.start(); // starts the thread

		// Reset before the view-update thread starts; that thread receives m_stopThread.
		m_stopThread[0] = false;

		m_thread[0] = new ThreadUtils.ThreadWithContext() {
			public void runWithContext() {
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS,
						viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs,
						addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream,
						addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles,
						addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
			}
		};

		// make sure the m_procArr to recognize that the thread has not started.
		m_procArr[0] = null;

		m_thread[0].start(); // starts the thread
		// Any error from the join is ignored. The outcome is judged afterwards from the cancel
		// flag and the output files.
		try {
			execThread.join();
		} catch (Throwable e) {
		}

		// wait for the view update thread to finish
		if (m_thread[0] != null) {
			// The view thread is joined after the execution thread, so the check and cleanup below
			// run with both threads stopped.
			m_thread[0].join();
		}

		// at this point indicate that nothing is running.
		m_thread[0] = null;
		m_procArr[0] = null;

		// A final view update once no thread is running.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS,
				addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles,
				addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

		// On cancel, readers and view streams are closed, and temp files are removed when the
		// "delete.temp" preference is set, before the Canceled exception is thrown.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout,
					execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		} else {
			if (execError[0] != null) {
				setStatus(Status.ERROR);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw new Exception("Error, structconvert failed: " + execError[0].getMessage(), execError[0]);
			}

			boolean allCreated = true;

			// Every output expected from conversion must exist. Each missing one is logged, then a
			// single error fails the node.
			for (Enumeration fileEnumeration = allFilesToCheck.elements(); fileEnumeration.hasMoreElements();) {
				File checkedFile = (File) fileEnumeration.nextElement();
				if (!checkedFile.exists()) {
					logger.error("Error, failed to create output file '" + checkedFile.toString() + "'");
					if (allCreated) {
						allCreated = false;
					}
				}
			}

			// indicate that an error occured and that not all output files were created.
			if (!allCreated) {
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";

				JobHostManager.checkScriptsVariable(logger);

				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}

				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw new Exception("Error, not all files were could be generated.");
			}

			// indicates if the data table was able to be generated correctly.
			boolean[] redoDataTableSpec = new boolean[0];

			BufferedDataTable[] outputBT = new BufferedDataTable[0];

			Vector[] dataColumnSpecCreators = new Vector[0];
			for (int clearIndex = 0; clearIndex < 0; clearIndex++) {
				dataColumnSpecCreators[clearIndex] = new Vector<DataColumnSpecCreator>();
			}
			DataColumnSpecCreator dcsc = null;

			// stores the data container for the particular output table.
			BufferedDataContainer[] bdc = new BufferedDataContainer[0];
			DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[0][];

			MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

			// The row and column in allDataContainer that are being used.
			int rowID = 0;
			int colID = 0;

			MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
					exec);
			MAEFileUtils.clearReaders(allTempReaders);
			MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout,
					execISerr);
			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			// sets the progressbar to finished
			exec.setProgress(1, "Finished");

			m_isRunning = false;
			m_status = "Finished";
			m_isComplete = true;

			notifyViews(this);
			m_exec = null;
			// Recorded only after a successful run.
			m_endOfExecutionTime = System.currentTimeMillis();
			return outputBT;
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	protected void reset() {

	}

	/**
	 * {@inheritDoc}
	 */
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

		// Test the input file for the critical data and throw exception if any are missing
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);

		// check the output file, or the column holding the output file names.
		if (m_outputIsFile) {
			// In file mode an output file name is required.
			if (m_outputFileName == null || m_outputFileName.isEmpty()) {
				throw new InvalidSettingsException("Parameter \"Output File\" needs to be set");
			} else {
				URL outURL = null;
				try {
					outURL = MAEFileUtils.textToURL(m_outputFileName);
				} catch (MalformedURLException e) {
					throw new InvalidSettingsException("Invalid output URL specified:" + m_outputFileName);
				}

				// get the absolute path of the output file
				File resolvedOutFile = FileUtil.getFileFromURL(outURL);

				// An existing file blocks configuration only in single-file mode without
				// overwrite. Numbered names are checked during execution.
				if (!m_writeToMultipleFiles) {
					if (resolvedOutFile.exists()) {
						if (!m_overwriteOK) {
							throw new InvalidSettingsException("File '" + resolvedOutFile.getAbsolutePath()
									+ "' exists, cannot overwrite");
						}
					}
				}
			}
		} else if (m_outputFromColumn) {
			// In column mode the file-name column must be a String column.
			m_outputFile = validateSpecs(inSpecs[0], m_outputFile, m_allowedOutputFileColumnTypes);
		}

		// Returns null, since the node has no output tables to describe.
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// Save user defined settings to the NodeSettingsRO object
		settings.addString("column_name", m_columnName);
		settings.addString(CFG_OUTPUT_FILE, m_outputFile);
		settings.addString(CFG_OUTPUT_FILE_NAME, m_outputFileName);
		settings.addBoolean(CFG_OUTPUT_FROM_COLUMN, m_outputFromColumn);
		settings.addBoolean(CFG_OUTPUT_IS_FILE, m_outputIsFile);
		settings.addBoolean(CFG_WRITE_ALL, m_writeAll);
		settings.addBoolean(CFG_TO_END, m_toEnd);
		settings.addString(CFG_START, m_start);
		settings.addString(CFG_TOTAL, m_total);
		settings.addBoolean(CFG_WRITE_TO_MULTIPLE_FILES, m_writeToMultipleFiles);
		settings.addBoolean(CFG_OVERWRITE_OK, m_overwriteOK);

		// The plugin bundle version is saved so that loading can log when it differs from the
		// current one.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders()
				.get("Bundle-Version"));
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

		String loadedVersionString = "";

		// A missing version key is tolerated; an empty or absent version is logged as an older
		// node.
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex2) {
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(
					"Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString
						+ "'");
			} else { // version not empty
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}
			}
		} catch (Exception ex2) {
		}

		//
		// Use the NodeSettingsRO object to load user defined settings
		//

		try {
			// Every setting except the output file name is optional. A missing key keeps the
			// current value, so settings saved by older nodes still load.
			m_columnName = settings.getString("column_name");
		} catch (Exception ex) {
		}

		try {
			m_outputFile = settings.getString(CFG_OUTPUT_FILE);
		} catch (Exception ex) {
		}

		// The output file name is required; a missing key fails the load.
		m_outputFileName = settings.getString(CFG_OUTPUT_FILE_NAME);

		// A stored value that is not an existing file but parses as a file: URL is replaced by the
		// URL's path part.
		if (!new File(m_outputFileName).exists()) {
			try {
				if (new URL(m_outputFileName).getProtocol().equals("file")) {
					String prevVal = m_outputFileName;
					m_outputFileName = new URL(m_outputFileName).getFile().toString();
					logger.info("converting '" + prevVal + " to " + m_outputFileName);
				}
			} catch (MalformedURLException e) {
			}
		}

		try {
			m_outputFromColumn = settings.getBoolean(CFG_OUTPUT_FROM_COLUMN);
		} catch (InvalidSettingsException ex) {
		}

		try {
			m_outputIsFile = settings.getBoolean(CFG_OUTPUT_IS_FILE);
		} catch (InvalidSettingsException ex) {
		}

		try {
			m_writeAll = settings.getBoolean(CFG_WRITE_ALL);
		} catch (InvalidSettingsException ex) {
		}

		try {
			m_toEnd = settings.getBoolean(CFG_TO_END);
		} catch (InvalidSettingsException ex) {
		}

		try {
			m_start = settings.getString(CFG_START);
		} catch (InvalidSettingsException ex) {
		}

		try {
			m_total = settings.getString(CFG_TOTAL);
		} catch (InvalidSettingsException ex) {
		}

		try {
			m_writeToMultipleFiles = settings.getBoolean(CFG_WRITE_TO_MULTIPLE_FILES);
		} catch (InvalidSettingsException ex) {
		}

		try {
			m_overwriteOK = settings.getBoolean(CFG_OVERWRITE_OK);
		} catch (InvalidSettingsException ex) {
		}

		// View texts and run state are restored in one block. The first missing key leaves itself
		// and all later keys at their current values.
		try {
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
		} catch (InvalidSettingsException ex2) {
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

		String loadedVersionString = "";

		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception ex2) {
		}

		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get(
					"Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else { // version not empty
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that was created in previous version='" + loadedVersionString
							+ "' current version='" + currentVersionString + "'");
				}
			}
		} catch (Exception ex2) {
		}

		//
		// Use the NodeSettingsRO object to validate user defined settings
		//

		try {
			settings.getString("column_name");
		} catch (Exception ex) {
		}

		try {
			settings.getString(CFG_OUTPUT_FILE);
		} catch (Exception ex) {
		}

		// Only the output file name is required here. The other keys are read and any failure is
		// ignored.
		settings.getString(CFG_OUTPUT_FILE_NAME);

		try {
			settings.getBoolean(CFG_OUTPUT_FROM_COLUMN);
		} catch (InvalidSettingsException ex) {
		}

		try {
			settings.getBoolean(CFG_OUTPUT_IS_FILE);
		} catch (InvalidSettingsException ex) {
		}

		try {
			settings.getBoolean(CFG_WRITE_ALL);
		} catch (InvalidSettingsException ex) {
		}

		try {
			settings.getBoolean(CFG_TO_END);
		} catch (InvalidSettingsException ex) {
		}

		try {
			settings.getString(CFG_START);
		} catch (InvalidSettingsException ex) {
		}

		try {
			settings.getString(CFG_TOTAL);
		} catch (InvalidSettingsException ex) {
		}

		try {
			settings.getBoolean(CFG_WRITE_TO_MULTIPLE_FILES);
		} catch (InvalidSettingsException ex) {
		}

		try {
			settings.getBoolean(CFG_OVERWRITE_OK);
		} catch (InvalidSettingsException ex) {
		}

	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {
			// Check if there is an internal settings file: internalData.xml
			File f = new File(nodeInternDir, "internalData.xml");
			// internalData.xml is optional; when it is absent, the run state and view texts stay
			// as they are.
			if (f.exists()) {
				// load internal settings into memory
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				NodeSettingsRO nodeSettings = config;
				for (int viewNum = 0; viewNum < 1; viewNum++) {
					ConfigRO subConfig = nodeSettings.getConfig("view_" + viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}
			}
		} catch (InvalidSettingsException e) {
			// A missing key is rethrown as IOException, with the settings exception kept as its
			// cause.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// write internal settings to file as a config (same way as
		// NodeSettings)

		Config config = new NodeSettings("MAEFileWriter_internal");

		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);

			// Null texts are saved as empty strings, so loadInternals always finds all three keys.
			if (viewText[viewNum] != null) {
				// XML 1.0 does not allow the form-feed character, so it is stripped before the
				// config is written to internalData.xml. The field itself is also updated, so the
				// view in memory matches what is saved.
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");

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

		Config settings = config;

		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}
}
