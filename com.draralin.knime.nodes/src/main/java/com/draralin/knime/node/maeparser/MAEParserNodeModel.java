/*
 * Runs an external property-listing backend on the structures in one input column and turns its
 * delimiter-separated output into up to three tables: structure properties, atom properties and
 * bond properties. configure only fixes the structure column. execute writes that column to a temp
 * file, starts the backend process on one thread while a second thread follows it for the console
 * views, and waits for both. It then reads each CSV header into column specs with
 * populateDataColumnSpecs and the remaining lines into containers with addRowsToDataContainer.
 * Settings flags decide how many ports get real tables and whether input columns are prepended;
 * ports left over receive empty tables.
 */
package com.draralin.knime.node.maeparser;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.knime.core.data.def.BooleanCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.ThreadUtils;

/**
 * This class is the model for the MAE Parser Node.
 * 
 */
public class MAEParserNodeModel extends SchroNodeModel
{
    /**
     * the node name used when parsing flow variables
     */
    final static  String nodeName = "MAEParserNodeModel";
    /**
     * Shared with the dialog and passed to prepareFileFromColumn and validateSpecs, so one list
     * governs which input column types are accepted.
     */
    public static String []  m_allowedInputTypes = new String[] {
			"Maestro", "Sdf", "Mol2"};
	 /**
	  * Set by configure and by loaded settings; m_columnIndex is that column's position in the
	  * input spec, used when stepping through input rows alongside structures.
	  */
	 String m_columnName = "";
	 int m_columnIndex = 0;
	 
    public static final String CFG_INCLUDE_INPUT = "include_input";
    boolean m_includeInput = false;
    
    static final String CFG_SHORT_OUTPUT_COLUMN_NAMES = "short_column_names";
    boolean m_shortColumnNames = true;
    
    public static final String CFG_CT_PROPS = "outputCT";
    boolean m_ctProps = false;
    
    public static final String CFG_CT_ATOM_PROPS = "outputCTandAtoms";
    /**
     * With these defaults (atoms on, bonds off), execute fills two ports and gives the bond port
     * an empty table.
     */
    boolean m_ctAtomProps = true;
    
    public static final String CFG_CT_ATOM_BOND_PROPS = "outputCTAll";
    boolean m_ctAtomBondProps = false;

    private static final int NUM_INPORTS = 1;
    /**
     * Three output ports are always declared; execute fills only as many as the radio flags
     * request.
     */
    private static final int NUM_OUTPORTS = 3;
    private static final int INPORT = 0;
    private static final int CT_PORT = 0;	
    private static final int ATOM_PORT = 1;
    private static final int BOND_PORT = 2;
    private static String JOBNAME_PREFIX = "proplister_";
    protected MAEParserNodeModel()
    {
        super(NUM_INPORTS, NUM_OUTPORTS); 
        m_thread[0] = null;
        logger = NodeLogger.getLogger(MAEParserNodeModel.class);
    }

    private static final String CT_ID_COLNAME_ORIG = "Structure";
	private static final String ATOM_ID_COLNAME_ORIG = "Atom";

    private static final String CT_ID_COLNAME = "ct-id";
    private static final String ATOM_ID_COLNAME = "atom-id";
    private static final String BOND_ID_COLNAME = "bond-id";   
    private static String backend = MAEFileUtils.DRARALIN_RUN + " proplister.py";
    /**
     * Field separator passed to the backend with -d. The pattern form escapes both characters
     * because split and replaceAll take a regular expression.
     */
    private static final String CSV_DELIMITER = "{]";
    private static final String CSV_DELIMITER_PATTERN = "\\{\\]";
    
    private static final String FLOWVAR_PREFIX = "Proplister";

     Thread[] m_thread = new Thread[1];

    /**
     * @see SchroNodeModel#execute(BufferedDataTable[], ExecutionContext)
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception
    {

        checkDraralin();
        File tmpDir =  getTempDir();

        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        String jobname = getJobName(JOBNAME_PREFIX); 
        Map<String,FlowVariable> flowVariableMap = getAvailableFlowVariables();

        // initial check of the input data
        DataTableSpec inspec = inData[INPORT].getDataTableSpec();
        @SuppressWarnings("unused")
		DataType coltype =
            inspec.getColumnSpec(m_columnName).getType();
        // write structures into file
        long startTime = System.currentTimeMillis();
        // Writes the chosen column's structures into a temp file for the backend. All three CSV
        // names are registered so cleanup removes them whether or not the backend produced them.
        File inFile = NodeUtils.prepareFileFromColumn(inData[0],
                jobname, m_columnName, m_allowedInputTypes, tmpDir, logger, true);
        logger.debug("Prepared input file. Time taken:" + getElapsedTime(startTime));
     
        File outFile = new File(tmpDir, jobname + ".csv");
        allTempFiles.add(inFile);
        allTempFiles.add(outFile);
        allTempFiles.add(new File(tmpDir, jobname + "_atoms.csv"));
        allTempFiles.add(new File(tmpDir, jobname + "_bonds.csv"));
             
        // backend
    	String[] command= new String[1];
		command[0] = backend;

        command[0] += " -a";
        // -atom_bond_props is added unless CT-only output was chosen.
        if (!m_ctProps) {
            command[0] += " -atom_bond_props";
        }
        command[0] += " -d " + CSV_DELIMITER + " -c -o " + outFile + " " + inFile;
        
        boolean[] optionsFromCol = new boolean[1];
        command[0] =  NodeUtils.parseCmdForFlowVariables(flowVariableMap, 
				null, null, -1, tmpDir, "", optionsFromCol, 
				command[0].trim(), FLOWVAR_PREFIX, 
				logger, nodeName, true, " ");
                  
        // run the backend
        final ThreadUtils.ThreadWithContext execThread = new ThreadUtils.ThreadWithContext() {
            @Override
            public void runWithContext() {
				try {
					
					// Starts the backend in the temp directory, registers its stdout/stderr for
					// console display, records the process in m_allProcs, then blocks until it
					// exits.
					Process proc = MAEFileUtils.exec(command, null, tmpDir);
					ViewData vData = new ViewData(MAEParserNodeModel.this,
							m_viewSource.STDOUTERR, m_viewDest.CONSOLE, proc,
							0);
					m_views.add(vData);
					m_allProcs.add(proc);


					proc.waitFor();

					if (m_isCanceled) {
						return;
					}
					
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					logger.warn(ie.getMessage());
				}

            }
        };
        
        setStatus(Status.RUNNING);

        execThread.start();
        m_stopThread[0] = false;
        // The second thread is handed execThread and runs waitForExecThreadAndUpdateViews. execute
        // joins the process thread first and then this one.
        m_thread[0] = new Thread()
        {
            @Override
            public void run()
            {
                waitForExecThreadAndUpdateViews(execThread, tmpDir);
            }
        };

        // run the thread
        m_thread[0].start();

        // wait for the thread to execute
        try { execThread.join(); } catch(Throwable t) {}

        // wait for the view update thread to finish
        if (m_thread[0] != null)
        {
            // m_thread[0] is checked for null before joining and cleared afterwards, so no
            // reference to a finished thread remains.
            m_thread[0].join();
        }
        m_thread[0] = null;
        
        checkAndUpdateViews();
        
        
        // On cancel, readers and view streams are released, and temp files too if
        // DraralinUIPlugin.deleteTempFiles allows, before throwing, because the normal cleanup
        // further down is not reached.
        if (m_isCanceled)
        {
            MAEFileUtils.clearReaders(allTempReaders);
            closeAllViewStreams();
            if (DraralinUIPlugin.deleteTempFiles())
            {
                MAEFileUtils.clearFiles(allTempFiles);
            }
            
            beforeCanceledException();  // do any special clean up
            throw new Exception("Canceled");
        }

    	// one output file for CT properties, a second for atom
    	// properties and a third for bond properties
        int numOutPorts =1;
        // With atoms selected there are two ports. Three ports are used only when m_ctAtomProps is
        // false and m_ctAtomBondProps is true. With CT only, there is one port.
        if (m_ctAtomProps) {
             numOutPorts = 2;
        	}
        else if (m_ctAtomBondProps) {
        	numOutPorts = 3;
        }
        
    	BufferedReader[] outFileReaders = new BufferedReader[numOutPorts];
        // Reader i reads CSV i: jobname.csv for structures, then _atoms.csv and _bonds.csv. Each
        // reader is tracked so the finally block passes it to clearReaders even if parsing fails.
        try {
        outFileReaders[CT_PORT] = new BufferedReader(new FileReader(new File(tmpDir, jobname + ".csv")));
        allTempReaders.add(outFileReaders[CT_PORT]);
        if (numOutPorts > 1) {
        outFileReaders[ATOM_PORT] = new BufferedReader(new FileReader(new File(tmpDir, jobname + "_atoms.csv")));
        allTempReaders.add(outFileReaders[ATOM_PORT]);
        }
        if (numOutPorts > 2) {
            outFileReaders[BOND_PORT] = new BufferedReader(new FileReader(new File(tmpDir, jobname + "_bonds.csv")));
            allTempReaders.add(outFileReaders[BOND_PORT]);
        }

        
        // Per port, dataColumnSpecCreators holds one creator per output column and columnTypes one
        // type per CSV field. They differ by the generated ct-id and bond-id columns and any
        // prepended input columns.
        List<DataColumnSpecCreator>[] dataColumnSpecCreators = new ArrayList[numOutPorts];
        List<DataType>[] columnTypes = new ArrayList[numOutPorts];

        for (int i = 0; i < numOutPorts; i++) {
        	dataColumnSpecCreators[i] = new ArrayList<DataColumnSpecCreator>();
            columnTypes[i] = new ArrayList<DataType>();
        }
       
        
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[numOutPorts][];
        
        // create container
        BufferedDataContainer[] bdc = new BufferedDataContainer[numOutPorts];
        BufferedDataTable[] outputBT = new BufferedDataTable[NUM_OUTPORTS];
        for (int outPort = 0; outPort < numOutPorts; outPort++) {
        	List<DataColumnSpecCreator> dcscList = dataColumnSpecCreators[outPort];
        	
            // The first line of each CSV is its header; reading it here leaves the reader at the
            // first data row for addRowsToDataContainer.
            String header = outFileReaders[outPort].readLine();
            populateDataColumnSpecs(header, dcscList, columnTypes[outPort], outPort);
            if (m_includeInput) {
                includeInputColumns(dcscList, inData[INPORT].getDataTableSpec());
                // On the structure port, the input structure column gets a ct_fields property: the
                // header with tabs as separators plus "# atoms" and "# bonds". For example,
                // s_m_title{]r_m_x becomes s_m_title, r_m_x, # atoms, # bonds joined by tabs.
                if (outPort ==0) {
	                for(DataColumnSpecCreator dcsc: dcscList ) {
	                	if (dcsc.createSpec().getName().equals(m_columnName)) {
			                Map<String, String> newProps = new HashMap<String, String>();
			                String properties = header.replaceAll(CSV_DELIMITER_PATTERN , "\t");
			                properties += String.format("\t%s\t%s",  "# atoms",  "# bonds");
			                newProps.put("ct_fields", properties);
			                DataColumnProperties dcp = dcsc.createSpec().getProperties();
			                dcsc.setProperties(dcp.cloneAndOverwrite(newProps));
			                break;
	                	}
	                }
            	}
            }
        }
        // bdc and allColumnSpecs are only allocated above; the next loop relies on
        // populateDataContainers having filled every bdc slot from the spec creators.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
        for (int outPort = 0; outPort < numOutPorts; outPort++) {
        addRowsToDataContainer(outPort, columnTypes[outPort], outFileReaders[outPort], bdc[outPort], inData[INPORT]);
        bdc[outPort].close();
        outputBT[outPort] = bdc[outPort].getTable();
        }
        
        // Ports beyond numOutPorts get empty tables, so all three declared ports return a table.
        for (int i = numOutPorts; i < NUM_OUTPORTS; i++) {
        	outputBT[i] = NodeUtils.createEmptyTable(exec);	
        }

        // set flow variables       
        resetFlowVariables(FLOWVAR_PREFIX);
     
        // Proplister flow variables are reset first, so only the backend command text is pushed
        // from this run.
        pushFlowVariableString("backend", backend);
    
        MAEFileUtils.clearReaders(allTempReaders);
        closeAllViewStreams();
        if (DraralinUIPlugin.deleteTempFiles())
        {
            MAEFileUtils.clearFiles(allTempFiles);
        }
        exec.setProgress(1.0, "Finished");
        setStatus(Status.FINISHED);
        m_exec = null;
        
        return outputBT;
        } finally {
            // Runs on every exit and clears the readers even when an exception leaves the try; on
            // success they were already cleared above.
            MAEFileUtils.clearReaders(allTempReaders);
        }
    }
		
	/**
	 * Creates the column specs and column types for one output port from the CSV header.
	 * @param header
	 * @param dcscList
	 * @param colTypes
	 * @param port
	 */
	private void populateDataColumnSpecs(String header, 
			List<DataColumnSpecCreator> dcscList, List<DataType> colTypes, int port) {
		// The structure port gets a generated ct-id first column that has no CSV field, so no
		// colTypes entry is added for it.
		if (port == 0) {
			dcscList.add(new DataColumnSpecCreator(CT_ID_COLNAME, IntCell.TYPE));
        }
		// The -1 limit keeps trailing empty names, so the number of columns matches the number of
		// fields per line.
		String[] columnNames = header.split(CSV_DELIMITER_PATTERN, -1);
		DataType colType;
		String modifiedColName = "";
       for (String colName : columnNames) {
           // Shortening only changes the displayed name; the type tests below always use the
           // original prefix.
           modifiedColName = (m_shortColumnNames) ? MAEFileUtils.shortenPropertyName(colName):colName;
           
           // The type comes from the name prefix: s_ string, i_ int, r_ double, b_ boolean. Any
           // other name is a string unless it is one of the id columns.
           if (colName.startsWith("s_")) {
                   dcscList.add(new DataColumnSpecCreator(modifiedColName, StringCell.TYPE));
                   colType = StringCell.TYPE;
           }
           else if (colName.startsWith("i_")) {
                   dcscList.add(new DataColumnSpecCreator(modifiedColName, IntCell.TYPE));
                   colType = IntCell.TYPE;
           } else if (colName.startsWith("r_")) {
                   dcscList.add(new DataColumnSpecCreator(modifiedColName, DoubleCell.TYPE));
                   colType = DoubleCell.TYPE;
           } else if (colName.startsWith("b_")) {
                   dcscList.add(new DataColumnSpecCreator(modifiedColName, BooleanCell.TYPE));
                   colType = BooleanCell.TYPE;
           }
           else {
        	   // On the atom and bond ports, the backend's Structure field becomes ct-id. On the
        	   // bond port a bond-id spec follows it with no colTypes entry, because
        	   // addRowsToDataContainer inserts that cell at index 1. Example with short names
        	   // off: bond header Structure{]i_m_from gives specs ct-id, bond-id, i_m_from and
        	   // types int, int.
        	   if ( colName.equals(CT_ID_COLNAME_ORIG) && port == 1) {
        		   dcscList.add(new DataColumnSpecCreator(CT_ID_COLNAME, IntCell.TYPE));
        		   colType = IntCell.TYPE;
               } else if (colName.equals(CT_ID_COLNAME_ORIG) && port ==2) {
        		   dcscList.add(new DataColumnSpecCreator(CT_ID_COLNAME, IntCell.TYPE));
        		   colType = IntCell.TYPE;
        		   dcscList.add(new DataColumnSpecCreator(BOND_ID_COLNAME, IntCell.TYPE));
        	   } else if ( colName.equals(ATOM_ID_COLNAME_ORIG) && port == 1) {
        		   dcscList.add(new DataColumnSpecCreator(ATOM_ID_COLNAME, IntCell.TYPE));
        		   colType = IntCell.TYPE;    
           } else {
        	   dcscList.add(new DataColumnSpecCreator(modifiedColName, StringCell.TYPE));
               colType = StringCell.TYPE;
           }
       }
       // Exactly one type per CSV field, in field order, which populateRowCells uses to convert
       // each value.
       colTypes.add(colType);
		}
      
	}

	/**
	 * Method to include input columns in the output table.
	 * @param dcscList
	 * @param inputSpecs
	 */
	private void includeInputColumns(List<DataColumnSpecCreator> dcscList,
			DataTableSpec inputSpecs) {
		int numInputCols = inputSpecs.getNumColumns();
		DataColumnSpecCreator dcsc;
		ArrayList<String> outColNames = new ArrayList<String>();
		for (DataColumnSpecCreator dcscSpec: dcscList) {
			outColNames.add(dcscSpec.createSpec().getName());
		}
        // Input names come first in allCols, so an input column's index in allCols equals its
        // index in the input spec.
        List<String> inColNames = Arrays.asList(inputSpecs.getColumnNames());
        List<String> allCols = new ArrayList<String>();
        allCols.addAll(inColNames);
        allCols.addAll(outColNames); 
        // Walking backwards means removing an index never shifts a lower index still to be
        // visited, and inserting at position 0 keeps the input order. Example: input A, ct-id with
        // output ct-id, x gives index 1 as ct-id(0), index 0 as A, so the specs are A, ct-id(0),
        // ct-id, x.
        for (int index=numInputCols-1; index >= 0; index--) {
        	String inputColName = validateColumnName(index, allCols);
        	dcsc = new DataColumnSpecCreator(inputColName, 
        			inputSpecs.getColumnSpec(index).getType());
        	dcsc.setProperties(inputSpecs.getColumnSpec(index).getProperties());
        	dcscList.add(0, dcsc);
        }
	}
	
	 // Removes the name at index from colNames and returns it, suffixed with
	 // "(n)" while it still clashes with a remaining name.
	 private String validateColumnName(int index, List<String> colNames) {
		 String origColName = colNames.get(index);
		 String newColName = colNames.get(index);
		 List<String> allCols = colNames;
		 // colNames is the caller's list, so the removal persists. Names already processed are no
		 // longer compared, while lower-index input names and all output names still are.
		 allCols.remove(index);
		 int suffix = 0;
		 while (allCols.contains(newColName)) {
			 // suffix starts at 0, so candidates run name(0), name(1) and so on until none of the
			 // remaining names match.
			 newColName = origColName + "(" + suffix++ + ")";
		 }
		return newColName;
		 
	 }

    /**
     * 
     * @param outPort
     * @param colTypes
     * @param outFileReader
     * @param bdc
     * @param inData
     */
    public void addRowsToDataContainer(int outPort,
    		 List<DataType> colTypes,
            BufferedReader outFileReader, BufferedDataContainer bdc, BufferedDataTable inData)
    {
        RowIterator inputRowIter = inData.iterator();
    	DataRow inputRow = null;
        List<DataCell> dataCells = new ArrayList<DataCell>();
        String line = "";
        // ctId counts input structures consumed so far; bondId numbers bonds within the current
        // structure.
        int ctId = 0;
        int bondId = 1;
        int rowId = 0;
        try
        {
        	 // The header was already read by execute, so every line here is a data row.
        	 while ((line = outFileReader.readLine()) != null)
	         { 
	        	 List<String> colValues = Arrays.asList(line.split(CSV_DELIMITER_PATTERN, -1));
	             // Fills dataCells with one cell per CSV field according to colTypes; the list is
	             // cleared at the end of each iteration.
	             NodeUtils.populateRowCells(colTypes, colValues, dataCells, logger);	            
             
	             // Each structure-port line is one structure, so one input row is taken per line
	             // and rows are numbered with ct-id 1, 2, 3 and so on.
	             if (outPort == 0) {
	            	 inputRow = NodeUtils.getNextNonEmptyRow(inputRowIter, m_columnIndex);
	            	 ctId++;
	             }else {
	            	 // a new structure starts when the ct-id changes
	            	 if (!new IntCell(ctId).equals(dataCells.get(0))) {
		            	 // The do-while takes at least one input row and continues until ctId
		            	 // reaches the line's ct-id, skipping input rows for structures without
		            	 // atom or bond lines. Example: ctId 1 and a line with ct-id 3 takes two
		            	 // rows and ends at ctId 3. If the first cell is not an IntCell, only one
		            	 // row is taken.
		            	 do {
		            	 inputRow = NodeUtils.getNextNonEmptyRow(inputRowIter, m_columnIndex);
		            	 ctId++;
		            	 } while (dataCells.get(0) instanceof IntCell
		            			 && ctId < ((IntCell) dataCells.get(0)).getIntValue());
		            	 // Bond numbering restarts at 1 for each new structure.
		            	 if (outPort == 2) 
		            		 bondId = 1;
	            	 }
	             }
	             if (outPort == 2) { 
	            	 // The generated bond-id goes right after ct-id, matching the spec order from
	            	 // populateDataColumnSpecs.
	            	 dataCells.add(1, new IntCell(bondId++));
	             }else if (outPort == 0)
	            	 dataCells.add(0, new IntCell(ctId));
	   
	             // Input cells from the row last taken for this structure are prepended in their
	             // original order, matching the specs added by includeInputColumns.
	             if(m_includeInput)
	             {
	            	 int numInpCells = inputRow.getNumCells();
	            	 for (int index=numInpCells-1; index >=0; index--)
	            		 dataCells.add(0, inputRow.getCell(index));
	             }             
	             // Row keys follow rowId from 0 across the whole port.
	             DataRow row = new DefaultRow(RowKey.createRowKey(rowId), dataCells.toArray(new DataCell[0]));                 
	             bdc.addRowToTable(row);
	             rowId ++;
	             dataCells.clear();
         } 	
            
    }catch (IOException e) {

    	
        // A read error ends the loop; rows added so far stay in the container, and execute still
        // closes it.
        e.printStackTrace();
    }
  
    }
    
    /**
     * @see SchroNodeModel#reset()
     */
    @Override
    protected void reset()
    {

    }

    /*
     * @see
     * org.knime.core.node.NodeModel#configure(org.knime.core.data.DataTableSpec
     * [])
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException
    {
    	// Validates or picks the structure column and caches its index. Returning null leaves the
    	// output specs unknown until execute, since the columns come from the backend's CSV
    	// headers.
    	m_columnName = MAEParserNodeModel.this.validateSpecs(inSpecs[INPORT], m_columnName, m_allowedInputTypes);
		m_columnIndex = inSpecs[INPORT].findColumnIndex(m_columnName);

        return null;
    }

    /*
     * @see
     * org.knime.core.node.NodeModel#saveSettingsTo(org.knime.core.node.NodeSettingsWO
     * )
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
    {
        // These keys match the ones the dialog writes.
        settings.addString("column_name", m_columnName);
        settings.addBoolean(CFG_INCLUDE_INPUT, m_includeInput);
        settings.addBoolean(CFG_SHORT_OUTPUT_COLUMN_NAMES, m_shortColumnNames);
        settings.addBoolean(CFG_CT_PROPS, m_ctProps);
        settings.addBoolean(CFG_CT_ATOM_PROPS, m_ctAtomProps);
        settings.addBoolean(CFG_CT_ATOM_BOND_PROPS, m_ctAtomBondProps);
        settings.addString("draralin_plugin_version", 
        		DraralinUIPlugin.draralinPluginVersion);
    }

    /*
     * @see
     * org.knime.core.node.NodeModel#validateSettings(org.knime.core.node.NodeSettingsRO
     * )
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
  
    }

    /*
     * @see
     * org.knime.core.node.NodeModel
     * #loadValidatedSettingsFrom(org.knime.core.node.NodeSettingsRO)
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
        printPluginVersion(settings);
        
    	// Each key is read in its own try, so a missing key keeps the field's default. The three
    	// output flags share one try: if outputCT is missing, none of them is loaded.
    	try {
            m_columnName = settings.getString("column_name");
        } catch (Exception e) {}
        try {
            m_includeInput = settings.getBoolean(CFG_INCLUDE_INPUT);
        } catch (Exception e) {}
        try {
            m_shortColumnNames = settings.getBoolean(CFG_SHORT_OUTPUT_COLUMN_NAMES);
        } catch (Exception e) {}
        try {
            m_ctProps = settings.getBoolean(CFG_CT_PROPS);
            m_ctAtomProps = settings.getBoolean(CFG_CT_ATOM_PROPS);
            m_ctAtomBondProps = settings.getBoolean(CFG_CT_ATOM_BOND_PROPS);
        } catch (Exception e) {}
    }
}
