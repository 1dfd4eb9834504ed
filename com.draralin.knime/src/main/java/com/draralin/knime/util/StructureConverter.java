package com.draralin.knime.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.Pair;

/**
 * Builds a command line for the BACKEND executable: the backend, the quoted input file, the quoted
 * output file, then the extra arguments in the order they were added. Both file names must be set
 * before a command can be built.
 */
public class StructureConverter {

    /**
     * Command line options
     */
    public static final String OPTION_ALL_OCC = "-all_occ";
    public static final String OPTION_2D = "-2D";
    public static final String OPTION_V3 = "-v3";
    public static final String OPTION_U = "-u";

    /**
     * Command line arguments to be passed
     */
    private List<String> m_args = new ArrayList<>();

    /**
     * Input/output filename params
     */
    private String m_inputFile = null;
    private String m_outputFile = null;

    /**
     * Flow variable settings
     */
    private Map<String, FlowVariable> m_flowVariableMap = new HashMap<>();
    private String m_flowVariablePrefix = "";
    private String m_nodeName = "";

    /**
     * Backend executable name
     */
    public static final String BACKEND = MAEFileUtils.DRARALIN_UTILITIES + "structconvert";

    /**
     * Node logger
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(StructureConverter.class);

    /**
     * Empty constructor, setters and adders should be called later to configure
     * the converter
     */
    public StructureConverter() {}

    /**
     * Constructor with input and output filenames.
     * 
     * @param inputFile
     *            Input filename
     * @param outputFile
     *            Output filename
     */
    public StructureConverter(final String inputFile, final String outputFile) {
        m_inputFile = inputFile;
        m_outputFile = outputFile;
    }

    /**
     * Getters and Setters
     */
    public String inputFile() {
        return m_inputFile;
    }

    public String outputFile() {
        return m_outputFile;
    }

    public void setInputFile(final String inputFile) {
        m_inputFile = inputFile;
    }

    public void setOutputFile(final String outputFile) {
        m_outputFile = outputFile;
    }

    public void setInoutFiles(final Pair<String, String> inoutFiles) {
        m_inputFile = inoutFiles.getFirst();
        m_outputFile = inoutFiles.getSecond();
    }

    /**
     * Returns the live list, so changes by the caller alter the command.
     */
    public List<String> getArgs() {
        return m_args;
    }

    /**
     * Keeps the caller's list rather than a copy, so later appendArg calls also change the
     * caller's list.
     */
    public void setArgs(final List<String> args) {
        m_args = args;
    }

    public void appendArg(final String arg) {
        m_args.add(arg);
    }

    public void appendArgs(final List<String> args) {
        m_args.addAll(args);
    }

    /**
     * To utilize flow variables
     */
    public void parameterFlowVariableSetup(final String nodename, final String flowVariablePrefix,
            final Map<String, FlowVariable> flowVariableMap) {
        // A non-empty prefix turns on flow-variable substitution in command(). With the default
        // empty prefix, the command is returned unchanged.
        m_nodeName = nodename;
        m_flowVariablePrefix = flowVariablePrefix;
        m_flowVariableMap = flowVariableMap;
    }

    private List<String> commandList() throws InvalidSettingsException {
        if (m_inputFile != null && m_outputFile != null) {
            List<String> command = new ArrayList<>();
            command.add(BACKEND);
            command.add(MAEFileUtils.doubleQuoteString(MAEFileUtils.convertFileName(m_inputFile)));
            command.add(MAEFileUtils.doubleQuoteString(MAEFileUtils.convertFileName(m_outputFile)));
            command.addAll(m_args);
            return command;
        }
        throw new InvalidSettingsException("Either input file or output file is not set.");
    }

    /**
     * Build shell command
     */
    public String command() throws IOException {
        // If either file name is null, an IOException carrying the settings error is thrown.
        String command = "";
        try {
            command = String.join(" ", commandList());
        } catch (InvalidSettingsException ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        // Only in this branch is the joined command trimmed before it is parsed.
        if (!m_flowVariablePrefix.isEmpty()) {
            command = NodeUtils.parseCmdForFlowVariables(command.trim(), m_flowVariablePrefix, m_flowVariableMap,
                    m_nodeName, LOGGER);
        }

        return command;
    }

    /**
     * Build and execute shell command and return EXEC process object
     * 
     * @param workingDir Working directory
     * @return Execution process
     */
    public Process convert(final File workingDir) throws IOException {
        return MAEFileUtils.exec(command(), null, workingDir);
    }

    /**
     * Build and execute shell command and wrap the process in a SchrodProcess object
     * @param exec KNIME execution context
     * @param workingDir Working directory
     * @return Execution SchrodProcess
     */
    public SchrodProcess convert(final ExecutionContext exec, final File workingDir) throws IOException {
        // Starts the process first, then wraps it. An IOException from building or starting the
        // command reaches the caller.
        Process proc = convert(workingDir);

        return new SchrodProcess(proc, exec, LOGGER);
    }
}
