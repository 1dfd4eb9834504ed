/*
 * Configures the DeepAutoQSARBuild node through a Python task panel. It adds a model-name field
 * and a save-model checkbox to the inherited settings panel. preprocess writes the chosen input
 * column to a file. showPanel opens the panel with the JSON settings file and that input file.
 * postprocess then reads any custom descriptors file from the job directory as Base64. The three
 * values are saved and loaded under the same config keys that DeepAutoQSARBuildNodeModel reads.
 */
package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;

import java.awt.FlowLayout;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class DeepAutoQSARBuildNodeDialog extends TaskPanelNodeDialog {

	/**
	 * Set by preprocess and read by showPanel. It stays null when no input table is present, and
	 * showPanel then passes an empty path.
	 */
	private File m_inputFile = null;

	/**
	 * Base64 text of the custom descriptors file, empty until postprocess or loaded settings
	 * provide it. Being volatile, a value written on one thread is visible to others.
	 */
	private volatile String m_customDescriptors = "";
	private JTextField m_modelName;
	private JCheckBox m_saveModel;

	/**
	 * Constructor.
	 * 
	 * @param tabName the tab name
	 */
	protected DeepAutoQSARBuildNodeDialog(String tabName) {
		super(tabName, DeepAutoQSARBuildNodeModel.m_allowedInputTypes, DeepAutoQSARBuildNodeModel.m_allowedOutputTypes);
		setInport(0);

		// Deep QSAR excludes certain choices
		components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Input plus Output", false);
		// Only "Output only" is left usable, matching the structure the node model sets in its
		// constructor.
		components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Output replaces Input", false);

	}

	@Override
	protected void addAdditionalSettings() {

		JPanel modelNamePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// An empty or whitespace-only name makes the model name its output file after the job name
		// instead (see outputFile in the model).
		m_modelName = new JTextField("", 20);
		m_modelName.setToolTipText("Specify an unique QSAR model name");
		modelNamePanel.add(new JLabel("QSAR model name:"));
		modelNamePanel.add(m_modelName);
		modelNamePanel.add(new JLabel("If empty, an unique name will be used"));
		panel.add(modelNamePanel);

		JPanel saveModelPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// Feeds the model's m_saveModel, which decides in postProcess how the model output file is
		// handled.
		m_saveModel = new JCheckBox("Save model in output table");
		m_saveModel.setToolTipText("Save the model data in output table cell");
		saveModelPanel.add(m_saveModel);
		panel.add(saveModelPanel);

	}

	@Override
	protected void addAdditionalJobControlSettings() {
		addNumProcs();
	}

	@Override
	protected NodeLogger logger() {
		return NodeLogger.getLogger( DeepAutoQSARBuildNodeDialog.class );
	}

	@Override
	protected String nodename() {
		return DeepAutoQSARBuildNodeModel.NODE_NAME;
	}

	@Override
	protected boolean preprocess() {

		// create input file
		if (m_inData == null || m_inData[0] == null) {
			// With no input table this still returns true, so the panel opens without an input
			// file.
			return true;
		}

		// The combo box items must be DataColumnSpec objects for this cast to work.
		String columnName = ((DataColumnSpec)(components.m_inputColumn.getSelectedItem())).getName();

		try {
			// An exception is logged and preprocess returns false, so the panel is not opened.
			m_inputFile = NodeUtils.prepareFileFromColumn(m_inData[0], jobname(), columnName, DeepAutoQSARBuildNodeModel.m_allowedInputTypes, m_tempDir, logger);
		} catch(Exception ex) {
			ex.printStackTrace();
			logger().error("Could not prepare input file from column " + columnName, ex);
			return false;
		}

		return true;
	}

	@Override
	protected void showPanel()throws Exception {

		// The order is fixed: the JSON settings file first, then the input file or an empty
		// string.
		List<String> inputFiles = Arrays.asList(this.getJSONSettingsFile().getAbsolutePath(),
				m_inputFile != null ? m_inputFile.getAbsolutePath() : ""
				);
		PythonUtils.showPythonPanel("DEEPAUTOQSAR_BUILD", jobname(), inputFiles );
	}


	/*
	 * Reads the custom descriptors file written by the panel, if present,
	 * and keeps its content as a Base64 string.
	 */
	@Override
	protected boolean postprocess( File jobDir ) throws Exception {

		File descFile = new File(jobDir, DeepAutoQSARBuildNodeModel.CUSTOM_DESCRIPTORS_FILE);
		if (descFile.exists()) {


			// Replaces any value loaded from settings. When the file is absent the earlier value
			// is kept, and the method still returns true.
			m_customDescriptors = MAEFileUtils.readFileIntoBase64String(descFile);



		}
		return true;
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {

	      super.loadSettingsFrom( settings, specs );

	      try {
	    	  // Unlike the model, which tolerates each missing key, the dialog treats any missing
	    	  // key as not configurable. A missing custom-descriptors key also stops the two later
	    	  // fields from loading.
	    	  m_customDescriptors = settings.getString(DeepAutoQSARBuildNodeModel.CFG_CUSTOM_DESCRIPTORS);
	    	  m_modelName.setText(settings.getString(DeepAutoQSARBuildNodeModel.CFG_MODEL_NAME));
	    	  m_saveModel.setSelected(settings.getBoolean(DeepAutoQSARBuildNodeModel.CFG_SAVE_MODEL));
	      } catch ( InvalidSettingsException isex ) {
	         throw new NotConfigurableException( isex.getMessage() );
	      }
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

		super.saveSettingsTo(settings);

		// These keys match the model's saveSettingsTo, so dialog and model read and write the same
		// entries.
		settings.addString(DeepAutoQSARBuildNodeModel.CFG_CUSTOM_DESCRIPTORS, m_customDescriptors);
		settings.addString(DeepAutoQSARBuildNodeModel.CFG_MODEL_NAME, m_modelName.getText());
		settings.addBoolean(DeepAutoQSARBuildNodeModel.CFG_SAVE_MODEL, m_saveModel.isSelected());
	}

}
