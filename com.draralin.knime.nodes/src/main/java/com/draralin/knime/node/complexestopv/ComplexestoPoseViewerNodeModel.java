/*
 * Runs the pv_convert.py script over Maestro structures taken from one input column and turns what
 * it writes into a table with a CT column of Maestro cells. Copies of the input columns, renamed
 * with an "_input" suffix, can come first. execute writes the column to a temporary file and
 * builds the command line from the split flags. It runs the script on one thread while a second
 * thread feeds its output to the node views, and after both join it reads the script's output file
 * or files row by row. configure predicts the same column layout before execution, and the
 * settings methods persist the flags that steer both.
 */
package com.draralin.knime.node.complexestopv;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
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
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class ComplexestoPoseViewerNodeModel extends SchroNodeModel {
	/**
	 * Holds this instance so the anonymous thread in execute can hand the node model, rather than
	 * the thread itself, to ViewData.
	 */
	ComplexestoPoseViewerNodeModel thisObj = null;
	
	static String nodeName = "ComplexestoPoseViewer";
    /**
     * Column types accepted by validateSpecs in configure and by the file preparation in execute.
     */
    static String[] m_allowedInputTypes = new String[] {"Maestro"};
	
	//////////////////// Node-specific code BEGIN
	
	String m_columnName = "";
	/**
	 * Set by configure from m_columnName; it falls back to 0 when the name is not found in the
	 * input spec.
	 */
	int m_columnIndex = 0;
	static String CFG_INCLUDE_INPUT = "include_input";
	boolean m_includeInput = true;
	
	static String CFG_SPLIT_PV = "split_pv";
	/**
	 * The split flags pick the script mode in execute. When several are true, split_pv wins over
	 * split_ligand, which wins over split_receptor.
	 */
	boolean m_splitPV = true;
	
	static String CFG_SPLIT_LIGAND = "split_ligand";
	boolean m_splitLigand = false;
	
	static String CFG_SPLIT_RECEPTOR = "split_receptor";
	boolean m_splitReceptor = false;
	
	static String CFG_ASL_EXPRESSION = "asl_expression";
	public String m_aslExpression = "";
	
    //////////////////// Node-specific code END

	//  Name of the script to be invoked.
	final static String PV_CONVERT = "pv_convert.py";
	
    //use threads
    Thread[] m_thread = new Thread[1];

	/**
	 * Passes 1, 1 to the base constructor; configure and execute each work with a single input
	 * table and return a single output table.
	 */
	protected ComplexestoPoseViewerNodeModel() {
		super(1, 1);
		m_thread[0] = null;
		thisObj = this;
		logger = NodeLogger.getLogger(ComplexestoPoseViewerNodeModel.class);
	}

	/**
	 * Runs the script and builds the output table. It throws on cancellation, on a failed launch,
	 * on a missing pose viewer file and when no row was added, and before each throw it closes
	 * readers and view streams and, if the plugin says so, deletes temp files.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, ExecutionContext exec) throws Exception {
		checkLicense();
		checkDraralin();
        File tempDir = getTempDir();
		clearAllViews();
		allJobIdsToWaitFor.removeAllElements();
		
		Vector allTempFiles = new Vector();
		Vector allTempReaders = new Vector();
		
		m_exec = exec;
		
		String jobname = getJobName(nodeName+"_");
		
		// An empty input still runs the script but skips the row loop, so the run ends with a
		// warning instead of an error.
		boolean m_emptyTable = false;
		if (inData[0].size() == 0) {
			m_emptyTable = true;
		}
		
		// One-element final arrays let the anonymous thread below set the failure flag and read
		// the command line; execute reads the flag only after joining that thread.
		final String[] cmdlines = new String[1];
		final boolean[] hasErrors = new boolean[1];
		final boolean[] hasAllErrors = new boolean[1];
		final boolean[] hasErrorsForLine = new boolean[1];
		final boolean[] execFailed = new boolean[1];

		for (int startFileCount = 0; startFileCount < 1; startFileCount++) {
			hasErrors[startFileCount] = false;
			hasAllErrors[startFileCount] = true;
			hasErrorsForLine[startFileCount] = false;
		}

		long prevTime = System.currentTimeMillis();
		// Writes the Maestro column named by m_columnName to a temporary input file; allTempFiles
		// is handed over here and later passed to clearFiles by each cleanup path.
		File inputFile = NodeUtils.prepareFileFromColumn(inData[0], jobname, m_columnName, m_allowedInputTypes,
				tempDir, logger, false, allTempFiles, null);
		logger.info("Finished preparing file time " + getElapsedTime(prevTime));

		cmdlines[0] = MAEFileUtils.prepareScriptCmd(PV_CONVERT);
		//Input file portion
		cmdlines[0] = cmdlines[0] + " " + inputFile;

		//////////////////// Node-specific code BEGIN
		cmdlines[0] = cmdlines[0] + " -mode";

		String m_outputFileExtension = "";
		File outfilePV = null;
		// Only the first true flag sets the mode and the output suffix. split_pv is read from one
		// combined file, <jobname>-out_pv.mae, while the other modes are read later as numbered
		// per-row files.
		if (m_splitPV) {
			cmdlines[0] = cmdlines[0] + " split_pv";
			m_outputFileExtension = "_pv.mae";
			outfilePV = new File(tempDir, jobname + "-out" + m_outputFileExtension);
		} else if (m_splitLigand) {
			cmdlines[0] = cmdlines[0] + " split_ligand";
			m_outputFileExtension = "_lig.mae";
		} else if (m_splitReceptor) {
			cmdlines[0] = cmdlines[0] + " split_receptor";
			m_outputFileExtension = "_recep.mae";
		}

		if (m_splitLigand || m_splitReceptor) {
			cmdlines[0] = cmdlines[0] + " -s";
		}
		//////////////////// Node-specific code END

		//use threads
        final Thread execThread = new Thread() {
            // Runs the script to completion in tempDir, registering its stdout/stderr as a view
            // source before waitFor blocks. An IOException or InterruptedException only sets
            // execFailed, which execute checks after the join.
            public void run() {
                try {
                    Process proc = null;
                    ViewData vData = null;
                    long startTime = System.currentTimeMillis();
                    logger.info("Running command '" + cmdlines[0] + "'");

                    boolean fromDist=true;
                    MAEFileUtils.loadFileToScriptTempIfNotExists(PV_CONVERT, logger, fromDist);

                    proc = MAEFileUtils.exec( cmdlines[0], null, tempDir );
                    
                    m_allProcs.add(proc);

                    vData = new ViewData(thisObj, m_viewSource.STDOUTERR, m_viewDest.NODEVIEW, proc, 0);
                    m_views.add(vData);
                    proc.waitFor();
                    // Skips the timing log on a canceled run; execute handles the cancellation
                    // itself after joining.
                    if (m_isCanceled) return;
                    logger.info("Completed time: " + getElapsedTime(startTime));


                } catch ( IOException ioe ) {
                    execFailed[0] = true;
                    ioe.printStackTrace();
                } catch ( InterruptedException ie ) {
                    execFailed[0] = true;
                    ie.printStackTrace();
                }
            }
        };

        setStatus(Status.RUNNING);

        execThread.start();
        // The stop flag is reset before the second thread starts, which passes execThread and
        // tempDir to waitForExecThreadAndUpdateViews.
        m_stopThread[0] = false;
        m_thread[0] = new Thread() {
            public void run() {
                waitForExecThreadAndUpdateViews(execThread, tempDir);
            }
        };
        m_thread[0].start();
        // Waits for the script thread first, ignoring any Throwable from that join, then for the
        // view thread; checkAndUpdateViews then runs once more on this thread after both have
        // ended.
        try {execThread.join();} catch (Throwable e) {}
        if (m_thread[0] != null) {
        	m_thread[0].join();
        }
        m_thread[0] = null;
        checkAndUpdateViews();

		// Cancellation is checked before execFailed, so a canceled run reports Canceled even if
		// the launch also failed.
		if (m_isCanceled) {
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			setStatus(Status.CANCELLED);
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tempDir);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}

		if (execFailed[0]) {
			setStatus(Status.ERROR);
			logViews();
			releaseTempResources(allTempReaders, allTempFiles, jobname, tempDir);
			throw new Exception("Script " + PV_CONVERT + " could not be run.");
		}

		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[1];
		final Vector[] dataColumnSpecCreators = new Vector[1];
		for (int startFileCount = 0; startFileCount < 1; startFileCount++) {
			dataColumnSpecCreators[startFileCount] = new Vector();
		}
		
		DataColumnSpecCreator dcsc = null;

		//add the input columns if needed
		if (m_includeInput) {
			// Each input column is copied under its name plus "_input", so "Structure" becomes
			// "Structure_input"; configure builds the same columns in the same order.
			for (int i=0; i<inData[0].getDataTableSpec().getNumColumns(); i++) {
				String oldColumnName = inData[0].getDataTableSpec().getColumnSpec(i).getName();
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(i)));
				dcsc.setName(oldColumnName + "_input");
			}
		}
		
		int ctColumnPlace = -1;
		
		HashSet allProps = new HashSet();
		boolean finishedProps = false;
		redoDataTableSpec[0] = true;
		// The CT column follows the copied input columns. ctColumnPlace records its index for
		// finishPopulatingAllPropertiesMaestro: 0 when input is not included, otherwise the input
		// column count.
		dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
		ctColumnPlace = dataColumnSpecCreators[0].size();
		dataColumnSpecCreators[0].add(dcsc);


		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

		long rowID = 0;
		long prevTime_OUTPUT_0 = System.currentTimeMillis();
		logger.info("Preparing output");
		// inRowIterator supplies the cells to copy while rowIterator_for_key_0 supplies row keys;
		// both walk the same input table in step.
		RowIterator inRowIterator = inData[0].iterator();

		// Per-row output files are numbered from 1, so in ligand mode the first row reads
		// <jobname>-out1_lig.mae, the second <jobname>-out2_lig.mae, and so on.
		int fileNumber = 1;
		String fileNumberString = String.format("%d", new Integer(fileNumber));

		boolean continueToNextRow_0 = (!m_emptyTable);
		boolean anyOutput_0 = m_emptyTable;

		DataRow dataRow_for_key_0 = null;
		RowKey rk = null;
		RowIterator rowIterator_for_key_0 = null;
		HashSet allRowKeys_0 = new HashSet();
		
		if (inData.length > 0) {
			rowIterator_for_key_0 = inData[0].iterator();
		}

		//////////////////// Node-specific code BEGIN
		Iterator pvIter = null;
		// In pose viewer mode the combined file must exist before the loop, and one CT iterator
		// over it is shared by all rows.
		if (m_splitPV) {
			if (!outfilePV.exists()) {
				releaseTempResources(allTempReaders, allTempFiles, jobname, tempDir);
				setStatus(Status.ERROR);
				throw new Exception("Output file '" + outfilePV.getName() + "' not found");
			}
			BufferedReader br = new BufferedReader( new FileReader(outfilePV));
			allTempReaders.add(br);
			pvIter = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br, outfilePV, true, true, 1, 100000);
		}
		//////////////////// Node-specific code END

		while (continueToNextRow_0) {
			dataRow_for_key_0 = null;
			if ((rowIterator_for_key_0 != null) && rowIterator_for_key_0.hasNext()) {
				dataRow_for_key_0 = rowIterator_for_key_0.next();
			}

			//Generate row key
			rk = null;
			if (dataRow_for_key_0 != null) {
				rk = dataRow_for_key_0.getKey();
			} else {
				rk = new RowKey("Row" + rowID);
			}			

			// When the key was already used, rowID is raised and the key rebuilt, so generated
			// keys go Row1, Row2 and so on until a free one appears.
			for (; allRowKeys_0.contains(rk.toString()); ) {
				rowID++;
				rk = null;
				if (dataRow_for_key_0 != null) {
					rk = dataRow_for_key_0.getKey();
				} else {
					rk = new RowKey("Row" + rowID);
				}

			}

			allRowKeys_0.add(rk.toString());

			Vector allDataCells = new Vector();
			// Without copied input, the input iterator plays no part in stopping the loop.
			if (m_includeInput) {
				if (inRowIterator.hasNext()) {
					DataRow dr = inRowIterator.next();
					for (int cellNumber = 0; cellNumber < dr.getNumCells(); cellNumber++) {
						allDataCells.add(dr.getCell(cellNumber));
					}
				} else {
					continueToNextRow_0 = false;
				}
			}

			try {
					hasErrorsForLine[0] = false;
					//////////////////// Node-specific code BEGIN
					if (m_splitPV) {
						// Two CTs are consumed per row, so a file with 6 CTs gives 3 rows. When
						// none remain, the loop ends and the property columns are finalised once.
						if (pvIter.hasNext()) {
							// each pose viewer entry is a receptor CT followed by a ligand CT
							StringBuffer sb = new StringBuffer();
							sb.append(pvIter.next().toString());
							sb.append(pvIter.next().toString());
							MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(sb.toString(), allProps, m_exec, logger, tempDir, allTempFiles);
							allDataCells.add(MAEFileUtils.createMaestroInstance(sb.toString(), null, logger));
						} else {
							continueToNextRow_0 = false;
							hasErrorsForLine[0] = true;
							if (!finishedProps) {
								MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, ctColumnPlace);
								finishedProps = true;
							}
						}
					} else {
						// The file counter advances on every pass, found or not, so row N always
						// reads file N. A missing file gives a missing cell rather than shifting
						// later rows.
						File outFile = new File(tempDir, jobname + "-out" + fileNumberString + m_outputFileExtension); 
						if (outFile.exists()) {
							StringBuffer sb = new StringBuffer();
							BufferedReader outReader = null;
							outReader = new BufferedReader( new FileReader(outFile));
							allTempReaders.add(outReader);

							String line = null;
							while ((line = outReader.readLine()) != null) {
								sb.append(line + MAEFileUtils.newline);
							}
							outReader.close();

							String sbString = sb.toString();
							if (!MAEFileUtils.hasAnyMaestro(sbString)) {
								allDataCells.add(DataType.getMissingCell());
								hasErrorsForLine[0] = true;
							} else {
								int sbPlace = -1;
								// Everything up to and including the first "}" after the version
								// key is dropped and the rest trimmed before the cell is made.
								if ((sbPlace = sbString.indexOf("s_m_m2io_version")) >= 0) {
									// skip the file header block
									int sbEndPlace = -1;
									sbEndPlace = sbString.indexOf("}", sbPlace);
									sb = new StringBuffer();
									sb.append(sbString.substring(sbEndPlace+1).trim());
									MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(sb.toString(), allProps, m_exec, logger, tempDir, allTempFiles);
									allDataCells.add(MAEFileUtils.createMaestroInstance(sb.toString(), null, logger));
									sb = null;
								} else {
									MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(sb.toString(), allProps, m_exec, logger, tempDir, allTempFiles);
									allDataCells.add(MAEFileUtils.createMaestroInstance(sb.toString(), null, logger));
								}
							}
							fileNumber++;
							fileNumberString = String.format("%d", new Integer(fileNumber));

						} else {
							allDataCells.add(DataType.getMissingCell());
							fileNumber++;
							fileNumberString = String.format("%d", new Integer(fileNumber));
							hasErrorsForLine[0] = true;
						}
					}

					//////////////////// Node-specific code END
			} catch (ArrayIndexOutOfBoundsException aibe) {
				continueToNextRow_0 = false;
				if (!finishedProps) {
					MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, ctColumnPlace);
					finishedProps = true;
				}
			} catch (OutOfMemoryError ex) {
				logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
				MAEFileUtils.clearReaders(allTempReaders);
				closeAllViewStreams();
				setStatus(Status.ERROR);
				if (DraralinUIPlugin.deleteTempFiles()) {
					MAEFileUtils.clearFiles(allTempFiles);
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tempDir);
				}
				beforeCanceledException();
				throw ex;
			} catch (Exception ex) {
				logger.error("Exception: message='" + ex.getMessage() + "'");
				MAEFileUtils.clearReaders(allTempReaders);
				closeAllViewStreams();
				setStatus(Status.ERROR);
				if (DraralinUIPlugin.deleteTempFiles()) {
					MAEFileUtils.clearFiles(allTempFiles);
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tempDir);
				}
				beforeCanceledException();
				throw ex;
			}

			// rowID counts the rows already added. With 3 input rows the fourth pass sees rowID 3,
			// so its row is discarded even though its files were read.
			if (rowID >= inData[0].size()) {
				continueToNextRow_0 = false;
			}
			// Cancellation is checked once per pass, after the row's output was read but before
			// its row is added.
			boolean isCan = false;
			try {
				exec.checkCanceled();
			} catch (CanceledExecutionException cee) {
				isCan = true;
			}

			if (isCan) {
				releaseTempResources(allTempReaders, allTempFiles, jobname, tempDir);
				setStatus(Status.CANCELLED);
				throw new Exception("Canceled");
			}

			// Cells are copied in order, input cells first and then the CT cell, matching the
			// order of the column creators built above.
			if (continueToNextRow_0) {
				anyOutput_0 = true;
				DataCell[] dc = new DataCell[allDataCells.size()];
				int q = 0;
				for (Enumeration en = allDataCells.elements(); en.hasMoreElements(); ){
					dc[q] = (DataCell)en.nextElement();
					q++;
				}
				DataRow row = new DefaultRow(rk, dc);
				bdc[0].addRowToTable(row);
				rowID++;
				if (hasErrorsForLine[0]) 
					hasErrors[0] = true;
				if (hasAllErrors[0] && !hasErrorsForLine[0]) 
					hasAllErrors[0] = false;
			}
		}

		// Finalises the property columns if no loop exit did so, as when the table was empty or
		// the loop ended on the rowID check.
		if (!finishedProps) {
			MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, ctColumnPlace);
			finishedProps = true;
		}

		// Empty input counts as output here, so this error fires only when the input had rows yet
		// none was added.
		if (!anyOutput_0) {
			setStatus(Status.ERROR);
			logViews();
			releaseTempResources(allTempReaders, allTempFiles, jobname, tempDir);
			throw new Exception("Output files not found.");
		}

		logger.info("Finished preparing output: time " + ((System.currentTimeMillis()-prevTime_OUTPUT_0)/1000.0) + " seconds");
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		releaseTempResources(allTempReaders, allTempFiles, jobname, tempDir);
		
		if (m_emptyTable) {
			setWarningMessage("No output found");
		}

		exec.setProgress(1.0, "Finished");

		setStatus(Status.FINISHED);
		m_exec = null;
		return outputBT;
	}

	/**
	 * Closes the readers and view streams. Temp files, and every file in tempDir whose name starts
	 * with the job name, are deleted only when the plugin's delete setting is on.
	 */
	private void releaseTempResources(Vector allTempReaders, Vector allTempFiles, String jobname, File tempDir) {
		MAEFileUtils.clearReaders(allTempReaders);
		closeAllViewStreams();
		if (DraralinUIPlugin.deleteTempFiles()) {
			MAEFileUtils.clearFiles(allTempFiles);
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tempDir);
		}
	}

	protected void reset() {}

	/**
	 * Predicts the output spec before execution: the optional renamed input columns, then a CT
	 * column carrying the chosen input column's "ct_fields" property. validateSpecs may replace
	 * m_columnName, and the result stays in the field for execute.
	 */
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException {
		final int inport = 0;

		//Check input column name, or if not specified then pick first column that matches profile
		m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
		m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);

		if (m_columnIndex < 0) {
			m_columnIndex = 0;
		}
		
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int startFileCount = 0; startFileCount < 1; startFileCount++) {
			dataColumnSpecCreators[startFileCount] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;
		
		
		//add the input columns if needed
		if (m_includeInput) {
			for (int i=0; i<inSpecs[0].getNumColumns(); i++) {
				String oldColumnName = inSpecs[0].getColumnSpec(i).getName();
				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(i)));
				dcsc.setName(oldColumnName + "_input");
			}
		}
		
		int oldColIdx = inSpecs[0].findColumnIndex(m_columnName);

		dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
		Hashtable props = new Hashtable();
		String oldProps = "";
		// When the column is not found or its spec has no ct_fields entry, the CT column gets
		// empty properties.
		if (oldColIdx >= 0) {
			oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
		}
		if (oldProps != null) {
			props.put("ct_fields", oldProps);
		}
		DataColumnProperties dcp = new DataColumnProperties(props);
		dcsc.setProperties(dcp);

		DataTableSpec[] dts = new DataTableSpec[1];
		for (int startFileCount = 0; startFileCount < 1; startFileCount++) {
			// A table whose creator list is empty would stay null, but the CT column is always
			// added, so the single spec is always built.
			if (dataColumnSpecCreators[startFileCount].size() > 0) {
				DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[startFileCount].size()];
				int j = 0;
				for (Enumeration en = dataColumnSpecCreators[startFileCount].elements(); en.hasMoreElements(); ) {
					dcsc = (DataColumnSpecCreator)en.nextElement();
					allDataColumnSpecsForTable[j] = dcsc.createSpec();
					j++;
				}
				dts[startFileCount] = new DataTableSpec(allDataColumnSpecsForTable);
			}
		}
		return dts;
	}

	/**
	 * Writes every setting plus the plugin version under the keys that loadValidatedSettingsFrom
	 * reads.
	 */
	protected void saveSettingsTo(NodeSettingsWO settings) {
		settings.addString("column_name", m_columnName);
		settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
		settings.addBoolean(CFG_SPLIT_PV, m_splitPV);
		settings.addBoolean(CFG_SPLIT_LIGAND, m_splitLigand);
		settings.addBoolean(CFG_SPLIT_RECEPTOR, m_splitReceptor);
		settings.addString(CFG_ASL_EXPRESSION, m_aslExpression);
		
		settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
	}
	
	/**
	 * include_input is the only key whose absence throws; when any other key is missing, its field
	 * keeps its current value.
	 */
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
		printPluginVersion(settings);
		
		try {
			m_columnName = settings.getString("column_name");
		} catch (Exception e) {}
		m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
		try {
			m_splitPV = settings.getBoolean(CFG_SPLIT_PV);
		} catch (InvalidSettingsException e) {
			//all ok
		}
		try {
			m_splitLigand = settings.getBoolean(CFG_SPLIT_LIGAND);
		} catch (InvalidSettingsException e) {
			//all ok
		}
		try {
			m_splitReceptor = settings.getBoolean(CFG_SPLIT_RECEPTOR);
		} catch (InvalidSettingsException e) {
			//all ok
		}
		try {
			m_aslExpression = settings.getString(CFG_ASL_EXPRESSION);
		} catch (InvalidSettingsException e) {
			//all ok
		}
	}

	/**
	 * Accepts any settings; keys are read only in loadValidatedSettingsFrom.
	 */
	protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
	}
}
