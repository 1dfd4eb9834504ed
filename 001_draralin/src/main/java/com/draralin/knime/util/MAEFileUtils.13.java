package com.draralin.knime.util;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;

public class MAEFileUtils {
	public static NodeLogger logger = NodeLogger.getLogger(MAEFileUtils.class);


	public static boolean isWindows;

	public static String separator;
	public static String newline;

	public final static String maestroHeader;

	// Stream codes: 0 = stdout, 1 = stderr, 2 = stdout and stderr as HTML, 3 = stdout and stderr merged
	public static void checkAndUpdateViews(SchroNodeModel thisObj, NodeLogger logger, InputStream viewFilesIS[], InputStream viewFilesIS2[], int viewStreamFromExec[], int addToViewStreamFromExec[], int viewStream[], String viewText[], int addToViewStream[], int addToViewStreamViewNumber[], InputStream addToViewFilesIS[], InputStream addToViewFilesIS2[], boolean viewTextIsHTML[], boolean viewIsStream[], boolean addToViewIsStream[], String beforeViewText[], String afterViewText[], File viewFiles[], File addToViewFiles[], boolean[] executableHasViewThatReadsFromStream, InputStream execISout[], InputStream execISerr[], Process procs[]) {
		boolean shouldNotify = false;
		int numberOfExecutables = execISout.length;
		int numberOfViews = viewStreamFromExec.length;
		int numberOfAddToViews = addToViewStreamFromExec.length;

		for (int i = 0; i < viewFilesIS.length; i++) {
			if (viewFilesIS[i] == null) {
				if (viewIsStream[i]) {
					try {
						if (viewStream[i] == 0) {
							viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
						} else if (viewStream[i] == 1) {
							viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
						} else if (viewStream[i] == 2) {
							// HTML mode shows stdout in blue and stderr in red between the before
							// and after wrapper text. Add-to-view streams check viewTextIsHTML to
							// escape their own text.
							viewTextIsHTML[i] = true;
							viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
							viewFilesIS2[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
							beforeViewText[i] = "<html><BODY STYLE=\"font-family: courier\">";
							afterViewText[i] = "</BODY></html>";
						}
					} catch (Exception ex) {
					}
				} else {
					try {
						viewFilesIS[i] = new FileInputStream(viewFiles[i]);
					} catch (IOException ex) {
					}
				}
			}
		}

		for (int i = 0; i < addToViewFilesIS.length; i++) {
			if (addToViewFilesIS[i] == null) {
				if (addToViewIsStream[i]) {
					try {
						if (addToViewStream[i] == 0) {
							addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
						} else if (addToViewStream[i] == 1) {
							addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
						} else if (addToViewStream[i] == 2) {
							addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
							addToViewFilesIS2[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
						} else if (addToViewStream[i] == 3) {
							// Code 3 chains stdout then stderr in a SequenceInputStream, so
							// nothing from stderr is read until stdout reaches end of stream,
							// usually when the process exits.
							addToViewFilesIS[i] = new BufferedInputStream(new SequenceInputStream(procs[addToViewStreamFromExec[i]].getInputStream(), procs[addToViewStreamFromExec[i]].getErrorStream()));
						}
					} catch (Exception ex) {
					}
				} else {
					try {
						addToViewFilesIS[i] = new FileInputStream(addToViewFiles[i]);
					} catch (IOException ex) {
					}
				}
			}
		}

		// Executables whose output no view reads still have stdout and stderr opened here, so
		// their output is drained into the log below instead of being left unread.
		for (int i = 0; i < executableHasViewThatReadsFromStream.length; i++) {
			if (!executableHasViewThatReadsFromStream[i]) {
				if (execISout[i] == null) {
					try {
						execISout[i] = new BufferedInputStream(procs[i].getInputStream());
					} catch (Exception ex2) {
					}
				}
				if (execISerr[i] == null) {
					try {
						execISerr[i] = new BufferedInputStream(procs[i].getErrorStream());
					} catch (Exception ex2) {
					}
				}
			}
		}

		for (int i = 0; i < viewFilesIS.length; i++) {
			if (viewFilesIS[i] != null) {
				if (viewStream[i] == 2) {
					try {
						byte[] b;
						// available() keeps each poll from blocking on a running process. Only
						// bytes already buffered are appended, and the rest are picked up on a
						// later call.
						if (viewFilesIS[i] != null && viewFilesIS[i].available() > 0) {
							b = new byte[viewFilesIS[i].available()];
							viewFilesIS[i].read(b);
							viewText[i] = viewText[i] + "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
							if (b.length > 0) {
								shouldNotify = true;
							}
						}
					} catch (IOException ex) {
						// Nulling the stream makes the first loop open it again on the next call.
						viewFilesIS[i] = null;
					}
					try {
						byte[] b;
						if (viewFilesIS2[i] != null && viewFilesIS2[i].available() > 0) {
							b = new byte[viewFilesIS2[i].available()];
							viewFilesIS2[i].read(b);
							viewText[i] = viewText[i] + "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
							StringTokenizer st = new StringTokenizer(new String(b), newline);
							while (st.hasMoreElements()) {
								logger.warn("STDERR: " + st.nextToken());
							}
							if (b.length > 0) {
								shouldNotify = true;
							}
						}
					} catch (IOException ex) {
						viewFilesIS2[i] = null;
					}
				} else {
					try {
						byte[] b;
						if (viewFilesIS[i] != null && viewFilesIS[i].available() > 0) {
							b = new byte[viewFilesIS[i].available()];
							viewFilesIS[i].read(b);
							viewText[i] = viewText[i] + new String(b);
							if (viewStream[i] == 1) {
								StringTokenizer st = new StringTokenizer(new String(b), newline);
								while (st.hasMoreElements()) {
									logger.warn("STDERR: " + st.nextToken());
								}
							}
							if (b.length > 0) {
								shouldNotify = true;
							}
						}
					} catch (Exception ex) {
						viewFilesIS[i] = null;
					}
				}
			}
		}

		for (int i = 0; i < addToViewFilesIS.length; i++) {
			if (addToViewFilesIS[i] != null) {
				if (addToViewStream[i] == 2) {
					try {
						byte[] b = new byte[addToViewFilesIS[i].available()];
						addToViewFilesIS[i].read(b);
						viewText[addToViewStreamViewNumber[i]] = viewText[addToViewStreamViewNumber[i]] + "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
						if (b.length > 0) {
							shouldNotify = true;
						}
					} catch (Exception ex) {
					}
					try {
						byte[] b = new byte[addToViewFilesIS2[i].available()];
						addToViewFilesIS2[i].read(b);
						viewText[addToViewStreamViewNumber[i]] = viewText[addToViewStreamViewNumber[i]] + "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
						StringTokenizer st = new StringTokenizer(new String(b), newline);
						while (st.hasMoreElements()) {
							logger.warn("STDERR: " + st.nextToken());
						}
						if (b.length > 0) {
							shouldNotify = true;
						}
					} catch (Exception ex) {
					}
				} else {
					try {
						byte[] b = new byte[addToViewFilesIS[i].available()];
						addToViewFilesIS[i].read(b);
						String str = new String(b);
						if (viewTextIsHTML[addToViewStreamViewNumber[i]]) {
							str = prepareStringForHTML(new String(str));
							viewText[addToViewStreamViewNumber[i]] = viewText[addToViewStreamViewNumber[i]] + str;
						} else {
							viewText[addToViewStreamViewNumber[i]] = viewText[addToViewStreamViewNumber[i]] + new String(b);
						}
						if (addToViewStream[i] == 1) {
							StringTokenizer st = new StringTokenizer(new String(b), newline);
							while (st.hasMoreElements()) {
								logger.warn("STDERR: " + st.nextToken());
							}
						}
						if (b.length > 0) {
							shouldNotify = true;
						}
					} catch (IOException ex) {
					}
				}
			}
		}
		for (int i = 0; i < execISout.length; i++) {
			if (execISout[i] != null) {
				try {
					byte[] b = new byte[execISout[i].available()];
					execISout[i].read(b);
					String str = new String(b);
					StringTokenizer st = new StringTokenizer(str, newline);
					while (st.hasMoreElements()) {
						String logStr = st.nextToken();
						if (logStr != null && logStr.length() > 0) {
							logger.info("STDOUT: " + logStr);
						}
					}
				} catch (IOException ex) {
				}
			}
			if (execISerr[i] != null) {
				try {
					byte[] b = new byte[execISerr[i].available()];
					execISerr[i].read(b);
					String str = new String(b);
					StringTokenizer st = new StringTokenizer(str, newline);
					while (st.hasMoreElements()) {
						String logStr = st.nextToken();
						if (logStr != null && logStr.length() > 0) {
							logger.info("STDERR: " + logStr);
						}
					}
				} catch (IOException ex) {
				}
			}
		}
		if (shouldNotify) {
			thisObj.notifyViewsFromOutside();
		}
	}

	/**
	 * Polls once a second until the stop thread is gone, the node stops running, or a cancel is
	 * seen. Along the way it logs runner stdout and copies the progress ratio from the job's
	 * status file.
	 */
	public static void checkCmdRunnerStatusAndCreateStopIfCanceled(SchroNodeModel thisObj, NodeLogger logger, BufferedReader m_cmdRunnerStdOut, ExecutionContext m_exec, File tmpDir, String m_jobname, Process[] cmdRunnerProc, boolean setProgress) {
		boolean cont = (thisObj.m_cmdRunnerStopThread[0] != null && m_exec != null && thisObj.m_isRunning);
		boolean isCan = false;
		while (cont) {
			try {
				Thread thread = thisObj.m_cmdRunnerStopThread[0];
				Thread.sleep(1000);
				try {
					while (m_cmdRunnerStdOut != null && m_cmdRunnerStdOut.ready()) {
						logger.info(m_cmdRunnerStdOut.readLine());
					}
					File statusFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + ".status");
					long currLastModified = statusFile.lastModified();
					// By operator precedence this reads as isWindows || (newer && setProgress), so
					// on Windows the status file is read on every poll even when setProgress is
					// false.
					if (isWindows || currLastModified > thisObj.cmdRunnerStatusLastModified && setProgress) {
						BufferedReader statusFileBR = new BufferedReader(new FileReader(statusFile));
						while (statusFileBR.ready()) {
							String line = statusFileBR.readLine();
							// Only the first "ratio=" line is used; for example "ratio=0.25" sets
							// progress to 0.25. A value that does not parse throws
							// NumberFormatException, which the IOException handler does not catch.
							if (line.startsWith("ratio=")) {
								double ratio = Double.valueOf(line.substring(6));
								if (m_exec != null) {
									m_exec.setProgress(ratio, "Processing Jobs...");
								}
								statusFileBR.close();
								break;
							}
						}
						// Recording the timestamp means the file is reread on non-Windows only
						// after it changes.
						thisObj.cmdRunnerStatusLastModified = currLastModified;
					}
				} catch (IOException ex2) {
				}

				if (m_exec != null) {
					m_exec.checkCanceled();
				}
				if (thisObj.m_isCanceled) {
					isCan = true;
				} else {
					cont = (thisObj.m_cmdRunnerStopThread[0] != null && m_exec != null && thisObj.m_isRunning);
				}
			} catch (CanceledExecutionException cee) {
				isCan = true;
			} catch (InterruptedException ie) {
				isCan = true;
			}
			// Cancel is signalled to the runner by creating the ".stop" file beside the job list.
			// The runner process is then waited on, so this method returns only after it exits.
			if (isCan) {
				File stopFile = new File(thisObj.joblist_filename + ".stop");
				boolean created = false;
				try {
					// If the stop file already exists, createNewFile returns false, and
					// cancellation proceeds the same way.
					created = stopFile.createNewFile(); // don't do anything with this boolean
				} catch (java.io.IOException ioe) {
					ioe.printStackTrace();
				}
				logger.info("Created Stop File " + stopFile);
				cont = false;
				thisObj.m_isRunning = false;
				thisObj.m_status = "Canceled";
				thisObj.m_isCanceled = true;
				thisObj.notifyViewsFromOutside();
				if (cmdRunnerProc[0] != null) {
					try {
						cmdRunnerProc[0].waitFor();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	public static void logViewsOnError(NodeLogger logger, boolean viewShouldLogOnError[], String viewText[]) {
		int numLines = DraralinUIPlugin.getDefault().getPreferenceStore().getInt("number.loglines");
		for (int i = 0; i < viewShouldLogOnError.length; i++) {
			if (viewShouldLogOnError[i]) {
				Vector<String> logLines = new Vector<String>();
				StringTokenizer st = new StringTokenizer(viewText[i], newline);
				while (st.hasMoreElements()) {
					logLines.add(st.nextElement().toString());
					// Keeps a sliding window of the last numLines lines. With numLines 3 and five
					// lines of text, only lines 3 to 5 are logged. With numLines 0 or less, every
					// line is removed and nothing is logged.
					while (logLines.size() > 0 && logLines.size() > numLines) {
						logLines.remove(0);
					}
				}
				Enumeration en = logLines.elements();
				while (en.hasMoreElements()) {
					logger.warn("LOGFILE: " + en.nextElement());
				}
			}
		}
	}

	public static void clearAllFilesInDirectoryStartingWith(NodeLogger logger, String startsWith, File dir) {
		// Trimming first means a whitespace-only prefix is refused as well, since an empty prefix
		// would match every file.
		startsWith = startsWith.trim();
		if (startsWith.isEmpty()) {
			logger.debug("Got an empty string for startWith. So just exiting without deleting any " +
					"files as it will delete all files in the directory.");
			return;
		}

		/** get list of files starting with startsWith in dir and then delete them */
		SchrodFileUtils.listFilesStartingWith(dir, startsWith).ifPresent(filesList -> MAEFileUtils.clearFiles(filesList));
	}

	public static void clearReaders(List<Reader> allReaders) {
		if (allReaders == null || allReaders.isEmpty()) { // null check
			return;
		}

		// A failed close is logged and the loop goes on, so every reader gets a close attempt
		// before the list is emptied.
		for (Reader reader : allReaders) {
			try {
				reader.close();
			} catch (Exception ex) {
				logger.debug(ex.getMessage());
				ex.printStackTrace();
			}
		}
		allReaders.clear();
	}

	public static void clearFiles(List<File> allFiles) {
		if (allFiles == null || allFiles.isEmpty()) { // null check
			return;
		}

		// A failed delete is printed and the loop goes on to the remaining files.
		for (File file : allFiles) {
			try {
				SchrodFileUtils.deletePath(file, true);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void populateDataContainers(BufferedDataContainer bdc[], DataColumnSpec[][] allColumnSpecs, Vector<DataColumnSpecCreator>[] dataColumnSpecCreators, ExecutionContext exec) {
		DataColumnSpecCreator dcsc = null;
		for (int i = 0; i < allColumnSpecs.length; i++) {
			// The creators for table i define its columns in order, so column j of the spec comes
			// from the j-th creator.
			allColumnSpecs[i] = new DataColumnSpec[dataColumnSpecCreators[i].size()];
			int j = 0;
			Enumeration en = dataColumnSpecCreators[i].elements();
			while (en.hasMoreElements()) {
				dcsc = (DataColumnSpecCreator) en.nextElement();
				allColumnSpecs[i][j] = dcsc.createSpec();
				j++;
			}
			bdc[i] = exec.createDataContainer(new DataTableSpec(allColumnSpecs[i]));
			// A limit of 0 stops the container from collecting nominal possible values for the
			// column domains.
			bdc[i].setMaxPossibleValues(0);
		}
	}

	public static void populateDataContainers(BufferedDataContainer bdc[], DataColumnSpec[][] allColumnSpecs, List<DataColumnSpecCreator>[] dataColumnSpecCreators, ExecutionContext exec) {
		for (int i = 0; i < allColumnSpecs.length; i++) {
			allColumnSpecs[i] = new DataColumnSpec[dataColumnSpecCreators[i].size()];
			int j = 0;
			for (DataColumnSpecCreator dcsc : dataColumnSpecCreators[i]) {
				allColumnSpecs[i][j] = dcsc.createSpec();
				j++;
			}
			bdc[i] = exec.createDataContainer(new DataTableSpec(allColumnSpecs[i]));
			bdc[i].setMaxPossibleValues(0);
		}
	}

	public static void populateDataContainers(BufferedDataContainer bdc[], DataTableSpec dts[], ExecutionContext exec) {
		// bdc and dts are paired by index, so dts must be at least as long as bdc.
		for (int i = 0; i < bdc.length; i++) {
			bdc[i] = exec.createDataContainer(dts[i]);
			bdc[i].setMaxPossibleValues(0);
		}
	}

	public static void populateOutputDataTables(BufferedDataTable outputBT[], BufferedDataContainer bdc[], boolean redoDataTableSpec[], DataColumnSpec[][] allColumnSpecs, Vector<DataColumnSpecCreator>[] dataColumnSpecCreators, ExecutionContext exec) {
		DataColumnSpecCreator dcsc = null;
		for (int i = 0; i < allColumnSpecs.length; i++) {
			// The container must be closed before getTable. When columns were added or changed
			// during execution, the spec is rebuilt from the creators and put on the closed table
			// with createSpecReplacerTable.
			bdc[i].close();
			if (redoDataTableSpec[i]) {
				allColumnSpecs[i] = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				Enumeration en = dataColumnSpecCreators[i].elements();
				while (en.hasMoreElements()) {
					dcsc = (DataColumnSpecCreator) en.nextElement();
					allColumnSpecs[i][j] = dcsc.createSpec();
					j++;
				}
				outputBT[i] = exec.createSpecReplacerTable(bdc[i].getTable(), new DataTableSpec(allColumnSpecs[i]));
			} else {
				outputBT[i] = bdc[i].getTable();
			}
		}
	}

	public static void writeFirstCT(MaestroValue cell, FileWriter fileWriter, ExecutionContext exec) throws IOException {
		// A single-CT cell is written whole. Otherwise only the first parsed molecule is written.
		// The two newlines separate it from the next block.
		if (cell.getNumberOfCts() == 1) {
			fileWriter.write(cell.toString() + newline + newline);
		} else {
			Iterator<String> it = parseStringForMoleculesWithTypeIterator(NodeUtils.TypeEnum.MAESTRO, exec, cell.toString());
			if (it.hasNext()) {
				String molStr = it.next();
				fileWriter.write(molStr + newline + newline);
			}
		}
	}

	/**
	 * ctIndex is zero-based. With three CTs and ctIndex 1, CTs 0 and 2 are written back. A
	 * negative index leaves the file untouched, and an index past the end rewrites every CT.
	 */
	public static void removeCT(NodeUtils.TypeEnum typeEnum, File structFile, int ctIndex) throws Exception {
		if (ctIndex < 0) {
			return;
		}
		final File origFile = new File(structFile.getAbsolutePath() + ".orig");
		// The source is moved to ".orig" first, so the rewrite can stream from it into the
		// original name. If the rename fails, the method returns with the file unchanged.
		final boolean renameStatus = structFile.renameTo(origFile);
		if (!renameStatus) {
			logger.warnWithFormat("Could not rename '%s' to '%s'", structFile.getAbsolutePath(),
					origFile.getAbsolutePath());
			return;
		}

		final MatchStringFileIterator iterator = (MatchStringFileIterator) parseFileForMoleculesWithTypeIterator(
				typeEnum, origFile, null);
		final FileWriter fw = new FileWriter(structFile);
		// Entries from the iterator do not include the Maestro file header, so it is written once
		// before them.
		if (typeEnum == NodeUtils.TypeEnum.MAESTRO) {
			fw.write(maestroHeader);
		}

		int index = 0;
		while (iterator.hasNext()) {
			if (index == ctIndex) {
				iterator.next();
			} else {
				fw.write(iterator.next());
			}
			index++;
		}
		fw.close();
		iterator.closeStreams();
	}

	public static void writeSchroCell(DataCell cell, FileWriter fw, boolean changeInputTitleToRowID, HashMap<String, String> keyToTitle, RowKey key, NodeUtils.TypeEnum typeEnum, ExecutionContext m_exec) throws IOException {
		writeSchroCell(false, cell, fw, changeInputTitleToRowID, keyToTitle, key, typeEnum, m_exec);
	}

}
