/*
 * Adds or updates an index in each molecule, sequence or alignment cell of one column of a single
 * KNIME input table, and copies every other cell unchanged into a single output table. execute
 * checks the license, the temporary directory and a required environment variable, then resolves
 * the working column, taking the first compatible column when none is set. It starts a placeholder
 * worker thread and a view-update thread, then rebuilds the rows. configure builds the same output
 * spec that execute builds. The status flags (m_status, m_isRunning and the others) are pushed to
 * the views through notifyViews and kept across sessions by saveInternals and loadInternals. The
 * many per-process and per-view arrays are always handed together to MAEFileUtils helpers, which
 * read and update them.
 */
package com.draralin.knime.node.maesetindex;

import com.draralin.knime.type.alignment.AlignmentCell;
import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.sequence.SequenceCell;
import com.draralin.knime.type.sequence.SequenceValue;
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
import java.util.Date;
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

/**
 * Node model of the "SetMAEIndex" node. Adds or updates the molecule, sequence
 * or alignment index in every entry of the selected column.
 */
public class SetMAEIndexNodeModel extends SchroNodeModel {
    /**
     * Set to this in the constructor, so the anonymous thread in execute can pass the model itself
     * to MAEFileUtils, where this would mean the thread.
     */
    SetMAEIndexNodeModel thisObj=null;
    static String nodeName = "SetMAEIndex";
	/** Get current date string in fixed format  */
	static String getDateString() {
		try {
	        SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
	        Date currentDate = Calendar.getInstance().getTime();
	        return dateFormatter.format(currentDate);
		}catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT , DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

	/**
	 * Per-process and per-view arrays, each created with length zero. execute and the two proc
	 * methods pass them as a group to MAEFileUtils helpers.
	 */
	Process[] procs=new Process[0];
	boolean [] useWinRun=new boolean[0];
	boolean [] useWinSh=new boolean[0];
	boolean [] useWinNothing=new boolean[0];
	boolean [] executableHasViewThatReadsFromStream = new boolean[0];
	int [] viewStreamFromExec = new int[0];
	int [] addToViewStreamFromExec = new int[0];
	int [] viewStream=new int[0];
	int [] addToViewStream=new int[0];
	int [] addToViewStreamViewNumber=new int[0];
	boolean [] viewIsStream=new boolean[0];
	boolean [] addToViewIsStream=new boolean[0];
	File [] viewFiles=new File[0];
	File [] addToViewFiles=new File[0];
    /** clear the process number and notify the views if anything changed */
	public void clearProc(int procNum) {

		// MAEFileUtils.clearProc works on the stream and text arrays for process procNum and
		// reports whether any view data changed, so views are refreshed only when there is
		// something new to show.
		boolean dataChanged = MAEFileUtils.clearProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,viewText,addToViewStream,addToViewStreamViewNumber,
										addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (dataChanged)
			notifyViews(this);
	}
    /** reload the viewer for a particular procNum */
	public void reloadProc(int procNum) {

		// Hands every view and process array to MAEFileUtils.reloadProc for procNum. Unlike
		// clearProc, this method does not call notifyViews itself.
		MAEFileUtils.reloadProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,
						addToViewStream,addToViewFilesIS,addToViewFilesIS2,
						viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText,viewFiles,addToViewFiles,
						executableHasViewThatReadsFromStream,execISout, execISerr, procs, procNum);
	}
    /** Allowed inputs to this node */
	public static final String [] m_allowedInputTypes = new String[]{"Maestro", "Alignment", "Sequence"};	
    /** Name of column that this executable operates on */
    String m_columnName = "";

    /** For saving to the nodeModel */
    static final String CFG_COLUMN_NAME = "column_name";

    

    /** The logger instance. */
    public static NodeLogger logger = NodeLogger.getLogger(SetMAEIndexNodeModel.class);

	/** booleans that keep track of whether the display panes should log any error messages in the log in
	 * case that the display pane [text view] is not displayed (for example when loading a workflow) **/
	public boolean[] viewShouldLogOnError=new boolean[0];

	/** booleans that keep track of whether the display panes should display the text as HTML or non-HTML
	 **/
	public boolean[] viewTextIsHTML=new boolean[0];

	/** text making up the content of the display panes **/
	public String[] beforeViewText=new String[0];
	public String[] viewText=new String[0];
	public String[] afterViewText=new String[0];

	/** keep track of the system time of the end of the node's execution **/
	public long m_endOfExecutionTime=0;

	/** input streams that feed the display panes
	 **/
	public InputStream[] viewFilesIS=new InputStream[0];
	public InputStream[] viewFilesIS2=new InputStream[0];
	public InputStream[] addToViewFilesIS=new InputStream[0];
	public InputStream[] addToViewFilesIS2=new InputStream[0];
	public InputStream[] execISout=new InputStream[0];
	public InputStream[] execISerr=new InputStream[0];

	/** the thread that updates the views when the job is running */
	Thread m_thread[];

	/** the process running the executable (if it has been started) **/
	public Process[] m_procArr;
		
	/**
	 * Passes 1 and 1 to the superclass, which matches the single input table read in execute and
	 * the single table returned by both execute and configure.
	 */
	protected SetMAEIndexNodeModel() {
		super(1,1);

		for (int i=0; i<0; i++) {
			beforeViewText[i]="";
			viewText[i]="";
			afterViewText[i]="";
			viewShouldLogOnError[i]=false;
			viewTextIsHTML[i]=false;
		}

		// initialize the view input streams
		viewFilesIS=new InputStream[0];
		viewFilesIS2=new InputStream[0];
		addToViewFilesIS=new InputStream[0];
		addToViewFilesIS2=new InputStream[0];
		execISout=new InputStream[0];
		execISerr=new InputStream[0];
		// m_thread and m_procArr get exactly one slot so that execute and the anonymous threads
		// can share the update thread and the process through index 0.
		m_thread=new Thread[1];
		m_thread[0]=null;
		m_procArr=new Process[1];
		m_procArr[0]=null;
		
		thisObj=this;
	}
	
	/** execute this node */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

        @SuppressWarnings("unchecked")
        final HashMap<RowKey, RowKey>[] colMaps =
            new HashMap[1];
        for (int i = 0; i < 1; i++) {
            colMaps[i] = new HashMap<RowKey, RowKey>();
        }
		
		String newline=MAEFileUtils.newline;
		// Clears job ids inherited from an earlier run before this run collects any.
		allJobIdsToWaitFor.removeAllElements();
		// Temporary files and readers listed here are released at the end of execute, or on the
		// cancel path after the threads finish. Files are deleted only when the "delete.temp"
		// preference is true.
		Vector<File> allTempFiles=new Vector<File>();

		Vector<Reader> allTempReaders=new Vector<Reader>();

		// The license check comes first, so no status is changed and no thread is started for an
		// unlicensed run.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception ("License is not correctly set");
		}

		// Temporary directory from the preferences
		String tmpDirPathF=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir"); 
		// The temporary directory comes from the "temp.dir" preference and must exist as a
		// directory. It is later passed to the view-update thread.
		File tmpDirFileF = new File(tmpDirPathF);
		if (!tmpDirFileF.exists() || !tmpDirFileF.isDirectory()) {
			throw new Exception ("Temporary Directory '"+tmpDirPathF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}

		for (int viewNum=0; viewNum<0; viewNum++) {
			beforeViewText[viewNum]="";
			viewText[viewNum]="";
			afterViewText[viewNum]="";
			viewTextIsHTML[viewNum]=false;
		}

		String draralinDir = MAEFileUtils.getenv("DRARALIN");

		// The DRARALIN environment variable is required. The error status is shown in the views
		// before the exception is thrown.
		if (draralinDir==null) {
			// The error flags and status are set and the views notified before the exception is
			// thrown, so the views show "Error" instead of a stale state.
			Exception e = new FileNotFoundException("DRARALIN variable not set");

			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			notifyViews(this);
			throw e;
		}
		
		
		draralinDir+=MAEFileUtils.separator;

		// An empty input table skips the row loop entirely and also counts as having output, so it
		// yields an empty table with a warning rather than an error.
		boolean m_emptyTable = inData[0].getRowCount() == 0;
		
		// A saved column name that is missing from the current spec is cleared here, so the
		// automatic choice below can pick a column again.
		if (inData!=null && inData[0]!=null && m_columnName!=null && inData[0].getDataTableSpec()!=null && inData[0].getDataTableSpec().getColumnSpec(m_columnName)==null) {
			m_columnName = null;//if the column doesn't exist in the current DataTableSpec (i.e. column has been removed from table), set the columnName to null so a new one can be properly chosen
		}
		
		// if no column is selected, pick the first compatible one
		if (inData!=null && inData[0]!=null && inData[0].getDataTableSpec()!=null && (m_columnName==null || m_columnName.trim().length()==0)) {
			// Scans columns left to right and keeps the first one compatible with MaestroValue,
			// SequenceValue or AlignmentValue. For example, with columns [String, Sequence,
			// Alignment] the Sequence column is chosen.
			for(int j=0; j<inData[0].getDataTableSpec().getNumColumns(); j++) {
				DataType dt=inData[0].getDataTableSpec().getColumnSpec(j).getType();
				if (dt.isCompatible(MaestroValue.class) || dt.isCompatible(SequenceValue.class) || dt.isCompatible(AlignmentValue.class)) {
					m_columnName = inData[0].getDataTableSpec().getColumnSpec(j).getName();
					break;
				}
			}
		}
		// This final check fails when no compatible column was found or the chosen column has an
		// incompatible type. Before throwing, it waits for any view thread still alive, notifies
		// the views and logs the view texts that are marked to log on error.
		if (m_columnName==null || m_columnName.trim().length()==0 || inData==null || 
					inData[0]==null || inData[0].getDataTableSpec()==null || inData[0].getDataTableSpec().getColumnSpec(m_columnName)==null || 
					(!inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class) &&
							!inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(SequenceValue.class) &&
							!inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType().isCompatible(AlignmentValue.class))) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			if (m_thread[0]!=null && m_thread[0].isAlive()) {
				// let the view update thread finish on its own
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception ("Input needs to be correct type MaestroValue, SequenceValue, or AlignmentValue");
		}

        // Final copies are made so the anonymous view-update thread can capture the directory
        // values.
        final String tmpDirPath=tmpDirPathF;
        final File tmpDir = tmpDirFileF;
		
		// The execution context is kept on the model only while execute runs and is cleared to
		// null after a successful finish.
		m_exec=exec;
        String [] cmdlines = new String[0];
        final boolean [] hasErrors = new boolean[1];
        final boolean [] hasAllErrors = new boolean[1];
        final boolean [] hasErrorsForLine = new boolean[1];
		// hasAllErrors starts true and is cleared by the first written row that has no error.
		// hasErrors becomes true when any written row has an error.
		for (int cmdlineNum=0; cmdlineNum<1; cmdlineNum++) {
			hasErrors[cmdlineNum]=false;
			hasAllErrors[cmdlineNum]=true;
			hasErrorsForLine[cmdlineNum]=false;
		}
		for (int procNum=0; procNum<0; procNum++) {
			procs[procNum]=null;
		}
		for (int viewNum=0; viewNum<0; viewNum++) {
			viewStreamFromExec[viewNum]=0;
			addToViewStreamFromExec[viewNum]=0;
			viewStream[viewNum]=0;
			addToViewStream[viewNum]=0;
			addToViewStreamViewNumber[viewNum]=0;
			viewFiles[viewNum]=null;
			addToViewFiles[viewNum]=null;
			viewIsStream[viewNum]=false;
			addToViewIsStream[viewNum]=false;
		}

		// this node runs no executable; the thread only records an empty process
		final Thread execThread = new Thread() {
			@Override
			public void run() { 
				try { 
                    Process proc = null;
					
					//ROW ITERATOR
					int m_rowNumber = 1;//initialize row number counter
					
					int i=0;
					
			        if (false) throw new IOException();

					m_procArr[i]=proc;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		for (int viewNum=0; viewNum<0; viewNum++) {
			viewText[viewNum]="";
		}
		for (int viewNum=0; viewNum<0; viewNum++) {
			viewFilesIS[viewNum]=null;
			viewFilesIS2[viewNum]=null;
		}
		for (int viewNum=0; viewNum<0; viewNum++) {
			addToViewFilesIS[viewNum]=null;
			addToViewFilesIS2[viewNum]=null;
		}
		// The status is switched to running and the views are notified before either thread
		// starts, so the views show progress while the threads run.
		m_isComplete=false;
		m_isRunning=true;
		m_isCanceled=false;
		m_isError=false;
		m_status="Running...";
		notifyViews(this);
		execThread.start();
		m_stopThread[0]=false;
        m_thread[0]  = new Thread() {
			@Override
			public void run() {
				// Waits for execThread through the helper and refreshes the views from the shared
				// arrays. The helper also receives m_stopThread and m_thread, so it can see when
				// the model sets or clears them.
				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,viewIsStream,viewStream,viewFilesIS,viewFilesIS2,viewTextIsHTML,viewStreamFromExec,
                 		 			beforeViewText,afterViewText,procs,addToViewFiles,addToViewFilesIS,addToViewFilesIS2,addToViewIsStream,addToViewStream,addToViewStreamViewNumber,
                 		 			execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj,m_stopThread,m_thread,
                 		 			tmpDir);
        	}
        };
        m_procArr[0] = null;
        m_thread[0].start();
		// Any Throwable raised while waiting, including an interrupt, is swallowed, and execution
		// continues with the output stage.
		try { 
			execThread.join();
		} catch (Throwable t) { 
        } 
		// Both slots are cleared once the worker has finished. The update thread is not joined
		// here, only dereferenced.
		m_thread[0]=null;
		m_procArr[0]=null;

		// update the views
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText,
						addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream,
						beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
		// The cancel path closes readers and view streams and, if the "delete.temp" preference is
		// true, deletes the temporary files. It then calls beforeCanceledException and throws.
		if (m_isCanceled) {
			//clear all files and close all InputStreams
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
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int tableNum = 0; tableNum < 1; tableNum++) {
			dataColumnSpecCreators[tableNum] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;

		// findColumnIndex gives -1 for an unknown name. The checks above ensure that the name
		// exists by this point.
		int columnIndex=-1;
		if (m_columnName!=null) {
			columnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
		}
		int dcscPlace=columnIndex;
		DataColumnProperties dcp = inData[0].getDataTableSpec().getColumnSpec(columnIndex).getProperties();
		// ct_fields is a tab-separated list of property names. Loading it into a set means the
		// index name added below appears only once. For example, "a\tb" on a molecule column
		// becomes the set {a, b, i_knime_cell_molecule_index}.
		String ctFields = dcp.getProperty("ct_fields", "");
		HashSet<String> ctProps = new HashSet<String>();
		StringTokenizer st = new StringTokenizer(ctFields,"\t");
		while(st.hasMoreTokens()) ctProps.add(st.nextToken());
		DataType groupType = inData[0].getDataTableSpec().getColumnSpec(columnIndex).getType();
		if (groupType.isCompatible(MaestroValue.class)) ctProps.add("i_knime_cell_molecule_index");
		else if (groupType.isCompatible(SequenceValue.class)) ctProps.add("i_knime_cell_sequence_index");
		else if (groupType.isCompatible(AlignmentValue.class)) ctProps.add("i_knime_cell_alignment_index");
		// Rebuilds the list from the set with a tab after each name. The order follows HashSet
		// iteration, not the input order.
		String ctFieldsString = "";
		for(Iterator it=ctProps.iterator(); it.hasNext(); ) {
			ctFieldsString+=(String)it.next()+"\t";
		}
		// For molecule columns, "# atoms" and "# bonds" are appended outside the set, so an input
		// list that already holds them ends up with both copies.
		if (inData[0].getDataTableSpec().getColumnSpec(columnIndex).getType().isCompatible(MaestroValue.class)) {
			ctFieldsString+="# atoms"+"\t";
			ctFieldsString+="# bonds"+"\t";
		}

		Hashtable<String,String> ctProperties = new Hashtable<String, String>();
		ctProperties.put("ct_fields", ctFieldsString);
		DataColumnSpecCreator tmpCreator = null;
		for (int colIndex = 0; colIndex < inData[0].getDataTableSpec().getNumColumns(); colIndex++) {
			tmpCreator = null;
			// Copies every input column spec. Only the working column gets new properties, and
			// those hold only the ct_fields entry, so its other properties are not carried over.
			dataColumnSpecCreators[0].add(tmpCreator=new DataColumnSpecCreator(inData[0].getDataTableSpec().getColumnSpec(colIndex)));
			if (colIndex==dcscPlace) {
				tmpCreator.setProperties(new DataColumnProperties(ctProperties));
			}
		}
		
		//create the output DataTable and add all the cells to the container
		RowIterator rowIterator=inData[0].iterator();
		// The column type chosen here decides which index rewrite is applied to each cell in the
		// loop below.
		DataType columnType = inData[0].getDataTableSpec().getColumnSpec(columnIndex).getType();
		BufferedDataContainer[] bdc=new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[1][];
		// Creates bdc[0] and allColumnSpecs[0] from the spec creators. Rows must be added only
		// after this call.
		MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);
		int rowID=0;
		int colId=0;
		long prevTime=System.currentTimeMillis();
		logger.info("Preparing output");
		// With a non-empty table the loop runs until rowIterator is exhausted. anyOutput then
		// becomes true on the first written row.
		boolean continueToNextRow=!m_emptyTable;
		boolean anyOutput=m_emptyTable;
		rowID=0;
		colId=0;
		RowIterator keyRowIterator=null;
		DataRow row;
		HashSet<String> allRowKeys = new HashSet<String>();
		if (inData.length>0) {
			keyRowIterator = inData[0].iterator();
		}
		while (continueToNextRow) {
			hasErrorsForLine[0]=false;
			DataRow keyRow;
			if (keyRowIterator!=null && keyRowIterator.hasNext()) {
				keyRow = keyRowIterator.next();
			} else {
				keyRow = null;
			}
			RowKey rk=null;
			// Find the first unused row key.
			for (rk = new RowKey("Row"+rowID); allRowKeys.contains(rk.toString()); rk = new RowKey("Row"+rowID)) {
				rowID++;
			}
			allRowKeys.add(rk.toString());

			Vector allDataCells = new Vector();
			
			// Only the working column's cell is rewritten. Its string form goes to the matching
			// addOrUpdate helper and is wrapped again as a molecule, sequence or alignment cell.
			// Every other cell is added as is.
			if (rowIterator.hasNext()) {
				DataRow inRow = rowIterator.next();
				for(int cellNumber=0 ; cellNumber < inRow.getNumCells(); cellNumber++) {
					if (cellNumber==dcscPlace) {
						if (columnType.isCompatible(MaestroValue.class)) {
							allDataCells.add(MAEFileUtils.createMaestroInstance(MAEFileUtils.addOrUpdateMoleculeIndexInAllCTsInMAEString(inRow.getCell(cellNumber).toString()),null,logger));
						} else if (columnType.isCompatible(SequenceValue.class)) {
							allDataCells.add(MAEFileUtils.createInstanceWithType(SequenceCell.TYPE,
									MAEFileUtils.addOrUpdateSequenceIndexInAllSequencesInMAEString(inRow.getCell(cellNumber).toString())));
						} else if (columnType.isCompatible(AlignmentValue.class)) {
							allDataCells.add(MAEFileUtils.createInstanceWithType(AlignmentCell.TYPE,
									MAEFileUtils.addOrUpdateAlignmentIndexInAllAlignmentsInMAEString(inRow.getCell(cellNumber).toString())));
						}
					} else {
						allDataCells.add(inRow.getCell(cellNumber));
					}
				}
			} else {
				// When the input runs out this iteration writes nothing, but the cancel check
				// below still runs once more.
				continueToNextRow=false;
			}
			boolean canceled=false;
			try {
				// Cancellation is polled once per row. On cancel, the status becomes "Canceled",
				// the views are notified and beforeCanceledException runs before the exception is
				// thrown.
				exec.checkCanceled();
			} catch (CanceledExecutionException cancelEx) {
				canceled=true;
			}
			if (canceled) {
				m_isRunning=false;
				m_status="Canceled";
				m_isCanceled=true;
				notifyViews(this);
				beforeCanceledException();
				throw new Exception("Canceled");
			}

			if(continueToNextRow) {
				anyOutput=true;
				// Copies the collected cells in input column order, so the output row matches the
				// copied column specs.
				DataCell[] cells = new DataCell[allDataCells.size()];
				int dcIndex=0;
				for(Enumeration e=allDataCells.elements(); e.hasMoreElements(); ) {
					cells[dcIndex]=(DataCell)e.nextElement();
					dcIndex++;
				}
				row = new DefaultRow(rk, cells);
				bdc[0].addRowToTable(row);

				rowID++;

				// Folds the row's error flag into the table-wide flags described above.
				if (hasErrorsForLine[0]) {
					hasErrors[0]=true;
				}
				if (hasAllErrors[0] && !hasErrorsForLine[0]) {
					hasAllErrors[0]=false;
				}
			}
		}

		// This error path is taken only when no row was written for a non-empty input. It waits
		// for any live view thread and logs the view texts before throwing.
		if (!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			if (m_thread[0]!=null && m_thread[0].isAlive()) {
				// let the view update thread finish on its own
				m_thread[0].join();
			}
			notifyViews(this);
			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
			throw new Exception("Output files not found.");
		}

		// Reports elapsed seconds with millisecond precision. For example, 2500 ms is logged as
		// 2.5.
		logger.info("Finished preparing output: time "+((System.currentTimeMillis()-prevTime)/1000.0)+" seconds");

		// Builds outputBT[0] from the container and the column specs.
		MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);
		//clear all files and close all InputStreams
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			MAEFileUtils.clearFiles(allTempFiles);
		}

		// An empty input still finishes successfully, with an empty table and a warning.
		if (m_emptyTable) {
			setWarningMessage("No output found");
		}
		exec.setProgress(1, "Finished");
		
		m_isRunning=false;
		m_status="Finished";
		m_isComplete=true;
		notifyViews(this);
		
		// m_exec is cleared only on this success path. The error and cancel exits above leave it
		// set.
		m_exec = null;
		
		m_endOfExecutionTime=System.currentTimeMillis();
		
		return outputBT;
		
    }
    
	@Override
	protected void reset() {
	}

	/**
	 * Repeats the spec building from execute, so the spec promised before execution matches the
	 * produced table, including the rewritten ct_fields property. validateSpecs supplies the
	 * working column name.
	 */
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);	
		Vector[] dataColumnSpecCreators = new Vector[1];
		for (int tableNum = 0; tableNum < 1; tableNum++) {
			dataColumnSpecCreators[tableNum] = new Vector();
		}
		DataColumnSpecCreator dcsc = null;
		
		int columnIndex=-1;
		if (m_columnName!=null) {
			columnIndex = inSpecs[0].findColumnIndex(m_columnName);
		}
		int dcscPlace=columnIndex;
		DataColumnProperties dcp = inSpecs[0].getColumnSpec(columnIndex).getProperties();
		String ctFields = dcp.getProperty("ct_fields", "");
		HashSet<String> ctProps = new HashSet<String>();
		StringTokenizer st = new StringTokenizer(ctFields,"\t");
		while(st.hasMoreTokens()) ctProps.add(st.nextToken());
		DataType groupType = inSpecs[0].getColumnSpec(columnIndex).getType();
		if (groupType.isCompatible(MaestroValue.class)) ctProps.add("i_knime_cell_molecule_index");
		else if (groupType.isCompatible(SequenceValue.class)) ctProps.add("i_knime_cell_sequence_index");
		else if (groupType.isCompatible(AlignmentValue.class)) ctProps.add("i_knime_cell_alignment_index");
		String ctFieldsString = "";
		for(Iterator it=ctProps.iterator(); it.hasNext(); ) {
			ctFieldsString+=(String)it.next()+"\t";
		}
		// Same molecule-only "# atoms" and "# bonds" suffix as in execute, looked up by dcscPlace,
		// which holds the same index as columnIndex.
		if (inSpecs[0].getColumnSpec(dcscPlace).getType().isCompatible(MaestroValue.class)) {
			ctFieldsString+="# atoms"+"\t";
			ctFieldsString+="# bonds"+"\t";
		}

		Hashtable<String,String> ctProperties = new Hashtable<String, String>();
		ctProperties.put("ct_fields", ctFieldsString);
		DataColumnSpecCreator tmpCreator;
		for (int colIndex = 0; colIndex < inSpecs[0].getNumColumns(); colIndex++) {
			tmpCreator = null;
			dataColumnSpecCreators[0].add(tmpCreator=new DataColumnSpecCreator(inSpecs[0].getColumnSpec(colIndex)));
			if (colIndex==dcscPlace) {
				tmpCreator.setProperties(new DataColumnProperties(ctProperties));
			}
		}

		DataTableSpec[] dts = new DataTableSpec[1];
		for(int dtsIndex=0; dtsIndex<1; dtsIndex++) {
			DataColumnSpec[] allDataColumnSpecsForTable=new DataColumnSpec[dataColumnSpecCreators[dtsIndex].size()];
			int j=0;
			for(Enumeration e=dataColumnSpecCreators[dtsIndex].elements(); e.hasMoreElements();) {
				dcsc = (DataColumnSpecCreator)e.nextElement(); 
				allDataColumnSpecsForTable[j]=dcsc.createSpec();
				j++;
			}
			// With no input columns, dts[0] stays null.
			if (dataColumnSpecCreators[dtsIndex].size()>0) {
				dts[dtsIndex]=new DataTableSpec(allDataColumnSpecsForTable);
			}
		}

		return dts;
	}

	/**
	 * Saves the column name and the plugin bundle's OSGi "Bundle-Version" header. Loading compares
	 * that header with the running bundle's version only to log a message.
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// Add user parameters.
		settings.addString(CFG_COLUMN_NAME, m_columnName);

		settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}
	/**
	 * Every read is tolerant. A missing version is logged as an older node, and a missing column
	 * name keeps the current value.
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		String loadedVersionString="";
		try {
			loadedVersionString=settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
        }
		try {
			String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString!=null && loadedVersionString.toString().trim().length()!=0) {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
				}
			} else {
				logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			}
        } catch (Exception ex) {
        }

		// Load user parameters.
		try {
            m_columnName = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception ex) {
        }
		
		try {
			for (int viewNum=0; viewNum<0; viewNum++) {
				viewText[viewNum]=settings.getString("view_"+viewNum);
				beforeViewText[viewNum]=settings.getString("bview_"+viewNum);
				afterViewText[viewNum]=settings.getString("aview_"+viewNum);
				viewTextIsHTML[viewNum]=settings.getBoolean("hview_"+viewNum);
			}

			// The status keys are read in order. A missing key stops the remaining reads, and
			// those flags keep their current values.
			m_status=settings.getString("status_setting");
			m_isRunning=settings.getBoolean("isrunning_setting");
			m_isCanceled=settings.getBoolean("iscanceled_setting");
			m_isComplete=settings.getBoolean("iscomplete_setting");
			m_isError=settings.getBoolean("iserror_setting");
		} catch(InvalidSettingsException ex) {
			// ignore missing status settings
		}
	}

	/**
	 * Never rejects settings. Missing or unreadable keys are caught and at most logged, so any
	 * settings object passes.
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		String loadedVersionString="";
		try {
			loadedVersionString=settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
        }
		try {
			String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if (loadedVersionString!=null && loadedVersionString.toString().trim().length()!=0) {
				if (!currentVersionString.equals(loadedVersionString)) {
					logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
				}
			} else {
				logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
			}
        } catch (Exception ex) {
        }

		// Check user parameters.
		try {
			settings.getString(CFG_COLUMN_NAME);
		} catch (Exception ex) {
        }
	}
	
	@Override
	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		try {
			// A missing internalData.xml leaves the in-memory status unchanged. A file that lacks
			// a status key ends the read at that key.
			File f = new File(nodeInternDir,"internalData.xml");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				NodeSettingsRO config = NodeSettings.loadFromXML(fis);
				fis.close();

				m_status=config.getString("status_setting");
				m_isRunning=config.getBoolean("isrunning_setting");
				m_isCanceled=config.getBoolean("iscanceled_setting");
				m_isComplete=config.getBoolean("iscomplete_setting");
				m_isError=config.getBoolean("iserror_setting");

				Config subConfig;
				for (int viewNum=0; viewNum<0; viewNum++) {
					try {
						subConfig = config.getConfig("view_"+viewNum);
						viewText[viewNum]=subConfig.getString("view");
						beforeViewText[viewNum]=subConfig.getString("bview");
						afterViewText[viewNum]=subConfig.getString("aview");
						viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");
					} catch(Exception ex2) {
						// ignore because the setting was not found
					}
				}
			}
		} catch (InvalidSettingsException ive) {
			// InvalidSettingsException is rewrapped as an IOException with the original as its
			// cause, because this method may throw only IOException or CanceledExecutionException.
			IOException ioe = new IOException(ive.getMessage());
			ioe.initCause(ive);
			throw ioe;
		}
	}

	@Override
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// Writes the status flags to internalData.xml under the root name "SetMAEIndex_internal".
		// loadInternals reads back the same keys.
		Config config = new NodeSettings("SetMAEIndex_internal");

		Config subConfig;
		config.addString("status_setting", m_status);
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);
		for (int viewNum=0; viewNum<0; viewNum++) {
			subConfig = config.addConfig("view_"+viewNum);
			if (viewText[viewNum]!=null) {
				// Form-feed characters are stripped from the stored view text itself before
				// saving, and null texts are written as empty strings.
				viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf('\f'), "");//remove all form-feed characters
				subConfig.addString("view", viewText[viewNum]);
			} else {
				subConfig.addString("view","");
			}
			subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
			if (beforeViewText[viewNum]!=null) {
				subConfig.addString("bview", beforeViewText[viewNum]);
			} else {
				subConfig.addString("bview","");
			}
			if (afterViewText[viewNum]!=null) {
				subConfig.addString("aview", afterViewText[viewNum]);
			} else {
				subConfig.addString("aview","");
			}
		}

		Config settings = config;
		File f = new File(nodeInternDir,"internalData.xml");
		FileOutputStream fos = new FileOutputStream(f);
		config.saveToXML(fos);
	}

}
