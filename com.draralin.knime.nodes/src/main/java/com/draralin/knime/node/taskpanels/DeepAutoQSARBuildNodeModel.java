/*
 * Runs the DeepAutoQSARBuild backend job and turns its result into a summary output.
 * writeInputFiles writes the chosen column to a file. updateCommand fills the command with that
 * file, the output file name, the decoded custom descriptors, the job name and the host and subjob
 * settings. After the run, checkOutputFiles requires the model file to exist, populateOutputFiles
 * writes the summary file returned as the output, and postProcess registers the temporary files.
 * outputFile() gives the same name to all of these steps. Settings use the same keys as
 * DeepAutoQSARBuildNodeDialog.
 */
package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class DeepAutoQSARBuildNodeModel extends TaskPanelNodeModel {

    public static final String NODE_NAME = "DeepAutoQSARBuild";
    static final int NUM_INPORTS = 1;
    static final int NUM_OUTPORTS = 1;
    static final int IN_PORT = 0;
    static final int OUT_PORT = 0;

    /**
     * Each array holds one type. The dialog shares these arrays, and they are passed to
     * prepareFileFromColumn.
     */
    static String[] m_allowedInputTypes = {"Maestro"};
    static String[] m_allowedOutputTypes = {"QSARModel"};
    private File m_inputFile;

    static final String CFG_CUSTOM_DESCRIPTORS = "custom_descriptors";
    /**
     * Base64 text set by the dialog. updateCommand decodes it back into a file only when the
     * command carries -x.
     */
    String m_customDescriptors = "";

    static final String CFG_MODEL_NAME = "model_name";
    public String m_modelName = "";

    static final String CFG_SAVE_MODEL = "save_model";
    /**
     * The default applies when the settings hold no save_model key.
     */
    boolean m_saveModel = true; 

	/**
	 * Computed once, when the class loads, from the QSARMODEL type.
	 */
	static final String OUT_EXT = TypeObject.get(NodeUtils.TypeEnum.QSARMODEL).getExt();

	static final String CUSTOM_DESCRIPTORS_FILE = "custom_descriptors.txt";
    static final String EXT_OKAY = ".okay";
    static final String EXT_ERRORS = ".errors";

    static final String FLOWVARIABLE_PREFIX = NODE_NAME;

    protected DeepAutoQSARBuildNodeModel(int numViews) {
        super( createPorts(NUM_INPORTS), createPorts(NUM_OUTPORTS), numViews );
        m_nodeName = NODE_NAME;
        // Fixed to the only structure the dialog leaves enabled.
        m_outputColumnStruct = "Output only";
    }

    @Override
    public void preProcess() throws Exception {
        super.preProcess();

        // Turns off cleanup by job name after the base setup. postProcess instead adds each file
        // to remove by its exact name.
        m_tempFileObj.setCleanAllWithJobname(false);

    	pushBackendFlowVariable( BackendConstants.prefixDollarDraralinRun("ligand_ml_driver.py") ); 

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void postProcess() {
        // Each suffix is appended to the job name. Job "j1" gives j1.log, j1.txt, j1.okay,
        // j1.errors and j1_custom_descriptors.txt, which covers the view log, the summary file and
        // the decoded descriptors file.
        List<String> tempFileExts = new ArrayList<>();
        tempFileExts.add(".log");
        tempFileExts.add(".txt");
        tempFileExts.add(EXT_OKAY);
        tempFileExts.add(EXT_ERRORS);
        tempFileExts.add(String.format("_%s", CUSTOM_DESCRIPTORS_FILE));
        for ( String ext : tempFileExts ) {
            m_tempFileObj.addFile( new File( m_tempDir, m_jobname + ext ) );
        }
        // add model output file
        File qzipFile = outputFile();
        // When saving, the model file is added to m_tempFileObj like the files above. Otherwise it
        // is marked for deletion at JVM exit, but only if the plugin's delete-temp-files setting
        // is on.
        if ( m_saveModel ) {
            m_tempFileObj.addFile( qzipFile ); 
        } else if ( DraralinUIPlugin.deleteTempFiles() ) {
            qzipFile.deleteOnExit();
        }

        // The base postProcess runs last, after all files are registered.
        super.postProcess();
    }

    @Override
    protected int inport() {
        return IN_PORT;
    }
    @Override
    protected int outport() {
        return OUT_PORT;
    }

    @Override
    protected String[] allowedInputTypes() {
        return m_allowedInputTypes;
    }

    @Override
    protected void writeInputFiles( final BufferedDataTable[] inData, String columnName, int columnIndex, HashMap<String, String> keyToTitle ) throws Exception {
        // The file is kept for updateCommand, which passes its path as the -i option.
        m_inputFile = NodeUtils.prepareFileFromColumn( inData[IN_PORT], m_jobname, columnName, m_allowedInputTypes, m_tempDir, logger, false, m_tempFileObj.getFiles(), keyToTitle);
    }

    @Override
    protected void createViews() {
        // The view reads the .log file that postProcess also registers.
        File viewFile = new File(m_tempDir, m_jobname + ".log");
        SchroNodeModel.ViewData vData = new SchroNodeModel.ViewData(this, viewFile, SchroNodeModel.m_viewDest.NODEVIEW, 0);
        m_views.add(vData);
    }

    @Override
    protected String flowVariablePrefix() {
        return FLOWVARIABLE_PREFIX;
    }

    @Override
    protected File outputFile() {
        // isBlank treats a whitespace-only name as empty, so a model name of "  " with job "job1"
        // gives "job1" plus OUT_EXT.
        String outfileName = (m_modelName.isBlank() ? m_jobname : m_modelName) + OUT_EXT;
        return new File( m_tempDir, outfileName );
    }

    @Override
    protected void updateCommand(SCommand command) {

        // Slot 0 holds the program, with its path resolved. Slot 2 gets only the output file name,
        // not its full path.
        command.set(0, NodeUtils.replaceDraralin(command.get(0)));
        command.set(2, outputFile().getName());

        // writeInputFiles must have run first; otherwise m_inputFile is null and this throws.
        command.updateOption("-i", m_inputFile.getAbsolutePath() );

        // write the saved custom descriptors back to a file
        if ( command.hasOption("-x") ) {
            // An empty value is logged and stops the job before any file is written.
            if (m_customDescriptors.isEmpty()) {
                logger.error("Saved custom descriptors is missing in settings. Reconfigure the python panel once again.");
                throw new IllegalStateException("Saved custom descriptors is missing in settings. Reconfigure the python panel once again.");
            }

            // This name, such as "j1_custom_descriptors.txt", matches the suffix registered in
            // postProcess.
            File customDescFile = new File( m_tempDir, String.format("%s_%s", m_jobname, CUSTOM_DESCRIPTORS_FILE) );
            MAEFileUtils.writeBase64StringToFile(customDescFile, m_customDescriptors);
            command.updateOption("-x", customDescFile.getAbsolutePath() );
        }

        command.updateOption("-JOB",m_jobname );

        // handle host/subjobs
        String host = String.format( "%s:%s", m_hostname, nprocs() );
        host = JobHostManager.prepareHostString(host, true);


        command.updateOption("-HOST", host);
        command.updateOption("-NUM_SUBJOBS", nprocs() ); 

    }

    @Override
    protected void populateOutputFiles( String[][] outputFileNames ) {

        int column = 0;

        // set output summary information
        NodeUtils.CellInfo cellInfo = new NodeUtils.CellInfo( outputFile().getAbsolutePath(), m_saveModel );

        // The summary file is named after the job. A failed write ends the node with an error, and
        // its name is not returned in the output.
        File cellDataFile = new File( m_tempDir, m_jobname + ".txt" );

        try {
        	cellInfo.write(cellDataFile);
        } catch( IOException e ) {
        	setStatus(SchroNodeModel.Status.ERROR);
        	throw new UncheckedIOException("Could not write summary file '" + cellDataFile.getAbsolutePath() + "'.", e);
        }
        // Only the file name, not its path, goes into the first port's first cell.
        outputFileNames[0][0] = cellDataFile.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkOutputFiles( String[][] outputFileNames ) throws FileNotFoundException {

        File outfile = outputFile();
        // A missing model file sets the ERROR status before the exception ends the run.
        if( !outfile.exists() ) {
        	setStatus(SchroNodeModel.Status.ERROR);
            throw new FileNotFoundException("Output file '" + outfile.getAbsolutePath() + "' does not exist." );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doConfigure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
    }

    @Override
    protected void loadValidatedSettingsFrom( final NodeSettingsRO settings) throws InvalidSettingsException {

        super.loadValidatedSettingsFrom(settings);

        // Each key is read in its own try, so a missing key keeps that field's value and the
        // others still load. Failures for model name and save flag are logged at debug level; a
        // missing custom-descriptors key is ignored silently.
        try {
            m_modelName = settings.getString( CFG_MODEL_NAME );
        } catch ( InvalidSettingsException isex ) {
            logger.debug(isex.getMessage());
        }

        try {
            m_customDescriptors = settings.getString( CFG_CUSTOM_DESCRIPTORS );
        } catch ( InvalidSettingsException isex ) {
        }

        try {
            m_saveModel = settings.getBoolean( CFG_SAVE_MODEL );
        } catch ( InvalidSettingsException isex ) {
            logger.debug(isex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo( final NodeSettingsWO settings) {
        super.saveSettingsTo(settings);
        // Written under the same keys the dialog reads in loadSettingsFrom.
        settings.addString( CFG_CUSTOM_DESCRIPTORS, m_customDescriptors );
        settings.addString( CFG_MODEL_NAME, m_modelName );
        settings.addBoolean( CFG_SAVE_MODEL, m_saveModel );
    }

}
