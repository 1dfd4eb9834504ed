/*
 * Writes the text of one column of the single input table to files that start with a header block
 * giving s_m_m2io_version 2.0.0, either as one file or as one numbered file per row, plain or
 * gzip-compressed depending on how the output name ends. For a .fasta target it first writes
 * temporary .mae files and then runs the seqconvert utility from the DRARALIN directory once per
 * file on a background thread, while a second thread follows the running process for the node's
 * single text view. execute joins both threads and then checks, in this order, for cancellation,
 * for conversion errors and that each expected output file exists. The status flags and the view
 * text arrays are shared with MAEFileUtils and both threads, and are stored in and restored from
 * the node settings and the internals XML. configure, which KNIME calls before execute, settles
 * the column name and either deletes an existing output file or refuses to run when overwriting is
 * off.
 */
package com.draralin.knime.node.alignwriter;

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
import java.util.Enumeration;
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
 * This is the model implementation of AlignmentWriter.
 */
public class AlignmentWriterNodeModel extends SchroNodeModel {
    
    /**
     * Set to this at the end of the constructor so that code inside the anonymous threads in
     * execute can reach the model, where this would be the thread itself.
     */
    AlignmentWriterNodeModel  thisObj  = null;
    static String nodeName = "AlignmentWriter";
    /**
     * Returns the current time as hour:minute:second followed by month.day.year, for the
     * per-command log lines. If the pattern fails, it falls back to the locale's format with a
     * short date and a long time.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch(Exception ex) {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
    }

    /**
     * Each process, flag and view setting is held in an array with one slot per process or view.
     * The threads and the MAEFileUtils helpers receive these arrays and change their contents in
     * place, which a plain field or local could not allow from inside an anonymous class.
     */
    Process[] procs = new Process[1];
    boolean[] useWinRun = new boolean[1];
    boolean[] useWinSh = new boolean[1];
    boolean[] useWinNothing = new boolean[1];
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];
    /**
     * The addToView arrays are created with length zero in the constructor, so every loop over
     * them runs zero times and the helpers receive empty arrays.
     */
    int[] viewStreamFromExec;
    int[] addToViewStreamFromExec;
    int[] viewStream;
    
    int[] addToViewStream;
    int[] addToViewStreamViewNumber;
    boolean[] viewIsStream;
    boolean[] addToViewIsStream;
    File[] viewFiles;
    File[] addToViewFiles;
    
    public void clearProc(int procNum) {
        // Hands every stream and view array for process procNum to MAEFileUtils.clearProc, and
        // repaints the views only when that helper reports that something changed.
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2,
                viewStreamFromExec, addToViewStreamFromExec,
                viewStream, viewText, addToViewStream, addToViewStreamViewNumber,
                addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
                execISout, execISerr,
                logger, procNum);
        if(shouldNotify) { notifyViews(this); }
    }
    
    public void reloadProc(int procNum) {
        // Passes procs along with the view arrays, so a caller must store the new process in
        // procs[procNum] before calling this for the views to attach to that process's output.
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2,
                viewStreamFromExec, addToViewStreamFromExec, viewStream,
                addToViewStream, addToViewFilesIS, addToViewFilesIS2,
                viewTextIsHTML, viewIsStream, addToViewIsStream,
                beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
                execISout, execISerr,
                procs, procNum);
    }

    /**
     * the allowed input types
     */
    public static final String[] m_allowedInputTypes = new String[] {"Alignment"};
    
    /**
     * the name of the column to read in
     */
    String m_columnName;
    /**
     * CFG_ constants are the keys under which saveSettingsTo writes each setting and
     * loadValidatedSettingsFrom reads it back, so renaming one breaks loading of saved workflows.
     */
    String m_fn_columnName;
    static String CFG_OUTPUT_FILE_NAME = "output_file_name";
    String m_outputFileName;
    
    static String CFG_WRITE_TO_MULTIPLE_FILES = "write_to_multiple_files";
    /**
     * When true, each selected row goes into its own file, named from the output base plus a
     * zero-padded row counter.
     */
    boolean m_writeToMultipleFiles;
    
    static String CFG_OVERWRITE_OK = "overwrite_ok";
    boolean m_overwriteOK;
    static String CFG_WRITE_ALL = "write_all";
    /**
     * With m_writeAll false, m_start (1-based) and either m_toEnd or m_total limit which rows are
     * written. Both are kept as strings and parsed with Integer.valueOf at execute time.
     */
    boolean m_writeAll;
    static String CFG_TO_END = "write_to_end";
    boolean m_toEnd;
    static String CFG_START = "write_start";
    public String m_start;
    static String CFG_TOTAL = "write_total";
    public String m_total;

    /**
     * the logger instance
     */
    public static NodeLogger logger = NodeLogger.getLogger(AlignmentWriterNodeModel.class);
    /**
     * These per-view arrays hold one entry each, for the node's single view, and are all filled in
     * by the constructor.
     */
    public boolean[] viewShouldLogOnError;

    public boolean[] viewTextIsHTML;
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    /**
     * Zero until the first execute finishes, then the wall-clock time in milliseconds at which it
     * returned.
     */
    public long m_endOfExecutionTime;
    public InputStream[] viewFilesIS;
    public InputStream[] viewFilesIS2;
    public InputStream[] addToViewFilesIS;
    public InputStream[] addToViewFilesIS2;
    public InputStream[] execISout;
    public InputStream[] execISerr;
    

    /**
     * m_thread[0] holds the monitor thread while execute runs and is set back to null afterwards.
     * m_procArr[0] receives the last process started by the command thread.
     */
    Thread[] m_thread;
    public Process[] m_procArr;

    
    /**
     * Constructor for the node model.
     */
    protected AlignmentWriterNodeModel() {
    
        // Counts of 1 and 0 are passed to the base constructor, while execute reads only inData[0]
        // and returns an empty table array.
        super(1, 0);
        this.useWinSh[0] = false;
        this.useWinNothing[0] = false;
        

        // Per-view arrays get length 1 and add-to-view arrays get length 0. Every loop bound
        // elsewhere in this class (i < 1, j < 0) relies on these sizes, so they must be changed
        // together.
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

        m_columnName = "";
        m_fn_columnName = "";
        m_outputFileName = "";
        m_writeToMultipleFiles = false;
        m_overwriteOK = false;
        // The defaults write every row into one file and refuse to overwrite an existing file.
        m_writeAll = true;
        m_toEnd = true;
        m_start = "1";
        m_total = "1";
        this.viewShouldLogOnError = new boolean[1];

        this.viewTextIsHTML = new boolean[1];
        beforeViewText = new String[1];
        viewText = new String[1];
        afterViewText = new String[1];
        this.m_endOfExecutionTime = 0L;
        
        // Starts each view text as empty rather than null, so the first view update and
        // saveInternals never see null text.
        for(int i=0; i<1;i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewShouldLogOnError[i] = false;
            viewTextIsHTML[i] = false;
        }

        this.viewFilesIS = new InputStream[1];
        this.viewFilesIS2 = new InputStream[1];
        this.addToViewFilesIS = new InputStream[0];
        this.addToViewFilesIS2 = new InputStream[0];
        this.execISout = new InputStream[1];
        this.execISerr = new InputStream[1];
        this.m_thread = new Thread[1];
        this.m_thread[0] = null;
        this.m_procArr = new Process[1];
        this.m_procArr[0] = null;

        thisObj = this;
    }
    
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        

        // Each entry is created and filled with an empty HashMap, and nothing later in execute
        // reads it.
        @SuppressWarnings("rawtypes") HashMap[] smilesColToMolCol = new HashMap[1];
        for(int i=0;i<1; i++) {
            smilesColToMolCol[i] = new HashMap();
        }
        String newline = MAEFileUtils.newline;
        // Clears the inherited list of job ids so that ids from an earlier execute are not carried
        // over.
        allJobIdsToWaitFor.removeAllElements();
        
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        
        // The temp directory comes from the plugin preference "temp.dir". It holds the
        // intermediate .mae files and is the working directory of every conversion command, so
        // execute stops before writing anything if it is not an existing directory.
        final String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        File tmpDirF = new File(tmpDirStrF);
        if((!tmpDirF.exists()) || (!tmpDirF.isDirectory())) {
            throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

        for(int i = 0; i < 1; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
        }

        // DRARALIN must be set. Its value plus a separator is the prefix for every conversion
        // command line.
        final String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
        boolean b = false;
        // When the variable is missing, the error state is shown in the views before the exception
        // leaves execute, so the view does not stay on a running or finished status.
        if(draralinVarTMP == null) {
            b = true;
        }
        
        if(b) {
            FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
            m_isRunning = false;
            m_status = "Error";
            m_isError = true;
            m_isComplete = false;
            m_isCanceled = false;
            notifyViews(this);
            throw e;
        }
        // Adding a separator here lets the command loop simply put this path in front of the
        // relative "utilities/..." command, as in DRARALIN + "/" + "utilities/seqconvert ...".
        final String draralinVar = draralinVarTMP + MAEFileUtils.separator;       

        File MAEOutFile = null;
        String MAEOutFileLC = this.m_outputFileName.toString().toLowerCase();
        // ext is everything from the last dot, or empty for a name without a dot, so "out.mae.gz"
        // gives ".gz", which is why the gzip case below tests the whole lowercase name.
        int extIdx = MAEOutFileLC.lastIndexOf(".");
        String ext = (extIdx < 0) ? "" : MAEOutFileLC.substring(extIdx).toLowerCase();

        // findColumnIndex returns -1 for a name it does not know, and then column 0 is written
        // instead, so an empty or stale column name silently uses the first column.
        int columnIndex = inData[0].getDataTableSpec().findColumnIndex(m_columnName);
        if(columnIndex < 0) {
            columnIndex = 0;            
        }
        final int m_columnIndex = columnIndex;

        boolean needToConvertOutput = false;
        boolean useZipInput = false;
        // There are three cases. ".mae" is written directly. ".maegz" or ".mae.gz" is written
        // directly through a gzip stream. ".fasta" is first written to a temp ".mae" file in the
        // temp directory and converted afterwards; other extensions are rejected.
        try {
            if(ext.equals(".mae")) {
                MAEOutFile = new File(m_outputFileName);
            } else if(MAEOutFileLC.endsWith(".maegz") || MAEOutFileLC.endsWith(".mae.gz")) {
                MAEOutFile = new File(m_outputFileName);
                useZipInput = true;
            } else {
                if(!ext.equals(".fasta")) {
                    throw new Exception("has unsupported extension '" + ext + "', expected .mae, .maegz, .mae.gz or .fasta");
                }
                // The temp file only gives a unique base name such as MAEWriter_out_123.mae in the
                // temp directory. In multi-file mode the written files are base_01.mae and so on,
                // and the conversion step finds them by that same base.
                MAEOutFile = File.createTempFile("MAEWriter_out_", ".mae", tmpDirF);
                allTempFiles.add(MAEOutFile);
                needToConvertOutput = true;                
            }
        } catch (Exception ex) {
            m_isRunning = false;
            m_status = "Error";
            m_isError = true;
            m_isComplete = false;
            m_isCanceled = false;                 
            if((m_thread[0] != null) && m_thread[0].isAlive()) { m_thread[0].join(); }
            notifyViews(this);        
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            throw new InvalidSettingsException("File '" + m_outputFileName + "': " + ex.getMessage());
        }
        final boolean m_needToConvertOutput = needToConvertOutput;
        final boolean m_useZipInput = useZipInput;
        
        // Both writers are declared outside the try so that the catch block can close whichever
        // one was open when writing failed.
        FileWriter fw = null;
        OutputStreamWriter oStreamW = null;
        
        try {
            if(m_writeToMultipleFiles) {
                String MAEOutFileBase = "";
                String Fext = ".mae";
                // The per-file extension follows the target name: ".mae" by default, ".maegz" or
                // ".mae.gz" when the name ends that way. For ".mae.gz" exactly seven characters
                // are cut off, so "/out/a.mae.gz" gives the base "/out/a" and files like
                // "/out/a_01.mae.gz".
                if(MAEOutFile.toString().toLowerCase().endsWith(".maegz")) {
                    Fext = ".maegz";                    
                }
                if(MAEOutFile.toString().toLowerCase().endsWith(".mae.gz")) {
                    MAEOutFileBase = MAEOutFile.toString().substring(0,MAEOutFile.toString().length()-7);
                    Fext = ".mae.gz";
                } else {
                    MAEOutFileBase = MAEOutFile.toString().substring(0,MAEOutFile.toString().lastIndexOf("."));
                }
                int cnt = 1;
                int numRows = inData[0].getRowCount();
                RowIterator ri = inData[0].iterator();
                int startVal = 0;
                int totalVal = 0;
                // Row range example: with 10 rows, m_start "3" and m_toEnd true, numRows becomes
                // 10 - 3 + 1 = 8, and the loop below skips rows 1 and 2, so rows 3 to 10 are
                // written. With m_toEnd false, numRows is m_total instead. A non-numeric start or
                // total throws here and is reported through the catch below.
                if(!m_writeAll) {
                    startVal = Integer.valueOf(m_start);
                    totalVal = Integer.valueOf(m_total);
                    if(m_toEnd) {
                        numRows = numRows - startVal + 1;                        
                    } else {
                        numRows = totalVal;                        
                    }
                    for(int i=1;i<startVal;i++) {
                        ri.next();
                    }
                }
                // The padding width is the digit count of numRows: 12 rows give (int)log10(12) + 1
                // = 2 digits, so files are numbered 01 to 12. The conversion step below computes
                // numRows and this width the same way, and it has to, because it looks the files
                // up by these exact names.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumIntegerDigits((int)Math.log10(numRows)+1);
                nf.setGroupingUsed(false);
                if(numRows > 0) {
                    // Stops at whichever comes first, the end of the table or numRows files, so a
                    // total larger than the remaining rows only writes what is left.
                    while(ri.hasNext() && cnt <= numRows) {
                        String fn = MAEOutFileBase + "_" + nf.format(cnt) + Fext;
                        // In .fasta mode these per-row files are intermediates, so they are listed
                        // for deletion together with the base temp file.
                        if(needToConvertOutput) { allTempFiles.add(new File(fn)); }
                        if(useZipInput) {
                            oStreamW = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fn)));
                        } else {
                            fw = new FileWriter(fn);
                        }
                        if(needToConvertOutput) {
                            logger.info("writing temporary file '" + fn + "'");
                        } else {
                            String writingStr = "writing";
                            if((new File(fn)).exists()) { writingStr = "overwriting"; }
                            logger.info(writingStr + " file '" + fn + "'");
                        }

                        if(useZipInput) {
                            // Each file gets its own version header block before its row's text,
                            // so every numbered file stands on its own.
                            oStreamW.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0" + newline + "}" + newline + newline);
                        } else {
                            fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0" + newline + "}" + newline + newline);
                        }
                        
                        // One row goes into each file. A missing cell still produces a file that
                        // holds only the header block, and the counter still advances.
                        DataRow dr = ri.next();
                        DataCell cell;
                        cell = dr.getCell(m_columnIndex);
                        
                        if(!cell.isMissing()) {
                            if(useZipInput) {
                                oStreamW.write(cell.toString() + newline);                                
                            } else {
                                fw.write(cell.toString() + newline);
                            }
                        }
                        // Each file is closed before the next one is opened. For the gzip writer,
                        // closing is what writes the compressed trailer.
                        if(useZipInput) {
                            oStreamW.close();
                        } else {
                            fw.close();
                        }
                        cnt++;
                    }
                } else {
                    // This branch handles numRows of zero or less. It writes to the unnumbered
                    // base name with a plain FileWriter, and cnt starts at 1 with a strict
                    // less-than test.
                    while(ri.hasNext() && cnt < numRows) {
                        String fn = MAEOutFileBase + Fext;
                        if(needToConvertOutput) { allTempFiles.add(new File(fn)); }
                        fw = new FileWriter(fn);
                        if(needToConvertOutput) {
                            logger.info("writing temporary file '" + fn + "'");
                        } else {
                            String writingStr = "writing";
                            if((new File(fn)).exists()) { writingStr = "overwriting"; }
                            logger.info(writingStr + " file '" + fn + "'");
                        }
                        fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0" + newline + "}" + newline + newline);
                        DataRow dr = ri.next();
                        DataCell cell;
                        cell = dr.getCell(m_columnIndex);
                        
                        if(!cell.isMissing()) {
                            fw.write(cell.toString() + newline);
                        }

                        fw.close();
                        cnt++;
                    }
                    
                }
            } else {
                // Single-file mode: one header block, then the text of each selected row, one
                // after another, in the same file.
                if(useZipInput) {
                    oStreamW = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(MAEOutFile)));
                } else {
                    fw = new FileWriter(MAEOutFile);
                }
                if(needToConvertOutput) {
                    logger.info("writing temporary file '" + MAEOutFile + "'");
                } else {
                    String writingStr = "writing";
                    if(MAEOutFile.exists()) { writingStr = "overwriting"; }
                    logger.info(writingStr + " file '" + MAEOutFile + "'");
                }
                if(useZipInput) {
                    oStreamW.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0" + newline + "}" + newline + newline);                    
                } else {
                    fw.write("{" + newline + "  s_m_m2io_version" + newline + "  :::" + newline + "  2.0.0" + newline + "}" + newline + newline);                                        
                }
    
                RowIterator ri = inData[0].iterator();
                int numRows = inData[0].getRowCount();
                if(!m_writeAll) {
                    int startVal = Integer.valueOf(m_start);
                    int totalVal = Integer.valueOf(m_total);
                    if(m_toEnd) {
                        numRows = numRows - startVal + 1;                        
                    } else {
                        numRows = totalVal;                        
                    }
                    for(int i=1;i<startVal;i++) {
                        ri.next();
                    }
                }
                int cnt = 0;
                // cnt counts rows read, missing cells included, so a missing cell adds nothing to
                // the file but still uses up one row of the numRows budget.
                while(ri.hasNext() && cnt < numRows) {
                    
                    DataRow dr = ri.next();
                    DataCell cell;
                    cell = dr.getCell(m_columnIndex);
                    
                    if(!cell.isMissing()) {
                        if(useZipInput) {
                            oStreamW.write(cell.toString() + newline);                                
                        } else {
                            fw.write(cell.toString() + newline);
                        }
                    }
                    cnt++;
                }
                if(useZipInput) {
                    oStreamW.close();                                
                } else {
                    fw.close();
                }
            }
        } catch (Exception ex) {
            m_isRunning = false;
            m_status = "Error";
            m_isError = true;
            m_isComplete = false;
            m_isCanceled = false;                 
            if((m_thread[0] != null) && m_thread[0].isAlive()) { m_thread[0].join(); }
            notifyViews(this);        
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            if(fw != null) { try { fw.close(); } catch (IOException closeEx) { } }
            if(oStreamW != null) { try { oStreamW.close(); } catch (IOException closeEx) { } }
            throw new InvalidSettingsException("File '" + m_outputFileName + "': " + ex.getMessage());
        }

        Vector<String> allCmdLines = new Vector<String>();
        Vector<File> allFilesToCheck = new Vector<File>();

        if(needToConvertOutput) {
            String execStr = "";
            String oStr = "";
            String extF = "";
            String execName = "";
            // Only ".fasta" sets a converter. The finished command has the form
            // "utilities/seqconvert -ali -inative 'in.mae' -ofasta 'out.fasta'", with the
            // DRARALIN path added when it runs.
            if(ext.equals(".fasta")) {
                execStr = "utilities" + File.separator + "seqconvert -ali -inative ";
                oStr = " -ofasta ";
                extF = ".fasta";
                execName = "seqconvert";
            }
            // The input base comes from the temp file and the output base from the user's name.
            // For example, with output "/res/aln.fasta", temp "/tmp/MAEWriter_out_123.mae" and 12
            // rows, the second command converts "/tmp/MAEWriter_out_123_02.mae" into
            // "/res/aln_02.fasta".
            final String MAEOutFileBase = MAEOutFile.toString().substring(0,MAEOutFile.toString().lastIndexOf("."));
            final String outFileBase = m_outputFileName.substring(0,m_outputFileName.lastIndexOf("."));
            int cnt = 1;
            int numRows = inData[0].getRowCount();
            if(!m_writeAll) {
                int startVal = Integer.valueOf(m_start);
                int totalVal = Integer.valueOf(m_total);
                if(m_toEnd) {
                    numRows = numRows - startVal + 1;                        
                } else {
                    numRows = totalVal;                        
                }
            }
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumIntegerDigits((int)Math.log10(numRows)+1);
            nf.setGroupingUsed(false);
            if(m_writeToMultipleFiles) {
                int fileNum = 1;
                // One command and one expected output file is queued per written file. Nothing runs
                // here; the commands run in execThread.
                while(fileNum <= numRows && new File(MAEOutFileBase + "_" + nf.format(fileNum) + ".mae").exists()) {
                    File outFile = null;
                    try {
                        outFile = new File(outFileBase + "_" + nf.format(fileNum) + extF);
                        String fn = MAEOutFileBase + "_" + nf.format(fileNum) + ".mae";
                        // Both paths are wrapped in single quotes, so they can contain spaces as
                        // long as they contain no quote character.
                        String cmdline = execStr + "'" + fn + "'" + oStr + "'" + outFile + "'";
                        logger.info("writing file '" + outFile + "'");
                        allCmdLines.add(cmdline);
                        allFilesToCheck.add(outFile);
                        fileNum++;
                    } catch (Exception ex) {
                        m_isRunning = false;
                        m_status = "Error";
                        m_isError = true;
                        m_isComplete = false;
                        m_isCanceled = false;                 
                        if((m_thread[0] != null) && m_thread[0].isAlive()) { m_thread[0].join(); }
                        notifyViews(this);        
                        MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                        throw new Exception("Error, " + execName + " failed outputFile='" + m_outputFileName + "' on file outFile='" + outFile + "'" + ex.getMessage()); 
                    }
                }                    
            } else {
                try {
                    File outFile = new File(m_outputFileName);
                    // The absolute path of the temp file is used because commands run with the
                    // temp directory as their working directory.
                    String cmdline = execStr + "'" + MAEOutFile.getAbsoluteFile() + "'" + oStr + "'" + outFile + "'";
                    logger.info("cmdline='" + cmdline + "'");
                    allCmdLines.add(cmdline);
                    allFilesToCheck.add(outFile);
                } catch (Exception ex) {
                    m_isRunning = false;
                    m_status = "Error";
                    m_isError = true;
                    m_isComplete = false;
                    m_isCanceled = false;                 
                    if((m_thread[0] != null) && m_thread[0].isAlive()) { m_thread[0].join(); }
                    notifyViews(this);        
                    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                    throw new Exception("Error, conversion failed outputFile='" + m_outputFileName + "' " + ex.getMessage()); 
                }
            }
        }
        // No commands are queued unless the target is .fasta, so for .mae output the command
        // thread skips its loop and the node only writes files.
        String[] m_allCmdLines = allCmdLines.toArray(new String[0]);
        final boolean m_runCmdLines = (m_allCmdLines.length > 0);
        
        final String tmpDirStr = tmpDirStrF;
        final File tmpDir = tmpDirF;
        
        // Stored in the inherited field so that the command thread can report progress and check
        // for cancellation. It is set back to null once execute finishes normally.
        m_exec = exec;
        
        // Final copies so that the anonymous thread classes below can use these objects.
        final Vector<File> allTempFilesF = allTempFiles;
        final Vector<Reader> allTempReadersF = allTempReaders;
        final String[] cmdlines = new String[1];
        final boolean[] hasErrors = new boolean[0];
        final boolean[] hasAllErrors = new boolean[0];
        final boolean[] hasErrorsForLine = new boolean[0];
        final Exception[] execError = new Exception[1];
        
        for(int procIndex = 0; procIndex < 0; procIndex++) {
            hasErrors[procIndex] = false;
            hasAllErrors[procIndex] = true;
            hasErrorsForLine[procIndex] = false;
        }        
        
        // Clears any process left from an earlier run so that the views do not attach to a dead
        // process before the first command starts.
        for(int j=0;j<1;j++) {
            procs[j] = null;    
        }

        for(int j = 0; j < 1; j++) {
            viewStreamFromExec[j] = 0;
            viewStream[j] = 0;
            viewIsStream[j] = false;
            viewFiles[j] = null;
        }

        for(int j = 0; j < 0; j++) {
            addToViewStreamFromExec[j] = 0;
            addToViewStream[j] = 0;
            addToViewStreamViewNumber[j] = 0;
            addToViewFiles[j] = null;
            addToViewIsStream[j] = false;
        }

        BufferedDataTable[] finData = inData;
            
        // Runs the queued commands one at a time, waiting for each one to finish. IOException and
        // InterruptedException are stored in execError for execute to rethrow after the join.
        // Cancellation leaves the loop early and skips the remaining commands.
        Thread execThread = new Thread() {
            public void run() {
                try {
                    
                    Process proc = null;
                    int m_rowNumber = 1;
                    if(m_runCmdLines) {
                        m_exec.setProgress(0.0);
                        m_rowNumber = 1;
                        
                        logger.info("Starting to execute list with " + m_allCmdLines.length + " Entries...");
                        
                        long allStartTime = System.currentTimeMillis(); 
                        for(int entryIndex = 0; entryIndex < m_allCmdLines.length; entryIndex++) {
                            String m_rowString = m_allCmdLines[entryIndex];
                            long prevTime = System.currentTimeMillis();
                            cmdlines[0] = "  ";
                            // m_rowNumber starts at 1 and rises by one at the end of each pass,
                            // the same as entryIndex, so m_allCmdLines[m_rowNumber-1] is the entry
                            // for this pass. The DRARALIN path, which already ends with a
                            // separator, is put in front of the relative "utilities" command.
                            cmdlines[0] += " " + draralinVar + m_allCmdLines[m_rowNumber-1];
                            logger.info("Row #" + m_rowNumber + ": " + AlignmentWriterNodeModel.getDateString() + " cmdline='" + cmdlines[0] + "'");
                            String[] execArr = new String[] { cmdlines[0] };    
                            // With the Windows flags as the constructor leaves them (useWinRun
                            // keeps its default false), Windows runs take the last branch, which
                            // converts the file names and wraps the command in the run.bat script
                            // from the scripts directory.
                            if(MAEFileUtils.isWindows) {
                                if(useWinRun[0]) {
                                    // The "run " prefix is cut off because winrun.bat is given
                                    // only the rest of the command.
                                    if(execArr[execArr.length-1].indexOf("run ") >= 0) {
                                        execArr[execArr.length-1] = execArr[execArr.length-1].substring(execArr[execArr.length-1].indexOf("run ")+4);
                                    }
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
                                    execArr = new String[] {"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArr[execArr.length-1]};
                                } else if(MAEFileUtils.isWindows && useWinNothing[0]) {
                                    
                                    execArr[execArr.length-1] = execArr[execArr.length-1];
                                    execArr = new String[] {execArr[execArr.length-1]};
                                } else if(MAEFileUtils.isWindows && useWinSh[0]) {
                                    // The command is written to a temporary .sh file, which is
                                    // listed for cleanup and run with sh, so quoting inside the
                                    // command is not processed a second time on the command line.
                                    File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
                                    allTempFiles.add(inFile);
                                    FileWriter fw = new FileWriter(inFile);
                                    fw.write(MAEFileUtils.convertFileName(execArr[execArr.length-1]));
                                    fw.close();
                                    execArr[execArr.length-1] = "sh \"" + inFile.getAbsolutePath() + "\"";
                                } else {
                                    execArr[execArr.length-1] = MAEFileUtils.convertFileName(execArr[execArr.length-1]);
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                                    execArr = new String[] {"'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr[execArr.length-1]};
                                }                    
                                logger.info("WINDOWS: '" + execArr[execArr.length-1] + "'");
                            }
                            if(execArr.length == 1) {
                                proc = MAEFileUtils.exec(execArr[0], null, tmpDir);
                            } else {
                                proc = Runtime.getRuntime().exec(execArr, null, tmpDir);
                            }            
                            // The order matters: clear the old process's view streams, store the
                            // new process, then reload so that reloadProc connects the views to
                            // that new process.
                            clearProc(0);
                            procs[0] = proc;
                            reloadProc(0);                
                            proc.waitFor();
                            if(m_exec != null) {
                                // cmdlines has length 1, so progress equals the number of finished
                                // commands divided by the total: after the 2nd of 4 commands it is
                                // 0.5.
                                m_exec.setProgress(0.0/cmdlines.length + ((double)m_rowNumber)/((double)cmdlines.length * m_allCmdLines.length));
                            }
                            logger.info("Row #" + m_rowNumber + " complete in " + (System.currentTimeMillis()-prevTime)/1000.0 + " seconds");
                            
                            MAEFileUtils.checkAndUpdateViews(thisObj, logger,
                                    viewFilesIS, viewFilesIS2,
                                    viewStreamFromExec, addToViewStreamFromExec, 
                                    viewStream, viewText,
                                    addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
                                    viewTextIsHTML, viewIsStream, addToViewIsStream,
                                    beforeViewText, afterViewText, viewFiles, addToViewFiles,
                                    executableHasViewThatReadsFromStream,
                                    execISout, execISerr,
                                    procs);
                            // Cancellation is recognised either from the KNIME execution context
                            // (checkCanceled throws) or from the model's own m_isCanceled flag,
                            // and it is only checked after the current command has finished.
                            boolean isCan = false;
                            try {
                                if(m_exec != null) { m_exec.checkCanceled(); }
                                if(m_isCanceled) {
                                    isCan = true;
                                }
                            } catch (CanceledExecutionException cee) {
                                isCan = true;
                            }
                            if(isCan) {
                                m_isRunning = false;
                                m_status = "Canceled";
                                m_isCanceled = true;
                                notifyViews(this);
                                thisObj.beforeCanceledException();
                                break;
                            }
                            
                            m_rowNumber++;
                        }
                        logger.info("All Rows Completed Total time: " + ((System.currentTimeMillis()-allStartTime)/1000.0) + " seconds");
                    }
                    // Leaves the last process, or null when no command ran, in m_procArr for the
                    // monitor thread.
                    m_procArr[0] = proc;
                }
                catch(IOException ioe) { ioe.printStackTrace(); execError[0] = ioe; }
                catch(InterruptedException ie) { ie.printStackTrace(); execError[0] = ie; }
            }
        };
        
        // View 0 is set up as a stream view and all view texts and inputs are cleared before the
        // threads start, because the monitor thread and checkAndUpdateViews read these arrays
        // straight away.
        viewIsStream[0] = true;
        viewStream[0] = 2;
        viewStreamFromExec[0] = 0;
        for(int i = 0; i < (1); i++) { viewText[i] = ""; }        
        for(int i = 0; i < (1); i++) { viewFilesIS[i] = null; viewFilesIS2[i] = null; }
        for(int i = 0; i < (0); i++) { addToViewFilesIS[i] = null; addToViewFilesIS2[i] = null; }
        
        // The running state is published before any thread starts, so the view shows "Running..."
        // while conversions are in progress.
        m_isComplete = false;
        m_isRunning = true;                
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);
        

        
        execThread.start();
        
        // The stop flag is reset before the monitor thread starts. It and m_thread are passed in
        // to MAEFileUtils.waitForExecThreadAndUpdateViews, which follows execThread and updates
        // the views.
        this.m_stopThread[0] = false;
        m_thread[0] = new Thread() { @Override
        public void run() {
            MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread,
                    viewIsStream, viewStream, viewFilesIS, viewFilesIS2,
                    viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText,
                    procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
                    addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr,
                    executableHasViewThatReadsFromStream,
                    viewFiles, addToViewStreamFromExec, viewText,
                    logger, thisObj, m_stopThread, m_thread, tmpDir); } };

        m_procArr[0] = null;
        m_thread[0].start();
        // execute blocks here until all commands are done. Any throwable from join is ignored, and
        // the checks that follow rely on execError and m_isCanceled.
        try { execThread.join(); } catch(Throwable t) { }
        
        if(m_thread[0] != null) {
            m_thread[0].join();
        }
        // Both slots are cleared after the joins, so a later error path or run finds no stale
        // thread or process.
        m_thread[0] = null;
        m_procArr[0] = null;

        // A last view refresh after both threads have ended picks up any output the monitor had
        // not yet shown.
        MAEFileUtils.checkAndUpdateViews(thisObj, logger,
                viewFilesIS, viewFilesIS2,
                viewStreamFromExec, addToViewStreamFromExec, 
                viewStream, viewText,
                addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
                viewTextIsHTML, viewIsStream, addToViewIsStream,
                beforeViewText, afterViewText, viewFiles, addToViewFiles,
                executableHasViewThatReadsFromStream,
                execISout, execISerr,
                procs);
        

        // When canceled, readers and view streams are closed and temp files are deleted if the
        // "delete.temp" preference is set, then execute throws "Canceled".
        if(m_isCanceled) {
            MAEFileUtils.clearReaders(allTempReadersF);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) { MAEFileUtils.clearFiles(allTempFilesF); }
            beforeCanceledException();
            throw new Exception("Canceled");
        }

        // An I/O or interrupt failure from the command thread becomes the cause of a new
        // exception, so its stack trace stays attached.
        if(execError[0] != null) {
            setStatus(Status.ERROR);
            throw new Exception("Error, conversion failed: " + execError[0].getMessage(), execError[0]);
        }

        // The expected outputs are listed only in .fasta mode, so for .mae output this loop has
        // nothing to check. A command can finish without writing its file, and this check turns
        // that into an error.
        Enumeration en = allFilesToCheck.elements();
        while(en.hasMoreElements()) {
            File f = (File)en.nextElement();
            if(!f.exists()) {
                m_isRunning = false;
                m_status = "Error";
                m_isError = true;
                m_isComplete = false;
                m_isCanceled = false;
                JobHostManager.checkScriptsVariable(logger);
                if((m_thread[0] != null) && m_thread[0].isAlive()) { m_thread[0].join(); }
                notifyViews(this);        
                MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                throw new Exception("Error, failed to create output file '" + f.toString() + "'");
            }
        }

        
        // All output structures have length zero, so the two populate calls receive empty arrays
        // and execute returns a zero-length table array.
        final BufferedDataTable[] outputBT = new BufferedDataTable[0];
        
        
        final boolean[] redoDataTableSpec = new boolean[0];
        
        final Vector[] dataColumnSpecCreators = new Vector[0];
        for(int i =0; i<0; i++) {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
        
        DataColumnSpecCreator dcsc = null;

        final BufferedDataContainer[] bdc = new BufferedDataContainer[0];
        final DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[0][];
        
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
        
        int rowID = 0;
        int colID = 0;
        
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        
        MAEFileUtils.clearReaders(allTempReadersF);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        
        // Temp files, including the intermediate .mae files, are deleted only when the
        // "delete.temp" preference is true. Otherwise they stay in the temp directory for
        // inspection.
        if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) { MAEFileUtils.clearFiles(allTempFilesF); }

        exec.setProgress(1.0,"Finished");
        
        // Finished state is set and the views are notified only after every check has passed and
        // cleanup is done.
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
        m_exec = null;
        this.m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;

    }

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
        // The name returned by validateSpecs replaces the stored column name, checked against the
        // allowed "Alignment" type.
        m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);

        if((m_outputFileName == null) || (m_outputFileName.trim().isEmpty())) {
            throw new InvalidSettingsException("Parameter \"Output File\" needs to be set");
        }
        
        File outputFile = new File(m_outputFileName);
        // An existing output file is deleted here, during configure, when overwriting is allowed.
        // Otherwise configure fails. This check uses the exact output name and does not look at
        // the numbered files of multi-file mode.
        if(outputFile.exists()) {
            if(!m_overwriteOK) {
                throw new InvalidSettingsException(String.format("File '%s' exists, cannot overwrite", m_outputFileName));
            } else {
                outputFile.delete();
            }
        }
        
        // Returns null rather than table specs, in line with execute producing no output tables.
        return null;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // Writes every setting the dialog controls, plus the plugin bundle version. Loading and
        // validation compare that version only to log it.
        settings.addString("column_name",m_columnName);
        settings.addString(CFG_OUTPUT_FILE_NAME,m_outputFileName);
        settings.addBoolean(CFG_WRITE_TO_MULTIPLE_FILES, m_writeToMultipleFiles);
        settings.addBoolean(CFG_OVERWRITE_OK, m_overwriteOK);
        settings.addBoolean(CFG_WRITE_ALL, m_writeAll);
        settings.addBoolean(CFG_TO_END, m_toEnd);
        settings.addString(CFG_START, m_start);
        settings.addString(CFG_TOTAL, m_total);
        // The bundle's Bundle-Version header records which plugin version saved these settings.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // A missing version key leaves the string empty, which is logged as a node from before
        // versioned settings. All version handling only logs and cannot make loading fail.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {}
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
                logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");                    
            } else if(!currentVersionString.equals(loadedVersionString)) {
                logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");                    
            }
        } catch (Exception e) { }
	
        try { m_columnName = settings.getString("column_name"); }
        catch (Exception e) { }
        // The output file name is the only setting read without a fallback, so a settings object
        // without it makes loading fail. Every other key keeps its current value when absent.
        m_outputFileName = settings.getString(CFG_OUTPUT_FILE_NAME);
        // A name that is not an existing path but is a file: URL is turned into a plain path,
        // preferring the percent-decoded URI path: "file:/data/my%20out.fasta" becomes "/data/my
        // out.fasta". Strings that are not URLs throw MalformedURLException and are kept
        // unchanged.
        if(!(new File(m_outputFileName)).exists()) {
            try {
                if(new URL(m_outputFileName).getProtocol().equals("file")) {
                    String prevVal = m_outputFileName;
                    m_outputFileName = new URL(m_outputFileName).getFile().toString();
                    try {
                        String decodedPath = new URI(prevVal).getPath();
                        if (decodedPath != null) {
                            m_outputFileName = decodedPath;
                        }
                    } catch (URISyntaxException use) {
                    }
                    logger.info("converting '" + prevVal + " to " + m_outputFileName);                    
                }
            } catch ( MalformedURLException e) {}
        }
        try { m_writeToMultipleFiles = settings.getBoolean(CFG_WRITE_TO_MULTIPLE_FILES);}        
        catch (InvalidSettingsException e) { }
        try { m_overwriteOK = settings.getBoolean(CFG_OVERWRITE_OK);}        
        catch (InvalidSettingsException e) { }
        try { m_writeAll = settings.getBoolean(CFG_WRITE_ALL);}        
        catch (InvalidSettingsException e) { }
        try { m_toEnd = settings.getBoolean(CFG_TO_END);}        
        catch (InvalidSettingsException e) { }
        try { m_start = settings.getString(CFG_START);}        
        catch (InvalidSettingsException e) { }
        try { m_total = settings.getString(CFG_TOTAL);}        
        catch (InvalidSettingsException e) { }

        // View texts and status flags are read inside one try block, so the first missing key ends
        // the block and the fields after it keep their values. saveSettingsTo does not write these
        // keys.
        try {
            for(int viewNum=0;viewNum<1;viewNum++) {
                viewText[viewNum] = settings.getString("view_" + viewNum);
                beforeViewText[viewNum] = settings.getString("bview_" + viewNum);
                afterViewText[viewNum] = settings.getString("aview_" + viewNum);
                viewTextIsHTML[viewNum] = settings.getBoolean("hview_" + viewNum);
            }        
            m_status = settings.getString("status_setting");
            m_isRunning = settings.getBoolean("isrunning_setting");
            m_isCanceled = settings.getBoolean("iscanceled_setting");
            m_isComplete = settings.getBoolean("iscomplete_setting");
            m_isError = settings.getBoolean("iserror_setting");
        }
        catch (InvalidSettingsException e) { }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Validation only requires the output file name key, because that getString is the one
        // call not wrapped in a catch. The other reads check that the keys can be read and discard
        // the values.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception e) {}
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if((loadedVersionString == null) || (loadedVersionString.toString().trim().length() == 0)) {
                logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");                    
            } else if(!currentVersionString.equals(loadedVersionString)) {
                logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");                    
            }
        } catch (Exception e) { }
        try {
            String tmpStrName = settings.getString("column_name");            
        } catch (Exception e) { }
        
        settings.getString(CFG_OUTPUT_FILE_NAME);
        try {
            boolean writeToMultipleFiles = settings.getBoolean(CFG_WRITE_TO_MULTIPLE_FILES);
        }        
        catch (InvalidSettingsException e) { }
        try { 
            boolean overwriteOK = settings.getBoolean(CFG_OVERWRITE_OK);
        } catch (InvalidSettingsException e) { }
        try {
            boolean writeAll = settings.getBoolean(CFG_WRITE_ALL);
        } catch (InvalidSettingsException e) { }
        try {
            boolean toEnd = settings.getBoolean(CFG_TO_END);
        } catch (InvalidSettingsException e) { }
        try { 
            String startVal = settings.getString(CFG_START);
        } catch (InvalidSettingsException e) { }
        try { 
            String totalVal = settings.getString(CFG_TOTAL);
        } catch (InvalidSettingsException e) { }
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        
        try {
            // Internals are stored as internalData.xml in the node's directory. When the file is
            // absent, the method returns and the status and view fields keep their current values.
            File f = new File(nodeInternDir, "internalData.xml");
            if (!f.exists()) {
                return;
            }
            FileInputStream fis = new FileInputStream(f);
            // The stream is closed right after parsing, before any value is read, so the file is
            // released even if a later key is missing.
            NodeSettingsRO config = NodeSettings.loadFromXML(fis);
            fis.close();
            m_status = config.getString("status_setting");
            m_isRunning = config.getBoolean("isrunning_setting");
            m_isCanceled = config.getBoolean("iscanceled_setting");
            m_isComplete = config.getBoolean("iscomplete_setting");
            m_isError = config.getBoolean("iserror_setting");
            
            // Each view's texts live in a sub-config named view_0 and so on, matching what
            // saveInternals writes.
            for(int viewNum = 0; viewNum<1; viewNum++) {
                Config subConfig = config.getConfig("view_" + viewNum);
                viewText[viewNum] = subConfig.getString("view");
                beforeViewText[viewNum] = subConfig.getString("bview");
                afterViewText[viewNum] = subConfig.getString("aview");
                viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
            }
        } catch (InvalidSettingsException e) {
            // A missing or mistyped key is rethrown as an IOException, as the method signature
            // requires, with the settings exception kept as its cause.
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
                
        // Saves the status flags and the view texts so that a reopened workflow shows the last
        // run's view without running again.
        Config settings = new NodeSettings("AlignmentWriter_internal");
        settings.addString("status_setting", m_status);
        settings.addBoolean("isrunning_setting", m_isRunning);
        settings.addBoolean("iscanceled_setting", m_isCanceled);
        settings.addBoolean("iscomplete_setting", m_isComplete);
        settings.addBoolean("iserror_setting", m_isError);

        for(int viewNum = 0; viewNum<1; viewNum++) {
            Config subConfig = settings.addConfig("view_" + viewNum);            
            if(viewText[viewNum] != null) {
                // Form-feed characters (char 12) are removed from the view text before saving, and
                // the cleaned text is also written back into viewText itself.
                viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12),"");
                subConfig.addString("view", viewText[viewNum]);
            } else {
                // A null text is stored as an empty string, so loadInternals always finds all
                // three string keys for each view.
                subConfig.addString("view", "");
            }
            subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
            if(beforeViewText[viewNum] != null) {
                subConfig.addString("bview", beforeViewText[viewNum]);
            } else {
                subConfig.addString("bview", "");
            }
            if(afterViewText[viewNum] != null) {
                subConfig.addString("aview", afterViewText[viewNum]);
            } else {
                subConfig.addString("aview", "");
            }
        }
        // Uses the same file name that loadInternals looks for.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        settings.saveToXML(fos);
    }



}
