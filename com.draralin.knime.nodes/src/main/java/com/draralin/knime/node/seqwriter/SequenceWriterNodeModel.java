/*
 * Writes the text of one column of a KNIME input table to files, either directly as .mae, .maegz
 * or .mae.gz, or through a temporary .mae file that an external seqconvert command turns into
 * .fasta. execute checks the temp directory and the DRARALIN variable, picks the target from the
 * file extension, and writes either one file or one numbered file per row. When conversion is
 * needed, it runs the built command lines in an exec thread while a second thread feeds the view,
 * then joins both and checks the outputs. The one-slot arrays for views, streams and processes are
 * shared by reference with the MAEFileUtils helpers and both threads. configure and the settings
 * methods fill the m_ fields that execute reads, and saveInternals and loadInternals persist the
 * view text and status flags.
 */
package com.draralin.knime.node.seqwriter;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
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

/**
 * Node model that writes a sequence column out to a file.
 */
public class SequenceWriterNodeModel extends SchroNodeModel {

	/**
	 * Holds this model so the anonymous thread classes in execute can pass it to the MAEFileUtils
	 * helpers, where a bare this would name the thread. It is set at the end of the constructor.
	 */
	SequenceWriterNodeModel thisObj = null;

	static String nodeName = "SequenceWriter";

	/**
	 * Returns the current date/time string formatted as "HH:mm:ss MM.dd.yyyy".
	 */
	static String getDateString() {
		// Formats the current time with a fixed pattern for the per-command log lines. If building
		// or applying that pattern throws, the fallback uses the locale's short date and long time
		// style instead.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(
					Calendar.getInstance().getTime());
		}
	}// end getDateString

	/**
	 * Process slot for the one command now running. The exec thread stores each new process here
	 * between clearProc and reloadProc so the view helpers see it. It is reset to null before each
	 * run.
	 */
	Process[] procs = new Process[1];
	/**
	 * Windows launch-mode flags, each in a one-slot array. The exec thread tests useWinRun, then
	 * useWinNothing, then useWinSh, and falls through to the run.bat wrapper when none is true.
	 * With the values the constructor gives them, none is true.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	/**
	 * Set true in the constructor and passed to every view helper call together with procs.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];

	/**
	 * Per-view stream selectors sized for the single view. The addTo arrays are sized 0 in the
	 * constructor, so loops and helper calls over them see no extra views.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;

	/**
	 * Says whether view 0 reads from a stream or from viewFiles. execute resets both arrays to
	 * non-stream and null, then sets viewIsStream[0] to true before the threads start.
	 */
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	File[] viewFiles;
	File[] addToViewFiles;

	/**
	 * Asks MAEFileUtils to clear the stored streams and view state for process slot procNum. Views
	 * are notified only when the helper returns true.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify) {
			this.notifyViews(this);
		}
	}

	/**
	 * Counterpart of clearProc: it hands the helper procs and the view arrays so it can reload
	 * view state for the process now in procs[procNum]. It must therefore be called after the
	 * process is stored, as the exec thread does.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream,
				addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs, procNum);
	}

	/**
	 * The allowed input types, "Sequence"
	 */
	public static final String[] m_allowedInputTypes = { "Sequence" };

	/**
	 * Initialize with one input port, and zero output ports.
	 */
	protected SequenceWriterNodeModel() {
		// One input port and zero output ports, so execute returns an empty table array and
		// configure has no output spec to build.
		super(1, 0);

		// useWinRun is not set here and keeps its default of false.
		useWinSh[0] = false;
		useWinNothing[0] = false;
		executableHasViewThatReadsFromStream[0] = true;
		viewStreamFromExec = new int[1];
		addToViewStreamFromExec = new int[0];
		viewStream = new int[1];
		addToViewStream = new int[0];
		addToViewStreamViewNumber = new int[0];
		viewIsStream = new boolean[1];
		addToViewIsStream = new boolean[0];
		viewFiles = new File[1];
		addToViewFiles = new File[0];

		// An empty output name makes configure reject the node until loaded settings supply one.
		m_columnName = "";
		m_fn_columnName = "";
		m_outputFileName = "";
		m_writeToMultipleFiles = false;
		m_overwriteOK = false;

		// Default range settings write every row. m_start and m_total are strings, parsed with
		// Integer.valueOf only when m_writeAll is false.
		m_writeAll = true;
		m_toEnd = true;
		m_start = "1";
		m_total = "1";

		// by default don't show the errors in the popup
		viewShouldLogOnError = new boolean[1];
		// Each view array holds one entry for the single view, and all entries start empty and
		// non-HTML.
		viewTextIsHTML = new boolean[1];
		beforeViewText = new String[1];
		viewText = new String[1];
		afterViewText = new String[1];
		m_endOfExecutionTime = 0;

		for (int idx = 0; idx < 1; idx++) {
			beforeViewText[idx] = "";
			viewText[idx] = "";
			afterViewText[idx] = "";
			viewTextIsHTML[idx] = viewShouldLogOnError[idx] = false;
		}

		viewFilesIS = new InputStream[1];
		viewFilesIS2 = new InputStream[1];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];

		execISout = new InputStream[1];
		execISerr = new InputStream[1];

		// m_thread[0] holds the view-update thread while execute runs and is null otherwise. The
		// error paths join it only when it is non-null and alive.
		m_thread = new Thread[1];
		m_procArr = new Process[1];

		m_thread[0] = null;
		m_procArr[0] = null;

		thisObj = this;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {

		HashMap<String, String>[] smilesColToMolCol = new HashMap[1];
		for (int mapIdx = 0; mapIdx < 1; mapIdx++) {
			smilesColToMolCol[mapIdx] = new HashMap<String, String>();
		}

		// Line separator from MAEFileUtils, used for every header and row line written below.
		final String newline = MAEFileUtils.newline;

		// The inherited job-id list is emptied at the start of each run.
		allJobIdsToWaitFor.removeAllElements();

		// allTempFiles collects every temp file made in this run: the temp .mae, the numbered temp
		// .mae files and any shell scripts. releaseTempResources can then delete them, and
		// allTempReaders goes to the same cleanup.
		final Vector<File> allTempFiles = new Vector<File>();
		final Vector<Reader> allTempReaders = new Vector<Reader>();

		// The "temp.dir" preference must name an existing directory, because temp files are
		// created there and each external command runs with it as working directory.
		String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirF = new File(tmpDirStrF);
		if (!(tmpDirF.exists() && tmpDirF.isDirectory())) {
			throw new Exception("Temporary Directory '" + tmpDirStrF
					+ "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}// end if

		// Clears view text left from an earlier execution before anything is written.
		for (int viewIdx = 0; viewIdx < 1; viewIdx++) {
			beforeViewText[viewIdx] = "";
			viewText[viewIdx] = "";
			afterViewText[viewIdx] = "";
			viewTextIsHTML[viewIdx] = false;
		}

		// Without DRARALIN the node enters the error state, notifies the views so they show it,
		// and fails before any file is written.
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		if (draralinVarTMP == null) {
			Exception e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			this.notifyViews(this);

			throw e;
		}// end if the DRARALIN variable is not set
		// Ends with the separator, so appending the relative "utilities/seqconvert" command yields
		// a path under that directory.
		final String draralinVar = draralinVarTMP + MAEFileUtils.separator;

		File MAEOutFile = null;

		// Lowercased copy used only for extension tests; the files themselves use the original
		// name. ext starts at the last dot, so "run.mae.gz" gives ".gz", which is why the gzip
		// forms are matched with endsWith. "Out.FASTA" gives ".fasta", and a name without a dot
		// gives "" and is rejected.
		String MAEOutFileLC = m_outputFileName.toString().toLowerCase();
		// check the extension
		int extIdx = MAEOutFileLC.lastIndexOf(".");
		String ext = (extIdx < 0) ? "" : MAEOutFileLC.substring(extIdx).toLowerCase();

		// A column name not found in the input spec gives -1, and the node then falls back to the
		// first column rather than failing.
		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		if (columnIndex < 0) {
			columnIndex = 0;
		}
		final int m_columnIndex = columnIndex;

		// These two flags choose the writer type and decide whether the conversion stage runs at
		// all.
		boolean needToConvertOutput = false;
		boolean useZipInput = false;
		try {
			// create the MAEOutFile object based on the output filename (if it ends in .mae)
			// or a temporary file (if the output is not .mae)
			if (ext.equals(".mae")) {
				MAEOutFile = new File(m_outputFileName);
			} else if (MAEOutFileLC.endsWith(".maegz") || MAEOutFileLC.endsWith(".mae.gz")) {
				MAEOutFile = new File(m_outputFileName);
				useZipInput = true;
			} else {
				// A .fasta output is first written as .mae into the temp directory and converted by
				// seqconvert afterwards; other extensions are rejected.
				if (!ext.equals(".fasta")) {
					throw new Exception("has unsupported extension '" + ext
							+ "', expected .mae, .maegz, .mae.gz or .fasta");
				}// end if
				// For .fasta, rows go to a uniquely named temp .mae file in the temp directory.
				// The file is registered for cleanup and turns on the conversion stage, and in
				// multi-file mode its name is also the base for the numbered temp files.
				MAEOutFile = File.createTempFile("SequenceWriter_out_", ".mae", tmpDirF);
				allTempFiles.add(MAEOutFile);
				needToConvertOutput = true;
			}// end if/else

		} catch (Exception ex) {
			// Shared error path: status is set to the error state, a live view thread is joined,
			// views are notified and the view text is logged. The rethrown
			// InvalidSettingsException reads, for example, "File 'out.txt' has unsupported
			// extension '.txt', expected ...".
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";

			JobHostManager.checkScriptsVariable(logger);
			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			this.notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new InvalidSettingsException("File '" + m_outputFileName + "' " + ex.getMessage());
		}// end try/catch
		final boolean m_needToConvertOutput = needToConvertOutput;
		final boolean m_useZipInput = useZipInput;

		// We need to condition the data to make it suitable for the utility.
		OutputStreamWriter fw = null;
		try {
			if (m_writeToMultipleFiles) {
				// Splits the target into base and extension so row numbers can go between them.
				// "/d/x.mae.gz" drops its last 7 characters to base "/d/x" with ".mae.gz", and
				// "/d/x.maegz" keeps ".maegz". Any other name, including the temp file for .fasta
				// output, uses ".mae" and the base up to the last dot.
				String MAEOutFileBase = "";
				String Fext = ".mae";
				if (MAEOutFile.toString().toLowerCase().endsWith(".maegz")) {
					Fext = ".maegz";
				}// end if
				if (MAEOutFile.toString().toLowerCase().endsWith(".mae.gz")) {
					MAEOutFileBase = MAEOutFile.toString().substring(0, MAEOutFile.toString().length() - 7);
					Fext = ".mae.gz";
				} else {
					MAEOutFileBase = MAEOutFile.toString().substring(0, MAEOutFile.toString().lastIndexOf("."));
				}// end if/else

				int cnt = 1;
				int numRows = inData[0].getRowCount();
				RowIterator ri = inData[0].iterator();
				// Range example with 10 input rows and m_start "4": with m_toEnd, numRows becomes
				// 10-4+1 = 7, and otherwise it is m_total. The skip loop then consumes rows 1 to
				// 3, so the first row written is row 4; m_start is 1-based, and "1" skips nothing.
				if (!m_writeAll) {
					int startVal = Integer.valueOf(m_start), totalVal = Integer.valueOf(m_total);
					if (m_toEnd) {
						numRows = numRows - startVal + 1;
					} else {
						numRows = totalVal;
					}// end if/else
						// also need to read to start val
					for (int q = 1; q < startVal; q++) {
						ri.next();
					}// end for
				}// end if

				// Zero-pads the file number to the digit count of numRows. 7 rows gives
				// (int)log10(7)+1 = 1 digit (_1 to _7), and 120 rows gives (int)2.079+1 = 3 digits
				// (_001 to _120). Grouping is off, so 1000 prints without a separator.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMinimumIntegerDigits((int) Math.log10(numRows) + 1);
				nf.setGroupingUsed(false);

				if (numRows > 0) {
					// One file per row: each numbered file gets the header block and at most one
					// line, the cell text. A missing cell still yields a file that holds only the
					// header. Each writer is closed before the next file is opened.
					while (ri.hasNext() && cnt <= numRows) {
						String fn = MAEOutFileBase + "_" + nf.format(cnt) + Fext;
						// In conversion mode the numbered temp files are registered for cleanup.
						// Otherwise they are the user's outputs, and the log says whether an
						// existing file is being replaced.
						if (needToConvertOutput) {
							allTempFiles.add(new File(fn));
						}// end if
						// Gzip wrapping applies only when the target name ends in .maegz or
						// .mae.gz.
						if (useZipInput) {
							fw = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fn)));
						} else {
							fw = new FileWriter(fn);
						}// end if/else

						if (needToConvertOutput) {
							logger.info("writing temporary file '" + fn + "'");
						} else {
							String writingStr = "writing";
							if ((new File(fn)).exists()) {
								writingStr = "overwriting";
							}// end if
							logger.info(writingStr + " file '" + fn + "'");
						}// end if/else

						fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0" + newline
								+ "}" + newline + newline);

						DataRow dr = ri.next();

						DataCell cell = dr.getCell(m_columnIndex);
						if (!cell.isMissing()) { // skip over missing input data
							fw.write(cell.toString() + newline);
						}// end if
						fw.close();
						cnt++;
					}// end while
				} else {// write single file
					while (ri.hasNext() && cnt < numRows) {
						String fn = MAEOutFileBase + Fext;

						if (needToConvertOutput) {
							allTempFiles.add(new File(fn));
						}// end if
						fw = new FileWriter(fn);
						if (needToConvertOutput) {
							logger.info("writing temporary file '" + fn + "'");
						} else {
							String writingStr = "writing";
							if ((new File(fn)).exists()) {
								writingStr = "overwriting";
							}// end if
							logger.info(writingStr + " file '" + fn + "'");
						}// end if/else

						fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0"
								+ newline + "}" + newline + newline);

						DataRow dr = ri.next();

						DataCell cell = dr.getCell(m_columnIndex);
						if (!cell.isMissing()) { // skip over missing input data
							fw.write(cell.toString() + newline);
						}// end if
						fw.close();
						cnt++;
					}// end while
				}// end if/else
			} else {// write single file
				// Single-file mode: one writer, gzip-wrapped for the compressed extensions, gets
				// the header once and then one line per non-missing cell in row order.
				if (useZipInput) {
					fw = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(MAEOutFile)));
				} else {
					fw = new FileWriter(MAEOutFile);
				}// end if/else
				if (needToConvertOutput) {
					logger.info("writing temporary file '" + MAEOutFile + "'");
				} else {
					String writingStr = "writing";
					if (MAEOutFile.exists()) {
						writingStr = "overwriting";
					}// end if
					logger.info(writingStr + " file '" + MAEOutFile + "'");
				}// end if/else

				// have the file header
				fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0" + newline + "}"
						+ newline + newline);
				// iterate through and write out all the rows.
				RowIterator ri = inData[0].iterator();
				int numRows = inData[0].getRowCount();

				if (!m_writeAll) {
					int startVal = Integer.valueOf(m_start), totalVal = Integer.valueOf(m_total);
					if (m_toEnd) {
						numRows = numRows - startVal + 1;
					} else {
						numRows = totalVal;
					}// end if/else
						// also need to read to start val
					for (int q = 1; q < startVal; q++) {
						ri.next();
					}// end for
				}// end if

				// cnt counts rows consumed, not lines written, so missing cells still use up the
				// range. With numRows 3 and a missing second cell, rows 1 to 3 are read and two
				// lines are written.
				for (int cnt = 0; ri.hasNext() && cnt < numRows; cnt++) {
					DataRow dr = ri.next();

					DataCell cell = dr.getCell(m_columnIndex);
					if (!cell.isMissing()) { // skip over missing input data
						fw.write(cell.toString() + newline);
					}// end if
				}// end for
				fw.close();
			}// end if/else
		} catch (Exception ex) {
			// Any failure while writing, including a non-numeric range value, takes the error
			// path. The writer is closed quietly, and the exception carries the output name and
			// the cause message.
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";

			JobHostManager.checkScriptsVariable(logger);
			if (m_thread[0] != null && m_thread[0].isAlive()) {
				m_thread[0].join();
			}
			this.notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			if (fw != null) { try { fw.close(); } catch (IOException closeEx) { } }
			throw new InvalidSettingsException("File '" + m_outputFileName + "' " + ex.getMessage());
		}// end try/catch

		// Build the seqconvert command lines for outputs that need conversion and
		// collect the files that have to exist afterwards.
		final Vector<String> allCmdLines = new Vector<String>();
		// allFilesToCheck lists each converted output that must exist once the commands finish. It
		// stays empty when no conversion runs, so the later existence check passes trivially.
		final Vector<File> allFilesToCheck = new Vector<File>();
		if (needToConvertOutput) {
			String execStr = "";
			String oStr = "";
			String extF = "";
			String execName = "";

			// Only ".fasta" can reach here, because every other extension that is not .mae was
			// rejected above. This branch sets the command, the output flag and the final
			// extension.
			if (ext.equals(".fasta")) {
				execStr = "utilities" + File.separator + "seqconvert -inative ";
				oStr = " -ofasta ";
				extF = ".fasta";
				execName = "seqconvert";
			}// end if fasta setup

			// MAEOutFileBase is the temp path without ".mae", and outFileBase is the user's path
			// without its extension. For example, temp "/t/x.mae" row 2 maps to "<user
			// base>_2.fasta".
			String MAEOutFileBase = MAEOutFile.toString().substring(0, MAEOutFile.toString().lastIndexOf("."));
			String outFileBase = m_outputFileName.substring(0, m_outputFileName.lastIndexOf("."));

			int cnt = 1;
			// numRows is recomputed exactly as in the writing step, so the padding width and
			// numbers match the temp files written there. Only then does the existence test below
			// find them.
			int numRows = inData[0].getRowCount();
			if (!m_writeAll) {
				int startVal = Integer.valueOf(m_start), totalVal = Integer.valueOf(m_total);
				if (m_toEnd) {
					numRows = numRows - startVal + 1;
				} else {
					numRows = totalVal;
				}// end if/else
			}// end if

			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumIntegerDigits((int) Math.log10(numRows) + 1);
			nf.setGroupingUsed(false);
			if (m_writeToMultipleFiles) {
				// Walks the numbered temp files in order and stops at the first one that does not
				// exist. Each file found adds one command and one expected output.
				for (int fileIdx = 1; fileIdx <= numRows
						&& new File(MAEOutFileBase + "_" + nf.format(fileIdx) + ".mae").exists(); fileIdx++) {
					File outFile = null;
					try {
						outFile = new File(outFileBase + "_" + nf.format(fileIdx) + extF);
						String fn = MAEOutFileBase + "_" + nf.format(fileIdx) + ".mae";
						// Both paths are wrapped by quoteArg, giving for example
						// "utilities/seqconvert -inative '/t/x_1.mae' -ofasta '/o/y_1.fasta'".
						String cmdline = execStr + quoteArg(fn) + oStr + quoteArg(outFile.toString());
						String writingStr = "writing";
						if (outFile.exists()) {
							writingStr = "overwriting";
						}// end if
						logger.info(writingStr + " file '" + outFile + "'");

						allCmdLines.add(cmdline);
						allFilesToCheck.add(outFile);
					} catch (Exception ex) {
						m_isComplete = false;
						m_isCanceled = false;
						m_isRunning = false;
						m_isError = true;
						m_status = "Error";

						JobHostManager.checkScriptsVariable(logger);
						if (m_thread[0] != null && m_thread[0].isAlive()) {
							m_thread[0].join();
						}
						this.notifyViews(this);
						MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
						throw new Exception("Error, " + execName + " failed outputFile='" + m_outputFileName
								+ "' on file outFile='" + outFile + "' " + ex.getMessage());
					}// end try/catch
				}// end for
			} else {
				// Single output: one command converts the absolute temp path into the user's file
				// name.
				try {
					File outFile = new File(m_outputFileName);

					String cmdline = execStr + quoteArg(MAEOutFile.getAbsoluteFile().toString()) + oStr
							+ quoteArg(outFile.toString());
					logger.info("cmdline='" + cmdline + "'");
					String writingStr = "writing";
					if (outFile.exists()) {
						writingStr = "overwriting";
					}// end if
					logger.info(writingStr + " file '" + outFile + "'");

					allCmdLines.add(cmdline);
					allFilesToCheck.add(outFile);
				} catch (Exception ex) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";

					JobHostManager.checkScriptsVariable(logger);
					if (m_thread[0] != null && m_thread[0].isAlive()) {
						m_thread[0].join();
					}
					this.notifyViews(this);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					throw new Exception("Error, conversion failed outputFile='" + m_outputFileName + "' "
							+ ex.getMessage());
				}// end try/catch
			}// end if/else
		}// end if need to convert
		// The command list is frozen into an array for the exec thread. With no commands that
		// thread runs nothing, but the view thread and the final checks still run.
		final String[] m_allCmdLines = allCmdLines.toArray(new String[0]);
		final boolean m_runCmdLines = (m_allCmdLines.length > 0);

		final String tmpDirStr = tmpDirStrF;
		final File tmpDir = tmpDirF;
		m_exec = exec;

		// reset the process and view state before launching
		for (int procIdx = 0; procIdx < 1; procIdx++) {
			procs[procIdx] = null;
		}// end for
		for (int viewIdx = 0; viewIdx < 1; viewIdx++) {
			viewStreamFromExec[viewIdx] = 0;
			viewStream[viewIdx] = 0;
			viewIsStream[viewIdx] = false;
			viewFiles[viewIdx] = null;
		}// end for

		// handle the case where there is 1 thread
		final Exception[] execError = new Exception[1];
		final Thread execThread = new Thread() {
			@Override
			public void run() {

				try {
					final String[] cmdlines = new String[1];

					Process proc = null;
					int m_rowNumber = 1;

					// Commands run one at a time, each waiting for its process to end before the
					// next starts.
					if (m_runCmdLines) {
						m_exec.setProgress(0);
						m_rowNumber = 1;

						logger.info("Starting to execute list with " + m_allCmdLines.length + " Entries...");

						long prevAllTime = System.currentTimeMillis();

						for (final String m_rowString : m_allCmdLines) {
							long prevTime = System.currentTimeMillis();

							// The command becomes leading spaces, a space, draralinVar and the
							// relative command, e.g. "   <DRARALIN>/utilities/seqconvert -inative
							// ...". m_rowNumber - 1 indexes the same entry the loop variable
							// holds.
							cmdlines[0] = "  ";
							// Prefixes the installation path, so the relative
							// "utilities/seqconvert" command resolves under $DRARALIN.
							cmdlines[0] = cmdlines[0] + " " + draralinVar + m_allCmdLines[m_rowNumber - 1];

							logger.info("Row #" + m_rowNumber + ": " + getDateString() + " cmdline='" + cmdlines[0]
									+ "'");

							String[] execArr = new String[] { cmdlines[0] };

							// On Windows the command is rewrapped according to the flags.
							// useWinRun strips everything through the first "run " and calls
							// winrun.bat, useWinNothing passes the command unchanged, and useWinSh
							// writes it to a temp .sh script run with sh. The default converts
							// file names and calls run.bat, with the .bat and .js files copied to
							// the scripts directory if absent.
							if (MAEFileUtils.isWindows) {
								if (useWinRun[0]) {
									if (execArr[execArr.length - 1].indexOf("run ") >= 0) {
										execArr[execArr.length - 1] = execArr[execArr.length - 1]
												.substring(execArr[execArr.length - 1].indexOf("run ") + 4);
									}// end if

									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
									MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
									execArr = new String[] { "'"
											+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "winrun.bat' "
											+ execArr[execArr.length - 1] };
								} else if (useWinNothing[0]) {
									execArr[execArr.length - 1] = execArr[execArr.length - 1];
									execArr = new String[] { execArr[execArr.length - 1] };

								} else if (useWinSh[0]) {
									File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
									allTempFiles.add(inFile);

									FileWriter fw = new FileWriter(inFile);
									fw.write(MAEFileUtils.convertFileName(execArr[execArr.length - 1]));
									fw.close();
									execArr[execArr.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";

								} else {
									execArr[execArr.length - 1] = MAEFileUtils
											.convertFileName(execArr[execArr.length - 1]);
									MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
									execArr = new String[] { "'"
											+ MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")
											+ MAEFileUtils.separator
											+ "run.bat' "
											+ execArr[execArr.length - 1] };
								}// end if/else for the windows version
								logger.info("WINDOWS: '" + execArr[execArr.length - 1] + "'");
							}// end if isWindows

							// Every branch above leaves a one-element array, which goes to
							// MAEFileUtils.exec with the temp directory as working directory.
							// Runtime.exec is used only for longer arrays.
							if (execArr.length == 1) {
								proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
							} else {
								proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
							}// end if/else execArr length

							// Clears the slot before the new process is stored and reloads it
							// afterwards, so the helper reads the process now in procs[0].
							clearProc(0);
							procs[0] = proc;
							reloadProc(0);

							proc.waitFor();
							if (m_exec != null) {
								// Progress is the fraction of commands done: m_rowNumber divided
								// by one times the command count, so the 2nd of 4 commands reports
								// 0.5.
								m_exec.setProgress(m_rowNumber / ((double) cmdlines.length * m_allCmdLines.length));
							}// end if

							logger.info("Row #" + m_rowNumber + " complete in " + (System.currentTimeMillis() - prevTime)
									/ 1000.0 + " seconds");

							// update the views
							MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2,
									viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream,
									addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
									viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles,
									addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

							// need to now check for canceled exception
							boolean isCan = false;
							// Cancellation is checked only between commands, so a running process
							// is waited for first. A KNIME cancel or the m_isCanceled flag sets
							// the canceled state, notifies the views and leaves the loop; execute
							// then sees m_isCanceled and throws.
							try {
								if (m_exec != null) {
									m_exec.checkCanceled();
								}// end if not null
								if (m_isCanceled) {
									isCan = true;
								}// end if canceled before reaching super
							} catch (CanceledExecutionException cee) {
								isCan = true;
							}// end canceled exec exception
							if (isCan) {
								m_isRunning = false; // reset for dialog.
								m_status = "Canceled";
								m_isCanceled = true;
								SequenceWriterNodeModel.this.notifyViews(this);
								beforeCanceledException();
								break;
							}// end if isCan check

							m_rowNumber++;
						}// end for each line
						logger.info("All Rows Completed Total time: " + (System.currentTimeMillis() - prevAllTime)
								/ (1000.0) + " seconds");
					}// end if m_runCmdLines
					// The last process started, or null when none ran, is stored in m_procArr for
					// the view thread.
					m_procArr[0] = proc;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					execError[0] = ioe;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					execError[0] = ie;
				}// end try/catch
			}// end run
		};// end new Thread for executing
		// handle the execution in the old view style where there is a separate thread
		// for the exec
		viewIsStream[0] = true;
		// Set after the reset loop above and before either thread starts, so both threads begin
		// with these view 0 values.
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;

		for (int k = 0; k < 1; k++) {
			viewText[k] = "";
		}// end for each view

		for (int k = 0; k < 1; k++) {
			viewFilesIS[k] = null;
			viewFilesIS2[k] = null;
		}// end for
		for (int k = 0; k < 0; k++) {
			addToViewFilesIS[k] = null;
			addToViewFilesIS2[k] = null;
		}// end for

		// set these to false
		m_isComplete = false;
		// The running state is published and views notified before the exec thread starts.
		m_isRunning = true;
		m_isCanceled = false;
		m_isError = false;
		m_status = "Running...";
		this.notifyViews(this);

		// LAUNCH THE EXEC THREAD
		execThread.start();

		// m_stopThread is passed to the view thread together with m_thread, and it is cleared
		// before that thread is created.
		m_stopThread[0] = false;
		// start the thread that verifies the viewFile was created and fills
		// the views
		m_thread[0] = new Thread() {
			@Override
			public void run() {
				// The view thread gets execThread, m_procArr and the view arrays. How it waits for
				// the exec thread and fills the view is up to
				// MAEFileUtils.waitForExecThreadAndUpdateViews.
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream,
						viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText,
						procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream,
						addToViewStream, addToViewStreamViewNumber, execISout, execISerr,
						executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger,
						thisObj, m_stopThread, m_thread, tmpDir);
			}// end run
		};// end new m_thread

		// start the thread to see if viewFile was created
		// and fill the views if it exists
		m_procArr[0] = null;
		m_thread[0].start();

		// JOIN THE EXEC THREAD
		try {
			// Anything thrown by join is swallowed. The exec thread's outcome is read afterwards
			// from execError and the status flags.
			execThread.join();
		} catch (Throwable e) {
		}// end catch

		// The view thread is joined after the exec thread, then both slots are cleared so later
		// error paths see no thread. A final checkAndUpdateViews runs once both threads are done.
		if (m_thread[0] != null) {
			m_thread[0].join();
		}// end if
		m_thread[0] = null;
		m_procArr[0] = null;

		// do one last checkAndUpdateViews
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText,
				afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr,
				procs);

		// Cancel is handled before errors. Temp resources are released before throwing, and the
		// same happens for a stored exec-thread error, whose original exception is kept as the
		// cause.
		if (m_isCanceled == true) {
			releaseTempResources(allTempReaders, allTempFiles);
			beforeCanceledException();
			throw new Exception("Canceled");
		}// end if

		if (execError[0] != null) {
			releaseTempResources(allTempReaders, allTempFiles);
			setStatus(Status.ERROR);
			throw new Exception("Error, conversion failed: " + execError[0].getMessage(), execError[0]);
		}// end if

		// A command can exit without producing its file, so each expected output is checked. The
		// first missing one fails the node in the error state.
		for (File f : allFilesToCheck) {
			if (!f.exists()) {
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";

				JobHostManager.checkScriptsVariable(logger);
				if (m_thread[0] != null && m_thread[0].isAlive()) {
					m_thread[0].join();
				}
				this.notifyViews(this);

				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw new Exception("Error, failed to create output file '" + f.toString() + "'");
			}// end if
		}// end for each file to check

		// The node has no output ports, so every container array here has length zero. The loops
		// run no iterations, and the returned outputBT is an empty array.
		boolean[] redoDataTableSpec = new boolean[0];
		BufferedDataTable[] outputBT = new BufferedDataTable[0];
		@SuppressWarnings("unchecked") Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[0];
		for (int k = 0; k < 0; k++) {
			dataColumnSpecCreators[k] = new Vector<DataColumnSpecCreator>();
		}// end for
		DataColumnSpecCreator dcsc = null;

		BufferedDataContainer[] bdc = new BufferedDataContainer[0];

		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[0][];

		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		int rowID = 0, colID = 0;

		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,
				exec);

		// clean up temporary files, then return the output
		releaseTempResources(allTempReaders, allTempFiles);
		// The finished state is set only after cleanup. m_exec is cleared and the end time
		// recorded.
		exec.setProgress(1, "Finished");
		m_isRunning = false; // reset for dialog.
		m_status = "Finished";
		m_isComplete = true;
		this.notifyViews(this);
		m_exec = null;
		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	}// execute

	/**
	 * Closes the readers and view streams and, when the "delete.temp" preference is set, deletes
	 * the listed temp files.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles) {
		// Readers and view input streams are closed in every case. Temp files are deleted only
		// when the "delete.temp" preference is true; otherwise they stay in the temp directory.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2,
				execISout, execISerr);
		// clear input/output files
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearFiles(allTempFiles);
		}// end if
	}

	/**
	 * Wraps a value in single quotes for the command line, keeping any single
	 * quotes it contains as literal characters.
	 */
	private static String quoteArg(String s) {
		// Each ' becomes '\'' (close quote, escaped quote, reopen quote), so a'b becomes 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Does nothing; the view and process state is reset at the start of execute instead.
	 */
	@Override
	protected void reset() {
	}

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// m_columnName is replaced by what the inherited validateSpecs returns for the input spec
		// and the allowed type list.
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);

		if (m_outputFileName == null || m_outputFileName.trim().isEmpty()) {
			throw new InvalidSettingsException("Parameter \"Output File\" needs to be set");
		}// end if output file is not set
		// check if the output file exists
		File outputFile = new File(m_outputFileName);
		// An existing output file is rejected unless overwriting is allowed. In that case it is
		// deleted already at configure time, before execute runs.
		if (outputFile.exists()) {
			if (!m_overwriteOK) {
				throw new InvalidSettingsException(String.format("File '%s' exists, cannot overwrite",
						m_outputFileName));
			}// end if
			else {
				outputFile.delete();
			}// end else
		}// end if

		// Returns null, as there are no output ports to describe.
		return null;
	}

	/**
	 * Keys under which saveSettingsTo stores each setting, and which load and validate read back.
	 * The column name uses the literal key "column_name".
	 */
	static String CFG_OUTPUT_FILE_NAME = "output_file_name";
	String m_columnName;
	String m_fn_columnName;
	String m_outputFileName;
	static String CFG_WRITE_TO_MULTIPLE_FILES = "write_to_multiple_files";
	boolean m_writeToMultipleFiles;
	static String CFG_OVERWRITE_OK = "overwrite_ok";
	boolean m_overwriteOK;

	static String CFG_WRITE_ALL = "write_all";
	boolean m_writeAll;
	static String CFG_TO_END = "write_to_end";
	boolean m_toEnd;
	static String CFG_START = "write_start";
	/**
	 * Range start and count kept as strings. m_start is 1-based and is parsed only when m_writeAll
	 * is false.
	 */
	public String m_start;
	static String CFG_TOTAL = "write_total";
	public String m_total;

	public static NodeLogger logger = NodeLogger.getLogger(SequenceWriterNodeModel.class);
	public boolean[] viewShouldLogOnError;
	public boolean[] viewTextIsHTML;
	public String[] beforeViewText;
	public String[] viewText;
	public String[] afterViewText;
	/**
	 * Set at the end of a successful execute; it stays zero until then.
	 */
	public long m_endOfExecutionTime;
	public InputStream[] viewFilesIS;
	public InputStream[] viewFilesIS2;
	public InputStream[] addToViewFilesIS;
	public InputStream[] addToViewFilesIS2;
	public InputStream[] execISout;
	public InputStream[] execISerr;
	Thread[] m_thread;
	public Process[] m_procArr;

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// Every setting is written, including the column name chosen in configure. The bundle
		// version header is added so loading can log when the node came from a different version.
		settings.addString("column_name", m_columnName);
		settings.addString(CFG_OUTPUT_FILE_NAME, m_outputFileName);
		settings.addBoolean(CFG_WRITE_TO_MULTIPLE_FILES, m_writeToMultipleFiles);
		settings.addBoolean(CFG_OVERWRITE_OK, m_overwriteOK);
		settings.addBoolean(CFG_WRITE_ALL, m_writeAll);
		settings.addBoolean(CFG_TO_END, m_toEnd);
		settings.addString(CFG_START, m_start);
		settings.addString(CFG_TOTAL, m_total);

		// add the current plugin version
		String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
				.get("Bundle-Version");
		settings.addString("draralin_plugin_version", currentVersionString);

	}// saveSettingsTo

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// begin print out message about loading the node in a previous version
		String loadedVersionString = "";
		// The version comparison only logs. Any exception, including a missing key or header, is
		// swallowed, so it never blocks loading.
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception pe) {
		}// end try/catch
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='"
							+ currentVersionString + "'");
				}// end if
			}// end if/else
		} catch (Exception pe) {
		}// end try/catch
		// end print out message

		try {
			// Optional keys are each read in their own try, so a missing key keeps the value
			// already in the field. The output file name is the only required key, and its absence
			// throws.
			m_columnName = settings.getString("column_name");
		} catch (Exception ax) {
		}// try/catch catch in case the setting didn't exist
		m_outputFileName = settings.getString(CFG_OUTPUT_FILE_NAME);
		// A stored name that is not an existing file but parses as a file: URL is turned into a
		// path. "file:/tmp/a%20b.fasta" gives "/tmp/a%20b.fasta" from URL.getFile, then "/tmp/a
		// b.fasta" from the URI decode. A non-URL string throws MalformedURLException and is kept
		// as is.
		if (!((new File(m_outputFileName)).exists())) {
			try {
				if ((new URL(m_outputFileName)).getProtocol().equals("file")) {
					// file, is full path of file, just remove the url stuff
					String prevVal = m_outputFileName;
					m_outputFileName = (new URL(m_outputFileName)).getFile().toString();
					try {
						String decodedPath = new URI(prevVal).getPath();
						if (decodedPath != null) {
							m_outputFileName = decodedPath;
						}
					} catch (URISyntaxException use) {
					}
					logger.info("converting '" + prevVal + " to " + m_outputFileName);
				}// end if
			} catch (MalformedURLException mfe) {
			}// end try/catch
		}// end if
		try {
			m_writeToMultipleFiles = settings.getBoolean(CFG_WRITE_TO_MULTIPLE_FILES);
		} catch (InvalidSettingsException ex) {
		}// catch in case the setting didn't exist

		try {
			m_overwriteOK = settings.getBoolean(CFG_OVERWRITE_OK);
		} catch (InvalidSettingsException ex) {
		}// catch in case the setting didn't exist

		try {
			m_writeAll = settings.getBoolean(CFG_WRITE_ALL);
		} catch (InvalidSettingsException ex) {
		}// end try/catch
		try {
			m_toEnd = settings.getBoolean(CFG_TO_END);
		} catch (InvalidSettingsException ex) {
		}// end try/catch
		try {
			m_start = settings.getString(CFG_START);
		} catch (InvalidSettingsException ex) {
		}// end try/catch
		try {
			m_total = settings.getString(CFG_TOTAL);
		} catch (InvalidSettingsException ex) {
		}// end try/catch

		// View text and status are read in one try, so the first missing key stops the rest, and
		// those fields keep their values. saveSettingsTo writes none of these keys; saveInternals
		// stores the same data in internalData.xml.
		try {
			for (int viewNum = 0; viewNum < 1; viewNum++) {
				viewText[viewNum] = settings.getString("view_" + viewNum);
				beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
				afterViewText[viewNum] = settings.getString("aview_" + viewNum);
				viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
			}// end for
			m_status = settings.getString("status_setting");
			m_isRunning = settings.getBoolean("isrunning_setting");
			m_isCanceled = settings.getBoolean("iscanceled_setting");
			m_isComplete = settings.getBoolean("iscomplete_setting");
			m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ex) {
		}// catch in case the setting didn't exist
	}// loadValidatedSettingsFrom

	/**
	 * Mirrors the reads in loadValidatedSettingsFrom without storing anything. output_file_name is
	 * the only required key, so only its absence rejects the settings.
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// begin print out message about loading the node in a previous version
		String loadedVersionString = "";
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception pe) {
		}// end try/catch
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders()
					.get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"
						+ currentVersionString + "'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that was created in previous version='" + loadedVersionString
							+ "' current version='" + currentVersionString + "'");
				}// end if
			}// end if/else
		} catch (Exception pe) {
		}// end try/catch
		// end print out message

		try {
			settings.getString("column_name");
		} catch (Exception ax) {
		}// try/catch catch in case the setting didn't exist
		settings.getString(CFG_OUTPUT_FILE_NAME);

		try {
			settings.getBoolean(CFG_WRITE_TO_MULTIPLE_FILES);
		} catch (InvalidSettingsException ex) {
		}// catch in case the setting didn't exist

		try {
			settings.getBoolean(CFG_OVERWRITE_OK);
		} catch (InvalidSettingsException ex) {
		}// catch in case the setting didn't exist

		try {
			settings.getBoolean(CFG_WRITE_ALL);
		} catch (InvalidSettingsException ex) {
		}// end try/catch
		try {
			settings.getBoolean(CFG_TO_END);
		} catch (InvalidSettingsException ex) {
		}// end try/catch
		try {
			settings.getString(CFG_START);
		} catch (InvalidSettingsException ex) {
		}// end try/catch
		try {
			settings.getString(CFG_TOTAL);
		} catch (InvalidSettingsException ex) {
		}// end try/catch
	}// validateSettings

	@Override
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		try {
			// If internalData.xml is absent, the status and view fields are left unchanged. A
			// missing key ends in an IOException that keeps the InvalidSettingsException as its
			// cause.
			File f = new File(nodeInternDir, "internalData.xml");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();
				m_status = config.getString("status_setting");
				m_isRunning = config.getBoolean("isrunning_setting");
				m_isCanceled = config.getBoolean("iscanceled_setting");
				m_isComplete = config.getBoolean("iscomplete_setting");
				m_isError = config.getBoolean("iserror_setting");

				for (int viewNum = 0; viewNum < 1; viewNum++) {
					// Each view's data sits in a sub-config "view_<n>" under the keys view, bview,
					// aview and hview, the same layout saveInternals writes.
					Config subConfig = config.getConfig("view_" + viewNum);
					viewText[viewNum] = subConfig.getString("view");
					beforeViewText[viewNum] = subConfig.getString("bview");
					afterViewText[viewNum] = subConfig.getString("aview");
					viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
				}// end for
			}// end if
		} catch (InvalidSettingsException e) {
			final IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}// end try/catch
	}// loadInternals

	@Override
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Writes the status flags and, per view, the text pieces with null replaced by "" to
		// internalData.xml, which loadInternals reads back.
		Config config = new NodeSettings("SequenceWriter_internal");
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);

		for (int viewNum = 0; viewNum < 1; viewNum++) {
			Config subConfig = config.addConfig("view_" + viewNum);
			if (viewText[viewNum] != null) {
				// strip form feed characters (ASCII=12) that the widget inserts
				viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char) 12), "");
				subConfig.addString("view", viewText[viewNum]);
			} else {
				subConfig.addString("view", "");
			}// end if
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);

			if (beforeViewText[viewNum] != null) {
				subConfig.addString("bview", beforeViewText[viewNum]);
			} else {
				subConfig.addString("bview", "");
			}// end if
			if (afterViewText[viewNum] != null) {
				subConfig.addString("aview", afterViewText[viewNum]);
			} else {
				subConfig.addString("aview", "");
			}// end if
		}// end for view

		Config settings = config;
		File f = new File(nodeInternDir, "internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}// end saveInternals

}
