package com.draralin.knime.node.epikx;

import com.draralin.knime.node.taskpanels.TaskPanelNodeDialog;
import com.draralin.knime.util.PythonUtils;

import java.util.Arrays;
import java.util.List;

import org.knime.core.node.NodeLogger;

/**
 * The dialog for the EpikX node, which opens the EpikX task panel.
 * 
 */
public class EpikXNodeDialog extends TaskPanelNodeDialog {

	/**
     * Creates the dialog with the given tab name and the node's allowed
     * input and output types.
     */
	protected EpikXNodeDialog(String tabName) {
		// Uses the model's own type arrays, so the dialog and the model always allow the same
		// types.
		super(tabName, EpikXNodeModel.m_allowedInputTypes, EpikXNodeModel.m_allowedOutputTypes);
		// The dialog reads the input from the same port index as the model.
		setInport(EpikXNodeModel.IN_PORT);
	}

	/** {@inheritDoc} */
	@Override
	protected NodeLogger logger() {
		return NodeLogger.getLogger(EpikXNodeDialog.class);
	}

	/** {@inheritDoc} */
	@Override
	protected String nodename() {
		return EpikXNodeModel.NODE_NAME;
	}

	/** {@inheritDoc} */
	@Override
	protected void showPanel() throws Exception {
		// The panel gets exactly one input file: the absolute path of the JSON settings file.
		List<String> inputFiles = Arrays.asList(new String[] { getJSONSettingsFile().getAbsolutePath() });
		PythonUtils.showPythonPanel("EPIKX", jobname(), inputFiles);
	}

}
