/*
 * Reorders the columns of one input table into a stored output order and copies each input row's
 * cells into that order under new row keys Row0, Row1 and so on. configure and execute both
 * reconcile the stored order with the incoming column names: saved names that still exist keep
 * their place, gone ones are dropped and new ones are appended. loadValidatedSettingsFrom does the
 * same against the saved column list. execute first checks the license, the temp.dir preference
 * and the DRARALIN environment variable, then waits on an execution thread while a monitor thread
 * refreshes the views through MAEFileUtils, and only then builds the output table. Status flags
 * and per-view texts are shared with the views through notifyViews and are kept in
 * internalData.xml by saveInternals and loadInternals.
 */
package com.draralin.knime.node.columnreorder;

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
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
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
 * This is the model implementation of ColumnReorder.
 * 
 */
public class ColumnReorderNodeModel extends SchroNodeModel {

	/**
	 * Holds this model so the anonymous monitor thread in execute can hand the model itself to
	 * MAEFileUtils; inside that thread's run method, this would mean the thread.
	 */
	ColumnReorderNodeModel thisObj=null;

	static String nodeName="ColumnReorder";

	
	/**
	 * Returns the current time formatted as hours:minutes:seconds followed by month.day.year; if
	 * building or applying that pattern throws, it falls back to the default locale's short-date,
	 * long-time format.
	 */
	static String getDateString() {
	    try {
	        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
	        return sdf.format(Calendar.getInstance().getTime());
	    } catch (Exception ex) {
	        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
	    }
	}
	/**
	 * Per-process and per-view stream state: entries at the same index describe the same process
	 * or view, execute resets them before each run, and all of them are handed to MAEFileUtils for
	 * the view updates. They start with zero length.
	 */
	Process[] procs=new Process[0];
	boolean[] useWinRun=new boolean[0];
	boolean[] useWinSh=new boolean[0];
	boolean[] useWinNothing=new boolean[0];
	boolean[] executableHasViewThatReadsFromStream=new boolean[0];
	int[] viewStreamFromExec=new int[0];
	int[] addToViewStreamFromExec=new int[0];
	int[] viewStream=new int[0];
	int[] addToViewStream=new int[0];
	
	/**
	 * Each add-to-view entry records the view number it feeds; execute resets it to zero with the
	 * other add-to-view fields.
	 */
	int[] addToViewStreamViewNumber=new int[0];
	boolean[] viewIsStream=new boolean[0];
	boolean[] addToViewIsStream=new boolean[0];
	File[] viewFiles=new File[0];
	File[] addToViewFiles=new File[0];

	/**
	 * Asks MAEFileUtils to clear the view streams and text belonging to process procNum; the views
	 * are refreshed only when that call reports a change.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
				viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText,
				addToViewStream, addToViewStreamViewNumber, addToViewFilesIS,
				addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger,
				procNum);
		if (shouldNotify) {
			notifyViews(this);
		}
	}

	/**
	 * Reopens the view and add-to-view streams of process procNum through MAEFileUtils, which
	 * receives the full set of view arrays and the process array; unlike clearProc it never
	 * notifies the views itself.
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
 * Settings key for the input table's column names, which configure refreshes from the incoming
 * spec each time it runs.
 */
static String CFG_COLUMN_LIST = "column_list";
	String[] m_columnList=new String[0]; 
	
	
	/**
	 * Settings key for the output column order; execute emits columns in exactly this order after
	 * reconciling it with the input.
	 */
	static String CFG_COLUMN_OUTPUT_LIST = "column_output_list";
	String[] m_columnOutputList=new String[0]; 
	
	
	public static NodeLogger logger =
		NodeLogger.getLogger(ColumnReorderNodeModel.class);

    /**
     * Per-view text pieces and flags, indexed by view number; saveInternals and loadInternals
     * persist the before, main and after text and the HTML flag of each view.
     */
    public boolean[] viewShouldLogOnError=new boolean[0];
    public boolean[] viewTextIsHTML=new boolean[0];
    public String[] beforeViewText=new String[0];
    public String[] viewText=new String[0];
    public String[] afterViewText=new String[0];
    /**
     * Set to the clock time in milliseconds just before execute returns its output.
     */
    public long  m_endOfExecutionTime=0L;
    public  InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;

	public  InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
	public  InputStream[] execISout;
    public InputStream[] execISerr;
    
    /**
     * One-element holders: slot 0 keeps the monitor thread and the current process so MAEFileUtils
     * can read and clear them while execute waits.
     */
    Thread[] m_thread;
    public Process[] m_procArr;


	protected ColumnReorderNodeModel() {

		super(1, 1);
    	execISout=new InputStream[0];
    	
    	execISerr=new InputStream[0];
    	
		// Gives each view an empty before, main and after text and clears its flags; the loop runs
		// once per entry of viewShouldLogOnError.
		for (int i=0;i<viewShouldLogOnError.length;i++) {
			beforeViewText[i]="";
			viewText[i]="";
			afterViewText[i]="";
			viewShouldLogOnError[i]=false;
			viewTextIsHTML[i]=false;
		}
		viewFilesIS=new InputStream[0];
		viewFilesIS2=new InputStream[0];
		addToViewFilesIS=new InputStream[0];
		addToViewFilesIS2=new InputStream[0];
        m_thread=new Thread[1];
        m_thread[0]=null;
        m_procArr=new Process[1];
        m_procArr[0]=null;
        
        thisObj=this;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        HashMap[] smilesColToMolCol=new HashMap[1];
        for (int i=0;i<smilesColToMolCol.length;i++) {
        	smilesColToMolCol[i]=new HashMap();
        }
        String newline=MAEFileUtils.newline;

    	// Empties allJobIdsToWaitFor before the run; the two vectors gather temporary files and
    	// readers that are released at the end or on cancel.
    	allJobIdsToWaitFor.removeAllElements();
    	Vector<File> allTempFiles=new Vector<File>();
    	Vector<Reader> allTempReaders=new Vector<Reader>();
		// Execution stops with an exception when DraralinUIPlugin reports no license, before any
		// status or view is touched.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}
		
		
		
			// The temp.dir preference must name an existing directory; that directory is later
			// handed to the monitor thread.
			String tmpDirStr_1=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
			File tmpDir1=new File(tmpDirStr_1);
			if (!tmpDir1.exists() || !tmpDir1.isDirectory()) {
				throw new Exception("Temporary Directory '"+tmpDirStr_1+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
			}
			// Blanks all view text before the run so the views show nothing from an earlier
			// execution.
			for (int view_number=0;view_number<viewText.length; view_number++) {
	    		beforeViewText[view_number]="";
	    		viewText[view_number]="";
	    		afterViewText[view_number]="";
				viewTextIsHTML[view_number]=false;
			}
			
			// Without the DRARALIN environment variable the node switches to error status, tells
			// the views, and fails with FileNotFoundException.
			String draralinVarTMP=MAEFileUtils.getenv("DRARALIN");
			if (draralinVarTMP==null) {
				FileNotFoundException e=new FileNotFoundException("DRARALIN variable not set");
				m_isComplete=false;
				m_isCanceled=false;
				m_isRunning=false;
				m_isError=true;
				m_status="Error";
				notifyViews(this);
	
				throw e;
	
			}
			draralinVarTMP+=MAEFileUtils.separator;
    		boolean m_true=true; 
			
			// keep the saved order of existing columns, then append any new input columns
			Vector<String> columnOutputList=new Vector<String>();
			HashSet<String> allColumnOutput=new HashSet<String>();
			boolean changeOutputList=false;
			// Example: saved order [C, X, A] over input columns A, B, C keeps C and A, drops X,
			// then the second loop appends B, giving [C, A, B].
			for (int i=0;i<m_columnOutputList.length;i++) {
				String cn=m_columnOutputList[i];
				DataColumnSpec dcs=inData[0].getDataTableSpec().getColumnSpec(cn);
				if (dcs!=null) {
					allColumnOutput.add(cn);	
					columnOutputList.add(cn);	
				} else {
					changeOutputList=true;
				}
			}
			// New input columns are appended in their input order; any change replaces the stored
			// list, which is then also what saveSettingsTo writes.
			for (int i=0;i<inData[0].getDataTableSpec().getNumColumns();i++) {
				DataColumnSpec dcs=inData[0].getDataTableSpec().getColumnSpec(i);
				if (!allColumnOutput.contains(dcs.getName())) {
					columnOutputList.add(dcs.getName());	
					changeOutputList=true;
				}
			}
			if (changeOutputList) {
				m_columnOutputList=columnOutputList.toArray(new String[0]);
			}
			
			m_exec=exec;
					String[] cmdlines=new String[0];
			
					// One entry per output table: hasAllErrors starts true and turns false on the
					// first row without errors, hasErrors turns true on the first row with one,
					// and hasErrorsForLine is reset at the start of each row.
					boolean[] hasErrors=new boolean[1];
					boolean[] hasAllErrors=new boolean[1];
					boolean[] hasErrorsForLine=new boolean[1];
					for (int i=0;i<hasErrors.length;i++){
						hasErrors[i]=false;
						hasAllErrors[i]=true;
						hasErrorsForLine[i]=false;
					}
								
				// Resets the process slots and every view stream index, flag and file so the
				// monitor starts from a clean state.
				for (int procNum=0;procNum<procs.length;procNum++) {
					procs[procNum]=null;
				}
				for (int streamViewNum=0;streamViewNum<viewStream.length;streamViewNum++) {
					viewStreamFromExec[streamViewNum]=0;
					viewStream[streamViewNum]=0;
					viewIsStream[streamViewNum]=false;
					viewFiles[streamViewNum]=null;
				}
				for (int addViewNum=0;addViewNum<addToViewFilesIS.length;addViewNum++) {
					addToViewStreamFromExec[addViewNum]=0;
					addToViewStream[addViewNum]=0;
					addToViewStreamViewNumber[addViewNum]=0;
					addToViewFiles[addViewNum]=null;
					addToViewIsStream[addViewNum]=false;
				}
				final  BufferedDataTable[] finData=inData; 
				// The execution thread only stores a null process in m_procArr[0]; no external
				// process is started here.
				Thread execThread=  new Thread() {
						public void run() {
								int m_rowNumber=1;
								Process proc=null;
								m_procArr[0] = proc;
						}
					};
					for (int i=0;i<viewText.length;i++) {
						viewText[i]="";
					}
					for (int i=0;i<viewFilesIS.length;i++) {
						viewFilesIS[i]=null;
						viewFilesIS2[i]=null;
					}
					for (int i=0;i<addToViewFilesIS.length;i++) {
						addToViewFilesIS[i]=null;
						addToViewFilesIS2[i]=null;
					}
					// Marks the node running and notifies the views before any thread starts, so
					// they show Running during the wait.
					m_isComplete=false;
					m_isRunning=true;
					m_isCanceled=false;
					m_isError=false;
					m_status="Running...";
					notifyViews(this);
					execThread.start();
					m_stopThread[0]=false;
				    // The monitor thread waits on execThread and updates the views through
				    // MAEFileUtils; m_stopThread[0] is cleared first, and m_thread is passed in so
				    // the helper sees both the stop flag and the thread slot.
				    m_thread[0]=new Thread() {
							public void run() {
						    	MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText,logger, thisObj, m_stopThread, m_thread,tmpDir1);
							}
						};

				    m_procArr[0]=null;
				    m_thread[0].start();
				    
					// Blocks until the execution thread ends; any throwable from the join,
					// including an interrupt, is ignored and the run goes on.
					try {	
						execThread.join();
					} catch (Throwable t) {
					} 
					// Empties both holders once the execution thread has finished.
					m_thread[0]=null;
					m_procArr[0]=null;
					
					// Gives the views a final refresh from the collected streams before the table
					// is built.
					MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
			    	// A cancel flagged during the wait releases readers and view streams, deletes
			    	// temp files only when the delete.temp preference is set, runs
			    	// beforeCanceledException and fails with "Canceled".
			    	if (m_isCanceled) {
			    		MAEFileUtils.clearReaders(allTempReaders);
			    		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
						if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				    		MAEFileUtils.clearFiles(allTempFiles);
				    	}
			    		beforeCanceledException();
			    		throw new Exception("Canceled");
			    	}
			
	boolean[] redoDataTableSpec=new boolean[1];
	
				BufferedDataTable[] outputBT=new BufferedDataTable[1];
					// One creator per output column in m_columnOutputList order, copying name,
					// type and properties from the input column, so the output spec differs from
					// the input only in column order; after the reconciliation above every listed
					// name exists in the input.
					Vector<DataColumnSpecCreator>[] dataColumnSpecCreators=new Vector[1];
					for (int tableIdx=0;tableIdx<dataColumnSpecCreators.length;tableIdx++) {
						dataColumnSpecCreators[tableIdx]=new Vector<DataColumnSpecCreator>();
					}
					DataColumnSpecCreator dcsc=null;
						for (int i=0;i<m_columnOutputList.length;i++) {
							String cn=m_columnOutputList[i];
							DataColumnSpec dcs=inData[0].getDataTableSpec().getColumnSpec(cn);
							dcsc=new DataColumnSpecCreator(
									cn, 
									dcs.getType());
							dcsc.setProperties(dcs.getProperties());
							dataColumnSpecCreators[0].add(dcsc);
						}
					// ri_e supplies the data rows; a second iterator over the same table is
					// advanced in step with it inside the loop.
					RowIterator ri_e=inData[0].iterator();

					// MAEFileUtils fills bdc and allColumnSpecs from the creators; bdc[0] receives
					// the output rows.
					BufferedDataContainer[] bdc=new BufferedDataContainer[1];
					DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[1][];
					MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);
					int rowID=0;
					int colID=0;
					long prevTime_OUTPUT_0=System.currentTimeMillis();
					logger.info("Preparing output");
					boolean continueToNextRow_0=true;
					boolean anyOutput_0=false;
					rowID=0;
					colID=0;
					RowIterator rowIterator_for_key_0=null;
					// Row keys already handed out, checked so that each new key is unique.
					HashSet<String> allRowKeys_0=new HashSet<String>();

					if (inData.length>0) {
						rowIterator_for_key_0=inData[0].iterator();
					}
					// The loop runs once per input row plus once more: the final pass finds ri_e
					// exhausted, clears continueToNextRow_0 and adds no row, but still checks for
					// cancel. An empty input table gives one pass and an empty output.
					while (continueToNextRow_0) {
				    	boolean isCan=false;
						hasErrorsForLine[0]=false;
						DataRow dataRow_for_key_0=null;
						if (rowIterator_for_key_0!=null && rowIterator_for_key_0.hasNext()) {
							dataRow_for_key_0=rowIterator_for_key_0.next();
							
						}

						RowKey rk=null;
						
						// Input row keys are not reused; rows are named Row0, Row1 and so on from
						// rowID, which grows after each added row.
						rk=new RowKey("Row"+rowID);
						// If the candidate key is already taken, rowID is advanced until
						// "Row"+rowID is free.
						while (allRowKeys_0.contains(rk.toString())) {
							rowID++;
							rk=new RowKey("Row"+rowID);
						}
						allRowKeys_0.add(rk.toString());
						
						// copy the cells of the next input row in output column order
						Vector allDataCells=new Vector();
						if (ri_e.hasNext()) {
							DataRow dr=ri_e.next();
							for (int cellIdx=0;cellIdx<m_columnOutputList.length;cellIdx++) {
								// findColumnIndex maps each output name to its input position; for
								// example, output order [C, A, B] over input A, B, C reads the
								// cells at indices 2, 0 and 1.
								int indx=inData[0].getDataTableSpec().findColumnIndex(m_columnOutputList[cellIdx]);
								allDataCells.add(dr.getCell(indx));
							}
						} else {
							continueToNextRow_0=false;
						}
						
						// Cancel is checked once per row; a cancel clears the running flag, sets
						// Canceled status, notifies the views and throws, so no output table is
						// produced.
						try {
					    	exec.checkCanceled();
						} catch (CanceledExecutionException cee) {
							isCan=true;
						}

						if (isCan) {
							m_isRunning=false;
							m_status="Canceled";
							m_isCanceled=true;
							notifyViews(this);

							beforeCanceledException();
					    	throw new Exception("Canceled");
						} else {
							if (continueToNextRow_0) {
								anyOutput_0=true;
								// Copies the collected cells into an array, still in output column
								// order, to form the row.
								DataCell[]	dc = new DataCell[allDataCells.size()];
								int q=0;
					        	for (Enumeration en=allDataCells.elements();en.hasMoreElements();) {
					        		dc[q]=(DataCell) en.nextElement();
					        		q++;
					        	}
								DataRow row=new DefaultRow(rk,dc);
								bdc[0].addRowToTable(row);
								// rowID is advanced only after a row is added, so consecutive rows
								// get consecutive keys.
								rowID++;
								if (hasErrorsForLine[0]) {
									hasErrors[0]=true;
								}
								if (hasAllErrors[0]) {
									if (!hasErrorsForLine[0]) {
										hasAllErrors[0]=false;
									}
								}
							}}
				}
					
				if (!anyOutput_0) {
					anyOutput_0=true;
				}
				
				logger.info("Finished preparing output: time "+(((double)System.currentTimeMillis()-prevTime_OUTPUT_0)/1000)+" seconds");
					
				// MAEFileUtils turns the filled containers into the returned tables, using
				// redoDataTableSpec and the column specs.
				MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
	
			exec.setProgress(1.0,"Finished");
			
    	// The normal path releases the same resources as the cancel path, again deleting temp
    	// files only under delete.temp.
    	MAEFileUtils.clearReaders(allTempReaders);
    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    		MAEFileUtils.clearFiles(allTempFiles);
    	}
    
			
			// Final status is Finished with the complete flag set; the views are notified and
			// m_exec is cleared before the end time is recorded.
			m_isRunning=false;
			m_status="Finished";
			m_isComplete=true;
			notifyViews(this);
		m_exec=null;
    	m_endOfExecutionTime=System.currentTimeMillis();
        return outputBT;
    }

    /**
     * {@inheritDoc}
     */
    protected void reset() {

    }

    /**
     * {@inheritDoc}
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    	// Collects messages for an InvalidSettingsException thrown further down.
    	Vector<String> invalidSettingsStrings=new Vector<String>();

		boolean m_true=true;
		
    	// m_columnList always mirrors the current input spec, so saveSettingsTo writes the
    	// incoming names.
    	m_columnList=new String[inSpecs[0].getNumColumns()];
    	for (int i=0;i<inSpecs[0].getNumColumns();i++) {
			m_columnList[i]=inSpecs[0].getColumnSpec(i).getName();
    	}
		// With no stored output order the method returns null, leaving the output spec unknown;
		// execute, by contrast, fills an empty order with all input columns.
		if (m_columnOutputList==null||m_columnOutputList.length==0) {
			return null;
		} else {
			// Same reconciliation as in execute: saved names that still exist keep their order,
			// missing ones are dropped and new input columns are appended.
			Vector<String> columnOutputList=new Vector<String>();
			HashSet<String> allColumnOutput=new HashSet<String>();
			boolean changeOutputList=false;
			for (int i=0;i<m_columnOutputList.length;i++) {
				String cn=m_columnOutputList[i];
				DataColumnSpec dcs=inSpecs[0].getColumnSpec(cn);
				if (dcs!=null) {
					allColumnOutput.add(cn);	
					columnOutputList.add(cn);	
				} else {
					changeOutputList=true;
				}
			}
			for (int i=0;i<inSpecs[0].getNumColumns();i++) {
				DataColumnSpec dcs=inSpecs[0].getColumnSpec(i);
				if (!allColumnOutput.contains(dcs.getName())) {
					columnOutputList.add(dcs.getName());	
					changeOutputList=true;
				}
			}
			if (changeOutputList) {
				m_columnOutputList=columnOutputList.toArray(new String[0]);
			}
			
			Vector<DataColumnSpecCreator>[] dataColumnSpecCreators=new Vector[1];
			for (int tableIdx=0;tableIdx<dataColumnSpecCreators.length;tableIdx++) {
				dataColumnSpecCreators[tableIdx]=new Vector<DataColumnSpecCreator>();
			}
			DataColumnSpecCreator dcsc=null;
			// Both branches build the same creators; if building one throws, the output order
			// falls back to the plain input order copied from m_columnList.
			if (inSpecs.length==0) {
				try {
					for (int i=0;i<m_columnOutputList.length;i++) {
						String cn=m_columnOutputList[i];
						DataColumnSpec dcs=inSpecs[0].getColumnSpec(cn);
						dcsc=new DataColumnSpecCreator(
								cn, 
								dcs.getType());
						dcsc.setProperties(dcs.getProperties());
						dataColumnSpecCreators[0].add(dcsc);
					}
				} catch (Exception ex) {
					m_columnOutputList=new String[m_columnList.length];
					System.arraycopy(m_columnList, 0, m_columnOutputList, 0, m_columnList.length);
				}
			} else {
				try {
					for (int i=0;i<m_columnOutputList.length;i++) {
						String cn=m_columnOutputList[i];
						DataColumnSpec dcs=inSpecs[0].getColumnSpec(cn);
						dcsc=new DataColumnSpecCreator(
								cn, 
								dcs.getType());
						dcsc.setProperties(dcs.getProperties());
						dataColumnSpecCreators[0].add(dcsc);
					}
				} catch (Exception ex) {
					m_columnOutputList=new String[m_columnList.length];
					System.arraycopy(m_columnList, 0, m_columnOutputList, 0, m_columnList.length);
				}
			}
			// Messages are joined with " and ", so [a, b, c] becomes "a and b and c".
			String invString="";
			if (!invalidSettingsStrings.isEmpty()) {
				for (Enumeration en=invalidSettingsStrings.elements();en.hasMoreElements();) {
					String iS=(String) en.nextElement();
					if (en.hasMoreElements()) {
						invString+=iS+" and ";
					} else {
						invString+=iS;
					}
				}
				throw new InvalidSettingsException(invString);
			}
			// One spec per output table; a table whose creator list is empty, as for an input
			// without columns, is left null in the returned array.
			DataTableSpec[] dts=new DataTableSpec[1];
			for (int tableIdx=0;tableIdx<dts.length;tableIdx++) {
				if (dataColumnSpecCreators[tableIdx].size()>0) {
					DataColumnSpec[] allDataColumnSpecsForTable=new DataColumnSpec[dataColumnSpecCreators[tableIdx].size()];
					int j=0;
					for (Enumeration en=dataColumnSpecCreators[tableIdx].elements();en.hasMoreElements();j++) {
						dcsc=(DataColumnSpecCreator) en.nextElement();
						allDataColumnSpecsForTable[j]=dcsc.createSpec();
					}
					dts[tableIdx]=new DataTableSpec(allDataColumnSpecsForTable);
				}
			}
			return dts;
		}
    }

    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// Stores both column arrays and the plugin bundle version, which loading and validation
    	// compare with the running version.
    	settings.addStringArray(CFG_COLUMN_LIST, m_columnList);
    	settings.addStringArray(CFG_COLUMN_OUTPUT_LIST, m_columnOutputList);
    	settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    	
    }

    /**
     * {@inheritDoc}
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
		// A missing version key leaves the empty string, which is logged as an older node; any
		// exception while reading or comparing versions is swallowed, so version information never
		// blocks loading.
		String loadedVersionString="";
		try {
			loadedVersionString=settings.getString("draralin_plugin_version");
		} catch (Exception e) {}
		try {
			String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
		if ((loadedVersionString==null)||(loadedVersionString.toString().trim().length()==0)) {
			logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
		} else {
		if (!currentVersionString.equals(loadedVersionString)) {
			logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
		}}} catch (Exception e) {}
		
    	
    	// Unlike the version, both column arrays are read without a catch, so a missing key ends
    	// loading with InvalidSettingsException.
    	m_columnList=settings.getStringArray(CFG_COLUMN_LIST);
    	m_columnOutputList=settings.getStringArray(CFG_COLUMN_OUTPUT_LIST);

		// View texts, HTML flags and status flags are optional here; the first missing key stops
		// this block, and the values not yet read keep their current contents.
		try {
	        String intString = "";
			for (int view_number=0;view_number<viewText.length;view_number++) {
				intString="view_"+view_number;
				viewText[view_number]=settings.getString(intString);
				intString="bview_"+view_number;
				beforeViewText[view_number]=settings.getString(intString);
				intString="aview_"+view_number;
				afterViewText[view_number]=settings.getString(intString);
				intString="hview_"+view_number;
				viewTextIsHTML[view_number]=settings.getBoolean(intString);
			}
	        m_status = settings.getString("status_setting");
	        m_isRunning = settings.getBoolean("isrunning_setting");
	        m_isCanceled = settings.getBoolean("iscanceled_setting");
	        m_isComplete = settings.getBoolean("iscomplete_setting");
	        m_isError = settings.getBoolean("iserror_setting");
		} catch (InvalidSettingsException ex) {
			//nothing to do here
		}
		// drop output columns that are not in the column list and append the missing ones

			HashSet<String> allInList=new HashSet<String>();
			// Reconciles the output order against the column list: column list [A, B, C] with
			// output [C, X, A] keeps C and A, drops X, and appends B, giving [C, A, B].
			HashSet<String> allInOutputList=new HashSet<String>();
			boolean changeOutputList=false;
			Vector<String> columnOutputList=new Vector<String>();
			for (int i=0;i<m_columnList.length;i++) {
				allInList.add(m_columnList[i]);
			}
			for (int i=0;i<m_columnOutputList.length;i++) {
				allInOutputList.add(m_columnOutputList[i]);
				if (allInList.contains(m_columnOutputList[i])) {
					columnOutputList.add(m_columnOutputList[i]);
				} else {
					changeOutputList=true;
				}
			}
			for (int i=0;i<m_columnList.length;i++) {
				if (!allInOutputList.contains(m_columnList[i])) {
					columnOutputList.add(m_columnList[i]);	
					changeOutputList=true;
				}
			}
			if (changeOutputList) {
				m_columnOutputList=columnOutputList.toArray(new String[0]);
			}
	}

    /**
     * {@inheritDoc}
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
		// The version is read and logged the same way as in loading, with every error swallowed.
		String loadedVersionString="";
		try {
			loadedVersionString=settings.getString("draralin_plugin_version");
		} catch (Exception e) {}
		try {
			String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
		if ((loadedVersionString==null)||(loadedVersionString.toString().trim().length()==0)) {
			logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
		} else {
			if (!currentVersionString.equals(loadedVersionString)) {
				logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
			}
		}} catch (Exception e) {}
    	// The results are discarded; reading them only checks that both keys exist, since a
    	// missing key throws InvalidSettingsException.
    	settings.getStringArray(CFG_COLUMN_LIST);
    	settings.getStringArray(CFG_COLUMN_OUTPUT_LIST);

    }

    /**
     * {@inheritDoc}
     */
	@Override
	protected void loadInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		
	   // Nothing is restored when internalData.xml is absent; otherwise the status flags and each
	   // view's texts and HTML flag are read from the file that saveInternals writes.
	   try {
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

			   for (int view_number=0;view_number<viewText.length;view_number++) {
				   // Each view has its own sub-config named view_ plus its index, holding the keys
				   // view, bview, aview and hview.
				   Config config2=config.getConfig("view_"+view_number);
				   viewText[view_number]=config2.getString("view");
				   beforeViewText[view_number]=config2.getString("bview");
				   afterViewText[view_number]=config2.getString("aview");
				   viewTextIsHTML[view_number]=config2.getBoolean("hview");
			   }
		   }        
	   } catch (InvalidSettingsException ise) {
		   // Settings errors are rethrown as IOException with the original as cause, matching the
		   // exceptions the method declares.
		   IOException ioe = new IOException(ise.getMessage());
		   ioe.initCause(ise);
		   throw ioe;
	   }
	}




	@Override
	protected void saveInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		   // Builds a settings tree holding the status flags and one sub-config per view, then
		   // writes it to internalData.xml, the file loadInternals reads.
		   Config config = new NodeSettings("ColumnReorder_internal");

	        config.addString("status_setting", m_status);
	        config.addBoolean("isrunning_setting", m_isRunning);
	        config.addBoolean("iscanceled_setting", m_isCanceled);
	        config.addBoolean("iscomplete_setting", m_isComplete);
	        config.addBoolean("iserror_setting", m_isError);
		   Config config2=null;

		   for (int view_number=0;view_number<viewText.length;view_number++) {
			   config2=config.addConfig("view_"+view_number);
			   if (viewText[view_number]!=null) {
				   // Form-feed characters are removed from the view text, both in the field and in
				   // what is written; null texts are written as empty strings.
				   viewText[view_number]=viewText[view_number].replaceAll(String.valueOf('\f'),"");
				   config2.addString("view",viewText[view_number]);
			   } else {
				   config2.addString("view","");
			   }
			   config2.addBoolean("hview", viewTextIsHTML[view_number]);
			   if (beforeViewText[view_number]!=null) {
			     config2.addString("bview",beforeViewText[view_number]);
			   } else {
				   config2.addString("bview","");
			   }
			   if (afterViewText[view_number]!=null) {
			     config2.addString("aview",afterViewText[view_number]);
			   } else {
				   config2.addString("aview","");
			   }
		   }
		   Config settings=config;

		   File f = new File(nodeInternDir, "internalData.xml");
		   FileOutputStream fos = new FileOutputStream(f);
		   config.saveToXML(fos);
	}
}
