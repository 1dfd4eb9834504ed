package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.node.NodeLogger;

/**
 * Dialog for PPW2 node. See {@link PPW2NodeModel} and
 * {@link TaskPanelNodeDialog}.
 */
public class PPW2NodeDialog extends TaskPanelNodeDialog {

	private File m_inputFile = null;

	protected PPW2NodeDialog(String tabName) {
		super(tabName, PPW2NodeModel.m_allowedInputTypes,
				PPW2NodeModel.m_allowedOutputTypes);
		setInport(0);
	}

	@Override
    protected void addAdditionalJobControlSettings() {
		addNumProcs();
	}


	@Override
    protected NodeLogger logger() {
		return NodeLogger.getLogger(PPW2NodeDialog.class);
	}


	@Override
    protected String nodename() {
		return PPW2NodeModel.NODE_NAME;
	}


	@Override
    protected boolean preprocess() {

		// The file is prepared only when input data is present. If preparation fails, the error is
		// logged and false is returned so that the panel does not open.
		if (m_inData != null && m_inData[0] != null) {
			String columnName = ((DataColumnSpec) components.m_inputColumn
					.getSelectedItem()).getName();
			try {
				m_inputFile = NodeUtils.prepareFileFromColumn(m_inData[0],
						jobname(), columnName,
						PPW2NodeModel.m_allowedInputTypes, m_tempDir, logger);
			} catch (Exception ex) {
				m_inputFile = null;
				logger().error("Could not prepare the input file from column "
						+ columnName + ": " + ex.getMessage(), ex);
				return false;
			}
		}
		return true;
	}


	/**
	 * Shows the PPW2 Python panel with the settings file and the input file.
	 */
	@Override
    protected void showPanel() throws Exception {
		// Arrays.asList gives a fixed-size list. Without an input file, the second entry is an
		// empty string, so the panel always receives two entries.
		List<String> inputFiles =
		        Arrays.asList(getJSONSettingsFile().getAbsolutePath(),
		                m_inputFile != null ? m_inputFile.getAbsolutePath():"");
		PythonUtils.showPythonPanel(
		                PPW2NodeModel.NODE_NAME, jobname(), inputFiles);
	}

}
