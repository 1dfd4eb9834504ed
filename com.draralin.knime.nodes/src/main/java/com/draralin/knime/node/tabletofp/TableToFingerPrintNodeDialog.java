/*
 * Builds a one-tab settings dialog where the user picks the title source for the fingerprint node:
 * either "RowID" or one plain string column of the first input table, saved under the model's
 * CFG_TITLE_SOURCE key. The constructor lays out the tab, and a resize listener recomputes an
 * empty border that pads the form inside the tab. loadSettingsFrom remembers the incoming settings
 * and specs, rebuilds the combo entries and selects the stored or first eligible column.
 * saveSettingsTo copies the remembered settings and then writes the current selection, so other
 * keys pass through unchanged.
 */
package com.draralin.knime.node.tabletofp;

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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class TableToFingerPrintNodeDialog extends NodeDialogPane {
	private static final int HORIZ_SPACE = 10;
	/**
	 * Caps the width of the title-source combo box.
	 */
	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;
	public JButton m_resetButton = new JButton("Reset to defaults");
 
	private JComboBox m_titleSource_ComboBox;
	private JLabel m_titleSource_lab;
	JPanel topPanel = null;
	JPanel panel = null;
	/**
	 * These three flags steer the resize listener's padding: bottom padding on or off, side
	 * padding dropped, and top padding dropped.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");

	protected TableToFingerPrintNodeDialog(String title) {
         

		topPanel = new JPanel();
		panel = new JPanel();
		// Pads the form by a share of the free space in topPanel. Example off Windows (div 2):
		// topPanel 600x400 and panel preferred 500x300 give xdiff 100 and ydiff 100, so top, left,
		// bottom and right borders are 50 each; on Windows (div 4) they are 25 each.
		panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int div = MAEFileUtils.isWindows ? 4 : 2;
				int botBorder = 0;
				if (hasBorderOnBottom) {
					botBorder = Math.max(ydiff, 0) / div;
				}
				// Negative differences, when the form is larger than the tab, clamp to 0 so the
				// border widths never go negative.
				if (hasNoTopBorder || ydiff < 0) {
					ydiff = 0;
				}
				if (xdiff < 0) {
					xdiff = 0;
				}
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0,
							botBorder, 0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div,
							botBorder, xdiff / div));
				}
			}
		});
		// The border stays zero until the first resize event computes real padding.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center", panel);
		// The tab is added here and may later be removed or re-added by loadSettingsFrom depending
		// on component visibility.
		super.addTab("TableToFingerPrint", topPanel);

		JPanel m_titleSource_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_titleSource_panel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), ""));
		Box titleSource_fileBox = Box.createHorizontalBox();
		m_titleSource_ComboBox = new JComboBox();
		m_titleSource_ComboBox.setEditable(true);
		m_titleSource_ComboBox
				.setToolTipText("Enter a string or select from one");
		JPanel titleSource_stringChooserLabelBox = new JPanel();
		titleSource_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel titleSource_fillP = new JPanel();
		titleSource_stringChooserLabelBox.add(titleSource_fillP);
		m_titleSource_lab = new JLabel("Title source (Column or RowID):");
		// The combo height is the label's preferred height plus 6 pixels, for example 16 becomes
		// 22, and its width is capped at PANEL_WIDTH.
		int cbHeight_titleSource = m_titleSource_lab.getPreferredSize().height + 6;
		m_titleSource_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
				cbHeight_titleSource));
		titleSource_stringChooserLabelBox.add(m_titleSource_lab);
		JPanel titleSource_flowBox = new JPanel(new FlowLayout());
		titleSource_flowBox.add(titleSource_stringChooserLabelBox);
		titleSource_flowBox.add(m_titleSource_ComboBox);
		titleSource_fileBox.add(titleSource_flowBox);
		m_titleSource_panel.add(titleSource_fileBox);
		m_titleSource_ComboBox.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent e) {
			}
		});
		Component editor_titleSource = m_titleSource_ComboBox.getEditor()
				.getEditorComponent();
		// The listener is attached only when the editor component is a text component, as it is
		// with the default combo editor.
		if (editor_titleSource instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_titleSource).getDocument();
			d.addDocumentListener(new DocumentListener() {

				public void changedUpdate(final DocumentEvent e) {
				}

				public void insertUpdate(final DocumentEvent e) {
				}

				public void removeUpdate(final DocumentEvent e) {
				}
			});
		}
		panel.add(m_titleSource_panel);
        

		// After the editor listener is attached the combo is made non-editable, so saveSettingsTo
		// takes the selected-item branch.
		m_titleSource_ComboBox.setEditable(false);
		// This renderer draws the DataColumnSpec entries that loadSettingsFrom adds, next to the
		// plain "RowID" string.
		m_titleSource_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		// Seeding "RowID" gives the combo an entry before any settings are loaded.
		m_titleSource_ComboBox.addItem("RowID");
		m_resetButton.addActionListener(new ActionListener() {

			public void actionPerformed(final ActionEvent e) {
				m_titleSource_ComboBox.setSelectedItem(" ");
			}

		});
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
        
	}

	/**
	 * Kept from the last load so saveSettingsTo can copy the previous settings forward.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;

		try {
			// getString throws InvalidSettingsException when the key is missing; the catch below
			// turns that into NotConfigurableException, which stops the dialog from opening.
			m_titleSource_ComboBox.setSelectedItem(settings
					.getString(TableToFingerPrintNodeModel.CFG_TITLE_SOURCE));
			if (m_titleSource_ComboBox.getEditor() != null) {
				m_titleSource_ComboBox
						.getEditor()
						.setItem(
								settings.getString(TableToFingerPrintNodeModel.CFG_TITLE_SOURCE));
			}
			m_titleSource_ComboBox.removeAllItems();
			m_titleSource_ComboBox.addItem("RowID");
			DataColumnSpec firstDCS = null;
			// Only the first input port's spec is scanned. A column qualifies when its type is
			// string-compatible but not SMILES, SDF, PDB or Maestro, and firstDCS records the
			// first one that qualifies.
			for (int i = 0; i < specs[0].getNumColumns(); i++) {
				DataColumnSpec dcs = specs[0].getColumnSpec(i);
				if (dcs.getType().isCompatible(StringValue.class)&&
              		!dcs.getType().isCompatible(SmilesValue.class) &&
               	!dcs.getType().isCompatible(SdfValue.class) &&
               	!dcs.getType().isCompatible(PdbValue.class) &&
               	!dcs.getType().isCompatible(MaestroValue.class))
				{
	            m_titleSource_ComboBox.addItem(dcs);
	            if (firstDCS == null) {
						firstDCS = dcs;
					}
				}
			}
			String titleSource = settings
					.getString(TableToFingerPrintNodeModel.CFG_TITLE_SOURCE);
			// A null or blank stored value falls back to the first eligible column; a stored name
			// is selected only when that column exists in the current spec.
			if (titleSource == null || titleSource.trim().length() == 0) {
				if (firstDCS != null) {
					m_titleSource_ComboBox.setSelectedItem(firstDCS);
				}
			} else {
				if (specs[0].getColumnSpec(titleSource) != null) {
					m_titleSource_ComboBox.setSelectedItem(specs[0]
							.getColumnSpec(titleSource));
				}
			}
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
		// The tab is kept, or re-added if an earlier load removed it, when at least one component
		// in the form is visible; otherwise it is removed.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab) {
			if (getTab("TableToFingerPrint") == null) {
				super.addTab("TableToFingerPrint", topPanel);
			}
		} else {
			super.removeTab("TableToFingerPrint");
		}
	}

	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		if (_settings != null) {
			// Copying the loaded settings first keeps every key this dialog does not edit.
			_settings.copyTo(settings);
		}

    // Any exception while reading the combo, such as a null selection, makes the title source fall
    // back to an empty string.
    try {
      if (m_titleSource_ComboBox.isEditable()) {
              settings.addString(TableToFingerPrintNodeModel.CFG_TITLE_SOURCE,
                      m_titleSource_ComboBox.getEditor().getItem().toString());
	      } else {
          settings.addString(TableToFingerPrintNodeModel.CFG_TITLE_SOURCE,
                  m_titleSource_ComboBox.getSelectedItem().toString());
	      }
    } catch (Exception ex) {
        settings.addString(TableToFingerPrintNodeModel.CFG_TITLE_SOURCE, "");
	     }

	     // This second write of the same key stores a selected column by its name rather than its
	     // display text, and any other item, such as "RowID", by its toString.
	     if (m_titleSource_ComboBox.getSelectedItem() instanceof DataColumnSpec) {
	      settings.addString(TableToFingerPrintNodeModel.CFG_TITLE_SOURCE,
	              ((DataColumnSpec) m_titleSource_ComboBox.getSelectedItem())
	                      .getName());
	  } else {
        settings.addString(TableToFingerPrintNodeModel.CFG_TITLE_SOURCE,
	              m_titleSource_ComboBox.getSelectedItem().toString());
	  }
	}
}
