/*
 * Builds the settings dialog for the pose-entropy node: one tab with rows for the input column,
 * distance cutoff, energy property and two checkboxes, plus a reset action that restores defaults.
 * loadSettingsFrom fills the column list from the first input spec and the other widgets from the
 * stored settings, and keeps both the settings and the specs. saveSettingsTo first copies the kept
 * settings, then overwrites each dialog key with the current widget values. Both methods use the
 * same PoseEntropyNodeModel CFG keys. A resize listener pads the outer panel with empty borders to
 * position the content within it.
 */
package com.draralin.knime.node.poseentropy;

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

/**
 * <code>NodeDialog</code> for the "PoseEntropy" Node. Lets the user choose the
 * input column, the distance cutoff, the energy property, whether energies are
 * used and whether the top scoring pose for each ligand is output.
 */
public class PoseEntropyNodeDialog extends NodeDialogPane {

    private static final int HORIZ_SPACE = 10;

    /**
     * Caps the width of the energy-property combo box.
     */
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    public JButton m_resetButton = new JButton("Reset to defaults");
    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;
    private JTextField m_distanceCutoff;
    private JLabel distanceCutoff_label;
    JPanel distanceCutoff_panel;
    private JComboBox m_energyProperty_ComboBox;

    private JLabel m_energyProperty_lab;
    private JCheckBox m_useEnergies;
    private JLabel useEnergies_label;
    JPanel useEnergies_panel;
    private JCheckBox m_topEachCluster;
    private JLabel topEachCluster_label;
    JPanel topEachCluster_panel;
    JPanel topPanel = null;
    JPanel panel = null;
    /**
     * Tune the resize padding: hasBorderOnBottom adds bottom padding, hasNoXBorder drops side
     * padding, and hasNoTopBorder drops top padding.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;

    // Better cross-platform new line
    String newline = System.getProperty("line.separator"); //$NON-NLS-1$

    protected PoseEntropyNodeDialog(final String title) {
        topPanel = new JPanel();
        panel = new JPanel();
        // Although registered on the inner panel, the listener measures topPanel and sets its
        // border from the spare space divided by 4 on Windows and by 2 elsewhere. Example:
        // topPanel 600x400 with a panel preferring 500x300 on a non-Windows host gives xdiff 100
        // and ydiff 100, so every side gets 50.
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(final ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                int div = MAEFileUtils.isWindows ? 4 : 2;
                int botBorder = 0;
                if (hasBorderOnBottom) {
                    // Uses ydiff before it is clamped, so Math.max keeps the bottom inset at zero
                    // or above.
                    botBorder = Math.max(ydiff, 0) / div;
                }
                // Negative spare space, from a window smaller than the content, is clamped to zero
                // so no inset goes negative.
                if (hasNoTopBorder || ydiff < 0) {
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
        // Zero border until the first resize event computes the padding.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add("Center", panel);
        // loadSettingsFrom looks up, re-adds or removes the tab by this same title.
        super.addTab("PoseEntropy", topPanel);

        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        m_columnName_label = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();
        // The items are DataColumnSpec objects, which this KNIME renderer draws as column names.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);

        panel.add(m_columnName_panel);

        distanceCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        distanceCutoff_label = new JLabel("Distance cutoff");
        distanceCutoff_panel.add(distanceCutoff_label);
        m_distanceCutoff = new JTextField(15);

        distanceCutoff_panel.add(m_distanceCutoff);
        panel.add(distanceCutoff_panel);
        JPanel m_energyProperty_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_energyProperty_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
        Box energyProperty_fileBox = Box.createHorizontalBox();

        m_energyProperty_ComboBox = new JComboBox();
        m_energyProperty_ComboBox.setEditable(true);
        m_energyProperty_ComboBox.setToolTipText("Enter a string or select from one");
        JPanel energyProperty_stringChooserLabelBox = new JPanel();
        energyProperty_stringChooserLabelBox.setLayout(new FlowLayout());
        // empty filler panel in front of the label
        JPanel energyProperty_fillP = new JPanel();
        energyProperty_stringChooserLabelBox.add(energyProperty_fillP);

        m_energyProperty_lab = new JLabel("Energy property:");
        energyProperty_stringChooserLabelBox.add(m_energyProperty_lab);
        JPanel energyProperty_flowBox = new JPanel(new FlowLayout());
        // The combo box height is the label's preferred height plus 6 pixels.
        int cbHeight_energyProperty = m_energyProperty_lab.getPreferredSize().height + 6;
        m_energyProperty_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_energyProperty));

        energyProperty_flowBox.add(energyProperty_stringChooserLabelBox);
        energyProperty_flowBox.add(m_energyProperty_ComboBox);
        energyProperty_fileBox.add(energyProperty_flowBox);
        m_energyProperty_panel.add(energyProperty_fileBox);

        m_energyProperty_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e) {

            }
        });
        Component editor_energyProperty = m_energyProperty_ComboBox.getEditor().getEditorComponent();
        if (editor_energyProperty instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_energyProperty).getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(final DocumentEvent e) {
                }

                public void insertUpdate(final DocumentEvent e) {
                }

                public void removeUpdate(final DocumentEvent e) {
                }
            });
        }
        panel.add(m_energyProperty_panel);

        useEnergies_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        useEnergies_label = new JLabel("Use energies");
        useEnergies_panel.add(useEnergies_label);
        m_useEnergies = new JCheckBox();
        useEnergies_panel.add(m_useEnergies);
        panel.add(useEnergies_panel);

        topEachCluster_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        topEachCluster_label = new JLabel("Output the top scoring pose for each ligand");
        topEachCluster_panel.add(topEachCluster_label);
        m_topEachCluster = new JCheckBox();
        topEachCluster_panel.add(m_topEachCluster);
        panel.add(topEachCluster_panel);

        // Narrows the cutoff field from the 15 columns given at construction to 6.
        m_distanceCutoff.setColumns(6);

        // From here on the combo box is not editable, so saveSettingsTo reads getSelectedItem, and
        // the user chooses only among these four entries.
        m_energyProperty_ComboBox.setEditable(false);
        m_energyProperty_ComboBox.addItem("emodel");
        m_energyProperty_ComboBox.addItem("cvdw");
        m_energyProperty_ComboBox.addItem("gscore");
        m_energyProperty_ComboBox.addItem("dockingscore");

        // Resets the cutoff to "1.0", the energy property to "emodel" and both checkboxes to off;
        // the column selection is left as it is.
        m_resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                m_distanceCutoff.setText("1.0");
                m_energyProperty_ComboBox.setSelectedItem("emodel");
                m_useEnergies.setSelected(false);
                m_topEachCluster.setSelected(false);
            }
        });
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);

    }

    /**
     * Holds the settings from the last load so saveSettingsTo can carry over keys this dialog
     * never writes.
     */
    private NodeSettingsRO _settings = null;

    private DataTableSpec[] _specs = null;

    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {

        _settings = settings;
        _specs = specs;

        // Placeholder kept when the settings have no column key; unless a column has exactly this
        // name, the fallback below selects a column instead.
        String selColName_columnName = "** Unknown column **";
        try {

            try {
                // A missing or unreadable column key is swallowed, so the placeholder stays.
                selColName_columnName = settings.getString(PoseEntropyNodeModel.CFG_COLUMN_NAME);
            } catch (Exception e) {
            }
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // Only the first input port's spec is scanned; with no specs, or a null first spec,
            // the list stays empty.
            DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;

            // A column is listed when its type passes any class in this filter array.
            Class[] m_filterClasses_columnName = new Class[] { MaestroValue.class };
            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    boolean isCompatibleCol = false;
                    // A StringValue filter needs an exact preferred value class; every other
                    // filter accepts anything isCompatible allows.
                    if (cl.equals(StringValue.class)) {
                        // for String cells we want the 'real' string
                        // compatible, not
                        // necessarily anything that can be converted to a
                        // string
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else {
                        if (type.isCompatible(cl)) {
                            isCompatibleCol = true;
                        }
                    }
                    if (isCompatibleCol) {
                        m_columnName_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName)) {
                            selectMe_columnName = current;
                        }
                        // Stops after the first matching filter class so a column is added at most
                        // once.
                        break; // into next column of table
                    }
                }
            }
            // Example: saved name "B" with compatible columns A, B and C selects B. A saved name
            // that matches none of them selects C, the last one, and records its name.
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName =
                            ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();

                }
            }
            // A missing key makes these getters throw InvalidSettingsException, which is rethrown
            // below as NotConfigurableException with the same message.
            m_distanceCutoff.setText(settings.getString(PoseEntropyNodeModel.CFG_DISTANCE_CUTOFF));
            m_energyProperty_ComboBox.setSelectedItem(settings.getString(PoseEntropyNodeModel.CFG_ENERGY_PROPERTY));

            if (m_energyProperty_ComboBox.getEditor() != null) {
                // Also writes the stored value into the combo box's editor.
                m_energyProperty_ComboBox.getEditor().setItem(settings.getString(PoseEntropyNodeModel.CFG_ENERGY_PROPERTY));
            }

            m_useEnergies.setSelected(settings.getBoolean(PoseEntropyNodeModel.CFG_USE_ENERGIES));
            m_topEachCluster.setSelected(settings.getBoolean(PoseEntropyNodeModel.CFG_TOP_EACH_CLUSTER));
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }

        // The tab is kept only if at least one row in panel is visible. Otherwise it is removed,
        // and a later load re-adds it once a row is visible again.
        Component[] comp_panel = this.panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }

        if (shouldShowTab) {

            if (getTab("PoseEntropy") == null) {
                super.addTab("PoseEntropy", topPanel);
            }
        } else {
            super.removeTab("PoseEntropy");
        }

    }

    /**
     * {@inheritDoc}
     * 
     * @see org.knime.core.node.NodeDialogPane#saveSettingsTo(NodeSettingsWO)
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

        // Copying the loaded settings first preserves keys not shown in this dialog; the add calls
        // below overwrite the keys the dialog owns.
        if (_settings != null) {
            _settings.copyTo(settings);
        }

        try {
            Object columnName_setObject = null;
            // The column combo box is never made editable in this class, so the selected item is
            // normally what gets read.
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }
            // A DataColumnSpec selection is saved by name and any other object by toString(). With
            // an empty list the null selection throws, the exception is swallowed, and the key
            // keeps only what copyTo carried over.
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString(PoseEntropyNodeModel.CFG_COLUMN_NAME,
                        ((DataColumnSpec) columnName_setObject).getName());
            } else {
                settings.addString(PoseEntropyNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
            }
        } catch (Exception e) {
        }

        // Saved as raw text, with no parsing or range check here.
        settings.addString(PoseEntropyNodeModel.CFG_DISTANCE_CUTOFF, m_distanceCutoff.getText());

        try {
            if (m_energyProperty_ComboBox.isEditable()) {
                settings.addString(PoseEntropyNodeModel.CFG_ENERGY_PROPERTY, m_energyProperty_ComboBox.getEditor()
                        .getItem().toString());
            } else {
                settings.addString(PoseEntropyNodeModel.CFG_ENERGY_PROPERTY, m_energyProperty_ComboBox
                        .getSelectedItem().toString());
            }
        } catch (Exception ex) {

            // A null selection makes toString() throw, so an empty string is saved instead.
            settings.addString(PoseEntropyNodeModel.CFG_ENERGY_PROPERTY, "");
        }

        settings.addBoolean(PoseEntropyNodeModel.CFG_USE_ENERGIES, m_useEnergies.isSelected());
        settings.addBoolean(PoseEntropyNodeModel.CFG_TOP_EACH_CLUSTER, m_topEachCluster.isSelected());
    }

}
