/*
 * Configures ligand alignment through a Python task panel, with ligands from port 1 and a
 * reference column from port 0. Besides the shared controls, it adds a reference column selector
 * and an include-reference checkbox and turns off two output structure choices. preprocess writes
 * the selected ligand column to a file in m_tempDir. showPanel passes that path after the JSON
 * settings file to the "LIGAND_ALIGNMENT" panel. The reference column name and checkbox state are
 * stored under "reference_column_name" and "include_reference_in_output".
 */
package com.draralin.knime.node.taskpanels;

import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchrodDialogComponents;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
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

public class LigandAlignmentNodeDialog extends TaskPanelNodeDialog {

	private JComboBox m_refColumnComboBox;
	private JCheckBox m_includeRefInOutput;
	
	/**
	 * Null until preprocess writes it; showPanel then sends an empty path.
	 */
	private File m_inputFile = null;
	
	protected LigandAlignmentNodeDialog(String tabName) {
		super(tabName, LigandAlignmentNodeModel.m_allowedInputTypes, LigandAlignmentNodeModel.m_allowedOutputTypes);
		// Port 1 holds the ligands read by preprocess; the reference column combo is filled from
		// port 0 instead.
		setInport(1);
	}
	
	@Override
	protected void addAdditionalSettings() {
		JPanel includeRefPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_includeRefInOutput = new JCheckBox("Include reference in output");
		includeRefPanel.add(m_includeRefInOutput);
		panel.add(includeRefPanel);
		
		// disable input plus output and output replaces input
		components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Input plus Output", false);
		components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Output replaces Input", false);
	}
	
	@Override
	protected void addAdditionalInputs() {
		// Reference Column
		JPanel refColumnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel refLabel = new JLabel("Column containing reference:");
		m_refColumnComboBox = new JComboBox();
		m_refColumnComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_refColumnComboBox.setMinimumSize(new Dimension(100,25));
		m_refColumnComboBox.setMaximumSize(new Dimension(200,25));
		refColumnPanel.add(refLabel);
		refColumnPanel.add(m_refColumnComboBox);
		panel.add(refColumnPanel);
	}
	
	@Override
	protected NodeLogger logger() {
		return NodeLogger.getLogger(LigandAlignmentNodeDialog.class);
	}
	
	@Override
	protected String nodename() {
		return "Ligand_Alignment";
	}

	@Override
	protected boolean preprocess() {
		// input file
		if(m_inData != null && m_inData[1] != null) {
			String columnName = ((DataColumnSpec) components.m_inputColumn.getSelectedItem()).getName();
			try {
				m_inputFile = NodeUtils.prepareFileFromColumn(
					m_inData[1],
					jobname() + "_input",
					columnName,
					LigandAlignmentNodeModel.m_allowedInputTypes,
					m_tempDir,
					logger
				);
			} catch (Exception ex) {
				logger().error("Could not prepare input file from column " + columnName, ex);
				// The failure is logged with its cause and reported by returning false.
				return false;
			}
			return true;
		}
		return true;
	}

	@Override
	protected void showPanel() throws Exception {
		
		List<String> inputFiles = Arrays.asList(getJSONSettingsFile().getAbsolutePath(),
				(m_inputFile != null)? m_inputFile.getAbsolutePath() : "");
		PythonUtils.showPythonPanel("LIGAND_ALIGNMENT", jobname(), inputFiles);
	}
	
	/**
     * loads in settings from the NodeSettingsRO provided
     */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		super.loadSettingsFrom(settings, specs);
		
		// Load reference column
		String refColumn = "** Unknown column **";
        try {
        		refColumn = settings.getString("reference_column_name");
        } catch (Exception ex) {}
		// The reference combo is filled from port 0 with the same allowed types as the ligand
		// input.
		SchrodDialogComponents.validateInput(
			m_refColumnComboBox, refColumn, specs[0], LigandAlignmentNodeModel.m_allowedInputTypes
		);
        
        try {
            // A missing key leaves the checkbox as it was.
            m_includeRefInOutput.setSelected(settings.getBoolean("include_reference_in_output"));
        } catch (Exception ex) {}
        
        // disable the include-reference-in-output checkbox if there is no reference input yet
        m_includeRefInOutput.setEnabled(specs[0] != null);
	}
	
	/**
     * Saves the settings to the NodeSettingsWO provided
     */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		super.saveSettingsTo(settings);
        
        // save reference name
        try {
            // If nothing is selected, the cast and getName call fail and the catch skips the key,
            // so no reference column is saved.
            settings.addString("reference_column_name", ((DataColumnSpec) m_refColumnComboBox.getSelectedItem()).getName());
        } catch (Exception ex) {}

        try {
            // The checkbox state is saved even while the checkbox is disabled.
            settings.addBoolean("include_reference_in_output", m_includeRefInOutput.isSelected());
        } catch (Exception ex) {}
	}
}
