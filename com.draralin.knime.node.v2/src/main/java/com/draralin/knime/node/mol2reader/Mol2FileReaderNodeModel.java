/*
 * Reads one or more Mol2 files, plain or gzip-compressed, into a single-column KNIME table with
 * one Mol2 cell per structure. Settings arrive through validateSettings and
 * loadValidatedSettingsFrom, both of which go through readSettingsFromConfiguration to build a
 * Mol2FileReaderNodeSettings holding the locations and per-file import options. configure checks
 * that those files exist before execute runs. execute starts a watcher thread that polls for
 * cancellation while the main thread opens each file in turn, lets MAEFileUtils split it into Mol2
 * strings and appends each string as a row. The two threads share state through the volatile stop
 * and cancel flags and through the stream and process fields.
 */
package com.draralin.knime.node.mol2reader;

import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MultiMemberGZIPInputStream;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.chem.types.Mol2Cell;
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
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.util.StringHistory;

/**
 * This is the model for the Mol2FileReader reader node.  
 *
 */
public class Mol2FileReaderNodeModel extends NodeModel {
   /**
    * Key of the static StringHistory that readSettingsFromConfiguration and addToFileHistory add
    * to and getFileHistory reads, so all instances of this node share one recent-file list.
    */
   public static final String FILEREADER_HISTORY_ID = "Mol2FileReaderfile";

   /**
    * Saved and loaded under CFG_LOAD_INTO_ONE_CELL; both this flag and m_loadEachIntoOneCell are
    * stored beside the Mol2FileReaderNodeSettings keys, not inside them.
    */
   boolean m_loadIntoOneCell = false;

   boolean m_loadEachIntoOneCell = false;
   private static final NodeLogger logger = NodeLogger
            .getLogger(Mol2FileReaderNodeModel.class);
   
   public static final String CFG_LOAD_INTO_ONE_CELL = "load_into_one_cell";

   public static final String CFG_LOAD_EACH_INTO_ONE_CELL = "load_each_into_one_cell";
  
   /**
    * Null until settings are loaded; configure treats null as having no files and fails, so
    * execute can dereference it once configure has passed.
    */
   private Mol2FileReaderNodeSettings m_frSettings = null;
   
   /**
    * Constructor for the node model.
    */
   public Mol2FileReaderNodeModel() {
   
       // no incoming port and one outgoing port
       super(0, 1);
   }

   /**
    * There is nothing to clear, because execute resets its own flags and stream fields at the
    * start of every run.
    */
   @Override
    protected void reset() {
   }
   
   /**
    * Volatile because the watcher thread and execute both use them: m_cancelCheckThreadStop asks
    * the watcher to exit, and m_isCanceled is set by the watcher and polled by the reading loop
    * between files.
    */
   volatile boolean m_cancelCheckThreadStop = false;
   volatile boolean m_isCanceled = false;
   Thread     m_cancelCheckThread = null;
   /**
    * While set, m_convertProc is destroyed and cleared by the watcher when it exits; stderr and
    * stdout are drained into the debug log line by line for as long as they are non-null.
    */
   Process    m_convertProc = null;
   BufferedInputStream stderr = null, stdout = null;
   @Override
   protected BufferedDataTable[] execute(final BufferedDataTable[] data,
           final ExecutionContext exec) throws Exception {
       // The temporary directory comes from the plugin preference store and must be an existing
       // directory, otherwise the run fails before any file is opened.
       final String tmpDirStr = DraralinUIPlugin.getDefault()
        .getPreferenceStore().getString("temp.dir");
       File tmpDir = new File(tmpDirStr);
       Vector<File> allTempFiles = new Vector<File>();
       if (!tmpDir.exists() || !tmpDir.isDirectory()) {
           throw new Exception("Temporary Directory '" + tmpDirStr  + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
       }
       exec.setProgress(0.01, "Starting to parse input...");
       final ExecutionContext m_exec = exec;
       // These fields outlive a previous execute, so they are cleared here to make each run start
       // fresh.
       stderr = null;
       stdout = null;
       m_cancelCheckThreadStop = false;
       m_isCanceled = false;
       
       // The watcher loops every 10 ms: it calls checkCanceled, drains stderr and stdout, and ends
       // when the stop flag is set, it is interrupted, or the user cancels. Each of these exits
       // sets m_isCanceled and destroys m_convertProc, so a normal stop also leaves m_isCanceled
       // true.
       m_cancelCheckThread = new Thread() {
           @Override
            public void run() {
               boolean isCan = false;
               while (!isCan) {
                   try {
                       if (m_cancelCheckThreadStop) {
                           isCan = true;
                       } else {
                           if (m_exec != null) {
                               m_exec.checkCanceled();
                           }
                           if (stderr != null) {
                               try {
                                   // available() sizes the buffer, so each pass takes only bytes
                                   // already buffered and does not wait for more; the text is then
                                   // split on the platform line separator.
                                   while (stderr.available() > 0) {
                                       byte[] b = new byte[stderr.available()];
                                       stderr.read(b);
                                       StringTokenizer st = new StringTokenizer(
                                               new String(b), System
                                                       .getProperty("line.separator"));
                                       while (st.hasMoreElements()) {
                                           logger.debug("STDERR: "
                                                   + st.nextToken());
                                       }
                                   }
                               } catch (java.io.IOException ioe) {
                                   // A stream that throws is dropped so later passes skip it
                                   // instead of failing again.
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
                                               new String(b), System
                                                       .getProperty("line.separator"));
                                       while (st.hasMoreElements()) {
                                           logger.debug("STDOUT: "
                                                   + st.nextToken());
                                       }
                                   }
                               } catch (java.io.IOException ioe) {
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
       // The watcher is started before any file is opened, so cancellation is noticed throughout
       // the read.
       this.m_cancelCheckThread.start();
    
       String[] inFileNames = m_frSettings.getDataFileLocations();
       String absInFileName = "";
       String[] outFiles = new String[inFileNames.length];
       // One flag per file, set when the name ends in .gz in any letter case, e.g.
       // "ligands.MOL2.GZ".
       boolean[] useZipInput = new boolean[inFileNames.length];

       int numberOfLigandsRead = 0;
       
       // One column "Mol2" of Mol2Cell, the same spec configure returns, so downstream nodes see
       // one spec before and after the run.
       DataColumnSpecCreator dcsc = new DataColumnSpecCreator("Mol2", DataType.getType(Mol2Cell.class));
       DataColumnSpec newCol = dcsc.createSpec();
       DataColumnSpec[] newCols = new DataColumnSpec[] { newCol };     
       BufferedDataContainer c = exec.createDataContainer(new DataTableSpec(newCols));
       c.setMaxPossibleValues(0);
       
       
       // Row keys count across all files: if the first file gives Row0 to Row4, the second file
       // continues at Row5, keeping keys unique in the single table.
       int rowNum = 0;
       try {
       for (int inFileNum=0; inFileNum < inFileNames.length; inFileNum++) {
           String inFileName = inFileNames[inFileNum].toString();
           
        
           // Checked between files; a cancel leaves the loop, and the rows already added are
           // closed into the returned table.
           if (m_isCanceled) {
               break;
           }
           
           BufferedReader br = null;
           long sizeOfInputFile = -1;
           ByteCountingStream bcs = null;
           try {
               if (inFileName.toLowerCase().endsWith(".gz")) {
                   useZipInput[inFileNum] = true;
               }

               if (useZipInput[inFileNum]) {
                   File f = new File(inFileName);
                  
                   // For gzip input the size is that of the compressed file; bcs wraps the raw
                   // file stream beneath the decompressor and is passed to the parser together
                   // with this length.
                   sizeOfInputFile = f.length();
                   br = new BufferedReader(new InputStreamReader(
                           new MultiMemberGZIPInputStream(
                                  bcs = new ByteCountingStream( 
                                          new FileInputStream(f)))));
               } else {
                   File f = new File(inFileName);
                   // Plain files are read with FileReader using the platform default charset, and
                   // bcs stays null for them.
                   br = new BufferedReader(new FileReader(f));
                   sizeOfInputFile = f.length();
               }
           } catch (Exception ex) {
               if (bcs != null) {
                   try { bcs.close(); } catch (IOException e) {}
               }
               exec.setProgress(1, "Error parsing input");
            throw new InvalidSettingsException(
                    "ERROR: Mol2FileReader: No output with parameters given");
           }

       
           try {
           Iterator<String> allSDs = null;
           // This file's options are fetched by index inFileNum, which works because the settings
           // keep every option array aligned with the location list; the file index and count,
           // e.g. 1 of 3, go along as well.
           allSDs = MAEFileUtils.parseBufferReaderForMOL2Iterator(
                   exec,
                   bcs, 
                   br, 
                   m_frSettings.m_importAllStructures[inFileNum],  
                   m_frSettings.m_importToEnd[inFileNum],  
                   m_frSettings.m_startLigand[inFileNum],  
                   m_frSettings.m_totalLigand[inFileNum],
                   sizeOfInputFile,
                   inFileNum, inFileNames.length
           );

           // A file that yields no structures under its options fails the whole run rather than
           // adding zero rows.
           if (!allSDs.hasNext()) {
            throw new InvalidSettingsException(
                    "ERROR: Mol2FileReader: No Input read in with parameters given inFileName='"+inFileName+"'");
        }

           if (m_isCanceled) {
               break;
           }
           while (allSDs.hasNext()) {
               RowKey rk = new RowKey("Row" + rowNum);
               rowNum++;
               String ctString = allSDs.next();
               DataCell[] dc = new DataCell[1];
               dc[0] = MAEFileUtils.createMol2Instance(ctString);
               DataRow row = new DefaultRow(rk, dc);
               c.addRowToTable(row);
           }
           } finally {
               // br is non-null here, because opening either succeeded or threw before this try
               // was entered.
               try { br.close(); } catch (IOException e) {}
           }
       }
       } finally {
           // Stops the watcher also when reading fails.
           m_cancelCheckThreadStop = true;
       }
      
       // Reached only after every file was read or a cancel broke the loop; an exception skips
       // this and propagates out of execute.
       c.close();
       
       if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
           Iterator<File> itf = allTempFiles.iterator();
           while (itf.hasNext()) {
               File f = itf.next();
               f.delete();
               String prefix  = f.getName().substring(0, f.getName().lastIndexOf("."));
               String[] fileNameList_1 = tmpDir.list();
               for (int i = 0; i < fileNameList_1.length; i++) {
                   if (fileNameList_1[i].startsWith(prefix + "_bad")) {
                       logger.debug("deleting temporary file '" + tmpDirStr + System.getProperty("file.separator") + fileNameList_1[i] + "'");
                       new File(tmpDirStr + System.getProperty("file.separator") + fileNameList_1[i]).delete();
                   }
               }
           }
           allTempFiles.clear();
       }
       
       // The watcher is asked to stop and then joined, so execute returns only after the thread
       // has exited.
       if (m_cancelCheckThread != null && m_cancelCheckThread.isAlive()) {
           m_cancelCheckThreadStop  = true;
           try { m_cancelCheckThread.join(); } catch (Exception e) {}
           if (stderr != null) {
               try {
                   while (stderr.available() > 0) {
                       byte[] b = new byte[stderr.available()];
                       StringTokenizer st = new StringTokenizer(new String(b), System.getProperty("line.separator"));
                       while (st.hasMoreElements()) {
                           logger.debug("STDERR: " +  st.nextToken());
                       }
                   }
               } catch (java.io.IOException ioe) {
                   stderr = null;
               }
               stderr = null;
           }
           if (stdout != null) {
               try {
                   while (stdout.available() > 0) {
                       byte[] b = new byte[stdout.available()];
                       StringTokenizer st = new StringTokenizer(new String(b), System.getProperty("line.separator"));
                       while (st.hasMoreElements()) {
                           logger.debug("STDOUT: " +  st.nextToken());
                       }
                   }
               } catch (java.io.IOException ioe) {
                   stdout = null;
               }
               stderr = null;
           }
       }
       
       exec.setProgress(1.0, "Finished");
      
       // Open views of this model are told about the new state before the table is returned.
       notifyViews(this);
     // store the cache
       final BufferedDataTable cacheTable = c.getTable();
       return new BufferedDataTable[]{cacheTable};

   }
                      
   
   /**
    * Checks settings only: at least one location is needed and each must exist as a local file. A
    * location that was kept as a non-file URL therefore also fails here.
    */
   protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
              throws InvalidSettingsException {
       String[] inFileNames = null;
       Vector<String> inFileNamesVect = new Vector<String>();
       if (m_frSettings != null && m_frSettings.getDataFileLocations() != null) {
           for (int i = 0; i < m_frSettings.getDataFileLocations().length; i++) {
               inFileNamesVect.add(m_frSettings.getDataFileLocations()[i].toString());
           }
       }
       inFileNames = inFileNamesVect.toArray(new String[0]);

       if (inFileNames.length == 0) {
        throw new InvalidSettingsException("Mol2FileReader: needs to be setup");
    }
     
       for (int i = 0; i < inFileNames.length; i++) {
           try {
               File file = new File(inFileNames[i]);
               if (!file.exists()) {
                 throw new InvalidSettingsException("Mol2FileReader: file '" + inFileNames[i] + "' no longer found");
               }
           } catch (Exception ex) {
               throw new InvalidSettingsException("Mol2FileReader: file '" + inFileNames[i] + "' no longer found");
           }
       }
       DataTableSpec dts = new DataTableSpec(new String[] {"Mol2"},
               new DataType[] {DataType.getType(Mol2Cell.class)});
       return new DataTableSpec[]{dts};
   }

   /**
    * Parsing always runs, so invalid settings fail in both modes. Only when validateOnly is false
    * is the result kept and each location added to the shared file history.
    */
   private void readSettingsFromConfiguration(NodeSettingsRO settings,
           boolean validateOnly) throws InvalidSettingsException {

       if (settings == null) {
           throw new NullPointerException(
                   "Can't read filereader node settings from null config object");
       }

       Mol2FileReaderNodeSettings newSettings =
               new Mol2FileReaderNodeSettings(settings);
       if (!validateOnly) {
           m_frSettings = newSettings;
           StringHistory h = StringHistory.getInstance(FILEREADER_HISTORY_ID);
           if (m_frSettings.getDataFileLocations() != null) {
               for (int i = 0; i < m_frSettings.getDataFileLocations().length; i++) {
                   h.add(m_frSettings.getDataFileLocations()[i].toString());
               }
           }
       }
   }

   /**
    * The two flags are read before the file settings; KNIME calls this only after validateSettings
    * has accepted the same settings.
    */
   protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
              throws InvalidSettingsException {
       m_loadEachIntoOneCell = settings.getBoolean(CFG_LOAD_EACH_INTO_ONE_CELL);
       m_loadIntoOneCell = settings.getBoolean(CFG_LOAD_INTO_ONE_CELL);
       readSettingsFromConfiguration(settings, false);
   }

   /**
    * If no settings were loaded yet, a fresh empty settings object is saved instead, so the file
    * keys take its default state.
    */
   protected void saveSettingsTo(final NodeSettingsWO settings) {

       if (settings == null) {
           throw new NullPointerException(
                   "Can't write filereader node settings into null config object.");
       }
       settings.addBoolean(CFG_LOAD_INTO_ONE_CELL, m_loadIntoOneCell);
       settings.addBoolean(CFG_LOAD_EACH_INTO_ONE_CELL, m_loadEachIntoOneCell);
       Mol2FileReaderNodeSettings s = m_frSettings;
       if (s == null) {
           s = new Mol2FileReaderNodeSettings();
       }
       s.saveToConfiguration(settings);

   }
   
   /**
    * getBoolean throws InvalidSettingsException when a key is missing, which is the check being
    * made; the returned values are discarded.
    */
   protected void validateSettings(final NodeSettingsRO settings)
      throws InvalidSettingsException {
       settings.getBoolean(CFG_LOAD_INTO_ONE_CELL);
       settings.getBoolean(CFG_LOAD_EACH_INTO_ONE_CELL);

       readSettingsFromConfiguration(settings, true);

   }
   

   /**
    * Loading a saved workflow only warns about locations that no longer exist; no data is
    * restored, because saveInternals writes none.
    */
   protected void loadInternals(final File nodeInternDir,
           final ExecutionMonitor exec)
           throws IOException, CanceledExecutionException {
       if (m_frSettings == null) {
           return;
       }
       String[] locations = m_frSettings.getDataFileLocations();
       if (locations == null) {
           return;
       }
       for (int i = 0; i < locations.length; i++) {
           if (!new File(locations[i]).exists()) {
               setWarningMessage("The file '" + locations[i]
                       + "' can't be accessed anymore!");
           }
       }
   }
   

   protected void saveInternals(final File nodeInternDir,
           final ExecutionMonitor exec)
           throws IOException, CanceledExecutionException {
      
   }

   /**
    * Both helpers use the static history shared by every instance of this node.
    */
   public static void addToFileHistory(final String str) {
       StringHistory.getInstance(FILEREADER_HISTORY_ID).add(str);
   }
   public static String[] getFileHistory() {
       return StringHistory.getInstance(FILEREADER_HISTORY_ID).getHistory();
   }
}
