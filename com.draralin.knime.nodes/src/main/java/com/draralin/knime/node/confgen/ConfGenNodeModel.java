/*
 * Runs the confgenx backend on one structure column and produces a Maestro output file.
 * writeInputFiles writes the selected column of the input table to a file in the temp directory
 * and keeps it in m_inputFile. updateCommand then rewrites the command tokens: the executable with
 * ${DRARALIN} resolved, the input path, the job name option and the host option. updateCommand
 * therefore needs writeInputFiles to have run first, because it reads m_inputFile. The result is
 * expected at "<jobname>-out.maegz", and the job log is shown in a node view.
 */
package com.draralin.knime.node.confgen;

import com.draralin.knime.node.taskpanels.TaskPanelNodeModel;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;

import java.io.File;
import java.util.HashMap;

import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;

/**
 * This is the model implementation of ConfGen.
 *  
 */
public class ConfGenNodeModel extends TaskPanelNodeModel {

    public static final String NODE_NAME = "ConfGen";


    static final int NUM_INPORTS = 1;
    static final int NUM_OUTPORTS = 1;
    
    static final int IN_PORT = 0;
    static final int OUT_PORT = 0;

    // potential input molecular structures types
    static String[] m_allowedInputTypes = {
        "Maestro",
        "Sdf",
        "Mol2"
        };
 
    // output molecular structures types
    static String[] m_allowedOutputTypes = {
        "Maestro"
    };
    
    // input file
    private File m_inputFile = null;

    static final String CFG_COMMAND_ARGS = "command_args";
    
    static final String DEFAULT_BACKEND = BackendConstants.prefixDollarDraralin("confgenx");
    
    /**
     * Token 0 is the executable and token 1 is the input file. Both are replaced in updateCommand,
     * as are the -JOBNAME and -HOST values, so only the other options such as -max_num_conformers
     * carry through unchanged.
     */
    static final String DEFAULT_COMMAND = "\"${DRARALIN}/confgenx\" confjob1-in.maegz -max_num_conformers 64 -JOBNAME confjob1 -HOST localhost";
    
    // output file extension
    final static String OUT_EXT = "-out.maegz"; 
    
    /**
     * Flow variables pushed by this node are prefixed with the node name.
     */
    final static String FLOWVARIABLE_PREFIX = NODE_NAME;


    /**
     * Create an ConfGen node with 1 data input port and 1 data
     * output port.
     */
    protected ConfGenNodeModel(int numViews) {
        super(createPorts(NUM_INPORTS), createPorts(NUM_OUTPORTS), numViews);
        m_nodeName = NODE_NAME;
        m_outputColumnStruct = "Output only";
    }

    @Override
    public void preProcess() throws Exception {
        super.preProcess();
        // After the base preprocessing, the default confgenx backend path is pushed as a flow
        // variable.
        pushBackendFlowVariable(DEFAULT_BACKEND);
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
    protected void writeInputFiles(BufferedDataTable[] inData, String columnName, int columnIndex, HashMap<String, String> keyToTitle) throws Exception {
        // The written file is also registered in m_tempFileObj's file list, and keyToTitle is
        // passed through unchanged.
        m_inputFile = NodeUtils.prepareFileFromColumn(inData[IN_PORT],
                m_jobname, columnName, m_allowedInputTypes, m_tempDir, logger, false, m_tempFileObj.getFiles(), keyToTitle); 
    }

    @Override
    protected File outputFile() {
        // For example, if m_jobname is "job7", the file is "job7-out.maegz" inside m_tempDir.
        String outFile = String.format("%s%s", m_jobname, OUT_EXT);
        return new File(m_tempDir, outFile);
    }

    @Override
    protected String getDefaultCommand() {
        return DEFAULT_COMMAND;
    }

    @Override
    protected void createViews() {
       
        // The single node view shows "<jobname>.log" from the temp directory.
        File viewFile = new File(m_tempDir, m_jobname + ".log");

        SchroNodeModel.ViewData vData = new SchroNodeModel.ViewData(this, viewFile,
                SchroNodeModel.m_viewDest.NODEVIEW, 0);
        m_views.add(vData);
    }

    @Override
    protected String flowVariablePrefix() {
        return FLOWVARIABLE_PREFIX;
    }

    @Override
    protected void updateCommand(SCommand command){
        // ${DRARALIN}
        command.set(0, NodeUtils.replaceDraralin(command.get(0)));
        // input file
        command.set(1, m_inputFile.getAbsolutePath());
        // -jobname
        String jobnameOption = command.hasOption("-JOBNAME") ? "-JOBNAME" : "-jobname";
        // Either spelling of the job name option is accepted. If the command contains "-JOBNAME",
        // that option is updated; otherwise "-jobname" is used.
        command.updateOption(jobnameOption, m_jobname);
        // host
        command.updateOption("-HOST", JobHostManager.prepareHostString(m_hostname, false));
    }
    
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Older settings have no "command" key. For those, the command is taken from
        // "command_args", and if that key is missing too, the exception is ignored and the command
        // stays as the base class loaded it.
        super.loadValidatedSettingsFrom(settings);
        // backward compatibility for settings stored with the command args key
        if (!settings.containsKey("command")) {
            try {
                setOriginalCommand(settings.getString(CFG_COMMAND_ARGS));
            } catch (InvalidSettingsException e) {}
        }
    }    
}
