/*
 * Runs a two-step external side-chain refinement for each input row that holds a Maestro
 * structure, then builds one output table from the files those steps leave in the temp directory.
 * For each row, execute writes the structure and an ASL selection to numbered temp files, runs a
 * helper script that turns the selection into a residue file, builds a keyword input file from
 * that residue list plus fixed keywords and flow-variable overrides, and launches the backend with
 * -WAIT on the configured host. Each launch runs on its own thread while a second thread feeds the
 * views through MAEFileUtils, and the main thread joins both before it moves on. A second pass
 * then reads numbered -out.mae or -out.maegz files and optional .log files into cells, using the
 * same column layout that configure computes. Settings live in fields that saveSettingsTo and
 * loadValidatedSettingsFrom persist, and status flags are kept across sessions by saveInternals
 * and loadInternals.
 */
package com.draralin.knime.node.primesidechain;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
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
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
import org.knime.core.node.workflow.FlowVariable;

/**
 * This is the model implementation of PrimeSideChain.
 *
 */
public class PrimeSideChainNodeModel
    extends SchroNodeModel
{
    /**
     * Shortcut reference to 'this' so we don't need to use the outerclass
     * designation
     */
    PrimeSideChainNodeModel thisObj = null;

    /**
     * Node name that appears in the log message written for each detected input flow variable.
     */
    static String nodeName = "PrimeSideChain";

    /**
     * Gets a date string for logging times.
     *
     * @return date string.
     */
    static String getDateString() {
        // Formats the current time with a fixed pattern, for example 14:05:09 03.07.2021 in that
        // layout; if building or using that pattern throws, a locale-dependent short date and long
        // time format is used instead, so the caller always gets a string.
        try {
            SimpleDateFormat sdf =
                new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            // do nothing
            return (
                DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.LONG)).format(Calendar.getInstance().getTime());
        }
    }

    /**
     * Processes of the executed commands
     */
    Process[] procs = new Process[2];
    /**
     * Related to executable and running process vs runwin
     */
    boolean[] useWinRun = new boolean[1];
    /**
     * Related to executable and running process vs runwin
     */
    boolean[] useWinSh = new boolean[1];
    /**
     * Related to executable and running process vs runwin
     */
    boolean[] useWinNothing = new boolean[1];
    /**
     * Related to executable reading from the stream instead of a file
     */
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];
    /**
     * Which exec stream populates each view
     */
    int[] viewStreamFromExec;
    /**
     * Which exec stream populates each additional view stream
     */
    int[] addToViewStreamFromExec;
    /**
     * Per-view stream indexes handed to the MAEFileUtils view helpers with the other view arrays;
     * the constructor gives this array zero entries.
     */
    int[] viewStream;
    /**
     * Per-additional-view stream indexes, passed along with addToViewStreamFromExec and
     * addToViewStreamViewNumber; the constructor gives this array zero entries.
     */
    int[] addToViewStream;
    /**
     * Which view is this stream used in
     */
    int[] addToViewStreamViewNumber;
    /**
     * Does the view have to be populated from the streams as well
     */
    boolean[] viewIsStream;
    /**
     * Does the view have to be populated from an additional stream as well
     */
    boolean[] addToViewIsStream;

    /**
     * Files backing each view, read by the MAEFileUtils reload and update helpers; the constructor
     * gives this array zero entries.
     */
    File[] viewFiles;
    /**
     * Files backing each additional view stream, used alongside addToViewFilesIS and
     * addToViewFilesIS2; the constructor gives this array zero entries.
     */
    File[] addToViewFiles;

    /**
     * Clears out the info along the process number.
     *
     * @param procNum int process number
     */
    public void clearProc(int procNum) {
        // All view bookkeeping arrays and both exec stream slots go to the shared helper, which
        // clears whatever belongs to procNum and returns whether anything visible changed.
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
            viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream,
            addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
            viewTextIsHTML, execISout, execISerr, logger, procNum);

        // Views are repainted only when the helper reports a change, so clearing an untouched
        // process number causes no redraw.
        if (shouldNotify) {
            notifyViews(this);
        }
    }

    /**
     * reloads the files along the process number.
     *
     * @param procNum int process number
     */
    public void reloadProc(int procNum) {
        // Delegates to the shared helper with the same arrays clearProc uses plus the view files
        // and the procs array, so the reload sees the processes started by the current execution.
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2,
            viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream,
            addToViewFilesIS, addToViewFilesIS2,
            viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
            viewFiles, addToViewFiles,
            executableHasViewThatReadsFromStream, execISout,
            execISerr, procs, procNum);
    }

    /**
     * The allowed types for the input.
     */
    public static String[] m_allowedInputTypes = new String[] {
            "Maestro"
    };

    /**
     * The allowed types for the output.
     */
    public static String[] m_allowedOutputTypes = new String[] {
            "Maestro"
    };

    /**
     * The terminate hasErrors flag to use.
     */
    static String CFG_HAS_ERRORS = "has_errors";

    /**
     * The error flag (if any errors).
     */
    boolean m_hasErrors;

    /**
     * The output_include node flag to use.
     */
    static String CFG_OUTPUT_INCLUDE = "output_include";

    /**
     * Append the output column after the input columns.
     */
    boolean m_outputInclude;

    /**
     * The output_update node flag to use.
     */
    static String CFG_OUTPUT_UPDATE = "output_update";

    /**
     * Replace the input column with the output column.
     */
    boolean m_outputUpdate;

    /**
     * The output_nothing node flag to use.
     */
    static String CFG_OUTPUT_NOTHING = "output_nothing";

    /**
     * Only write the output columns.
     */
    boolean m_outputJustOutput;

    /**
     * Include Prime Log
     */
    static String CFG_INCLUDE_LOG = "include_log";
    /**
     * When true, both configure and execute add a trailing Log column, and the output pass fills
     * it from <jobname>_<n>.log, or a missing cell if that file is absent.
     */
    boolean m_includeLog;

    /**
     * The name of the input Maestro column.
     */
    String m_columnName;
    /**
     * File name, without directory, of the current row's input structure file; the processes run
     * with m_tempDir as working directory, so the bare name is enough on their command lines and
     * in the STRUCT_FILE keyword.
     */
    String m_fn_columnName;

    /**
     * ASL
     */
    static String CFG_ASL = "asl";
    /**
     * ASL selection used for every row when m_useAslColumn is false; saved and loaded under
     * CFG_ASL.
     */
    String m_asl;
    /**
     * ASLColumn
     */
    static String CFG_USE_ASL_COLUMN = "use_asl_column";
    /**
     * When true the ASL string is read per row from the m_columnNameAsl column through the cell's
     * toString, overriding m_asl.
     */
    boolean m_useAslColumn;
    /**
     * Column Name
     */
    static String CFG_COLUMN_NAME_ASL = "column_name_ASL";
    /**
     * Name of the input column that supplies a per-row ASL string when m_useAslColumn is set.
     */
    String m_columnNameAsl;
    /**
     * The job name, also the prefix of the temporary files.
     */
    public String m_jobname;

    /**
     * Launcher path under the DRARALIN root as MAEFileUtils builds it; the second command of each
     * row starts with this string, followed by the job name and the -WAIT and -HOST options.
     */
    public static final String BACKEND = MAEFileUtils.draralin+MAEFileUtils.separator+"prime";


    /**
     * Flow variables whose names start with this prefix become input-file keyword overrides; the
     * prefix followed by a dash is removed to get the keyword, so PrimeSideChainInput-EXT_DIEL
     * targets EXT_DIEL, while a name lacking the dash keeps its full text as the keyword.
     */
    private static final String INPUT_FLOWVARIABLE_PREFIX = "PrimeSideChainInput";
    /**
     * Formatted with a keyword to build a line matcher: group 1 captures the keyword at line start
     * plus the whitespace after it, group 2 the rest of the line. The keyword text goes into the
     * expression as is, so any regex characters in it take their regex meaning.
     */
    static final String INFILE_PATTERN_FORMATTER = "(^%s\\s+)(.+?)$";

    /**
     * Nothing to reset.
     */
    @Override
    protected void reset() {
        // do nothing
    }

    /**
     * This is a list that is put in the for the ShouldLogOnError to
     * accompany the viewText string.
     */
    public boolean[] viewShouldLogOnError;

    /**
     * This is a list that is put in the for the TextIsHTML to accompany
     * the viewText string.
     */
    public boolean[] viewTextIsHTML;

    /**
     * This is what the code throws in before the viewText string.
     */
    public String[] beforeViewText;

    /**
     * This is where strings to display (like and error) are placed.
     */
    public String[] viewText;

    /**
     * This is what the code throws in after the viewText string.
     */
    public String[] afterViewText;

    /**
     * Time when the last execution finished.
     */
    public long m_endOfExecutionTime;

    /**
     * All the input streams for viewing.
     */
    public InputStream[] viewFilesIS;

    /**
     * Have an InputStream handle for each possible view in the code, so you can
     * close it, but also close it here if need be.
     */
    public InputStream[] viewFilesIS2;

    /**
     * All the input streams for viewing ( 'add To').
     */
    public InputStream[] addToViewFilesIS;

    /**
     * Have an InputStream handle for each possible view in the code, so you can
     * close it, but also close it here if need be ('add To').
     */
    public InputStream[] addToViewFilesIS2;

    /**
     * Input stream of output
     */
    public InputStream[] execISout;

    /**
     * Input stream of error
     */
    public InputStream[] execISerr;

    /**
     * Keeps the handle on the thread that waits for the executed process and
     * updates the views.
     */
    Thread[] m_thread;

    /**
     * The finished processes, handed to the thread that waits for the output
     * streams to be populated.
     */
    public Process[] m_procArr;

    /**Draralin program constructor*/
    protected PrimeSideChainNodeModel() {
        // One input port and one output port, matching the single-element inData and output arrays
        // used by execute and configure.
        super(1, 1);

        // With useWinRun, useWinSh and useWinNothing all false, the Windows branch of the first
        // run thread wraps the command in run.bat.
        useWinSh[0] = false;
        useWinNothing[0] = false;

        // False here means the view helpers are told that no view reads directly from a process
        // stream.
        executableHasViewThatReadsFromStream[0] = false;

        // All per-view index, flag and file arrays start with zero entries, matching the zero view
        // count that the view loops in this class use.
        viewStreamFromExec = new int[0];
        addToViewStreamFromExec = new int[0];
        viewStream = new int[0];
        addToViewStream = new int[0];
        addToViewStreamViewNumber = new int[0];
        viewIsStream = new boolean[0];
        addToViewIsStream = new boolean[0];

        viewFiles = new File[0];
        addToViewFiles = new File[0];

        m_hasErrors = false;
        m_outputInclude = false;
        // Replace mode is the default: the output structure column takes the place of the input
        // Maestro column.
        m_outputUpdate = true;
        m_outputJustOutput = false;
        m_includeLog = false;
        m_columnName = "";
        m_fn_columnName = "";
        m_asl = "";
        m_useAslColumn = false;
        m_columnNameAsl = "";
        m_jobname = "";

        viewShouldLogOnError = new boolean[0];
        viewTextIsHTML = new boolean[0];

        beforeViewText = new String[0];
        viewText = new String[0];
        afterViewText = new String[0];
        m_endOfExecutionTime = 0;
        for (int i = 0; i < 0; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewShouldLogOnError[i] = false;
            viewTextIsHTML[i] = false;
        }

        viewFilesIS = new InputStream[0];
        viewFilesIS2 = new InputStream[0];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];

        // One slot each for the standard output and error stream of the running process, shared
        // with the view helpers and closed by closeAllViewInputStreams.
        execISout = new InputStream[1];
        execISerr = new InputStream[1];

        // m_thread holds the view-updating thread the main thread joins; m_procArr has one slot
        // per command step, 0 for the script and 1 for the backend.
        m_thread = new Thread[2];
        m_thread[0] = null;
        m_procArr = new Process[2];
        m_procArr[0] = null;
        m_procArr[1] = null;

        // The logger is also handed to the MAEFileUtils helpers, so their messages go to this
        // node's log.
        logger = NodeLogger.getLogger(PrimeSideChainNodeModel.class);
        // Lets the anonymous thread classes and the spec lookups refer to this model explicitly.
        thisObj = this;

    }

    /**
     * This is the 'main' function of the Node.
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec)
        throws Exception
    {


        // Records the backend location as a flow variable before anything runs, so downstream
        // nodes can read it even if execution later fails.
        pushBackendFlowVariable(BackendConstants.prefixDollarDraralin("prime"));

        @SuppressWarnings("unchecked")
        HashMap<String, String>[] smilesColToMolCol =
            new HashMap[1];
        for (int i = 0; i < 1; i++) {
            smilesColToMolCol[i] = new HashMap<String, String>();

        }

        String newline = MAEFileUtils.newline;


        // The job id list is a field that outlives one execution, so ids from an earlier run are
        // dropped first.
        allJobIdsToWaitFor.removeAllElements();
        // Temporary files created while running, such as the Windows sh wrapper and files made
        // while parsing properties; they are deleted on cleanup only when the delete.temp
        // preference is set.
        Vector<File> allTempFiles = new Vector<File>();
        // Readers opened on output files; every exit path, normal or failing, closes them through
        // clearReaders.
        Vector<Reader> allTempReaders = new Vector<Reader>();

        // The license is checked before any temp file is written or any process is started.
        if (!DraralinUIPlugin.getHasLicense()) {
            throw (new Exception("License is not correctly set"));
        }


        // Fixed once per execution: every temp file path, the working directory of each process,
        // and the output file lookups all use this directory.
        m_tempDir = getTempDir();

        /* Clear out all the strings just before we fire off the thread */
        for (int viewNum = 0; viewNum < 0; viewNum++) {
            beforeViewText[viewNum] = "";
            viewText[viewNum] = "";
            afterViewText[viewNum] = "";
            viewTextIsHTML[viewNum] = false;
        }


        /* First construct the commandline */
        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
        // When DRARALIN is unset, the status fields are switched to Error and the views are
        // notified before the exception leaves, so the views show the failure instead of a stale
        // state.
        if (draralinVarTMP == null) {
            FileNotFoundException e =
                new FileNotFoundException("DRARALIN variable not set");
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            notifyViews(this);
            throw (e);
        }

        String draralinVar =
            draralinVarTMP + MAEFileUtils.separator;

        // A random suffix gives each execution its own file prefix, for example
        // PrimeSideChain_job_12345, and the prefix cleanup deletes exactly the files that share
        // it.
        m_jobname = "PrimeSideChain" + "_job_" + java.lang.Math
            .abs(new Random().nextInt());

        // Same rule as in configure: when no output mode is chosen, replace mode is forced, so the
        // data layout agrees with the spec that configure reported.
        if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
            m_outputUpdate = true;
        }

        // Include mode appends the output column after all input columns; replace mode puts it
        // where the input Maestro column was.
        boolean m_onlyIncludeInput = m_outputInclude;
        boolean m_replaceColumn = m_outputUpdate;
        m_exec = exec;
        // Slot 0 holds the script command and slot 1 the backend command; an array lets the
        // anonymous thread classes read the strings that the loop rebuilds for each row.
        String[] cmdlines = new String[2];

        // Single-element arrays act as mutable flags: hasErrors turns true if any output row had a
        // problem, and hasAllErrors starts true and turns false at the first clean row.
        boolean[] hasErrors = new boolean[1];
        boolean[] hasAllErrors = new boolean[1];
        boolean[] hasErrorsForLine = new boolean[1];
        for (int i = 0; i < 1; i++) {
            hasErrors[i] = false;
            hasAllErrors[i] = true;
            hasErrorsForLine[i] = false;
        }

        // Both process slots are emptied so nothing from an earlier execution is seen by the view
        // helpers.
        for (int i = 0; i < 2; i++) {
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

			// With no ASL column the fixed selection is used for every row; otherwise this value
			// is replaced inside the loop for each row.
			String m_aslString = "";
			if(!m_useAslColumn)  m_aslString = m_asl;
			// Numbers all row files starting at 1 and advances for skipped rows too, so row 3
			// always maps to _in_3.mae, _in_3.asl, _in_3-RESIDUE.res, _3.inp and the output files
			// numbered 3.
			int m_rowNumber = 1;
			// An I/O error in either run thread, or a failure to read the job id, is kept here and
			// rethrown after that thread ends.
			final Exception[] execError = new Exception[1];
            // The helper script is copied once, before the row loop. Every row's command runs it
            // from DRARALIN_KNIME_SCRIPTS.
            MAEFileUtils.loadFileToScriptTempIfNotExists("ScriptCenter" + MAEFileUtils.separator + "asl_to_residue_file.py", logger);
			// Logs the input size once before the per-row work starts.
			logger.info("Starting to execute " + inData[0].getRowCount() + " Rows...");
			long prevAllTime = System.currentTimeMillis();
			// First pass over the input: one script run and one backend run for each row that has
			// a structure.
			RowIterator ri = inData[0].iterator();
			while (ri.hasNext()) {
				DataRow dr = ri.next();
				
				// Rebuilt from the start for each row, so the arguments of one row never carry
				// into the next: the DRARALIN run wrapper plus the helper script path inside
				// DRARALIN_KNIME_SCRIPTS.
				cmdlines[0] = MAEFileUtils.getenv("DRARALIN") + MAEFileUtils.separator + "run " + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "ScriptCenter" + MAEFileUtils.separator + "asl_to_residue_file.py ";




				// The structure file for this row, for example PrimeSideChain_job_7_in_3.mae in
				// the temp directory.
				File inputMaeFile =
		                new File(m_tempDir +
				            MAEFileUtils.separator + m_jobname +
				            "_in_" + m_rowNumber + ".mae");
		            // Also removed when the JVM exits, in case the delete.temp cleanup does not
		            // run.
		            inputMaeFile.deleteOnExit();

		            // Only the name is kept because both processes run with m_tempDir as their
		            // working directory.
		            m_fn_columnName = inputMaeFile.getName();
					long prevFileTime = System.currentTimeMillis();
					logger.info(
						"Preparing input file '" +
							inputMaeFile.getAbsolutePath() +
							"'");
					HashMap<String,String> keyToTitle = null;
					// The column is looked up by name for each row; configure replaces an unknown
					// name with the first Maestro-compatible column.
					int colNum = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
					DataCell inpCell = dr.getCell(colNum);
					// A missing structure skips the row with a warning; the row number still
					// advances, so in the output pass this row finds no output file and gets a
					// missing cell.
					if (inpCell.isMissing()) {
						logger.warn(String.format("Input cell is missing for row number %d. Skipping the same.", m_rowNumber));
						m_rowNumber++;
						continue;
					}

					// Writes the cell as a Maestro file, using the declared type of the input
					// column to decide how the cell is turned into file content.
					MAEFileUtils.writeInputFileForCell(inputMaeFile,
						inData[0]
							.getDataTableSpec().getColumnSpec(thisObj.m_columnName).getType(),
						inpCell, -1,
						 m_rowNumber, dr, keyToTitle, false);



					// Timing is logged in seconds, for example 1250 ms becomes 1.25 seconds.
					logger.info("Finished preparing file time " +
						((System.currentTimeMillis() - prevFileTime)
							/ 1000.0) +
						" seconds");

				 // Appends the input file name and the residue file name; for
				 // PrimeSideChain_job_7_in_3.mae the residue argument is
				 // PrimeSideChain_job_7_in_3-RESIDUE.res, the same name that the existence check
				 // after the run looks for.
				 cmdlines[0] = cmdlines[0] + "   " + m_fn_columnName + " ";
				 cmdlines[0] = cmdlines[0] + " " + MAEFileUtils.substringUntilLast(m_fn_columnName, ".") + "-RESIDUE.res ";

				 //Get string from the ASL column
				 if(m_useAslColumn){
					// The per-row selection comes from the ASL column through toString, replacing
					// the fixed selection for this row.
					int col_num = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnNameAsl);
					m_aslString = dr.getCell(col_num).toString();
				 }
				 //put it in a temp file so that it can be passed into the script.
						File inputAslFile =
			              new File(m_tempDir +
					            MAEFileUtils.separator + m_jobname +
					            "_in_" + m_rowNumber + ".asl");
			            // Removed at JVM exit in addition to the prefix cleanup.
			            inputAslFile.deleteOnExit();

						prevFileTime = System.currentTimeMillis();
						logger.info("Preparing input file '" + inputAslFile.getAbsolutePath() + "'");

						// Writing the selection to a file and passing it with -asl_file keeps the
						// selection text out of the shell command line.
						PrintWriter PW = new PrintWriter(
								new FileWriter(inputAslFile));
						PW.println(m_aslString);
						PW.close();

						logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevFileTime) / 1000.0) + " seconds");
						cmdlines[0] = cmdlines[0] + " -asl_file " + inputAslFile.getName() + " ";



					// Runs the helper script, waits for any job it submits, and stores I/O or
					// job-id errors in execError for the main thread to rethrow after the join.
					Thread execThread1 = new Thread() {//Start: Run Thread 1
						@Override
                        public void run() {
							try {
									Process proc = null;
									long runStart = System.currentTimeMillis();
									logger.info(getDateString() + ": Running cmdline[0]='=" + cmdlines[0] + "'");
									// The whole command stays one string; every branch below also
									// leaves exactly one element, so the call below always goes
									// through MAEFileUtils.exec.
									String[] execArr = new String[] {cmdlines[0]};

			                   // On Windows the command is wrapped: winrun mode removes everything
			                   // up to and including the first run prefix and hands the rest to
			                   // winrun.bat, sh mode writes the command into a temp .sh file run
			                   // by sh, and the default converts file names and wraps the command
			                   // with run.bat.
			                   if (MAEFileUtils.isWindows) {
			                       if (useWinRun[0]) {
			                           if (execArr[execArr.length - 1].indexOf("run ")
			                               >= 0)
			                           {
			                               execArr[execArr.length - 1] = execArr[
			                                   execArr.length - 1]
			                                   .substring(
			                                       execArr[execArr.length - 1]
			                                           .indexOf("run ") + 4);
			                           }
			                           MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
			                           MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
			                           execArr = new String[] {
			                                   "'" +
			                                   MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
			                                           MAEFileUtils.separator +
			                                           "winrun.bat' " +
			                                           execArr[execArr.length - 1] };

			                       } else if (useWinNothing[0]) {
			                           execArr[execArr.length - 1] =
			                               execArr[execArr.length - 1];
			                           execArr =
			                               new String[] {
			                                   execArr[execArr.length - 1] };
			                       } else if (useWinSh[0]) {
			                           // The shell script goes into allTempFiles so the cleanup
			                           // paths can delete it.
			                           File inFile =
			                               File.createTempFile(
			                                   "ChemExternalTool_in_sh_", ".sh",
			                                   m_tempDir);
			                           allTempFiles.add(inFile);
			                           FileWriter fw = new FileWriter(
			                               inFile);
			                           fw.write(
			                               MAEFileUtils.convertFileName(
			                                   execArr[execArr.length - 1]));
			                           fw.close();
			                           execArr[execArr.length - 1] =
			                               "sh \"" + inFile.getAbsolutePath() +
			                                   "\"";
			                       } else {
			                           // File names in the command are converted with
			                           // MAEFileUtils.convertFileName before run.bat is prepended.
			                           execArr[execArr.length - 1] =
			                               MAEFileUtils.convertFileName(
			                                   execArr[execArr.length - 1]);
			                           MAEFileUtils.
			                               loadFileToScriptTempIfNotExists("run.bat", logger);
			                           execArr =
			                               new String[] {
			                                   "'" +
			                                   MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") +
			                                           MAEFileUtils.separator +
			                                           "run.bat' " +
			                                           execArr[execArr.length - 1] };
			                       }
			                       logger.info("WINDOWS: '" +
			                           execArr[execArr.length - 1] + "'");
			                   }
			                   // A single string goes through the MAEFileUtils launcher; an array
			                   // would be passed to Runtime.exec as separate arguments.
			                   if (execArr.length == 1) {
			                       proc = MAEFileUtils.exec(execArr[0], null,
			                               m_tempDir);
			                   } else {
			                       proc = Runtime.getRuntime().exec(execArr, null,
			                               m_tempDir);
			                   }

								// Published through the shared procs array so the view helpers and
								// the final checkAndUpdateViews call read from this process.
								procs[0] = proc;
								/*
								 * Check for if many nodes are run, so they queue up, and we'd like to cancel ones in the queue.
								 */
			                    if (m_isCanceled) {
									// A cancel seen here ends the thread early; the main thread
									// then sees m_isCanceled after the joins and throws Canceled.
									return;
								}
								try {
									// Cleared before reading so a failed read cannot leave the job
									// id of an earlier row in place.
									currentJobId =
										null;
									// The launcher's standard output is logged and scanned for a
									// job id; if that fails the error is kept and rethrown after
									// the join, and the wait step below is skipped.
									currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, procs[0], m_exec);
								} catch (Exception e) {
									execError[0] = e;
								}
								/* If a job id was reported, wait for that job. */
								if (currentJobId != null && currentJobId.length() > 0) {
									// A non-empty job id means the script was submitted as a job,
									// so a separate wait command blocks until that job ends and
									// then replaces procs[0].
									String waitForCmdLine =
											MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
									logger.info("cmdLine=" + waitForCmdLine);
									proc = MAEFileUtils.exec(waitForCmdLine, null, m_tempDir);
									procs[0] = proc;
									MAEFileUtils.logAndWaitForProc(logger, procs[0], m_exec);
								}
								logger.info("Completed time " +
								((System.currentTimeMillis() - runStart) /
									1000.0) + " seconds");
							// Hands the finished process to the view-updating helper through the
							// shared m_procArr slot for step one.
							m_procArr[0] = proc;
							} catch (IOException ioe) {
								// An I/O failure fails the row after the join; an interruption is
								// only printed and does not fail the row.
								ioe.printStackTrace();
								execError[0] = ioe;
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						}//End: Run Thread 1
					};

					for (int viewNum = 0; viewNum < 0; viewNum++) {
						viewText[viewNum] = "";
					}
					/* Clear out all the files so that we don't reuse them and possibly get left over data we expected to see on the next run */
					for (int viewNum = 0; viewNum < 0; viewNum++) {
						viewFilesIS[viewNum] = null;
						viewFilesIS2[viewNum] = null;
					}
					for (int viewNum = 0; viewNum < 0; viewNum++) {
						addToViewFilesIS[viewNum] = null;
						addToViewFilesIS2[viewNum] = null;
					}

					// Status switches to running and the views are notified before the thread
					// starts, so a view opened during the run shows the right state.
					m_isComplete = false;
					m_isRunning = true;
					m_isCanceled = false;
					m_isError = false;
					m_status = "Running...";
					notifyViews(this);
					execThread1.start();


					// The stop flag is reset so the view thread keeps reading until the exec
					// thread it watches has finished.
					m_stopThread[0] = false;
					// This thread waits on execThread1 and meanwhile copies process output into
					// the views through MAEFileUtils.
					m_thread[0] = new Thread() {
			        	@Override
                        public void run() {
			  	  	    	/* Read everything until done (meanwhile the exec in another thread is running) */
			                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
			                    execThread1, viewIsStream, viewStream,
			                    viewFilesIS, viewFilesIS2, viewTextIsHTML,
			                    viewStreamFromExec, beforeViewText,
			                    afterViewText, procs, addToViewFiles,
			                    addToViewFilesIS, addToViewFilesIS2,
			                    addToViewIsStream, addToViewStream,
			                    addToViewStreamViewNumber,
			                    execISout, execISerr,
			                    executableHasViewThatReadsFromStream,
			                    viewFiles, addToViewStreamFromExec, viewText,
			                    logger, thisObj, m_stopThread, m_thread,
			                    m_tempDir);
			        	}
					};
					m_procArr[0] = null;
					m_thread[0].start();
		            // The exec thread is joined first, then the view thread, so both the process
		            // result and the view contents are settled before the checks below.
		            try {
		                execThread1.join();
		            } catch (Throwable thr) {
		                // ignore
		            }
					// m_thread is handed to the helper, so the slot is checked for null before
					// joining.
					if (m_thread[0] != null) {
						m_thread[0].join();
					}
					m_thread[0] = null;
					m_procArr[0] = null;

			  	    // One more view update after both threads end, so the last output of the
			  	    // process reaches the views.
			  	    MAEFileUtils.checkAndUpdateViews(thisObj, logger,
			                viewFilesIS, viewFilesIS2, viewStreamFromExec,
			                addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
			                addToViewFilesIS, addToViewFilesIS2,
			                viewTextIsHTML, viewIsStream, addToViewIsStream,
			                beforeViewText, afterViewText,
			                viewFiles, addToViewFiles,
			                executableHasViewThatReadsFromStream,
			                execISout, execISerr, procs);
			  	    // On cancel: readers and streams are closed, files with the job prefix are
			  	    // deleted if delete.temp is set, and Canceled is thrown, which ends the whole
			  	    // execution, not just this row.
			  	    if (m_isCanceled) {
			  	    	MAEFileUtils.clearReaders(allTempReaders);
			  	    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
			                    addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

			          if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			  		  	logger.debug(
			  		  			"checking to delete temporary files starting with '" +
			  		  				MAEFileUtils.substringUntilLast(m_jobname, ".") +
			  		  				"'");
			  		  	MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname,
			  			  m_tempDir);
			  		  	MAEFileUtils.clearFiles(allTempFiles);
			  	    }
			  	    	beforeCanceledException();
			  	    	throw (new Exception("Canceled"));
			  	    }
			  	    // An error stored by the run thread ends the execution after cleanup, with the
			  	    // node status set to error.
			  	    if (execError[0] != null) {
			  	    	releaseTempResources(allTempReaders, allTempFiles);
			  	    	setStatus(Status.ERROR);
			  	    	throw execError[0];
			  	    }

					/* Skip the row if the script wrote no residue file */
					try {
						// Without a residue file the backend step is not run for this row; the
						// number advances so the output pass sees a missing output file at this
						// position and writes a missing cell.
						File f = new File(m_tempDir+MAEFileUtils.separator+m_jobname+"_in_"+m_rowNumber+"-RESIDUE.res");
						if(!f.exists())
						{
							logger.warn("No residue file found for row " + m_rowNumber + " - skipping row");
							m_rowNumber++;
							continue;
						}
					} catch (Exception e) {
						// do nothing
					}
					File OUTFile = new File(m_tempDir+MAEFileUtils.separator+m_jobname+"_in_"+m_rowNumber+"-RESIDUE.res");
					// Reads the residue selection lines that are spliced into the keyword file;
					// the reader is closed after the input file is written.
					BufferedReader residue_reader = new BufferedReader(new FileReader(OUTFile));
					String line;

					// The backend command is rebuilt for each row, starting from the launcher
					// path.
					cmdlines[1] = BACKEND;



					// Set to the structure file name, matching the name the script step used, for
					// the STRUCT_FILE keyword.
					m_fn_columnName = m_jobname+"_in_"+ m_rowNumber + ".mae";

					// The keyword file is named <jobname>_<n>.inp, without _in_, so the backend
					// job is jobname_n and its outputs match the names the output pass reads.
					File inpFile =
			              new File(m_tempDir +
					            MAEFileUtils.separator + m_jobname +
					            "_" + m_rowNumber + ".inp");

					logger.info(
						"Preparing input file '" +
							inpFile.getAbsolutePath() +
							"'");
					prevFileTime = System.currentTimeMillis();
					FileWriter inp_fw    =  new FileWriter(inpFile);
					// Fixed leading keywords: structure file, refine job, side-chain prediction
					// and a pick selection, followed by the non-blank lines of the residue file.
					StringBuilder inpString = new StringBuilder();
					inpString.append("STRUCT_FILE " + m_fn_columnName + MAEFileUtils.newline);
					inpString.append("JOB_TYPE REFINE" + MAEFileUtils.newline);
					inpString.append("PRIME_TYPE SIDE_PRED" + MAEFileUtils.newline);
					inpString.append("SELECT pick" + MAEFileUtils.newline);
					while ((line = residue_reader.readLine()) != null) {
					    if (!line.trim().isEmpty()) {
					        inpString.append(line + MAEFileUtils.newline);
					    }
					}
					// Fixed trailing keywords; any of them, like the ones above, can be replaced
					// or removed through input flow variables.
					inpString.append("NUM_SC_OUTPUT_STRUCT 1" + MAEFileUtils.newline);
					inpString.append("USE_CRYSTAL_SYMMETRY no" + MAEFileUtils.newline);
					inpString.append("USE_RANDOM_SEED no" + MAEFileUtils.newline);
					inpString.append("SEED 0" + MAEFileUtils.newline);
					inpString.append("EXT_DIEL 80.00" + MAEFileUtils.newline);
					inpString.append("USE_MEMBRANE no" + MAEFileUtils.newline);

					// Flow variables are read again for each row, so every row gets the same
					// overrides, and the map rebuilt for each row lets each override be applied
					// once per file.
					Map<String, FlowVariable> flowVariableMap = getFlowVariables();
					Map<String, String> pscInpMap = new HashMap<>();
					// Only names with the input prefix are kept, with the prefix and dash removed
					// from the keyword, and each detection is logged.
					flowVariableMap.forEach((key, flowVariable) -> {
						if(key.startsWith(INPUT_FLOWVARIABLE_PREFIX)){
							key = key.replace(INPUT_FLOWVARIABLE_PREFIX+"-","");
							pscInpMap.put(key, flowVariable.getValueAsString());
							logger.infoWithFormat("Detected a %s flow variable: %s=%s",
									nodeName, key, flowVariable.getValueAsString());
						}
					});

					/**
					 * Logic to modify the input file
					 * If the keyword exists in the input file then replace value
					 * else add new keyword value pair to the input file
					 */
					String modifiedInput = Arrays.stream((inpString.toString()).split(MAEFileUtils.newline))
							.map(String::trim)
							.map(inpLine -> {
								// For each trimmed line the first keyword whose pattern matches
								// wins: its value replaces the text after the keyword and
								// whitespace, for example EXT_DIEL=4.0 turns EXT_DIEL 80.00 into
								// EXT_DIEL 4.0. The ^ anchor and the required whitespace keep
								// keyword SEED from matching USE_RANDOM_SEED no.
								for (String pscKeyword : pscInpMap.keySet()) {
									Pattern linePattern = getInputLinePattern(pscKeyword);
									Matcher matcher = linePattern.matcher(inpLine);
									if (!matcher.find()) {
										continue;
									}
									String flowValue = pscInpMap.get(pscKeyword);
									// The value _rm_ blanks the line, which removes the keyword
									// from the file; any other value keeps the keyword and
									// whitespace exactly as matched.
									inpLine = flowValue.equals("_rm_") ? "" : matcher.group(1) + flowValue;
									// Removing the applied keyword means only the first matching
									// line is changed, and whatever remains in the map is appended
									// after this pass; the break right after keeps the loop from
									// touching the changed key set.
									pscInpMap.remove(pscKeyword);
									logger.infoWithFormat("The input file is successfully modified for the flowvariable: %s=%s",
											pscKeyword, flowValue);
									break;
								}
								// Blank lines, including those cleared by _rm_, are dropped; every
								// kept line ends with a line separator.
								return inpLine.isEmpty() ? inpLine : inpLine + MAEFileUtils.newline;
							}).collect(Collectors.joining());

					/*
					Add any remaining flow variables as new keywords
					 */
					for (Map.Entry<String, String> mapEntry : pscInpMap.entrySet()) {
						// Overrides that matched no line are appended as new keyword lines, for
						// example SOME_KEY 5; an unmatched _rm_ has nothing to remove and is
						// skipped.
						String keyword = mapEntry.getKey();
						String value = mapEntry.getValue();
						if (value.equals("_rm_")) {
							continue;
						}
						modifiedInput += String.format("%s %s\n", keyword, value);
						logger.infoWithFormat("The input file is successfully modified for the flowvariable: %s=%s",
								keyword, value);
					}



					// The input file is written in one go and closed before the backend starts, so
					// the backend reads the complete keyword list.
					inp_fw.write(modifiedInput);
					inp_fw.close();
					residue_reader.close();
					logger.info("Finished preparing file time " + ((System.currentTimeMillis() - prevFileTime) / 1000.0) + " seconds");
					// For example PrimeSideChain_job_7_3 -WAIT -HOST followed by the host string,
					// appended to the launcher path.
					cmdlines[1] = cmdlines[1] + " " + m_jobname + "_" + m_rowNumber;

					// The host comes from m_hostname, which configure and settings loading
					// normalize through checkFromHostString.
					cmdlines[1] = cmdlines[1] + "  -WAIT -HOST " +
								JobHostManager.prepareHostString(m_hostname, false) + " ";


		            // Runs the backend for this row and waits for its job; I/O errors go to
		            // execError for the main thread, like in the first thread.
		            Thread execThread2 = new Thread() {//Start: Run Thread 2
						@Override
                        public void run() {
							try {
									Process proc = null;
									long startTime = System.currentTimeMillis();
									logger.info(getDateString() + ": Running cmdline[1]='=" + cmdlines[1] +"'");

							/* When we're near to running the command, put the command in the FlowVariable name. */
							pushCommandFlowVariable(cmdlines[1]);
							// Runs with the temp directory as working directory so the relative
							// .inp and .mae names resolve.
							proc =  MAEFileUtils.exec(cmdlines[1], null, m_tempDir);

								// Registers the process in the inherited m_allProcs collection.
								m_allProcs.add(proc);
								/*
								 * Check for if many nodes are run, so they queue up, and we'd like to cancel ones in the queue.
								 */

			                    if (m_isCanceled) {
									// A cancel seen here ends the thread early; the main thread
									// then throws Canceled after its joins.
									return;
								}
								// The inherited waitForJob blocks until the backend process is
								// done; the time is then logged.
								waitForJob(proc);

								logger.info("Completed time " + getElapsedTime(startTime));
							// Hands the finished backend process to the view helper through slot
							// 1.
							m_procArr[1] = proc;
							} catch (IOException ioe) {
								ioe.printStackTrace();
								execError[0] = ioe;
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						}//End: Run Thread 2
					};

					for (int viewNum = 0; viewNum < 0; viewNum++) {
						viewText[viewNum] = "";
					}
					/* Clear out all the files so that we don't reuse them and possibly get left over data we expected to see on the next run */
					for (int viewNum = 0; viewNum < 0; viewNum++) {
						viewFilesIS[viewNum] = null;
						viewFilesIS2[viewNum] = null;
					}
					for (int viewNum = 0; viewNum < 0; viewNum++) {
						addToViewFilesIS[viewNum] = null;
						addToViewFilesIS2[viewNum] = null;
					}

					// Status is reset to running before the second step, so the views show it even
					// after the first step finished.
					m_isComplete = false;
					m_isRunning = true;
					m_isCanceled = false;
					m_isError = false;
					m_status = "Running...";
					notifyViews(this);
					execThread2.start();


					// Same pairing of exec thread and view thread as for step one, now watching
					// execThread2.
					m_stopThread[0] = false;
					m_thread[0] = new Thread() {
			        	@Override
                        public void run() {
			  	  	    	/* Read everything until done (meanwhile the exec in another thread is running) */
			                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr,
			                    execThread2, viewIsStream, viewStream,
			                    viewFilesIS, viewFilesIS2, viewTextIsHTML,
			                    viewStreamFromExec, beforeViewText,
			                    afterViewText, procs, addToViewFiles,
			                    addToViewFilesIS, addToViewFilesIS2,
			                    addToViewIsStream, addToViewStream,
			                    addToViewStreamViewNumber,
			                    execISout, execISerr,
			                    executableHasViewThatReadsFromStream,
			                    viewFiles, addToViewStreamFromExec, viewText,
			                    logger, thisObj, m_stopThread, m_thread,
			                    m_tempDir);
			        	}
					};
					m_procArr[1] = null;
					m_thread[0].start();
		            // Both threads are joined before the results of the backend step are checked.
		            try {
		                execThread2.join();
		            } catch (Throwable thr) {
		                // ignore
		            }
					if (m_thread[0] != null) {
						m_thread[0].join();
					}
					m_thread[0] = null;
					m_procArr[1] = null;

			  	    // Final view update for the backend step.
			  	    MAEFileUtils.checkAndUpdateViews(thisObj, logger,
			                viewFilesIS, viewFilesIS2, viewStreamFromExec,
			                addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
			                addToViewFilesIS, addToViewFilesIS2,
			                viewTextIsHTML, viewIsStream, addToViewIsStream,
			                beforeViewText, afterViewText,
			                viewFiles, addToViewFiles,
			                executableHasViewThatReadsFromStream,
			                execISout, execISerr, procs);
			  	    // Same cancel handling as after the script step: close everything, delete temp
			  	    // files if enabled, then throw Canceled.
			  	    if (m_isCanceled) {
			  	    	MAEFileUtils.clearReaders(allTempReaders);
			  	    	MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
			                    addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

			          if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
			  		  	logger.debug(
			  		  			"checking to delete temporary files starting with '" +
			  		  				MAEFileUtils.substringUntilLast(m_jobname, ".") +
			  		  				"'");
			  		  	MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname,
			  			  m_tempDir);
			  		  	MAEFileUtils.clearFiles(allTempFiles);
			  	    }
			  	    	beforeCanceledException();
			  	    	throw (new Exception("Canceled"));
			  	    }
			  	    // A stored I/O error from the backend thread ends the execution after cleanup.
			  	    if (execError[0] != null) {
			  	    	releaseTempResources(allTempReaders, allTempFiles);
			  	    	setStatus(Status.ERROR);
			  	    	throw execError[0];
			  	    }

			  	    // Only completed rows advance here; each skip path advances the row number
			  	    // itself before continue.
			  	    m_rowNumber++;
			}// end while

            // Total time of the first pass, before the output files are read.
            logger.info("All Rows Completed Total time: " +
                ((System.currentTimeMillis() - prevAllTime) / 1000.0) +
                " seconds");

            // redoDataTableSpec starts true and is handed to the helpers that finish the property
            // columns and build the final table.
            boolean[] redoDataTableSpec = new boolean[1];
            BufferedDataTable[] outputBT = new BufferedDataTable[1];
            Vector[] dataColumnSpecCreators = new Vector[1];
            for (int i = 0; i < 1; i++) {
                dataColumnSpecCreators[i] = new Vector();
            }
            int ctColumnPlace = -1;
            HashSet<String> allProps = new HashSet<String>();
            boolean propsFinished = false;
            redoDataTableSpec[0] = true;
            // The output structure column is called CT and starts at index 0; in output-only mode
            // that stays its position.
            DataColumnSpecCreator ctColumnCreator =
                new DataColumnSpecCreator("CT",
                    DataType.getType(MaestroCell.class));
            ctColumnPlace = dataColumnSpecCreators[0].size();
            dataColumnSpecCreators[0].add(ctColumnCreator);

            // Column layout, the same as configure's: replace mode puts CT where the input Maestro
            // column was, include mode keeps every input column and appends CT, and an input
            // column already called CT becomes CT_input. For example, input ID, Struct, CT gives
            // ID, CT, CT_input when replacing Struct.
            if (m_onlyIncludeInput || m_replaceColumn) {
                DataColumnSpecCreator dcscTmp =
                    (DataColumnSpecCreator) dataColumnSpecCreators[0]
                        .remove(0);

                // Find where the output column goes
                int colPlaceTmp = -1;
                if (m_columnName != null) {
                    colPlaceTmp =
                        inData[0].getDataTableSpec()
                            .findColumnIndex(m_columnName);
                }

                for (int inDataVal = 0; inDataVal < inData[0]
                    .getDataTableSpec().getNumColumns(); inDataVal++)
                {
                    String oldColumnName =
                        inData[0].getDataTableSpec().getColumnSpec(
                            inDataVal).getName();
                    // When replacing, put the output column in place of
                    // the input column
                    if (!m_onlyIncludeInput && colPlaceTmp == inDataVal)
                    {
                        dataColumnSpecCreators[0].add(dcscTmp);
                    } else {
                        DataColumnSpecCreator tmpDCSP;
                        dataColumnSpecCreators[0]
                            .add(tmpDCSP = new DataColumnSpecCreator(
                                inData[0].getDataTableSpec()
                                    .getColumnSpec(inDataVal)));
                        if (oldColumnName.equals("CT")) {
                            tmpDCSP.setName(oldColumnName + "_input");
                        }
                    }
                }
                // When including the input, append the output column
                if (m_onlyIncludeInput) {
                    colPlaceTmp = dataColumnSpecCreators[0].size();
                    dataColumnSpecCreators[0].add(dcscTmp);
                }
                // The final position of CT is passed later to
                // finishPopulatingAllPropertiesMaestro.
                ctColumnPlace = colPlaceTmp;
            }

            RowIterator inputRowIterator = inData[0].iterator();
            String currentUID = null;
            String currentRowID = null;
            DataRow currentDataRow = null;

            // The Log column, when enabled, comes after all other columns, in both execute and
            // configure.
            if (m_includeLog) {
                dataColumnSpecCreators[0].add(
                    new DataColumnSpecCreator("Log", TextFileCell.TYPE));
            }

            BufferedDataContainer[] bdc = new BufferedDataContainer[1];
            DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];
            // Creates the data container from the column creators gathered so far.
            MAEFileUtils.populateDataContainers(bdc, allColumnSpecs,
                dataColumnSpecCreators, exec);

            long prevOutputTime = System.currentTimeMillis();
            logger.info("Preparing output");

            // Output and log file numbers start at 1 and advance once per output row, so output
            // row n reads files numbered n, keeping step with m_rowNumber from the first pass.
            int outFileNumber = 1;
            String outFileNumberString = String.format("%d", outFileNumber);
            int logFileNumber = 1;
            String logFileNumberString = String.format("%d", logFileNumber);
            boolean continueToNextRow = true;
            boolean anyOutput = false;
            int rowID = 0;
            RowIterator rowIteratorForKey = null;
            // Holds every row key already used, so no two output rows share a key.
            HashSet<String> allRowKeys = new HashSet<String>();
            if (inData.length > 0) {
                rowIteratorForKey = inData[0].iterator();
            }

            while (continueToNextRow) {
                hasErrorsForLine[0] = false;
                // A second input iterator supplies the row keys; once it runs out, keys are
                // generated as Row<rowID>.
                DataRow dataRowForKey =
                    (rowIteratorForKey != null && rowIteratorForKey.hasNext())
                        ? rowIteratorForKey.next() : null;
                // Use the input row key, or a unique generated one
                RowKey rk = (dataRowForKey != null)
                    ? dataRowForKey.getKey() : new RowKey("Row" + rowID);
                // A generated key already in use is bumped, for example Row3 to Row4, until it is
                // free.
                while (allRowKeys.contains(rk.toString())) {
                    rowID++;
                    rk = (dataRowForKey != null)
                        ? dataRowForKey.getKey() : new RowKey("Row" + rowID);
                }
                allRowKeys.add(rk.toString());

                Vector allDataCells = new Vector();
                try {
                    File outMaeFile = new File(m_tempDir +
                        MAEFileUtils.separator + m_jobname + "_" +
                        outFileNumberString + "-out.mae");
                    File outMaegzFile = new File(m_tempDir +
                        MAEFileUtils.separator + m_jobname + "_" +
                        outFileNumberString + "-out.maegz");
                    // The compressed .maegz is preferred when both files exist; with neither, the
                    // row gets a missing cell.
                    if (outMaeFile.exists() || outMaegzFile.exists()) {
                        StringBuffer outContent = new StringBuffer();
                        BufferedReader outReader = null;
                        if (outMaegzFile.exists()) {
                            // MultiMemberGZIPInputStream reads gzip data made of several
                            // concatenated members as one stream.
                            outReader = new BufferedReader(
                                new InputStreamReader(
                                    new MultiMemberGZIPInputStream(
                                        new FileInputStream(outMaegzFile))));
                        } else {
                            outReader = new BufferedReader(
                                new FileReader(outMaeFile));
                        }
                        // Registered before reading so the error paths close it even if reading
                        // fails partway.
                        allTempReaders.add(outReader);
                        String outLine = null;
                        while ((outLine = outReader.readLine()) != null) {
                            outContent.append(outLine + MAEFileUtils.newline);
                        }
                        outReader.close();

                        String outString = outContent.toString();
                        // Output without Maestro content gives a missing cell and marks the row as
                        // having an error.
                        if (!MAEFileUtils.hasAnyMaestro(outString)) {
                            allDataCells.add(DataType.getMissingCell());
                            hasErrorsForLine[0] = true;
                        } else {
                            String cellStr;
                            // The leading version block is cut off: everything up to the first
                            // closing brace after s_m_m2io_version is dropped and the rest is
                            // trimmed.
                            int versionPlace = outString.indexOf("s_m_m2io_version");
                            if (versionPlace >= 0) {
                                // Drop the leading version block
                                int versionEndPlace = outString.indexOf("}", versionPlace);
                                cellStr = outString.substring(versionEndPlace + 1).trim();
                            } else {
                                cellStr = outContent.toString();
                            }
                            // Property names from every output structure are collected so the
                            // property columns can be added once all files are seen.
                            MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr,
                                allProps, m_exec, logger, m_tempDir, allTempFiles);
                            allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr,
                                null, logger));
                        }
                        outFileNumber++;
                        outFileNumberString = String.format("%d", outFileNumber);
                    } else {
                        // Missing output still consumes a file number, so later rows stay aligned
                        // with their files.
                        allDataCells.add(DataType.getMissingCell());
                        outFileNumber++;
                        outFileNumberString = String.format("%d", outFileNumber);
                        hasErrorsForLine[0] = true;
                        // The property columns are finished once, when an output file is missing
                        // after the input rows have run out. propsFinished keeps it from repeating.
                        if (!propsFinished && dataRowForKey == null) {
                            // Property columns are finished once, after the input rows have run
                            // out; propsFinished keeps that from being repeated.
                            MAEFileUtils.finishPopulatingAllPropertiesMaestro(
                                allProps, redoDataTableSpec, 0,
                                dataColumnSpecCreators, ctColumnPlace);
                            propsFinished = true;
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException aibe) {
                    // An ArrayIndexOutOfBoundsException from the reading steps ends the pass, and
                    // the property columns are finished if that has not happened yet.
                    continueToNextRow = false;
                    if (!propsFinished) {
                        MAEFileUtils.finishPopulatingAllPropertiesMaestro(
                            allProps, redoDataTableSpec, 0,
                            dataColumnSpecCreators, ctColumnPlace);
                        propsFinished = true;
                    }
                } catch (OutOfMemoryError ex) {
                    // Out of memory: temp resources are released and the node status is set to
                    // error before the error is rethrown.
                    logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                } catch (Exception ex) {
                    // Any other failure while reading output releases temp resources, sets the
                    // error status and is rethrown unchanged.
                    logger.error("Exception: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles);
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw ex;
                }

                // In output-only mode the row keeps just the CT cell; otherwise the input cells
                // are merged around it in the spec's layout.
                if ((m_onlyIncludeInput || m_replaceColumn) && !allDataCells.isEmpty()) {
                    DataCell dataCell = (DataCell) allDataCells.remove(0);
                    // A non-missing cell moves to the next input row unless its key string equals
                    // currentRowID, the stripped key of the row taken last; a missing cell always
                    // moves on, and when the input is used up the pass ends.
                    if (!dataCell.isMissing()) {
                        String dataCellKey = MAEFileUtils.getKeyString(dataCell);
                        if ((currentRowID == null || !currentRowID.equals(dataCellKey))
                                && inputRowIterator.hasNext()) {
                            currentDataRow = inputRowIterator.next();
                            currentUID = rk.toString();
                            currentRowID = MAEFileUtils.stripTitleDelimiter(currentUID);
                        }
                    } else if (inputRowIterator.hasNext()) {
                        currentDataRow = inputRowIterator.next();
                        currentUID = rk.toString();
                        currentRowID = MAEFileUtils.stripTitleDelimiter(currentUID);
                    } else {
                        currentDataRow = null;
                        continueToNextRow = false;
                    }

                    // Cells follow the spec layout: in replace mode the output cell takes the
                    // input column's slot, in include mode every input cell is kept and the output
                    // cell goes last.
                    if (currentDataRow != null) {
                        int colPlaceTmp = -1;
                        if (m_columnName != null) {
                            colPlaceTmp =
                                inData[0].getDataTableSpec()
                                    .findColumnIndex(m_columnName);
                        }
                        for (int inDataVal = 0; inDataVal < inData[0]
                            .getDataTableSpec().getNumColumns(); inDataVal++)
                        {
                            if (!m_onlyIncludeInput && inDataVal == colPlaceTmp) {
                                allDataCells.add(dataCell);
                            } else {
                                allDataCells.add(currentDataRow.getCell(inDataVal));
                            }
                        }
                        if (m_onlyIncludeInput) {
                            allDataCells.add(dataCell);
                        }
                    }
                }

                if (m_includeLog) {
                    try {
                        // For example PrimeSideChain_job_7_3.log for output row 3; an absent log
                        // file gives a missing cell and flags the row.
                        File logFile = new File(m_tempDir,
                            String.format("%s_%s%s", m_jobname,
                                logFileNumberString, ".log"));
                        if (logFile.exists()) {
                            allDataCells.add(MAEFileUtils.createTextFileInstance(logFile));
                        } else {
                            allDataCells.add(DataType.getMissingCell());
                            hasErrorsForLine[0] = true;
                        }
                        logFileNumber++;
                        logFileNumberString = String.format("%d", logFileNumber);
                    } catch (ArrayIndexOutOfBoundsException aibe) {
                        continueToNextRow = false;
                    } catch (OutOfMemoryError ex) {
                        logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                        releaseTempResources(allTempReaders, allTempFiles);
                        setStatus(Status.ERROR);
                        beforeCanceledException();
                        throw ex;
                    } catch (Exception ex) {
                        logger.error("Exception: message='" + ex.getMessage() + "'");
                        releaseTempResources(allTempReaders, allTempFiles);
                        setStatus(Status.ERROR);
                        beforeCanceledException();
                        throw ex;
                    }
                }

                // Stops once as many rows as the input holds have been written; with 3 input rows,
                // rowID is 3 when the fourth pass starts, so that pass ends without adding a row.
                if (rowID >= inData[0].size()) {
                    continueToNextRow = false;
                }

                // Cancellation is checked once per output row; on cancel the status is updated and
                // temp resources are released before Canceled is thrown.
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
                    releaseTempResources(allTempReaders, allTempFiles);
                    beforeCanceledException();
                    throw (new Exception("Canceled"));
                }

                // Rows are added only while the pass continues; the final pass that ends the loop
                // adds nothing.
                if (continueToNextRow) {
                    anyOutput = true;
                    DataCell[] dc = new DataCell[allDataCells.size()];
                    int q = 0;
                    Enumeration en = allDataCells.elements();
                    while (en.hasMoreElements()) {
                        dc[q] = (DataCell) en.nextElement();
                        q++;
                    }
                    DataRow row = new DefaultRow(rk, dc);
                    bdc[0].addRowToTable(row);
                    rowID++;
                    // hasErrors turns true if any row had a missing output or log, and
                    // hasAllErrors turns false at the first clean row.
                    if (hasErrorsForLine[0]) {
                        hasErrors[0] = true;
                    }
                    if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                        hasAllErrors[0] = false;
                    }
                }
            }

            // No rows at all is treated as an error: the scripts variable is checked, status is
            // set to Error, the view thread is joined, the view texts are logged, and resources
            // are released before throwing.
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
                releaseTempResources(allTempReaders, allTempFiles);
                throw (new Exception("Output files not found."));
            }

            logger.info("Finished preparing output: time " +
                ((System.currentTimeMillis() - prevOutputTime) / 1000.0) +
                " seconds");

            // Builds the final table from the container and column specs, with the property
            // columns added.
            MAEFileUtils.populateOutputDataTables(outputBT, bdc,
                redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

            // On success the same cleanup as on error: close readers, close view streams, and
            // delete prefixed files if delete.temp is set.
            MAEFileUtils.clearReaders(allTempReaders);

            /* Close down all input streams */
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
                addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);


            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
					logger.debug(
							"checking to delete temporary files starting with '" +
							m_jobname +
							"'");
		  		  	MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname,
		  			  m_tempDir);
		  		  	MAEFileUtils.clearFiles(allTempFiles);
		  	    }
            // Kept in a field that saveSettingsTo stores, so the warning comes back when the
            // workflow is reloaded.
            m_hasErrors = hasErrors[0];
            if (m_hasErrors) {
                setWarningMessage("Results of last execution has error(s)");
            }
            exec.setProgress(1.0, "Finished");
            m_isRunning = false;
            m_status = "Finished";
            m_isComplete = true;
            notifyViews(this);
            // The context belongs to this run only, so it is dropped before returning.
            m_exec = null;
            m_endOfExecutionTime = System.currentTimeMillis();
            return outputBT;
        }

        /**
         * Shared cleanup for the error and cancel paths: closes readers and view streams, and
         * deletes prefixed temp files only when the delete.temp preference is set.
         */
        private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles) {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2,
                addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }
        }

        /**
         * Compiles a new pattern on each call, once for each keyword and input line pair during
         * the rewrite.
         */
        static Pattern getInputLinePattern(String keyword) {
			return Pattern.compile(String.format(INFILE_PATTERN_FORMATTER, keyword));
		}


        /**
         * Configure the node to see what type output we'll have.
         */
        @Override
        protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException
        {

            // Problems are gathered and joined into one message, so every problem is reported at
            // once.
            Vector<String> invalidSettingsStrings = new Vector<String>();

            // Same default as in execute: with no output mode set, replace mode is chosen and
            // saved in the field.
            if (!m_outputInclude && !m_outputUpdate && !m_outputJustOutput) {
                m_outputUpdate = true;
            }

            boolean m_onlyIncludeInput = m_outputInclude;
            boolean m_replaceColumn = m_outputUpdate;

            // Name of the output structure column; an input column of this name is renamed with an
            // _input suffix.
            String m_outColName = "CT";

            // The host string is normalized here so execute uses the checked value.
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

            // A saved column name missing from the current input is cleared, so the automatic
            // choice below runs.
            if (inSpecs != null && inSpecs[0] != null && m_columnName != null) {
                if (inSpecs[0].getColumnSpec(m_columnName) == null) {
                    m_columnName = null;
                }
            }

            // With no usable name, the first input column compatible with MaestroValue is chosen.
            if (m_columnName == null || (m_columnName.trim().length() == 0)) {
				for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
				    DataType dt = inSpecs[0].getColumnSpec(i).getType();
				    if (dt.isCompatible(MaestroValue.class)) {
						m_columnName = inSpecs[0].getColumnSpec(i).getName();
				        break;
				    }
				}

            }

            // Fails unless the chosen column exists and holds Maestro-compatible values.
            if (m_columnName == null || (m_columnName.trim().length() == 0)
                    || inSpecs == null || inSpecs[0] == null
                    || inSpecs[0].getColumnSpec(m_columnName) == null
                    || !inSpecs[0].getColumnSpec(m_columnName).getType()
                        .isCompatible(MaestroValue.class)) {
                invalidSettingsStrings.add(
                                "Input needs to be correct type MaestroValue,");
            }



            Vector[] dataColumnSpecCreators =
                new Vector[1];
            for (int i = 0; i < 1; i++) {
                dataColumnSpecCreators[i] = new Vector();
            }
            DataColumnSpecCreator dcsc = null;

            // No input table.
            if (inSpecs.length == 0) {

                // Layout mirrors execute: CT alone in output-only mode, CT in place of the input
                // column when replacing, CT appended when including.
                DataColumnSpecCreator ctColumnCreator =
                    new DataColumnSpecCreator(m_outColName,
                        DataType.getType(MaestroCell.class));

                dataColumnSpecCreators[0].add(ctColumnCreator);

                if (m_onlyIncludeInput || m_replaceColumn) {
                    DataColumnSpecCreator dcscTmp =
                        (DataColumnSpecCreator) dataColumnSpecCreators[0]
                            .remove(0);

                    // Find where the output column goes
                    int colPlaceTmp = -1;
                    if (m_columnName != null) {
                        colPlaceTmp =
                            inSpecs[0].findColumnIndex(m_columnName);
                    }

                    for (int inDataVal = 0; inDataVal < inSpecs[0]
                        .getNumColumns(); inDataVal++)
                    {
                        String oldColumnName =
                            inSpecs[0].getColumnSpec(inDataVal).getName();
                        // When replacing, put the output column in place of
                        // the input column
                        if (!m_onlyIncludeInput && colPlaceTmp == inDataVal)
                        {
                            dataColumnSpecCreators[0].add(dcscTmp);
                        } else {
                            DataColumnSpecCreator tmpDCSP;
                            dataColumnSpecCreators[0]
                                .add(tmpDCSP = new DataColumnSpecCreator(
                                    inSpecs[0].getColumnSpec(inDataVal)));
                            if (oldColumnName.equals("CT")) {
                                tmpDCSP.setName(
                                    oldColumnName + "_input");
                            }
                        }
                    }
                    // When including the input, append the output column
                    if (m_onlyIncludeInput) {
                        dataColumnSpecCreators[0].add(dcscTmp);
                    }
                }



                // The Log column goes last, matching execute.
                if (m_includeLog) {
                    dcsc = new DataColumnSpecCreator("Log", TextFileCell.TYPE);
                    dataColumnSpecCreators[0].add(dcsc);
                }

            } else {
                /* Carry the ct_fields property of the input column over to the output column */
            	int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);

            	// With an input table, the input column's ct_fields property, if it has one, is
            	// copied onto the CT column spec.
            	DataColumnSpecCreator ctColumnCreator =
            		new DataColumnSpecCreator("CT",
            				DataType.getType(MaestroCell.class));
            	dataColumnSpecCreators[0].add(ctColumnCreator);
            	dcsc = ctColumnCreator;

            	Hashtable<String, String> props =
            			new Hashtable<String, String>();
            	String oldProps = "";
            	// An unknown column index or a column without ct_fields leaves the property map
            	// empty.
            	if(oldColIdx >= 0)
            		oldProps =
            				inSpecs[0].getColumnSpec(oldColIdx).getProperties()
            				.getProperty("ct_fields");
            	if(oldProps != null)
            		props.put("ct_fields",
            				oldProps);
            	DataColumnProperties dcp = new DataColumnProperties(props);
            	ctColumnCreator.setProperties(dcp);

            	// Same placement rules as in execute, with input columns named CT renamed to
            	// CT_input.
            	if (m_onlyIncludeInput || m_replaceColumn) {
            		DataColumnSpecCreator dcscTmp =
            				(DataColumnSpecCreator) dataColumnSpecCreators[0]
            						.remove(0);

            		// Find where the output column goes
            		int colPlaceTmp = -1;
            		if (m_columnName != null) {
            			colPlaceTmp =
            					inSpecs[0].findColumnIndex(m_columnName);
            		}

            		for (int inDataVal = 0; inDataVal < inSpecs[0]
            		                                            .getNumColumns(); inDataVal++)
            		{
            			String oldColumnName =
            					inSpecs[0].getColumnSpec(inDataVal).getName();
            			// When replacing, put the output column in place of
            			// the input column
            			if (!m_onlyIncludeInput && colPlaceTmp == inDataVal)
            			{
            				dataColumnSpecCreators[0].add(dcscTmp);
            			} else {
            				DataColumnSpecCreator tmpDCSP;
            				dataColumnSpecCreators[0]
            				                       .add(tmpDCSP = new DataColumnSpecCreator(
            				                    		   inSpecs[0].getColumnSpec(inDataVal)));
            				if (oldColumnName.equals(m_outColName)) {
            					tmpDCSP.setName(
            							oldColumnName + "_input");
            				}
            			}
            		}
            		// When including the input, append the output column
            		if (m_onlyIncludeInput) {
            			dataColumnSpecCreators[0].add(dcscTmp);
            		}
            	}



            	// The Log column again goes last.
            	if (m_includeLog) {
            		dcsc = new DataColumnSpecCreator("Log", TextFileCell.TYPE);
            		dataColumnSpecCreators[0].add(dcsc);
            	}

            }


            // Messages are joined with and, for example A and B, and thrown as one
            // InvalidSettingsException.
            if (!invalidSettingsStrings.isEmpty()) {
                String invString = "";
                Enumeration en = invalidSettingsStrings.elements();
                while (en.hasMoreElements()) {
                    String iS = (String) en.nextElement();
                    if (en.hasMoreElements()) {
                        invString = invString + iS + " and ";
                    } else {
                        invString = invString + iS;
                    }
                }
                throw (new InvalidSettingsException(invString));
            }

            // One spec for the single output port, built from the creators in order; with no
            // creators that entry stays null.
            DataTableSpec[] dts = new DataTableSpec[1];
            for (int i = 0; i < 1; i++) {
                if (dataColumnSpecCreators[i].size() > 0) {
                    DataColumnSpec[] allDataColumnSpecsForTable =
                        new DataColumnSpec[dataColumnSpecCreators[i]
                            .size()];
                    int j = 0;
                    Enumeration en = dataColumnSpecCreators[i].elements();
                    while (en.hasMoreElements()) {
                        dcsc = (DataColumnSpecCreator) en.nextElement();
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
            // The error flag is saved so loadValidatedSettingsFrom can show the warning again
            // after a reload.
            settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);

            settings.addBoolean(CFG_OUTPUT_INCLUDE, m_outputInclude);
            settings.addBoolean(CFG_OUTPUT_UPDATE, m_outputUpdate);
            settings.addBoolean(CFG_OUTPUT_NOTHING, m_outputJustOutput);
            settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
            // Column name and host use literal keys; validateSettings and
            // loadValidatedSettingsFrom read the same names.
            settings.addString("column_name", m_columnName);

            settings.addString(CFG_ASL, m_asl);
            settings.addBoolean(CFG_USE_ASL_COLUMN, m_useAslColumn);
            settings.addString(CFG_COLUMN_NAME_ASL, m_columnNameAsl);



            // The host string saved here is normalized again on load.
            settings.addString("hostname",
                    m_hostname);


            // The plugin version is stored so a later load can log that the node came from another
            // version.
            String currentVersionString =
                    DraralinUIPlugin.getDefault().getBundle().
                        getHeaders().get("Bundle-Version");
            settings.addString("draralin_plugin_version",
                currentVersionString);

            return;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("all")
        @Override
        protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException
        {
            // The version is only used for logging; a missing key leaves it empty and loading
            // continues.
            String loadedVersionString = "";
            try {
                loadedVersionString =
                    settings.getString("draralin_plugin_version");
            } catch (Exception ex) {

            }
            try {
                String currentVersionString =
                    DraralinUIPlugin.getDefault().getBundle().
                        getHeaders().get("Bundle-Version");
                if (loadedVersionString == null ||
                        loadedVersionString.toString().trim().length() == 0) {
                    logger.info(
                        "Loading node created before Draralin nodes v10036" +
                            ", current version='" + currentVersionString +
                            "'");
                } else {
                    if (!currentVersionString.equals(loadedVersionString)) {
                        logger.info(
                            "Loading node created in previous version='" +
                                loadedVersionString + "' current version='" +
                                currentVersionString +
                                "'");
                    }
                }
            } catch (Exception tmpE) {
                // do nothing
            }

            // Optional flags: when a key is absent the field keeps its current value.
            try {
                m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
            } catch (InvalidSettingsException ex) {
                // this is all part of legacy support
            }

            try {
                m_outputInclude = settings.getBoolean(CFG_OUTPUT_INCLUDE);
            } catch (InvalidSettingsException ex) {
                // this is all part of legacy support
            }

        	try {
				m_outputUpdate = settings.getBoolean(CFG_OUTPUT_UPDATE);
			} catch (InvalidSettingsException e) {
                // this is all part of legacy support
            }
			try {
				m_outputJustOutput = settings.getBoolean(CFG_OUTPUT_NOTHING);
			} catch (InvalidSettingsException e) {
                // this is all part of legacy support
            }

        	// Required: a missing include_log key throws and the load fails.
        	m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);

            // An absent column name leaves the current value, which configure may later replace
            // automatically.
            try {
                m_columnName = settings.getString("column_name");
            } catch (Exception ex) {
                // keep the current column name
            }

            // The ASL settings are required; a missing key throws.
            m_asl = settings.getString(CFG_ASL);
            m_useAslColumn = settings.getBoolean(CFG_USE_ASL_COLUMN);
            m_columnNameAsl = settings.getString(CFG_COLUMN_NAME_ASL);


            // The host is required; normalizing it only logs a warning on failure, so the raw
            // saved value is kept.
            m_hostname =
                settings.getString("hostname");

            try{
                m_hostname =
                    MAEFileUtils.checkFromHostString(m_hostname, logger);
            } catch (Exception hex) {
                logger.warn(hex.getMessage());
            }



            // View status keys are read in order; the first missing key ends the block and leaves
            // the remaining status fields unchanged.
            try {
                for (int i = 0; i < 0; i++) {
                    viewText[i] = settings.getString("view_" + i);
                    beforeViewText[i] =
                        settings.getString("bview_" + i);
                    afterViewText[i] =
                        settings.getString("aview_" + i);

                    viewTextIsHTML[i] =
                        settings.getBoolean("hview_" + i);
                }
                m_status = settings.getString("status_setting");
                m_isRunning = settings.getBoolean("isrunning_setting");
                m_isCanceled =
                    settings.getBoolean("iscanceled_setting");
                m_isComplete = settings.getBoolean("iscomplete_setting");
                m_isError = settings.getBoolean("iserror_setting");
            } catch (InvalidSettingsException e) {
                // don't do anything, just not storeable between KNIME
                // sessions
            }

            // Restores the warning from a saved run that had errors.
            if (m_hasErrors) {
                setWarningMessage("Results of last execution has error(s)");

            }

            return;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("all")
        @Override
        protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException
        {
            // Version logging as in loadValidatedSettingsFrom; it never rejects the settings.
            String loadedVersionString = "";
            try {
                loadedVersionString =
                    settings.getString("draralin_plugin_version");
            } catch (Exception ex) {
                // do nothing
            }
            try {
                String currentVersionString =
                    DraralinUIPlugin.getDefault().getBundle().
                        getHeaders().get("Bundle-Version");
                if (loadedVersionString == null ||
                        loadedVersionString.toString().trim().length() == 0) {
                    logger.info(
                        "Validating node that was created before " +
                            "Draralin nodes v10036" +
                            ", current version='" + currentVersionString +
                            "'");
                } else {
                    if (!currentVersionString.equals(loadedVersionString)) {
                        logger.info(
                            "Validating node that was created in previous " +
                                "version='" + loadedVersionString +
                                "' current version='" + currentVersionString +
                                "'");
                    }
                }
            } catch (Exception tmpE) {
                // do nothing
            }

            // Optional keys are read inside try blocks, so their absence never rejects the
            // settings.
            try {
                settings.getBoolean(CFG_HAS_ERRORS);
            } catch (InvalidSettingsException ex) {
                // optional setting
            }

            try {
                settings.getString(CFG_OUTPUT_UPDATE);
            } catch (Exception ex) {
            }
            try {
                settings.getString(CFG_OUTPUT_NOTHING);
            } catch (Exception ex) {
            }

            try {
                settings.getBoolean(CFG_OUTPUT_INCLUDE);
            } catch (InvalidSettingsException ex) {
                // optional setting
            }
            // These keys are read without a try, so a missing one rejects the settings before
            // loading.
            settings.getBoolean(CFG_INCLUDE_LOG);

            try {
                settings.getString("column_name");
            } catch (Exception ex) {
                // optional setting
            }

            settings.getString(CFG_ASL);
            settings.getBoolean(CFG_USE_ASL_COLUMN);
            settings.getString(CFG_COLUMN_NAME_ASL);



            // The host key is required as well.
            settings.getString("hostname");


            return;
        }

        @Override
        protected void loadInternals(final File nodeInternDir,
                final ExecutionMonitor exec) throws IOException,
                CanceledExecutionException {
            // Status flags are restored from internalData.xml when the file exists; with no file
            // the fields keep their values.
            try {
                File f = new File(nodeInternDir, "internalData.xml");
                if (f.exists()) {
                    FileInputStream fis = new FileInputStream(f);
                    NodeSettingsRO config;
                    try {
                        // The stream is closed in finally, whether or not parsing succeeds.
                        config = NodeSettings.loadFromXML(fis);
                    } finally {
                        fis.close();
                    }
                    m_status = config.getString("status_setting");
                    m_isRunning = config.getBoolean("isrunning_setting");
                    m_isCanceled = config.getBoolean("iscanceled_setting");
                    m_isComplete = config.getBoolean("iscomplete_setting");
                    m_isError = config.getBoolean("iserror_setting");
                    for (int i = 0; i < 0; i++) {
                        try {
                            Config subConfig =
                                config.getConfig("view_" + i);
                            viewText[i] = subConfig.getString("view");
                            beforeViewText[i] =
                                subConfig.getString("bview");
                            afterViewText[i] =
                                subConfig.getString("aview");
                            viewTextIsHTML[i] =
                                subConfig.getBoolean("hview");
                        } catch (Exception ex) {
                            // do nothing
                        }
                    }
                }
            } catch (InvalidSettingsException e) {
                // A settings error from the file is rethrown as an IOException with the original
                // as cause.
                IOException ioe = new IOException(e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
        }

        @Override
        protected void saveInternals(final File nodeInternDir,
                final ExecutionMonitor exec) throws IOException,
                CanceledExecutionException {
            // Status flags go into a config written to internalData.xml, the file and keys that
            // loadInternals reads back.
            Config config = new NodeSettings("PrimeSideChain" + "_internal");
            config.addString("status_setting", m_status);
            config.addBoolean("isrunning_setting", m_isRunning);
            config.addBoolean("iscanceled_setting", m_isCanceled);
            config.addBoolean("iscomplete_setting", m_isComplete);
            config.addBoolean("iserror_setting", m_isError);

            for (int i = 0; i < 0; i++) {
                Config subConfig =
                    config.addConfig("view_" + i);
                // Strip form feed characters before saving to XML
                if (viewText[i] != null) {
                    viewText[i] = viewText[i].replaceAll(String.valueOf('\f'), "");
                    subConfig.addString("view", viewText[i]);
                } else {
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

            Config settings = config;

            File f = new File(nodeInternDir, "internalData.xml");

            FileOutputStream fos = new FileOutputStream(f);

            // Writes the XML to internalData.xml in the node's internal directory.
            config.saveToXML(fos);

        }


}
