/*
 * Configures the alignment node with two column pickers, one for the reference table (port 0) and
 * one for the mobile table (port 1). Between the pickers and a checkbox for optimal pairwise
 * alignment sits an output-column section that the base pane builds. loadSettingsFrom fills the
 * widgets from stored settings and keeps a reference to those settings. saveSettingsTo first
 * copies those stored settings into the target, then lets the base pane and the widgets write
 * their own keys. Keys the dialog does not edit therefore keep their loaded values. All keys are
 * the ones ProtStructAlignNodeModel reads and writes.
 */
package com.draralin.knime.node.protstructalign;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * Dialog of the ProtStructAlign node: selects the reference and mobile input
 * columns, the output column structure and whether an optimal pairwise
 * alignment is generated.
 */
public class ProtStructAlignNodeDialog extends SchrodNodeDialogPane {

	/**
	 * Reference column picker; validateInput fills it from specs[0] each time the dialog loads.
	 */
	private JComboBox m_columnName1ComboBox;

	/**
	 * Mobile column picker; validateInput fills it from specs[1].
	 */
	private JComboBox m_columnName2ComboBox;
	
	private JCheckBox m_optimalAlignment;

	/**
	 * New pane for configuring the node dialog.
	 * 
	 * @param tabName
	 *           name of the node
	 */

	protected ProtStructAlignNodeDialog(String tabName) {
		// Hands the model's allowed input and output type lists to the base pane; the tabName
		// argument is not used.
		super("ProtStructAlign", ProtStructAlignNodeModel.m_allowedInputTypes, ProtStructAlignNodeModel.m_allowedOutputTypes);
		logger = NodeLogger.getLogger(ProtStructAlignNodeDialog.class);

		// Each row is added to the inherited panel in order, so the pane shows reference, mobile,
		// output structure, then the checkbox from top to bottom.
		JPanel m_column1Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel m_column1Label = new JLabel("Column containing reference input:");
		m_columnName1ComboBox = new JComboBox();
		m_columnName1ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName1ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName1ComboBox.setMaximumSize(new Dimension(200, 25));
		m_column1Panel.add(m_column1Label);
		m_column1Panel.add(m_columnName1ComboBox);
		panel.add(m_column1Panel);
	
		JPanel m_column2Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel m_column2Label = new JLabel("Column containing mobile input :");
		m_columnName2ComboBox = new JComboBox();
		m_columnName2ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName2ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName2ComboBox.setMaximumSize(new Dimension(200, 25));
		m_column2Panel.add(m_column2Label);
		m_column2Panel.add(m_columnName2ComboBox);
		panel.add(m_column2Panel);
		
		addOutputColumnStructure();
		
		JPanel optimalAlignmentPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_optimalAlignment = new JCheckBox("Generate optimal pairwise alignment");
		optimalAlignmentPanel.add(m_optimalAlignment);
		panel.add(optimalAlignmentPanel);
	}
	
	/**
	 * Settings from the last load. They stay null until loadSettingsFrom runs, and in that case
	 * saveSettingsTo writes only the keys the base pane and the widgets set.
	 */
	private NodeSettingsRO _settings = null;

	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		_settings = settings;
		try {
			super.loadSettingsFrom(settings, specs);

			// Any error reading the key is swallowed, so a missing column name still opens the
			// dialog and validateInput gets this placeholder instead.
			String columnName1 = "** Unknown column **";
			try{
			columnName1 = settings.getString(ProtStructAlignNodeModel.CFG_COLUMN_NAME_1);
			}catch(Exception e){}
			SchrodDialogComponents.validateInput(m_columnName1ComboBox, columnName1, specs[0], ProtStructAlignNodeModel.m_allowedInputTypes);

			String columnName2 = "** Unknown column **";
			try{
			columnName2 = settings.getString(ProtStructAlignNodeModel.CFG_COLUMN_NAME_2);
			}catch(Exception e){}
			SchrodDialogComponents.validateInput(m_columnName2ComboBox, columnName2, specs[1], ProtStructAlignNodeModel.m_allowedInputTypes);
			
			// Unlike the column names, a missing optimal_alignment key throws
			// InvalidSettingsException, which is turned into NotConfigurableException, so the
			// dialog will not open.
			m_optimalAlignment.setSelected(settings.getBoolean(ProtStructAlignNodeModel.CFG_OPTIMAL_ALIGNMENT));
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
	}

	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		if (_settings != null) {
			// Copying comes first so that the adds below overwrite matching keys. Keys such as
			// hostname or has_errors pass through unchanged.
			_settings.copyTo(settings);
		}
		super.saveSettingsTo(settings);
		
		SchrodDialogComponents.saveSettingsForInput(settings, m_columnName1ComboBox.getSelectedItem(), ProtStructAlignNodeModel.CFG_COLUMN_NAME_1);
		SchrodDialogComponents.saveSettingsForInput(settings, m_columnName2ComboBox.getSelectedItem(), ProtStructAlignNodeModel.CFG_COLUMN_NAME_2);
		
		settings.addBoolean(ProtStructAlignNodeModel.CFG_OPTIMAL_ALIGNMENT, m_optimalAlignment.isSelected());
	}
}
