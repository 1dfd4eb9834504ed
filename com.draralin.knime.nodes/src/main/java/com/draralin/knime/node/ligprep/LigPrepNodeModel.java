/*
 * Runs LigPrep as a node. writeInputFiles writes the input column to a structure file, and
 * prepareInpFile rewrites an .inp template to point at that file and at the output file. The
 * template is the dialog's base64 data, or DEFAULT_INPUT when that data is empty. updateCommand
 * then sets the executable and the -inp, -HOST and -NJOBS options, and it reads m_inpFile, so
 * writeInputFiles must run first. Results go to port 0 and structures LigPrep drops go to port 1,
 * whose file name, column spec and port mapping are added separately. Loading settings also turns
 * older host strings into separate hostname, process and subjob values.
 */
package com.draralin.knime.node.ligprep;

import com.draralin.knime.node.taskpanels.TaskPanelNodeModel;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.Pair;

public class LigPrepNodeModel extends TaskPanelNodeModel {

    public static final String NODE_NAME = "LigPrep";

    static final int NUM_INPORTS = 1;
    static final int NUM_OUTPORTS = 2;

    static final int IN_PORT = 0;
    static final int OUT_PORT = 0;
    static final int DROPPED_PORT = 1;
    /**
     * Also handed to the dialog's base class, so dialog and model accept the same input types.
     */
    static String[] m_allowedInputTypes = { "Maestro", "Sdf", "Smiles" };
    static String[] m_allowedOutputTypes = { "Maestro", "Sdf" };
    
    /**
     * Set by writeInputFiles; updateCommand calls getName on it, so it is null until input files
     * have been written.
     */
    private File m_inpFile = null;
    
    static final String CFG_GROUP_OUTPUT = "group_output";
    /**
     * Defaults to true and keeps that value when loaded settings lack the key.
     */
    boolean m_groupOutput = true;
    
    static final String CFG_INP_FILE = "inp_file";
    /**
     * Base64-encoded .inp text from the dialog; an empty string selects DEFAULT_INPUT.
     */
    String m_inpData = "";
    
    /**
     * Older settings lack this key, and loading then treats it as false.
     */
    static final String CFG_NJOBS_HAS_BEEN_SET = "njobs_has_been_set";

    static final String FLOWVARIABLE_PREFIX = "LigPrep";
    
    static final String INP_OPTION = "-inp";
    static final String OUT_SUFFIX = "-out";
    static final String DROPPED_OUT_SUFFIX = "-dropped";
    /**
     * updateCommand later supplies new values for the executable, -inp, -HOST and -NJOBS.
     */
    static final String DEFAULT_COMMAND = "\"${DRARALIN}/ligprep\" -inp default_job.inp" +
    		" -HOST localhost:16 -NJOBS 1 -TMPLAUNCHDIR -ATTACHED";
    
    /**
     * prepareInpFile rewrites the INPUT_FILE_NAME and OUT_MAE lines and passes every other line
     * through after trimming.
     */
    static final String DEFAULT_INPUT = 
    		  "INPUT_FILE_NAME   ligprep_4.maegz\n" +
              "OUT_MAE   ligprep_4-out.maegz\n" +
              "MAX_ATOMS   500\n" +
              "FORCE_FIELD   16\n" +
              "EPIK   yes\n" +
              "EPIKX   no\n" +
              "DETERMINE_CHIRALITIES   no\n" +
              "IGNORE_CHIRALITIES   no\n" +
              "NUM_STEREOISOMERS   32";
    
    /**
     * Each pattern is matched against one trimmed line, so ^ and $ bound the whole line. Group 1
     * keeps the keyword and its spacing: "OUT_MAE   a.maegz" gives "OUT_MAE   ".
     */
    static final Pattern INPUT_FILE_PATTERN = Pattern.compile("(^INPUT_FILE_NAME\\s+)(.+?)$");
    static final Pattern OUTPUT_PATTERN = Pattern.compile("(^OUT_MAE\\s+)(.+?)$");
    
    protected LigPrepNodeModel(int numViews) {
        super(createPorts(NUM_INPORTS), createPorts(NUM_OUTPORTS),numViews);
        m_nodeName = NODE_NAME;
        // The output column setting comes from the workbench preference.
        m_outputColumnStruct = DraralinUIPlugin.getPreference("output.column.structure");
    }

    @Override
    public void preProcess() throws Exception {
        // The base pre-processing runs before the ligprep executable is pushed as a backend flow
        // variable.
        super.preProcess();
        // push the ligprep executable as backend flow variable
        pushBackendFlowVariable(BackendConstants.prefixDollarDraralin("ligprep"));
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
    protected void writeInputFiles(final BufferedDataTable[] inData, 
            final String columnName, final int columnIndex, 
            HashMap<String, String> keyToTitle) throws Exception {
        
        // read input molecules to a file
        File inputStFile = NodeUtils.prepareFileFromColumn(inData[0], 
                m_jobname, columnName, m_allowedInputTypes, 
                m_tempDir, logger, false, m_tempFileObj.getFiles(), 
                keyToTitle);
        
        // Stores the rewritten .inp file for updateCommand's -inp option.
        m_inpFile = prepareInpFile(inputStFile);
    }
    
    /*
     * Write out the .inp file with the required input and output names.
     */
    protected File prepareInpFile(File inputStFile) throws IOException {
        
        // Get the inp data, and use the default data if empty.
        String inpData = m_inpData.isEmpty() ? DEFAULT_INPUT : MAEFileUtils.base64StringToString(m_inpData);
         
        // Splits on the newline separator, trims each line, rewrites the file-name lines and
        // re-appends a newline to every line. Blank lines survive as empty lines, and the result
        // ends with a newline.
        String modifiedInput = Arrays.stream(inpData.split(MAEFileUtils.newline))
                .map(String::trim)
                .map(line -> {
                    // set input file name
                    Matcher matcher = INPUT_FILE_PATTERN.matcher(line);
                    if (matcher.find()) {
                        line = matcher.group(1) + inputStFile.getName();
                    }
                    
                    // set output file name
                    matcher = OUTPUT_PATTERN.matcher(line);
                    if (matcher.find()) {
                        // The name comes from outputFile, i.e. jobname + "-out" + the output
                        // type's extension. Maestro output keeps the OUT_MAE keyword, Sdf output
                        // switches the line to "OUT_SD <name>", and any other type leaves the line
                        // as it was.
                        String outputFile = outputFile().getName();
                        if (m_outputType.equals("Maestro")) {
                            line = matcher.group(1) + outputFile;
                        } else if(m_outputType.equals("Sdf")) {
                            line = "OUT_SD " + outputFile;
                        }
                    }
                    
                    return line + MAEFileUtils.newline;
                })
                .collect(Collectors.joining());
        
        // write out the .inp file
        File inpFile = new File(m_tempDir, m_jobname + ".inp");
        // Always written to tempDir/jobname.inp, replacing any earlier file of that name.
        MAEFileUtils.writeStringToFile(inpFile, modifiedInput);
        return inpFile;
    }
    
    @Override
    protected File outputFile() {
        // For a job named "lp" this gives tempDir/"lp-out" followed by the output type's
        // extension.
        String outFile = String.format("%s%s%s",
                m_jobname, OUT_SUFFIX, TypeObject.get(m_outputType).getExt());
        return new File(m_tempDir, outFile);
    }

    
    @Override
    protected void populateOutputFiles(String[][] outputFileNames) {
        // populate the standard output file at the ouput port
        super.populateOutputFiles(outputFileNames);
        
        // The dropped-structures file uses the input type's extension and fills row 1 after the
        // base class has filled the standard output.
        String droppedFile = String.format("%s%s%s",
                m_jobname, DROPPED_OUT_SUFFIX, inType().getExt());
        outputFileNames[1][0] = droppedFile;
    }

    @Override
    protected boolean forEachRow() {
        return false;
    }

    @Override
    protected boolean groupOutput() {
        return m_groupOutput;
    }

    @Override
    protected String getDefaultCommand() {
        return DEFAULT_COMMAND;
    }

    @Override
    protected void createViews() {
        File viewFile = new File(m_tempDir, m_jobname
                + ".log");
        SchroNodeModel.ViewData vData = new SchroNodeModel.ViewData(this, viewFile,
                SchroNodeModel.m_viewDest.NODEVIEW, IN_PORT);
        m_views.add(vData);
    }
    
    @Override
    protected String flowVariablePrefix() {
        return FLOWVARIABLE_PREFIX;
    }

    @Override
    protected void updateCommand(SCommand command) {
        // Only element 0, the executable, goes through replaceDraralin.
        command.set(0, NodeUtils.replaceDraralin(command.get(0)));

        // Only the file name is passed, not its full path.
        command.updateOption(INP_OPTION, m_inpFile.getName());
        
        // host
        String host = String.format("%s:%s", m_hostname, nprocs());
        // With hostname "localhost" and 16 processes, the string "localhost:16" is passed to
        // prepareHostString.
        host = JobHostManager.prepareHostString(host, true);
        command.updateOption("-HOST", host);

        command.updateOption("-NJOBS", nsubjobs());       
    }
    
    @Override
    protected List<Pair<Integer, Integer>> portMappings() {
        // add a mapping for the dropped structures port
        List<Pair<Integer, Integer>> portMappings =  
                super.portMappings();
        // Appends a pair with source -1 for the dropped-structures port to the base mapping list.
        portMappings.add(Pair.create(-1, DROPPED_PORT));
        return portMappings;
    }
    
    @Override
    protected void calculateAdditionalSpecs() {
        // define additional columns that are appended to the 
        // second output data table
        Vector<NodeUtils.Column> droppedColVect = new Vector<>();
        
        TypeObject inTypeObject = inType();
        NodeUtils.Column col = new NodeUtils.Column(inTypeObject.getDefaultColumnName(), 
                inTypeObject.getTypeStr());
        droppedColVect.add(col);

        // The dropped port gets one column of the input type, under that type's default name.
        m_outputColumnsArr[DROPPED_PORT] = droppedColVect;
        m_outputColumnStructsArr[DROPPED_PORT] = "Output only";
    }
    
    protected void fixJobControlSettingsFromOlderVersions(
            String host, boolean nsubjobsEnabled) {
     
        // Applies only when the host string has a comma or colon. "hostA:8,hostB:4" keeps "hostA"
        // as hostname and sets 8 processes, while "hostA,hostB" keeps "hostA" with 1 process. The
        // limit of 2 in the colon split leaves anything after the first colon in the process
        // count.
        if (host.contains(",") || host.contains(":")) {
            String firsthost = host.split(",")[0].trim();
            String[] hostprocs =  firsthost.split(":", 2); // handles user@IP:NPROC
            String nprocs = hostprocs.length == 2 ? hostprocs[1] : "1";
            m_hostname = hostprocs[0];
            
            if (nsubjobsEnabled) {
                 setNsubjobs(nprocs());
            } else {
                setNsubjobs("1");
            }
            setNprocs(nprocs);
        }   
    }
    
    
    @Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings)
            throws InvalidSettingsException {
        super.loadValidatedSettingsFrom(settings);
 
        // backward compatibility with older versions
        boolean nsubjobsEnabled = false;
        // A missing key leaves nsubjobsEnabled false, as for settings from older versions.
        try {
            nsubjobsEnabled = settings.getBoolean(CFG_NJOBS_HAS_BEEN_SET);
        } catch (InvalidSettingsException e) {
            // Do nothing
        }
        // Runs after the base class has loaded m_hostname, so it converts the loaded host string.
        fixJobControlSettingsFromOlderVersions(m_hostname, nsubjobsEnabled);
        
        try {
            m_groupOutput = settings.getBoolean(CFG_GROUP_OUTPUT);
        } catch (InvalidSettingsException e) {
            // Do nothing
        }
        
        // A missing key is only logged at debug level, and m_inpData keeps its prior value.
        try {
            m_inpData = settings.getString(CFG_INP_FILE);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
    }
    
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) {
        // Writes the same keys that loadValidatedSettingsFrom and the dialog read.
        super.saveSettingsTo(settings);
        settings.addBoolean(CFG_GROUP_OUTPUT, m_groupOutput);
        settings.addString(CFG_INP_FILE, m_inpData);
    }
}
