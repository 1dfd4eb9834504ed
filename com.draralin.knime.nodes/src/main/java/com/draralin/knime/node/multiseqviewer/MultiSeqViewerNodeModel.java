/*
 * Runs an external multiple-sequence viewer script on one input column of a KNIME table and turns
 * the files the script writes into an output column. configure checks the chosen column against
 * the allowed input types and builds the single output spec. execute writes the column, whole or
 * one row at a time, to temp files, expands flow variables into a command file and queues one
 * backend command per job. Alignment and Sequence input is converted to FASTA first, and Alignment
 * or Sequence output is converted back from FASTA afterwards, using converter command lists whose
 * positions match the backend list. A worker thread runs these commands in order while a second
 * thread watches it, and execute joins both before reading the output files into the table.
 */
package com.draralin.knime.node.multiseqviewer;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * Node model of the "MultiSeqViewer" node.
 */
public class MultiSeqViewerNodeModel extends SchroNodeModel {
    
    /**
     * Set to this in the constructor so the anonymous Thread in execute can pass the node model to
     * ViewData, where a bare this would mean the thread.
     */
    MultiSeqViewerNodeModel thisObj = null;
    static String nodeName = "MultiSeqViewer";
	/**
	 * Passed to validateSpecs in configure, which checks the chosen input column against these
	 * type names.
	 */
	static String[] m_allowedInputTypes = { "Maestro",
	                            "Alignment",
	                            "Sequence",
	                            "Pdb",
	                            "Text",
	                            "String"  };
	static String[] m_allowedOutputTypes = {
	                            "Alignment",
	                            "Sequence",
	                            "Text",  };

	/**
	 * Added to a seqconvert command only when the input or output type is Alignment; Sequence
	 * passes an empty string in its place.
	 */
	private final static String ALIGN_OPTION = "-ali";
	
	static String CFG_COLUMN_NAME = "column_name";
	String m_columnName = "" ;
	/**
	 * Set in configure from the column name; a name not found in the spec gives -1, which falls
	 * back to 0.
	 */
	int m_columnIndex = 0;
	String m_outputColumnStruct = "Output only";
	String m_outputType = "Text";
	boolean m_useOutputColumnName = true;
	String m_outputColumnName = "Fasta";
	static String CFG_FOR_EACH_ROW = "for_each_row";
	boolean m_forEachRow = false;
	static String CFG_CMD_LINE = "cmd_line";
	public String m_cmdLine = "";

	int m_numInports = 1;
	int m_numOutports = 1;


	/**
	 * Every backend command line starts with this prefix, followed by -i input, -c command file
	 * and -k output paths.
	 */
	String m_backend = MAEFileUtils.DRARALIN_RUN + " multiseqviewer.py";

	/**
	 * One-element array so execute can reassign the watcher thread and still hand the same slot to
	 * NodeUtils.prepareOutput.
	 */
	Thread[] m_thread = new Thread[1];


    /**
     * Constructor for the node model.
     * 
     * @param numViews number of views of the node
     */
    protected MultiSeqViewerNodeModel(int numViews) {
        // One input port and one output port, matching m_numInports and m_numOutports.
        super(1, 1, numViews);  // 1 in, 1 out

        m_thread[0] = null;
        thisObj = this;
        logger = NodeLogger.getLogger(MultiSeqViewerNodeModel.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // Temp dir, views and job name are prepared before any input is written, so every file of
        // one run shares the same job name prefix.
        checkDraralin();
        
		File tmpDirFile = getTempDir();

		clearAllViews();
		allJobIdsToWaitFor.removeAllElements();
		
		Vector<File> allTempFiles = new Vector<File>();
		Vector<Reader> allTempReaders = new Vector<Reader>();
		
		String jobname = getJobName("multiseqviewer_");

        // The input type comes from the configured column name, so configure must have run first
        // or the column lookup may fail.
        TypeObject inTypeObj = TypeObject.get(inData[0].getDataTableSpec().getColumnSpec(m_columnName).getType());
		NodeUtils.TypeEnum inTypeEnum = inTypeObj.getTypeEnum();
		String inExt = inTypeObj.getExt();
		// Plain text input is written with a .fasta extension, so the backend receives a
		// FASTA-named file.
		if (inExt.equals(".txt")  ||  inExt.equals(".dat")) { // unstructured text strings assumed to be fasta sequence
		    inExt = ".fasta";
		}

		
		String[][] outputFileNames = null;
		String[][][] outputFileNamesARR = null;

		// The row count is cast to int; it sizes the per-row array of output file names, one entry
		// per row.
		int rowCount = (int) inData[0].size();
		if (m_forEachRow) {
	        outputFileNamesARR = new String[m_numOutports][][];
			outputFileNamesARR[0] = new String[rowCount][] ;
			for (int row = 0 ; row < rowCount ; ++row) {
				outputFileNamesARR[0][row] = new String[1] ;  // one outport
			}
		}
		else {
			// In single-run mode only slot [0][0] is filled, with the one output file name.
			outputFileNames = new String[m_numOutports][1];  // append only to first in=outport
		}
		
		String outExt = TypeObject.get(m_outputType).getExt();

		// expand any flow variables
		String cmdlineExpanded = m_cmdLine;
		String flowVariablePrefix = "MultiSeq";
		// Each flow variable replaces %name% in the command line, where name drops a leading
		// "MultiSeq|" prefix; for example "MultiSeq|gap" with integer value 10 turns "%gap%" into
		// "10". Variables without the prefix are matched by their full name.
		Map<String, FlowVariable> flow_variable_map = this.getAvailableFlowVariables();
		FlowVariable fv = null;
		for (Iterator i = flow_variable_map.values().iterator(); i.hasNext(); ) {
			fv = (FlowVariable)i.next();
			String option_value = ""; // "" empty
			String flow_var_name = fv.getName();
			switch (fv.getType()) {
			
				case DOUBLE:
					option_value = Double.toString(fv.getDoubleValue());
					break;
				case INTEGER:
					option_value = Integer.toString(fv.getIntValue());
					break;
				case STRING:
					option_value = fv.getStringValue().trim();
					break;
				// An unsupported type still reaches the replacement below with option_value left
				// empty, so its placeholder is removed.
				default:
					logger.warn("Unknown variable type: " + fv.getType());
					break;
			}
			String tmp_var_name = flow_var_name.replaceFirst("^" + flowVariablePrefix + "\\|", "");
			// Pattern.quote and Matcher.quoteReplacement make both the placeholder and the value
			// literal, so characters such as $ or \ in a value are copied as they are.
			cmdlineExpanded = cmdlineExpanded.replaceAll(Pattern.quote("%"+tmp_var_name+"%"), Matcher.quoteReplacement(option_value));

		}
		// option file
		File cmdFile = new File(tmpDirFile, jobname + ".cmd");
		// The expanded command line goes to a file passed with -c rather than onto the command
		// line itself.
		allTempFiles.add(cmdFile);
		FileWriter cmdFW = new FileWriter(cmdFile);
		cmdFW.write(cmdlineExpanded);
		cmdFW.close();
		
		final ArrayList<String> cmdlines = new ArrayList<String>();
		final ArrayList<String> inConvCmdlines = new ArrayList<String>();  // conversion commands (if needed) for input
		final ArrayList<String> outConvCmdlines = new ArrayList<String>();  // conversion commands (if needed) for output
		File tmpInFile = null;  // if conversion needed
		File tmpOutputFile = null;  // if conversion needed
		
		// Per-row mode: row 3, for example, writes jobname_3 plus the input extension, reads back
		// jobname_out_3 plus the output extension, and stores that name at
		// outputFileNamesARR[0][2][0], since rowNum starts at 1.
		if (m_forEachRow) {
		
            // write input files
            int rowNum = 1;
            int moleculeNameIndex = -1;
            File inputFile;
            DataCell cell;
            
            for(RowIterator ri = inData[0].iterator(); ri.hasNext();) {
                DataRow dr = ri.next();
                cell = dr.getCell(m_columnIndex);
                inputFile = new File(tmpDirFile, jobname + "_" + rowNum + inExt);
                allTempFiles.add(inputFile);
                MAEFileUtils.writeInputFileForCell(inputFile,inTypeEnum,cell,moleculeNameIndex,rowNum,dr);
    
        		// Returns either the input file itself or a FASTA copy path; in the second case a
        		// converter command is appended, keeping inConvCmdlines aligned with cmdlines by
        		// index.
        		tmpInFile = generateInConverterCommand(inputFile, inTypeEnum, tmpDirFile, allTempFiles, inConvCmdlines);
    
                File outputFile = new File(tmpDirFile, jobname + "_out_" + rowNum + outExt);
                allTempFiles.add(outputFile);
                outputFileNamesARR[0][rowNum-1][0] = outputFile.getName();
        
        		// The backend writes to the returned path; when a conversion is queued this is a
        		// FASTA file and outputFile is produced later by seqconvert.
        		tmpOutputFile = generateOutConverterCommand(outputFile, tmpDirFile, allTempFiles, outConvCmdlines);
        		
    	        cmdlines.add(String.format(
    	            "%s -i %s -c %s -k %s", 
    	            m_backend, 
    	            tmpInFile.getAbsolutePath(), 
    	            cmdFile.getAbsolutePath(), 
    	            tmpOutputFile.getAbsolutePath()));    
                rowNum++;

    		}
		}
		else {  // execute only once using all input data
			
	        File inputFile = new File(tmpDirFile, jobname + inExt);
	        allTempFiles.add(inputFile);
	        // Single-run mode writes the whole column into one input file and queues exactly one
	        // backend command.
	        MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData[0], m_columnIndex, inTypeEnum, null, false, exec, null, m_columnName);

    		tmpInFile = generateInConverterCommand(inputFile, inTypeEnum, tmpDirFile, allTempFiles, inConvCmdlines);
	        
	        File outputFile = new File(tmpDirFile, jobname + "_out" + outExt);
	        allTempFiles.add(outputFile);
	        // The recorded name is the final output file, not the FASTA intermediate, so
	        // prepareOutput reads the converted result.
	        outputFileNames[0][0] = outputFile.getName();
        
    		tmpOutputFile = generateOutConverterCommand(outputFile, tmpDirFile, allTempFiles, outConvCmdlines);

	        cmdlines.add(String.format(
	            "%s -i %s -c %s -k %s", 
	            m_backend, 
	            tmpInFile.getAbsolutePath(), 
	            cmdFile.getAbsolutePath(), 
	            tmpOutputFile.getAbsolutePath()));    
		

		}


        m_exec = exec;

        // One flag for the single view tab; filled later by prepareOutput.
        final boolean[] hasErrorsForLine = new boolean[1];  // 1 per view/command tab
        for (int i = 0; i < 1; i++) {
            hasErrorsForLine[i] = false;
        }

        // Runs each queued command in turn, waiting for every process before starting the next, so
        // a row's input conversion, backend run and output conversion happen strictly in that
        // order.
        final Thread execThread = new Thread() {

            @Override
            public void run() {
            try
            {
                Process proc = null;
                int index = 0;
                String[] execArr = null;
                String command = null;
                ViewData vData = null;
        
                for (Iterator it = cmdlines.iterator(); it.hasNext(); ) {
                    command = (String)it.next();

            		
            		// Uses the same type test as generateInConverterCommand, which is what
            		// guarantees an entry exists at this index.
            		if (inTypeEnum.equals(NodeUtils.TypeEnum.ALIGNMENT)  ||  inTypeEnum.equals(NodeUtils.TypeEnum.SEQUENCE)) {
	            		// convert input type to fasta if needed
            			execArr = new String[] { inConvCmdlines.get(index) } ;
	            		proc = MAEFileUtils.exec(execArr, null, tmpDirFile);
	                    vData = new ViewData(thisObj, m_viewSource.STDOUTERR, m_viewDest.CONSOLE, proc, 0);
	                    m_views.add(vData);
	                    m_allProcs.add(proc);
	                    proc.waitFor();
            		}
                    execArr=new String[] { command };
        
                    proc = MAEFileUtils.exec(execArr, null, tmpDirFile);
        
                    // Converter processes report to CONSOLE, while the backend run is shown in
                    // NODEVIEW.
                    vData = new ViewData(thisObj, m_viewSource.STDOUTERR, m_viewDest.NODEVIEW, proc, 0);
                    m_views.add(vData);
                    m_allProcs.add(proc);
        
                    proc.waitFor();
                    // Same test as generateOutConverterCommand, so outConvCmdlines holds one entry
                    // per command here.
                    if (m_outputType.equals("Alignment")  ||  m_outputType.equals("Sequence")) {
                		// convert fasta output back to desired output type (utilize same column name as input)
                		execArr = new String[] { outConvCmdlines.get(index) } ;
                		proc = MAEFileUtils.exec(execArr, null, tmpDirFile);
                        vData = new ViewData(thisObj, m_viewSource.STDOUTERR, m_viewDest.CONSOLE, proc, 0);
                        m_views.add(vData);
                        m_allProcs.add(proc);
                        proc.waitFor();
                	}
                    index++;
                    // Cancellation is checked only after a whole command group finishes, so a
                    // running process is not stopped from this loop.
                    if (m_isCanceled) {
                        return;
                    }
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            }
        }; // thread

        // Status flags are set and views notified before the worker starts, so views show Running
        // from the first output.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);

        execThread.start();

        m_stopThread[0] = false;
        // The watcher thread is started after the worker and is given it to wait on.
        m_thread[0] = new Thread() {
            @Override
            public void run() {
                waitForExecThreadAndUpdateViews(execThread,tmpDirFile);
            }
        };
        m_thread[0].start();

        try {
            // The worker is joined first and then the watcher, so no thread still writes to the
            // views when output is read.
            execThread.join();
        } catch (Throwable th) {
        }

        if (m_thread[0] != null) {
            m_thread[0].join();
        }
        m_thread[0] = null;

        checkAndUpdateViews();

        // A cancel seen by the worker ends execute here, before any output table is built; temp
        // files are removed only when the plugin setting allows it.
        if (m_isCanceled) {
            MAEFileUtils.clearReaders(allTempReaders);
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles()) {
                MAEFileUtils.clearFiles(allTempFiles);
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }

        // modify output spec only (modifying input spec column copies and preserves content)
        Vector[] output_columns = new Vector[m_numOutports];
        Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
        
        // An empty output column name is replaced by the type's default and stored in the field,
        // so later saves keep the default.
        if (m_outputColumnName.isEmpty()) {
        	m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
        }
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);

		// Carries the input column index so an output column with the same name can replace that
		// input column.
		col.replace_input_col = m_columnIndex;  // replace input column if same name
        column_Vect.add(col);
        output_columns[0] = column_Vect;
		String[] outColStruct = new String[] { m_outputColumnStruct } ;
		
		boolean[] redoDataTableSpec = new boolean[ m_numOutports ];

		BufferedDataTable[] outputBT = new BufferedDataTable[ m_numOutports ];

        // Init vector of containers of DataColumnSpecCreators
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];
        for(int slot = 0; slot < m_numOutports; ++slot)
        {
            dataColumnSpecCreators[slot] = new Vector<DataColumnSpecCreator>();
        }

        NodeUtils.createDataTableSpec(inData, m_numOutports, output_columns, outColStruct, dataColumnSpecCreators,
                redoDataTableSpec);

        BufferedDataContainer bdc[] = new BufferedDataContainer[m_numOutports];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];

        // Creates one data container per output port from the spec creators built above.
        MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);

		String[] viewText = new String[] { "" };
		boolean[] viewShouldLogOnError = new boolean[1];  // one tab
		
		logger.info("Preparing output");
		try {
			for (int outSlot = 0 ; outSlot < m_numOutports ; ++outSlot) {
				NodeUtils.prepareOutput(inData,allColumnSpecs, dataColumnSpecCreators, redoDataTableSpec,
								m_forEachRow, outSlot, 
								output_columns, outColStruct, outputFileNames, outputFileNamesARR,
								tmpDirFile, allTempReaders, allTempFiles,
								m_thread, exec, null, logger, 
								viewShouldLogOnError, viewText,
								hasErrorsForLine, bdc);

			}
		}
		catch(OutOfMemoryError omex)
		{
			// Each catch clears readers and view streams and deletes temp files if allowed, then
			// rethrows, so no error path leaves open readers behind.
			String errmsg = "OutOfMemoryError: Message='"+omex.getMessage()+"'";
			logger.error(errmsg);
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			logViews();
			beforeCanceledException();
			throw omex;
		}
		catch(CanceledExecutionException ceex)
		{
			String errmsg = "CanceledExecutionException: Message='"+ceex.getMessage()+"'";
			logger.error(errmsg);
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			// A cancel during output preparation sets the same flags as a cancel during the run
			// and is rethrown as a plain "Canceled" Exception.
			m_isRunning = false;
			m_status = "Canceled";
			m_isCanceled = true;
			notifyViews(this);
			logViews();
			beforeCanceledException();
			throw new Exception("Canceled");
		}
		catch(Exception ex)
		{
			String errmsg = "Exception: Message='"+ex.getMessage()+"'";
			logger.error(errmsg);
			MAEFileUtils.clearReaders(allTempReaders);
			closeAllViewStreams();
			if (DraralinUIPlugin.deleteTempFiles()) {
				MAEFileUtils.clearFiles(allTempFiles);
			}
			setStatus(Status.ERROR);
			logViews();
			beforeCanceledException();
			throw ex;
		}
		
		// Reset only after output is prepared, with the same prefix used to strip variable names
		// above.
		resetFlowVariables(flowVariablePrefix);
		
		// close output containers and get output tables
		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

		// Readers are cleared after the output tables are built from the containers.
		MAEFileUtils.clearReaders(allTempReaders);
		closeAllViewStreams();

        if (DraralinUIPlugin.deleteTempFiles()) {
            MAEFileUtils.clearFiles(allTempFiles);
        }

        // Finished status is set last, after temp files are handled, and m_exec is then cleared.
        exec.setProgress(1.0, "Finished");
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);

        m_exec = null;
        return outputBT;


    }
    
    /**
     * For Alignment or Sequence input, returns basename.fasta in the temp dir and appends a
     * seqconvert command from the native file to it; for other types returns inputFile and appends
     * nothing. The temp FASTA is registered for cleanup.
     */
    private File generateInConverterCommand(File inputFile, NodeUtils.TypeEnum inTypeEnum, File tmpDirFile, Vector<File> allTempFiles, ArrayList<String> inConvCmdlines) {
		
		String inAlignOpt = null;  // if needed - activate "from alignment" or suppress "from alignment" option
		File tmpInFile = null;     // if needed - temp input file
		
		if (inTypeEnum.equals(NodeUtils.TypeEnum.ALIGNMENT)  ||  inTypeEnum.equals(NodeUtils.TypeEnum.SEQUENCE)) {

			// convert to FASTA for align or sequence input type
			inAlignOpt = inTypeEnum.equals(NodeUtils.TypeEnum.ALIGNMENT) ? ALIGN_OPTION : "";
			tmpInFile = inputFile;  // start with align or seq temp file
			
			tmpInFile = new File(tmpDirFile, MAEFileUtils.getBasename(inputFile) + ".fasta");
			allTempFiles.add(tmpInFile);
			// Command shape: utilities path, seqconvert, optional -ali, -inative source, -ofasta
			// target.
			inConvCmdlines.add(String.format("%sseqconvert %s -inative %s -ofasta %s", MAEFileUtils.DRARALIN_UTILITIES, inAlignOpt, inputFile.getAbsolutePath(), tmpInFile.getAbsolutePath()));
		
		}
		else {
			
			tmpInFile = inputFile;  // no conversion needed
			
		}
		
		return tmpInFile;
	}
	
	/**
	 * Mirror of the input converter: for Alignment or Sequence output, the backend writes
	 * basename.fasta and a queued seqconvert turns it into outputFile; otherwise the backend
	 * writes outputFile directly.
	 */
	private File generateOutConverterCommand(File outputFile, File tmpDirFile, Vector<File> allTempFiles, ArrayList<String> outConvCmdlines) {
		
		String outAlignOpt = null;  // if needed - activate "to alignment" or suppress "to alignment" option
		File tmpOutputFile = null;  // if needed - temp output file
		
		if (m_outputType.equals("Alignment")  ||  m_outputType.equals("Sequence")) {
			
			// convert FASTA to desired output type
			outAlignOpt = m_outputType.equals("Alignment") ? ALIGN_OPTION : "";
			tmpOutputFile = outputFile;  // start with output file
			
			tmpOutputFile = new File(tmpDirFile, MAEFileUtils.getBasename(outputFile) + ".fasta");
			allTempFiles.add(tmpOutputFile);
			// Input and output here are the reverse of the input converter: -ifasta reads the
			// intermediate and -onative writes the final file.
			outConvCmdlines.add(String.format("%sseqconvert %s -ifasta %s -onative %s", MAEFileUtils.DRARALIN_UTILITIES, outAlignOpt, tmpOutputFile.getAbsolutePath(), outputFile.getAbsolutePath()));
			
		}
		else {
			
			tmpOutputFile = outputFile;  // no conversion needed
			
		}
		
		return tmpOutputFile;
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
    	
        // Check input column against the allowed input types

        int inport = 0;
        int outport = 0;
        
        // validateSpecs returns the column name to use, checked against m_allowedInputTypes.
        m_columnName = validateSpecs(inSpecs[inport], m_columnName, m_allowedInputTypes);

        // A missing command line only warns, so configure still succeeds and returns a spec.
        if (  m_cmdLine == null  ||  m_cmdLine.trim().length() <= 0 ) {
            setWarningMessage("Need to set command line");
        }

        m_columnIndex = inSpecs[inport].findColumnIndex(thisObj.m_columnName);
        if (m_columnIndex < 0) {
        	m_columnIndex = 0;
        }
        
        
        // modify output spec only (modifying input spec column copies and preserves content)
        Vector[] output_columns = new Vector[m_numOutports];
        Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
        
        // Same default-name rule as execute, so the configured spec and the executed table use the
        // same column name.
        if (m_outputColumnName.isEmpty()) {
        	m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
        }
        NodeUtils.Column col = new NodeUtils.Column(m_outputColumnName, m_outputType);

		col.replace_input_col = m_columnIndex;  // replace input column if same name
        column_Vect.add(col);
        output_columns[0] = column_Vect;
		String[] outColStruct = new String[] { m_outputColumnStruct } ;
		
		boolean[] redoDataTableSpec = new boolean[ m_numOutports ];

        // Init vector of containers of DataColumnSpecCreators
        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators = new Vector[m_numOutports];
        for(int i = 0; i < m_numOutports; ++i)
        {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }

        // The spec is built for output port 0 only; dts keeps one entry per outport.
        NodeUtils.createDataTableSpec(inSpecs[inport], outport, output_columns, outColStruct, dataColumnSpecCreators,
                redoDataTableSpec);


        // Init DataTableSpec array for outputs using above data table specs
        DataTableSpec[] dts = new DataTableSpec[m_numOutports];
        // Each collected creator becomes one column spec in order, so column order follows
        // dataColumnSpecCreators.
        DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
        DataColumnSpecCreator dcsc = null;
        int j = 0;
        for(Enumeration en = dataColumnSpecCreators[outport].elements(); en.hasMoreElements();)
        {
            dcsc = (DataColumnSpecCreator) en.nextElement();
            allDataColumnSpecsForTable[j] = dcsc.createSpec();
            j++;
        }
        dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
        
        return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        
    	// Keys written here must match those read in loadValidatedSettingsFrom; the literal keys
    	// appear only in these two methods.
    	settings.addString(CFG_COLUMN_NAME, this.m_columnName);
        settings.addString("output_column_struct", this.m_outputColumnStruct);
        settings.addString("output_type", this.m_outputType);
        settings.addBoolean("use_output_column_name", this.m_useOutputColumnName);
        settings.addString("output_column_name", this.m_outputColumnName);
        settings.addBoolean(CFG_FOR_EACH_ROW, this.m_forEachRow);
		settings.addString(CFG_CMD_LINE, m_cmdLine);
        
        // The plugin version is saved with the settings; loading passes the settings to
        // printPluginVersion.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        
        printPluginVersion(settings);

        // Each key is read on its own; if one is missing or unreadable, its field keeps the
        // current value and loading goes on with the next key.
        try { this.m_columnName = settings.getString(CFG_COLUMN_NAME); } catch (Exception iVE) {}
        try { this.m_outputColumnStruct = settings.getString("output_column_struct"); } catch (InvalidSettingsException iVE) {}
        
        try { this.m_outputType = settings.getString("output_type"); } catch (Exception iVE) {}

        try { this.m_useOutputColumnName = settings.getBoolean("use_output_column_name"); } catch (Exception iVE) {}
        try { this.m_outputColumnName = settings.getString("output_column_name"); } catch (Exception iVE) {}
        try { this.m_forEachRow = settings.getBoolean(CFG_FOR_EACH_ROW); } catch (InvalidSettingsException iVE) {}
        try { this.m_cmdLine = settings.getString(CFG_CMD_LINE); } catch (InvalidSettingsException iVE) {}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    }

}
