/*
 * Reads one or more SMILES text sources into a table with a Smiles column and a Title column; a
 * source can be a local file or a URL, plain or gzip-compressed. configure requires the locations
 * held in StructureTableSettings, which come from loaded settings or from the creation context,
 * and declares the output columns. execute probes every location, reads each one line by line
 * within its per-file range, and adds one row for each non-blank line. While it reads, a watcher
 * thread polls for user cancellation every 10 ms and signals the reading loop through
 * m_isCanceled. execute stops that thread through m_cancelCheckThreadStop in a finally block.
 */
package com.draralin.knime.node.smilesreader;

import com.draralin.knime.readers.StructureTableSettings;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.base.node.util.BufferedFileReader;
import org.knime.chem.types.SmilesCell;
import org.knime.core.data.DataCell;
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
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of the Smiles file reader.
 * Reads Smiles files into a table with a Smiles and a title column.
 * 
 */
public class SmilesFileReaderNodeModel extends SchroNodeModel {

    // key strings for settings saved to / loaded from model settings
    public static final String CFG_LOAD_INTO_ONE_CELL = "load_into_one_cell";

    /**
     * Settings key for m_loadEachIntoOneCell; validateSettings requires both this key and
     * CFG_LOAD_INTO_ONE_CELL.
     */
    public static final String CFG_LOAD_EACH_INTO_ONE_CELL = "load_each_into_one_cell";

    /**
     * Saved under CFG_LOAD_INTO_ONE_CELL by saveSettingsTo and restored by
     * loadValidatedSettingsFrom.
     */
    boolean m_loadIntoOneCell = false;

    boolean m_loadEachIntoOneCell = false;

    private static final NodeLogger logger = NodeLogger.getLogger(SmilesFileReaderNodeModel.class);

    /**
     * Holds the data file locations and the per-file import ranges. It is null until settings are
     * loaded or a creation context supplies a URL, and configure rejects it while null.
     */
    private StructureTableSettings m_frSettings;

    /** Constructor - create no input and one output port. */
    public SmilesFileReaderNodeModel() {
        // No input ports and one output port, which carries the table built in execute.
        super(0, 1);
        m_frSettings = null;
    }
    
    /** Constructor - preset the data file location from the creation context. */
    public SmilesFileReaderNodeModel(NodeCreationContext context) {
        this();
        m_frSettings = new StructureTableSettings();
        // The URL from the context becomes the only location; all other settings keep the defaults
        // of a new StructureTableSettings.
        m_frSettings.setDataFileLocations(Collections.singletonList(context.getUrl()));
    }
    


    /**
     * Nothing is cleared here because execute resets its flags and stream fields at the start of
     * every run.
     */
    @Override
    protected void reset() {
    }

    
    
    
    /**
     * Written by execute to ask the watcher thread to exit; it is volatile so the watcher sees the
     * change.
     */
    volatile boolean m_cancelCheckThreadStop = false;
    /**
     * Set by the watcher whenever it exits; the reading loops poll it so they can stop early.
     */
    volatile boolean m_isCanceled = false;
    Thread m_cancelCheckThread = null;
    /**
     * If set, the watcher destroys and clears this process when it exits.
     */
    Process m_convertProc = null;
    /**
     * The watcher logs these process streams at debug level while they are non-null; execute sets
     * both to null before starting it.
     */
    BufferedInputStream stderr = null;
    BufferedInputStream stdout = null;

    @Override
    protected BufferedDataTable[] execute(BufferedDataTable[] data,
            ExecutionContext exec) throws Exception {
        
        final File tmpDir = getTempDir();
        final Vector<File> allTempFiles = new Vector<File>();
        final Vector<Reader> allTempReaders = new Vector<Reader>();

        exec.setProgress(.01, "Starting to parse input...");

        // A final copy, so the anonymous watcher thread can use the execution context.
        final ExecutionContext m_exec = exec;

        stderr = null;
        stdout = null;
        // Both flags must be false before the thread starts, otherwise a flag left over from a
        // previous run would stop the watcher or the reading at once.
        m_cancelCheckThreadStop = false;
        m_isCanceled = false;
        m_cancelCheckThread = new Thread() {
            public void run() {
                boolean isCan = false;
                while (!isCan) {
                    try {
                        if (m_cancelCheckThreadStop) {
                            isCan = true;
                        } else {
                            // check for cancelations or errors from the
                            // executor
                            if (m_exec != null) {
                                // Throws CanceledExecutionException once the user cancels, which
                                // ends the loop through the catch below.
                                m_exec.checkCanceled();
                            }
                            if (stderr != null) {
                                try {
                                    // Reads whatever bytes are available at that moment and logs
                                    // them line by line. StringTokenizer treats each character of
                                    // the line separator as a delimiter, so empty lines produce no
                                    // log entry.
                                    while (stderr.available() > 0) {
                                        byte[] b = new byte[stderr.available()];
                                        stderr.read(b);
                                        StringTokenizer st = new StringTokenizer(
                                                new String(b),
                                                System.getProperty("line.separator"));
                                        while (st.hasMoreElements()) {
                                            logger.debug("STDERR: " + st.nextToken());
                                        }
                                    }
                                } catch (IOException ioe) {
                                    // A stream that fails is set to null so that later polls skip
                                    // it instead of failing again.
                                    stderr = null;
                                    ioe.printStackTrace();
                                }
                            }
                            if (stdout != null) {
                                try {
                                    while (stdout.available() > 0) {
                                        byte[] b = new byte[stdout.available()];
                                        stdout.read(b);
                                        StringTokenizer st = new StringTokenizer(
                                                new String(b),
                                                System.getProperty("line.separator"));
                                        while (st.hasMoreElements()) {
                                            logger.debug("STDOUT: " + st.nextToken());
                                        }
                                    }
                                } catch (IOException ioe) {
                                    stdout = null;
                                    ioe.printStackTrace();
                                }
                            }
                            // Polls every 10 ms; an interrupt during the sleep ends the watcher in
                            // the same way as a cancellation.
                            Thread.sleep(10);
                        }
                    } catch (InterruptedException ie) {
                        isCan = true;
                    } catch (CanceledExecutionException cee) {
                        isCan = true;
                    }
                    // Every exit path sets m_isCanceled, including the normal stop request.
                    // execute requests that stop once reading has ended or failed.
                    if (isCan) {
                        m_isCanceled = true;
                        if (m_convertProc != null) {
                            m_convertProc.destroy();
                            m_convertProc = null;
                        }
                    }
                }
            }
        };
        m_cancelCheckThread.start();

        // The range arrays are indexed by file position, so each must have at least as many
        // entries as there are URLs.
        List<URL> urls = m_frSettings.getDataFileLocations(); 
        boolean[] importAllArray = m_frSettings.getImportAllArray(); 
        int[] startArray = m_frSettings.getStartArray();
        boolean[] endArray = m_frSettings.getEndArray();
        int[] totalArray = m_frSettings.getTotalArray();

        String[] inFileNames = new String[urls.size()];
        for (int i=0; i < urls.size(); i++) {
            URL url = urls.get(i);
            try {
                // Opening and closing a stream checks that each location can be reached before any
                // rows are written.
                FileUtil.openStreamWithTimeout(url).close();
            } catch (IOException ex) {
                // The watcher is already running and the try/finally that stops it begins further
                // down, so it has to be stopped here before throwing.
                m_cancelCheckThreadStop = true;
                throw new InvalidSettingsException("Cannot access '" + url + "': " + ex.getMessage(), ex);
            }
            // File URLs become absolute paths so that the File.exists checks below find them.
            // Other URLs stay as strings and are parsed back into URLs when they are opened.
            if (url.getProtocol().equals("file")) {
                inFileNames[i] = FileUtil.getFileFromURL(url).getAbsolutePath();
            } else {
                inFileNames[i] = url.toString();
            }
        }

        // create the output table

        DataColumnSpecCreator dcsc = new DataColumnSpecCreator("Smiles", DataType
                .getType(SmilesCell.class));
        DataColumnSpec newCol = dcsc.createSpec();
        DataColumnSpecCreator dcsc2 = new DataColumnSpecCreator("Title", DataType
                .getType(StringCell.class));
        DataColumnSpec newCol2 = dcsc2.createSpec();
        DataColumnSpec[] newCols = { newCol, newCol2 };
        BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(
                newCols));
        // No possible-value sets are collected for the column domains.
        c.setMaxPossibleValues(0);

        // Row keys are counted across all files, giving Row0, Row1 and so on without clashes; a
        // line that yields no row takes no number.
        int rowNum = 0;
        try {
        for (int inFileNum = 0; inFileNum < inFileNames.length; inFileNum++) {
            String inFileName = inFileNames[inFileNum].toString();
            if (m_isCanceled)
                break;

            Reader reader = null;
            long sizeOfInputFile = -1;
            ByteCountingStream bcs = null;
            File inFile = new File(inFileName);

            try {
                // create a reader on either the .gz or the regular file
                if (inFileName.toLowerCase().endsWith(".gz")) {
                    // For a local .gz file the compressed size is the progress reference.
                    // ByteCountingStream sits below the gzip stream, so its count is in compressed
                    // bytes.
                    if (inFile.exists()) {
                        sizeOfInputFile = inFile.length();
                        // Decodes with the platform default charset, whereas the remote .gz branch
                        // decodes as ISO-8859-1.
                        reader = new BufferedReader(new InputStreamReader(
                                new MultiMemberGZIPInputStream(bcs = new ByteCountingStream(
                                        new FileInputStream(inFile)))));
                    } else {
                        URL url = new URL(inFileName);
                        URLConnection conn = url.openConnection();
                        // This is -1 when the server sends no length, which keeps the file's
                        // progress share at 0.
                        sizeOfInputFile = conn.getContentLengthLong();
                        InputStream inpStream = conn.getInputStream();
                        reader = new BufferedReader(
                                new InputStreamReader(
                                        new MultiMemberGZIPInputStream(
                                                bcs = new ByteCountingStream(inpStream)),
                                                "ISO-8859-1"));
                    }
                } else {
                    if (inFile.exists()) {
                        sizeOfInputFile = inFile.length();
                        // Plain local files have no byte counter. Progress compares lengthReadIn,
                        // which leaves out line terminators, with the byte size, so it is
                        // approximate.
                        reader = new BufferedReader(new FileReader(inFile));
                    } else {
                        URL url = new URL(inFileName);
                        // Remote plain files leave sizeOfInputFile at -1, so their progress share
                        // stays at 0.
                        reader = BufferedFileReader.createNewReader(url);
                    }
                }
                if (reader != null) {
                    // Collected so the finally block can close every reader, even when reading
                    // stops with an exception.
                    allTempReaders.add(reader);
                }
            } catch (Exception ex) {
                exec.setProgress(1.0, "Error parsing input");
                // Any failure to open a source ends the run with this generic message; the finally
                // block still stops the watcher.
                throw new InvalidSettingsException("ERROR: SmilesFileReader: No output with parameters given");
            }

            boolean waitToStart = false;
            boolean started = false;
            boolean waitToTotal = false;
            waitToStart = (!importAllArray[inFileNum] &&
                           startArray[inFileNum] > 1);
            started = (importAllArray[inFileNum] ||
                       startArray[inFileNum] == 1);
            waitToTotal = (!importAllArray[inFileNum] &&
                           !endArray[inFileNum] &&
                           startArray[inFileNum] == 1);

            int numReadIn = 0;
            // Starts at 1 so that, while lines are being skipped, it equals the 1-based number of
            // the current line.
            int numSkipped = 1;
            int lengthReadIn = 0;
            String inputL = "";
            while ((inputL = ((BufferedReader) reader).readLine()) != null) {
                // Counts characters without line terminators; it is used only for the progress of
                // plain local files.
                lengthReadIn += inputL.length();

                if (waitToStart) {
                    if (numSkipped<startArray[inFileNum]) {
                        numSkipped++;
                        continue;
                    } else {
                        waitToStart = false;
                        started = true;
                        waitToTotal = !endArray[inFileNum];
                    }
                }
                // This counts stored rows, not lines, because a blank line continues before
                // numReadIn is incremented.
                if (waitToTotal &&
                    totalArray[inFileNum]<=numReadIn) {
                    started = false;
                    break;
                }

                if (m_isCanceled)
                    break; // done with this file

                // The first token, split on space, comma, tab or form feed, is the SMILES. A blank
                // or delimiter-only line has no token and is skipped.
                StringTokenizer st = new StringTokenizer(inputL, " ,\n\t\f");
                if (!st.hasMoreTokens())
                    continue;
                RowKey rk = new RowKey("Row" + rowNum);
                rowNum++;
                String smilesString = st.nextToken();
                String titleString = "";
                if (st.hasMoreTokens()) {
                    // Changing the delimiters to newline returns the rest of the line after the
                    // SMILES, which is then trimmed; for "CCO\tethanol 95%" the title is "ethanol
                    // 95%".
                    titleString = st.nextToken("\n").trim();
                }

                DataCell[] dc = new DataCell[] {
                        MAEFileUtils.createSmilesInstance(smilesString),
                        new StringCell(titleString) };
                DataRow row = new DefaultRow(rk, dc);
                c.addRowToTable(row);
                double perc = 0;
                if (sizeOfInputFile <= 0) {
                    // The size of a non-local file can be unknown; its share then stays at 0.
                    perc = 0;
                } else if (bcs != null) {
                    // Progress within the file is measured in bytes against the file size.
                    perc = (double) (bcs.bytesRead()) / sizeOfInputFile;
                } else {
                    perc = (double) (lengthReadIn) / sizeOfInputFile;
                }
                // Each file gets an equal share of the overall progress: with 4 files and the
                // second file half read, this gives 1/4 + 0.5/4 = 0.375.
                perc = ((double) (inFileNum) / (double) (inFileNames.length))
                        + (perc / (double) (inFileNames.length));
                exec.setProgress(perc);
                numReadIn++;
            } // loop until the end of the current file

            // close the files
            if (reader != null) {
                ((BufferedReader) reader).close();
            }
        } // loop over all the files
        // The watcher sets m_isCanceled when the user cancels, and the loops above then stop early.
        if (m_isCanceled) {
            throw new CanceledExecutionException("Execution canceled");
        }
        } finally {
            // Stops the watcher and releases every reader opened above, also when reading fails.
            m_cancelCheckThreadStop = true;
            for (Reader r : allTempReaders) {
                try {
                    r.close();
                } catch (IOException ioe) {
                    logger.debug("Could not close reader: " + ioe.getMessage());
                }
            }
        }

        // and at last we close the table repository.
        c.close();

        // cleanup the files, if not desired otherwise

        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean(
                "delete.temp")) {
            // When the delete.temp preference is set, each file in allTempFiles is deleted. So is
            // every file in the temp directory whose name starts with that file's base name
            // followed by _bad.
            Iterator<File> itf = allTempFiles.iterator();
            while (itf.hasNext()) {
                File f = itf.next();
                f.delete();
                // The base name is everything before the last dot, so "data.mae" gives "data". A
                // name with no dot makes substring(0, -1) throw.
                String prefix = f.getName().substring(0,
                        f.getName().lastIndexOf("."));
                String[] fileNames = tmpDir.list();
                for (int i = 0; i < fileNames.length; i++) {
                    if (fileNames[i].startsWith(prefix + "_bad")) {
                        logger.debug("Deleting temporary file '"
                              + tmpDir.getAbsolutePath()
                              + System
                                  .getProperty("file.separator")
                              + fileNames[i]
                              + "'");
                        new File(tmpDir, fileNames[i]).delete();
                    }
                }
            }
            allTempFiles.clear();
        }

        // The finally block has already asked the watcher to stop. join waits until it has exited,
        // so it no longer reads the streams or destroys the process after execute returns.
        if ((m_cancelCheckThread != null) && (m_cancelCheckThread.isAlive())) {
            m_cancelCheckThreadStop = true;
            try {
                m_cancelCheckThread.join();
            } catch (Exception e) {
            }
            if (stderr != null) {
                try {
                    while (stderr.available() > 0) {
                        byte[] b = new byte[stderr.available()];
                        StringTokenizer st = new StringTokenizer(
                                new String(b),
                                System.getProperty("line.separator"));
                        while (st.hasMoreElements()) {
                            logger.debug("STDERR: " + st.nextToken());
                        }
                    }
                } catch (IOException ioe) {
                    stderr = null;
                }
                stderr = null;
            }
            if (stdout != null) {
                try {
                    while (stdout.available() > 0) {
                        byte[] b = new byte[stdout.available()];
                        StringTokenizer st = new StringTokenizer(
                                new String(b),
                                System.getProperty("line.separator"));
                        while (st.hasMoreElements()) {
                            logger.debug("STDOUT: " + st.nextToken());
                        }
                    }
                } catch (IOException ioe) {
                    stdout = null;
                }
                stderr = null;
            }
        }

        exec.setProgress(1.0, "Finished");

        notifyViews(this);
        // The table is taken from the container closed earlier; getTable is valid only after
        // close.
        BufferedDataTable cacheTable = c.getTable();
        return new BufferedDataTable[] { cacheTable };
    }

  
    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
    throws InvalidSettingsException {

        // This is null when the node was created without a context and no settings have been
        // loaded. execute relies on this check because it uses m_frSettings without one.
        if(m_frSettings==null) {
            throw new InvalidSettingsException("Smiles Reader needs to be setup");
        }
        
    	// An empty location list is an error, while a null list passes and only the output spec is
    	// returned.
    	if(m_frSettings.getDataFileLocations() !=null) { 

    	    List<URL> urls = m_frSettings.getDataFileLocations();

    		if(urls.isEmpty()) {
    			throw new InvalidSettingsException("Smiles Reader needs to be setup");
    		}

    	    for (URL url : urls) {
    	        try {
    	            // Here an unreachable location only produces a warning; execute turns the same
    	            // failure into an error.
    	            FileUtil.openStreamWithTimeout(url).close();
    	        } catch (IOException ex) {
    	            setWarningMessage("Cannot access '" + url + "': " + ex.getMessage());
    	        }
    	    }
    	}
        // Must match the columns built in execute: the same names and types in the same order.
        DataTableSpec dts = new DataTableSpec(
                new String[] { "Smiles", "Title" }, new DataType[] {
                        DataType.getType(SmilesCell.class),
                        DataType.getType(StringCell.class) });
        return new DataTableSpec[] { dts };
    }

    
    /**
     * Replaces the whole settings object, so no location or range from the previous settings
     * survives.
     */
    private void readSettingsFromConfiguration(final NodeSettingsRO settings) throws InvalidSettingsException {

        if (settings == null) {
            throw new NullPointerException("Can't read filereader node settings from null config object");
        }

        StructureTableSettings newSettings = new StructureTableSettings(settings);

        m_frSettings = newSettings;
    }
    
    
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        
        printPluginVersion(settings);
        // getBoolean throws InvalidSettingsException when a key is missing; validateSettings
        // checks both keys first.
        m_loadEachIntoOneCell = settings.getBoolean(CFG_LOAD_EACH_INTO_ONE_CELL);
        m_loadIntoOneCell = settings.getBoolean(CFG_LOAD_INTO_ONE_CELL);
        readSettingsFromConfiguration(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        if (settings == null) {
            throw new NullPointerException("Can't write filereader node settings into null config object.");
        }

        settings.addBoolean(CFG_LOAD_INTO_ONE_CELL, m_loadIntoOneCell);
        settings.addBoolean(CFG_LOAD_EACH_INTO_ONE_CELL, m_loadEachIntoOneCell);
        
        // With no settings yet, a default StructureTableSettings is written, so saving works
        // before any location is set.
        StructureTableSettings s = m_frSettings;
        if (s == null) {
            s = new StructureTableSettings();
        }
        
        s.saveToConfiguration(settings);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        if (settings == null) {
            throw new NullPointerException("Can't read filereader node settings from null config object");
        }
        // Only the two flags are checked here; the StructureTableSettings keys are read, and can
        // fail, later in loadValidatedSettingsFrom.
        settings.getBoolean(CFG_LOAD_INTO_ONE_CELL);
        settings.getBoolean(CFG_LOAD_EACH_INTO_ONE_CELL);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        // Nothing is read from nodeInternDir. Loading only probes each location and, if one cannot
        // be opened, logs at info level without failing.
        if (m_frSettings == null) {
            return;
        }

        List<URL> urls = m_frSettings.getDataFileLocations();

        if (urls == null) {
            return;
        }

        for (URL url : urls) {
            try {
                FileUtil.openStreamWithTimeout(url).close();
            } catch (IOException ioex) {
                logger.info("The file '" + url.toString() + "' can't be accessed anymore!");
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

    }

}
