/*
 * Runs an external command-line MCS utility on one column of molecules from the single input table
 * and turns the file it writes into the single output table. execute writes the chosen column to a
 * temporary file and builds one command string from the settings. It then starts the command on
 * one thread while a second thread, handed the shared view and stream arrays, waits for it and
 * feeds view text. Once both threads are joined, it parses the CSV, SD or .mae result into rows.
 * configure applies the same setting checks and predicts the output columns; the settings and
 * internals methods persist parameters, status flags and view text between sessions.
 */
package com.draralin.knime.node.canvasmcs;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfCell;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesCell;
import org.knime.chem.types.SmilesValue;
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
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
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
 * Node model with one input port and one output port; every per-view and per-process array is
 * sized for exactly one view and one process, and the add-to-view arrays are empty.
 */
public class CanvasMCSNodeModel extends SchroNodeModel {

	/**
	 * Set to this at the end of the constructor so that the anonymous Thread subclasses in
	 * execute, where this means the thread, can still pass the model to notifyViews and to the
	 * view-updating helper.
	 */
	CanvasMCSNodeModel thisObj = null;
	static String nodeName = "CanvasMCS";

	/**
	 * Formats the current time as hour:minute:second followed by month.day.year for log lines; if
	 * building or applying that pattern throws, the locale's short-date, long-time format is used
	 * instead.
	 */
	static String getDateString() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		}
		catch (Exception ex) {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}


	/**
	 * The running process, published by the exec thread so that clearProc, reloadProc and the
	 * view-updating helper can reach it while the command runs.
	 */
	Process procs[] = new Process[1];
	/**
	 * Windows launch-mode switches; the constructor sets all three false, so on Windows execute
	 * takes its default branch, which wraps the command in run.bat.
	 */
	boolean[] useWinRun = new boolean[1];
	boolean[] useWinSh = new boolean[1];
	boolean[] useWinNothing = new boolean[1];
	/**
	 * Set true in the constructor and passed to the view helpers, telling them that view 0 is
	 * filled from the executable's output stream.
	 */
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	int[] viewStream;
	/**
	 * The add-to-view arrays are allocated with length zero, so every loop over them in this class
	 * runs no times.
	 */
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	File[] viewFiles;
	File[] addToViewFiles;


	/**
	 * Hands every view stream and text array to the shared helper for process procNum, and
	 * repaints the views only when the helper reports that it changed something.
	 */
	public void clearProc(int procNum) {
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS,viewFilesIS2, viewStreamFromExec,
				                                      addToViewStreamFromExec,
			                                          viewStream,viewText,
			                                          addToViewStream,addToViewStreamViewNumber,
			                                          addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify)
			notifyViews(this);
	}

	/**
	 * Hands the view configuration arrays and the process slot to the shared helper so it can
	 * reattach view 0 to process procNum; unlike clearProc it does not notify views afterwards.
	 */
	public void reloadProc(int procNum) {
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec,
				addToViewStreamFromExec,
				viewStream,addToViewStream,addToViewFilesIS,
				addToViewFilesIS2,
				viewTextIsHTML, viewIsStream, addToViewIsStream,
				beforeViewText,afterViewText,viewFiles,
				addToViewFiles,
				executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}

	static String CFG_COLUMN_NAME = "column_name";
	/**
	 * Name of the input column to send to the executable; configure clears it when the incoming
	 * spec lacks that column and then picks the first Maestro, SMILES or SD column instead.
	 */
	String m_columnName;
	/**
	 * Name, without directory, of the temporary input file written in execute; the part before its
	 * last dot is later used as a prefix to delete every temporary file the run left in the temp
	 * directory.
	 */
	String m_fn_columnName;

	static String CFG_TITLE_COLUMN_NAME = "title_column_name";
	/**
	 * Column holding molecule titles when the input is SMILES; execute records its index in
	 * smilesColToMolCol, and configure rejects SMILES input when this column is absent.
	 */
	String m_titleColumnName;
	String m_fn_titleColumnName;

	static String CFG_MIN_MOLECULES = "min_molecules";
	/**
	 * Kept as text because execute checks it at run time: the -min option is added only when the
	 * text parses to a positive integer, and blank text leaves the option out.
	 */
	public String m_minMolecules;

	static String CFG_MAX_MOLECULES = "max_molecules";
	public String m_maxMolecules;

	static String CFG_STOP_BELOW = "stop_below";
	/**
	 * Defaults to blank, so unless the user sets a positive integer the -stop option is not added.
	 */
	public String m_stopBelow;

	static String CFG_MAX_LIMIT = "max_limit";
	/**
	 * Must be digits only; any non-blank value is passed as -limit, and configure also rejects
	 * zero or a value outside the int range.
	 */
	public String m_maxLimit;


	static String CFG_ADD_RING = "add_ring";
	/**
	 * Boxed Boolean; saveSettingsTo unboxes it when storing, so it must not be null at that point.
	 */
	public Boolean m_addRing;

	static String CFG_EXCLUSIVE = "exclusive";
	public Boolean m_exclusive;


	static String CFG_ATOM_TYPE = "atom_type";
	/**
	 * Either a string of digits passed to -atomtype, or exactly "C", which selects a custom atom
	 * type file.
	 */
	String m_atomType;

	static String CFG_CUSTOM_ATOM_TYPE_FILE = "custom_atom_type_file";
	/**
	 * Path of the custom atom type file; execute wraps it in single quotes on the command line,
	 * which is why a quote character inside it is refused.
	 */
	String m_customAtomTypeFile;

	static String CFG_OUTPUT_TYPE = "output_type";
	/**
	 * Compared case-sensitively with "CSV", "Sd" and "Maestro"; each value picks the output flag,
	 * file extension, output columns and parser used in execute.
	 */
	String m_outputType;


    /**
     * The logger is used to print info/warning/error messages to the KNIME
     * console and to the log-file. Use setWarningMessage() to show warning
     * messages as pop-up windows in the KNIME workflow editor.
     */
    public static NodeLogger logger = NodeLogger.getLogger(CanvasMCSNodeModel.class);
	/**
	 * Passed to logViewsOnError on each failure path so that view text can be written to the log
	 * when a run fails.
	 */
	public boolean viewShouldLogOnError[];
    public boolean viewTextIsHTML[];
    public String beforeViewText[];
    /**
     * Text of view 0, rebuilt on every run by the view helpers; saveInternals strips form-feed
     * characters before storing it.
     */
    public String viewText[];
    public String afterViewText[];
    /**
     * Stamped with the wall-clock time when execute returns successfully; stays 0 until then.
     */
    public long m_endOfExecutionTime = 0;
    public InputStream viewFilesIS[];
    public InputStream viewFilesIS2[];
    public InputStream addToViewFilesIS[];
    public InputStream addToViewFilesIS2[];
    public InputStream execISout[];
    public InputStream execISerr[];
    /**
     * Holds the thread that waits for the process and updates views; execute nulls it after
     * joining it.
     */
    Thread m_thread[];
    /**
     * Set by the exec thread only after the process has finished; execute clears it before
     * starting the updater and again after both threads have been joined.
     */
    public Process m_procArr[];
    /**
     * Constructor for the node model.
     */
    protected CanvasMCSNodeModel() {

        // One input port and one output port.
        super(1,1);

        useWinRun[0] = false;
        useWinSh[0] = false;
        useWinNothing[0] = false;

        executableHasViewThatReadsFromStream[0] = true;
        viewStreamFromExec = new int[1];
        // Zero-length arrays make every add-to-view loop and helper pass a no-op for this node.
        addToViewStreamFromExec = new int[0];
        viewStream = new int[1];
        addToViewStream = new int[0];
        addToViewStreamViewNumber = new int[0];
        viewIsStream = new boolean[1];
        addToViewIsStream = new boolean[0];
        viewFiles = new File[1];
        addToViewFiles = new File[0];



		m_columnName = "";
		m_fn_columnName = "";

		m_titleColumnName = "";
		m_fn_titleColumnName = "";

		// Defaults pass -min 2, -max 50 and -limit 750, leave out -stop, -addring and -exclusive,
		// use atom type 11, and ask for CSV output.
		m_minMolecules = "2";

		m_maxMolecules = "50";

		m_stopBelow = "";

		m_maxLimit = "750";

		m_addRing = false;

		m_exclusive = false;


		m_atomType = "11";

		m_customAtomTypeFile = "";

		m_outputType = "CSV";


        viewShouldLogOnError = new boolean[1];
        viewTextIsHTML = new boolean[1];
        beforeViewText = new String[1];
        viewText = new String[1];
        afterViewText = new String[1];
		m_endOfExecutionTime = 0;

        // Starts view 0 with empty before, main and after text, so saveInternals never finds null
        // there on a fresh node.
        for (int i = 0; i < 1; i++) {
        	beforeViewText[i] = "";
    		viewText[i] = "";
    		afterViewText[i] = "";
    		viewShouldLogOnError[i] = viewTextIsHTML[i] = false;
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
		// Captured last, after every field is initialised, so the threads and helpers that use
		// thisObj see a fully built model.
		thisObj = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {


		// Maps the SMILES column name to the index of its title column; filled only for SMILES
		// input and handed to the file writer so each molecule can be written with its title.
		HashMap [] smilesColToMolCol = new HashMap[1];
		for (int i = 0; i < 1; i++) {
			smilesColToMolCol[i] = new HashMap();
		}

		String newline = MAEFileUtils.newline;

		// Cleared at the start of each run so that job ids collected earlier are not waited for
		// again.
		allJobIdsToWaitFor.removeAllElements();




		String draralinDir = "";
		// Every temporary file is listed here so it can be deleted at the end or on cancel when
		// the delete.temp preference is on.
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();

		boolean continueToNextRow, anyOutput;


		// Fails before any file or process work when the UI plugin reports no license.
		if (!DraralinUIPlugin.getHasLicense()) {
			throw new Exception("License is not correctly set");
		}

		// The temp directory from the plugin preferences holds the input file, the output file and
		// any shell wrapper, and it is also the process's working directory.
		String tmpDirStr = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");

		final File tmpDir = new File(tmpDirStr);
		if (!tmpDir.exists() || !tmpDir.isDirectory())
			throw new Exception("Temporary Directory '" + tmpDirStr + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");

        // Clears the text left over from an earlier run before new output is collected.
        for (int i = 0; i < 1; i++) {
			beforeViewText[i] = "";
    		viewText[i] = "";
    		afterViewText[i] = "";
    		viewTextIsHTML[i] = false;
        }

		// Root of the tool installation, read from an environment variable; when it is missing,
		// the status is set to Error and the views repainted before the exception is thrown.
		String path = MAEFileUtils.getenv("DRARALIN");
		if (path == null) {
			FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			notifyViews(this);
			throw e;
		}




		// Ending the root with a separator lets "utilities" and the executable name be appended
		// directly.
		path += MAEFileUtils.separator;
		draralinDir = path;


		// The option is enabled only for a positive integer: "2" enables -min 2; "0", "-3" or
		// "abc" log a warning and leave the option out, and blank text is skipped without a
		// warning.
		boolean m_shouldMinMolecules = false;
		if (m_minMolecules.trim().length() > 0) {
			try {
				int minMol = Integer.valueOf(m_minMolecules).intValue();
				if (minMol > 0)
					m_shouldMinMolecules = true;
				else
					logger.warn("Minimum number of molecules parameter not set properly, string='" + m_minMolecules + "'");
			} catch (Exception ex) {
				logger.warn("Minimum number of molecules parameter not set properly, string='" + m_minMolecules + "'");
			}
		}


		boolean m_shouldMaxMolecules = false;
		if (m_maxMolecules.trim().length() > 0) {
			try {
				int maxMol = Integer.valueOf(m_maxMolecules).intValue();
				if (maxMol > 0)
					m_shouldMaxMolecules = true;
				else
					logger.warn("Maximum number of molecules parameter not set properly, string='" + m_maxMolecules + "'");
			} catch (Exception ex) {
				logger.warn("Maximum number of molecules parameter not set properly, string='" + m_maxMolecules + "'");
			}
		}


		boolean m_shouldStopBelow = false;
		if (m_stopBelow.trim().length() > 0) {
			try {
				int stopBelow = Integer.valueOf(m_stopBelow).intValue();
				if (stopBelow > 0)
					m_shouldStopBelow = true;
				else
					logger.warn("Stop searching when atom and bond count go below parameter not set properly, string='" + m_stopBelow + "'");
			} catch (Exception ex) {
				logger.warn("Stop searching when atom and bond count go below parameter not set properly, string='" + m_stopBelow + "'");
			}
		}

		// At most one of these is true; if the output type matches none of them, no output flag is
		// added and no output columns are defined.
		boolean m_outputCSV = m_outputType.equals("CSV");
		boolean m_outputSd = m_outputType.equals("Sd");
		boolean m_outputMaestro = m_outputType.equals("Maestro");

	    // extension and command line option for the output file
		String ext = "";
		String outputPreString = "";
		if (m_outputCSV) {
			ext = ".csv";
			outputPreString = " -ocsv ";
		}
		else if (m_outputSd) {
			ext = ".sd";
			outputPreString = "-osd ";
		}
		else if (m_outputMaestro) {
			ext = ".mae";
			outputPreString = "-omae ";
		}
		String outputOption = outputPreString;

		// createTempFile picks a unique name such as CanvasMCS_out_<digits>.csv; deleting the file
		// keeps only the name, so the executable creates it and a missing file later shows that
		// the run produced nothing.
		File outFile = File.createTempFile("CanvasMCS_out_", ext, tmpDir);
		outFile.delete();
		allTempFiles.add(outFile);

		// the options to pass to the executable

		boolean m_true = true;

		// "C" is the only non-numeric atom type accepted; it makes the custom file path follow the
		// -atomtype option.
		boolean m_customType = m_atomType.equals("C");

		// Repeats configure's checks on atom type and limit here, so a bad value is rejected
		// before any file is written or process started.
		if (!m_customType && !m_atomType.trim().matches("\\d+"))
			throw new InvalidSettingsException("Atom Type parameter not set properly, string='" + m_atomType + "'");

		if (m_maxLimit.trim().length() > 0 && !m_maxLimit.trim().matches("\\d+"))
			throw new InvalidSettingsException("Maximum number of molecules to process not set properly, string='" + m_maxLimit + "'");

		if (m_customType && m_customAtomTypeFile.indexOf('\'') >= 0)
			throw new InvalidSettingsException("Atom Type Definition File name cannot contain a single quote character");

		// For SMILES input, the title column's index is stored under the SMILES column's name; a
		// title column that is not found is simply not recorded here.
		boolean m_inputIsSmiles = inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType().isCompatible(SmilesValue.class);
		if (m_inputIsSmiles) {

			int colIndx = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_titleColumnName);
			if (colIndx >= 0) {
				smilesColToMolCol[0].put(thisObj.m_columnName, new Integer(colIndx));
			}

		}

		// Stored so that helpers and later steps can report progress; cleared again at the end of
		// a successful run.
		m_exec = exec;

		// hasErrors becomes true once any row had errors, while hasAllErrors starts true and is
		// cleared by the first row without errors.
		final String[] cmdlines = new String[1];
		final boolean[] hasErrors = new boolean[1];
		final boolean[] hasAllErrors = new boolean[1];
		final boolean[] hasErrorsForLine = new boolean[1];
		for (int i = 0; i < 1; i++) {
			hasErrors[i] = false;
			hasAllErrors[i] = true;
			hasErrorsForLine[i] = false;

		}

		for (int i = 0; i < 1; i++) {
			procs[i] = null;
		}

		for (int i = 0; i < 1; i++) {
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

		// build the command line

		cmdlines[0] = draralinDir + "utilities" + MAEFileUtils.separator + "canvasMCS" + "  " + "   ";

		// write the input column to a temporary file


		String prefix = "CanvasMCS_in_";
		// If the named column is not in the table, column 0 is used instead.
		String columnName = m_columnName;
		int columnIndex = inData[0].getDataTableSpec().findColumnIndex(columnName);
		if (columnIndex < 0)
			columnIndex = 0;
		// The first matching type wins, in this order; a type matching none of them leaves the
		// extension and input flag empty. For example, an SD column gives ".sd" and "-isd".
		DataType type = inData[0].getDataTableSpec().getColumnSpec(columnIndex).getType();
		String ext2 = "";
		String flag = "";
		if (type.isCompatible(MaestroValue.class)) {
			ext2 = ".mae";
			flag = "-imae";
		}
		else if (type.isCompatible(SmilesValue.class)) {
			ext2 = ".smi";
			flag = "-ismi";
		}
		else if (type.isCompatible(SdfValue.class)) {
			ext2 = ".sd";
			flag = "-isd";
		}
		else if (type.isCompatible(FingerPrintValue.class)) {
			ext2 = ".fp";
			flag = "-ifp";
		}
		else if (type.isCompatible(CanvasMatrixValue.class)) {
			ext2 = ".mat";
			flag = "-im";
		}
		else if (type.isCompatible(Mol2Value.class)) {
			ext2 = ".mol2";
			flag = "-imol2";
		}
		else if (type.isCompatible(PdbValue.class)) {
			ext2 = ".pdb";
			flag = "-ipdb";
		}

		File tempFile = null;
		String fn = "";
		HashMap hm = null;

		// deleteOnExit deletes the file when the JVM exits, in case the delete.temp cleanup is
		// turned off or skipped.
		tempFile = File.createTempFile(prefix, ext2, tmpDir);
		tempFile.deleteOnExit();

		allTempFiles.add(tempFile);
		// Only the bare name goes on the command line; the process is started with tmpDir as its
		// directory, where this file lives.
		fn = tempFile.getName();

		long prevTime = System.currentTimeMillis();
		logger.info("Preparing input file '" + tempFile.getAbsolutePath() + "'");
		// Writes every cell of the chosen column into the temp file in the format chosen above,
		// using the title map for SMILES input.
		MAEFileUtils.writeTypeToFileFromColumn(tempFile, inData[0],columnIndex,hm,false,m_exec,smilesColToMolCol[0],m_columnName);
		logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevTime)/1000.0) + " seconds");

		if (fn.trim().length() == 0)
			fn = "CanvasMCS_in_" + MAEFileUtils.randomAsciiString(5) + ext2;

		// Remembered for cleanup: a name like CanvasMCS_in_12345.sd yields the prefix
		// CanvasMCS_in_12345, and every file in tmpDir starting with it is deleted.
		m_fn_columnName = fn;

		cmdlines[0] = cmdlines[0] + " " + flag + " " + m_fn_columnName;

		// Each optional part either appends its flag and value or only a space, so the extra
		// spaces between arguments are harmless.
		if (m_shouldMinMolecules) {
			cmdlines[0] = cmdlines[0] + " -min " + m_minMolecules + " ";
		}
		else {
			cmdlines[0] = cmdlines[0] + " ";

		}





		if (m_shouldMaxMolecules) {
			cmdlines[0] = cmdlines[0] + " -max " + m_maxMolecules + " ";
		}
		else {
			cmdlines[0] = cmdlines[0] + " ";

		}





		if (m_shouldStopBelow) {
			cmdlines[0] = cmdlines[0] + " -stop " + m_stopBelow + " ";
		}
		else {
			cmdlines[0] = cmdlines[0] + " ";

		}





		if (m_addRing) {
			cmdlines[0] = cmdlines[0] + " -addring ";
		}
		else {
			cmdlines[0] = cmdlines[0] + " ";

		}





		if (m_exclusive) {
			cmdlines[0] = cmdlines[0] + " -exclusive ";
		}
		else {
			cmdlines[0] = cmdlines[0] + " ";

		}


		// The atom type always goes on the command line; for "C" it reads "-atomtype C" followed
		// by the quoted custom file path.
		cmdlines[0] += " -atomtype " + m_atomType + " ";

		if (m_customType) {
			cmdlines[0] += " '" + m_customAtomTypeFile + "' ";

		}
		else {
			cmdlines[0] += " ";

		}




		if (m_maxLimit.trim().length() > 0)
			cmdlines[0] += " -limit " + m_maxLimit + " ";

		// With the defaults and an SD input the command becomes, apart from extra spaces,
		// <root>/utilities/canvasMCS -isd CanvasMCS_in_12345.sd -min 2 -max 50 -atomtype 11 -limit
		// 750 -ocsv '<absolute output path>'.
		cmdlines[0] += "  " + outputOption + " '" + outFile.getAbsolutePath() + "' ";

		final BufferedDataTable[] inputTables = inData;
		// An IOException thrown in the exec thread is stored here and rethrown by execute after
		// the join; an InterruptedException is only printed.
		final IOException[] execFailure = new IOException[1];
		// Starts the command and waits for it; it only launches and waits, while output parsing
		// happens on the calling thread after the join.
		final Thread execThread = new Thread() {

			public void run() {

				try {
					Process proc = null;
					int m_rowNumber = 1;
					long startTime = System.currentTimeMillis();

					logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");

					String[] execArgs = new String[] {cmdlines[0]};

					if (MAEFileUtils.isWindows) {
						if (useWinRun[0]) {

							// For the winrun wrapper, anything up to and including "run " is cut
							// off and the rest is handed to winrun.bat from the scripts directory.
							if (execArgs[execArgs.length-1].indexOf("run ") >= 0)
								execArgs[execArgs.length-1] = execArgs[execArgs.length-1].substring(execArgs[execArgs.length-1].indexOf("run ")+4);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
							MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
							execArgs = new String[] {"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArgs[execArgs.length-1]};
						}
						else if (useWinNothing[0]) {
							execArgs[execArgs.length-1] = execArgs[execArgs.length-1];
							execArgs = new String[] {execArgs[execArgs.length-1]};
						}
						else if (useWinSh[0]) {
							// Writes the file-name-converted command into a temporary .sh file,
							// adds it to the cleanup list, and runs it with sh.
							File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
							allTempFiles.add(inFile);
							FileWriter fw = new FileWriter(inFile);
							fw.write(MAEFileUtils.convertFileName(execArgs[execArgs.length-1]));
							fw.close();
							execArgs[execArgs.length-1] = "sh \"" + inFile.getAbsolutePath() + "\"";
						}

						else {
							// Default on Windows: file names in the command are converted and the
							// command is wrapped in run.bat, which is copied to the scripts
							// directory first if not already there.
							execArgs[execArgs.length-1] = MAEFileUtils.convertFileName(execArgs[execArgs.length-1]);
							MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
							execArgs = new String[] {"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArgs[execArgs.length-1]};
						}

						logger.info("WINDOWS: '" + execArgs[execArgs.length-1] + "'");
					}




					if (execArgs.length == 1) {
						proc = MAEFileUtils.exec(execArgs[0], null, tmpDir);
					}
					else {
						proc = Runtime.getRuntime().exec(execArgs, null, tmpDir);
					}

					// Published before the wait so that cancel and view handling can reach the
					// live process.
					procs[0] = proc;
                    proc.waitFor();
					// After a cancel the process is not recorded in m_procArr and the completion
					// time is not logged.
					if (m_isCanceled)
						return;
					logger.info("Completed time " + ((System.currentTimeMillis() - startTime)/1000.0) + " seconds");

					m_procArr[0] = proc;
				} catch (IOException e) {
					execFailure[0] = e;
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		};

		// View 0 is set to read from a stream of process 0 rather than from a file; these values
		// are read by the updater thread.
		viewIsStream[0] = true;
		viewStream[0] = 2;
		viewStreamFromExec[0] = 0;

        for (int viewNum = 0; viewNum < 1; viewNum++) {
			viewText[viewNum] = "";
        }

		for (int viewNum = 0; viewNum < 1; viewNum++) {
			viewFilesIS[viewNum] = null;
			viewFilesIS2[viewNum] = null;
		}

		for (int addViewNum = 0; addViewNum < 0; addViewNum++) {
			addToViewFilesIS[addViewNum] = null;
			addToViewFilesIS2[addViewNum] = null;
		}

        // Status is set to running and views repainted before the process starts, so the view
        // shows progress from the beginning.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(thisObj);
	    execThread.start();

	    // Cleared so the updater thread does not stop at once; the flag array is also handed to
	    // the helper.
	    m_stopThread[0] = false;

	    // Waits for execThread and copies process output into view text until the command ends or
	    // the stop flag is set.
	    m_thread[0] = new Thread() {
			public void run() {

				MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
						                                     viewIsStream,viewStream,viewFilesIS,viewFilesIS2,viewTextIsHTML,
						                                     viewStreamFromExec,beforeViewText,afterViewText,procs,
						                                     addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream,
						                                     addToViewStream,addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles,
						                                     addToViewStreamFromExec,viewText,logger,
						                                     thisObj, m_stopThread, m_thread, tmpDir);

			}

	    };

        m_procArr[0] = null;

	    m_thread[0].start();

	    // Waits for the command to end; any Throwable from the join is ignored, and cancel or
	    // failure is checked below.
	    try {
	    	execThread.join();
	    }
	    catch (Throwable t) {
	    }


	    // m_thread is handed to the helper, so the slot may already be null here.
	    if (m_thread[0] != null) {
	    	m_thread[0].join();
	    }

        m_thread[0] = null;
		m_procArr[0] = null;


		// One last pass copies any output still buffered in the streams into the views before
		// results are read.
		MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec,viewStream,viewText,addToViewStream,addToViewStreamViewNumber, addToViewFilesIS,addToViewFilesIS2, viewTextIsHTML,viewIsStream, addToViewIsStream, beforeViewText,afterViewText,viewFiles,addToViewFiles,executableHasViewThatReadsFromStream, execISout, execISerr, procs);




		// Cancel path: readers and view streams are closed, temp files removed when delete.temp is
		// on, and beforeCanceledException runs before the Canceled exception.
		if (m_isCanceled) {

    		MAEFileUtils.clearReaders(allTempReaders);
    		MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2, execISout, execISerr);


			if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {

				logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");

				MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);

				MAEFileUtils.clearFiles(allTempFiles);
			}
			beforeCanceledException();
			throw new Exception("Canceled");
		}


		// A launch failure from the exec thread is reported as error status and rethrown as the
		// original IOException.
		if (execFailure[0] != null) {
			setStatus(Status.ERROR);
			throw execFailure[0];
		}

		boolean[] redoDataTableSpec = new boolean[1];
    	BufferedDataTable[] outputBT = new BufferedDataTable[1];


        int outputNumber = 0;

        Vector[] dataColumnSpecCreators = new Vector[1];
        for (int i = 0; i < 1; i++) {
        	dataColumnSpecCreators[i] = new Vector();
        }

        DataColumnSpecCreator dcsc = null;
		// The eight CSV columns in this order; the row parser receives their count and specs, so
		// any change here must match the columns of the file the executable writes.
		if (m_outputCSV) {

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("SMILES", DataType.getType(SmilesCell.class)));

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Name", DataType.getType(StringCell.class)));

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Match_Count", DataType.getType(IntCell.class)));

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Size", DataType.getType(IntCell.class)));

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Group", DataType.getType(IntCell.class)));

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Atom_Count", DataType.getType(IntCell.class)));

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Bond_Count", DataType.getType(IntCell.class)));

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("s_canvas_MCS_SMARTS", DataType.getType(SmilesCell.class)));

		}
		int dcscPlace = -1;


		HashSet allProps = new HashSet();
		boolean ctFinished = false;
		// The throw inside the try is caught by the catch below, which repeats the error handling;
		// so a missing file, or any other exception here, ends as the same "not found" exception.
		if (m_outputMaestro) {

			try {
				File f = new File(tmpDir + MAEFileUtils.separator + outFile.getName());
				if (!f.exists()) {
					m_isComplete = false;
					m_isCanceled = false;
					m_isRunning = false;
					m_isError = true;
					m_status = "Error";
					JobHostManager.checkScriptsVariable(logger);
					if (m_thread[0] != null)
						if (m_thread[0].isAlive()) {
							m_thread[0].join();
						}
					notifyViews(thisObj);
					MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
					throw new Exception("Output file '" + outFile.getName() + "' not found");
				}
			} catch (Exception ex) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				if (m_thread[0] != null)
					if (m_thread[0].isAlive()) {
						m_thread[0].join();
					}
				notifyViews(thisObj);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw new Exception("Output file '" + outFile.getName() + "' not found");
			}

			// Set so that the output spec is rebuilt after the CT column's properties are changed.
			redoDataTableSpec[0] = true;
			dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
			dcscPlace = dataColumnSpecCreators[0].size();
			dataColumnSpecCreators[0].add(dcsc);

		}

		int dcscPlaceSd = -1;
		HashSet allPropsSd = new HashSet();
		boolean sdfFinished = false;
		if (m_outputSd) {

			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));

		}
		BufferedDataContainer[] bdc = new BufferedDataContainer[1];
		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
		// Creates the output container and the column specs from the creators collected so far.
		MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);

		DataRow row = null;
		int rowID = 0;
		int colID = 0;

		long outputStartTime = System.currentTimeMillis();

		logger.info("Preparing output");


		BufferedReader csvReader = null;
		ByteCountingStream csvCounter = null;
		if (m_outputCSV) {
			// The CSV output must exist before reading; otherwise the status is set to Error, the
			// updater is joined, and the views are logged and repainted before the throw.
			File csvFile = new File(tmpDir + MAEFileUtils.separator + outFile.getName());
			if (!csvFile.exists()) {
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete = false;
				m_isCanceled = false;
				m_isRunning = false;
				m_isError = true;
				m_status = "Error";
				if (m_thread[0] != null)
					if (m_thread[0].isAlive()) {
						m_thread[0].join();
					}
				notifyViews(thisObj);
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw new Exception("Output file '" + outFile.getName() + "' not found");
			}
			
			// The reader is registered in allTempReaders so every exit path closes it through
			// clearReaders.
			csvCounter = new ByteCountingStream(new FileInputStream(csvFile));
			csvReader =  new BufferedReader(new InputStreamReader(csvCounter));
			allTempReaders.add(csvReader);
			// skip the header line
			String line = csvReader.readLine();
		}


		BufferedReader ctReader = null;
		File ctFile = null;

		if (m_outputMaestro) {

			try {
				// If the file cannot be opened, the updater is joined and the views logged before
				// the original exception is rethrown.
				ctReader = new BufferedReader(new FileReader(ctFile = new File(tmpDir + MAEFileUtils.separator + outFile.getName())));
				allTempReaders.add(ctReader);
			}
			catch (Exception ex) {
				if (m_thread[0] != null)
					if (m_thread[0].isAlive())
	    				m_thread[0].join();
				exec.setProgress(1.0, "Error parsing input");
	    		MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw ex;
			}
		}


		Iterator ctIterator = null;
		if (m_outputMaestro) {

			// Lazily splits the .mae file into structure blocks, each returned as a string by
			// next().
			ctIterator = MAEFileUtils.parseBufferReaderForCTsIterator(exec, ctReader,ctFile,true,true,1,100000);
		}

		BufferedReader sdfReader = null;
		File sdfFile = null;

		if (m_outputSd) {

			try {
				sdfReader = new BufferedReader(new FileReader(sdfFile = new File(tmpDir + MAEFileUtils.separator + outFile.getName())));
				allTempReaders.add(sdfReader);
			}
			catch (Exception ex) {
				if (m_thread[0] != null)
					if (m_thread[0].isAlive())
						m_thread[0].join();
				exec.setProgress(1.0, "Error parsing input");
				MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
				throw ex;
			}
		}

		Iterator sdfIterator = null;
		if (m_outputSd) {

			// Same lazy splitting for the SD output, one record per next() call.
			sdfIterator = MAEFileUtils.parseBufferReaderForSDFIterator(exec, sdfReader,sdfFile,true,true,1,100000);
		}




		continueToNextRow = true;
		anyOutput = false;

		rowID = 0;
		colID = 0;

		DataRow keyDataRow = null;
		RowIterator keyRowIterator = null;
		HashSet allRowKeys = new HashSet();

		if (inData.length > 0) {
			keyRowIterator = inData[0].iterator();
		}


		// Each pass reads at most one record from the chosen output and adds at most one row; the
		// loop ends once that source is used up.
		while (continueToNextRow) {
			hasErrorsForLine[0] = false;
			keyDataRow = null;
			if (keyRowIterator != null && keyRowIterator.hasNext()) {
				keyDataRow = keyRowIterator.next();
			}

			RowKey rk = null;
			// Keys run Row0, Row1, and so on, because rowID is raised only after a row is added;
			// the while loop steps past any key already used.
			rk = new RowKey("Row" + rowID);

			while (allRowKeys.contains(rk.toString())) {

				rk = new RowKey("Row" + rowID);
				rowID++;
			}
			allRowKeys.add(rk.toString());

			Vector allDataCells = new Vector();
			// A line that is null or fails to read counts as not read; the helper then decides
			// whether the loop goes on.
			if (m_outputCSV) {
				String csvLine = "";
				csvLine = "";
				boolean csvLineRead = false;

					try {
						csvLine = csvReader.readLine();
						csvLineRead = csvLine != null;
					} catch (Exception ex) {
						csvLineRead = false;
					}
				// The helper returns a single value, so the loop flag travels in a one-element
				// array and is copied back after the call.
				boolean[] continueToNextRowRef = new boolean[] {continueToNextRow};
				anyOutput = MAEFileUtils.fillOneCSVRowFromString(csvLineRead,csvLine,false,csvReader,true,allDataCells,dataColumnSpecCreators[0].size(),",",allColumnSpecs[0],hasErrorsForLine,0,continueToNextRowRef,anyOutput,m_thread,logger,viewShouldLogOnError,viewText);
				continueToNextRow = continueToNextRowRef[0];
    		}

			String cellStr = "";
			if (m_outputMaestro) {
				// Each structure becomes one Maestro cell, and its property names are gathered
				// into allProps for the column header below.
				if (ctIterator.hasNext()) {
					cellStr = ctIterator.next().toString();
					MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr, allProps, m_exec, logger, tmpDir, allTempFiles);
					allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr, null, logger));
					anyOutput = true;
				}
				else {
					// When the structures run out, the header is built once: each property name is
					// followed by a tab, then "# atoms" and "# bonds". For properties {a, b} the
					// result is "a\tb\t# atoms\t# bonds\t", with a and b in the set's iteration
					// order.
					continueToNextRow = false;
					if (!ctFinished) {
						Hashtable outProps = new Hashtable();
						try {
		    				String ctFieldsString = "";
		    				for (Iterator it = allProps.iterator(); it.hasNext(); ) {
		    					ctFieldsString = ctFieldsString + it.next() + "\t";
		    				}
		    				ctFieldsString = ctFieldsString + "# atoms\t";
		    				ctFieldsString = ctFieldsString + "# bonds\t";

		    				outProps.put("ct_fields", ctFieldsString);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}

						// Copies the CT column's properties with ct_fields overwritten, so the
						// output column carries the property list.
						dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(dcscPlace);
						DataColumnProperties dcp = dcsc.createSpec().getProperties();
						HashMap propsToAdd = new HashMap();
						dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
						redoDataTableSpec[0] = true;
						ctFinished = true;
					}
				}
			}

			cellStr = "";
			if (m_outputSd) {
				if (sdfIterator.hasNext()) {
					cellStr = sdfIterator.next().toString();
					allDataCells.add(MAEFileUtils.createSdfInstance(cellStr));
					anyOutput = true;
				}
				else {
					continueToNextRow = false;
				}
			}
			// Sets a warning, not an error, when no cell has been produced so far.
			if (!anyOutput) {
				setWarningMessage("No solutions found, no output");
			}
			anyOutput = true;
			boolean isCan = false;
			// Cancellation is checked once per pass, after the record has been read but before the
			// row is added.
			try {
				exec.checkCanceled();
			}
			catch (CanceledExecutionException cee) {
				isCan = true;
			}

			// Same cleanup as the cancel path after the join: readers and view streams closed,
			// temp files removed when delete.temp is on, then the Canceled exception.
			if (isCan) {
				m_isRunning = false;
				m_status = "Canceled";
				m_isCanceled = true;
				notifyViews(thisObj);
				MAEFileUtils.clearReaders(allTempReaders);
				MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2, execISout, execISerr);
				if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}
				beforeCanceledException();
				throw new Exception("Canceled");
			}

			// Only a pass that still continues adds a row, so the pass that finds the source used
			// up adds nothing.
			if (continueToNextRow) {
				anyOutput = true;
				DataCell dc[] = new DataCell[allDataCells.size()];
				int q = 0;
				Enumeration en = allDataCells.elements();
				while (en.hasMoreElements()) {
					dc[q] = (DataCell)en.nextElement();
					q++;
				}

				row = new DefaultRow(rk, dc);
				bdc[outputNumber].addRowToTable(row);
				rowID++;

				// Error state is tracked per output table using the flags set by the CSV row
				// parser.
				if (hasErrorsForLine[outputNumber])
					hasErrors[outputNumber] = true;

				if (hasAllErrors[outputNumber]) {
					if (!hasErrorsForLine[outputNumber])
						hasAllErrors[outputNumber] = false;

				}

		    }
		}

		// Failure path for a run with no output: the status is set to Error, the updater joined,
		// and the views logged before the exception.
		if (!anyOutput) {
			JobHostManager.checkScriptsVariable(logger);
			m_isComplete = false;
			m_isCanceled = false;
			m_isRunning = false;
			m_isError = true;
			m_status = "Error";
			if (m_thread[0] != null)
				if (m_thread[0].isAlive()) {
					m_thread[0].join();
				}
			notifyViews(thisObj);

			MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

			throw new Exception("Output files not found.");
		}
		logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - outputStartTime)/1000.0) + " seconds");

		// Turns the filled container into the output table; because redoDataTableSpec is set, the
		// spec is rebuilt from the creators, which now carry the CT properties.
		MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);


		// Closes every reader and view stream before the temp files they read are deleted.
		MAEFileUtils.clearReaders(allTempReaders);
		MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2, execISout, execISerr);

		// Deletes both the files starting with the input file's prefix and every listed temp file,
		// but only when the delete.temp preference is on.
		if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {

			logger.debug("checking to delete temporary files starting with '" + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "'");

			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, MAEFileUtils.substringUntilLast(m_fn_columnName, "."), tmpDir);

			MAEFileUtils.clearFiles(allTempFiles);
		}
        // once we are done, we close the progress bar
        exec.setProgress(1.0, "Finished");
		// Final status is stored before the views repaint; m_exec is released once execution is
		// done.
		m_isRunning = false;
		m_status = "Finished";
		m_isComplete = true;
        notifyViews(thisObj);
        m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {

    	// nothing to reset
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

		Vector invalidSettingsStrings = new Vector();


		// Same parse as in execute, but here a non-positive or non-numeric value is recorded as an
		// error; blank is still allowed.
		if (m_minMolecules.trim().length() > 0) {
			try {
				int minMol = Integer.valueOf(m_minMolecules).intValue();
				if (minMol <= 0)
					invalidSettingsStrings.add("Minimum number of molecules parameter not set properly, string='" + m_minMolecules + "'");
			} catch (Exception ex) {
				invalidSettingsStrings.add("Minimum number of molecules parameter not set properly, string='" + m_minMolecules + "'");
			}
		}



		if (m_maxMolecules.trim().length() > 0) {
			try {
				int maxMol = Integer.valueOf(m_maxMolecules).intValue();
				if (maxMol <= 0)
					invalidSettingsStrings.add("Maximum number of molecules parameter not set properly, string='" + m_maxMolecules + "'");
			} catch (Exception ex) {
				invalidSettingsStrings.add("Maximum number of molecules parameter not set properly, string='" + m_maxMolecules + "'");
			}
		}



		if (m_stopBelow.trim().length() > 0) {
			try {
				int stopBelow = Integer.valueOf(m_stopBelow).intValue();
				if (stopBelow <= 0)
					invalidSettingsStrings.add("Stop searching when atom and bond count go below parameter not set properly, string='" + m_stopBelow + "'");
			} catch (Exception ex) {
				invalidSettingsStrings.add("Stop searching when atom and bond count go below parameter not set properly, string='" + m_stopBelow + "'");
			}
		}



		// Checked by parsing rather than by a digit pattern, so "0" is rejected and so is
		// "9999999999", whose parse fails with a NumberFormatException.
		if (m_maxLimit.trim().length() > 0) {
			try {
				int maxLimit = Integer.valueOf(m_maxLimit).intValue();
				if (maxLimit <= 0)
					invalidSettingsStrings.add("Maximum number of molecules to process not set properly, string='" + m_maxLimit + "'");
			} catch (Exception ex) {
				invalidSettingsStrings.add("Maximum number of molecules to process not set properly, string='" + m_maxLimit + "'");
			}
		}



		// With atom type C the file must be a non-blank path to an existing regular file; the
		// single-quote check runs only after the path has passed those tests.
		boolean m_customType = m_atomType.equals("C");

		if (m_customType) {
			if (m_customAtomTypeFile == null || m_customAtomTypeFile.trim().length() <= 0 || !new File(m_customAtomTypeFile).exists() || !new File(m_customAtomTypeFile).isFile())
				invalidSettingsStrings.add("Atom Type Definition File not set properly when Atom Type C is set");
			else if (m_customAtomTypeFile.indexOf('\'') >= 0)
				invalidSettingsStrings.add("Atom Type Definition File name cannot contain a single quote character");
		}
		else if (!m_atomType.trim().matches("\\d+")) {
			invalidSettingsStrings.add("Atom Type parameter not set properly, string='" + m_atomType + "'");
		}




		boolean m_outputCSV = m_outputType.equals("CSV");
		boolean m_outputSd = m_outputType.equals("Sd");
		boolean m_outputMaestro = m_outputType.equals("Maestro");




		// Checked without failing on a missing spec or column; the SMILES check uses the column
		// name as it stands before the automatic selection below.
		boolean m_inputIsSmiles = inSpecs[0] == null ? false :
			                      inSpecs[0].getColumnSpec(thisObj.m_columnName) == null ? false : inSpecs[0].getColumnSpec(thisObj.m_columnName).getType().isCompatible(SmilesValue.class);

		if (m_inputIsSmiles) {

			int colIndx = inSpecs[0].findColumnIndex(thisObj.m_titleColumnName);
			if (colIndx < 0) {
				invalidSettingsStrings.add("Input is smiles, but column containing titles for the molecules is not selected");
			}

		}





	    // check user settings against the in coming table spec an throw
	    // exceptions (InvalidSettingsException) in order to notify the
	    // framework about it - these exceptions are then shown to
	    // the user to advise him of the configuration problems;
		if (inSpecs != null && inSpecs[0] != null && m_columnName != null) {
			// A name no longer in the incoming spec is dropped so that the loop below picks a new
			// column.
			if (inSpecs[0].getColumnSpec(m_columnName) == null)
				m_columnName = null;
		}

		// Picks the first column, from the left, that is Maestro, SMILES or SD compatible; the
		// choice is written back into m_columnName.
		if (m_columnName == null || m_columnName.trim().length() == 0) {
			for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				DataType dt = inSpecs[0].getColumnSpec(i).getType();
				if (dt.isCompatible(MaestroValue.class) ||
					dt.isCompatible(SmilesValue.class) ||
					dt.isCompatible(SdfValue.class)) {
					m_columnName = inSpecs[0].getColumnSpec(i).getName();
					break;
				}
			}
		}

		// Only Maestro, SMILES or SD input passes here, although execute can map more types to
		// input flags.
		if (m_columnName == null || m_columnName.trim().length() == 0 || inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName) == null ||
			(!inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class) &&
			!inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(SmilesValue.class) &&
			!inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(SdfValue.class))
			) {
			invalidSettingsStrings.add("Input needs to be correct type " + "MaestroValue,org.knime.chem.types.SmilesValue,org.knime.chem.types.SdfValue,");
		}

        Vector[] dataColumnSpecCreators = new Vector[1];
        for (int i = 0; i < 1; i++) {
        	dataColumnSpecCreators[i] = new Vector();
        }

        DataColumnSpecCreator dcsc = null;
		// Both branches build the same columns as execute: the eight CSV columns, or one CT
		// column, or one Sdf column, so the predicted spec matches the produced table.
		if (inSpecs.length == 0) {


			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("SMILES", DataType.getType(SmilesCell.class)));
			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Name", DataType.getType(StringCell.class)));
			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Match_Count", DataType.getType(IntCell.class)));
			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Size", DataType.getType(IntCell.class)));
			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Group", DataType.getType(IntCell.class)));
			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Atom_Count", DataType.getType(IntCell.class)));
			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Bond_Count", DataType.getType(IntCell.class)));
			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("s_canvas_MCS_SMARTS", DataType.getType(SmilesCell.class)));
			}

			if (m_outputMaestro) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
			}

			if (m_outputSd) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));
			}

		}
		else {

			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("SMILES", DataType.getType(SmilesCell.class)));

			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Name", DataType.getType(StringCell.class)));

			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Match_Count", DataType.getType(IntCell.class)));

			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Size", DataType.getType(IntCell.class)));

			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Group", DataType.getType(IntCell.class)));

			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Atom_Count", DataType.getType(IntCell.class)));

			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("i_canvas_MCS_Bond_Count", DataType.getType(IntCell.class)));

			}
			if (m_outputCSV) {
				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("s_canvas_MCS_SMARTS", DataType.getType(SmilesCell.class)));

			}


			if (m_outputMaestro) {

    			dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));

			}

			if (m_outputSd) {

				dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));

			}
		}

		// Messages are joined with " and ": two problems A and B give the message "A and B".
		if (!invalidSettingsStrings.isEmpty()) {
			String str = "";
			for (Enumeration en = invalidSettingsStrings.elements(); en.hasMoreElements(); ) {
				String iS = (String)en.nextElement();
				if (en.hasMoreElements())
					str = str + iS + " and ";
				else
					str = str + iS;
			}
			throw new InvalidSettingsException(str);
		}

    	// dts[0] stays null when no column was added, which happens when the output type matches
    	// none of the three values.
    	DataTableSpec[] dts = new DataTableSpec[1];
		for (int i = 0; i < 1; i++) {
	        if (dataColumnSpecCreators[i].size() > 0) {
	        	DataColumnSpec allDataColumnSpecsForTable[] = new DataColumnSpec[dataColumnSpecCreators[i].size()];
	        	int j = 0;
	        	for (Enumeration en = dataColumnSpecCreators[i].elements(); en.hasMoreElements(); j++) {
	        		dcsc = (DataColumnSpecCreator)en.nextElement();
	        		allDataColumnSpecsForTable[j] = dcsc.createSpec();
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

    	// save user settings to the config object

    	settings.addString(CFG_COLUMN_NAME, m_columnName);

    	// Every setting is stored, including the boxed Booleans, which are unboxed by addBoolean.
    	settings.addString(CFG_TITLE_COLUMN_NAME, m_titleColumnName);

    	settings.addString(CFG_MIN_MOLECULES, m_minMolecules);

    	settings.addString(CFG_MAX_MOLECULES, m_maxMolecules);

    	settings.addString(CFG_STOP_BELOW, m_stopBelow);

    	settings.addString(CFG_MAX_LIMIT, m_maxLimit);

    	settings.addBoolean(CFG_ADD_RING, m_addRing);

    	settings.addBoolean(CFG_EXCLUSIVE, m_exclusive);

    	settings.addString(CFG_ATOM_TYPE, m_atomType);

    	settings.addString(CFG_CUSTOM_ATOM_TYPE_FILE, m_customAtomTypeFile);

    	settings.addString(CFG_OUTPUT_TYPE, m_outputType);

    	// The plugin bundle's Bundle-Version manifest header is saved with the settings so that
    	// loading can log when a node was saved by another plugin build.
    	String bundleVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");

    	settings.addString("draralin_plugin_version", bundleVersionString);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {


    	// A missing version key leaves the string empty, and the version only affects what is
    	// logged, never the loaded values.
    	String loadedVersionString = "";
    	try {
    		loadedVersionString = settings.getString("draralin_plugin_version");
    	}
    	catch (Exception ex) {
    	}

    	try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        	if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
        		logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
        	}
        	else {
        		if (!currentVersionString.equals(loadedVersionString)) {
        			logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
        		}

        	}
		} catch (Exception e) {
		}

    	// load the settings from the config object

    	try {
    		// The two column names are optional: a missing key keeps the current value, while
    		// every setting below is required and a missing one throws InvalidSettingsException.
    		m_columnName = settings.getString(CFG_COLUMN_NAME);
    	}
    	catch (Exception ex) {
    	}
    	try {
    		m_titleColumnName = settings.getString(CFG_TITLE_COLUMN_NAME);
    	}
    	catch (Exception ex) {
    	}
    	m_minMolecules = settings.getString(CFG_MIN_MOLECULES);
    	m_maxMolecules = settings.getString(CFG_MAX_MOLECULES);
    	m_stopBelow = settings.getString(CFG_STOP_BELOW);
    	m_maxLimit = settings.getString(CFG_MAX_LIMIT);
    	m_addRing = settings.getBoolean(CFG_ADD_RING);
    	m_exclusive = settings.getBoolean(CFG_EXCLUSIVE);
    	m_atomType = settings.getString(CFG_ATOM_TYPE);
    	m_customAtomTypeFile = settings.getString(CFG_CUSTOM_ATOM_TYPE_FILE);

    	// A path that is not an existing file but parses as a file: URL is turned into a plain
    	// path, decoding escapes through URI: file:/data/my%20types.typ becomes /data/my
    	// types.typ. If the URI cannot be built, getFile keeps the still-escaped path; a string
    	// that is not a URL stays unchanged.
    	if (!(new File(m_customAtomTypeFile).exists())) {
    		try {
				if ((new URL(m_customAtomTypeFile)).getProtocol().equals("file")) {
					String prevVal = m_customAtomTypeFile;
					String decodedPath = null;
					try {
						decodedPath = (new URL(m_customAtomTypeFile)).toURI().getPath();
					} catch (URISyntaxException e) {
					}
					m_customAtomTypeFile = decodedPath != null ? decodedPath : (new URL(m_customAtomTypeFile)).getFile().toString();
					logger.info("converting '" + prevVal + " to " + m_customAtomTypeFile);
				}
			} catch (MalformedURLException e) {
			}
    	}

    	m_outputType = settings.getString(CFG_OUTPUT_TYPE);

    	// View text and status are read from these settings when present; the first missing key
    	// ends this block silently, leaving the remaining fields unchanged.
    	try {
            for (int viewNum = 0; viewNum < 1; viewNum++) {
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
    	}
    	catch (InvalidSettingsException isex) {

    	}

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

    	// check if the settings could be applied to our model.
    	// Do not actually set any values of any member variables.
    	String loadedVersionString = "";
    	// Mirrors the version logging in loadValidatedSettingsFrom; nothing is assigned while
    	// validating.
    	try {
    		loadedVersionString = settings.getString("draralin_plugin_version");
    	}
    	catch (Exception ex) {
    	}

    	try {
			String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        	if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
        		logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
        	}
        	else {
        		if (!currentVersionString.equals(loadedVersionString)) {
        			logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
        		}

        	}
		} catch (Exception e) {
		}


    	// read each setting to check that it is present

    	try {
    		// Missing column names are tolerated, matching loadValidatedSettingsFrom.
    		settings.getString(CFG_COLUMN_NAME);
    	}
    	catch (Exception ex) {
    	}
    	try {
    		settings.getString(CFG_TITLE_COLUMN_NAME);
    	}
    	catch (Exception ex) {
    	}
    	// Each of these getters throws InvalidSettingsException when its key is absent, which
    	// rejects the settings.
    	settings.getString(CFG_MIN_MOLECULES);
    	settings.getString(CFG_MAX_MOLECULES);
    	settings.getString(CFG_STOP_BELOW);
    	settings.getString(CFG_MAX_LIMIT);
    	settings.getBoolean(CFG_ADD_RING);
    	settings.getBoolean(CFG_EXCLUSIVE);
    	settings.getString(CFG_ATOM_TYPE);
    	settings.getString(CFG_CUSTOM_ATOM_TYPE_FILE);

    	settings.getString(CFG_OUTPUT_TYPE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // Restores status and view text saved by saveInternals; a missing internalData.xml leaves
        // the current state as it is.
        try {
            File f = new File(internDir, "internalData.xml");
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
                	// Each view's text lives in its own sub-config with the same keys that
                	// saveInternals writes.
                	Config subConfig = config.getConfig("view_"+viewNum);
                	viewText[viewNum] = subConfig.getString("view");
                	beforeViewText[viewNum] = subConfig.getString("bview");
                	afterViewText[viewNum] = subConfig.getString("aview");
                	viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                }
            }

        } catch (InvalidSettingsException ise) {
            // A bad or missing key is reported as an IOException with the original exception kept
            // as its cause.
            IOException ioe = new IOException(ise.getMessage());
            ioe.initCause(ise);
            throw ioe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // create a node settings object...
        Config config = new NodeSettings("CanvasMCS_internal");
        // ... put node's state into it
		config.addString("status_setting", m_status);
		// Status flags are saved so the view shows the last run's state after the workflow is
		// reopened.
		config.addBoolean("isrunning_setting", m_isRunning);
		config.addBoolean("iscanceled_setting", m_isCanceled);
		config.addBoolean("iscomplete_setting", m_isComplete);
		config.addBoolean("iserror_setting", m_isError);


        // Null texts are stored as empty strings so that loadInternals finds every key it reads.
        for (int viewNum = 0; viewNum < 1; viewNum++) {
            Config subConfig = config.addConfig("view_"+viewNum);
            if (viewText[viewNum] != null) {
            	// Form-feed characters are removed from the field itself as well as from the
            	// stored copy.
            	viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
            	subConfig.addString("view", viewText[viewNum]);
            }
            else {
            	subConfig.addString("view", "");
            }
            subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
            if (beforeViewText[viewNum] != null) {
            	subConfig.addString("bview", beforeViewText[viewNum]);
            }
            else {
            	subConfig.addString("bview", "");
            }
            if (afterViewText[viewNum] != null) {
            	subConfig.addString("aview", afterViewText[viewNum]);
            }
            else {
            	subConfig.addString("aview", "");
            }
        }

        Config settings = config;
        // Same file name that loadInternals looks for.
        File f = new File(internDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        config.saveToXML(fos);

    }
}
