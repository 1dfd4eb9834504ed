/*
 * Computes a pairwise matrix over one input column by writing the column to a temporary file and
 * running an external backend command on it. The backend runs on a worker thread while a second
 * thread waits for it and updates the views. The resulting .mat file is then returned as a
 * single-row table, either holding the file bytes or referring to a copy of the file on disk.
 * configure picks and checks the input column and declares the one-column output spec. The save,
 * load and validate methods keep the fields under the CFG_ keys. execute stores the temporary
 * input file name in m_fn_columnName; the part before its last dot names the backend output and
 * selects the temporary files to delete.
 */
package com.draralin.knime.node.genpairmat;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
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
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * Generates a pairwise similarity matrix between fingerprints with a Canvas
 * matrix object for output. Similarity values may be binary or flattened using
 * a gaussian function.
 */
public class GeneratePairwiseMatrixNodeModel extends SchroNodeModel
{
    /**
     * Set to this instance in the constructor, so the anonymous threads and execute reach the
     * node's fields through it.
     */
    GeneratePairwiseMatrixNodeModel thisObj=null;
    /**
     * Used as the job-name prefix and passed to the flow-variable parser as the node name.
     */
    static String nodeName="GeneratePairwiseMatrix";
    /**
     * Column to read. configure clears a name missing from the spec and then picks the first
     * FingerPrintValue column; execute falls back to column 0 if the name is not found.
     */
    String m_columnName = "";
    /**
     * Set in execute to the temporary input file's name. Its stem before the last dot names the -o
     * output, the output lookup and the temporary files to clean up.
     */
    String m_fn_columnName = "";
    static String CFG_METRIC_TYPE = "metric_type";
    String m_metricType = "tanimoto";
    static String CFG_BLOCK_SIZE = "block_size";
    /**
     * Numeric settings are kept as strings and added to the command line unchanged, for example "
     * -blocksize 5000".
     */
    public String m_blockSize = "5000";
    static String CFG_FORCE_BINARY = "force_binary";
    boolean m_forceBinary = false;
    static String CFG_TVERSKY_ALPHA = "tversky_alpha";
    /**
     * Alpha and beta are only passed to the backend when m_metricType equals "tversky".
     */
    public String m_tverskyAlpha = ".5";
    static String CFG_TVERSKY_BETA = "tversky_beta";
    public String m_tverskyBeta = ".5";
    static String CFG_FLATTEN = "flatten";
    boolean m_flatten = false;
    static String CFG_GAUSSIAN_PARAMETER = "gaussian_parameter";
    /**
     * Only used when m_flatten is set, giving for example " -flatten 12.5".
     */
    public String m_gaussianParameter = "12.5";
    static String CFG_SAVE_TO_FILE = "save_to_file";
    /**
     * When true, the output cell holds the path of the matrix file instead of its bytes.
     */
    boolean m_saveToFile = false;
    static String CFG_NEW_DIRECTORY = "new_directory";
    /**
     * The constructor sets a default under the "temp.dir" preference when that directory exists;
     * otherwise this stays empty.
     */
    String m_newDirectory = "";

    final static String BACKEND=MAEFileUtils.DRARALIN_UTILITIES + "canvasFPMatrix";
    static final int NUM_INPORTS = 1;
    static final int NUM_OUTPORTS = 1;

    /**
     * One watcher thread per input port. execute joins each one and sets the slot back to null.
     */
    Thread[] m_thread;

    protected GeneratePairwiseMatrixNodeModel(int numViews){
        super(NUM_INPORTS, NUM_OUTPORTS, numViews);

        String temp = "";
        // temp is assigned inside the condition, so the default directory is only built from an
        // existing "temp.dir".
        if((new File(temp=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir"))).exists()){
            m_newDirectory = temp + System.getProperty("file.separator") + "Canvas_Matrices";
        }

        m_thread = new Thread[NUM_INPORTS];
        for(int i=0;i<NUM_INPORTS;i++){
            m_thread[i]=null;
        }
        // logger is assigned here, so any code that logs through it must run after construction.
        logger=NodeLogger.getLogger(GeneratePairwiseMatrixNodeModel.class);
        thisObj=this;
    }

    /**
     * Runs one backend job per input port, each waited for before the next starts, then builds the
     * output table from the stem of the last input file name. Every error or cancel exit releases
     * readers and view streams before it throws.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, ExecutionContext exec) throws Exception
    {
        checkLicense();

        checkDraralin();
        m_tempDir = getTempDir();

        clearAllViews();

        // Records the backend path as a flow variable before any job starts.
        pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("canvasFPMatrix"));

        // each input port has a small map in memory
        HashMap[] smilesColToMolCol = new HashMap[NUM_INPORTS];
        int i;
        for(i=0;i<NUM_INPORTS;i++){
            smilesColToMolCol[i]=new HashMap();
        }

        final String newline=MAEFileUtils.newline;
        // Clears the job ids left from an earlier execute run.
        allJobIdsToWaitFor.removeAllElements();

        final Vector<File> allTempFiles=new Vector<File>();
        final Vector<Reader> allTempReaders=new Vector<Reader>();
        // Null-safe, so a null metric behaves like any non-Tversky metric.
        final boolean m_isTversky = m_metricType != null && m_metricType.equals("tversky");

        m_exec = exec;
        final String[] cmdlines=new String[NUM_INPORTS];
        final boolean[] hasErrors=new boolean[NUM_INPORTS];
        final boolean[] hasAllErrors=new boolean[NUM_INPORTS];
        final boolean[] hasErrorsForLine=new boolean[NUM_INPORTS];
        // prepare input
        for(int inIndex=0;inIndex<NUM_INPORTS;inIndex++){
            hasErrors[inIndex]=false;
            // Starts as true and is only cleared when a row is written without a line error.
            hasAllErrors[inIndex]=true;
            hasErrorsForLine[inIndex]=false;

            final String jobname=getJobName(nodeName + "_");
            cmdlines[inIndex]=BACKEND;

            final int columnIndex;
            // A missing column name gives -1, which is replaced by 0 so getColumnSpec always gets
            // a valid index on a non-empty spec.
            int x=inData[inIndex].getDataTableSpec().findColumnIndex(thisObj.m_columnName);
            if(x<0){
                x=0;
            }
            columnIndex=x;

            DataType dataType=inData[inIndex].getDataTableSpec().getColumnSpec(columnIndex).getType();
            String postfix="";
            String prefix="";

            // The first compatible type wins, so the order of these checks matters. If no type
            // matches, prefix and postfix stay empty: the temporary file has no extension and the
            // command gets no input flag.
            if(dataType.isCompatible(MaestroValue.class)){
                prefix="-imae";
                postfix=".mae";
            }else if(dataType.isCompatible(SmilesValue.class)){
                prefix="-ismi";
                postfix=".smi";
            }else if(dataType.isCompatible(SdfValue.class)){
                prefix="-isd";
                postfix=".sd";
            }else if(dataType.isCompatible(FingerPrintValue.class)){
                prefix="-ifp";
                postfix=".fp";
            }else if(dataType.isCompatible(CanvasMatrixValue.class)){
                prefix="-im";
                postfix=".mat";
            }else if(dataType.isCompatible(Mol2Value.class)){
                prefix="-imol2";
                postfix=".mol2";
            }else if(dataType.isCompatible(PdbValue.class)){
                prefix="-ipdb";
                postfix=".pdb";
            }

            File inputFile=null;
            String inputFileName="";
            // Left null and passed as null to writeTypeToFileFromColumn.
            HashMap<String,String> keyToTitle=null;

            {
                // Created in m_tempDir and added to allTempFiles, so every cleanup path can delete
                // it.
                inputFile=File.createTempFile("GeneratePairwiseMatrix_in_",postfix,m_tempDir);
                inputFile.deleteOnExit();
                allTempFiles.add(inputFile);
                inputFileName=inputFile.getName();
                long prevTimeInput=System.currentTimeMillis();

                logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
                MAEFileUtils.writeTypeToFileFromColumn(inputFile,inData[inIndex], columnIndex,keyToTitle,false,m_exec,smilesColToMolCol[inIndex],m_columnName);
                logger.info("Finished preparing file time " + ((System.currentTimeMillis()-prevTimeInput)/1000.0) + " seconds");
            }

            if(inputFileName.trim().length()==0){
                // Only used if the created file's name is blank. It gives a random five-character
                // suffix while keeping the same prefix and extension.
                inputFileName="GeneratePairwiseMatrix_in_" + MAEFileUtils.randomAsciiString(5) + postfix;
            }

            m_fn_columnName=inputFileName;

            // Builds a command such as "BACKEND -ifp GeneratePairwiseMatrix_in_123.fp -o
            // GeneratePairwiseMatrix_in_123.mat -metric tanimoto -blocksize 5000 -JOB name -HOST
            // host". The file names are relative, and the output is later looked up under
            // m_tempDir.
            cmdlines[inIndex]+= " " + prefix + " " + m_fn_columnName;

            cmdlines[inIndex]+= " -o " + MAEFileUtils.substringUntilLast(m_fn_columnName,".") + ".mat";

            cmdlines[inIndex]+= " -metric " + m_metricType;

            cmdlines[inIndex] += " -blocksize " + m_blockSize;

            if(m_forceBinary) cmdlines[inIndex] += " -forceBinary";

            if(m_isTversky) cmdlines[inIndex] += " -alpha " + m_tverskyAlpha + " -beta "
                    + m_tverskyBeta;

            if(m_flatten) cmdlines[inIndex] += " -flatten " + m_gaussianParameter;

            cmdlines[inIndex] += " -JOB " + jobname;

            String hostname=JobHostManager.prepareHostString(m_hostname, false);

            cmdlines[inIndex] += " -HOST " + hostname;

            final String flowVariablePrefix="GeneratePWMatrix";
            Map<String,FlowVariable> flow_variable_map = getAvailableFlowVariables();
            // The command is trimmed before flow variables carrying the "GeneratePWMatrix" prefix
            // are applied to it by parseCmdForFlowVariables.
            cmdlines[inIndex] = cmdlines[inIndex].trim();
            final boolean[] options_from_col=new boolean[1];
            cmdlines[inIndex] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, null, null, -1, m_tempDir,
                    "", options_from_col, cmdlines[inIndex], flowVariablePrefix, logger, nodeName,
                    true," ");

            final int inIndex_final=inIndex;

            // A one-element array, so the anonymous thread can hand an IOException back to
            // execute. It is rethrown after the joins.
            final IOException[] execError=new IOException[1];
            // Starts the process and adds it to m_allProcs. It registers a view on the log file
            // named after the job, and then waits unless the node was canceled in the meantime. An
            // InterruptedException is only printed, so the run goes on to look for the output
            // file.
            final Thread execThread=new Thread(){
                public void run(){
                    try{
                        Process proc = null;
                        ViewData vData=null;
                        long startTime=System.currentTimeMillis();

                        pushCommandFlowVariable(cmdlines[inIndex_final]);

                        proc = MAEFileUtils.exec(cmdlines[inIndex_final],null,m_tempDir);
                        m_allProcs.add(proc);
                        File logFile = new File(m_tempDir, jobname + ".log");

                        // register a view on the job's log file
                        vData=new ViewData(thisObj,logFile,m_viewDest.NODEVIEW,inIndex_final);
                        m_views.add(vData);

                        // Returning here skips waitForJob. The cancel check after the joins then
                        // cleans up and throws.
                        if(isCanceled()) return;

                        waitForJob(proc);
                        logger.info("Completed time " + getElapsedTime(startTime));
                    }catch(IOException ioe){
                        ioe.printStackTrace();
                        execError[0]=ioe;
                    }catch(InterruptedException ie){
                        ie.printStackTrace();
                    }
                }
            };
            setStatus(Status.RUNNING);
            execThread.start();

            // here start a thread to wait for the execThread and to update views
            m_stopThread[inIndex]=false;
            m_thread[inIndex]=new Thread(){
                public void run(){
                    waitForExecThreadAndUpdateViews(execThread,m_tempDir);
                }
            };
            m_thread[inIndex].start();

            try{
                // Errors from joining are ignored. Cancel and process errors are picked up below
                // through isCanceled and execError.
                execThread.join();
            }catch(Throwable t){}

            // Waits for the watcher too, so checkAndUpdateViews sees the views in their final
            // state.
            if(m_thread[inIndex]!=null) m_thread[inIndex].join();

            m_thread[inIndex]=null;

            checkAndUpdateViews();

            // On cancel, temporary files are deleted only if the plugin's deleteTempFiles setting
            // allows it, and beforeCanceledException runs before the throw.
            if(this.isCanceled()){
                MAEFileUtils.clearReaders(allTempReaders);

                closeAllViewStreams();

                if(DraralinUIPlugin.deleteTempFiles()){
                    MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName,"."),m_tempDir);
                    MAEFileUtils.clearFiles(allTempFiles);
                }

                beforeCanceledException();
                throw new Exception("Canceled");
            }
            if(execError[0]!=null){
                releaseTempResources(allTempReaders,allTempFiles);
                setStatus(Status.ERROR);
                throw execError[0];
            }
        }

        // output
        boolean[] redoDataTableSpec=new boolean[NUM_INPORTS];

        final BufferedDataTable[] outputBT=new BufferedDataTable[NUM_OUTPORTS];
        final Vector[] dataColumnSpecCreators = new Vector[NUM_OUTPORTS];
        for(int idx=0;idx<NUM_OUTPORTS;idx++) dataColumnSpecCreators[idx] = new Vector();
        DataColumnSpecCreator dcsc=null;

        // The output always has one CanvasMatrix column, matching what configure declares.
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CanvasMatrix",DataType.getType(CanvasMatrixCell.class)));

        final BufferedDataContainer[] bdc=new BufferedDataContainer[NUM_OUTPORTS];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[NUM_OUTPORTS][];
        MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);

        int rowID=0;
        int colID=0;

        long prevTimeOutput=System.currentTimeMillis();
        logger.info("Preparing output");

        BufferedInputStream bis=null;

        int fileLength=0;

        // The path is rebuilt from the input stem, for example "GeneratePairwiseMatrix_in_123.fp"
        // gives "GeneratePairwiseMatrix_in_123.mat" in m_tempDir.
        File outputFile=new File(m_tempDir + MAEFileUtils.separator + MAEFileUtils.substringUntilLast(m_fn_columnName,".") + ".mat");
        if(!outputFile.exists()){
            setStatus(Status.ERROR);
            // Before reporting the missing file, waits for a watcher still running so the views
            // can be logged whole.
            if(m_thread[0]!=null&&m_thread[0].isAlive()){
                m_thread[0].join();
            }
            logViews();
            releaseTempResources(allTempReaders,allTempFiles);
            throw new Exception("Output file '" + MAEFileUtils.substringUntilLast(m_fn_columnName,".") + ".mat" + "' not found");
        }
        bis = new BufferedInputStream(new FileInputStream(outputFile));
        // Cast to int, because it sizes the byte array used for in-memory storage.
        fileLength=(int)outputFile.length();

        boolean saveToFile = m_saveToFile;

        // A Java byte array holds at most Integer.MAX_VALUE bytes, so a larger file is switched to
        // save-to-file even if that option was off.
        if(outputFile.length()>Integer.MAX_VALUE && !m_saveToFile){
            logger.warn("Generated binary file exceeds size for memory storage and will be stored as a file.");
            saveToFile = true;
        }

        // Fallback directory used when m_newDirectory cannot be created.
        String newDirectory=(new File(m_tempDir,"Canvas_Matrices")).getAbsolutePath();
        boolean m_inTemp = false;
        String matrix_file = "";

        if(saveToFile){
            // An existing m_newDirectory is used as is. Otherwise only its last level is created
            // with mkdir. If that fails, the temp fallback is created with mkdirs and used
            // instead.
            if(!(new File(this.m_newDirectory).exists())){
                logger.info("Creating new directory '" + this.m_newDirectory + "'");
                boolean success = (new File(this.m_newDirectory)).mkdir();
                if(!success){
                    logger.warn("Could not create new directory '" + this.m_newDirectory + "', the files will be stored in the default directory '" + newDirectory + "'");
                    (new File(newDirectory)).mkdirs();
                }else{
                    newDirectory = this.m_newDirectory;
                }
            }else{
                newDirectory = this.m_newDirectory;
            }

            // Drops one trailing separator, so "/data/mats/" becomes "/data/mats" before the file
            // name is joined to it.
            if(newDirectory.endsWith(System.getProperty("file.separator"))) newDirectory = newDirectory.substring(0,newDirectory.length()-1);

            // copy file
            matrix_file = newDirectory + System.getProperty("file.separator") + outputFile.getName();
            // The file is copied only when the target differs from m_tempDir. Otherwise m_inTemp
            // marks that the cell refers to the temporary .mat file itself, so the cleanup below
            // keeps it.
            if(!((new File(newDirectory)).getAbsolutePath().equals(m_tempDir.getAbsolutePath()))){
                InputStream in = new FileInputStream(outputFile);
                OutputStream out = new FileOutputStream(matrix_file);
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                // Checks that the target exists after the copy. If not, cleans up the same way as
                // a cancel and throws.
                if(!new File(matrix_file).exists()){
                    logger.error("Cannot copy output file to directory '" + newDirectory + "'");
                    bis.close();
                    MAEFileUtils.clearReaders(allTempReaders);
                    closeAllViewStreams();
                    if(DraralinUIPlugin.deleteTempFiles()){
                        MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName,"."),m_tempDir);
                        MAEFileUtils.clearFiles(allTempFiles);
                    }
                    setStatus(Status.ERROR);
                    beforeCanceledException();
                    throw new Exception("Cannot copy output file to directory '" + newDirectory + "'");
                }
            }else{
                m_inTemp = true;
            }
        }

        byte[] data = null;
        boolean continueToNextRow = true;
        boolean anyOutput = false;
        rowID = 0;
        colID = 0;

        RowIterator rowIterator = null;
        // Keys already used in this run, so each new key is unique.
        HashSet<String> allRowKeys = new HashSet<String>();

        if(inData.length>0){
            rowIterator=inData[0].iterator();
        }

        // The body runs once, because continueToNextRow is set to false at its end. The result is
        // at most one output row.
        while(continueToNextRow){
            hasErrorsForLine[0]=false;

            DataRow dataRowForKey=null;

            if(rowIterator != null && rowIterator.hasNext()){
                dataRowForKey=rowIterator.next();
            }

            RowKey rk = null;

            rk = new RowKey("Row" + rowID);            
            // Starts at "Row" plus rowID and counts up until the key is unused, for example "Row0"
            // if it is free.
            while (allRowKeys.contains(rk.toString())){
                rowID++;            
                rk = new RowKey("Row" + rowID);
            }               
            allRowKeys.add(rk.toString());

            Vector allDataCells=new Vector();

            if(!saveToFile){
                // If nothing is available on the first check, no row is added and the run ends
                // with the "Output files not found." error.
                if(bis.available()>0){
                    int lengthOfData=0;
                    int available=0;
                    // Fills the array by repeatedly reading as many bytes as available() reports,
                    // adding each count to lengthOfData. The log line compares that total with
                    // fileLength.
                    data=new byte[fileLength];

                    while((available = bis.available()) > 0){
                        bis.read(data,lengthOfData,available);
                        lengthOfData+=available;
                    }
                    logger.info("lengthOfData_0_1=" + lengthOfData + " fileLength_0_1=" + fileLength);
                }else{
                    continueToNextRow=false;
                }
            }

            DataColumnSpec dcs=null;

            // The cell is built from the file bytes or from matrix_file, depending on the
            // save-to-file choice made above.
            if(!saveToFile){
                allDataCells.add(new CanvasMatrixCell(data));
            }else{
                allDataCells.add(new CanvasMatrixCell(matrix_file));
            }

            boolean isCan=false;

            try{
                // Checks for cancel before the row is added. If canceled, closes the stream and
                // cleans up before throwing.
                exec.checkCanceled();
            }catch(CanceledExecutionException cee){
                isCan=true;
            }

            if(isCan){
                bis.close();
                releaseTempResources(allTempReaders,allTempFiles);
                setStatus(Status.CANCELLED);
                beforeCanceledException();
                throw new Exception("Canceled");
            }

            if(continueToNextRow){
                anyOutput=true;

                // Copies the collected cells, in order, into the array that DefaultRow needs.
                DataCell[] cells=new DataCell[allDataCells.size()];
                int cellIndex=0;
                Enumeration en=allDataCells.elements();
                while(en.hasMoreElements()){
                    cells[cellIndex]=(DataCell)en.nextElement();
                    cellIndex++;
                }
                DataRow row = new DefaultRow(rk,cells);
                bdc[0].addRowToTable(row);
                rowID++;

                // hasErrorsForLine is reset at the top of each row and never set in this loop, so
                // a written row clears hasAllErrors.
                if(hasErrorsForLine[0]) hasErrors[0]=true;
                if(hasAllErrors[0]&&!hasErrorsForLine[0]){
                    hasAllErrors[0]=false;
                }
            }
            continueToNextRow = false;
        }
        bis.close();
        // No row means the .mat file gave no data, so this exits with an error after waiting for
        // the watcher.
        if(!anyOutput){
            setStatus(Status.ERROR);
            if(m_thread[0]!=null&&m_thread[0].isAlive()){
                m_thread[0].join();
            }
            logViews();
            releaseTempResources(allTempReaders,allTempFiles);
            throw new Exception("Output files not found.");
        }

        logger.info("Finished preparing output: time " + ((System.currentTimeMillis()-prevTimeOutput)/1000.0) + " seconds");

        // Resets flow variables with the same prefix that was used when parsing the command.
        resetFlowVariables("GeneratePWMatrix");

        MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);

        MAEFileUtils.clearReaders(allTempReaders);

        closeAllViewStreams();

        // Reads the "delete.temp" preference directly, while the error paths ask
        // DraralinUIPlugin.deleteTempFiles().
        if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '"
                    + MAEFileUtils.substringUntilLast(m_fn_columnName,".")
                    + "'");

            // The cell refers to a .mat file in m_tempDir, so only files whose names start with
            // the stem (ignoring case) and do not end in ".mat" are deleted. Matching directories
            // are deleted recursively. For example, the stem's ".fp" input goes and its ".mat"
            // stays.
            if(m_inTemp) {
                // the matrix file stays in the temp directory, so keep the .mat files
                File dir = m_tempDir;

                String[] fileNameList = dir.list();
                String startWith = MAEFileUtils.substringUntilLast(m_fn_columnName,".");
                for(int idx=0;idx<fileNameList.length;idx++) {

                    if(fileNameList[idx].toLowerCase().startsWith(startWith.toLowerCase())) {
                        File tmpF = new File(dir.toString() + MAEFileUtils.separator + fileNameList[idx]);
                        if(tmpF.isDirectory()) {
                            logger.debug("deleting temporary directory '" + dir.toString() + MAEFileUtils.separator + fileNameList[idx] + "'");
                            SchrodFileUtils.deleteDirectory(tmpF,true);
                        }else if(!tmpF.getName().endsWith(".mat")) {
                            logger.debug("deleting temporary file '" + dir.toString() + MAEFileUtils.separator + fileNameList[idx] + "'");
                            tmpF.delete();
                        }
                    }
                }

            }else {
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName,"."),m_tempDir);
            }
            // Deletes the tracked input files on both branches.
            MAEFileUtils.clearFiles(allTempFiles);
        }

        setStatus(Status.FINISHED);

        exec.setProgress(1.0,"Finished");
        // Cleared so m_exec does not keep this run's context after execute returns.
        m_exec=null;

        return outputBT;

    }

    /**
     * Shared cleanup for the error exits. Readers and view streams are always closed; files are
     * only deleted when the plugin's deleteTempFiles setting is on.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders,Vector<File> allTempFiles){
        MAEFileUtils.clearReaders(allTempReaders);

        closeAllViewStreams();

        if(DraralinUIPlugin.deleteTempFiles()){
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName,"."),m_tempDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
    }

    /**
     * Nothing is held between runs that needs clearing, because execute rebuilds its state each
     * time.
     */
    protected void reset(){}

    /**
     * Normalizes the host, settles which column to use, and fails with the joined messages unless
     * that column accepts FingerPrintValue. Returns one spec with a single CanvasMatrix column.
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException
    {
        m_hostname=MAEFileUtils.checkFromHostString(m_hostname,logger,false);

        final Vector<String> invalidSettingsStrings = new Vector<String>();

        // A saved column name that is absent from the new spec is dropped, so the automatic pick
        // below can replace it.
        if(inSpecs != null && inSpecs[0] != null && m_columnName != null && inSpecs[0].getColumnSpec(m_columnName) == null){
            m_columnName = null;
        }

        if(m_columnName==null || m_columnName.trim().length()==0){
            // Picks the first fingerprint-compatible column, for example column 2 if columns 0 and
            // 1 are not compatible. If none is found, the name stays empty and the check below
            // fails.
            for(int i=0;i<inSpecs[0].getNumColumns();i++){
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if(dt.isCompatible(FingerPrintValue.class)){
                    m_columnName = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // This check also runs when the name came from settings, so a column of any other type is
        // rejected.
        if(m_columnName==null || m_columnName.trim().length()==0
                ||inSpecs==null||inSpecs[0]==null||inSpecs[0].getColumnSpec(m_columnName)==null
                ||!(inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(FingerPrintValue.class)))
            invalidSettingsStrings.add("Input needs to be correct type FingerPrintValue,");

        final Vector[] dataColumnSpecCreators=new Vector[NUM_OUTPORTS];
        for(int i=0;i<NUM_OUTPORTS;i++)
            dataColumnSpecCreators[i]=new Vector();
            DataColumnSpecCreator dcsc=null;

            // Both branches add the same CanvasMatrix column, so the spec does not depend on the
            // input.
            if(inSpecs.length==0){
                dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CanvasMatrix",DataType.getType(CanvasMatrixCell.class)));
            }else{

                dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CanvasMatrix",DataType.getType(CanvasMatrixCell.class)));
            }

            if(!invalidSettingsStrings.isEmpty()){
                // Joins the messages with " and ", with none after the last one. A single problem
                // gives its message unchanged.
                String invString="";
                final Enumeration en = invalidSettingsStrings.elements();
                while(en.hasMoreElements()){
                    final String iS=(String)en.nextElement();
                    if(en.hasMoreElements()){
                        invString+=iS;
                        invString+=" and ";
                    }else{
                        invString+=iS;
                    }
                }

                throw new InvalidSettingsException(invString);
            }

            // build the output table specs from the column spec creators
            final DataTableSpec[] dts=new DataTableSpec[NUM_OUTPORTS];
            // Builds each port's table spec from its creators in the order they were added. A port
            // with no creators is left null.
            for(int i=0;i<NUM_OUTPORTS;i++){
                if(dataColumnSpecCreators[i].size()>0){
                    final DataColumnSpec[] allDataColumnSpecsForTable=new DataColumnSpec[dataColumnSpecCreators[i].size()];

                    int j=0;
                    final Enumeration en = dataColumnSpecCreators[i].elements();
                    while(en.hasMoreElements()){
                        dcsc=(DataColumnSpecCreator)en.nextElement();
                        allDataColumnSpecsForTable[j]=dcsc.createSpec();
                        j++;
                    }

                    dts[i]=new DataTableSpec(allDataColumnSpecsForTable);

                }
            }
            return dts;
    }

    /**
     * Stores every field under its key, plus the plugin bundle version, so the load and validate
     * methods can compare versions.
     */
    protected void saveSettingsTo(final NodeSettingsWO settings){
        settings.addString("column_name",m_columnName);
        settings.addString(CFG_METRIC_TYPE,m_metricType);
        settings.addString(CFG_BLOCK_SIZE,m_blockSize);
        settings.addBoolean(CFG_FORCE_BINARY,m_forceBinary);
        settings.addString(CFG_TVERSKY_ALPHA,m_tverskyAlpha);
        settings.addString(CFG_TVERSKY_BETA,m_tverskyBeta);
        settings.addBoolean(CFG_FLATTEN,m_flatten);
        settings.addString(CFG_GAUSSIAN_PARAMETER,m_gaussianParameter);
        settings.addBoolean(CFG_SAVE_TO_FILE,m_saveToFile);
        settings.addString(CFG_NEW_DIRECTORY,m_newDirectory);
        settings.addString("hostname",m_hostname);

        settings.addString("draralin_plugin_version",DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * Only metric_type is required, and its absence throws. Each other key keeps the field's
     * current value when missing.
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException{

        String loadedVersionString = "";
        // The version only feeds log messages. A missing key is treated as an empty string.
        try{
            loadedVersionString=settings.getString("draralin_plugin_version");
        }catch(Exception e){
            loadedVersionString="";
        }
        try{
            String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if(loadedVersionString==null||loadedVersionString.toString().trim().length()==0){
                logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString+ "'");
            }else if(!(currentVersionString.equals(loadedVersionString))){
                logger.info("Loading node created in previous version='" + loadedVersionString+ "' current version='" + currentVersionString+ "'");
            }
        }catch(Exception e){}

        try{
            // Any exception is ignored, so a missing column name keeps the current m_columnName.
            m_columnName=settings.getString("column_name");
        }catch(Exception e){}
        m_metricType=settings.getString(CFG_METRIC_TYPE);
        try{
            m_blockSize=settings.getString(CFG_BLOCK_SIZE);
        }catch(InvalidSettingsException e){
        }
        try{
            m_forceBinary=settings.getBoolean(CFG_FORCE_BINARY);
        }catch(InvalidSettingsException e){
        }
        try{
            m_tverskyAlpha=settings.getString(CFG_TVERSKY_ALPHA);
        }catch(InvalidSettingsException e){
        }
        try{
            m_tverskyBeta=settings.getString(CFG_TVERSKY_BETA);
        }catch(InvalidSettingsException e){
        }
        try{
            m_flatten=settings.getBoolean(CFG_FLATTEN);
        }catch(InvalidSettingsException e){
        }
        try{
            m_gaussianParameter=settings.getString(CFG_GAUSSIAN_PARAMETER);
        }catch(InvalidSettingsException e){
        }
        try{
            m_saveToFile=settings.getBoolean(CFG_SAVE_TO_FILE);
        }catch(InvalidSettingsException e){
        }
        try{
            m_newDirectory=settings.getString(CFG_NEW_DIRECTORY);
        }catch(InvalidSettingsException e){
        }
        try{
            // The host is normalized as it is in configure. Any failure is only logged as a
            // warning, leaving m_hostname as assigned before the failure.
            m_hostname=settings.getString("hostname");
            m_hostname=MAEFileUtils.checkFromHostString(m_hostname,logger,false);
        }catch(Exception hex){
            logger.warn(hex.getMessage());
        }
    }

    /**
     * Only the metric_type read can throw here. The other keys are read and their absence is
     * ignored, matching what loadValidatedSettingsFrom accepts.
     */
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException{

        String loadedVersionString = "";
        try{
            loadedVersionString=settings.getString("draralin_plugin_version");
        }catch(Exception e){
            loadedVersionString="";
        }
        try{
            String currentVersionString=DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if(loadedVersionString==null||loadedVersionString.toString().trim().length()==0){
                logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString+ "'");
            }else if(!(currentVersionString.equals(loadedVersionString))){
                logger.info("Validating node that was created in previous version='" + loadedVersionString+ "' current version='" + currentVersionString+ "'");
            }
        }catch(Exception e){}

        {
            try{
                settings.getString("column_name");
            }catch(Exception e){
            }
            settings.getString(CFG_METRIC_TYPE);

            try{
                settings.getString(CFG_BLOCK_SIZE);
            }catch(InvalidSettingsException e){
            }

            try{
                settings.getBoolean(CFG_FORCE_BINARY);
            }catch(InvalidSettingsException e){
            }

            try{
                settings.getString(CFG_TVERSKY_ALPHA);
            }catch(InvalidSettingsException e){
            }

            try{
                settings.getString(CFG_TVERSKY_BETA);
            }catch(InvalidSettingsException e){
            }

            try{
                settings.getBoolean(CFG_FLATTEN);
            }catch(InvalidSettingsException e){
            }

            try{
                settings.getString(CFG_GAUSSIAN_PARAMETER);
            }catch(InvalidSettingsException e){
            }

            try{
                settings.getBoolean(CFG_SAVE_TO_FILE);
            }catch(InvalidSettingsException e){
            }

            try{
                settings.getString(CFG_NEW_DIRECTORY);
            }catch(InvalidSettingsException e){
            }
        }
    }
}
