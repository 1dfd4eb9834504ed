/*
 * Reads one or more structure files into a KNIME table of Maestro cells. Plain .mae or .cms files
 * are read directly and gzipped ones through a multi-member gunzip stream; every other allowed
 * format is first turned into a temporary .mae file by an external converter process. While
 * execute runs, a watcher thread polls for cancel, drains the converter's stdout and stderr into
 * the log and the view text, and kills the converter on cancel; it shares m_convertProc, stdout,
 * stderr, m_cancelCheckThreadStop and m_isCanceled with execute. The parsed structures become one
 * row per structure, one row per file or a single row, following m_loadIntoCell. The property
 * names met while parsing are attached to the Maestro column as a "ct_fields" column property.
 * Settings are saved with legacy boolean keys as well, and the run status and view text are kept
 * in internalData.xml.
 */
package com.draralin.knime.node.maemultifilereader;

import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.readers.StructureTableSettings;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.StructureConverter;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.runtime.Path;
import org.knime.base.node.util.BufferedFileReader;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;
import org.knime.core.node.util.StringHistory;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.FileUtil;
import org.knime.core.util.ThreadUtils;

/**
 * Node model with no input port and one output port; the status fields, logger, job name and
 * flow-variable helpers it uses come from SchroNodeModel.
 */
public class MAEMultiFileReaderNodeModel extends SchroNodeModel
{
    /**
     * Self-reference used inside the anonymous watcher thread, where "this" is the thread and not
     * the model, so views can still be notified.
     */
    MAEMultiFileReaderNodeModel thisObj=null;
    /**
     * Used as the job name, as the flow-variable name passed to the converter setup, and in
     * resetFlowVariables at the end of a run.
     */
    static final String         nodeName                = "MoleculeReader";

    /** history for filereader location field */
    public static final String FILEREADER_HISTORY_ID        = "MAEMultiFileReaderfile";
    /**
     * Settings key for the string loading mode held in m_loadIntoCell.
     */
    public final static String CFG_LOAD_FILE_INTO_CELL      = "load_file_into_cell";
    /**
     * Settings key for m_addOriginColumns; a missing key leaves the current value in place.
     */
    public final static String CFG_ADD_ORIGIN_COLUMNS       = "add_origin_columns";

    // Actual loading of files into maestro cells
    public static String       LOAD_ALL_FILES       = "Load all files in one cell";
    /**
     * The three mode strings are compared with equals in execute; any value other than
     * LOAD_ALL_FILES or LOAD_EACH_FILE takes the per-structure branch.
     */
    public static String       LOAD_EACH_FILE       = "Load each file in one cell";
    public static String       LOAD_EACH_CT         = "Load each structure in one cell";
    /**
     * Default mode, kept when neither the new key nor the legacy boolean keys can be read.
     */
    String m_loadIntoCell           = LOAD_EACH_CT;
    /**
     * When true, three string columns follow the Maestro column: origin directory, file name and
     * host name.
     */
    boolean m_addOriginColumns         = false;
    /**
     * Name of the Maestro output column, read from and written to the "output_column_name" key.
     */
    String m_outputColName = "CT";
    
    /** keys of the older boolean loading options, kept for backwards compatibility */
    public final static String CFG_LOAD_INTO_ONE_CELL      = "load_into_one_cell";
    /**
     * saveSettingsTo derives both legacy booleans from m_loadIntoCell, and
     * loadValidatedSettingsFrom reads them only when the string key is absent.
     */
    public final static String CFG_LOAD_EACH_INTO_ONE_CELL = "load_each_into_one_cell";

    /**
     * Union of the reader filter lists; execute rejects any input whose name does not pass
     * ReaderUtils.validateFileExtension against it.
     */
    public static List<String> m_allowedExtensions = new ArrayList<String>();
    static {
        m_allowedExtensions.addAll(ReaderUtils.MAE_FILTERS);
        m_allowedExtensions.addAll(ReaderUtils.PDB_FILTERS);
        m_allowedExtensions.addAll(ReaderUtils.MOL2_FILTERS);
        m_allowedExtensions.addAll(ReaderUtils.SDF_FILTERS);
        m_allowedExtensions.addAll(ReaderUtils.SMILES_FILTERS);
        m_allowedExtensions.addAll(ReaderUtils.CMS_FILTERS);
        m_allowedExtensions.addAll(ReaderUtils.CIF_FILTERS);
    }

    // field for storing all static filereader information
    private StructureTableSettings m_frSettings = null;

    // viewable output
    public String[]   beforeViewText;
    /**
     * One-element arrays: index 0 is the single view, filled with STDERR lines during a run and
     * saved and restored by saveInternals and loadInternals.
     */
    public String[]   viewText;
    public String[]   afterViewText;
    public boolean[]  viewTextIsHTML;

    /////////////////////////////////////////////////////////
    ///////////////   STDOUT read vars       ////////////////
    /////////////////////////////////////////////////////////
	volatile boolean m_cancelCheckThreadStop = false;
	/**
	 * Set by the watcher thread when it sees a cancel; execute checks it after building each
	 * file's structure iterator.
	 */
	boolean m_isCanceled = false;
    /**
     * Started at the beginning of each execute and stopped through m_cancelCheckThreadStop.
     */
    Thread m_cancelCheckThread=null;
	
    /**
     * Converter process that is currently running, or null; the watcher destroys it on cancel.
     */
    Process m_convertProc=null;
    /**
     * Both streams are replaced for each conversion and are read only through available(), so the
     * watcher never blocks on them.
     */
    BufferedInputStream stderr=null;
    BufferedInputStream stdout=null;
    /**
     * Set when any STDERR line is read; execute then ends with a warning message instead of an
     * error.
     */
    boolean m_producedErrors = false;
    
    /**
     * Creates a new filereader node model with one data output port.
     */
    public MAEMultiFileReaderNodeModel()
    {
        // no incoming port and one outgoing port
        super(0, 1);
        // Per-class logger that the watcher thread also uses for STDERR warnings and STDOUT debug
        // lines.
        logger = NodeLogger.getLogger(MAEMultiFileReaderNodeModel.class);
        
        // initialize viewTextfields
        beforeViewText  = new String[1];
        viewText        = new String[1];
        afterViewText    = new String[1];
        viewTextIsHTML   = new boolean[1];
        for (int i=0;i<1;i++){
        	beforeViewText[i] = "";
        	viewText[i] = "";
        	afterViewText[i] = "";
        	viewTextIsHTML[i] = false;
        }
        m_cancelCheckThreadStop = false;
    	m_isCanceled = false;
        m_cancelCheckThread=null;
        
        m_convertProc=null;
        stderr=null;
        stdout=null;
        m_producedErrors = false;
        m_frSettings = null;
        thisObj = this;
    }
    /**
     * Node created from a dropped or opened file: the settings start with the single URL from the
     * creation context, so configure does not reject the node as not set up.
     */
    public MAEMultiFileReaderNodeModel(NodeCreationContext context)
    {
    	this();
        // take the file location from the creation context
        m_frSettings = new StructureTableSettings();
        m_frSettings.setDataFileLocations(Collections.singletonList(context.getUrl()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset()
    {
        // must not implement
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] data, final ExecutionContext exec) throws Exception
    {
    	// m_jobname is used to name the temporary .mae files and, at cleanup, to find them by
    	// prefix.
    	setJobname(nodeName);
    	pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("structconvert"));
        m_producedErrors = false;
        // Temporary directory from the plugin preference "temp.dir"; if it is missing or not a
        // directory, execute throws at its final else without reading anything.
        String tmpDirStr = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        File tmpDir = new File(tmpDirStr);
        // Every reader opened for parsing is collected here so that clearReaders can close them
        // all once the output table is built.
        Vector<Reader> allTempReaders = new Vector<Reader>();
        if (tmpDir.exists() && tmpDir.isDirectory()) { 
	        ////////////////////////////////////
	        ///  Start updating progress bar  ///
	        ////////////////////////////////////
	        exec.setProgress(0.01, "Starting to parse input...");
	
	        // Final copy so that the anonymous watcher thread can reach the execution context for
	        // cancel checks.
	        final ExecutionContext m_exec = exec;

	        ////////////////////////////////////////////////////////
	        //////  INITIALIZATION OF VARIABLES                   //
	        ////////////////////////////////////////////////////////
	        stderr = null;
	        stdout = null;
	        m_producedErrors = false;
	    	m_cancelCheckThreadStop = false;
	    	m_isCanceled = false;
	    	m_isRunning = false;
	    	m_isComplete = false;
	    	m_isError = false;
	    	m_status = "Not Running";
	    	viewText[0]="";
	    	notifyViews(this);
	                 
	        ////////////////////////////////////////////////////////
	        //////  DEFINING THREAD FOR STDOUT/STDERR VIEW        //
	        ////////////////////////////////////////////////////////
	    	
			m_cancelCheckThread = new ThreadUtils.ThreadWithContext () {
		    	@Override
				public void runWithContext() {
					boolean isStopped = false;
					boolean isCanceled = false;
					while (!isStopped || !isCanceled) {
						try {
							
							//////  Check to see if job has been stopped ///
			    			if (m_cancelCheckThreadStop) {
			    				// A stop request skips the cancel check and stream reads and goes
			    				// straight to the process cleanup after the try.
			    				isStopped = true; 
			    			} else {
					    		
								if (m_exec != null) {
									// checkCanceled throws CanceledExecutionException once the
									// user cancels; the catch below turns that into isCanceled.
									m_exec.checkCanceled(); 
								}
								
								String errText = "";
								String outText = "";
								if (stderr!=null) {
									try {
										// available() sizes each read, so the thread only takes
										// bytes already buffered; StringTokenizer treats each
										// separator character as a delimiter, so blank lines
										// produce no entries.
										while (stderr!=null && stderr.available() > 0) {
											byte[] b = 
												new byte[stderr.available()];
											stderr.read(b);
											StringTokenizer st = 
												new StringTokenizer(new String(b), System.getProperty("line.separator"));
											while (st.hasMoreElements()) {
												errText = "STDERR: " + st.nextToken();
												logger.warn( errText );
												viewText[0] += errText + System.getProperty("line.separator");
												// Any STDERR text marks the run as having produced
												// errors, which adds a warning to the node at the
												// end.
												m_producedErrors = true;
											}
										}
										// Pushes the new STDERR text to the views after each
										// drain.
										thisObj.notifyViews(thisObj);
									} catch (IOException ioe) {
										// After a read failure the stream is dropped, so later
										// polls skip it.
										stderr = null;
										ioe.printStackTrace();
									}
								}
								if (stdout!=null) {
									try {
										while (stdout!=null && stdout.available() > 0) {
											byte[] b = 
												new byte[stdout.available()];
											stdout.read(b);
											StringTokenizer st = 
												new StringTokenizer(new String(b), System.getProperty("line.separator"));
											while (st.hasMoreElements()) {
												outText = "STDOUT: " + st.nextToken();
												// STDOUT is only logged at debug level and never
												// added to the view text.
												logger.debug( outText );
											}
										}
									} catch (IOException ioe) {
										stdout = null;
										ioe.printStackTrace();
									}
								}
								
								// An interrupt during this sleep is handled the same way as a user
								// cancel.
								Thread.sleep(10);
			    			}
						} catch (InterruptedException ie) {
							isCanceled = true;
						} catch (CanceledExecutionException cee) {
							isCanceled = true;
						}
		                if (!isStopped && !isCanceled) continue;
		                
		                // the job was stopped or canceled
		                if (isCanceled) {
		                	// Raising m_isCanceled lets execute stop after its next file and
		                	// report the run as canceled.
		                	m_isCanceled = true;
		                	m_isRunning = false;
			                m_isComplete = false;
			                m_isError = false;
			        		m_status = "Canceled";
		                	notifyViews(thisObj);
		                }
		                
		                // kill the convertProc
		                if (m_convertProc!=null) {
		                    // Destroying the converter makes the waitFor in execute return, so
		                    // execute is not left waiting on a process that is still running.
		                    m_convertProc.destroy();
		                    m_convertProc = null;
		                }
				        	
		                break;
					}
				}
			};
			m_cancelCheckThread.start();
			// The finally at the end of this try raises the stop flag, so the watcher ends even
			// when parsing throws.
			try {
			
	        ////////////////////////////////////////////////////////
	        //////  START CHECKING INPUT VALUES                   //
	        ////////////////////////////////////////////////////////
	        m_isRunning = true;
	        m_isComplete = false;
	        m_isCanceled = false;
	        m_isError = false;
	        m_status = "Running...";
	        notifyViews(this);

	        ////////////////////////////////////////////////////////
	        //////  SETTINGS FOR EACH INPUT FILE                  //
	        ////////////////////////////////////////////////////////

	        List<URL> urls = m_frSettings.getDataFileLocations();
	        // These per-file arrays are indexed by the same position as the URL list.
	        boolean[] importAllArray = m_frSettings.getImportAllArray();
	        int[] startArray = m_frSettings.getStartArray();
	        boolean[] endArray = m_frSettings.getEndArray();
	        int [] totalArray = m_frSettings.getTotalArray();
	        String[] inFileNames = new String[urls.size()];
	        
	        // CHECK THE SOURCE FILES
	        for (int iter = 0; iter < urls.size(); iter++) {
	        	URL url = urls.get(iter);
	        	try {
                    // Opening and closing each URL checks that it can be reached; here a failure
                    // stops the run, whereas configure only warns.
                    FileUtil.openStreamWithTimeout(url).close();
                } catch (IOException ex) {
                  throw new InvalidSettingsException("Cannot access '" + url + "': " + ex.getMessage(), ex);
                }
                // File URLs become absolute paths and other URLs keep their string form; later
                // code tries new File(name).exists() and falls back to opening the string as a
                // URL.
                if (url.getProtocol().equals("file")) {
                    inFileNames[iter] = FileUtil.getFileFromURL(url).getAbsolutePath();
                } else {
                	inFileNames[iter] = url.toString();
                }
	        }
	        // outFiles[i] is the name that is actually parsed: the input itself, or the temporary
	        // .mae file after conversion.
	        String[] outFiles = new String[inFileNames.length];
	        boolean[] useZipInput = new boolean[inFileNames.length];
	        // True when the converter has already applied the structure range, so parsing must
	        // read the whole converted file instead of applying the range again.
	        boolean[] shouldReadInAll = new boolean[inFileNames.length];
	        String flowVariablePrefix = nodeName ;

            Map<String, FlowVariable> flowVariableMap = getFlowVariables();
            
	        // convert each input file to maestro format where needed
	        String converter = "";
	        for (int inFileNum=0;inFileNum<inFileNames.length;inFileNum++) {
	        	// A cancel is checked before each file is validated or converted.
	        	throwIfCanceled(m_exec);
	            String inFileName = inFileNames[inFileNum].toString();
	        	outFiles[inFileNum] = inFileName;
	        	shouldReadInAll[inFileNum] = false; 

	        	///////////////////////////////////////////////
	            /////  Check user has passed in correct files /
	            ///////////////////////////////////////////////
	        	if (!ReaderUtils.validateFileExtension(inFileName, m_allowedExtensions)) {
					throw new InvalidSettingsException("MAEMultiFileReader: Incorrect file type '" + inFileName + "'");
				}
	            
	            ///////// CHECK if this file needs to be unzipped
	            String inFileNameLC = inFileName.toLowerCase();
	        	if (inFileNameLC.endsWith(".maegz") || 
	        		inFileNameLC.endsWith(".mae.gz") ||
	        		inFileNameLC.endsWith(".cmsgz") ||
	        		inFileNameLC.endsWith(".cms.gz")) {
					useZipInput[inFileNum] = true;
				} else if (inFileNameLC.endsWith(".mae") ||
						   inFileNameLC.endsWith(".cms")) {
					// maestro file, read directly
				} else {
	            	//////////////////////////////////////////////////
	            	////  non-Maestro file - convert to Maestro     //
		            //////////////////////////////////////////////////
					checkDraralin();
				    try {
				        // Temporary name is jobname_index.mae, e.g. "job_2.mae" for the third file
				        // of job "job"; cleanup later deletes files by the job-name prefix.
				        File tmpInFile = new File(tmpDir, 
			                		String.format("%s_%s%s", m_jobname, inFileNum, ".mae"));
				        File inFile = FileUtil.getFileFromURL(SchrodFileUtils.stringToURL(inFileName));
	
			            //////////////////////////////////////////////////
				        /////  range of molecules to convert           //
			            //////////////////////////////////////////////////
						String rangeString = "";
				        // A structure range is passed to the converter only for SD, Mol2 and
				        // SMILES inputs; other formats are converted whole and then parsed with
				        // the range from the settings.
				        if (ReaderUtils.isSDType(inFileName) || 
				        	ReaderUtils.isMol2Type(inFileName) ||
				        	ReaderUtils.isSMILESType(inFileName)) {
				            int start = startArray[inFileNum];
				            int total = totalArray[inFileNum];
				            
				            // If importAll is not selected, then use -n in structConvert
				            if (!importAllArray[inFileNum]) {
				            	// convert only the requested range
				            	if (endArray[inFileNum]) {
				            		// go to end of file
				            		rangeString = " -n " + start + ": ";
				            	} else { 
				            		// Inclusive end: start 5 with total 10 gives " -n 5:14", and
				            		// with the to-end flag the string is " -n 5: ".
				            		rangeString = " -n " + start + ":" + (start+total-1);
				            	}
				            	// Only set when importAll is off, since only then has the
				            	// converter cut the range.
				            	shouldReadInAll[inFileNum] = true;
				            }
				        }
				        long startTime = System.currentTimeMillis();
	
                    	StructureConverter stConvert = new StructureConverter(inFile.getAbsolutePath(), 
                    			tmpInFile.getAbsolutePath());

                    	// copy parameter flowVariables
                    	stConvert.parameterFlowVariableSetup(m_nodeName, nodeName, flowVariableMap);
                        // The range argument is appended even when it is the empty string.
                        stConvert.appendArg(rangeString);

                        if (ReaderUtils.isPdbType(inFileNameLC)) {
                        	stConvert.appendArg("-all_occ");
                        }

                        // Records the converter command line as a flow variable before the process
                        // starts.
                        pushCommandFlowVariable(stConvert.command());
                    	Process convertProc = stConvert.convert(tmpDir);
                    	// The process and its streams are published before waitFor, so the watcher
                    	// can drain its output and destroy it on cancel while this thread blocks;
                    	// an undrained output pipe could otherwise stall the child process.
                    	m_convertProc = convertProc;
						stdout = new BufferedInputStream(convertProc.getInputStream());
				        stderr = new BufferedInputStream(convertProc.getErrorStream());
						convertProc.waitFor();
						int exitValue = convertProc.exitValue();
						// A non-zero exit is only logged; the temporary file is still parsed, and
						// if it holds no structures the hasNext check below fails the run.
						if (exitValue != 0) {
							logger.warnWithFormat("Conversion failed for file '%s'. Backend returned exitvalue: %d",
									inFileName, exitValue);
						}
						m_convertProc = null;
				        // From here on this file is parsed from the temporary Maestro file instead
				        // of the original input.
				        inFileName = tmpInFile.toString();
				        outFiles[inFileNum] = inFileName;
						logger.infoWithFormat("Completed time %s", getElapsedTime(startTime));
				    } catch (Exception ex) {
				    	ex.printStackTrace();
				    	throw ex;
				    }
	            }
	        
	        }
	        //////////////////////////////////////////////
	        ///// END OF CHECKING INPUT VALUES  //////////
	        //////////////////////////////////////////////
	        
	        //////////////////////////////////////////////
	        ///// SET CONTAINER  FOR OUTPUT FILE  ////////
	        //////////////////////////////////////////////
	    	HashSet<String> allProps = new HashSet<String>();
	        
	        /////////////////////////////////////////////////////
	        ///////  DECLARE AND SET OUTPUT COLUMN PROPERTIES
	        /////////////////////////////////////////////////////
	        DataColumnSpecCreator dcsc = new DataColumnSpecCreator(m_outputColName, MaestroCell.TYPE);
	        DataColumnSpec newCol = dcsc.createSpec();
	        DataColumnSpec newCol_1 = null;
	        DataColumnSpec newCol_2 = null;
	        DataColumnSpec newCol_3 = null;
	        DataColumnSpec[] newCols = null;
	        if (m_addOriginColumns) {
	            DataColumnSpecCreator originDirCreator =
	            	new DataColumnSpecCreator("Origin_Directory", DataType.getType(StringCell.class));
	            newCol_1 = originDirCreator.createSpec();
	            DataColumnSpecCreator originFileCreator =
	            	new DataColumnSpecCreator("Origin_Filename", DataType.getType(StringCell.class));
	            newCol_2 = originFileCreator.createSpec();
	            DataColumnSpecCreator originHostCreator =
	            	new DataColumnSpecCreator("Origin_Hostname", DataType.getType(StringCell.class));
	            newCol_3 = originHostCreator.createSpec();
	            newCols = new DataColumnSpec[] {newCol, newCol_1, newCol_2, newCol_3};
	        } else {
	            newCols = new DataColumnSpec[] {newCol};
	        }
	        // Column order is fixed: Maestro column first, then directory, file name and host name
	        // when origin columns are on, matching configure.
	        final BufferedDataContainer container = exec.createDataContainer(new DataTableSpec(newCols));
	        // A limit of 0 possible values keeps the container from collecting nominal values for
	        // its columns.
	        container.setMaxPossibleValues(0);

	        //////////////////////////////////////////
	        ////  Actually Parse the files        ////
	        //////////////////////////////////////////
	        int rowNum = 0;
	        // Holds every structure of every file in all-files mode; it is turned into one cell
	        // after the loop.
	        StringBuffer sb_for_one_cell = new StringBuffer();
			logger.info("Preparing output");
            long prevTime = System.currentTimeMillis();
			for (int inFileNum=0;inFileNum<inFileNames.length;inFileNum++) {
	            String inFileName = outFiles[inFileNum].toString();
	            throwIfCanceled(m_exec);
	            
	            /////////////////////////////////////////////
	            ///////  GET THE EXTRA COLUMN INFORMATION
	            ////////////////////////////////////////////
	            String originDirectory = "";
	            String originFileName  = "";
	            String originHostName = "";
	
	            if (m_addOriginColumns) {
	            	// Origin values come from the original input name, not from the temporary
	            	// converted file.
	            	File inFile = new File(inFileNames[inFileNum]);
		            // Path.fromOSString turns the parent directory into a '/'-separated string.
		            originDirectory = Path.fromOSString(inFile.getParent()).toString();
		            // A non-file URL keeps its own form: the URL up to its file name.
		            if (!urls.get(inFileNum).getProtocol().equals("file")) {
		            	originDirectory = inFileNames[inFileNum].substring(0, inFileNames[inFileNum].lastIndexOf('/'));
		            }
		            originFileName = inFile.getName();
		            originHostName = "";
		            try {
		                // The host name is that of the machine running the node, whatever the
		                // file's source.
		                InetAddress addr = InetAddress.getLocalHost();
		                originHostName = addr.getHostName();
		            }
		            catch (UnknownHostException e) {
		            	logger.warn("Problem with getting HostName: " + e.getMessage() +
		                        ", setting s_knime_origin_hostname property to blank");
		            }
	            }
		        BufferedReader br = null;
	            Object reader = null;
		
		        ////////////////////////////////////
		        /////// Actually dump CT to output
	            long sizeOfInputFile = -1;
	            // Counts the compressed bytes read for gzipped input; for other input it stays
	            // null when passed to the parser.
	            ByteCountingStream bcs = null;
				try {
					File inFile = new File(inFileName);
                    if (useZipInput[inFileNum]) {
                        if (inFile.exists()) {
                            sizeOfInputFile = inFile.length();

                            // The local gzipped file flows through the byte counter, then the
                            // multi-member gunzip, then a reader using the platform default
                            // charset; the URL branch below decodes as ISO-8859-1.
                            reader = new BufferedReader(new InputStreamReader(
                                                                              new MultiMemberGZIPInputStream(
                                                                                                             bcs = new ByteCountingStream(new FileInputStream(inFile)))
                                                                             ));
                        } else {
                            URL url = new URL(inFileName);
                            InputStream inpStream = url.openStream();
                            bcs = new ByteCountingStream(inpStream);
                            reader = new BufferedReader(new InputStreamReader(
                                                                              new MultiMemberGZIPInputStream(bcs), "ISO-8859-1"
                                                                             ));
                        }
                    } else {
						if (inFile.exists()) {
                            sizeOfInputFile = inFile.length();
							reader = new BufferedReader(new FileReader(inFile));
                        } else {
							URL url = new URL(inFileName);
							// A missing remote resource raises an exception that the catch below
							// reports as "No output with parameters given".
							if(!SchrodFileUtils.urlExists(url)){
								throw new Exception("URL does not exist:"+url.toString());
							}
							reader = BufferedFileReader.createNewReader(url);
						}
					}
					// Registered for the final clearReaders call in addition to the close at the
					// end of each file.
					if (reader!=null) allTempReaders.add((Reader) reader);
				} catch (Exception ex) {
					exec.setProgress(1.0,"Error parsing input");
					logger.debug(ex.getMessage());
					ex.printStackTrace();
					// Any failure while opening is reported with a generic message; the original
					// cause is only logged at debug level.
					throw new InvalidSettingsException("No output with parameters given");
				}
				Iterator<String> allCts = null;
                if (shouldReadInAll[inFileNum]) {
                	// The converter has already cut the range, so the parser is told to import
                	// from structure 1 to the end of the file.
                	allCts = MAEFileUtils.parseBufferReaderForCTsIterator(
                			exec, bcs,(BufferedReader)reader, true, true, 
                			1,1000000,
                			inFileNum, inFileNames.length);
                } else {
                	// Otherwise the import-all flag, start, total and to-end flags from the
                	// settings decide which structures are returned, together with the file size.
                	allCts = MAEFileUtils.parseBufferReaderForCTsIteratorWithSize(
                			exec, bcs,(BufferedReader)reader, importAllArray[inFileNum], 
                			endArray[inFileNum], startArray[inFileNum], 
                			totalArray[inFileNum],sizeOfInputFile,
                			inFileNum, inFileNames.length);
                }
                
                // m_isCanceled is set by the watcher thread. The run then ends as canceled, without
                // returning the rows added so far.
                if (m_isCanceled) {
		            if (reader!=null) {
			            ((BufferedReader)reader).close();
		            }
	               	m_isCanceled = true;
	            	m_isRunning = false;
	            	m_isComplete = false;
	            	m_isError = false;
	            	m_status = "Canceled";
	               	notifyViews(this);
	               	throw new CanceledExecutionException("Execution Canceled");
                	
                }
				// An input with no structures fails the whole run with error status, even when
				// earlier files have already produced rows.
				if (!allCts.hasNext()) {
					if (reader!=null) {
						((BufferedReader)reader).close();
					}
		            m_isCanceled = false;
		            m_isRunning = false;
		            m_isComplete = false;
		            m_isError = true;
		            m_status = "Error";
	               	notifyViews(this);
					throw new InvalidSettingsException(
							"ERROR: MAEMultiFileReader: No Input read in with parameters given inFileName='" + inFileName + "'");
				}
				else if (m_loadIntoCell.equals(LOAD_ALL_FILES)) {
                	//first add all ct to stringbuffer, and then at the end add to output
                	while(allCts.hasNext()) {
                		String ctString = allCts.next();
                		MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString,allProps);
                		sb_for_one_cell.append(ctString);
                	}
                }
				else if (m_loadIntoCell.equals(LOAD_EACH_FILE)) {
					StringBuffer sb = new StringBuffer();
					while(allCts.hasNext()) {
						String ctString = allCts.next();
						MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString,allProps);
						sb.append(ctString);
					}
					// One row per file, keyed by the file index, e.g. the second file gives Row1.
					RowKey rk = new RowKey("Row"+inFileNum);
					String str = sb.toString();
					DataCell[] dc = null;
					if (m_addOriginColumns) {
						dc = new DataCell[] {MAEFileUtils.createMaestroInstance(str),
								new StringCell(originDirectory), new StringCell(originFileName),
								new StringCell(originHostName)};
					}
					else {
						dc = new DataCell[] {MAEFileUtils.createMaestroInstance(str)};
					}
					DataRow row = new DefaultRow(rk,dc);
					container.addRowToTable(row);
				}
				else {	//LOAD_EACH_CT
					while(allCts.hasNext()) {
						// The key comes from the counter shared by all files, so keys stay unique
						// across files.
						RowKey rk = new RowKey("Row" + rowNum);
						rowNum++;
						String ctString = allCts.next();
						DataCell[] dc = null;
						if (m_addOriginColumns) {
							dc = new DataCell[] {MAEFileUtils.createMaestroInstance(ctString),
									new StringCell(originDirectory), new StringCell(originFileName),
									new StringCell(originHostName)};
						}
						else {
							dc = new DataCell[] {MAEFileUtils.createMaestroInstance(ctString)};
						}
						MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString,allProps);
						DataRow row = new DefaultRow(rk,dc);
						container.addRowToTable(row);
					}
				}
				// Each reader is closed once its file has been parsed.
				if (reader!=null) {
					((BufferedReader)reader).close();
				}
			} // for each file
			// A cancel while the last file is parsed only ends its iterator early.
			throwIfCanceled(m_exec);
			// The single row for all files holds the Maestro cell, with missing origin cells when
			// origin columns are on, and uses the key Row1.
			if (m_loadIntoCell.equals(LOAD_ALL_FILES)) {
            	RowKey rk = new RowKey("Row" + 1);
            	String str = sb_for_one_cell.toString();
            	DataCell[] dc = m_addOriginColumns
            		? new DataCell[] {MAEFileUtils.createMaestroInstance(str), DataType.getMissingCell(),
            				DataType.getMissingCell(), DataType.getMissingCell()}
            		: new DataCell[] {MAEFileUtils.createMaestroInstance(str)};
            	DataRow row = new DefaultRow(rk,dc);
            	container.addRowToTable(row);
			}
            // The container must be closed before getTable is called below.
            container.close();
    		logger.info("Completed time " + (((System.currentTimeMillis() - prevTime) / 1000.0) + " seconds"));
	            
	        //clean up outFiles
	    	MAEFileUtils.clearReaders(allTempReaders);            
            // When the plugin preference asks for it, removes the temporary files that share the
            // job-name prefix, e.g. "job_0.mae".
            if (DraralinUIPlugin.deleteTempFiles()) {
            	MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
            }

	        ////////////////////////////////////////////////////////
	        //////  TERMINATE THREAD WATCHING FOR STDOUT/STDERR   //
	        ////////////////////////////////////////////////////////
	    	if (m_cancelCheckThread != null && m_cancelCheckThread.isAlive()) {
	    		m_cancelCheckThreadStop = true;
	    		try {
	    			m_cancelCheckThread.join();
	    		} catch (Exception e) { }
	            // Final drain for STDERR bytes that arrived after the watcher's last poll; only
	            // the streams of the last conversion are still held here.
	            if (stderr!=null) {
	                try {
	    				String errText = "";
	    				while (stderr!=null && stderr.available() > 0) {
	    					byte[] b = new byte[stderr.available()];
	    					stderr.read(b);
	    					StringTokenizer st = new StringTokenizer(new String(b), System.getProperty("line.separator"));
	    					while (st.hasMoreElements()) {
	    						errText = "STDERR: " + st.nextToken();
	    						logger.warn(errText);
	    						viewText[0] += errText + System.getProperty("line.separator");
	    						m_producedErrors = true;
	    					}
	                    }
	    				thisObj.notifyViews(thisObj);
	                } catch (IOException ioe) { stderr = null; }
	                stderr = null;
	            }
	            if (stdout!=null) {
	                try {
	    				while (stdout!=null && stdout.available() > 0) {
	    					byte[] b = new byte[stdout.available()];
	    					stdout.read(b);
	    					StringTokenizer st = new StringTokenizer(new String(b), System.getProperty("line.separator"));
	    					while (st.hasMoreElements()) {
	    						logger.debug("STDOUT: " + st.nextToken());
	    					}
	                    }
	                } catch (IOException ioe) { stdout = null; }
	                stdout = null;
	            }
			}

	    	// Marks the run finished before the column spec is completed.
	    	exec.setProgress(1.0,"Finished");
	    	m_isRunning = false;
			m_isCanceled = false;
			m_isError = false;
	    	m_isComplete = true;
	    	m_status = "Finished";
	    	notifyViews(this);
        	resetFlowVariables(nodeName);
	
	        /////////////////////////////////////////////
	        //////////  Create property hash table //////
	        /////////////////////////////////////////////
	        Hashtable<String,String> outProps = new Hashtable<String,String>();
	        try {
	        	String ctFieldsString = "";
	        	Iterator it = allProps.iterator();
	        	while (it.hasNext()) {
	            	ctFieldsString += it.next() + "\t";
	        	}
	        	ctFieldsString += "# atoms" + "\t";
	        	ctFieldsString += "# bonds" + "\t";        
	        	outProps.put("ct_fields",ctFieldsString);
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	        // The property names are known only after every file has been parsed, so the Maestro
	        // column spec is built again with them here.
	        dcsc.setProperties(new DataColumnProperties(outProps));
	        newCol = dcsc.createSpec();
	        if (m_addOriginColumns) {
	            newCols = new DataColumnSpec[] {newCol, newCol_1, newCol_2, newCol_3};
	        } else {
	            newCols = new DataColumnSpec[] {newCol};
	        }
	        // getTable is only valid after the close above.
	        BufferedDataTable cacheTable = container.getTable();
	
	        if (m_producedErrors) {
	            setWarningMessage("Reader has produced some warnings that might not have succeeded in loading all molecules");
	        }
	
	        // The cached rows are returned under the new spec, which adds the ct_fields property;
	        // the row data is unchanged.
	        return new BufferedDataTable[]{exec.createSpecReplacerTable(cacheTable, new DataTableSpec(newCols))};
			} finally {
				// Stops the watcher on every exit path, including exceptions and cancels thrown
				// above.
				m_cancelCheckThreadStop = true;
			}
        } else {
    		// Reached when the temporary directory setting does not name an existing directory.
    		throw new Exception("Temporary Directory '" + tmpDirStr + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException
    {
    	// Clears the error flag so a warning left by an earlier run does not carry over.
    	m_producedErrors = false;
        // Null settings mean the node has neither loaded settings nor been created from a file.
        if (null == m_frSettings) {
            throw new InvalidSettingsException("MAEMultiFileReader needs to be setup");
        }
        if (null != m_frSettings.getDataFileLocations()) {
            List<URL> urls = m_frSettings.getDataFileLocations();
            // An empty location list is rejected; unreachable URLs below only set a warning here,
            // while execute fails on them.
            if (urls.isEmpty()) throw new InvalidSettingsException("MAEMultiFileReader needs to be setup");
            for (URL url : urls) {
                try {
                    FileUtil.openStreamWithTimeout(url).close();
                } catch (IOException ex) {
                    setWarningMessage("Cannot access '" + url + "': "
                                      + ex.getMessage());
                }
            }
        } 
        Vector[] dataColumnSpecCreators = new Vector[1];
        for (int i=0;i<1;i++) {
        	dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;
        // The Maestro column is always added, so the spec built below always has at least one
        // column; the ct_fields property is added only by execute.
        dataColumnSpecCreators[0].add(new DataColumnSpecCreator(m_outputColName, MaestroCell.TYPE));
        if (m_addOriginColumns) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Origin_Directory", DataType.getType(StringCell.class)));
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Origin_Filename" , DataType.getType(StringCell.class)));
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Origin_Hostname" , DataType.getType(StringCell.class)));
        }

        /// create the table according to specifications of the file reader
        DataTableSpec[] dts = new DataTableSpec[1];
        if (dataColumnSpecCreators[0].size()>0) {
        	DataColumnSpec [] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[0].size()];
        	int j=0;
        	for (Enumeration specElements = dataColumnSpecCreators[0].elements();specElements.hasMoreElements();) {
        		dcsc = (DataColumnSpecCreator) specElements.nextElement();
        		allDataColumnSpecsForTable[j] = dcsc.createSpec();
        		j++;
        	}
        	dts[0] = new DataTableSpec(allDataColumnSpecsForTable);
        	return dts;
    	}
        return dts;
    }

    /**
     * Builds the settings from the config and adds each location to the dialog's history.
     */
    private void readSettingsFromConfiguration(final NodeSettingsRO settings) throws InvalidSettingsException
    {
        if (settings == null) {
            throw new NullPointerException("Can't read filereader node settings from null config object");
        }
        // read the settings
        StructureTableSettings newSettings = new StructureTableSettings(settings);
        // set the globals
        m_frSettings = newSettings;

        // also add the location as a String to the history - in case the dialog is being opened
        StringHistory h = StringHistory.getInstance(FILEREADER_HISTORY_ID);
        List<URL> urls = m_frSettings.getDataFileLocations();
        // With no locations the history is left as it is.
        if( urls == null) return;
        for(URL url : urls) {
            h.add(url.toString());
        }
    }

    /**
     * When exec reports a cancel, marks the run as canceled, updates the views and throws.
     */
    private void throwIfCanceled(final ExecutionContext exec) throws CanceledExecutionException
    {
        try {
            if (exec!=null) exec.checkCanceled();
        } catch (CanceledExecutionException cee) {
            m_isCanceled = true;
            m_isRunning = false;
            m_isComplete = false;
            m_isError = false;
            m_status = "Canceled";
            notifyViews(this);
            // The cancel is thrown again with a fixed message after the status and views are
            // updated.
            throw new CanceledExecutionException("Execution Canceled");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException
    {
    	// The string mode key is read first; only when it is missing are the legacy booleans used,
    	// and if they are missing too m_loadIntoCell keeps its current value.
    	try {
        	m_loadIntoCell = settings.getString(CFG_LOAD_FILE_INTO_CELL);
    	} catch (InvalidSettingsException e) {
    		try {
    			// BACKWARDS compatible with previous saved files
    			if (settings.getBoolean(CFG_LOAD_INTO_ONE_CELL)) {
    				m_loadIntoCell = LOAD_ALL_FILES;
    			}
    			else if (settings.getBoolean(CFG_LOAD_EACH_INTO_ONE_CELL)) {
    				m_loadIntoCell = LOAD_EACH_FILE;
    			}
    			else {
    				m_loadIntoCell = LOAD_EACH_CT;
    			}
    		} catch (InvalidSettingsException e2) {};
    	}
        // Reads the file locations and the other structure-table settings.
        readSettingsFromConfiguration(settings);
    	try {
            // Missing origin-column and column-name keys leave the current values unchanged.
            m_addOriginColumns = settings.getBoolean(CFG_ADD_ORIGIN_COLUMNS);
    	} catch (Exception e) {};
    	try {
            m_outputColName = settings.getString("output_column_name");
    	} catch (Exception e) {};

        // Shows again the warning from the last run, if that run read any STDERR text.
        if (m_producedErrors) {
            setWarningMessage("Reader has produced some warnings that might not have succeeded in loading all molecules");
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
    {
        if (settings == null) {
            throw new NullPointerException("Can't write filereader node settings into null config object.");
        }
        // The string mode and the two derived legacy booleans are all written; e.g. LOAD_EACH_CT
        // writes false and false, which the legacy branch maps back to LOAD_EACH_CT.
        settings.addString(CFG_LOAD_FILE_INTO_CELL, m_loadIntoCell);
        settings.addBoolean(CFG_ADD_ORIGIN_COLUMNS, m_addOriginColumns);
        
        settings.addBoolean(CFG_LOAD_INTO_ONE_CELL, m_loadIntoCell.equals(LOAD_ALL_FILES));
        settings.addBoolean(CFG_LOAD_EACH_INTO_ONE_CELL, m_loadIntoCell.equals(LOAD_EACH_FILE));
        settings.addString("output_column_name", m_outputColName);
        // Unconfigured nodes save default structure-table settings.
        StructureTableSettings s = m_frSettings;
        if (s == null)
        {
            // create default settings if not configured yet
            s = new StructureTableSettings();
        }
        s.saveToConfiguration(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException
    {
        if (settings == null) {
            throw new InvalidSettingsException("Can't read filereader node settings from null config object");
        }
        // Exceptions for missing or mistyped keys are caught here, so only a null settings object
        // is rejected; loadValidatedSettingsFrom falls back when keys are absent.
        try {
        	settings.getString(CFG_LOAD_FILE_INTO_CELL);
            settings.getBoolean(CFG_ADD_ORIGIN_COLUMNS);
            settings.getBoolean(CFG_LOAD_INTO_ONE_CELL);
            settings.getBoolean(CFG_LOAD_EACH_INTO_ONE_CELL);
    	} catch (Exception e) {};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException
    {
    	// Without settings or locations no saved status is restored.
    	if (m_frSettings == null) {
    		return;
    	}
        List<URL> urls = m_frSettings.getDataFileLocations();
        if (urls == null) {
            return;
        }
        for(URL url : urls) {
            try {
                // A location that can no longer be reached is only logged at info level; loading
                // goes on.
                FileUtil.openStreamWithTimeout(url).close();
            } catch (IOException ioex) {
                logger.info("The file '" + url.toString() + "' can't be accessed anymore!");
            }
        }
        try {

            // reading file
            File internalDataXMLFile = new File(nodeInternDir, "internalData.xml");
            // Status and view text are restored only when a previous save wrote this file.
            if (internalDataXMLFile.exists()) {
                FileInputStream fis = new FileInputStream(internalDataXMLFile);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();

                // reading status fields
                m_status    = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled= config.getBoolean("iscanceled_setting");
                m_isComplete= config.getBoolean("iscomplete_setting");
                m_isError   = config.getBoolean("iserror_setting");

                // A missing or partial view entry is ignored and leaves the current view text in
                // place.
                for (int viewNum = 0; viewNum < 1; viewNum++) {
                    try {
                        Config subConfig = config.getConfig("view_" + viewNum);
                        viewText[viewNum] = subConfig.getString("view");
                        beforeViewText[viewNum] = subConfig.getString("bview");
                        afterViewText[viewNum] = subConfig.getString("aview");
                        viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                    } catch(Exception e) {};
                }

            }
        } catch (InvalidSettingsException e) {
            // Settings read errors are wrapped as IOException, keeping the original as the cause.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
		}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException
    {
    	// saving status and view text
        Config config = new NodeSettings("MAEMultiFileReader_internal");
        // The keys written here are the ones loadInternals reads back.
        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);
        for (int viewNum=0;viewNum<1;viewNum++) {
            Config subConfig = config.addConfig("view_" + viewNum);
            if (viewText[viewNum] != null) {
            	// remove form-feed characters
                viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\f'), "");
            	subConfig.addString("view", viewText[viewNum]);
            } else {
            	subConfig.addString("view", "");
            }
            subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
            if (beforeViewText[viewNum] != null) {
            	subConfig.addString("bview", beforeViewText[viewNum]);
            } else {
            	subConfig.addString("bview", "");
            }
            if (afterViewText[viewNum] != null) {
            	subConfig.addString("aview", afterViewText[viewNum]);
            } else {
            	subConfig.addString("aview", "");
            }
        }

        // The same file name that loadInternals looks for.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);

        config.saveToXML(fos);
    }

}
