/*
 * Reads structure records from one or more configured files or URLs, plain or gzip-compressed, and
 * emits a one-column table of Pdb cells with one row per record. configure checks that settings
 * exist and that each location opens, execute opens a reader per location and feeds it to
 * MAEFileUtils, which yields the record strings turned into rows. While execute runs, a watcher
 * thread polls for cancellation and drains any stderr/stdout streams into the debug log; execute
 * stops it through a volatile flag in a finally block and then joins it. The two boolean flags and
 * the StructureTableSettings are saved and loaded together.
 */
package com.draralin.knime.node.pdbreader;

import com.draralin.knime.readers.StructureTableSettings;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.base.node.util.BufferedFileReader;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of PdbFileReader.
 */
public class PDBFileReaderNodeModel extends SchroNodeModel
{
	/**
	 * Settings keys for the two boolean flags; validateSettings requires both to be present.
	 */
	public static final String CFG_LOAD_INTO_ONE_CELL = "load_into_one_cell";
	public static final String CFG_LOAD_EACH_INTO_ONE_CELL = "load_each_into_one_cell";
	
	/**
	 * Written to and read from the settings under the two keys above.
	 */
	boolean m_loadIntoOneCell = false;
	boolean m_loadEachIntoOneCell = false;
										   
	private static final NodeLogger logger = NodeLogger.getLogger(PDBFileReaderNodeModel.class);
	
	/**
	 * Holds the data file locations and the per-file range arrays; stays null after the
	 * no-argument constructor until settings are loaded, and configure rejects that state.
	 */
	private StructureTableSettings m_frSettings;
	
	/**
	 * Constructor for the node model.
	 */
    public PDBFileReaderNodeModel() 
    {
        // No input ports, one output table.
        super(0, 1);
        m_frSettings = null;       
    }
    
    /**
     * Creation-context constructor: preconfigures a single data location from the context URL, so
     * the node is ready to configure at once.
     */
    public PDBFileReaderNodeModel(final NodeCreationContext context) 
    {
        super(0, 1);
        m_frSettings = new StructureTableSettings();
        m_frSettings.setDataFileLocations(Collections.singletonList(
              context.getUrl()));
    }
    


    /**
     * @throws Exception 
     * @see org.knime.core.node.NodeModel
     * 	#execute(org.knime.core.node.BufferedDataTable[],
     *      org.knime.core.node.ExecutionContext)
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] data,
            final ExecutionContext exec) throws Exception 
    {
    	// Only used by the temp-file cleanup after reading.
    	File tmpDir;
    	tmpDir = getTempDir();

    	// Every reader opened below is added to allTempReaders so the finally block can close all
    	// of them.
    	Vector<File> allTempFiles = new Vector<File>();
    	Vector<Reader> allTempReaders = new Vector<Reader>();
    	
    	exec.setProgress(0.01, "Starting to parse input...");
        
    	// Final local copy so the anonymous watcher thread can capture the context.
    	final ExecutionContext m_exec = exec;
    	stderr = null;
    	stdout = null;
    	// Reset before starting the watcher so a stop or cancel left over from an earlier run does
    	// not end this one at once.
    	m_cancelCheckThreadStop = false;
    	m_isCanceled = false;
    	
    	// Watcher loop: every 10 ms checks the context for cancellation and logs pending process
    	// output; it ends when the stop flag is set, it is interrupted or the context is canceled,
    	// then marks m_isCanceled and destroys m_convertProc if one is set.
    	m_cancelCheckThread = new Thread()
    	{
    		public void run()
    		{
    			boolean isCan = false;
    			while (isCan == false)
    			{
    				try
    				{
	    				// The stop flag is volatile, so the write made by the main thread in the
	    				// finally block is seen here.
	    				if (m_cancelCheckThreadStop == true)
	    				    isCan = true;
	    		    	else
	    		    	{
		    				if (m_exec != null)
		    					m_exec.checkCanceled();
		    				
		    				if (stderr != null)
		    				{
		    					try {
				    				while (stderr.available() > 0)
				    				{
										// The buffer is sized to the bytes available now, and the
										// text is split on the platform line separator, one debug
										// line per token.
										byte[] b = new byte[stderr.available()];
										stderr.read(b);
										StringTokenizer st = new StringTokenizer(new String(b),System.getProperty("line.separator"));
										while (st.hasMoreElements())
											logger.debug("STDERR: " + st.nextToken());
				    				}   
		    					} catch (IOException ioe) {
		    						// Dropping the stream after an IO error stops further polling
		    						// of it.
		    						stderr = null;
		    						ioe.printStackTrace();
		    					}
		    				}
		    				if (stdout != null)
		    				{
		    					try {
				    				while (stdout.available() > 0)
				    				{
										byte[] b = new byte[stdout.available()];
										stdout.read(b);
										StringTokenizer st = new StringTokenizer(new String(b),System.getProperty("line.separator"));
										while (st.hasMoreElements())
											logger.debug("STDOUT: " + st.nextToken());
				    				}
		    					} catch (IOException ioe) {
		    						stdout = null;
		    						ioe.printStackTrace();		    						
		    					}
		    				}
		    				Thread.sleep(10);
	    		    	}
    				} catch (java.lang.InterruptedException ie) {
    					isCan = true;
    				} catch (CanceledExecutionException cee) {
    					isCan = true;
    				}
    				// Reached also on a normal stop, so m_isCanceled is set after every run;
    				// execute reads it only before its finally block raises the stop flag.
    				if (isCan == true)
    				{
        				m_isCanceled = true;
        				if (m_convertProc != null)
        				{
        					m_convertProc.destroy();
        					m_convertProc = null;
        				}
    				}
    			}
    		}
    	};
		m_cancelCheckThread.start();
    	
    	// The four arrays are indexed by file position, in the same order as the URL list.
    	List<URL> urls = m_frSettings.getDataFileLocations();
    	boolean[] importAllArray = m_frSettings.getImportAllArray();
    	int[] startArray = m_frSettings.getStartArray();
    	boolean[] endArray = m_frSettings.getEndArray();
    	int[] totalArray = m_frSettings.getTotalArray();
    	
        String[] inFileNames = new String[urls.size()];

    	// Each location is probed by opening and closing a stream; the first one that cannot be
    	// opened stops the watcher and fails the run. File URLs become absolute paths so the
    	// reading loop can test them as local files; other URLs are kept as strings.
    	for (int i=0; i< urls.size(); i++){
    		URL url = urls.get(i);
        	try {
                FileUtil.openStreamWithTimeout(url).close();
            } catch (IOException ex) {
                m_cancelCheckThreadStop = true;
                throw new InvalidSettingsException("Cannot access '" + url
                    + "': " + ex.getMessage(), ex);
            }
            
            if (url.getProtocol().equals("file"))
            	inFileNames[i] = FileUtil.getFileFromURL(url).getAbsolutePath();
            else
            	inFileNames[i] = url.toString();
    	}
        
    	String absInFileName = ""; 
    	   	
        String[] outFiles = new String[inFileNames.length];
        boolean[] useZipInput = new boolean[inFileNames.length];
        
        int numberOfLigandsRead = 0;
        
    	DataColumnSpecCreator dcsc;
    	DataColumnSpec newCol;
    	DataColumnSpec[] newCols;
    	
    	// One column named "Pdb" of PdbCell, the same spec configure returns.
    	dcsc = new DataColumnSpecCreator("Pdb", 
    			DataType.getType(org.knime.bio.types.PdbCell.class));
    	newCol = dcsc.createSpec();
    	newCols = new DataColumnSpec[] { newCol };

        BufferedDataContainer container = exec.createDataContainer(new DataTableSpec(newCols));
        
        // A limit of 0 means the container collects no possible values for the column domain.
        container.setMaxPossibleValues(0);
              	 
    	//loop over all the input files
        int rowNum = 0;
        // rowNum is not reset per file, so keys stay unique across files: 3 records in the first
        // file and 2 in the second give Row0 to Row4.
        try {
    	for (int inFileNum = 0; inFileNum < inFileNames.length; inFileNum++)	
    	{
    		String inFileName2 = inFileNames[inFileNum].toString();
    		
    		// Cancellation is checked before each file is opened.
    		if (m_isCanceled == true)
        		break;
    		
    		BufferedReader br = null;
    		
        	// -1 stands for an unknown length when the source is a URL and not a local file; the
        	// value is passed on to the parser.
        	long sizeOfInputFile = -1;
    		InputStream inpStream = null;
    		Reader reader = null;
    		ByteCountingStream bcs = null;
    		
        	File inFile = new File(inFileName2);

			try {
				// Four cases, by ".gz" suffix and whether a local file exists: local gzip, remote
				// gzip read as ISO-8859-1, plain local file, plain URL. bcs is set only in the two
				// gzip cases and stays null otherwise.
				if (inFileName2.toLowerCase().endsWith(".gz"))
				{
					if (inFile.exists())
					{
						sizeOfInputFile = inFile.length();
						
						// bcs sits under the gzip decoder, so it counts compressed bytes, the same
						// unit as sizeOfInputFile.
						reader = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(bcs = new ByteCountingStream(new FileInputStream(inFile)))));
					}	
					else
					{
						// A string that is neither an existing file nor a valid URL throws here
						// and becomes the InvalidSettingsException below.
						URL url = new URL(inFileName2);
						
						inpStream = url.openStream();
						bcs = new ByteCountingStream(inpStream);
						reader = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(bcs), "ISO-8859-1"));
						
					}				
				} else {
					if (inFile.exists())
					{
						sizeOfInputFile = inFile.length();
						reader = new BufferedReader(new FileReader(inFile));
					}
					else
					{
						URL url = new URL(inFileName2);
						// BufferedFileReader extends BufferedReader, so the cast in the parse call
						// below holds in all four branches.
						reader = BufferedFileReader.createNewReader(url);
					}
				}
				if (reader != null)
					allTempReaders.add(reader);
			} catch (Exception ex) {
				exec.setProgress(1.0, "Error parsing input");
				throw new InvalidSettingsException("ERROR: PdbFileReader: No output with parameters given");
			}
	

        	Iterator<String> allPDBs = null;
        	
	    	// The parser gets this file's range options plus the file index and count.
	    	allPDBs = MAEFileUtils.parseBufferReaderForGetPDBIterator(exec, bcs, (BufferedReader)reader, importAllArray[inFileNum], 
	    		endArray[inFileNum], startArray[inFileNum], totalArray[inFileNum], sizeOfInputFile, inFileNum, inFileNames.length);

			// A single file that yields no records fails the whole run, even when other files have
			// records.
			if (allPDBs.hasNext() == false)
				throw new InvalidSettingsException("ERROR: PDBFileReader: No Input read in with parameters given inFileName='" + inFileName2 + "'");
			

    		if (m_isCanceled == true)
        		break;
			
			// Each record string becomes one row holding one Pdb cell.
			while (allPDBs.hasNext() == true)
	    	{
	    		RowKey rk = new RowKey("Row" + rowNum);
	    		
	    		rowNum++;
	    		
	    		String ctString = allPDBs.next();
	    		DataCell[] dc = new DataCell[] {
	    				MAEFileUtils.createPdbInstance(ctString)
	                };
	    		
	    		DataRow row = new DefaultRow(rk, dc);

	    		container.addRowToTable(row);
	    	}
    	}
        // The loops above stop early on a cancel: the watcher sets m_isCanceled, and the
        // iterator ends once the context is canceled.
        if (m_isCanceled == true)
        	throw new CanceledExecutionException("Execution canceled");
        // Throws if the context was canceled even when the watcher has not yet set m_isCanceled.
        exec.checkCanceled();
        } finally {
        	// Stops the watcher and releases every reader opened above, also when reading fails.
        	m_cancelCheckThreadStop = true;
        	// Close failures are only logged, so the remaining readers still close and an
        	// exception already thrown is not replaced.
        	for (Reader r : allTempReaders)
        	{
        		try {
        			r.close();
        		} catch (IOException ioe) {
        			logger.debug("Could not close reader: " + ioe.getMessage());
        		}
        	}
        }
    	// Reached only when reading succeeded; an exception leaves through the finally block
    	// first.
    	container.close();
    	
    	// With the "delete.temp" preference on, each collected temp file is deleted together with
    	// files in tmpDir named after its base name plus "_bad": "job.mae" gives prefix "job" and
    	// removes "job_bad.log". The name needs a dot, or substring throws.
    	if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
    				Iterator<File> itf = allTempFiles.iterator();
		        	while (itf.hasNext())
		        	{
		        		File f = itf.next();
		        		f.delete();
		        		String prefix = f.getName().substring(0,f.getName().lastIndexOf("."));		        		
		        		
		        		String[] fileNames = tmpDir.list();
		        		
		        		for (int i=0; i < fileNames.length; i++)
		        		{
		        			if (fileNames[i].startsWith(prefix + "_bad"))
		        			{
		        				logger.debug("deleting temporary file '" + tmpDir.getAbsolutePath() + System.getProperty("file.separator") + fileNames[i] + "'");
		        				new File(tmpDir,fileNames[i]).delete();
		        			}
		        		}
		        	}
		        	allTempFiles.clear();
		        }
	        	
            // The stop flag is already set in the finally block; join waits until the watcher has
            // exited so it does not outlive execute, then any output left in the streams is logged
            // and the fields cleared.
            if (m_cancelCheckThread != null) 
            {
            	if (m_cancelCheckThread.isAlive())
            	{
    	        	m_cancelCheckThreadStop = true;
    	        	try {
    	        		m_cancelCheckThread.join();
    	        	}
    	        	catch (Exception e)
    	        	{
    
    	        	}
    	        	if (stderr != null)
    	        	{
	    				try {
		    				while (stderr.available() > 0)
		    				{
								byte[] b = new byte[stderr.available()];
								StringTokenizer st = new StringTokenizer(new String(b),System.getProperty("line.separator"));
								while (st.hasMoreElements())
									logger.debug("STDERR: " + st.nextToken());
		    				}   	
	    				} catch (IOException ioe) {
	    					stderr = null;
	    				}		        		
	    				stderr = null;		        		
    	        	}
    	        	
    	        	if (stdout != null)
    	        	{
	    				try {
		    				while (stdout.available() > 0)
		    				{
								byte[] b = new byte[stdout.available()];
								StringTokenizer st = new StringTokenizer(new String(b),System.getProperty("line.separator"));
								while (st.hasMoreElements())
									logger.debug("STDOUT: " + st.nextToken());
		    				}   	
	    				} catch (IOException ioe) {
	    					stdout = null;
	    				}		        		
	    				stderr = null;		        		
    	        	}
    	        	
            	}
        	}
        	exec.setProgress(1.0, "Finished");
        	notifyViews(this);
        	
            newCol = dcsc.createSpec();
        	newCols = new DataColumnSpec[] { newCol };
        	
        	// Valid only after the container was closed above.
        	BufferedDataTable cacheTable = container.getTable();

	    	return new BufferedDataTable[]{ cacheTable };	 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    	
    }
    /**
     * Shared between execute and the watcher thread; the two flags are volatile so writes on one
     * thread are seen on the other.
     */
    volatile boolean m_cancelCheckThreadStop = false;
    volatile boolean m_isCanceled = false;
    Thread m_cancelCheckThread = null;
    /**
     * If set, the watcher destroys this process when it stops and then clears the field.
     */
    Process m_convertProc = null;
    
    /**
     * Process output streams the watcher polls; each is set to null after an IO error on it.
     */
    java.io.BufferedInputStream stderr = null;
    java.io.BufferedInputStream stdout = null;
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException 
    {
    	// Missing settings or an empty location list fail here; unreachable locations only raise a
    	// warning, while execute fails on them.
    	if (m_frSettings == null)
    		throw new InvalidSettingsException("Pdb Reader needs to be setup");

    	
        if (m_frSettings.getDataFileLocations() != null) {
                    	List<URL> urls = m_frSettings.getDataFileLocations();
                    	if (urls.isEmpty()){
                    		throw new InvalidSettingsException("Pdb Reader needs to be setup");
                    	}
                    	for (URL url : urls){
                        	try {
                                FileUtil.openStreamWithTimeout(url).close();
                            } catch (IOException ex) {
                                setWarningMessage("Cannot access '" + url
                                    + "': " + ex.getMessage());
                            }
                    	}
        }
        
        
    	// Must match the spec of the container built in execute.
    	DataTableSpec dts = new DataTableSpec(new String[] {"Pdb"}, new DataType[] { DataType.getType(org.knime.bio.types.PdbCell.class) });

    	return new DataTableSpec[]{dts};
    }

    
	/**
	 * Replaces the current settings with a new object built from the config.
	 */
	private void readSettingsFromConfiguration(final NodeSettingsRO settings)
	    throws InvalidSettingsException
	{
		// A null config is a caller error, so it throws NullPointerException and not
		// InvalidSettingsException.
		if (settings == null)
	        throw new NullPointerException("Can't read filereader node "
	            + "settings from null config object");
	
	    StructureTableSettings newSettings = new StructureTableSettings(settings);

	    m_frSettings = newSettings;

	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException 
    {
    	// A missing key throws InvalidSettingsException before the file settings are read.
    	m_loadEachIntoOneCell = settings.getBoolean(CFG_LOAD_EACH_INTO_ONE_CELL);
    		
    	m_loadIntoOneCell = settings.getBoolean(CFG_LOAD_INTO_ONE_CELL);

    	readSettingsFromConfiguration(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) 
    {
        if (settings == null)
            throw new NullPointerException("Can't write filereader node "
                +"settings into null config object.");

    	settings.addBoolean(CFG_LOAD_INTO_ONE_CELL,m_loadIntoOneCell);
    	settings.addBoolean(CFG_LOAD_EACH_INTO_ONE_CELL,m_loadEachIntoOneCell);

        // Null settings are saved as defaults, so the saved config always carries the file
        // settings entries.
        StructureTableSettings s = m_frSettings;
        if (s == null)
            s = new StructureTableSettings();
        s.saveToConfiguration(settings);
   
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException 
    {
        // Only the two boolean keys are required here; the file settings are not examined.
        if (settings == null)
            throw new NullPointerException("Can't read filereader node "
                + "settings from null config object");

        settings.getBoolean(CFG_LOAD_INTO_ONE_CELL);
		settings.getBoolean(CFG_LOAD_EACH_INTO_ONE_CELL);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException
    {
    	// check that each configured file can still be accessed
    	if (m_frSettings == null)
    		return;
    	
    	// Only logs locations that can no longer be opened; the settings are left unchanged.
    	List<URL> urls = m_frSettings.getDataFileLocations();
    	if (urls == null)
    		return;
    	
    	for (URL url : urls) {
    		try {
    			FileUtil.openStreamWithTimeout(url).close();
    		} catch (IOException ioex) {
    			logger.info("The file '" + url.toString()
    					+ "' can't be accessed anymore!");
    		}
    	}
    }
    
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File nodeInternDir,
	        final ExecutionMonitor exec) throws IOException,
	        CanceledExecutionException {

	    // nothing to do.
	}
}
