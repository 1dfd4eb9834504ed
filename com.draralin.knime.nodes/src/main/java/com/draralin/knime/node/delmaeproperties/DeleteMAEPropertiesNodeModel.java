/*
 * Removes user-selected properties from the Maestro text in one column of the single input table
 * and outputs a one-column table with the rewritten cells. configure picks the column, falling
 * back to the first MaestroValue-compatible one, and reads the column's "ct_fields" property into
 * the list of deletable property names. execute checks the license, the temp directory preference
 * and the DRARALIN variable, runs a view-updating thread through MAEFileUtils, then rewrites each
 * row and collects the surviving property names into a new "ct_fields" property on the output
 * column. Settings hold the column name, property lists and selection bits, while internals hold
 * status flags and view texts in internalData.xml.
 */
package com.draralin.knime.node.delmaeproperties;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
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
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;

public class DeleteMAEPropertiesNodeModel extends SchroNodeModel {

	/**
	 * Set to this model at the end of the constructor and handed to the view-updating thread and
	 * MAEFileUtils helpers, so they can notify this node's views from another thread.
	 */
	DeleteMAEPropertiesNodeModel thisObj = null;
	
	static String nodeName = "DeleteMAEProperties";

	/*
	 * returns the current time, falling back to the locale format if the pattern fails
	 */
	static String getDateString() {
		try {
			// The pattern gives hours:minutes:seconds followed by month.day.year; the catch falls
			// back to the locale's short-date, long-time format.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.LONG)
					.format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * Per-process slots handed to the MAEFileUtils view helpers together with the view flag,
	 * index, file and stream arrays declared below.
	 */
	Process[] procs = new Process[0];

	boolean[] useWinRun = new boolean[0];
	boolean[] useWinSh = new boolean[0];
	boolean[] useWinNothing = new boolean[0];
	boolean[] executableHasViewThatReadsFromStream = new boolean[0];

	int[] viewStreamFromExec = new int[0];
	int[] addToViewStreamFromExec = new int[0];
	int[] viewStream = new int[0];
	int[] addToViewStream = new int[0];
	int[] addToViewStreamViewNumber = new int[0];

	boolean[] viewIsStream = new boolean[0];
	boolean[] addToViewIsStream = new boolean[0];
	File[] viewFiles = new File[0];
	File[] addToViewFiles = new File[0];

	/**
	 * MAEFileUtils.clearProc works on the shared view arrays for procNum, and views are refreshed
	 * only when it reports that something changed.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,
				viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
				execISerr, logger, procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}
	
	/**
	 * Passes the same per-view state as clearProc, plus the File arrays, stream flags and procs,
	 * so the helper can reopen the sources for procNum; this method does not notify views itself.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec, viewStream, addToViewStream,
				addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
				viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
				execISout, execISerr, procs, procNum); 
	}
	
	static String CFG_COLUMN_NAME = "column_name";

	/**
	 * Name of the input column to process. An empty or unknown name makes configure replace it
	 * with the first Maestro-compatible column.
	 */
	String m_columnName = "";
	String m_fn_columnName = "";

	static String CFG_PROPERTY_LIST = "property_list";
	static String CFG_PROPERTY_LIST_current = "property_list_current";
	static String CFG_PROPERTY_LIST_bits = "property_list_bits";
	/**
	 * Parallel arrays: m_propertyList_bits[i] true marks m_propertyList[i] for deletion, while
	 * m_propertyList_current holds the names read from the column at the last configure.
	 */
	String[] m_propertyList = new String[0];
	String[] m_propertyList_current = new String[0];
	boolean[] m_propertyList_bits = new boolean[0];

	
	public static NodeLogger logger = NodeLogger.getLogger(DeleteMAEPropertiesNodeModel.class);

	public boolean[] viewShouldLogOnError = new boolean[0];
	public boolean[] viewTextIsHTML = new boolean[0];
	public String[] beforeViewText = new String[0];
	public String[] viewText = new String[0];
	public String[] afterViewText = new String[0];

	/**
	 * Wall-clock milliseconds, set only when execute finishes without an exception.
	 */
	public long m_endOfExecutionTime = 0;

    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;

    public InputStream[] execISout;
    public InputStream[] execISerr;

    /**
     * One-slot holder for the view-updating thread; an array so the anonymous threads and
     * MAEFileUtils can read and clear the same slot.
     */
    Thread[] m_thread;
    
    /**
     * One-slot holder for the process of the exec thread; no process is started here, so it only
     * ever receives null.
     */
    public Process[] m_procArr;

	/**
	 * Constructor for the node model.
	 */
	protected DeleteMAEPropertiesNodeModel(
			) {
		// One input port and one output port.
		super(1, 1);
		
		for (int i = 0; i < viewText.length; i++) {
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = "";
			viewTextIsHTML[i] = false;
			viewShouldLogOnError[i] = false;
		}
		// Empty stream arrays rather than null, so the MAEFileUtils helpers always receive arrays.
		viewFilesIS = new InputStream[0];
		viewFilesIS2 = new InputStream[0];
		addToViewFilesIS = new InputStream[0];
		addToViewFilesIS2 = new InputStream[0];
		execISout = new InputStream[0];
		execISerr = new InputStream[0];
		
    	// The single-slot holders exist before execute, which writes and clears slot 0 around the
    	// thread run.
    	m_thread = new Thread[1];
    	m_thread[0] = null;
		m_procArr = new Process[1];
		m_procArr[0] = null;

		thisObj = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		HashMap[] smilesColToMolCol = new HashMap[1];
		for (int i = 0; i < smilesColToMolCol.length; i++) {
			smilesColToMolCol[i] = new HashMap();
		}
		
		String newline = MAEFileUtils.newline;

		// Emptied at the start of every run so ids from an earlier run do not carry over.
		allJobIdsToWaitFor.removeAllElements();
		
        // Handed to the clean-up helpers on both the cancel path and the normal end of execute.
        Vector<File> allTempFiles = new Vector();
        Vector<Reader> allTempReaders = new Vector();
		
		// The license check comes first, so nothing else runs without a license.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		// The "temp.dir" preference must name an existing directory; it is later passed to the
		// view-updating thread.
		String tmpDirSettingStr = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		File tmpDirSettingFile = new File(tmpDirSettingStr);
		if (!tmpDirSettingFile.exists() || !tmpDirSettingFile.isDirectory()) {
			throw new Exception("Temporary Directory '"+tmpDirSettingStr+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		// The error status is set and views notified before throwing, so the node view shows
		// "Error" and not a stale status.
		if (draralinVarTMP == null) {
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
		String draralinDir = draralinVarTMP + MAEFileUtils.separator;	
		String tmpDirStr = tmpDirSettingStr;
		File tmpDir = tmpDirSettingFile;

		// Kept for the duration of the run and set back to null only after a successful finish.
		m_exec = exec;




		String[] cmdlines;
		boolean[] hasErrors;
		boolean[] hasAllErrors;
		boolean[] hasErrorsForLine;
		cmdlines = new String[0];
		hasErrors = new boolean[inData.length];

		// hasAllErrors starts true and turns false at the first written row without errors, while
		// hasErrors turns true at the first row with errors.
		hasAllErrors = new boolean[inData.length];
		hasErrorsForLine = new boolean[inData.length];
			for (int i = 0; i < hasErrors.length; i++) {
				hasErrors[i] = false;
				hasAllErrors[i] = true;
				hasErrorsForLine[i] = false;
			}
			for (int i = 0; i < procs.length; i++) {
				procs[i] = null;
			}
			for (int i = 0; i < viewIsStream.length; i++) {
				viewStreamFromExec[i] = 0;
				viewStream[i] = 0;
				viewIsStream[i] = false;
				viewFiles[i] = null;
			}
			for (int i = 0; i < addToViewIsStream.length; i++) {
				addToViewStreamFromExec[i] = 0;
				addToViewStream[i] = 0;
				addToViewStreamViewNumber[i] = 0;
				addToViewFiles[i] = null;
				addToViewIsStream[i] = false;
			}	
			


			
			
			
			BufferedDataTable[] dataTablesCopy = inData;
			// this node starts no external process
			final Thread execThread = new Thread() {
				public void run() {
					Process proc = null;
					int m_rowNumber = 1;
					m_procArr[0] = proc;
				}
			};
			
			




			// View text and stream slots are cleared before the status switches to running, so
			// views do not show data from the previous run.
			for (int i = 0; i < viewText.length; i++) {
				viewText[i] = "";
			}
			for (int i = 0; i < viewFilesIS.length; i++) {
				viewFilesIS[i] = null;
				viewFilesIS2[i] = null;
			}
			for (int i = 0; i < addToViewFilesIS.length; i++) {
				addToViewFilesIS[i] = null;
				addToViewFilesIS2[i] = null;
			}
		    // Status flags and the view notification come before the threads start, so views
		    // already show "Running..." when updates arrive.
		    m_isComplete = false;
			m_isRunning = true;
			m_isCanceled = false;
			m_isError = false;
			m_status = "Running...";
			notifyViews(this);
			execThread.start();
			// Shared stop flag read by the view-updating thread, reset for this run.
			m_stopThread[0] = false;		
			
			// The helper receives the exec thread and all view state, plus m_stopThread and
			// m_thread, so it can follow the exec thread and refresh this node's views.
			m_thread[0] = new Thread() {
				public void run() {
					MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);
					
				}
			};
			
		    m_procArr[0] = null;
	        m_thread[0].start();
			// Waits for the exec thread; any Throwable, including an interrupt, is ignored and
			// execution goes on.
			try {
				execThread.join();
			} catch (Throwable t) {
			}
		    m_thread[0] = null;
		    m_procArr[0] = null;
		    
			// A final view refresh after the exec thread has finished.
			MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
		
			// If a cancel was flagged, temp readers and all view streams are closed, temp files
			// are deleted when the "delete.temp" preference is set, then the cancel hook runs and
			// the exception is thrown.
			if (m_isCanceled) {
		    	MAEFileUtils.clearReaders(allTempReaders);
		    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
				if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			    	MAEFileUtils.clearFiles(allTempFiles);
				}
				beforeCanceledException();
				throw new Exception("Canceled");
			}






		// Set to true before the row loop and passed with the creators to populateOutputDataTables
		// at the end.
		boolean[] redoDataTableSpec = new boolean[1];
		BufferedDataTable[] outputBT = new BufferedDataTable[inData.length];
		Vector[] dataColumnSpecCreators = new Vector[inData.length];
		for (int i = 0; i < inData.length; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;
		int colNum = 0;
		// findColumnIndex gives -1 when the name is absent, so this relies on configure having
		// checked the column.
		colNum = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
			// Remembers where the placeholder creator sits so it can be swapped later for one that
			// carries the "ct_fields" property.
			int dcscPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(colNum).getName(), DataType.getType(MaestroCell.class)));
		

		// Every property name still present in any rewritten cell, across all rows.
		HashSet allProps = new HashSet();
		{
			RowIterator rowIterator = inData[0].iterator();
			redoDataTableSpec[0] = true;
			DataRow dr = null;
			DataCell cell = null;
			String cellStr = null;
			
			boolean propsFinished = false;

				// properties selected for deletion
				HashSet allDelProps = new HashSet();
				// Example: list {a, b, c} with bits {false, true, true} gives the delete set {b,
				// c}.
				for (int i = 0; i < m_propertyList_bits.length; i++) {
					if (m_propertyList_bits[i]) {
						allDelProps.add(m_propertyList[i]);
					}
				}
				
				BufferedDataContainer bdc[] = new BufferedDataContainer[1];
				DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[1][];
				// The containers and specs are built from the creators as they are now, before
				// "ct_fields" is known; bdc[0] receives the rows below.
				MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

				int rowID = 0;
				int colID = 0;
				long prevTimeOutput = System.currentTimeMillis();
				logger.info("Preparing output");
				boolean continueToNextRow = true;
				boolean anyOutput = false;
				rowID = 0;
				colID = 0;
				// A second iterator over the same table supplies row keys, so output rows keep
				// their input keys.
				RowIterator keyRowIterator = null;
				HashSet allRowKeys = new HashSet();
				if (inData.length > 0) {
					keyRowIterator = inData[0].iterator();
				}
				// The loop makes one more pass after the last input row: that pass writes nothing,
				// ends the loop and finalises the column properties.
				while (continueToNextRow) {
					hasErrorsForLine[0] = false;	

					DataRow keyDataRow = (keyRowIterator != null && keyRowIterator.hasNext()) ? keyRowIterator.next() : null;
					RowKey rk = null;
					Vector<DataCell> allDataCells = new Vector();
					{
							// Without an input row a key "Row"+rowID is made, and rowID is raised
							// until the key is unused; e.g. if "Row0" is taken, rowID becomes 1
							// and the key "Row1".
							rk = (keyDataRow != null) ? keyDataRow.getKey() : new RowKey("Row" + rowID);
						while (allRowKeys.contains(rk.toString())) {
							rowID++;
							rk = (keyDataRow != null) ? keyDataRow.getKey() : new RowKey("Row" + rowID);
						}
						allRowKeys.add(rk.toString());
						if (rowIterator.hasNext()) {
							dr = rowIterator.next();						
							{
								cell = dr.getCell(colNum);
								// Missing cells are passed through unchanged and add no property
								// names.
								if (cell.isMissing()) {
									allDataCells.add(cell);
								} else {
				    				cellStr = cell.toString();

				    				// The cell's text form is rewritten without the selected
				    				// properties, the remaining names are added to allProps, and a
				    				// new Maestro cell is built from the result.
				    				cellStr = MAEFileUtils.removePropertiesInMAEString(allDelProps, cellStr); 
									MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps);
									allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr));
								}
							}

						} else {
							// no more input rows: store the remaining properties on the column
							continueToNextRow = false;
			    			// Guards the column property update so it happens once.
			    			if (!propsFinished) {
			    				Hashtable<String, String> outProps = new Hashtable();
			    			    

			    				try {
			    			    	// Example: with remaining properties {p1, p2} this yields
			    			    	// "p1\tp2\t# atoms\t# bonds\t", in HashSet iteration order;
			    			    	// configure skips the two count entries when reading it back,
			    			    	// so they are not offered for deletion.
			    			    	String ctFieldsString = "";
			    			    	Iterator it;
			    			    		it = allProps.iterator();
			    			    		while(it.hasNext()) {
			    			    			ctFieldsString+=it.next()+"\t";
			    			    		}
		    			    		ctFieldsString += "# atoms"+"\t";
		    			    		ctFieldsString += "# bonds"+"\t";
	    			    			outProps.put("ct_fields",ctFieldsString);
			    			    } catch (Exception ex) {
			    			    	ex.printStackTrace();
			    			    }
								
								// Replaces the placeholder creator at dcscPlace with one carrying
								// the new properties, keeping the column name and MaestroCell
								// type.
								dcsc = new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(colNum).getName(), DataType.getType(MaestroCell.class));
								dcsc.setProperties(new DataColumnProperties(outProps));
								dataColumnSpecCreators[0].remove(dcscPlace);
								dataColumnSpecCreators[0].insertElementAt(dcsc, dcscPlace);								
			    				
								
								
			    				propsFinished = true;
			    			}
						}

					}

					// Cancellation is checked once per pass, including the final pass, and sets
					// the canceled status and notifies views before throwing.
					boolean isCan = false;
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

					// here is where we finally write the row out
					if (continueToNextRow) {
						anyOutput = true;
						// Copies the collected cells in order; with one processed column each row
						// holds one cell.
						DataCell dc[] = new DataCell[allDataCells.size()];
						int q = 0;
						Enumeration en = allDataCells.elements();
						while (en.hasMoreElements()) {
							cell = (DataCell)en.nextElement();
							dc[q] = cell;
							q++;
						}

						// The row keeps key rk, the input row's key when there is one.
						DataRow row = new DefaultRow(rk, dc);
						bdc[0].addRowToTable(row);

						// Increase the row ID for the generated table.
						rowID++;

						if (hasErrorsForLine[0]) {
							hasErrors[0] = true;
						}
						if (hasAllErrors[0] && !hasErrorsForLine[0]) {
							hasAllErrors[0] = false;
						}
					}
				}

				// anyOutput stays false when the input table has no rows; the node then ends in
				// error status after waiting for a still-set view thread and logging the views
				// flagged for error logging.
				if (!anyOutput) {
					JobHostManager.checkScriptsVariable(logger);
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
					throw new Exception("Output files not found.");
				}
				logger.info("Finished preparing output: time "
						+ ((System.currentTimeMillis() - prevTimeOutput) / 1000.0)
						+ " seconds");
				
            	// Converts the filled container into the output table, passing the creators that
            	// now hold the "ct_fields" version of the column.
            	MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
    	}
    	
    	// Clean-up mirrors the cancel path: readers and view streams closed, temp files deleted
    	// only when "delete.temp" is set.
    	MAEFileUtils.clearReaders(allTempReaders);
    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
	    	MAEFileUtils.clearFiles(allTempFiles);
		}
		
    	
		exec.setProgress(1.0, "Finished");

	    // The final status is set before m_exec is cleared and the end time recorded.
	    m_isRunning = false;
		m_status = "Finished";
	    m_isComplete = true;
		notifyViews(this);
		m_exec = null;
		m_endOfExecutionTime = System.currentTimeMillis();
		return outputBT;
	}

	@Override
	protected void reset() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
        // Collects validation messages; only the first is thrown at the check below.
        Vector<String> invalidSettingsStrings = new Vector();

		// if the configured column is missing, fall back to the first Maestro column
		if ((inSpecs != null) && (inSpecs[0] != null) && (m_columnName != null) && (inSpecs[0].getColumnSpec(m_columnName) == null)) {
			// Clearing the name lets the next block pick a fallback column.
			m_columnName = null;
		}
		// Example: columns [name: String, s1: Maestro, s2: Maestro] select "s1"; with no
		// compatible column the name stays null and the check below fails.
		if (m_columnName == null || m_columnName.trim().length() == 0) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}

		}


		// Rejects a missing spec, a blank name, an absent column or a column not compatible with
		// MaestroValue.
		if (m_columnName == null || m_columnName.trim().length() == 0 || inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName) == null || !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class)) {
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
		}

		if (!invalidSettingsStrings.isEmpty()) {
			throw new InvalidSettingsException(invalidSettingsStrings.firstElement());
		}
		// The output is one table with one column, named as the input column and typed
		// MaestroCell, matching what execute writes.
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int i = 0; i < 1; i++) {
			dataColumnSpecCreators[i] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;
		int colNum = 0;
		if (inSpecs.length == 0) {
				colNum = inSpecs[0].findColumnIndex(m_columnName);
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator(inSpecs[0].getColumnSpec(colNum).getName(), DataType.getType(MaestroCell.class)));
			
		} else {
				colNum = inSpecs[0].findColumnIndex(m_columnName);
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator(inSpecs[0].getColumnSpec(colNum).getName(), DataType.getType(MaestroCell.class)));
		}





	        // Reads the tab-separated "ct_fields" property of the chosen column; e.g. "a\tb\t#
	        // atoms\t" yields [a, b], with entries trimmed and the two count entries skipped.
	        DataColumnSpec dcs = inSpecs[0].getColumnSpec(m_columnName);
	        DataColumnProperties dcp = dcs.getProperties();
	        String prop = dcp.getProperty("ct_fields");
	        Vector<String> constraints = new Vector(); 
	        if (prop != null) {
	        	StringTokenizer st = new StringTokenizer(prop, "\t");
	        	while (st.hasMoreElements()) {
	        		String str = ((String)st.nextElement()).trim();
	                if (str == null) {
	                	continue;
	                }
	                if (str.equals("# atoms")) {
	                	continue;
	                }
	                if (str.equals("# bonds")) {
	                	continue;
	                }
	                constraints.add(str);
	        	}
	        }
	        m_propertyList_current = constraints.toArray(new String[0]);       

	        // Only when no list was saved does the current list become the offered list, with all
	        // bits false, so nothing is deleted by default; a saved list is kept even if the
	        // column's properties change.
	        if (m_propertyList == null || m_propertyList.length == 0) {
	        	m_propertyList = m_propertyList_current;
		    	m_propertyList_bits = new boolean[m_propertyList.length];
	        }

    	
        // Joins the messages with " and ", e.g. ["x", "y"] gives "x and y".
        if (!invalidSettingsStrings.isEmpty()) {
        	String invString = "";
        	Enumeration en = invalidSettingsStrings.elements();
        	while (en.hasMoreElements()) {
        		String iS = (String)en.nextElement();
        		if (en.hasMoreElements()) {
        			invString += iS+" and ";
        		} else {
        			invString += iS;
        		}
        	}

            throw new InvalidSettingsException(
            		invString);
        }
 
        // Builds each table spec from its creators in order; a table without creators stays null.
        DataTableSpec[] dts = new DataTableSpec[1];
        for (int i = 0; i < 1; i++) {
        	if (dataColumnSpecCreators[i].size() > 0) {
        		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
        		int j = 0;
        		Enumeration en = dataColumnSpecCreators[i].elements();
        		while (en.hasMoreElements()) {
        			dcsc = (DataColumnSpecCreator)en.nextElement();
        			allDataColumnSpecsForTable[j] = dcsc.createSpec();
        			j++;
        		}
        		dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
        	}
        }
        return dts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// The property list, current list and bits are saved as parallel arrays under their own
		// keys.
		settings.addString(CFG_COLUMN_NAME, m_columnName);
		settings.addStringArray(CFG_PROPERTY_LIST, m_propertyList);
		settings.addStringArray(CFG_PROPERTY_LIST_current, m_propertyList_current);
		settings.addBooleanArray(CFG_PROPERTY_LIST_bits, m_propertyList_bits);

		// The plugin's Bundle-Version header is saved so later loads can log a version change.
		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String loadedVersionString = "";
		// A missing version key is tolerated and leaves an empty string, which logs the older-node
		// message below.
		try {
			loadedVersionString = settings.getString("draralin_plugin_version");
		} catch (Exception e) {
			// version before 10036
		}
		// Any exception in the version comparison is ignored; it only affects logging.
		try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			} else {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");					
				}
			}
		} catch (Exception e) {
		}

		try {
			// The column name is optional; a missing key keeps the current value.
			m_columnName = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {
		}
        // The three property arrays are required; a missing key throws InvalidSettingsException.
        m_propertyList = settings.getStringArray(CFG_PROPERTY_LIST);
        m_propertyList_current = settings.getStringArray(CFG_PROPERTY_LIST_current);
        m_propertyList_bits = settings.getBooleanArray(CFG_PROPERTY_LIST_bits);


				// View texts and status flags are read when present; the first missing key
				// silently ends these reads, keeping the values already assigned.
				try {
					for (int i = 0; i < viewText.length; i++) {
						viewText[i] = settings.getString("view_" + i);
						beforeViewText[i] = settings.getString("bview_" + i);					
						afterViewText[i] = settings.getString("aview_" + i);
						viewTextIsHTML[i] = settings.getBoolean("hview_" + i);
					}

				    String stat = settings.getString("status_setting");
				    m_status = stat;
				    boolean isRun = settings.getBoolean("isrunning_setting");
				    m_isRunning = isRun;
				    boolean isCan = settings.getBoolean("iscanceled_setting");
				    m_isCanceled = isCan;
				    boolean isComp = settings.getBoolean("iscomplete_setting");
				    m_isComplete = isComp;
				    boolean isErr = settings.getBoolean("iserror_setting");
				    m_isError = isErr;
				} catch (InvalidSettingsException ise) {
				}




	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
        // Mirrors the version logging of loadValidatedSettingsFrom.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {
        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                // version before 10036
                logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
            } else {
                if (!currentVersionString.equals(loadedVersionString)) {
                    logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");                    
                }
            }
        } catch (Exception e) {
        }

		// check if property exists first
        try {
			// The column name is read only to test for it; failures are ignored.
			String propStr = settings.getString(CFG_COLUMN_NAME);
		} catch (Exception e) {
		}
        // Reading the three arrays is the real check: a missing key throws
        // InvalidSettingsException and rejects the settings.
        String[] propArr = settings.getStringArray(CFG_PROPERTY_LIST);
        String[] propArr2 = settings.getStringArray(CFG_PROPERTY_LIST_current);
        boolean[] propBits = settings.getBooleanArray(CFG_PROPERTY_LIST_bits);




	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {


				try {
					// The internals file is optional; when it is absent the fields keep their
					// values.
					File f = new File(nodeInternDir, "internalData.xml");
					if (f.exists()) {
						FileInputStream fis = new FileInputStream(f);
						NodeSettingsRO config = NodeSettings.loadFromXML(fis);
						fis.close();


						    String stat = config.getString("status_setting");
						    m_status = stat;
						    boolean isRun = config.getBoolean("isrunning_setting");
						    m_isRunning = isRun;
						    boolean isCan = config.getBoolean("iscanceled_setting");
						    m_isCanceled = isCan;
						    boolean isComp = config.getBoolean("iscomplete_setting");
						    m_isComplete = isComp;
						    boolean isErr = config.getBoolean("iserror_setting");
						    m_isError = isErr;
								for (int i = 0; i < viewText.length; i++) {

									// Each view is stored as a sub-config "view_i" holding the
									// keys view, bview, aview and hview, the layout written by
									// saveInternals.
									Config subConfig = config.getConfig("view_" + i);
										viewText[i] = subConfig.getString("view");
										beforeViewText[i] = subConfig.getString("bview");					
										afterViewText[i] = subConfig.getString("aview");
										viewTextIsHTML[i] = subConfig.getBoolean("hview");
								}


					}
				} catch (InvalidSettingsException ise) {
					// Wrapped because this method may throw only IOException or
					// CanceledExecutionException; the original is kept as cause.
					IOException ioe = new IOException(ise.getMessage());
					ioe.initCause(ise);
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
		    // Status flags go in as top-level keys and each view as a "view_i" sub-config, the
		    // layout loadInternals reads back.
		    Config config = new NodeSettings("DeleteMAEProperties_internal");




		    config.addString("status_setting", m_status);
		    config.addBoolean("isrunning_setting", m_isRunning);
		    config.addBoolean("iscanceled_setting", m_isCanceled);
		    config.addBoolean("iscomplete_setting", m_isComplete);
		    config.addBoolean("iserror_setting", m_isError);
			for (int i = 0; i < viewText.length; i++) {     
				Config subConfig = config.addConfig("view_" + i);
				if (viewText[i] != null) {
					// Form-feed characters are stripped, and the cleaned text also replaces the
					// field itself.
					viewText[i] = viewText[i].replaceAll(String.valueOf((char)12), "");
					subConfig.addString("view", viewText[i]);
				} else {
					// Null texts are stored as empty strings, so loadInternals always finds every
					// key.
					subConfig.addString("view", "");
				}
				subConfig.addBoolean("hview", viewTextIsHTML[i]);
				if (beforeViewText[i] != null) {
					subConfig.addString("bview", beforeViewText[i]);
				} else {
					subConfig.addString("bview", "");
				}
				if (afterViewText[i] != null) {
					subConfig.addString("aview", afterViewText[i]);
				} else {
					subConfig.addString("aview", "");
				}
			}




		    
		    // Same file name that loadInternals looks for.
		    File f = new File(nodeInternDir, "internalData.xml");
		    FileOutputStream fos = new FileOutputStream(f);
		    config.saveToXML(fos);
	}






}
