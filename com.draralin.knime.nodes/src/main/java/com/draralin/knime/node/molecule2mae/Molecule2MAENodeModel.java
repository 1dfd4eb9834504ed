/*
 * Converts a structure column of type Pdb, Mol, Sdf, Mol2 or Smiles into a Maestro column by
 * running a structure converter process on temporary files. configure resolves the input column
 * and builds the output table spec from the current settings. execute writes the column to input
 * files: one file per row for PDB and Mol input, or one file for the whole column otherwise. A
 * worker thread runs the conversions while a second thread waits on it to update the node views.
 * After both threads join, cancellation and errors are handled first, then the converted files are
 * read into the output table and the temp files are released.
 */
package com.draralin.knime.node.molecule2mae;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.StructureConverter;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.Pair;

/**
 * The status flags inherited from SchroNodeModel (m_isCanceled, m_isRunning and the rest) are
 * written by execute and read from the conversion thread, so both threads depend on them between
 * start and join.
 */
public class Molecule2MAENodeModel extends SchroNodeModel {

    Molecule2MAENodeModel thisObj = null;
    static final String nodeName = "Molecule2MAE";

    /**
     * Passed to validateSpecs in configure to restrict which column types can be chosen as input.
     */
    static final String[] m_allowedInputTypes = {"Pdb","Mol","Sdf","Mol2","Smiles"};
    static final String[] m_allowedOutputTypes = {"Maestro"};
    /**
     * Both port counts go to the superclass constructor, and execute and configure use them to
     * size their per-port arrays.
     */
    static final int m_numInports = 1;
    static final int m_numOutports = 1;

    // node settings
    String m_columnName = "";
    /**
     * Stays -1 until configure resolves m_columnName against the input spec; execute reads the
     * column type through this index, so configure must run first.
     */
    int m_columnIndex = -1;
    
    /**
     * Holds one of "Input plus Output", "Output replaces Input" or "Output only", the values
     * loadValidatedSettingsFrom maps older settings onto.
     */
    String  m_outputColumnStruct = "Output replaces Input" ;
    /**
     * Looked up through TypeObject.get to get the output file extension and the default output
     * column name.
     */
    String  m_outputType = "Maestro";
    boolean m_useOutputColumnName = false;
    /**
     * When left empty, configure and execute replace it with the output type's default column
     * name, and that name is then saved with the settings.
     */
    String  m_outputColumnName = "";
    
    static final String CFG_GENERATE_2D = "generate_2d";
    /**
     * Only takes effect for SD or MOL input, where populateConverterOptions adds "-2D".
     */
    boolean m_generate2d = false;
    
    /* obsolete settings, still read as a fallback when loading older settings
     */
    static final String CFG_OUTPUT_INCLUDE = "output_include";
    /**
     * The obsolete keys are only read when "output_column_struct" is missing from the loaded
     * settings.
     */
    static final String CFG_OUTPUT_UPDATE = "output_update";
    static final String CFG_OUTPUT_NOTHING = "output_nothing";
    
    /**
     * Rebuilt at the start of each conversion setup by populateConverterOptions and then handed to
     * the converter with setArgs.
     */
    List<String> m_converterOptions = new ArrayList<String>();

    /**
     * Passed to resetFlowVariables after the output rows are prepared.
     */
    static final String flowVariablePrefix = "MoleculeToMae";
    
    // thread setup
    Thread[] m_thread = new Thread[1];

    @SuppressWarnings("unchecked")
    protected Molecule2MAENodeModel(int numViews) {
        // The superclass also receives the number of views that the node will support.
        super(m_numInports,m_numOutports,numViews);
        m_thread[0] = null;
        thisObj = this;
        // Replaces the superclass logger so messages from this node are logged under this class.
        logger = NodeLogger.getLogger(Molecule2MAENodeModel.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected BufferedDataTable[] execute(
            final BufferedDataTable[] inData,
            final ExecutionContext exec 
            ) throws Exception {

        checkDraralin();

        pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("structconvert"));
        File tmpDirFile = getTempDir();

        // clear previous views
        clearAllViews();

        // Only input files are collected here; output files are removed by the job-name prefix
        // cleanup because their names also start with jobname.
        Vector<File> allTempFiles = new Vector<File>();
        // Passed to prepareOutput, which may add readers to it; the readers are closed before any
        // temp files are deleted.
        Vector<Reader> allTempReaders = new Vector<Reader>();

        // Prefixes every input and output file name, so a cleanup by this prefix also removes
        // files the converter created.
        String jobname = getJobName("Molecule2MAE_");

        // determine the type of the input column
        TypeObject inTypeObj = TypeObject.get(inData[0].getDataTableSpec().getColumnSpec(m_columnIndex).getType());
        String inExt = inTypeObj.getExt();
        NodeUtils.TypeEnum inTypeEnum = inTypeObj.getTypeEnum();

        String[][]    outputFileNames    = null;
        String[][][]  outputFileNamesARR = null;

        // The long row count is narrowed to int to size the per-row output-name array and to check
        // later that every row got a file pair.
        int inputRowCount = (int) inData[0].size(); 
        // PDB and MOL cells are converted one row at a time, each in its own files; every other
        // input type goes into a single combined file.
        boolean forEachRow = (inTypeEnum == NodeUtils.TypeEnum.PDB || inTypeEnum == NodeUtils.TypeEnum.MOL);
        if (forEachRow){
            // Indexed as [outport][row][file]: one outport, one slot per row, and one output file
            // name per row.
            outputFileNamesARR = new String[1][][];
            outputFileNamesARR[0] = new String[inputRowCount][];
            for (int row = 0; row < inputRowCount; row++){
                outputFileNamesARR[0][row] = new String[1];
            }
        } else {
            // With a combined file there is only one output file, so one port and one name are
            // enough.
            outputFileNames = new String[1][1];
        }

        
        String outExt = TypeObject.get(m_outputType).getExt();
        // Stays null in the per-row path; it is only filled when the whole column is written to
        // one file, and it is passed on to prepareOutput.
        HashMap<String,String> keyToTitle = null;
        List<Pair<String, String>> inoutFiles = new ArrayList<Pair<String,String>>();
        if (forEachRow){
            // Row numbers are 1-based in the file names; for example, the third row writes
            // "<jobname>_3" plus inExt and stores "<jobname>_3-out" plus outExt at
            // outputFileNamesARR[0][2][0].
            int rowNumber = 1;
            RowIterator ri = inData[0].iterator();

            while(ri.hasNext()){
                String newJobName = jobname + "_" + rowNumber;
                // create inputFile
                File inputFile = new File(tmpDirFile,newJobName + inExt);
                allTempFiles.add(inputFile);

                // write structure to input file
                long startTime = System.currentTimeMillis();
                logger.info("Preparing input file for Row#" + rowNumber + " : '" + inputFile.getAbsolutePath() + "'");
                DataRow dr = ri.next();
                MAEFileUtils.writeInputFileForCell(inputFile,
                        inTypeEnum,
                        dr.getCell(m_columnIndex),
                        -1,
                        rowNumber,
                        dr);
                logger.info("Finished preparing file time " + getElapsedTime(startTime));
                // create outputFile
                File outputFile = new File(tmpDirFile,newJobName+"-out"+outExt);
                // Only the file name is stored, because prepareOutput receives tmpDirFile
                // separately.
                outputFileNamesARR[0][rowNumber-1][0] = outputFile.getName();
                // Each pair holds absolute input and output paths, so the converter does not
                // depend on its working directory to find the files.
                inoutFiles.add(Pair.create(inputFile.getAbsolutePath(),
                        outputFile.getAbsolutePath()));
                rowNumber++;
            }
        } else {
            // create inputFile
            File inputFile = new File(tmpDirFile,jobname + inExt);
            allTempFiles.add(inputFile);

            // write structure to input file
            long startTime = System.currentTimeMillis();
            logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
            // Filled by writeTypeToFileFromColumn as it writes every row of the column into one
            // input file.
            keyToTitle = new HashMap<String,String>();
            MAEFileUtils.writeTypeToFileFromColumn(inputFile,
                    inData[0],   // inporttable
                    m_columnIndex, // column to pull file from
                    inTypeEnum,    // selected/detected type
                    keyToTitle,
                    true,       // write file regardless of overwritefile variable
                    m_exec,
                    null,
                    null);
            logger.info("Finished preparing file time " + getElapsedTime(startTime));

            // create outputFile
            File outputFile = new File(tmpDirFile,jobname+"-out"+outExt);
            outputFileNames[0][0] = outputFile.getName();
            inoutFiles.add(Pair.create(inputFile.getAbsolutePath(),
                    outputFile.getAbsolutePath()));
        }
        
        // Must run before setArgs, because it clears and refills the option list that the
        // converter takes.
        populateConverterOptions(inTypeEnum);
        final StructureConverter stConvert = new StructureConverter();
        stConvert.setArgs(m_converterOptions);
        stConvert.parameterFlowVariableSetup("Molecule2MAE", "MoleculeToMae", getFlowVariables());
        
        /*
         * start a thread that runs the conversions
         */
        final Exception[] execError = new Exception[1];
        final Thread execThread = new Thread() {
            @Override
            public void run() {
                // The 0-based counter here only labels log messages, while the file names above
                // use 1-based numbers.
                int rowNumber = 0;
                try {
                if (forEachRow){
                    // If any row failed to produce an input/output pair, the run fails with an
                    // error before any conversion starts, because the per-row output slots would
                    // no longer line up with the rows.
                    if (inoutFiles.size() != inputRowCount){
                        logger.error("Error in gettting Could not get commands for all rows.");
                        execError[0] = new Exception("Could not get the input and output files for all " + inputRowCount + " rows");
                        return;
                    }
                    
                    // One converter object is reused, with its file pair swapped before each run,
                    // so the rows are converted one after another in input order.
                    for (Pair<String, String> inoutFile : inoutFiles) {
                        logger.info("Executing Row#"+ rowNumber);
                        stConvert.setInoutFiles(inoutFile);
                        executeCommand(stConvert, tmpDirFile);
                        // Cancellation is only checked between conversions, because executeCommand
                        // waits for the current process to end before returning.
                        if (m_isCanceled){
                            return;
                        }
                        rowNumber++;
                    }
                } else {
                   stConvert.setInoutFiles(inoutFiles.get(0));
                   executeCommand(stConvert, tmpDirFile);
                   if (m_isCanceled){
                       return;
                   }
                }
                } catch (IOException ioex) {
                    execError[0] = ioex;
                }
            }
        };

        // start execution thread
        m_isComplete = false;
        // The flags are set and the views notified before the thread starts, so the views show
        // "Running..." from the first output.
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);
        execThread.start();

        // create Thread that waits for execute thread and does updating of views
        m_stopThread[0] = false;
        // This watcher thread follows the conversion thread and refreshes the views while it runs;
        // execute joins it after the conversion thread ends.
        m_thread[0] = new Thread() {
            @Override
            public void run() {
                waitForExecThreadAndUpdateViews(execThread,tmpDirFile);
            }
        };
        m_thread[0].start();

        // wait for execute threads to complete
        try {
            // Anything thrown while waiting is ignored, and execute still goes on to the cancel
            // and error checks below.
            execThread.join();      
        } catch (Throwable t) {}

        // wait for stopped thread to complete
        if (m_thread[0] != null)
            m_thread[0].join();
        // Cleared so that m_thread, which is also passed to prepareOutput, no longer refers to the
        // finished watcher thread.
        m_thread[0] = null;

        // final update of the views
        checkAndUpdateViews();

        // check for interruptions
        if (m_isCanceled){
            // Cancellation is checked before execError, so a run that is canceled and also fails
            // reports only "Canceled".
            MAEFileUtils.clearReaders(allTempReaders);
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()){
                MAEFileUtils.clearFiles(allTempFiles);
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,jobname, tmpDirFile);
            }
            // Runs before the exception so the superclass can do its cancel handling while the
            // node is still executing.
            beforeCanceledException();
            throw new Exception("Canceled");
        }
        // The error is rethrown only after readers, view streams and temp files have been
        // released.
        if (execError[0] != null){
            releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFile);
            setStatus(Status.ERROR);
            throw execError[0];
        }



        Vector<NodeUtils.Column>[] output_columns = new Vector[m_numOutports];
        Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
        if (m_outputColumnName.isEmpty()) {
            // The same default as in configure, so the output column name here matches the spec
            // that configure built.
            m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
        }
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        // Points the new column at the converted input column, which the chosen column structure
        // places the output relative to.
        col.replace_input_col = m_columnIndex;
        column_Vect.add(col);
        output_columns[0] = column_Vect;

        // One column-structure choice for each outport; this node has only one.
        String[] outColStruct = {m_outputColumnStruct};        
        // Filled by createDataTableSpec and read again by prepareOutput and
        // populateOutputDataTables.
        boolean[] redoDataTableSpec = new boolean[m_numOutports];
        
        BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = (Vector<DataColumnSpecCreator>[]) new Vector[m_numOutports];
        for (int i = 0; i < m_numOutports; i++) {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
        
        // create dataTable Specs
        NodeUtils.createDataTableSpec(inData,
                m_numOutports, 
                output_columns,
                outColStruct,
                dataColumnSpecCreators,
                redoDataTableSpec);

        // create BufferedDataContainers for new tables
        BufferedDataContainer bdc[] = new BufferedDataContainer[m_numOutports];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
        // Creates a container for each port and fills allColumnSpecs from the spec creators built
        // just above.
        MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);


        // set up storage parameters number of columns
        boolean[] hasErrorsForLine = new boolean[m_numOutports];
        for (int i = 0; i < m_numOutports; i++) {
            // Each port starts with no errors; prepareOutput can set these flags while it reads
            // the converted files.
            hasErrorsForLine[i] = false;
        }
        // One-element arrays act as output parameters that prepareOutput can write back through.
        String[] viewText = new String[]{""};
        boolean[] viewShouldLogOnError = new boolean[1];

        // add output rows to appropriate container(s)
        logger.info("Preparing output");
        
         try {
                // The converted rows are not grouped when they are added to the output.
                boolean groupOutput = false;
                for (int outSlot = 0; outSlot < m_numOutports; outSlot++) {
                    // Depending on forEachRow, this reads either the per-row names in
                    // outputFileNamesARR or the single name in outputFileNames, and adds the rows
                    // to bdc.
                    NodeUtils.prepareOutput(inData,
                            allColumnSpecs,
                            dataColumnSpecCreators,
                            redoDataTableSpec,
                            forEachRow,
                            outSlot,
                            output_columns,
                            outColStruct,                                    
                            outputFileNames,
                            outputFileNamesARR,
                            tmpDirFile,
                            allTempReaders,
                            allTempFiles,
                            m_thread,
                            exec,
                            keyToTitle,
                            groupOutput,
                            "",
                            logger,
                            viewShouldLogOnError,
                            viewText,
                            hasErrorsForLine,
                            bdc);
                } // end outport loop  
            }
            catch (OutOfMemoryError omex) {
                logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFile);
                setStatus(Status.ERROR);
                beforeCanceledException();
                throw omex;
            }
            catch (CanceledExecutionException ceex) {
                // A cancellation during output is handled like a cancellation during conversion:
                // the status flags change, the views are notified, resources are released, and a
                // plain "Canceled" exception is thrown.
                logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
                m_isRunning = false;
                m_status = "Canceled";
                m_isCanceled = true;
                notifyViews(this);
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFile);
                beforeCanceledException();
                throw new Exception("Canceled");
            }
            catch (Exception ex) {
                logger.error("Exception: Message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, jobname, tmpDirFile);
                setStatus(Status.ERROR);
                throw ex;
            }
        
        // Runs only after the output rows have been prepared without error.
        resetFlowVariables(flowVariablePrefix);

        // populate the final output data tables
        MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);

        /*
         *  final preparations before leaving
         *   - close readers and view streams
         *   - clear tmp files
         *   - finish the node execution
         */
        MAEFileUtils.clearReaders(allTempReaders);
        closeAllViewStreams();
        if (DraralinUIPlugin.deleteTempFiles()){
            MAEFileUtils.clearFiles(allTempFiles);
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,jobname, tmpDirFile);
        }

        // These final status changes are made only after the output tables are built and the temp
        // files are released.
        exec.setProgress(1.0, "Finished");
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
        // Clears the execution context the superclass stored, so it is not used after this run
        // ends.
        m_exec = null;

        return outputBT; 
    }

    /**
     * Closes the readers and view streams and, when temp files are to be deleted, deletes the
     * listed temp files and those starting with the job name.
     * @param allTempReaders readers opened on the output files
     * @param allTempFiles temp files of this execution
     * @param jobname prefix of the job's files
     * @param tmpDirFile working directory
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, String jobname, File tmpDirFile) {
        // Readers are closed before the files are deleted, so no reader still holds a file that is
        // about to be removed.
        MAEFileUtils.clearReaders(allTempReaders);
        closeAllViewStreams();
        if (DraralinUIPlugin.deleteTempFiles()){
            MAEFileUtils.clearFiles(allTempFiles);
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,jobname, tmpDirFile);
        }
    }
    
    /**
     * Fills the structconvert options for the given input type.
     * @param inTypeEnum type of the input column
     */
    private void populateConverterOptions(NodeUtils.TypeEnum inTypeEnum) {
        // The list is a field shared across executions, so without clearing it the options from
        // earlier runs would pile up.
        m_converterOptions.clear();
        if (inTypeEnum == NodeUtils.TypeEnum.PDB){
            // PDB input always gets this option, and m_generate2d has no effect on it.
            m_converterOptions.add("-all_occ");
        } else if ((inTypeEnum == NodeUtils.TypeEnum.SD || inTypeEnum == NodeUtils.TypeEnum.MOL) && m_generate2d) {
            m_converterOptions.add("-2D");
        }
    }
    
    /**
     * Runs one conversion and waits for it to finish.
     * @param stConvert converter with its input and output files set
     * @param tmpDirFile working directory
     */
    private void executeCommand(StructureConverter stConvert, File tmpDirFile) throws IOException{
        try {
        
        long startTime = System.currentTimeMillis();
        // The command is published as a flow variable before the process starts.
        pushCommandFlowVariable(stConvert.command());
        Process proc = stConvert.convert(tmpDirFile);
        m_allProcs.add(proc);
        // Attaches the process's stdout and stderr to the node view, so the view shows the
        // converter output while it runs.
        ViewData vData = new  ViewData(this,m_viewSource.STDOUTERR,m_viewDest.NODEVIEW,proc,0);
        m_views.add(vData);
        // Blocks the conversion thread until the process exits, so the next row only starts after
        // this one ends.
        proc.waitFor();
        int exitValue = proc.exitValue();
        // A non-zero exit code is only logged as a warning; execution goes on and the output step
        // works with whatever output files exist.
        if (exitValue != 0){
            logger.warnWithFormat("Conversion failed for file '%s'. Backend returned exitvalue: %d",
                    new Object[]{stConvert.inputFile(),exitValue});
        }
        logger.infoWithFormat("Completed time %s",new Object[]{getElapsedTime(startTime)});
        } catch (InterruptedException ie){
        // An interrupted wait is logged and swallowed, so the caller goes on to the next row as if
        // the conversion had returned.
        logger.fatal(ie.getMessage());
        ie.printStackTrace();
        } catch (IOException ioex){
           logger.fatal(ioex.getMessage());
           ioex.printStackTrace();
           // Rethrown so that run() can store it in execError, which makes execute fail after
           // cleanup.
           throw ioex;
        }
    }

    @Override
    protected void reset() {

    }

    @SuppressWarnings("unchecked")
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
    throws InvalidSettingsException {

        int inport=0;
        int outport=0;

        // verify that input is valid and that column name is set
        m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);
        // findColumnIndex returns -1 when no column has that name.
        m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);

        Vector<NodeUtils.Column>[] output_columns = new Vector[m_numOutports];
        Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
        // Fills in the default name while configuring, so the spec shown downstream already uses
        // it.
        if (m_outputColumnName.isEmpty()) {
            m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
        }
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);
        col.replace_input_col = m_columnIndex;
        column_Vect.add(col);
        output_columns[0] = column_Vect;

        String[] outColStruct = {m_outputColumnStruct};
        boolean[] redoDataTableSpec = new boolean[m_numOutports];
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = (Vector<DataColumnSpecCreator>[]) new Vector[m_numOutports];
        for (int i = 0; i < m_numOutports; i++) {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }

        // This overload takes only the input spec and the outport index, because no data is
        // available during configure.
        NodeUtils.createDataTableSpec(inSpecs[inport],
                outport,
                output_columns,
                outColStruct,
                dataColumnSpecCreators,
                redoDataTableSpec);

        // create DataTableSpecs for the new DataContainers
        DataTableSpec[] dts = new DataTableSpec[m_numOutports];
        DataColumnSpec[] allDataColumnSpecsForTable = null;
        DataColumnSpecCreator dcsc = null;
        int j = 0;
        // using column names just created
        allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
        // The column specs are created in the order their creators were added, which sets the
        // column order of the output spec.
        Enumeration dcscElements = dataColumnSpecCreators[outport].elements();
        while (dcscElements.hasMoreElements()) {
            dcsc = (DataColumnSpecCreator) dcscElements.nextElement();
            allDataColumnSpecsForTable[j] = dcsc.createSpec();
            j++;
        }
        dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
                
        return dts;
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Each key must match the one read in loadValidatedSettingsFrom, or that setting silently
        // keeps its old value when loaded.
        settings.addString("column_name", m_columnName);
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName);
        settings.addString("output_column_name", m_outputColumnName);
        settings.addBoolean(CFG_GENERATE_2D, m_generate2d);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * Accepts every settings object; missing keys are tolerated when loading, which then keeps the
     * current values.
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
    throws InvalidSettingsException {

        printPluginVersion(settings);

        try{
            // A missing column name leaves the current one unchanged.
            m_columnName = settings.getString("column_name");
        } catch (Exception e){}

        try {
            m_outputColumnStruct = settings.getString("output_column_struct");
        }catch (InvalidSettingsException isex){
            // Older settings are mapped in order include, update, nothing, and the first true flag
            // wins; if no flag is true, or "output_include" is missing, the current value stays.
            try {
                if (settings.getBoolean(CFG_OUTPUT_INCLUDE) == true)
                    m_outputColumnStruct = "Input plus Output";
                else if (settings.getBoolean(CFG_OUTPUT_UPDATE) == true)
                    m_outputColumnStruct = "Output replaces Input";
                else if (settings.getBoolean(CFG_OUTPUT_NOTHING) == true)
                    m_outputColumnStruct = "Output only";
            }catch (InvalidSettingsException isex2){}
        }

        // The three reads share one try, so if "output_type" is missing, the column-name settings
        // are not read either.
        try{
            m_outputType = settings.getString("output_type");
            m_useOutputColumnName = settings.getBoolean("use_output_column_name");
            m_outputColumnName = settings.getString("output_column_name");

        } catch (Exception e){}

        try{
            // Settings saved before this option existed keep the current value, which is false by
            // default.
            m_generate2d = settings.getBoolean(CFG_GENERATE_2D);
        } catch (InvalidSettingsException e){}
    }

}
