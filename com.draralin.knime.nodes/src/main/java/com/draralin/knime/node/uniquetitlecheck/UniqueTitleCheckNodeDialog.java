/*
 * Builds a single-tab dialog where the user picks an input structure column, a title column and an
 * optional suffix. loadSettingsFrom fills each combo box with the columns of the first input spec
 * whose type fits a filter list. It selects the saved column, or else the last matching one, and
 * restores the suffix check box and text. It also keeps the incoming settings, so saveSettingsTo
 * can copy them across before writing the dialog's own keys. A resize listener pads the outer
 * panel so the inner panel stays centered.
 */
package com.draralin.knime.node.uniquetitlecheck;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * <code>NodeDialog</code> for the "UniqueTitleCheck" Node.
 */
public class UniqueTitleCheckNodeDialog extends NodeDialogPane {

	private static final int HORIZ_SPACE = 10;

	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	public JButton m_resetButton=new JButton("Reset to defaults");
	
	// Column name
	//
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;

	// Title column name
	//
	private JPanel m_titleColumnName_panel;
	private JLabel m_titleColumnName_label;
	private JComboBox m_titleColumnName_ComboBox;
	
	// Use specified suffix
	//
	private JCheckBox m_useSpecifiedSuffix;
	private JLabel useSpecifiedSuffix_label;
	JPanel useSpecifiedSuffix_panel;
	
	// Suffix
	//
	private JTextField m_userSuffix;
	private JLabel userSuffix_label;
	JPanel userSuffix_panel;
	

	JPanel topPanel = null;

	JPanel panel = null;

	/**
	 * Cope with case when there is too much/little vertical space
	 */
	boolean hasBorderOnBottom = true;
	/**
	 * When set, these flags make the resize listener drop the left/right padding or the top
	 * padding.
	 */
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	/** Fixup, for different line endings under OS */
	String newline = System.getProperty("line.separator");

	
	/**
	 * New pane for configuring the node dialog.
	 */
	protected UniqueTitleCheckNodeDialog(final String title) {
		super();

		// Put our main panel inside topPanel
		//
		this.topPanel = new JPanel();
		this.panel = new JPanel();

		// Turns the spare space between the outer panel's size and the inner panel's preferred
		// size into empty borders. Example: outer 600x400 and preferred 500x300 give xdiff and
		// ydiff of 100. With a divisor of 2 every side gets 50; with 4 every side gets 25.
		this.panel.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(final ComponentEvent e) {
				Dimension ps = UniqueTitleCheckNodeDialog.this.panel
						.getPreferredSize();
				Dimension tps = UniqueTitleCheckNodeDialog.this.topPanel
						.getSize();

				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;

				// The divisor is 4 when MAEFileUtils.isWindows is true and 2 otherwise.
				int div = (MAEFileUtils.isWindows ? 4 : 2);

				int botBorder = 0;
				if (UniqueTitleCheckNodeDialog.this.hasBorderOnBottom) {
					// The bottom padding comes from the clamped ydiff before the top rule below
					// sets ydiff to zero. So hasNoTopBorder removes only the top padding.
					botBorder = Math.max(ydiff, 0) / div;
				}

				if (UniqueTitleCheckNodeDialog.this.hasNoTopBorder
						|| ydiff < 0) {
					ydiff = 0;
				}

				// Negative differences are clamped so that a cramped panel never gets negative
				// insets.
				if (xdiff < 0) {
					xdiff = 0;
				}

				if (UniqueTitleCheckNodeDialog.this.hasNoXBorder) {
					UniqueTitleCheckNodeDialog.this.topPanel
							.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				} else {
					UniqueTitleCheckNodeDialog.this.topPanel
							.setBorder(new EmptyBorder(ydiff / div, xdiff / div,
									botBorder, xdiff / div));
				}
			}
		});

		// The outer panel has no padding until the first resize event.
		this.topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.topPanel.setLayout(new BorderLayout());
		this.panel.setLayout(new BoxLayout(this.panel, BoxLayout.Y_AXIS));

		this.topPanel.add(BorderLayout.CENTER, this.panel);

		// The tab is added here. loadSettingsFrom may later remove it or add it again under the
		// same title.
		super.addTab("UniqueTitleCheck", this.topPanel);


		// Column name
		//
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		
		// The renderer shows the DataColumnSpec items as columns instead of their toString text.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100,25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200,25));
		

		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox); 

		panel.add(m_columnName_panel);

		// title Column name
		//
		m_titleColumnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		m_titleColumnName_label = new JLabel("Column containing title for smiles :");
		m_titleColumnName_ComboBox = new JComboBox();
		
		m_titleColumnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_titleColumnName_ComboBox.setMinimumSize(new Dimension(100,25));
		m_titleColumnName_ComboBox.setMaximumSize(new Dimension(200,25));
		

		m_titleColumnName_panel.add(m_titleColumnName_label);
		m_titleColumnName_panel.add(m_titleColumnName_ComboBox); 

		panel.add(m_titleColumnName_panel);

		
		// User Specified Suffix
		//
		useSpecifiedSuffix_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		useSpecifiedSuffix_label = new JLabel("Use specified suffix:");
		useSpecifiedSuffix_panel.add(useSpecifiedSuffix_label);

		m_useSpecifiedSuffix = new JCheckBox();
		
		useSpecifiedSuffix_panel.add(m_useSpecifiedSuffix);

		userSuffix_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		userSuffix_label = new JLabel(" ");
		userSuffix_panel.add(userSuffix_label);

		
		m_userSuffix = new JTextField(15);
		userSuffix_panel.add(m_userSuffix);

		// The suffix field's panel sits inside the check box row, so both share one line.
		useSpecifiedSuffix_panel.add(userSuffix_panel);

		panel.add(useSpecifiedSuffix_panel);

		// Enables the suffix field only while the box is checked. setSelected fires no
		// ActionEvent, so the reset action and loadSettingsFrom set the field's enabled state
		// themselves.
		m_useSpecifiedSuffix.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				boolean val = m_useSpecifiedSuffix.isSelected();
				m_userSuffix.setEnabled(val);
			}
		});


		// The reset restores the suffix defaults: not checked, text "Dup", field disabled. It does
		// not touch the column choices.
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Reset to defaults
				m_useSpecifiedSuffix.setSelected(false);
				m_userSuffix.setText("Dup");
				m_userSuffix.setEnabled(false);
				}
			});
		
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
		
	}

	/**
	 * Holds the settings from the last loadSettingsFrom, so that saveSettingsTo can carry over
	 * keys this dialog does not edit.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException
	{
		// Keep the settings and specs; the settings are copied on save.
		_settings = settings;
		_specs = specs;

		// A missing or unreadable key leaves this placeholder. Unless a column bears that name,
		// the last matching column is selected instead.
		String selColName_columnName = "** Unknown column **";
		try {
			try {
				selColName_columnName = settings.getString("column_name");
			} catch (final Exception e) {
				selColName_columnName = "** Unknown column **";
			}

			m_columnName_ComboBox.removeAllItems();

			// Set the Combo box to an empty selection as a default...
			//
			DataColumnSpec selectMe_columnName = null;
			
			// Only the first input port's spec is used. With no specs, or a null spec, the loop
			// adds nothing and the combo stays empty.
			DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;

			Class[] m_filterClasses_columnName = {MaestroValue.class,SmilesValue.class,SdfValue.class,Mol2Value.class,PdbValue.class};

			// The break after the first fitting class adds each column at most once, even if its
			// type fits several filter classes.
			for (int c = 0; (spec_columnName != null)
					&& (c < spec_columnName.getNumColumns()); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();

				// Get all compatable types
				//
				for (Class<? extends DataValue> cl : m_filterClasses_columnName)
				{
					boolean isCompatibleCol = false;

					// StringValue is a special case. It is supplied by loads of
					// classes, not all of which
					// are relevant.
					// Instead use its preferred value class
					if(cl.equals(StringValue.class))
					{
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						}
					}
					else if (type.isCompatible(cl)) {
						isCompatibleCol = true;
					}

					if( isCompatibleCol) {
						// Add the item
						//
						m_columnName_ComboBox.addItem(current);

						if (current.getName().equals(selColName_columnName)) {
							// Select this one
							//
							selectMe_columnName = current;
						}

						// Already added this one
						break;
					}
				}
			}

			// Select the item we want
			//
			if (selectMe_columnName != null) {
				// If we found the item, select it
				//
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				// Find the last item, select that
				int size = m_columnName_ComboBox.getItemCount();
				// Fallback example: for columns A (SMILES), B (string), C (SDF) with no saved
				// match, the items are A and C, and C is selected.
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}

			//////////////////////////////
			// For TitleCheck
			//////////////////////////////
			
			String selColName_titleColumnName = "** Unknown column **";
			try {

				selColName_titleColumnName = settings.getString(UniqueTitleCheckNodeModel.CFG_TITLE_COLUMN_NAME);
			} catch (final Exception e) {
				selColName_titleColumnName = "** Unknown column **";
			}

			m_titleColumnName_ComboBox.removeAllItems();

			// Set the Combo box to an empty selection as a default...
			//
			DataColumnSpec selectMe_titleColumnName = null;

			DataTableSpec spec_titleColumnName = (specs.length > 0) ? specs[0] : null;

			// Title candidates are string or integer columns.
			Class[] m_filterClasses_titleColumnName = {StringValue.class,IntValue.class};

			for (int c = 0; (spec_titleColumnName != null)
					&& (c < spec_titleColumnName.getNumColumns()); c++) {
				DataColumnSpec current = spec_titleColumnName.getColumnSpec(c);
				DataType type = current.getType();

				// Get all compatable types
				//
				for (Class<? extends DataValue> cl : m_filterClasses_titleColumnName)
				{
					boolean isCompatibleCol = false;

					// StringValue is a special case. It is supplied by loads of
					// classes, not all of which
					// are relevant.
					// Instead use its preferred value class
					if(cl.equals(StringValue.class))
					{
						// A string column is matched by its preferred value class, not by
						// isCompatible. So a column whose type only also offers StringValue is not
						// listed, while integer columns are matched through isCompatible.
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						}
					}
					else if (type.isCompatible(cl)) {
						isCompatibleCol = true;
					}

					if( isCompatibleCol) {
						// Add the item
						//
						m_titleColumnName_ComboBox.addItem(current);

						if (current.getName().equals(selColName_titleColumnName)) {
							// Select this one
							//
							selectMe_titleColumnName = current;
						}

						// Already added this one
						break;
					}
				}
			}
		
			// Select the item we want
			//
			if (selectMe_titleColumnName != null) {
				// If we found the item, select it
				//
				m_titleColumnName_ComboBox.setSelectedItem(selectMe_titleColumnName);
			} else {
				// Find the last item, select that
				int size = m_titleColumnName_ComboBox.getItemCount();
				if (size > 0) {
					m_titleColumnName_ComboBox.setSelectedIndex(size - 1);
					selColName_titleColumnName = ((DataColumnSpec) m_titleColumnName_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}

			//////////////////////////////////
			// Set dialog from component values
			//////////////////////////////////

			
			m_useSpecifiedSuffix.setSelected(settings.getBoolean(UniqueTitleCheckNodeModel.CFG_USE_SPECIFIED_SUFFIX));
			m_userSuffix.setText(settings.getString(UniqueTitleCheckNodeModel.CFG_USER_SUFFIX));

			boolean val = m_useSpecifiedSuffix.isSelected();
			m_userSuffix.setEnabled(val);
			
		} catch (final InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
		
		// Check state of panel, if all components are invisible don't show
		// TitleCheck tab
		//
		Component[] comp_panel = this.panel.getComponents();

		// The tab is shown if at least one row of the inner panel is visible.
		boolean shouldShowTab = false;

		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		// Add or remove tab depending on panel state
		//
		if (shouldShowTab) {
			// Checking first avoids adding a second tab with the same title.
			if (getTab("UniqueTitleCheck") == null) {
				super.addTab("UniqueTitleCheck", this.topPanel);
			}
		} else {
			super.removeTab("UniqueTitleCheck");
		}
	}


	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {

		// copy the settings loaded into the dialog
		if (this._settings != null) {
			// The loaded settings are copied first, so keys this dialog does not edit are kept.
			// The dialog's own keys are written after the copy.
			this._settings.copyTo(settings);
		}

		//
		// Column name
		//
		try {
			Object columnName_setObject = null;
			
			// For an editable combo, the typed text is read from its editor. Otherwise the
			// selected DataColumnSpec's name is stored.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}

			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString("column_name", ((DataColumnSpec) columnName_setObject)
						.getName());
				
			}else {
				// Items that are not column specs are stored by their toString text.
				settings.addString("column_name", columnName_setObject.toString());
			}
		} catch (final Exception e) {
		}

		//
		// TitleColumnName
		//
		try {
			// Any exception in this block leaves the key as it was copied from the loaded
			// settings, or absent if nothing was loaded.
			Object titleColumnName_setObject = null;
			
			if (m_titleColumnName_ComboBox.isEditable()) {
				titleColumnName_setObject = m_titleColumnName_ComboBox.getEditor().getItem();
			} else {
				titleColumnName_setObject = m_titleColumnName_ComboBox.getSelectedItem();
			}

			if (titleColumnName_setObject instanceof DataColumnSpec) {
				settings.addString(UniqueTitleCheckNodeModel.CFG_TITLE_COLUMN_NAME, ((DataColumnSpec) titleColumnName_setObject)
						.getName());
				
			}else {
				settings.addString(UniqueTitleCheckNodeModel.CFG_TITLE_COLUMN_NAME, titleColumnName_setObject.toString());
			}
		} catch (final Exception e) {
		}

		
		// Suffix settings
		//
		settings.addBoolean(UniqueTitleCheckNodeModel.CFG_USE_SPECIFIED_SUFFIX, m_useSpecifiedSuffix
				.isSelected());
		// The suffix text is saved even while the field is disabled, so checking the box again
		// brings the text back.
		settings.addString(UniqueTitleCheckNodeModel.CFG_USER_SUFFIX, m_userSuffix.getText());
		
	}

}
