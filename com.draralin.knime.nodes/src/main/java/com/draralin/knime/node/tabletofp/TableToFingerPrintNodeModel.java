/*
 * Turns the numeric columns of the input table into a fingerprint: it writes them to a temporary
 * CSV file, runs an external converter on that file, and reads the converter's binary output back
 * as a fingerprint cell. execute first checks the license, the temporary directory and an
 * environment variable. It then writes one CSV line per input row: a quoted title taken from the
 * row key or a string column, followed by the row's numeric values. The converter runs in a worker
 * thread while a second thread feeds its output into the node's views through the single-slot
 * arrays held as fields. Status flags and view texts are shared with the views, saved with the
 * settings and internals, and restored on load.
 */
package com.draralin.knime.node.tabletofp;

import com.draralin.knime.type.fingerprint.FingerPrintCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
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
import java.util.Random;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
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
 * This is the model implementation of Table To Fingerprint.
 * Convert Numerical columns to a FingerPrint type
 * 
 */
public class TableToFingerPrintNodeModel extends SchroNodeModel {
    
    /**
     * Holds this model so the anonymous threads in execute can hand the model, not the thread
     * object, to the view helper; it is set at the end of the constructor.
     */
    TableToFingerPrintNodeModel thisObj = null;
	static String nodeName = "TableToFingerPrint";

	/**
	 * Formats the current time as hours:minutes:seconds followed by month.day.year for log lines.
	 * If building or applying the pattern throws, it falls back to the default locale's format
	 * with a short date and a long time.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}

    /**
     * Slot for the running converter process. One-element arrays let the worker thread and the
     * helper methods write values that the model reads afterwards, because the array reference is
     * shared.
     */
    Process[] procs = new Process[1];
    

    /**
     * All three flags are set false in the constructor and are not changed anywhere in this class,
     * so on Windows execute takes its last, run.bat branch.
     */
    boolean[] useWinRun = new boolean[1];    // if true use winrun instead of run.bat
    boolean[] useWinSh = new boolean[1];    // if true use an sh script instead of run.bat
    boolean[] useWinNothing = new boolean[1];    // if true use user cmdline instead of run.bat

    /**
     * Set true in the constructor and only passed on to the view helpers; execute never changes
     * it.
     */
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];
    int[] viewStreamFromExec = new int[1];
    /**
     * Zero-length arrays, so every loop over the add-to-view slots runs zero times and only the
     * single main view is prepared.
     */
    int[] addToViewStreamFromExec = new int[0];

    int[] viewStream = new int[1];
    int[] addToViewStream = new int[0];
    int[] addToViewStreamViewNumber = new int[0];

    boolean[] viewIsStream = new boolean[1];
    boolean[] addToViewIsStream = new boolean[0];
    
    /**
     * The main view's file and stream slots are reset to null at the start of each run.
     */
    File[] viewFiles = new File[1];
    File[] addToViewFiles = new File[0];
    /**
     * Lets a view release the output captured for process procNum. The helper clears the stream
     * and text slots for that index, and when it returns true the views are told to refresh.
     */
    public void clearProc(final int procNum) {
    	boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,addToViewStreamFromExec,viewStream,viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,execISout,execISerr, logger,procNum);
    	if (shouldNotify) notifyViews(this);
    }
    
    /**
     * Re-attaches the view streams for process procNum by handing every shared slot array,
     * including procs, to the helper, which writes its results back into those same arrays.
     */
    public void reloadProc(final int procNum) {
    	MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,addToViewStreamFromExec,viewStream,addToViewStream,addToViewFilesIS,addToViewFilesIS2,viewTextIsHTML,viewIsStream,addToViewIsStream,beforeViewText,afterViewText, viewFiles,addToViewFiles,executableHasViewThatReadsFromStream,execISout,execISerr,procs,procNum);
    }

    /**
     * Settings key under which m_titleSource is stored and read.
     */
    static String CFG_TITLE_SOURCE = "title_source";

	/**
	 * Name of the column that gives each CSV line its title, or "RowID" to use the row key. The
	 * constructor sets a single space, which execute looks up like any other column name; when
	 * nothing matches, it falls back to another column.
	 */
	String m_titleSource;
    
    public static NodeLogger logger = NodeLogger.getLogger(TableToFingerPrintNodeModel.class);

    /**
     * Per-view flag given to the error logging helper when execution fails; the constructor sets
     * it false.
     */
    public boolean[] viewShouldLogOnError;
    
    /**
     * Marks the matching viewText as HTML. It is reset to false at the start of each run and
     * restored from the settings and internals.
     */
    public boolean[] viewTextIsHTML;
    /**
     * Text shown before, as, and after the body of a view. All three are reset to empty strings at
     * the start of every run and are saved with the node internals.
     */
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    /**
     * Wall-clock milliseconds at which the last successful execute finished; stays 0 until one
     * does.
     */
    public long m_endOfExecutionTime;
    /**
     * Streams read by the view helpers. They are nulled before a run and closed by
     * closeAllViewInputStreams on success, on cancel and in releaseTempResources.
     */
    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
    /**
     * Standard output and error streams of the converter as attached by the view helpers.
     */
    public InputStream[] execISout;
    public InputStream[] execISerr;

    
    /**
     * Monitor thread that updates the views while the converter runs; execute joins it and then
     * sets the slot back to null.
     */
    Thread[] m_thread;
    /**
     * Process handle shared with the monitor thread. The worker sets it once the converter has
     * exited, and execute clears it after both threads are joined.
     */
    public Process[] m_procArr;
    
    /**
     * Constructor for the node model.
     */
    protected TableToFingerPrintNodeModel() {
    
        // One input port and one output port. Every per-view array is sized for a single view, and
        // each add-to-view array is empty.
        super(1, 1);
        useWinRun[0] = false;
        useWinSh[0] = false;
        useWinNothing[0] = false;

        executableHasViewThatReadsFromStream[0] = true;
                viewStreamFromExec = new int[1];
                addToViewStreamFromExec = new int[0];

        viewIsStream[0] = false;
                viewStream = new int[1];
                addToViewStream = new int[0];
                addToViewStreamViewNumber = new int[0];
                addToViewIsStream = new boolean[0];

        viewFiles = new File[1];
        addToViewFiles = new File[0];
        m_titleSource = " ";
                viewShouldLogOnError = new boolean[1];
            viewTextIsHTML = new boolean[1];
            beforeViewText = new String[1];
            viewText = new String[1];
            afterViewText = new String[1];
            m_endOfExecutionTime = 0;
        for (int i = 0; i < 1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewShouldLogOnError[i] = false;
            viewTextIsHTML[i] = false; // i=0 is default but may change to true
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
        thisObj = this;
    }

	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        HashMap[] smilesColToMolCol = new HashMap[1];
        for (int i = 0; i < 1; i++) {
            smilesColToMolCol[i] = new HashMap();
        }
		final String newline = MAEFileUtils.newline;

		final String separator = MAEFileUtils.separator;
		allJobIdsToWaitFor.removeAllElements();
        Vector<File> allTempFiles = new Vector<File>();
        final Vector<Reader> allTempReaders = new Vector<Reader>();
        // Fails before any file is written when the plugin reports no license.
        if (!DraralinUIPlugin.getHasLicense()) {
        	throw new Exception("License is not correctly set");
        }
        // The temporary directory comes from the plugin preferences. It holds both the CSV input
        // and the converter's output, and the converter is started with it as the working
        // directory.
        final String tmpDirPath = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        final File tmpDirFile = new File(tmpDirPath);
        if ((!tmpDirFile.exists()) ||
        		(!tmpDirFile.isDirectory())) {
        	throw new Exception("Temporary Directory '"+tmpDirPath+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
        // Clears the view text left from an earlier run so the views do not show stale output
        // while this run starts.
        for (int i = 0; i < 1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
        }
		// The converter's location is built from this environment variable. When it is unset, the
		// node marks itself in error, refreshes the views and throws before writing any file.
		String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
        if (draralinVarTMP == null) {
        	FileNotFoundException e = 
            	new FileNotFoundException("DRARALIN variable not set");
                    m_isComplete = false;
                    m_isCanceled = false;
                    m_isRunning = false;
                    m_isError = true;
                    m_status = "Error";
                    notifyViews(this);
            throw e;
        }
		final String draralinVar = draralinVarTMP+MAEFileUtils.separator;
        
            	// Random ints keep the names apart between runs and can be negative, e.g.
            	// TableToFingerPrint_-42_out.fp. The names stay relative because the converter
            	// runs inside the temporary directory.
            	final String tmpOutFileName = "TableToFingerPrint_"+(new Random()).nextInt()+"_out.fp";
            	
final String tmpInFileName = "TableToFingerPrint_"+(new Random()).nextInt()+"_in.csv";
				FileWriter csvWriter;
				File tmpInFile = new File(tmpDirFile+MAEFileUtils.separator+tmpInFileName);
				// Both files are recorded so they can be deleted at the end when the delete.temp
				// preference is set.
				allTempFiles.add(new File(tmpDirFile+MAEFileUtils.separator+tmpOutFileName));
				allTempFiles.add(tmpInFile);
				csvWriter = new FileWriter(tmpInFile);


    
		boolean hasName = false;

                boolean first = true;
                    // determine if we should use the row key or a title column
                    DataColumnSpec columnToUseForTitle = null;
                    boolean useRowID = false;
                    // Title choice: "RowID" selects the row key. Otherwise the named column is
                    // used, and if no column has that name, the first column that is
                    // string-compatible, not numeric and not one of the four structure value types
                    // checked below. With no such column the row key is used. Example: for columns
                    // id (Int), name (String) and mol (Smiles) with title source " ", the name
                    // column is picked.
                    if (m_titleSource != null && m_titleSource.equals("RowID")) {
                        useRowID = true;
                    } else {
                        columnToUseForTitle = inData[0].getDataTableSpec().getColumnSpec(m_titleSource);
                        if (columnToUseForTitle == null) {
                            // didn't find title, use the first plain string column
                            for (Iterator<DataColumnSpec> colIt =
                                    inData[0].getDataTableSpec().iterator(); colIt.hasNext(); ) {
                                DataColumnSpec dcs = colIt.next();
                                // Numeric columns are never picked as the fallback title because
                                // their values go into the fingerprint.
                                if (dcs.getType().isCompatible(DoubleValue.class) || dcs.getType().isCompatible(IntValue.class)) {
                                    // numeric columns are skipped
                                } else {
                                    if (dcs.getType().isCompatible(StringValue.class)) {
                                        if (dcs.getType().isCompatible(SmilesValue.class) ||
                                                 dcs.getType().isCompatible(SdfValue.class) ||
                                                 dcs.getType().isCompatible(PdbValue.class) ||
                                                	dcs.getType().isCompatible(MaestroValue.class)) {
                                            continue;
                                        }
                                        columnToUseForTitle = dcs;
                                        break;
                                    }
                                }
                            }
                            if (columnToUseForTitle == null) {
                                useRowID = true;
                            }
                        }
                    }

                    // Index of the title column found by comparing specs, or -1 when the row key
                    // is used. The spec came from this table, so the index is found whenever a
                    // title column was chosen.
                    int columnNumToUseForTitle = -1;
                    if (columnToUseForTitle != null) {
                        for (int colIndex = 0; colIndex < inData[0].getDataTableSpec().
                                                       getNumColumns(); colIndex++) {
                            DataColumnSpec dcs = inData[0].getDataTableSpec().getColumnSpec(colIndex);
                            if (dcs.equals(columnToUseForTitle)) {
                                columnNumToUseForTitle = colIndex;
                                break;
                            }
                        }
                    }


                    int rowNum = 0;
	                final RowIterator rowIterator = inData[0].iterator();
                        // Each input row becomes one CSV line: the title in double quotes with
                        // inner quotes doubled, a comma, then the numeric values joined by commas.
                        // Example: title a"b with values 3 and 1.5 gives "a""b",3,1.5. The comma
                        // after the title is written even when the row has no numeric values.
                        while (rowIterator.hasNext()) {
				DataRow row = rowIterator.next();
                            if (useRowID) {
				csvWriter.write("\""+ row.getKey().toString().replace("\"", "\"\"") + "\",");
                                rowNum++;
                            } else {
                                // columnNumToUseForTitle is valid here because useRowID is false
                                // only when a title column was found.
                                DataCell dc = row.getCell(columnNumToUseForTitle);
				csvWriter.write ("\""+ dc.toString().replace("\"", "\"\"") + "\",");
                            }
                            // Makes the first numeric value of each row go out without a leading
                            // comma; it is reset for every row.
                            first = true;
                            for (int cell = 0; cell < row.getNumCells(); cell++) {
                                DataCell dc = row.getCell(cell);
                                // Only cells whose type is Double- or Int-compatible become
                                // fingerprint values. All other cells are left out. A missing cell
                                // of a numeric column is written as an empty field, so a line has
                                // one value per numeric column.
                                DataType cellType = dc.isMissing() ?
                                        inData[0].getDataTableSpec().getColumnSpec(cell).getType() : dc.getType();
                                // A numeric column chosen by name as the title is written twice:
                                // once as the quoted title and again here as a value.
                                if (cellType.isCompatible(DoubleValue.class) || cellType.isCompatible(IntValue.class)) {
                                    String cellText = dc.isMissing() ? "" : dc.toString();
                                    if (first) {
					csvWriter.write(cellText);
                                    first = false;
                                    } else {
					csvWriter.write(","+cellText);
                                    }
                                    
                                }
                            }
				csvWriter.write(newline);
                        }
			// Closed before the converter starts so that everything written is on disk when the
			// converter reads it.
			csvWriter.close();



final File tmpDir = tmpDirFile;
final String tmpDirStr = tmpDirPath;
m_exec = exec;

// One-element arrays give the anonymous threads final references whose contents they can still
// change.
final String[] cmdlines = new String[1];
final boolean[] hasErrors = new boolean[1];
final boolean[] hasAllErrors = new boolean[1];
final boolean[] hasErrorsForLine = new boolean[1];
for (int k = 0; k < 1; k++) {
    hasErrors[k] = false;
    hasAllErrors[k] = true; // this is reset to false if no errors for the line
    hasErrorsForLine[k] = false; // this is set to true if there are any errors for the line
}

// Resets the process slot and the main view's stream and file settings; the add-to-view loop makes
// no passes because those arrays are empty.
for (int procNum = 0; procNum < 1; procNum++) {
    procs[procNum] = null;
        for (int filesNum = 0; filesNum < 1; filesNum++) {
            viewStreamFromExec[filesNum] = 0;
            viewStream[filesNum] = 0;
            viewIsStream[filesNum] = false;
            viewFiles[filesNum] = null;
        }
        for (int filesNum = 0; filesNum < 0; filesNum++) {
            addToViewStreamFromExec[filesNum] = 0;
            addToViewStream[filesNum] = 0;
            addToViewStreamViewNumber[filesNum] = 0;
            addToViewFiles[filesNum] = null;
            addToViewIsStream[filesNum] = false;
        }
}
for (int procNum = 0; procNum < 1; procNum++) {
    
// Runs the converter from the utilities folder under the environment variable's path, reading the
// CSV named by -icsv and writing the file named by -o. The CSV written above has no header line.
// Both names are relative and resolve in the temporary directory, which is the process's working
// directory.
cmdlines[0] = draralinVar+"utilities"+separator+"canvasCSV2FPBinary -noheader  "+"  ";
cmdlines[0]= cmdlines[0]+ " -icsv "+tmpInFileName;

cmdlines[0]= cmdlines[0]+ " -o "+tmpOutFileName;
final BufferedDataTable[] finData = inData;
// The worker stores an IOException here instead of throwing it, and execute rethrows it after both
// threads are joined.
final IOException[] execError = new IOException[1];
// Worker thread: builds the final command, starts the converter in the temporary directory, waits
// for it to exit and then publishes the process in m_procArr. An interrupted wait is printed and
// otherwise ignored.
final Thread execThread = new Thread() {
        
        public void run() {
            try {
        Process proc = null;
        int m_rowNumber = 1;
        long prevTime = System.currentTimeMillis();
        logger.info(getDateString()+": Running cmdline[0]='=" +cmdlines[0] +"'");

        String[] execArr = {cmdlines[0]};
        // On Windows the command is wrapped. With all three flags false, the last branch runs: it
        // passes the converted command to run.bat in the scripts directory, which the helper first
        // copies there if the file is absent.
        if (MAEFileUtils.isWindows) {
            if (TableToFingerPrintNodeModel.this.useWinRun[0]) {
                    // Cuts everything up to and including "run " so winrun.bat gets only the
                    // program and its arguments; for example "x run prog -a" becomes "prog -a".
                    if (execArr[execArr.length-1].indexOf("run ") >= 0) {
                        execArr[execArr.length-1] = execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ")+4);
                    }
                    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
                    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
                    execArr = new String[]{"'"+
                            MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+separator+
                            "winrun.bat' "+execArr[execArr.length-1]};
            } else if (TableToFingerPrintNodeModel.this.useWinNothing[0]) {
                execArr[execArr.length-1] = execArr[execArr.length-1];
                execArr = new String[]{execArr[execArr.length-1]};
            } else if (TableToFingerPrintNodeModel.this.useWinSh[0]) {
                     // The command is written to a temporary .sh file, which is recorded for
                     // deletion and run through sh with its absolute path in double quotes.
                     File inFile = File.createTempFile("ChemExternalTool_in_sh_",".sh",tmpDir);
                    allTempFiles.add(inFile);
                   FileWriter fw = new FileWriter(inFile);
                    fw.write(MAEFileUtils.convertFileName(execArr[execArr.length-1]));
                   fw.close();
                   execArr[execArr.length-1] = "sh \""+inFile.getAbsolutePath()+'"';
            } else {

            
                execArr[execArr.length-1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);
                MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                execArr = new String[]{"'"+
                        MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+
                        "run.bat' "+execArr[execArr.length-1]};
            }
            logger.info("WINDOWS: '"+execArr[execArr.length-1]+"'");
        }
        // Each branch above leaves a one-element array, which goes to the helper exec with the
        // temporary directory as the working directory.
        if (execArr.length == 1) {
            proc = MAEFileUtils.exec(execArr[0],null, tmpDir);
        } else {
            proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
        }
        
    // Published before waitFor so that clearProc, reloadProc and the monitor helper can reach the
    // running process.
    procs[0] = proc;
        proc.waitFor();
        // On cancel the worker returns without recording the process in m_procArr.
        if (TableToFingerPrintNodeModel.this.m_isCanceled) {
            return;
        }
        logger.info("Completed time "+
                   ((double)(System.currentTimeMillis() - prevTime) / 1000.0)+" seconds");
        
        TableToFingerPrintNodeModel.this.m_procArr[0] = proc;
        
            } catch (IOException ioe) {
                ioe.printStackTrace();
                execError[0] = ioe;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    };
// The main view is switched to stream mode with these settings before the converter starts, and
// its text and file streams are emptied.
viewIsStream[0] = true;
            viewStream[0] = 2;
                    viewStreamFromExec[0] = 0;
for (int i = 0; i < 1; i++) {
                viewText[i] = "";
}
for (int i = 0; i < 1; i++) {
                viewFilesIS[i] = null;
                viewFilesIS2[i] = null;
}
for (int i = 0; i < 0; i++) {
                addToViewFilesIS[i] = null;
                addToViewFilesIS2[i] = null;
}

                // Status fields read by the views; notifyViews makes the views show the running
                // state before the worker starts.
                m_isComplete = false;
                m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        
                notifyViews(this);
                execThread.start();
                // m_stopThread is passed to the monitor helper below and is cleared before that
                // thread starts.
                m_stopThread[0] = false;
    // Monitor thread: the helper receives the worker thread, every view slot array and thisObj, so
    // it can notify this model's views while the converter runs.
    m_thread[0] = new Thread() {
        public void run() {
            MAEFileUtils.waitForExecThreadAndUpdateViews(
            m_procArr, execThread, 
                        viewIsStream, viewStream, 
            viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, 
            beforeViewText, afterViewText, procs, 
            addToViewFiles, addToViewFilesIS, addToViewFilesIS2, 
            addToViewIsStream, addToViewStream, addToViewStreamViewNumber, 
            execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, 
                        viewText, logger, thisObj, 
                        m_stopThread, m_thread, tmpDir);
        }
    };
m_procArr[0] = null;
    m_thread[0].start();


        // Waits for the converter to finish. Any throwable from this join is ignored, so the code
        // goes on to join the monitor thread either way.
        try {
        execThread.join();
        } catch (Throwable t) {}
if (m_thread[0] != null) {
    m_thread[0].join();
}
m_thread[0] = null;
m_procArr[0] = null;

// After both threads end, the helper receives the same slots once more to bring the views up to
// date.
MAEFileUtils.checkAndUpdateViews(thisObj, logger,
viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
viewStream, viewText, addToViewStream, addToViewStreamViewNumber, 
addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, 
             beforeViewText, afterViewText, 
viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

    // A cancel recorded during the run closes the readers and streams, deletes the temporary files
    // if delete.temp is set, and ends with an exception.
    if (m_isCanceled) {

MAEFileUtils.clearReaders(allTempReaders);
MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            MAEFileUtils.clearFiles(allTempFiles);
        }

        beforeCanceledException(); 
	throw new Exception("Canceled");
    }
    // An I/O error from starting the converter is rethrown unchanged, after the temporary
    // resources are released and the status is set to error.
    if (execError[0] != null) {
        releaseTempResources(allTempReaders, allTempFiles);
        setStatus(Status.ERROR);
        throw execError[0];
    }
}

// Output spec: one column named FingerPrint of the fingerprint cell type, with the property
// fingerprint_precision set to the string "32". configure builds the same spec.
boolean[] redoDataTableSpec = new boolean[1];
BufferedDataTable[] outputBT = new BufferedDataTable[1];
Vector[] dataColumnSpecCreators = new Vector[1];
for (int i = 0; i < 1; i++) {
dataColumnSpecCreators[i] = new Vector();
}
DataColumnSpecCreator dcsc = null;
dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
"FingerPrint", FingerPrintCell.TYPE));
dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0].lastElement();
            Hashtable outProps = new Hashtable();
                            String precStr = ""+32;
		outProps.put("fingerprint_precision", precStr);
            dcsc.setProperties(new DataColumnProperties(outProps));

// The helper fills one container per output table, and fills allColumnSpecs[0] with the column
// specs used to build cells below.
BufferedDataContainer[] bdc = new BufferedDataContainer[1];
DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
int rowID = 0;
int colID = 0;


                long prevOutputTime = System.currentTimeMillis();
                logger.info("Preparing output");

        BufferedInputStream bis = null;
        int fileLength = 0 ;

// A missing output file means the converter produced nothing. The node checks the scripts
// variable, enters the error state, waits for the monitor thread, logs the view text and throws.
File outputFile = new File(tmpDir+separator+tmpOutFileName);
if (!outputFile.exists()) {
            JobHostManager.checkScriptsVariable(logger);
            
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (m_thread[0] != null) {
        if (m_thread[0].isAlive()) {
            m_thread[0].join();
        }
    }
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError, viewText);
	throw new Exception("Output file '"+tmpOutFileName+"' not found");
	}
bis =
	new BufferedInputStream(new FileInputStream(outputFile));
	// The length is taken once, before reading, and sizes the read buffer.
	fileLength = (int) outputFile.length();
boolean continueToNextRow = true;
boolean anyOutput = false;
rowID = 0;
colID = 0;
DataRow keyDataRow = null;
RowIterator keyRowIterator = null;
// Row keys already used. The for loop below moves rowID past any key in this set so each new
// "Row"+n key is unique.
HashSet<String> allRowKeys = new HashSet<String>();
if (inData.length > 0) {
    keyRowIterator = inData[0].iterator();
}

// Each pass takes the next input row, picks a fresh key and turns whatever the file still holds
// into one cell. The first pass reads all available bytes, so the next pass finds none and ends
// the loop. The output therefore normally holds one row, Row0, whose FingerPrint cell is built
// from the whole file.
while(continueToNextRow) {
        hasErrorsForLine[0] = false;
        keyDataRow = (keyRowIterator != null && keyRowIterator.hasNext()) ?
            keyRowIterator.next() : null;
        RowKey rk = null; 
        for (rk = new RowKey("Row"+rowID);
             allRowKeys.contains(rk.toString());
             rk = new RowKey("Row"+rowID)) {
            rowID++;
        }
allRowKeys.add(rk.toString());

Vector allDataCells = new Vector();

// add output cells for output_1
    if (bis.available() > 0) {
		int lengthOfData = 0;
		byte[] data = new byte[fileLength];
        int avail = 0;
		// This adds up the bytes each read returns until available() reports 0, and relies on the
		// local file reporting its remaining bytes. The buffer was sized to the file length read
		// before the loop.
		while ((avail = bis.available()) > 0) {
            lengthOfData += bis.read(data,lengthOfData,avail);
		}
                logger.info("lengthOfData_0_1="+lengthOfData+" fileLength_0_1="+fileLength);
            DataColumnSpec dcs = null;
            try {
                // The column spec is chosen by how many cells this row already has; with one
                // output column only index 0 is used, and its type decides how the bytes become a
                // cell.
                dcs = allColumnSpecs[
                        0]
                        [allDataCells.size()];
                allDataCells.add(MAEFileUtils.createInstanceWithType(dcs.getType(), data));
            } catch (Exception ex) {
                    if (m_thread[0] != null) {
        if (m_thread[0].isAlive()) {
            m_thread[0].join();
        }
    }
    MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError, viewText);

                bis.close();
                setStatus(Status.ERROR);
                throw new Exception("Error: output has incorrect format: dcs="+dcs+" is not correct");
            }
    } else { // if not output, then we're through with this line
        continueToNextRow = false;
    }
    
                // Cancellation is checked after each pass. A cancel stops the output, releases the
                // temporary resources and throws.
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
                    bis.close();
                    releaseTempResources(allTempReaders, allTempFiles);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                }


    // A row is added only on a pass that read data; the final empty pass adds nothing.
    if (continueToNextRow) {
        anyOutput = true;
	DataCell[] dc = new DataCell[allDataCells.size()];
    int q = 0;
    for (Enumeration en = allDataCells.elements(); en.hasMoreElements(); ) {
        dc[q] = (DataCell) en.nextElement();
        q++;
    }
	DataRow row = new DefaultRow(rk, dc);
		bdc[0].addRowToTable(row);
                rowID++;
                // hasErrors records that some line had errors, and hasAllErrors stays true only
                // while no line has been clean.
                if (hasErrorsForLine[0]) {
                    hasErrors[0] = true;
                }
                if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                    hasAllErrors[0] = false;
                }
    }
}
bis.close();
                // An output file that exists but is empty gives no rows and is treated like a
                // missing one.
                if (!anyOutput) {
                JobHostManager.checkScriptsVariable(logger);
                
                    m_isComplete = false;
                    m_isCanceled = false;
                    m_isRunning = false;
                    m_isError = true;
                    m_status = "Error";
                    if (m_thread[0] != null) {
        if (m_thread[0].isAlive()) {
            m_thread[0].join();
        }
    }
                    notifyViews(this);
                    MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError, viewText);
                    releaseTempResources(allTempReaders, allTempFiles);
                    throw new Exception("Output files not found.");
                }
                logger.info("Finished preparing output: time "+((double)(System.currentTimeMillis() - prevOutputTime) / 1000.0)+" seconds");
// The containers are closed into outputBT, which is the returned table array.
MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
MAEFileUtils.clearReaders(allTempReaders);
MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    MAEFileUtils.clearFiles(allTempFiles);
}

    // Final state read by the views; the finishing time is stored in m_endOfExecutionTime.
    exec.setProgress(1.0, "Finished");
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
    m_exec = null;
    m_endOfExecutionTime = System.currentTimeMillis();
	return outputBT;	// now populated
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * Closes the readers and view streams, then deletes the given files only when the delete.temp
     * preference is set. Used on the I/O error, cancel and empty-output paths.
     */
    private void releaseTempResources(Vector<Reader> readers, Vector<File> files) {
        MAEFileUtils.clearReaders(readers);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            MAEFileUtils.clearFiles(files);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    
        // Rejects an input with no Double- or Int-compatible column, since the CSV would then
        // carry only titles. The messages are joined with " and " into one
        // InvalidSettingsException.
        Vector<String> invalidSettingsStrings = new Vector<String>();
        boolean hasAnyNumberColumns = false;
        for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
            DataType dt = inSpecs[0].getColumnSpec(i).getType();
            if (dt.isCompatible(DoubleValue.class) || dt.isCompatible(IntValue.class)) {
                hasAnyNumberColumns = true;
                break;
            }
        }
        if (!hasAnyNumberColumns) {
            invalidSettingsStrings.add("Input needs a Matrix, which consists of a molecule or molecule name and numerical columns");
        }
        Vector[] dataColumnSpecCreators = new Vector[1];

        for (int i = 0; i < 1; i++) {
            dataColumnSpecCreators[i] = new Vector();
        }
        DataColumnSpecCreator dcsc = null;
// Setup outputs
        if (inSpecs.length == 0) { // no column names then just add one
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
                            "FingerPrint", FingerPrintCell.TYPE));
            dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0].lastElement();
            String precStr = ""+32;
            Hashtable outProps = new Hashtable();
                            outProps.put("fingerprint_precision", precStr);
                            dcsc.setProperties(new DataColumnProperties(outProps));
        } else {
                    dataColumnSpecCreators[0].add(new DataColumnSpecCreator(
                            "FingerPrint", FingerPrintCell.TYPE));
                    dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0].lastElement();
                    String precStr = ""+32;
                    Hashtable outProps = new Hashtable();
                            outProps.put("fingerprint_precision", precStr);
                            dcsc.setProperties(new DataColumnProperties(outProps));
                }
        if (!invalidSettingsStrings.isEmpty()) {
            String invString = "";
            for (Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements(); ) {
                String invalidSetting = (String)en.nextElement();
                if (en.hasMoreElements()) {
                    invString += invalidSetting+ " and ";
                } else {
                    invString += invalidSetting;
                }
            }
            throw new InvalidSettingsException(invString);
        }
        // One output table spec is built from the collected creators; a table with no creators
        // would leave its slot null.
        DataTableSpec[] dts = new DataTableSpec[1];
        for (int i = 0; i < 1; i++) {
            if (dataColumnSpecCreators[i].size() > 0) {
                DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
                int j = 0;
                for (Enumeration en = dataColumnSpecCreators[i].elements();
                     en.hasMoreElements(); ) {
                    dcsc = (DataColumnSpecCreator) en.nextElement();
                    allDataColumnSpecsForTable[j] = dcsc.createSpec();
                    j++;
                }
                dts[i] = new DataTableSpec(
                        allDataColumnSpecsForTable);
            }
        }
        return dts;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Stores the title source and the plugin's Bundle-Version header so a later load can log a
        // version change.
        settings.addString(CFG_TITLE_SOURCE, m_titleSource);
	settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // The stored plugin version is only compared and logged; a missing or different version
        // never stops loading.
        String loadedVersionString = "";
        try {
            loadedVersionString = 
            	settings.getString("draralin_plugin_version");
        } catch (Exception e) {}
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
                if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                    logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
                } else if (!(currentVersionString.equals(loadedVersionString))) {
                            logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
                }

        } catch (Exception e) {}



        try {

        // A missing title source key leaves the current value unchanged.
        m_titleSource = settings.getString(CFG_TITLE_SOURCE);
        } catch (InvalidSettingsException ise) {
                }
            // View texts and status flags are read in one try, so the first missing key skips the
            // rest and leaves their current values.
            try {
                        for (int viewNum = 0; viewNum < 1; viewNum ++) {
                viewText[viewNum] = settings.getString("view_"+viewNum);
                beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
                afterViewText[viewNum] = settings.getString("aview_"+viewNum);
                viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
            }
                m_status = settings.getString("status_setting");
                m_isRunning = settings.getBoolean("isrunning_setting");
                m_isCanceled = settings.getBoolean("iscanceled_setting");
                m_isComplete = settings.getBoolean("iscomplete_setting");
                m_isError = settings.getBoolean("iserror_setting");

            } catch (InvalidSettingsException ise) {
            }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Only logs the version and probes the title source. A missing key is swallowed, so this
        // validation never rejects the settings.
        String loadedVersionString = "";
        try {
            loadedVersionString =
                settings.getString("draralin_plugin_version");
        } catch (Exception e) {}

        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
                if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                    logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
                } else if (!(currentVersionString.equals(loadedVersionString))) {
                            logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
                }

        } catch (Exception e) {}

        try {
                
        settings.getString(CFG_TITLE_SOURCE);
        } catch (InvalidSettingsException ise) {
                }
            
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        // Restores the status flags and view texts from internalData.xml; without the file the
        // current state is kept. A missing status key raises an InvalidSettingsException, which is
        // rethrown as an IOException with it as the cause, while a bad view sub-config is skipped.
        try {
                File f = new File(nodeInternDir, "internalData.xml");
                if (!f.exists()) {
                        return;
                    }
                FileInputStream fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();

                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");
                for (int viewNum = 0; viewNum < 1; viewNum ++) {
                    try {
                        Config subConfig = config.getConfig("view_"+viewNum);
                        viewText[viewNum] = subConfig.getString("view");
                        beforeViewText[viewNum] = subConfig.getString("bview");
                        afterViewText[viewNum] = subConfig.getString("aview");
                        viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                } catch (Exception e) {}
            }
                config = null;
            } catch (InvalidSettingsException ise) {

                IOException ioe =
                    new IOException(ise.getMessage());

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

            // Writes the status flags and, for each view, a sub-config view_n holding the view,
            // before and after texts and the HTML flag into internalData.xml, in the layout that
            // loadInternals reads.
            Config config = new NodeSettings("TableToFingerPrint_internal");
                config.addString("status_setting", m_status);
                config.addBoolean("isrunning_setting", m_isRunning);
                config.addBoolean("iscanceled_setting", m_isCanceled);
                config.addBoolean("iscomplete_setting", m_isComplete);
                config.addBoolean("iserror_setting", m_isError);
            for (int viewNum = 0; viewNum < 1; viewNum ++) {
                Config subConfig = config.addConfig("view_"+viewNum);
                if (viewText[viewNum] != null) {
                    // Form feed characters are removed, and the cleaned text is also kept in
                    // viewText. Null texts are saved as empty strings.
                    viewText[viewNum] = viewText[viewNum].replaceAll(java.lang.String.valueOf('\f'), "");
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
