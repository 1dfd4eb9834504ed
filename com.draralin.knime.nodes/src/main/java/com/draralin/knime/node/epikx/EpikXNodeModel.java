/*
 * Runs the EpikX command line on structures from one column of the single input table and returns
 * the result on the single output port. These overrides fill in steps of TaskPanelNodeModel:
 * writeInputFiles writes the chosen column to a file in m_tempDir, updateCommand rewrites the
 * command with that file, the output file name, the job name and the host, and createViews
 * registers the job log for the node view. updateCommand reads m_inputFile, which writeInputFiles
 * sets, so writeInputFiles must run first.
 */
package com.draralin.knime.node.epikx;

import com.draralin.knime.node.taskpanels.TaskPanelNodeModel;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;

import java.io.File;
import java.util.HashMap;

import org.knime.core.node.BufferedDataTable;

/**
 * This is the model implementation of EpikX. This node runs EpikX on structures
 * to compute the likely protonation state(s).
 * 
 */
public class EpikXNodeModel extends TaskPanelNodeModel {
	public static final String NODE_NAME = "EpikX";

	static final int NUM_INPORTS = 1;
	static final int NUM_OUTPORTS = 1;
	// indices of the input and output ports
	static final int IN_PORT = 0;
	static final int OUT_PORT = 0;

	static String[] m_allowedInputTypes = { "Maestro", "Sdf", "Smiles" };
	static String[] m_allowedOutputTypes = { "Maestro", "Sdf", "Smiles" };

	private File m_inputFile = null;

	static final String DEFAULT_BACKEND = BackendConstants.prefixDollarDraralin("epikx");
	/**
	 * Token 0 is the executable, tokens 1 and 2 are the input and output files; updateCommand
	 * replaces these three and the -JOBNAME and -HOST values, while options such as -ph 7.4 are
	 * left as written.
	 */
	static final String DEFAULT_COMMAND = "\"${DRARALIN}/epikx\" epik_states_1.maegz epik_states_1.out.maegz -ph 7.4 -pht 1.0 -q_hi 2 -q_lo -2 -ms 16 -JOBNAME epik_states_1 -HOST localhost";
	static final String FLOWVARIABLE_PREFIX = "EpikX";

	protected EpikXNodeModel(int numViews) {
		super(createPorts(NUM_INPORTS), createPorts(NUM_OUTPORTS), numViews);
		m_nodeName = NODE_NAME;
		m_outputColumnStruct = "Output only";
	}

	/** {@inheritDoc} */
	@Override
	public void preProcess() throws Exception {
		super.preProcess();
		// Runs the base preprocessing first, then publishes the $DRARALIN-prefixed epikx backend
		// as a flow variable.
		pushBackendFlowVariable(BackendConstants.prefixDollarDraralin("epikx"));
	}

	/** {@inheritDoc} */
	@Override
	protected int inport() {
		return IN_PORT;
	}

	/** {@inheritDoc} */
	@Override
	protected int outport() {
		return OUT_PORT;
	}

	/** {@inheritDoc} */
	@Override
	protected String[] allowedInputTypes() {
		return m_allowedInputTypes;
	}

	/** {@inheritDoc} */
	@Override
	protected void writeInputFiles(final BufferedDataTable[] inData, String columnName, int columnIndex,
			HashMap<String, String> keyToTitle) throws Exception {
		// Keeps the written file in m_inputFile for updateCommand; only columns of the allowed
		// Maestro, Sdf or Smiles types are accepted.
		m_inputFile = NodeUtils.prepareFileFromColumn(inData[IN_PORT], m_jobname, columnName, m_allowedInputTypes,
				m_tempDir, logger, false, m_tempFileObj.getFiles(), keyToTitle);
	}

	/** {@inheritDoc} */
	@Override
	protected File outputFile() {
		String outExt = TypeObject.get(m_outputType).getExt();
		// The format adds no dot, so the extension supplies it: job name "job1" with extension
		// ".sdf" gives "job1-out.sdf" inside m_tempDir.
		String outFile = String.format("%s-out%s", m_jobname, outExt);
		return new File(m_tempDir, outFile);
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultCommand() {
		return DEFAULT_COMMAND;
	}

	/** {@inheritDoc} */
	@Override
	protected void createViews() {
		// The log is the job name plus ".log" in m_tempDir, shown in node view 0, the single view
		// the factory creates.
		File viewFile = new File(m_tempDir, m_jobname + ".log");
		SchroNodeModel.ViewData vData = new SchroNodeModel.ViewData(this, viewFile, SchroNodeModel.m_viewDest.NODEVIEW,
				0);
		m_views.add(vData);
	}

	/** {@inheritDoc} */
	@Override
	protected String flowVariablePrefix() {
		return FLOWVARIABLE_PREFIX;
	}

	/** {@inheritDoc} */
	@Override
	protected void updateCommand(SCommand command) {
		// Expands the DRARALIN reference in the executable path; tokens 1 and 2 receive bare file
		// names with no directory part.
		command.set(0, NodeUtils.replaceDraralin(command.get(0)));
		command.set(1, m_inputFile.getName());
		command.set(2, outputFile().getName());
		command.updateOption("-JOBNAME", m_jobname);
		command.updateOption("-HOST", JobHostManager.prepareHostString(m_hostname, false));
	}

}
