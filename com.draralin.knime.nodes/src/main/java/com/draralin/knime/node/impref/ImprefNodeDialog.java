/*
 * Builds the Impref node's configuration dialog as one tab with four controls: a column chooser
 * limited to MaestroValue-compatible input columns, an OPLS version chooser filled from
 * ImprefNodeModel's allowed list, an RMSD text field and a heavy-atom fix checkbox.
 * loadSettingsFrom fills these controls from stored settings and the first input table spec.
 * saveSettingsTo writes them back under the same ImprefNodeModel keys, so the two methods must
 * stay in step. A resize listener pads the outer panel so the content stays centred.
 */
package com.draralin.knime.node.impref;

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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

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

public class ImprefNodeDialog extends NodeDialogPane {
	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;
	public JButton m_resetButton = new JButton("Reset to defaults");

	// common GUI elements
	private JPanel m_columnName_panel;

	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;

	private JComboBox m_oplsVersion_ComboBox;
	private JLabel m_oplsVersion_lab;

	private JTextField m_RMSD;
	private JLabel RMSD_label;
	JPanel RMSD_panel;

	private JCheckBox m_fix;
	private JLabel fix_label;
	JPanel fix_panel;

	JPanel topPanel = null;
	JPanel panel = null;
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	protected ImprefNodeDialog(String title) {
		topPanel = new JPanel();
		panel = new JPanel();
		// Pads topPanel so the content sits centred. Example on a non-Windows host: topPanel
		// 600x400 and preferred size 500x300 give xdiff 100 and ydiff 100, so each border is 100/2
		// = 50. On Windows every border would be 25.
		panel.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();

				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				// Windows uses a quarter of the spare space per side rather than half, so less
				// padding is added there.
				int div = MAEFileUtils.isWindows ? 4 : 2;

				int botBorder = 0;
				if (hasBorderOnBottom) {
					// The bottom border is taken before ydiff is zeroed below, so it remains even
					// when hasNoTopBorder removes the top padding.
					botBorder = Math.max(ydiff, 0) / div;
				}
				// Zeroing a negative difference keeps EmptyBorder insets from going negative when
				// the window is smaller than the content's preferred size.
				if (hasNoTopBorder || (ydiff < 0)) {
					ydiff = 0;
				}
				if (xdiff < 0) {
					xdiff = 0;
				}

				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
				}
			}

		});

		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// Placing the box in the BorderLayout centre lets the border insets from the resize
		// listener decide where the content appears.
		topPanel.add("Center", panel);
		super.addTab("Impref", topPanel);

		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);

		JPanel m_oplsVersion_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_oplsVersion_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box oplsVersion_fileBox = Box.createHorizontalBox();
		// The choices come from the model's allowed list. The "2005" reset value and any saved
		// value only select an entry if they appear in that list.
		m_oplsVersion_ComboBox = new JComboBox(ImprefNodeModel.m_allowedFFLDs.toArray());
		
		JPanel oplsVersion_stringChooserLabelBox = new JPanel();
		oplsVersion_stringChooserLabelBox.setLayout(new FlowLayout());

		JPanel oplsVersion_fillP = new JPanel();
		oplsVersion_stringChooserLabelBox.add(oplsVersion_fillP);

		m_oplsVersion_lab = new JLabel("OPLS Version:");

		// use same height as label for combo box
		int cbHeight_oplsVersion = m_oplsVersion_lab.getPreferredSize().height + 6;
		// Only the height is capped, at the label height plus 6, so the combo box matches the
		// label row.
		m_oplsVersion_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_oplsVersion));
		
		oplsVersion_stringChooserLabelBox.add(m_oplsVersion_lab);

		JPanel oplsVersion_flowBox = new JPanel(new FlowLayout());
		oplsVersion_flowBox.add(oplsVersion_stringChooserLabelBox);
		oplsVersion_flowBox.add(m_oplsVersion_ComboBox);
		oplsVersion_fileBox.add(oplsVersion_flowBox);

		m_oplsVersion_panel.add(oplsVersion_fileBox);

		m_oplsVersion_ComboBox.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {

			}

		});

		final Component editor_oplsVersion = m_oplsVersion_ComboBox.getEditor().getEditorComponent();

		if (editor_oplsVersion instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_oplsVersion).getDocument();
			d.addDocumentListener(new DocumentListener() {

				public void changedUpdate(DocumentEvent e) {
				}

				public void insertUpdate(DocumentEvent e) {
				}

				public void removeUpdate(DocumentEvent e) {
				}

			});
		}

		// Add the filebox to the panel.
		panel.add(m_oplsVersion_panel);

		// RMSD field
		RMSD_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		RMSD_label = new JLabel("Maximum allowed RMSD ");
		RMSD_panel.add(RMSD_label);
		m_RMSD = new JTextField(15);
		RMSD_panel.add(m_RMSD);
		panel.add(RMSD_panel);

		fix_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		fix_label = new JLabel("Fix all heavy atom positions");
		fix_panel.add(fix_label);
		m_fix = new JCheckBox();
		fix_panel.add(m_fix);
		panel.add(fix_panel);

		m_RMSD.setColumns(4);

		// Restores the OPLS version, RMSD and fix defaults. The input column selection is left
		// unchanged.
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_oplsVersion_ComboBox.setSelectedItem("2005");
				m_RMSD.setText("0.35");
				m_fix.setSelected(false);
			}
		});

		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);

	}

	/**
	 * Keeps the last loaded settings so that saveSettingsTo can carry over every key this dialog
	 * does not edit.
	 */
	private NodeSettingsRO _settings = null;

	private DataTableSpec[] _specs = null;

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;

		// load specs
		String selColName_columnName = "** Unknown column **";
		// A missing OPLS, RMSD or fix key throws InvalidSettingsException, which is rethrown below
		// so the dialog cannot open.
		try {
			// A missing column key is tolerated. The placeholder name then matches no column, and
			// the last-column fallback applies.
			try {
				selColName_columnName = settings.getString(ImprefNodeModel.CFG_COLUMN_NAME);
			} catch (Exception ex) {
				// ignore
			}
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is inspected. With no spec, the combo box stays empty.
			final DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
			final Class[] m_filterClasses_columnName = new Class[] { MaestroValue.class };
			for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				boolean isCompatibleCol = false;

				// A column is offered if it fits any filter class. StringValue would need an exact
				// preferred-value match, but MaestroValue goes through isCompatible.
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					if (cl.equals(StringValue.class)) {
						if (type.getPreferredValueClass().equals(cl))
							isCompatibleCol = true;
					} else if (type.isCompatible(cl))
						isCompatibleCol = true;
					if (isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName)) {
							// make sure to update settings with a real current
							// selection
							selectMe_columnName = current;

						}
						// Stops after the first matching class so each column is added at most
						// once.
						break;
					}
				}
			}

			// Example: compatible columns A, B and C with saved name "B" select B. With no saved
			// name or no match, C (the last one) is selected. With no compatible columns, nothing
			// is selected.
			if (selectMe_columnName != null)
			{
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				// default to last column
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
				}
			}

			// oplsVersion panel
			m_oplsVersion_ComboBox.setSelectedItem(settings.getString(ImprefNodeModel.CFG_OPLS_VERSION));

			// RMSD panel
			m_RMSD.setText(settings.getString(ImprefNodeModel.CFG_RMSD));

			// fix panel
			m_fix.setSelected(settings.getBoolean(ImprefNodeModel.CFG_FIX));
		} catch (InvalidSettingsException ex) {
			// Missing required settings become a NotConfigurableException, which stops the dialog
			// from opening.
			throw new NotConfigurableException(ex.getMessage());
		}
		// The tab is kept or re-added only while at least one of its rows is visible. Otherwise it
		// is removed.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;

		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if (shouldShowTab) {
			if (this.getTab("Impref") == null)
				super.addTab("Impref", topPanel);
		} else {
			super.removeTab("Impref");

		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// Copying first keeps keys this dialog does not handle. The addString and addBoolean calls
		// below then replace the four keys it edits.
		if (_settings != null)
			_settings.copyTo(settings);
		try {
			Object columnName_setObject = null;
			// An editable combo box would hold typed text in its editor, so the editor item is
			// read instead of the selection.
			if (m_columnName_ComboBox.isEditable())
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			else
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			// Stores the column name rather than the spec. If nothing is selected, toString
			// throws, and the empty catch leaves the value copied from the loaded settings.
			if (columnName_setObject instanceof DataColumnSpec)
				settings.addString(ImprefNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec) columnName_setObject).getName());
			else
				settings.addString(ImprefNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
		} catch (Exception ex) {

		}
		// save oplsVersion panel
		try {
			if (m_oplsVersion_ComboBox.isEditable())
				settings.addString(ImprefNodeModel.CFG_OPLS_VERSION, m_oplsVersion_ComboBox.getEditor().getItem().toString());
			else
				settings.addString(ImprefNodeModel.CFG_OPLS_VERSION, m_oplsVersion_ComboBox.getSelectedItem().toString());
		} catch (Exception ex) {
			// With no OPLS selection, an empty string is stored so the key still exists on the
			// next load.
			settings.addString(ImprefNodeModel.CFG_OPLS_VERSION, "");
		}
		// save RMSD panel
		settings.addString(ImprefNodeModel.CFG_RMSD, m_RMSD.getText());
		// save fix panel
		settings.addBoolean(ImprefNodeModel.CFG_FIX, m_fix.isSelected());
	}

}
