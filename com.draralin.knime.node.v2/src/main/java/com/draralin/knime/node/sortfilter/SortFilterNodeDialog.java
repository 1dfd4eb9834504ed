package com.draralin.knime.node.sortfilter;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * <code>NodeDialog</code> for the "sort-filterCLI" Node.
 * 
 */
public class SortFilterNodeDialog extends NodeDialogPane {
	private static final int HORIZ_SPACE = 10;
	
	private NodeDialogPane thisObj = this;
	
	/** Reset dialog to defaults button */
	public JButton m_resetButton = new JButton("Reset to defaults");
	
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	
	private JTextField m_poseKeep;
	private JLabel poseKeep_label;
	JPanel poseKeep_panel;
	
	private JTextField m_jobname;
	private JLabel jobname_label;
	JPanel jobname_panel;
	
	private MyHostChooserPanel m_hostname_multiChooserPanel;
	
	private static final int PANEL_WIDTH = 500;
	
	JPanel topPanel = null;
	JPanel panel = null;
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");
	
	/**
	 * New pane for configuring the node. The dialog created here will show up
	 * when double clicking on a node.
	 */
	protected SortFilterNodeDialog(String title) {
		topPanel = new JPanel();
		panel = new JPanel();
		// keep the settings panel centred inside the tab when it is resized
		panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				// Windows splits the slack into quarters, other platforms into halves. For
				// example, a 600-high tab around a 400-high panel leaves 200, so the top border is
				// 100 (or 50 on Windows).
				int div = MAEFileUtils.isWindows ? 4 : 2;
				// The bottom border is taken from ydiff before it is clamped below, so
				// hasNoTopBorder removes only the top margin and the bottom share stays.
				int botBorder = 0;
				if (hasBorderOnBottom) {
					botBorder = Math.max(ydiff, 0) / div;
				}
				if (hasNoTopBorder || (ydiff < 0)) {
					ydiff = 0;
				}
				if (xdiff < 0) {
					xdiff = 0;
				}
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				} else {
					// The horizontal slack is split evenly between left and right. For example,
					// 700 wide minus 500 preferred gives 200, so each side gets 100 with div 2.
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
				}
			}
		});
		// Starts with no margin until the first resize event computes the centring borders.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center", panel);
		super.addTab("SortFilter", topPanel);
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);
		/* number of poses to keep */
		poseKeep_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		poseKeep_label = new JLabel("Keep poses:");
		poseKeep_panel.add(poseKeep_label);
		m_poseKeep = new JTextField(15);
		poseKeep_panel.add(m_poseKeep);
		panel.add(poseKeep_panel);
		/* job name text field */
		jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		jobname_label = new JLabel("Job Name");
		jobname_panel.add(jobname_label);
		m_jobname = new JTextField(15);
		jobname_panel.add(m_jobname);
		/* host chooser on its own tab */
		m_hostname_multiChooserPanel = new MyHostChooserPanel();
		// This default host is replaced by the saved "hostname" whenever loadSettingsFrom runs.
		m_hostname_multiChooserPanel.updateToDefaultHost();
		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add("Center", m_hostname_multiChooserPanel);
		super.addTab("Job control", hostname_panel);
		// This overrides the 15 columns given when the field was created.
		m_poseKeep.setColumns(6);
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_poseKeep.setText("30.0");
				m_jobname.setText("");
			}
		});
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
	}
	
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;
	
	/**
	 * This method is called when the dialog has to be opened. The settings need
	 * to be transformed from the node model to the dialog so that the user sees
	 * the previously selected settings.
	 */
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
		throws NotConfigurableException {
		_settings = settings;
		_specs = specs;
		
		String selColName_columnName = "** Unknown column **";
		
		try {
			// A missing column key is ignored, so a fresh node still opens with the placeholder
			// name.
			try {
				selColName_columnName = settings.getString(SortFilterNodeModel.CFG_COLUMN_NAME);
			} catch (Exception e) {
			}
			m_columnName_ComboBox.removeAllItems(); // repopulate the combo box
			DataColumnSpec selectMe_columnName = null; // the column to preselect
			// Only the first input port is inspected. With no specs the combo box stays empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
			// With only MaestroValue listed, every column goes through the isCompatible branch
			// below.
			Class[] m_filterClasses_columnName = { MaestroValue.class };
			for (int c = 0; spec_columnName != null && c < spec_columnName
				.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
					if (cl.equals(StringValue.class)) {
						// match only if the preferred type is String, not url, path etc
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						}
					} else {
						// any other filter class: accept every compatible column
						if (type.isCompatible(cl)) {
							isCompatibleCol = true;
						}
					}
					if (isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						// Stops after the first matching filter class, so each column is added at
						// most once.
						break;
					}
				}
			} // END loop over columns
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					// If the saved column is absent, the last compatible column is selected
					// instead.
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox
						.getItemAt(size - 1)).getName();
				}
			}
			// These keys have no fallback. A missing one raises InvalidSettingsException, which
			// becomes NotConfigurableException and blocks the dialog.
			m_poseKeep.setText(settings
				.getString(SortFilterNodeModel.CFG_POSE_KEEP));
			m_jobname.setText(settings
				.getString(SortFilterNodeModel.CFG_JOB_NAME));
			m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"), SortFilterNodeModel.logger);
			// Listeners are told the job count after the saved host string is restored.
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
		// add or remove tab depending on if any components are visible or not.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; ++i) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab) {
			if (getTab("SortFilter") == null)
				super.addTab("SortFilter", topPanel);
		} else
			super.removeTab("SortFilter");
	}
	
	/**
	 * This method is called when the dialog is closed (either by pressing OK or
	 * Cancel). The settings from the dialog are copied to the node's settings
	 * in the model, which will be saved later on.
	 */
	protected void saveSettingsTo(NodeSettingsWO settings)
		throws InvalidSettingsException {
		// Earlier settings are copied first so keys this dialog does not edit survive. The
		// addString calls below overwrite the keys it does edit.
		if (_settings != null)
			_settings.copyTo(settings);
		// grab the values from the interface:
		try {
			Object columnName_setObject = null;
			// An editable combo reports its typed text through the editor, while a fixed one
			// reports the selected item.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else { // not editable
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(SortFilterNodeModel.CFG_COLUMN_NAME,
					((DataColumnSpec) columnName_setObject).getName());
			} else { // user edited
				// If nothing is selected, toString throws and the catch skips this key, leaving
				// the value copied from _settings.
				settings.addString(SortFilterNodeModel.CFG_COLUMN_NAME,
					columnName_setObject.toString());
			}
		} catch (Exception e) {
			// pass
		}
		// Stored as raw text. Nothing here checks that it is a number.
		settings.addString(SortFilterNodeModel.CFG_POSE_KEEP, m_poseKeep.getText());
		settings.addString(SortFilterNodeModel.CFG_JOB_NAME, m_jobname.getText());
		settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());
	}
	
}
