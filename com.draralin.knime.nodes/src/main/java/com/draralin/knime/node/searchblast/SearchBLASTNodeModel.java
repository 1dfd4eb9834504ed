/*
 * Runs a BLAST search for each sequence in the chosen input column by writing each row to a
 * Maestro input file and listing those files in a job data file. It writes a single blastCLI.py
 * command to a job list file and runs cmdRunner.py on that list as an external process. The work
 * is done by a background thread that createExecThread builds. After executeAndUpdateViews,
 * execute either aborts on cancellation or rethrows an IOException that the thread stored.
 * Otherwise it parses the output files named jobname_N.out, numbered from 1, into one row per
 * alignment, and attaches the union of alignment property names as a column property. configure
 * sets the column index the thread reads, and the settings methods persist the options that
 * writeJobCommand formats.
 */
package com.draralin.knime.node.searchblast;

import com.draralin.knime.type.alignment.AlignmentCell;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.Pair;

/**
 * Node model with one input and one output port; the fields that configure and
 * loadValidatedSettingsFrom set are read later by the exec thread and by writeJobCommand, so
 * configure must run before execute.
 */
public class SearchBLASTNodeModel extends SchroNodeModel {
    static String nodeName = "SearchBLAST";
    /**
     * Holds the model itself so the anonymous stop thread can pass it on; inside an anonymous
     * Thread subclass, this refers to the thread, not to the model.
     */
    private SearchBLASTNodeModel thisObj;

    /** the input ports */
    private static final int NUM_IN_PORTS = 1;

    private static final int NUM_OUT_PORTS = 1;

    private static final int IN_PORT = 0;

    private static final int OUT_PORT = 0;

    /**
     * Column types accepted by validateSpecs in configure when choosing the sequence column.
     */
    static String[] m_allowedInputTypes = new String[]{"Sequence"};
    static String[] m_allowedOutputTypes = new String[]{"Alignment"};

    static final String CFG_HAS_ERRORS = "has_errors";
    /**
     * Only saved and loaded here; nothing in this class sets it.
     */
    boolean m_hasErrors = false;

    String m_columnName = "";
    /**
     * Set in configure; the exec thread reads each row's cell at this index.
     */
    int m_columnIndex = 0;

    /**
     * Single output column "Alignments" of AlignmentCell values; configure uses it without
     * properties, while prepareOutputTable adds the ct_fields property once all alignments are
     * read.
     */
    public static List<Pair<String, DataType>> OUTPUT_TABLE_SPECS = new ArrayList<Pair<String, DataType>>();
    static {
        OUTPUT_TABLE_SPECS.add(Pair.create("Alignments",
                AlignmentCell.TYPE));

    }

    static final String CFG_INCLUDE_LOG = "include_log";
    boolean m_includeLog = false;   
    
    static final String CFG_DATABASE = "database";
    String m_database = "pdb";
    
    static final String CFG_FILTER_QUERY = "filter_query";
    boolean m_filterQuery = false;
    
    static final String CFG_NUM_HITS = "num_hits";
    int m_numHits = 10000;
    
    static final String CFG_EXPAND_HITS = "expand_hits";
    boolean m_expandHits = true;
    
    static final String CFG_LOCATION = "location";
    static final String LOCAL = "local";
    static final String REMOTE = "remote";
    
    /**
     * Formatted verbatim into --location; loaded settings are not checked against LOCAL or REMOTE.
     */
    String m_location = REMOTE;
    
    /**
     * Filled in writeJobCommand in this order: filter flag, hit count, expand flag, database,
     * location, job name, and the bare name of the job data file.
     */
    public static final String BLAST_ARGS_FORMATTER =
            " --filter=%s --num-hits=%d --expand-hits=%s --database=%s --location=%s --jobname=%s --files-from=%s";
    
    /**
     * Filled with the status file name and the job list file name, and appended after the path to
     * cmdRunner.py.
     */
    public static final String CMDRUNNER_ARGS_FORMATTER =
            " --expand-cmd --status-file=%s %s";

    Thread m_thread[] = new Thread[1];

    /** Set by the exec thread when writing the job files or starting cmdRunner fails. */
    private IOException m_execError = null;

    /**
     * Constructor for the node model.
     */
    protected SearchBLASTNodeModel() {

        super(NUM_IN_PORTS, NUM_OUT_PORTS);
        m_thread[0] = null;
        thisObj = this;
        m_nodeName = nodeName;
    }

    /**
     * {@inheritDoc}
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData) throws Exception {

        // Create a thread to execute the node's work.
        m_execError = null;
        // m_execError is cleared first so a failure stored by an earlier run cannot fail this one;
        // createExecThread only builds the thread into m_execThread and does not start it.
        createExecThread(inData[IN_PORT]);
        setStatus(Status.RUNNING);

        executeAndUpdateViews();
        // Cancellation is checked before m_execError because a canceled thread throws
        // InterruptedException, which leaves m_execError null; both branches release readers and
        // view streams and delete temp files only when the plugin setting asks for it.
        if (m_isCanceled) {
            // Cleanup anything that was opened after beforeCanceledException()
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) m_tempFileObj.cleanup();
            beforeCanceledException();
            throw new Exception("Canceled");
        }
        if (m_execError != null) {
            m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) m_tempFileObj.cleanup();
            setStatus(Status.ERROR);
            // Rethrows the IOException caught in the exec thread, so the node fails with its
            // original cause.
            throw m_execError;
        }
        
        // create the output table
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        // The input row count decides how many jobname_N.out files are looked for; the output has
        // one row per parsed alignment, so its size can differ from the input.
        prepareOutputTable(outputBT, inData[IN_PORT].size());
        return outputBT;
    }

    protected void createExecThread(final BufferedDataTable inData) {

        m_execThread = new Thread() {
            @Override
            public void run() {

                try {
                    Process proc = null;

                    // Counter from 1 that names both the input file and the per-row job name;
                    // prepareOutputTable rebuilds the same names from row+1.
                    int m_rowNumber = 1;
                    // Make sure the BLAST scripts get loaded into temp dir
                    MAEFileUtils.loadFileToScriptTempIfNotExists(
                            "blastCLI.py",logger);
                    MAEFileUtils.loadFileToScriptTempIfNotExists(
                            "cmdRunner.py",logger);

                    logger.info("Starting to execute " + inData.size()
                            + " Rows...");

                    final long startTime = System.currentTimeMillis();

                    File jobDataFile = new File(m_tempDir, m_jobname+"_jobfiles.dat");
                    // Opened before the try so the finally below closes it on every exit,
                    // including a cancel or a failure in writeJobCommand.
                    FileWriter jobDataFW = new FileWriter(jobDataFile); 
                    
                    File jobCmdFile = new File(m_tempDir, m_jobname+"_joblist.dat");
                    try {
                    // The job command is written first; it names the job data file by name only,
                    // and the loop below fills that file.
                    writeJobCommand(jobCmdFile, jobDataFile);
                    

                    RowIterator ri = inData.iterator();
                    while (ri.hasNext()) {

                        // get next row
                        DataRow dr = ri.next();
                        long rowStartTime = System.currentTimeMillis();

                        // For job name X and the third row this gives X_in_3.mae.
                        String inpFilename =
                                String.format("%s_in_%s.mae", m_jobname,
                                        m_rowNumber);
                        File inpFile =
                                new File(m_tempDir, inpFilename);

                        // Create the input maestro file
                        long fileWriteTime = System.currentTimeMillis();
                        logger.infoWithFormat("Preparing input file '%s'",
                                new Object[] { inpFile.getAbsolutePath() });
                        MAEFileUtils.writeInputFileForCell(inpFile, MaestroCell.TYPE,
                                dr.getCell(m_columnIndex), -1, m_rowNumber, dr);
                        logger.info("Finished preparing file time "
                                + SchroNodeModel
                                        .getElapsedTime(fileWriteTime));

                        // One line per row pairs the input file with its job name, e.g.
                        // "X_in_3.mae X_3"; prepareOutputTable later opens X_3.out, built from the
                        // same job name.
                        jobDataFW.write(String.format("%s %s_%s", inpFilename, m_jobname, m_rowNumber));
                        jobDataFW.write(MAEFileUtils.newline);
                        
                        logger.infoWithFormat("Row #%s complete in %s", new Object[] {m_rowNumber, SchroNodeModel.getElapsedTime(rowStartTime)});
                        
                        // Check if the process has been canceled
                        boolean isCan = false;
                        // Cancellation is only polled after a row's file and job line are written,
                        // so the loop never stops partway through a row.
                        try {
                            m_exec.checkCanceled();
                        } catch (CanceledExecutionException cee) {
                            isCan = true;
                        }

                        // Throwing InterruptedException skips cmdRunner entirely; the catch at the
                        // end of run only prints it, and execute then sees m_isCanceled.
                        if (isCan) {
                            // If it got canceled mark the node as canceled and exit
                            m_isRunning = false;
                            m_status = "Canceled";
                            m_isCanceled = true;
                            notifyViews(this);
                            beforeCanceledException();
                            throw new InterruptedException("Canceled");
                        }
                        m_rowNumber++;
                    }
                    } finally {
                        jobDataFW.close();
                    }

                    // The stop thread starts before cmdRunner and is given the cmdRunnerProc array
                    // rather than a process, so it refers to the slot that is filled once exec
                    // returns.
                    m_cmdRunnerStopThread[0] = new Thread() {
                        public void run() {
                            MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(
                                    thisObj, logger,
                                    m_cmdRunnerStdOut, m_exec, m_tempDir,
                                    m_jobname, cmdRunnerProc, true);
                        }
                    };
                    m_cmdRunnerStopThread[0].start();

                    // Run cmdRunner.py on the job list file
                    StringBuilder cmdRunnerCmd = new StringBuilder(
                            MAEFileUtils.DRARALIN_RUN);
                    cmdRunnerCmd.append(" -HOST ");
                    cmdRunnerCmd.append(JobHostManager.prepareHostString(m_hostname));

                    cmdRunnerCmd.append(" ");
                    cmdRunnerCmd.append(MAEFileUtils
                            .getenv("DRARALIN_KNIME_SCRIPTS"));
                    cmdRunnerCmd.append(MAEFileUtils.separator);
                    cmdRunnerCmd.append("cmdRunner.py");
                    // For job name X this appends " --expand-cmd --status-file=X.status
                    // X_joblist.dat".
                    cmdRunnerCmd.append(String.format(CMDRUNNER_ARGS_FORMATTER,
                            m_jobname+".status", jobCmdFile.getName()));
                    String cmdline = cmdRunnerCmd.toString();
                    logger.info("cmdline='" + cmdline + "'");
                    
                    // m_tempDir is passed to exec, and the job list, job data and status files are
                    // all named without a directory.
                    proc = MAEFileUtils.exec(cmdline, null, m_tempDir);
                    cmdRunnerProc[0] = proc;
                    MAEFileUtils.logAndWaitForProc(logger,
                            proc, m_exec, true);
                    // A second wait on the same process whose exceptions are ignored.
                    try{cmdRunnerProc[0].waitFor();} catch (Exception e){}
                    // Destroy the stop thread
                    m_cmdRunnerStdOut = null;
                    m_cmdRunnerStopThread[0] = null;
                    joblist_filename = "";
                    logger.info("All Rows Completed Total time: "
                            + SchroNodeModel.getElapsedTime(startTime));

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    m_execError = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

            }

        };
    }

    protected void writeJobCommand(File jobCmdFile, File jobDataFile) throws IOException {
        final FileWriter jobCmdWriter = new FileWriter(jobCmdFile);
        // Built once and holding no row data; rows reach it only through the job data file named
        // in --files-from.
        final StringBuilder baseCommand = new StringBuilder(MAEFileUtils.prepareScriptCmd("blastCLI.py"));
        baseCommand.append(" --generate-cmdline");
        baseCommand.append(" --debug");

        // Booleans are spelled as lowercase text; with the defaults and job name X the tail reads
        // " --filter=false --num-hits=10000 --expand-hits=true --database=pdb --location=remote
        // --jobname=X --files-from=X_jobfiles.dat".
        String filter =  m_filterQuery ? "true" : "false";
        String expand =  m_expandHits ? "true" : "false";
        baseCommand.append(String.format(BLAST_ARGS_FORMATTER, 
                filter, m_numHits, expand,
                m_database, m_location, m_jobname, jobDataFile.getName()));

        logger.infoWithFormat("Job command:%s", new Object[]{baseCommand});
        // A single line is written, so the job list holds one command covering all rows.
        jobCmdWriter.write(baseCommand.toString() + MAEFileUtils.newline);
        jobCmdWriter.close();
    }

    /**
     * @param outputBT
     * @param numRows
     * @throws IOException
     */
    private void prepareOutputTable(BufferedDataTable[] outputBT, final long numRows) throws IOException {
        final BufferedDataContainer bdc = m_exec.createDataContainer(NodeUtils.createTableSpecs(OUTPUT_TABLE_SPECS));
        // A set, so a property name seen in several alignments is listed once; HashSet order is
        // unspecified, so the order in ct_fields can vary between runs.
        Set<String> alignProps = new HashSet<String>();
        for (long row=0; row < numRows; row++) {
            // Row 0 maps to X_1.out, matching the numbering from 1 in the exec thread.
            String jobname=m_jobname+"_"+(row+1);
            final File outFile = new File(m_tempDir, jobname+".out");
            // A missing output file is logged and skipped, so that input row adds no output rows
            // and no properties.
            if (outFile.exists()) {
                final BufferedReader br = new BufferedReader(new FileReader(outFile));
                try {
                final Iterator alignIter = MAEFileUtils.parseBufferReaderForAlignmentIterator(m_exec, br, true, true, 1, 100000);
                // One cell array is reused for every row added below.
                final DataCell[] rowCells = new DataCell[1];
                if (alignIter == null) return;
                while (alignIter.hasNext()) {
                    String cellStr = alignIter.next().toString();
                    rowCells[0] = new AlignmentCell(cellStr);
                    // Each alignment becomes its own row, so one input row can yield many output
                    // rows.
                    bdc.addRowToTable(new DefaultRow(NodeUtils.getNextRowKey(bdc), rowCells));
                    Vector<String> props = MAEFileUtils.propLister(cellStr,2);
                    props.forEach(prop -> alignProps.add(prop));
                }
                } finally {
                    // Closed in finally so a parse failure does not leave the file open.
                    br.close();
                }
            } else logger.errorWithFormat("Output file '%s' does not exist.", new Object[] {outFile.getAbsolutePath()});

        }
        
        final List<DataColumnProperties> dcPropList = new ArrayList<DataColumnProperties>();
        final Map<String, String> propsMap = new HashMap<String, String>();
        // Property names are joined with tabs, e.g. the names a and b give "a\tb".
        propsMap.put("ct_fields", String.join("\t", alignProps));
        DataColumnProperties dcProps = new DataColumnProperties(propsMap);
        dcPropList.add(dcProps);
       
        // The container is closed before getTable; the spec replacer then attaches the spec
        // carrying ct_fields to the collected rows.
        bdc.close();
        outputBT[0] = m_exec.createSpecReplacerTable(bdc.getTable(), NodeUtils.createTableSpecs(OUTPUT_TABLE_SPECS, dcPropList));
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
        
        //Check to see if the to host string can be interpreted or is valid
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);        
        
        // The result of validateSpecs, given the stored name and the allowed types, replaces
        // m_columnName.
        m_columnName = validateSpecs(
                inSpecs[IN_PORT],
                m_columnName, m_allowedInputTypes);
        // DataTableSpec.findColumnIndex yields -1 when the name is absent.
        m_columnIndex = inSpecs[IN_PORT].findColumnIndex(m_columnName);

        // This spec has no column properties; ct_fields exists only on the table that execute
        // returns.
        return new DataTableSpec[] { NodeUtils.createTableSpecs(OUTPUT_TABLE_SPECS) };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Keys must match those read in loadValidatedSettingsFrom; column_name and hostname are
        // written as literals rather than constants.
        settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
        settings.addString("column_name", m_columnName);
        settings.addString(CFG_DATABASE, m_database);
        settings.addString(CFG_LOCATION, m_location);
        settings.addBoolean(CFG_FILTER_QUERY, m_filterQuery);
        settings.addInt(CFG_NUM_HITS, m_numHits);
        settings.addBoolean(CFG_EXPAND_HITS, m_expandHits);
        settings.addString("hostname", m_hostname);
        settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        
        printPluginVersion(settings);
        
        // Has Errors
        try {
            // Each option sits in its own try, so a missing or mistyped key keeps the current
            // value, such as the defaults declared above, and the remaining options still load.
            m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
            
        } catch (InvalidSettingsException e) {
        } 
        // Column Name
        try {
            m_columnName = settings.getString("column_name");
        } catch (Exception ise) {


        }

        // Database
        try {
            m_database = settings.getString(CFG_DATABASE);
        } catch (Exception ise) {

        }

        // Filter Query
        try {
            m_filterQuery = settings.getBoolean(CFG_FILTER_QUERY);
        } catch (Exception ise) {

        }
        
        // Num Hits
        try {
            m_numHits = settings.getInt(CFG_NUM_HITS);
        } catch (Exception ise) {
            
        }

        // Expand Hits
        try {
            m_expandHits = settings.getBoolean(CFG_EXPAND_HITS);
        } catch (Exception ise) {

        }
        
        // Location
        try {
            m_location = settings.getString(CFG_LOCATION);
        } catch (Exception ise) {

        }        

        // Hostname
        try {
            // The host is checked again, with an extra false argument unlike in configure; a
            // failure only logs a warning and leaves m_hostname as it stood when the failure
            // happened.
            m_hostname = settings.getString("hostname");
            
            //Check to see if the to host string can be interpreted or is valid
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger, false);   
        } catch (Exception hex) {
            logger.warn(hex.getMessage());
            
        }
 
        try {
            m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);
        } catch (Exception ise) {

        }


        
    }

}
