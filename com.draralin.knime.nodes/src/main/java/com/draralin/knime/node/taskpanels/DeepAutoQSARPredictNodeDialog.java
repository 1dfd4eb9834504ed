/*
 * Configures QSAR prediction by adding a model-column selector and a processor-count control to
 * the shared task-panel dialog. Before the Python panel opens, preprocess writes the chosen model
 * cell and ligand column from the connected input tables into files in m_tempDir. showPanel then
 * hands those paths, together with the JSON settings file, to the "DEEPAUTOQSAR_PREDICT" panel.
 * postprocess keeps any custom descriptors file the panel leaves in the job directory as a base64
 * string. That string is saved and loaded with the node settings next to the model column name.
 */
package com.draralin.knime.node.taskpanels;

import com.draralin.knime.node.autoqsarpredict.AutoQSARPredictNodeModel;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchrodDialogComponents;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class DeepAutoQSARPredictNodeDialog extends TaskPanelNodeDialog {
	
	/**
	 * Starts empty; postprocess or loadSettingsFrom replace it, and saveSettingsTo writes it even
	 * when it is still empty.
	 */
	private volatile String m_customDescriptors = ""; // Custom Descriptors in base64 string
	/**
	 * Both files stay null until preprocess writes them; showPanel then sends an empty path in
	 * their place.
	 */
	private File m_modelFile = null;
	private File m_ligandFile = null;
	
	/**
	 * Holds DataColumnSpec items filled by validateInput from the model port spec; preprocess and
	 * saveSettingsTo cast the selection back to DataColumnSpec.
	 */
	private JComboBox m_modelColumnComboBox;
	
	protected DeepAutoQSARPredictNodeDialog(String tabName) {
		super(tabName, DeepAutoQSARPredictNodeModel.m_allowedLigandInputTypes, DeepAutoQSARPredictNodeModel.m_allowedOutputTypes);
		// Marks port 0 as the base dialog's input port; preprocess reads the ligand column from
		// the base input column selector.
		setInport(DeepAutoQSARPredictNodeModel.LIGAND_PORT);
	}

	@Override
	protected void addAdditionalInputs() {
		// QSAR Model Column
		JPanel modelColumnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel modelLabel = new JLabel("Column containing QSAR Model:");
		m_modelColumnComboBox = new JComboBox();
		m_modelColumnComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_modelColumnComboBox.setMinimumSize(new Dimension(100,25));
		m_modelColumnComboBox.setMaximumSize(new Dimension(200,25));
		modelColumnPanel.add(modelLabel);
		modelColumnPanel.add(m_modelColumnComboBox);
		panel.add(modelColumnPanel);
	}
	
	@Override
	protected void addAdditionalJobControlSettings() {
		addNumProcs();
	}
	
	@Override
	protected NodeLogger logger() {
		return NodeLogger.getLogger(DeepAutoQSARPredictNodeDialog.class);
	}
	
	@Override
	protected String nodename() {
		return "DeepAutoQSARPredict";
	}

	@Override
	protected boolean preprocess() {
		// Model file
		if(m_inData != null && m_inData[DeepAutoQSARPredictNodeModel.MODEL_PORT] != null) {
			String modelColumnName = ((DataColumnSpec) m_modelColumnComboBox.getSelectedItem()).getName();
			try {
				// An empty Optional is turned into an exception so that both failure paths share
				// the same log-and-return-false handling.
				Optional<File> modelFileOpt = AutoQSARPredictNodeModel.writeQSARModelCell(m_inData[DeepAutoQSARPredictNodeModel.MODEL_PORT], modelColumnName, jobname(), m_tempDir);
				m_modelFile = modelFileOpt.orElseThrow(() -> new Exception("Error in writing the QSAR Model cell to file"));
			} catch (Exception e) {
				logger().error("Could not write the QSAR Model cell to file: " + e.getMessage(), e);
				return false;
			}
		}
		
		// Ligand input file
		if(m_inData != null && m_inData[DeepAutoQSARPredictNodeModel.LIGAND_PORT] != null) {
			String ligandColumnName = ((DataColumnSpec) components.m_inputColumn.getSelectedItem()).getName();
			try {
				// Writes the selected ligand column of port 0 into a file in m_tempDir, passing
				// the allowed ligand types.
				m_ligandFile = NodeUtils.prepareFileFromColumn(
					m_inData[DeepAutoQSARPredictNodeModel.LIGAND_PORT],
					jobname(),
					ligandColumnName,
					DeepAutoQSARPredictNodeModel.m_allowedLigandInputTypes,
					m_tempDir,
					logger
				);
			} catch (Exception ex) {
				logger().error("Could not prepare input file from column " + ligandColumnName, ex);
				return false;
			}
		}
		// False if the model or the ligand input could not be written, so the panel is not opened.
		return true;
	}

	@Override
	protected void showPanel() throws Exception {
		// Always three entries in a fixed order: settings, model, ligand; an empty string keeps
		// the slot of a file that was not written.
		List<String> inputFiles = Arrays.asList(
			getJSONSettingsFile().getAbsolutePath(),
			(m_modelFile != null)? m_modelFile.getAbsolutePath() : "",
			(m_ligandFile != null)? m_ligandFile.getAbsolutePath() : ""
		);
		PythonUtils.showPythonPanel("DEEPAUTOQSAR_PREDICT", jobname(), inputFiles);
	}
	
	@Override
	protected boolean postprocess(File jobDir) throws Exception {
		// custom descriptors
		File descFile = new File(jobDir, DeepAutoQSARPredictNodeModel.CUSTOM_DESCRIPTORS_FILE);
		// Without the file the previous descriptors value is kept, so a panel run that writes none
		// leaves earlier descriptors in place.
		if(descFile.exists()) {
			m_customDescriptors = MAEFileUtils.readFileIntoBase64String(descFile);
		}
		return true;
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		super.loadSettingsFrom(settings, specs);
		
		// Load model column
		String modelColumn = "** Unknown column **";
		try {
			modelColumn = settings.getString(DeepAutoQSARPredictNodeModel.CFG_MODEL_COLUMN_NAME);
		} catch (Exception ex) {}
		// Fills the model combo from the port 1 spec, passing the QSARModel type list and the
		// saved column name.
		SchrodDialogComponents.validateInput(
			m_modelColumnComboBox, modelColumn, specs[DeepAutoQSARPredictNodeModel.MODEL_PORT], DeepAutoQSARPredictNodeModel.m_allowedModelInputTypes
		);
		
		// load custom descriptors
		try {
			// Unlike the model column, a missing descriptors key is fatal here: it aborts opening
			// the dialog with NotConfigurableException.
			m_customDescriptors = settings.getString(DeepAutoQSARPredictNodeModel.CFG_CUSTOM_DESCRIPTORS);
		} catch (InvalidSettingsException isex) {
			throw new NotConfigurableException(isex.getMessage());
		}
	}
	
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		super.saveSettingsTo(settings);
		// Null when the combo has no entries; the model column key is then not written at all.
		Object selected = m_modelColumnComboBox.getSelectedItem();
        if(selected != null) {
        	try {
        		settings.addString(DeepAutoQSARPredictNodeModel.CFG_MODEL_COLUMN_NAME, ((DataColumnSpec) selected).getName());
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
        
        // custom descriptors
        settings.addString(DeepAutoQSARPredictNodeModel.CFG_CUSTOM_DESCRIPTORS, m_customDescriptors);
	}

}
