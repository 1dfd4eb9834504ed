package com.draralin.knime.node.pprep;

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
 * <code>NodeDialog</code> for the "pprep" node.
 * 
 */
public class PPREPNodeDialog extends NodeDialogPane {
	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	public JButton m_resetButton = new JButton("Reset to defaults");;

	// input column name
	private JPanel m_columnName_panel;
	// input column name
	private JLabel m_columnName_label;
	// input column name
	private JComboBox m_columnName_ComboBox;

	private JTextField m_jobname;

	private JLabel jobname_label;

	JPanel jobname_panel;

	private MyHostChooserPanel m_hostname_multiChooserPanel;

	private JTextField m_pprepRMSD;

	private JLabel pprepRMSD_label;

	JPanel pprepRMSD_panel;

	JPanel topPanel = null;
	JPanel panel = null;
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");

	// The constructor just creates all default panels.
	protected PPREPNodeDialog(String title) {
		topPanel = new JPanel();
		panel = new JPanel();
		// keep the content centered by padding the top panel on resize
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int div = MAEFileUtils.isWindows ? 4 : 2;
				int botBorder = 0;
				if (hasBorderOnBottom) {
					// The bottom inset is taken from ydiff before the clamp below, so
					// hasNoTopBorder zeroes only the top inset.
					botBorder = Math.max(ydiff, 0) / div;
				}
				if (hasNoTopBorder || ydiff < 0) {
					ydiff = 0;
				}
				if (xdiff < 0) {
					xdiff = 0;
				}
				if (hasNoXBorder) {
					// hasNoXBorder keeps the vertical padding but drops the left and right
					// padding.
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder,
							0));

				} else {
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div,
							botBorder, xdiff / div));
				}
			}
		});
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add(BorderLayout.CENTER, panel);

		// The tab title "PPREP" is the key that loadSettingsFrom passes to getTab, addTab and
		// removeTab; they must stay identical.
		super.addTab("PPREP", topPanel);

		/* Column Input */
		// panel to hold the input column name fields
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);

		// Add the panel to the main panel
		panel.add(m_columnName_panel);

		/* Job Name */
		// Creates a new panel
		jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// label for the job name
		jobname_label = new JLabel("Job Name");	
		// Add the label to the <jobname_panel>
		jobname_panel.add(jobname_label);
		
		// Text field for user input
		m_jobname = new JTextField(15);
		// Add <jobName> to the <jobName_panel>
		jobname_panel.add(m_jobname);

		m_hostname_multiChooserPanel = new MyHostChooserPanel();
		m_hostname_multiChooserPanel.updateToDefaultHost();

		// Creates a new panel
		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add(BorderLayout.CENTER, m_hostname_multiChooserPanel);
		
		// Add the panel to this 
		super.addTab("Job control", hostname_panel);
		
		/* pprepRMSD value */
		// Creates a new panel
		pprepRMSD_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// label for pprepRMSD
		pprepRMSD_label = new JLabel("RMSD value");
		// add the label to the panel
		pprepRMSD_panel.add(pprepRMSD_label);
		
		// Text field for user input
		m_pprepRMSD = new JTextField(15);
		// Add <pprepRMSD> to <pprepRMSD_panel>
		pprepRMSD_panel.add(m_pprepRMSD);
		// Add the <pprepRMSD_panel> to the <panel>
		panel.add(pprepRMSD_panel);
		// This overrides the 15 columns passed to the constructor, so the field ends up 7 columns
		// wide.
		m_pprepRMSD.setColumns(7);
				
		
		m_resetButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				m_jobname.setText("");
				// The defaults are an empty job name and an RMSD of 0.18.
				m_pprepRMSD.setText("0.18");
			}
		});

		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);

	}

	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {

		// The loaded settings are kept so saveSettingsTo can carry over keys this dialog does not
		// edit.
		_settings = settings;
		_specs = specs;

		// This value is used when the settings hold no column name; selection then falls back to
		// the last compatible column.
		String selColName_columnName = "** Unknown column **";
		
		// loading the column name 
		try {
			// A missing or unreadable column key is ignored here. The job name, host and RMSD keys
			// below throw InvalidSettingsException, which is rethrown as NotConfigurableException.
			try {
				selColName_columnName = settings
						.getString(PPREPNodeModel.CFG_COLUMN_NAME);
			} catch (Exception e) {
			}

			// removes current items in the combo box
			m_columnName_ComboBox.removeAllItems();

			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is scanned. An empty spec array or a null spec leaves the
			// combo box empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;

			Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] {
				MaestroValue.class};

			for (int c = 0; spec_columnName != null
					&& c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				boolean isCompatibleCol = false;

				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					// StringValue filters match only on the exact preferred value class; other
					// filters match any compatible type. The filter list here holds only
					// MaestroValue.
					if (cl.equals(StringValue.class)) {
						// Strings are matched by their preferred value class
						if (type.getPreferredValueClass().equals(cl))
							isCompatibleCol = true;
					} else {
						if (type.isCompatible(cl))
							isCompatibleCol = true;
					}
					if (!isCompatibleCol) {
						continue;
					}
					// add accepted item to the combobox
					m_columnName_ComboBox.addItem(current);
					// also remember the name to be selected
					if (current.getName().equals(selColName_columnName)) {
						selectMe_columnName = current;
					}
					// Stops after the first matching filter so that each column is listed once.
					break;
				}
			}

			// A stored name that matches no compatible column falls back to the last compatible
			// column.
			if (selectMe_columnName != null) {
				// if name was previously set, select it
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				// select the last item of the combo box ..
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}
			
			// Loading the job name
			m_jobname.setText(settings.getString(PPREPNodeModel.CFG_JOB_NAME));
						
			// The literal key "hostname" must match the one written in saveSettingsTo.
			m_hostname_multiChooserPanel.setFromHostString(settings
					.getString("hostname"),
					PPREPNodeModel.logger);
			// Fired after the host string is restored so listeners see the loaded setting.
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
			
			// Loading pprepRMSD			
			m_pprepRMSD.setText(settings.getString(PPREPNodeModel.CFG_PPREP_RMSD));
			
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}

		/*
		 * Show the tab only if any component on the panel is visible,
		 * otherwise hide the tab
		 */
		Component[] comp_panel = panel.getComponents();
		// The PPREP tab is shown only while some component on its panel is visible, and it is
		// added back if an earlier load removed it.
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab) {
			if (super.getTab("PPREP") == null) {
				// panel needs to be added
				super.addTab("PPREP", topPanel);
			}
		} else {
			// remove panel
			super.removeTab("PPREP");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {

		// The previous settings are copied first; the addString calls below then replace only the
		// keys this dialog owns and keep the rest.
		if (_settings != null) {
			_settings.copyTo(settings);
		}

		// Save the column name
		try {
			// Returns the item selected in this combo box.
			Object columnName_setObject = null;
			// An editable combo box is read from its editor; otherwise the selected item is used.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor()
						.getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			// A column spec is stored by its name. With nothing selected, toString on null throws,
			// and the catch leaves the column key as copied from the loaded settings, or absent.
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(PPREPNodeModel.CFG_COLUMN_NAME,
						((DataColumnSpec) columnName_setObject).getName());

			} else {
				settings.addString(PPREPNodeModel.CFG_COLUMN_NAME,
						columnName_setObject.toString());
			}
		} catch (Exception e) {
		}

		// Saving the job name
		settings.addString(PPREPNodeModel.CFG_JOB_NAME, m_jobname.getText());
	
		// Saving the hostname
		settings.addString("hostname",
				m_hostname_multiChooserPanel.getHostString());
		
		// Saving the RMSD value
		settings.addString(PPREPNodeModel.CFG_PPREP_RMSD, m_pprepRMSD.getText());

	}
}
