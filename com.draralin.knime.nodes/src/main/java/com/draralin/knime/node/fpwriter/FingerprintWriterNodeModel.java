package com.draralin.knime.node.fpwriter;

import com.draralin.knime.type.BinaryArrayCell;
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
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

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
 * This is the model implementation of FingerprintWriter. It writes fingerprints
 * to the disk
 */
public class FingerprintWriterNodeModel extends SchroNodeModel {

    /**
     * This holds the same object as this and is set in the constructor. The anonymous threads and
     * the helpers receive it as the model to notify.
     */
    FingerprintWriterNodeModel thisObj = null;

    static String nodeName = "FingerprintWriter";

    /**
     * Returns the current time, falling back to the locale format if the
     * pattern cannot be used.
     */
    static String getDateString() {
	// Any exception from the fixed pattern falls back to the locale's short date with long time.
	try {
	    // The pattern is 24-hour time followed by month.day.year.
	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
	    return sdf.format(Calendar.getInstance().getTime());
	} catch (Exception ex) {
	    return DateFormat.getDateTimeInstance(DateFormat.SHORT,
		    DateFormat.LONG).format(Calendar.getInstance().getTime());
	}
    }

    // processes and view bookkeeping, parallel arrays indexed by view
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
     * Clears the views that belong to the given process.
     */
    public void clearProc(int procNum) {
	// Views are notified only when the helper reports that something was cleared.
	boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,
	        viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
	        viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
	        addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout,
	        execISerr, logger, procNum);
	if (shouldNotify) {
	    this.notifyViews(this);
	}
    }

    /**
     * Reloads the views that belong to the given process.
     */
    public void reloadProc(int procNum) {
	MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
	        addToViewStreamFromExec, viewStream, addToViewStream,
	        addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
	        viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
	        viewFiles, addToViewFiles,
	        executableHasViewThatReadsFromStream, execISout, execISerr,
	        procs, procNum);
    } // reloadProc

    // fingerprint file settings
    static String CFG_COLUMN_NAME = "column_name";

    String m_columnName = "";

    String m_fn_columnName = "";

    static String CFG_FINGERPRINT_FILE_NAME = "fingerprint_writer_file_name";

    String m_fingerprintFileName = "";

    static String CFG_OVERWRITE_OK = "overwrite_ok";

    boolean m_overwriteOK = false;

    public static NodeLogger logger = NodeLogger
            .getLogger(FingerprintWriterNodeModel.class);

    // format for how to display the text for a view

    public boolean[] viewShouldLogOnError = new boolean[0];

    public boolean[] viewTextIsHTML = new boolean[0];

    public String[] beforeViewText = new String[0];

    public String[] viewText = new String[0];

    public String[] afterViewText = new String[0];

    public long m_endOfExecutionTime = 0L;

    public InputStream[] viewFilesIS;

    public InputStream[] viewFilesIS2;

    public InputStream[] addToViewFilesIS;

    public InputStream[] addToViewFilesIS2;

    public InputStream[] execISout;

    public InputStream[] execISerr;

    Thread[] m_thread;

    public Process[] m_procArr;

    /**
     * Constructor for the nodeName NodeModel. Must make the thread array the
     * same length as the number of nodes (always 1)
     */
    protected FingerprintWriterNodeModel() {
	// 1 input and 0 outputs:
	super(1, 0);
	// start off with no text displayed from any of the views
	for (int i = 0; i < 0; i++) {
	    beforeViewText[i] = "";
	    viewText[i] = "";
	    afterViewText[i] = "";
	    viewTextIsHTML[i] = viewShouldLogOnError[i] = false;
	}
	// keep arrays of the view input streams, used to make sure
	// these are closed after execution
	viewFilesIS = new InputStream[0];
	viewFilesIS2 = new InputStream[0];
	addToViewFilesIS = new InputStream[0];
	addToViewFilesIS2 = new InputStream[0];
	execISout = new InputStream[0];
	execISerr = new InputStream[0];

	// There is one slot each, since this node has a single execution thread and process. Arrays
	// let the anonymous thread and the helpers replace the element.
	m_thread = new Thread[1];
	m_thread[0] = null;
	m_procArr = new Process[1];
	m_procArr[0] = null;
	thisObj = this;
    }

    /**
     * Writes the fingerprints of the selected column to the configured file.
     * 
     * @param inData
     * @param exec
     * @return
     * @throws Exception
     */
    protected BufferedDataTable[] execute(BufferedDataTable[] inData,
            ExecutionContext exec) throws Exception {
	@SuppressWarnings({"unchecked","rawtypes"})
	HashMap[] smilesColToMolCol = new HashMap[1];
	for (int i = 0; i < 1; i++) {
	    smilesColToMolCol[i] = new HashMap();
	}
	String newline = MAEFileUtils.newline;
	allJobIdsToWaitFor.removeAllElements();
	/**
	 * keep track of all temp files and readers so that they can be
	 * cleaned up at the end of execution
	 */
	Vector<File> allTempFiles = new Vector<File>();
	Vector<Reader> allTempReaders = new Vector<Reader>();
	String tmpDirStrF = DraralinUIPlugin.getDefault()
	        .getPreferenceStore().getString("temp.dir");
	File tmpDirF = new File(tmpDirStrF);
	// The temp directory must exist even though this node writes no temp files itself, because it
	// is passed to the wait helper below.
	if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
	    throw new Exception("Temporary Directory '"
	            + tmpDirStrF
	            + "' does "
	            + "not exist, please double "
	            + "check this setting in "
	            + "the Properties dialog box "
	            + "under KNIME->Draralin");
	}
	// initialize to empty strings, for the case in which views are
	// reloaded, do not want to take strings from the previous exec
	for (int t = 0; t < 0; t++) {
	    beforeViewText[t] = "";
	    viewText[t] = "";
	    afterViewText[t] = "";
	    viewTextIsHTML[t] = false;
	}
	//check if DRARALIN variable is set
	String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
	// The environment check comes before the output file is opened, so an unset variable leaves
	// any existing file untouched. The status is set to Error and the views are told before the
	// exception is thrown, so they show the failure.
	if (draralinVarTMP == null) {
	    FileNotFoundException e = new FileNotFoundException(
		    "DRARALIN variable not set");
	    m_isComplete = false;
	    m_isCanceled = false;
	    m_isRunning = false;
	    m_isError = true;
	    m_status = "Error";
	    // and tell the views that the status has been changed
	    notifyViews(thisObj);
	    throw (e);
	}
	// Appending the separator lets later paths be built by plain concatenation.
	String draralinVar = draralinVarTMP + MAEFileUtils.separator;

	BufferedDataTable[] returnTables = new BufferedDataTable[0];
	// create Vectors of ColumnSpecCreators for each
	// output BDT
	Vector[] dataColumnSpecCreators = new Vector[0];
	for (int index = 0; index < 0; index++) {
	    dataColumnSpecCreators[index] = new Vector<DataColumnSpecCreator>();
	}
	// says according to index i in dataColumnSpecCreators if that
	// index's data table spec must be redone
	boolean[] redoDataTableSpec = new boolean[0];

	// findColumnIndex returns -1 when the configured name is empty or not in the input spec, so
	// the first column is written instead.
	int columnIndex = inData[0].getDataTableSpec().findColumnIndex(
	        thisObj.m_columnName);

	if (columnIndex < 0)
	    columnIndex = 0;
	try {
	    // FileOutputStream truncates an existing file. The overwrite setting is checked only in
	    // configure, not here.
	    FileOutputStream fos = new FileOutputStream(m_fingerprintFileName);
	    try {
	    RowIterator ri = inData[0].iterator();
	    while (ri.hasNext()) {
		DataRow dr = ri.next();
		DataCell cell = dr.getCell(columnIndex);
		// Each cell's bytes are appended with no separator or length prefix, in table row order. A
		// cell that is not a BinaryArrayCell, including a missing cell, fails the cast and ends up
		// in the catch below with the other write errors.
		fos.write(((BinaryArrayCell) cell).getByteArray());
	    }
	    } finally {
	    fos.close();
	    }
	} catch (Exception ex) {
	    JobHostManager.checkScriptsVariable(logger);

	    m_isComplete = false;
	    m_isCanceled = false;
	    m_isRunning = false;
	    m_isError = true;
	    m_status = "Error";
	    // If a wait thread from an earlier run is still alive, block until it ends before
	    // reporting the error to the views.
	    if (m_thread[0] != null && m_thread[0].isAlive())
		m_thread[0].join();
	    // and tell the views that the status has been changed
	    notifyViews(thisObj);
	    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
	    throw new Exception("Fingerprint file '" + m_fingerprintFileName
		    + "' cannot be loaded");
	}

	BufferedDataContainer[] bdc = new BufferedDataContainer[0];

	// pass a copy of the exec object to the member variable
	// for later access to canceled()
	m_exec = exec;
	DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[0][];
	// for checking for error strings in result file
	String[] cmdlines = new String[0];
	boolean[] hasErrors = new boolean[0];
	boolean[] hasAllErrors = new boolean[0];
	boolean[] hasErrorsForLine = new boolean[0];
	for (int index = 0; index < 0; index++) {
	    hasErrors[index] = false;
	    hasAllErrors[index] = true;
	    hasErrorsForLine[index] = false;
	}
	for (int i = 0; i < 0; i++) {
	    procs[i] = null;
	}
	for (int i = 0; i < 0; i++) {
	    viewStreamFromExec[i] = 0;
	    viewStream[i] = 0;
	    viewIsStream[i] = false;
	    viewFiles[i] = null;
	}
	for (int i = 0; i < 0; i++) {
	    addToViewStreamFromExec[i] = 0;
	    addToViewStream[i] = 0;
	    addToViewStreamViewNumber[i] = 0;
	    addToViewFiles[i] = null;
	    addToViewIsStream[i] = false;
	}
	// the execute thread; no process is started for this node
	Thread execThread = new Thread() {
	    // The shared wait helper needs a thread to join. This one ends at once and leaves
	    // m_procArr[0] null, so the helper sees no process.
	    public void run() {
		Process proc = null;
		int m_rowNumber = 1;

		m_procArr[0] = proc;
	    } // run
	}; // execThread
	for (int index = 0; index < 0; index++) {
	    viewText[index] = "";
	}
	for (int index = 0; index < 0; index++) {
	    viewFilesIS[index] = null;
	    viewFilesIS2[index] = null;
	}
	for (int index = 0; index < 0; index++) {
	    addToViewFilesIS[index] = null;
	    addToViewFilesIS2[index] = null;
	}
	// The status is set to Running and the views are told before any thread starts, so the views
	// never show the previous run's state while this one runs.
	m_isComplete = false;
	m_isRunning = true;
	m_isCanceled = false;
	// the node is not in an error state
	m_isError = false;
	m_status = "Running...";
	// and tell the views that the status has been changed
	notifyViews(thisObj);
	execThread.start();
	// thread to wait for the result from execThread
	m_stopThread[0] = false;
	m_thread[0] = new Thread() {
	    public void run() {
		MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
		        execThread, viewIsStream, viewStream, viewFilesIS,
		        viewFilesIS2, viewTextIsHTML, viewStreamFromExec,
		        beforeViewText, afterViewText, procs,
		        addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
		        addToViewIsStream, addToViewStream,
		        addToViewStreamViewNumber, execISout, execISerr,
		        executableHasViewThatReadsFromStream, viewFiles,
		        addToViewStreamFromExec, viewText, logger, thisObj,
		        m_stopThread, m_thread, tmpDirF);
	    } // run
	}; // thread
	// Clear the process slot before the wait thread starts, so it never sees a process from an
	// earlier run.
	m_procArr[0] = null;
	m_thread[0].start();
	// wait for the thread to finish
	try {
	    // An interrupt while joining is ignored, and execution goes on to the view update.
	    execThread.join();
	} catch (Throwable thr) {
	}
	// Clear the thread and process slots so a later run or error path does not join or read this
	// run's objects.
	m_thread[0] = null;
	m_procArr[0] = null;
	// update the preview pane now
	MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS,
	        viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,
	        viewStream, viewText, addToViewStream,
	        addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
	        viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText,
	        afterViewText, viewFiles, addToViewFiles,
	        executableHasViewThatReadsFromStream, this.execISout,
	        this.execISerr, this.procs);
	// Cancellation is checked only here, after the whole file has been written. The written file
	// is kept.
	if (m_isCanceled) {
	    // close all of the InputStreams from the views
	    MAEFileUtils.clearReaders(allTempReaders);
	    MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
		    addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
	    // Temp files are deleted only when the "delete.temp" preference is true.
	    if (DraralinUIPlugin.getDefault().getPreferenceStore()
		    .getBoolean("delete.temp"))
		MAEFileUtils.clearFiles(allTempFiles);
	    beforeCanceledException();
	    throw new Exception("Canceled");
	}
	// create the DataContainers
	MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
	        dataColumnSpecCreators, exec);
	int rowID = 0;
	int colID = 0;
	// now close the DataContainer's
	MAEFileUtils.populateOutputDataTables(returnTables, bdc,
	        redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
	// close all readers/writers created
	MAEFileUtils.clearReaders(allTempReaders);
	// close all of the InputStreams from the views
	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
	        addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
	// delete all of the temp files if the preference is set
	if (DraralinUIPlugin.getDefault().getPreferenceStore()
	        .getBoolean("delete.temp"))
	    MAEFileUtils.clearFiles(allTempFiles);
	// Progress, status and completion are set only after all streams are closed and temp files
	// handled.
	exec.setProgress(1.0, "Finished");
	m_isRunning = false;
	m_status = "Finished";
	m_isComplete = true;
	// and tell the views that the status has been changed
	notifyViews(thisObj);
	// unreference the ExecutionContext
	m_exec = null;
	// save the time at which execution finished
	m_endOfExecutionTime = System.currentTimeMillis();

	// This is an empty array, matching the node's zero output ports.
	return returnTables;
    } // execute()

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
	Vector<String> invalidSettingsStrings = new Vector<String>();

	// A null, empty or whitespace-only file name fails configure.
	if (m_fingerprintFileName == null
	        || m_fingerprintFileName.trim().length() <= 0)
	    invalidSettingsStrings.add("Output File needs to be configured");
	else {
	    // When overwriting is off, an already existing output file fails configure.
	    if (!m_overwriteOK) {
		File f = new File(m_fingerprintFileName);
		if (f.exists()) {
		    invalidSettingsStrings
			    .add("Output file exists and node is configured to not overwrite existing file");
		}
	    }
	}

	// if none of the above found problems then return, otherwise make
	// the invalidSettingsString based on what the problems were, and
	// then throw an InvalidSettingsException with this as the argument
	if (!invalidSettingsStrings.isEmpty()) {
	    // Messages are joined with " and ", for example "A and B". With the checks above, at most
	    // one message is ever added.
	    String invString = "";
	    Enumeration<String> invalidSettings = invalidSettingsStrings
		    .elements();
	    while (invalidSettings.hasMoreElements()) {
		String invalidSettingsString = invalidSettings.nextElement();
		if (invalidSettings.hasMoreElements())
		    invString += invalidSettingsString + " and ";
		else
		    invString += invalidSettingsString;
	    }
	    throw new InvalidSettingsException(invString);
	} else {
	    // Returning null gives no output specs, which fits the zero output ports.
	    return null;
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

	// save the settings which are used to configure the dialog
	settings.addString(CFG_COLUMN_NAME, m_columnName);
	settings.addString(CFG_FINGERPRINT_FILE_NAME, m_fingerprintFileName);
	settings.addBoolean(CFG_OVERWRITE_OK, m_overwriteOK);
	// The bundle version is saved so that loading can log when settings come from a different
	// version.
	settings.addString("draralin_plugin_version",
	        DraralinUIPlugin.getDefault().getBundle()
	                .getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
	// older versions did not have this setting
	String loadedVersionString = "";
	// A missing version key leaves the string empty, which is logged as an older node. Version
	// differences are only logged and never reject the settings.
	try {
	    loadedVersionString = settings.getString("draralin_plugin_version");
	} catch (Exception ex) {

	}
	// now get the current version and if it is valid check
	// if the objects match, if they do not then give a log
	// message about loading settings from a different version
	try {
	    String currentVersionString = DraralinUIPlugin
	            .getDefault().getBundle().getHeaders().get("Bundle-Version");
	    if (loadedVersionString == null
		    || loadedVersionString.toString().trim().length() == 0) {
		logger
		        .info("Loading node created before Draralin nodes v10036, current version='"
		                + currentVersionString + "'");
	    } else {
		// The current version is the receiver, so a missing header throws here and the outer catch
		// skips the log message.
		if (!currentVersionString.equals(loadedVersionString)) {
		    logger.info("Loading node created in previous version='"
			    + loadedVersionString
			    + "' "
			    + "current version='" + currentVersionString + "'");
		}
	    }
	} catch (Exception ex) {

	}
	// the column name may be missing from the settings
	try {
	    // The column name is optional. When it is missing, m_columnName keeps its previous value.
	    m_columnName = settings.getString(CFG_COLUMN_NAME);
	} catch (Exception ex) {
	}
	// The file name and overwrite flag are required. getString and getBoolean throw
	// InvalidSettingsException when the key is absent.
	m_fingerprintFileName = settings.getString(CFG_FINGERPRINT_FILE_NAME);

	// convert a file URL to a plain path
	if (!(new File(m_fingerprintFileName).exists())) {
	    String prevVal;
	    try {

		if (new URL(m_fingerprintFileName).getProtocol()
		        .equals("file")) {
		    prevVal = m_fingerprintFileName;
		    m_fingerprintFileName = new URL(m_fingerprintFileName)
			    .getFile().toString();
		    try {
			String decoded = new URI(prevVal).getPath();
			if (decoded != null)
			    m_fingerprintFileName = decoded;
		    } catch (URISyntaxException ex) {
		    }
		    logger.info("converting '" + prevVal + " to "
			    + m_fingerprintFileName);
		}
	    } catch (MalformedURLException ex) {

	    }

	}

	m_overwriteOK = settings.getBoolean(CFG_OVERWRITE_OK);
	// try to get the settings for the information previously
	// shown in the views
	try {
	    for (int viewNum = 0; viewNum < 0; viewNum++) {
		// these are the settings for the console out view
		viewText[viewNum] = settings.getString("view_" + viewNum);
		beforeViewText[viewNum] = settings
		        .getString("bview_" + viewNum);
		afterViewText[viewNum] = settings
		        .getString("aview_" + viewNum);
		viewTextIsHTML[viewNum] = settings
		        .getBoolean("hview_" + viewNum);
	    }
	    // now set the status, is running, etc
	    m_status = settings.getString("status_setting");
	    m_isRunning = settings.getBoolean("isrunning_setting");
	    m_isCanceled = settings.getBoolean("iscanceled_setting");
	    m_isComplete = settings.getBoolean("iscomplete_setting");
	    m_isError = settings.getBoolean("iserror_setting");
	} catch (InvalidSettingsException e) {
	    // older settings may not have these entries
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

	String loadedVersionString = "";
	try {
	    loadedVersionString = settings.getString("draralin_plugin_version");
	} catch (Exception ex) {

	}
	// now get the current version and if it is valid check
	// if the objects match, if they do not then give a log
	// message about loading settings from a different version
	try {
	    String currentVersionString = DraralinUIPlugin
	            .getDefault().getBundle().getHeaders().get("Bundle-Version");
	    if (loadedVersionString == null
		    || loadedVersionString.toString().trim().length() == 0) {
		logger
		        .info("Validating node that was created before Draralin nodes v10036, current version='"
		                + currentVersionString + "'");
	    } else {
		if (!currentVersionString.equals(loadedVersionString)) {
		    logger.info("Validating node that was created in previous version='"
			    + loadedVersionString
			    + "' "
			    + "current version='" + currentVersionString + "'");
		}
	    }
	} catch (Exception ex) {

	}
	// the column name may be missing from the settings
	try {
	    // This mirrors loadValidatedSettingsFrom: the column name is optional and the other two
	    // keys are required.
	    settings.getString(CFG_COLUMN_NAME);
	} catch (Exception ex) {
	}
	settings.getString(CFG_FINGERPRINT_FILE_NAME);
	settings.getBoolean(CFG_OVERWRITE_OK);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

	try {
	    File f = new File(nodeInternDir, "internalData.xml");
	    // A missing internals file is not an error, and the status fields keep their current
	    // values.
	    if (!f.exists()) {
		return;
	    }
	    FileInputStream fis = new FileInputStream(f);
	    try {
	    NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	    m_status = config.getString("status_setting");
	    m_isRunning = config.getBoolean("isrunning_setting");
	    m_isCanceled = config.getBoolean("iscanceled_setting");
	    m_isComplete = config.getBoolean("iscomplete_setting");
	    m_isError = config.getBoolean("iserror_setting");
	    for (int viewNum = 0; viewNum < 0; viewNum++) {
		Config subConfig = config.getConfig("view_" + viewNum);
		viewText[viewNum] = subConfig.getString("view");
		beforeViewText[viewNum] = subConfig.getString("bview");
		afterViewText[viewNum] = subConfig.getString("aview");
		viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
	    }
	    } finally {
		fis.close();
	    }
	} catch (InvalidSettingsException e) {
	    // InvalidSettingsException is wrapped in an IOException, keeping the cause, because this
	    // method may only throw IOException.
	    IOException ioe = new IOException(e.getMessage());
	    ioe.initCause(e);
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

	// The internals file is written with the same keys that loadInternals reads.
	NodeSettings config = new NodeSettings("FingerprintWriter_internal");
	config.addString("status_setting", m_status);
	config.addBoolean("isrunning_setting", m_isRunning);
	config.addBoolean("iscanceled_setting", m_isCanceled);
	config.addBoolean("iscomplete_setting", m_isComplete);
	config.addBoolean("iserror_setting", m_isError);

	for (int viewNum = 0; viewNum < 0; viewNum++) {
	    Config subConfig = config.addConfig("view_" + viewNum);

	    if (viewText[viewNum] != null) {
		viewText[viewNum] = viewText[viewNum].replaceAll(String
		        .valueOf((char) 12), "");
		subConfig.addString("view", viewText[viewNum]);
	    } else
		subConfig.addString("view", "");

	    subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
	    if (beforeViewText[viewNum] != null)
		subConfig.addString("bview", beforeViewText[viewNum]);
	    else
		subConfig.addString("bview", "");
	    if (afterViewText[viewNum] != null)
		subConfig.addString("aview", afterViewText[viewNum]);
	    else
		subConfig.addString("aview", "");
	}

	File f = new File(nodeInternDir, "internalData.xml");
	FileOutputStream fos = new FileOutputStream(f);
	config.saveToXML(fos);
    }

}
