/*
 * Builds the settings dialog for a ligand docking node. It has choosers for the receptor-grid and
 * ligand columns, output-structure options, a log-column checkbox and a subjob count. Two buttons
 * start an external Python settings panel on a background thread. settingsAction writes the
 * current grid, ligands, reference ligands, command arguments and input file into the Python
 * service temp directory, all named after m_jobname, then opens the panel and reads the files it
 * leaves back into the volatile fields. loadSettingsFrom must run before either button is used,
 * because it sets m_jobname and m_tempDir; saveSettingsTo refuses while the panel thread is alive,
 * and onClose deletes the job's temp files only after that thread has ended.
 */
package com.draralin.knime.node.glideliganddocking;

import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SKFileFilter;
import com.draralin.knime.util.SchrodDataAwareNodeDialogPane;
import com.draralin.knime.util.SchrodDialogComponents;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.ThreadUtils;

/**
 * <code>NodeDialog</code> for the "GlideLigandDocking" Node. Runs and docks ligands to
 * grid using glide
 * 
 */

public class GlideLigandDockingNodeDialog extends SchrodDataAwareNodeDialogPane {
    
    /**
     * Filled by SchrodDialogComponents.validateInput in loadSettingsFrom from the second input
     * spec; the selected column's name is saved under "ligand_column_name".
     */
    private JComboBox m_ligandColumnComboBox;
    /**
     * Holds the subjob count as free text; it is saved and loaded as a string under "njobs" with
     * no parsing here.
     */
    private JTextField m_njobs;
    private JCheckBox m_addLogColumn;
    /**
     * Base64 text of the docking input (.in) file; an empty string means no settings yet, and
     * settingsAction then skips writing the .in file. Volatile because the panel thread writes it
     * while the event thread reads it.
     */
    private volatile String m_inpData="";
    /**
     * Raw bytes of the reference ligand file; an empty array stands for no reference and keeps
     * settingsAction from writing that file.
     */
    private volatile byte[] m_refLigand=new byte[0];
    private volatile byte[] m_shapeRefLigand=new byte[0];
    /**
     * Command-line arguments read back, trimmed, from the job's .sh file after the panel closes;
     * they are written to that file beforehand only when non-empty.
     */
    private volatile String m_commandArgs;
    /**
     * Prefix for every temp file of this job, and the prefix onClose deletes by.
     */
    private String m_jobname;
    /**
     * Thread running the Python panel; saveSettingsTo and onClose check isAlive on it so neither
     * acts while the panel may still be writing files.
     */
    private Thread m_panelThread = null;
    /**
     * Python service directory, set at the end of loadSettingsFrom and used as the working
     * directory for all of the job's files.
     */
    private  File m_tempDir = null;
    
    @SuppressWarnings("unchecked")
    protected GlideLigandDockingNodeDialog(String tabName) {
       
        // The model's allowed grid input and output types let the superclass build the grid column
        // chooser and output-type list.
        super(tabName, GlideLigandDockingNodeModel.m_allowedGridInputTypes,
                       GlideLigandDockingNodeModel.m_allowedOutputTypes);
        // Assigns the logger field inherited from the superclass, which the methods below use for
        // all messages.
        logger = NodeLogger.getLogger(GlideLigandDockingNodeDialog.class);
        
        // Create panel for selecting which columns contain the grid, ligands and pose output 
        addInputColumn("Column containing receptor grid:");
        
        JPanel ligandColumnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        
        JLabel ligandColumnLabel = new JLabel("Column containing ligands to be docked:");
        m_ligandColumnComboBox =  new JComboBox();
        m_ligandColumnComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_ligandColumnComboBox.setMinimumSize(new Dimension(100, 25));
        m_ligandColumnComboBox.setMaximumSize(new Dimension(200, 25));        
        ligandColumnPanel.add(ligandColumnLabel);
        ligandColumnPanel.add(m_ligandColumnComboBox);
        panel.add(ligandColumnPanel);
        
        OutputColumnStructPanel outStructPanel = addOutputColumnStructure();
        
        JPanel message_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Only informs the user; updateOutputTypeCombobox is what disables Sdf when the input asks
        // for pose-viewer output.
        final JLabel message = new JLabel("Sdf format is not applicable for Pose viewer output");
        message_Panel.add(message);
        outStructPanel.add(message_Panel);
        
        // Add options for extracting properties and the origin column
        outStructPanel.addExtractProperties();
        outStructPanel.addOriginColumnOption();
        
        // Add a checkbox to add a detailed log column to the output
        JPanel addLogColumnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        m_addLogColumn = new JCheckBox("Add log column");
        m_addLogColumn.setToolTipText("Add the detailed subjobs log column");
        
        addLogColumnPanel.add(m_addLogColumn);
        panel.add(addLogColumnPanel);
        
        // Add button for viewing python dialog
        JPanel settings_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        settings_Panel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
 
        final JButton settings = new JButton("Settings...");
        settings.setToolTipText("Opens Glide Ligand Docking Python panel");
        settings_Panel.add(settings);
        panel.add(settings_Panel);
        // Runs settingsAction with no job file on a thread that carries the node context, so the
        // event thread stays free while the panel is open.
        settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                
                // The tab is disabled before the thread starts, so a second click cannot start a
                // second panel and overwrite m_panelThread. The finally block re-enables it
                // through invokeLater because it runs off the event thread.
                setEnabled(tabName, false);
                
                m_panelThread = new ThreadUtils.ThreadWithContext(){
                    @Override
                    public void runWithContext() {
                        try {
                            settingsAction(Optional.empty());
                        }
                        catch (Exception ex) {
                            logger.error(ex.getMessage());
                            ex.printStackTrace();
                        } finally{
                            //enable the dialog
                            SwingUtilities.invokeLater(() -> setEnabled(tabName, true));
                        }
                    }
                };
                m_panelThread.start();
            }
        });

        // add button to read settings from a Maestro jobfile
        JPanel readMaestroSettingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        settings_Panel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        
        final JButton readSettings = new JButton("Read Maestro Settings...");
        readSettings.setToolTipText("Specify the path to jobname.in file");
        readMaestroSettingsPanel.add(readSettings);
        panel.add(readMaestroSettingsPanel);
        readSettings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                setEnabled(tabName, false);
                // The chooser runs on the event thread and starts in the "user.dir" working
                // directory. Only files ending in ".in" are offered.
                final JFileChooser chooser = new JFileChooser(System.getProperties().
                        getProperty("user.dir")); // Use the current working directory for chooser 
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setFileFilter(new SKFileFilter(".in", "Glide Ligand Docking jobfile"));
                int returnVal = chooser.showOpenDialog(readSettings);
                // On cancel no thread is started, so the tab is re-enabled here directly instead
                // of in a finally block.
                if (returnVal == JFileChooser.APPROVE_OPTION) {

                    final File jobfile = chooser.getSelectedFile();
                        m_panelThread = new ThreadUtils.ThreadWithContext(){  
                            @Override
                            public void runWithContext() {
                                try {
                                    // Passes the chosen job file so settingsAction takes the
                                    // settings and reference ligands from it instead of from the
                                    // stored fields.
                                    settingsAction(Optional.of(jobfile));
                                    }
                                catch (Exception ex) {
                                    logger.error(ex.getMessage());
                                    ex.printStackTrace();
                                } finally{
                                    //enable the dialog
                                    SwingUtilities.invokeLater(() -> setEnabled(tabName, true));
                                }
                            }
                        };
                        m_panelThread.start();
                }else {
                    //enable the dialog
                    setEnabled(tabName, true);
                }
            }
        });
        
        // Add the job control panel via common method in superclass, using Table host option
        JPanel jobControlPanel = addJobControlTab(SchrodDialogComponents.HostChooser.TABLE);

        // Add option for auto-parallelization by splitting into N separate subjobs. 
        JPanel parallelPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        parallelPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JLabel auto_label1 = new JLabel(" Separate into:");
        m_njobs = new JTextField(5);
        JLabel auto_label2 = new JLabel("subjobs");
        parallelPanel.add(auto_label1);
        parallelPanel.add(m_njobs);
        parallelPanel.add(auto_label2);
        // The "North" constraint places the subjob field at the top of the job control tab built
        // by the superclass.
        jobControlPanel.add("North", parallelPanel);
 
   }
  
   /**
    * Works only when both grid and ligand input tables are available in m_inData; otherwise it
    * logs an error and changes nothing. It always runs on a panel thread, so combo box selections
    * are read off the event thread.
    */
   private void settingsAction(Optional<File> jobfileOpt) throws Exception{
       
               //check for input dependency
               if(m_inData==null || m_inData[GlideLigandDockingNodeModel.GRID_PORT]==null ||  m_inData[GlideLigandDockingNodeModel.LIGAND_PORT]==null){
                    logger.error("Input is required to open the settings");  
               }else{
                   // Save the grid to be docked to grid file
                   String gridColumnName = ((DataColumnSpec) components.m_inputColumn.getSelectedItem()).getName();                
                   int gridColumnIndex = m_inData[GlideLigandDockingNodeModel.GRID_PORT].getDataTableSpec().findColumnIndex(gridColumnName); 
                   GlideGridValue gridCell = GlideLigandDockingNodeModel.getGridCell(m_inData[GlideLigandDockingNodeModel.GRID_PORT], gridColumnIndex);
                   // Writes the grid from the selected column into the temp directory under the
                   // job name; its path goes both into the .in file and to the panel.
                   File gridFile = GlideLigandDockingNodeModel.writeGridFile(gridCell, m_tempDir, m_jobname);
                   
                   // create ligand file
                   String ligColumnName = ((DataColumnSpec) m_ligandColumnComboBox.getSelectedItem()).getName();
                   File ligandFile = NodeUtils.prepareFileFromColumn(m_inData[GlideLigandDockingNodeModel.LIGAND_PORT], m_jobname + "_ligs",
                                                 ligColumnName, GlideLigandDockingNodeModel.m_allowedLigandInputTypes, m_tempDir, logger);
                   
                   // Save the reflig input if available
                   File refLigFile = new File(m_tempDir, m_jobname+ ".reflig.maegz");
                   // The reference paths are always passed to prepareInpFile, even when no bytes
                   // exist and nothing is written.
                   if (m_refLigand.length>0)
                       MAEFileUtils.writeBinaryArrayToFile(refLigFile,
                                                            m_refLigand);
                  
                   // Save the shapeflig input if available
                   File shapeRefLigFile = new File(m_tempDir, m_jobname+ ".shape.maegz");
                   if (m_shapeRefLigand.length>0)
                       MAEFileUtils.writeBinaryArrayToFile(shapeRefLigFile,
                                                           m_shapeRefLigand);
                   // Save the command file
                   File commandFile = new File(m_tempDir, m_jobname + ".sh");
                   if (!m_commandArgs.isEmpty())
                       MAEFileUtils.writeStringToFile(commandFile, m_commandArgs);
                   
                   // Save the input file
                   File inpFile = new File(m_tempDir, m_jobname + ".in");
                   String inpData= this.m_inpData;
                   // With a job file, its settings replace the stored ones only if the file
                   // exists. If it does not exist, the stored m_inpData and the temp-directory
                   // reference paths stay in use.
                   if(jobfileOpt.isPresent()){
                       File jobfile = jobfileOpt.get();
                       File jobDir = jobfile.getParentFile();
                           
                       logger.infoWithFormat("Reading settings from the jobfile '%s'", jobfile.getAbsolutePath());
                       // Reference files are named after the job, as the job file is:
                       // /work/dock1/run.in looks for /work/dock1/run.reflig.maegz.
                       String basename = MAEFileUtils.substringUntilLast(jobfile.getName(), ".");

                       if(jobfile.exists()){
                           // Read as base64 so it has the same form as m_inpData and can be
                           // handled by the same code below.
                           inpData = MAEFileUtils.readFileIntoBase64String(jobfile);
                           refLigFile = new File(jobDir, basename + ".reflig.maegz");
                           shapeRefLigFile = new File(jobDir, basename + ".shape.maegz");
                       }
                       else
                           logger.warn(String.format("Glide input file '%s' does not exists. "
                                   + "Loading available settings.",  jobfile) );
                                           
                   }
                   // Save the input file
                   if(!inpData.isEmpty()){
                       // Fills the .in file with the grid, ligand and reference paths, the chosen
                       // output type and the available flow variables. A write failure is only
                       // warned about, and the panel still opens.
                       try {
                           String inpString = inpData;
                           Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables(NodeUtils.ALL_FLOWVAR_TYPES);
                           String outputType = components.m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString();
                           GlideLigandDockingNodeModel.prepareInpFile(inpString, gridFile, ligandFile, refLigFile, shapeRefLigFile, outputType, flowVariableMap, inpFile);
                       } catch (IOException ioEx) {
                           logger.warn("Error in writing input file:"+ioEx.getMessage());
                       }
                   }
                   
                   // Only the grid and ligand paths are handed to the panel; it finds the other
                   // job files through the job name in the shared directory.
                   List<String> inputFiles = Arrays.asList(gridFile.getAbsolutePath(), 
                                                           ligandFile.getAbsolutePath());
                   try {
                       // The reads below run after this call returns, so they pick up whatever the
                       // panel wrote under the job name.
                       PythonUtils.showPythonPanel("GLIDE_LIGAND_DOCKING",
                                           m_jobname, inputFiles);
                       // reading settings from files
                       if (commandFile.exists())
                           m_commandArgs = MAEFileUtils.readFileIntoString(commandFile).trim();
                       else
                           logger.debug(
                                   "The command file '" + commandFile + "' does not exist.");
                       // Without a new .in file, m_inpData keeps its earlier value and the combo
                       // box is left as it was.
                       if (inpFile.exists())
                       {
                           this.m_inpData = MAEFileUtils.readFileIntoBase64String(inpFile);
                           // Waits for the combo box update on the event thread, so that update
                           // finishes before readReferenceFile decodes the new m_inpData.
                           SwingUtilities.invokeAndWait(this::updateOutputTypeCombobox);
                           
                       }else{
                           logger.debug(
                               "The .inp file '" + inpFile + "' does not exist.");
                       }
                       // The reference ligands are reread only after m_inpData is refreshed,
                       // because a file is kept only when the new input still names its keyword.
                       m_refLigand = readReferenceFile(
                               "REF_LIGAND_FILE", refLigFile);
                       m_shapeRefLigand = readReferenceFile(
                               "SHAPE_REF_LIGAND_FILE", shapeRefLigFile);
                   }catch(Exception iex){
                       // On a failure, fields already reread before it keep their new values, and
                       // the rest keep their old ones.
                       logger.error("Error in reading the Glide settings: " + iex.getMessage(), iex);
                       iex.printStackTrace();
                   }
               }
   }
   
   /**
    * Returns the file's bytes only when the current input declares the keyword and the file
    * exists. In any other case it returns an empty array, which is saved as having no reference.
    */
   private byte[] readReferenceFile(String keyword, File refFile) throws IOException{
       String inpString =MAEFileUtils.base64StringToString(this.m_inpData) ;
       if (GlideLigandDockingNodeModel.inputHasKeyword(inpString, keyword)){
           if(refFile.exists() ){
               return MAEFileUtils.readFileIntoByteArray(refFile);
           }else{
               logger.warnWithFormat("The reference file '%s' does not exist", refFile);
           }
           
       }
       return new byte[0];
   }
    /*
     *  Removes this job's temporary files when the dialog is closed.
     */
    public void onClose(){
        
        // Deletes every file in the Python service directory whose name starts with m_jobname.
        // Files stay while the panel runs.
        if(m_tempDir !=null && (m_panelThread == null || !m_panelThread.isAlive()))
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
    }
    
    /**
     * Decodes m_inpData and reads its pose output type. For "poseviewer", Sdf is disabled and
     * Maestro is selected; for any other type, Sdf is enabled again and the selection is left
     * alone. It must run on the event thread.
     */
    private void updateOutputTypeCombobox(){
        String poseType = GlideLigandDockingNodeModel.getPoseOutType(MAEFileUtils.base64StringToString(this.m_inpData));
        boolean isPoseViewer  = poseType.equals("poseviewer");
        components.m_outputColumnPanel.m_outputType_ComboBox.setItemEnable("Sdf",!isPoseViewer);
        if(isPoseViewer)
            components.m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem("Maestro");
        
    }
    
    /**
     * Any missing key other than the ligand column raises InvalidSettingsException, which is
     * rethrown as NotConfigurableException so the dialog does not open.
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
            throws NotConfigurableException {
        
        try {
            super.loadSettingsFrom(settings, specs); 
            
            String ligandColumn;
            try {
                ligandColumn = settings.getString("ligand_column_name");
            } catch (Exception e) {
                // The placeholder name lets validateInput run when no ligand column was ever
                // saved.
                ligandColumn = "** Unknown column **";
            }
            SchrodDialogComponents.validateInput(m_ligandColumnComboBox, ligandColumn,
                                                 specs[1], GlideLigandDockingNodeModel.m_allowedLigandInputTypes);
            m_addLogColumn.setSelected(settings.getBoolean("add_log_column"));
            // Builds the job name from the node name plus "_"; every file settingsAction writes
            // starts with it.
            this.m_jobname = GlideLigandDockingNodeModel.getJobName(GlideLigandDockingNodeModel.nodeName+
                    "_");
            m_inpData = settings.getString("inp_file");
            // Runs after m_inpData is loaded, so a stored pose-viewer input already greys out Sdf
            // when the dialog opens.
            updateOutputTypeCombobox();
            m_refLigand = settings.getByteArray("reference_ligand");
            m_shapeRefLigand =  settings.getByteArray("shape_reference_ligand");
            m_commandArgs = settings.getString("command_args");
            m_njobs.setText(settings.getString("njobs"));

            //get the temp Directory path
                 if(!PythonService.location.exists())
                     throw new NotConfigurableException("Python service temporary "
                             + "directory does not exist: '"+PythonService.location+"'");
                     // Set only after the existence check, so a missing service directory leaves
                     // m_tempDir unset and blocks configuration.
                     this.m_tempDir=PythonService.location;        
            
        } catch (InvalidSettingsException isex) {
                throw new NotConfigurableException(isex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
       
        // Saving while the panel runs could store fields that are only partly reread, so it is
        // refused.
        if (m_panelThread != null && m_panelThread.isAlive()) {
            throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
        }
        super.saveSettingsTo(settings);       
        try {
            // When nothing is selected the cast or getName throws, the key is skipped, and loading
            // later falls back to the placeholder column name.
            settings.addString("ligand_column_name", ((DataColumnSpec) m_ligandColumnComboBox.getSelectedItem()).getName());
        }
        // Be nice when nothing was selected
        catch (Exception e) {}
        // These keys must match the ones loadSettingsFrom reads.
        settings.addString("inp_file",this.m_inpData);
        settings.addBoolean("add_log_column", m_addLogColumn.isSelected());
        settings.addByteArray("reference_ligand", m_refLigand);
        settings.addByteArray("shape_reference_ligand", m_shapeRefLigand);
        settings.addString("command_args", m_commandArgs);
        settings.addString("njobs", m_njobs.getText());
        
    }
    
}
