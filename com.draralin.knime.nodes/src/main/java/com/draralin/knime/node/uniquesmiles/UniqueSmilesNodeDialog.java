/*
 * Builds the Swing configuration tab for a node that takes a structure column, and moves its
 * choices between the tab's widgets and the KNIME node settings. The constructor lays out a
 * vertical panel inside a padded top panel whose insets are recomputed on every resize, fills the
 * stereochemistry choices and wires the reset action. loadSettingsFrom lists the input table's
 * Maestro-compatible columns, selects the saved one or else the last, and sets each control from
 * the settings. saveSettingsTo first copies the last loaded settings, then writes the current
 * control values over them. Loading fails with NotConfigurableException unless the settings hold
 * every key it reads without a default.
 */
package com.draralin.knime.node.uniquesmiles;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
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
 * <code>NodeDialog</code> for the "UniqueSmiles" Node. Defines a very simple node dialog.
 * 
 */

public class UniqueSmilesNodeDialog extends NodeDialogPane {

    private static final int HORIZ_SPACE = 10;

    /**
     * Maximum width of the stereochemistry combo box, in pixels.
     */
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    /**
     * Pressing it selects output mode "Output replaces Input", checks retain duplicates and picks
     * stereo option 3d; the other check boxes keep their state.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");

    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;
    private JRadioButton m_outputInclude;
    private JRadioButton m_outputUpdate;
    private JRadioButton m_outputJustOutput;

    private JCheckBox m_matchInput;
    private JLabel matchInput_label;
    JPanel matchInput_panel;

    private JCheckBox m_notMatchInput;
    private JLabel notMatchInput_label;
    JPanel notMatchInput_panel;

    private JCheckBox m_includeInput;
    private JLabel includeInput_label;
    JPanel includeInput_panel;

    private JCheckBox m_replaceColumn;
    private JLabel replaceColumn_label;
    JPanel replaceColumn_panel;

    private JCheckBox m_notReplaceColumn;
    private JLabel notReplaceColumn_label;
    JPanel notReplaceColumn_panel;

    private JCheckBox m_includeInputNotReplaceColumn;
    private JLabel includeInputNotReplaceColumn_label;
    JPanel includeInputNotReplaceColumn_panel;

    private JCheckBox m_retainDuplicates;
    private JLabel retainDuplicates_label;
    JPanel retainDuplicates_panel;

    private JComboBox m_stereo_ComboBox;

    private JLabel m_stereo_lab;

    JPanel topPanel = null;
    JPanel panel = null;
    /**
     * The resize listener reads these three flags each time to decide which sides of topPanel get
     * padding from the spare space.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

     protected UniqueSmilesNodeDialog(String title) {

        topPanel = new JPanel();
        panel = new JPanel();
        // Pads topPanel by a share of the gap between its size and panel's preferred size. For
        // example, a 600x400 top panel around a 500x300 panel gives gaps of 100 each way, and with
        // divisor 2 every side gets 50 pixels, or 25 with the Windows divisor 4.
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                // Each side takes gap/div, so the two sides together take the whole gap with
                // divisor 2, or half of it with divisor 4.
                int div = MAEFileUtils.isWindows ? 4 : 2;
                int botBorder = 0;
                // The bottom inset is taken from the height gap, floored at zero, before the clamping
                // below, so hasNoTopBorder zeroes only the top inset.
                if (hasBorderOnBottom) {
                    botBorder = Math.max(ydiff, 0) / div;
                }
                // A negative gap, where the top panel is smaller than panel's preferred size,
                // gives zero padding rather than a negative inset.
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
        // Starts unpadded; the first resize event sets the real insets.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        topPanel.add(BorderLayout.CENTER, panel);
        // loadSettingsFrom may later remove this tab or add it again under the same title, so the
        // title strings must match.
        super.addTab("UniqueSmiles", topPanel);

        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        m_columnName_label = new JLabel("Column containing input structure :");
        m_columnName_ComboBox = new JComboBox();

        // Draws each DataColumnSpec item as a column entry; loadSettingsFrom fills the items.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());

        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);

        m_outputInclude = new JRadioButton("Input plus Output");
        m_outputUpdate = new JRadioButton("Output replaces Input");

        m_outputJustOutput = new JRadioButton("Output only");

        matchInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        matchInput_label = new JLabel("Match Input");
        matchInput_panel.add(matchInput_label);
        m_matchInput = new JCheckBox();
        matchInput_panel.add(m_matchInput);

        notMatchInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        notMatchInput_label = new JLabel("Not Match Input");
        notMatchInput_panel.add(notMatchInput_label);
        m_notMatchInput = new JCheckBox();
        notMatchInput_panel.add(m_notMatchInput);

        includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeInput_label = new JLabel("Include Input");
        includeInput_panel.add(includeInput_label);
        m_includeInput = new JCheckBox();
        includeInput_panel.add(m_includeInput);

        replaceColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        replaceColumn_label = new JLabel("Replace Input Column");
        replaceColumn_panel.add(replaceColumn_label);
        m_replaceColumn = new JCheckBox();
        replaceColumn_panel.add(m_replaceColumn);

        notReplaceColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        notReplaceColumn_label = new JLabel("Not Replace Column");
        notReplaceColumn_panel.add(notReplaceColumn_label);
        m_notReplaceColumn = new JCheckBox();
        notReplaceColumn_panel.add(m_notReplaceColumn);

        includeInputNotReplaceColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeInputNotReplaceColumn_label = new JLabel("Include Input And Not Replace Column");
        includeInputNotReplaceColumn_panel.add(includeInputNotReplaceColumn_label);
        m_includeInputNotReplaceColumn = new JCheckBox();
        includeInputNotReplaceColumn_panel.add(m_includeInputNotReplaceColumn);

        retainDuplicates_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        retainDuplicates_label = new JLabel("Retain duplicates");
        retainDuplicates_panel.add(retainDuplicates_label);
        m_retainDuplicates = new JCheckBox();
        retainDuplicates_panel.add(m_retainDuplicates);

        panel.add(retainDuplicates_panel);

        JPanel m_stereo_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_stereo_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
            .createEtchedBorder(), ""));
        Box stereo_fileBox = Box.createHorizontalBox();
        m_stereo_ComboBox = new JComboBox();
        m_stereo_ComboBox.setEditable(true);
        m_stereo_ComboBox.setToolTipText("Enter a string or select from one");
        JPanel stereo_stringChooserLabelBox = new JPanel();
        stereo_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel stereo_fillP = new JPanel();
        stereo_stringChooserLabelBox.add(stereo_fillP);
        m_stereo_lab = new JLabel("Stereochemistry option:");
        // The combo's height cap is the label's preferred height plus 6 pixels, so a 16-pixel
        // label gives a 22-pixel cap.
        int cbHeight = ((int) m_stereo_lab.getPreferredSize().getHeight()) + 6;
        m_stereo_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight));

        stereo_stringChooserLabelBox.add(m_stereo_lab);

        JPanel stereo_flowBox = new JPanel(new FlowLayout());
        stereo_flowBox.add(stereo_stringChooserLabelBox);
        stereo_flowBox.add(m_stereo_ComboBox);
        stereo_fileBox.add(stereo_flowBox);
        m_stereo_panel.add(stereo_fileBox);
        m_stereo_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {

            }
        });

        // The editor is looked up while the combo is still editable; the combo is made
        // non-editable further down.
        Component editor = m_stereo_ComboBox.getEditor().getEditorComponent();
        if (editor instanceof javax.swing.text.JTextComponent) {
            Document d = ((javax.swing.text.JTextComponent) editor).getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        panel.add(m_stereo_panel);

        // From here on the stereo combo offers only the fixed items added below, and
        // saveSettingsTo reads its selected item rather than editor text.
        m_stereo_ComboBox.setEditable(false);

        // The group lets at most one of the three output modes be selected at a time.
        ButtonGroup outputGroup = new ButtonGroup();
        outputGroup.add(m_outputInclude);
        outputGroup.add(m_outputUpdate);
        outputGroup.add(m_outputJustOutput);

        JPanel outputPanel = new JPanel();
        Border outputBorder = BorderFactory.createTitledBorder(" Output Column Structure ");
        outputPanel.setBorder(outputBorder);

        // Each button is followed by an empty label with gridwidth REMAINDER, which ends the row.
        // Because c is reused and gridwidth is never reset, every later component also takes a
        // full row, so each button still sits on its own row.
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        outputPanel.setLayout(gridbag);

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputInclude, c);
        outputPanel.add(m_outputInclude);

        JLabel dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputUpdate, c);
        outputPanel.add(m_outputUpdate);

        dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputJustOutput, c);
        outputPanel.add(m_outputJustOutput);

        dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);

        // Index 1 places the output box right after the column chooser, ahead of the duplicates
        // and stereo panels added earlier.
        panel.add(outputPanel, 1);

        // These four strings are the only values this non-editable combo can show. A saved stereo
        // value outside them is not selected, because a non-editable JComboBox ignores items not
        // in its list.
        m_stereo_ComboBox.addItem("none");
        m_stereo_ComboBox.addItem("3d");
        m_stereo_ComboBox.addItem("annotation");
        m_stereo_ComboBox.addItem("auto");

        // Reset to defaults
        m_resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                m_outputInclude.setSelected(false);
                m_outputUpdate.setSelected(true);
                m_outputJustOutput.setSelected(false);
                m_retainDuplicates.setSelected(true);
                m_stereo_ComboBox.setSelectedItem("3d");

            }
        });
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }

    /**
     * Settings from the last load; saveSettingsTo copies them into its output so keys this dialog
     * does not write carry over. Null until the first load.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /** {@inheritDoc} */

    protected void loadSettingsFrom(final NodeSettingsRO settings,
                                    final DataTableSpec[] specs) throws NotConfigurableException {

        _settings = settings;
        _specs = specs;

        // Placeholder kept when the settings hold no column name, so no real column matches it and
        // the fallback choice below applies.
        String selectedColumnName = "** Unknown column **";

        try {
            try {
                selectedColumnName = settings.getString(UniqueSmilesNodeModel.CFG_COLUMN_NAME);

            } catch (Exception e) {
            }

            m_columnName_ComboBox.removeAllItems();

            DataColumnSpec selectMe = null;

            // Only the first input port's spec is scanned; with no ports the column list stays
            // empty.
            DataTableSpec spec = (specs.length > 0 ? specs[0] : null);

            // Value types a structure column may have; with this single entry only
            // MaestroValue-compatible columns are offered.
            Class[] filterClasses = new Class[]{
                com.draralin.knime.type.maestro.MaestroValue.class
            };

            for (int c = 0; spec != null && c < spec.getNumColumns(); c++) {
                DataColumnSpec current = spec.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : filterClasses) {
                    boolean isCompatibleCol = false;
                    // A StringValue filter would need an exact preferred value class, so columns
                    // only compatible with strings would not count; any other filter uses
                    // isCompatible.
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }
                    if (!isCompatibleCol) {
                        continue;
                    } // end if
                    m_columnName_ComboBox.addItem(current);
                    if (current.getName().equals(selectedColumnName)) {
                        selectMe = current;

                    } // end if

                    // Stops at the first matching filter, so each column is listed at most once.
                    break;
                } // end for (Class cl : filterClasses)
            } // end for (int c = 0; spec != null && c <
            // spec.getNumColumns(); c++)

            if (selectMe != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe);

            } else {
                // With no saved match the last compatible column is selected: for compatible
                // columns A, B, C and saved name D, C is chosen. With none listed, nothing is
                // selected.
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selectedColumnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();

                }

            } // end else (selectMe != null)

            // getBoolean is called without a default, so a missing key throws
            // InvalidSettingsException, which is turned into NotConfigurableException below.
            // Controls set before the failure keep their new values.
            m_outputInclude.setSelected(settings.getBoolean(UniqueSmilesNodeModel.CFG_OUTPUT_INCLUDE));
            m_outputUpdate.setSelected(settings.getBoolean(UniqueSmilesNodeModel.CFG_OUTPUT_UPDATE));
            m_outputJustOutput.setSelected(settings.getBoolean(UniqueSmilesNodeModel.CFG_OUTPUT_NOTHING));
            m_matchInput.setSelected(settings.getBoolean(UniqueSmilesNodeModel.CFG_MATCH_INPUT));
            m_notMatchInput.setSelected(settings.getBoolean(UniqueSmilesNodeModel.CFG_NOT_MATCH_INPUT));
            m_includeInput.setSelected(settings.getBoolean(UniqueSmilesNodeModel.CFG_INCLUDE_INPUT));
            m_replaceColumn.setSelected(settings.getBoolean(UniqueSmilesNodeModel.CFG_REPLACE_COLUMN));
            m_notReplaceColumn.setSelected(settings.getBoolean(UniqueSmilesNodeModel.CFG_NOT_REPLACE_COLUMN));
            m_includeInputNotReplaceColumn.setSelected(settings.getBoolean(UniqueSmilesNodeModel.CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN));
            m_retainDuplicates.setSelected(settings.getBoolean(UniqueSmilesNodeModel.CFG_RETAIN_DUPLICATES));
            m_stereo_ComboBox.setSelectedItem(settings.getString(UniqueSmilesNodeModel.CFG_STEREO));
            if (m_stereo_ComboBox.getEditor() != null) {
                // The editor also receives the saved string, alongside the selection made just
                // above.
                m_stereo_ComboBox.getEditor().setItem(settings.getString(UniqueSmilesNodeModel.CFG_STEREO));
            }

        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }

        // The tab stays only while at least one child of panel is visible; otherwise it is
        // removed, and a later load that finds a visible child adds it again.
        Component[] components = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < components.length; i++) {
            if (components[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            if (getTab("UniqueSmiles") == null) {
                super.addTab("UniqueSmiles", topPanel);
            }
        } else {
            super.removeTab("UniqueSmiles");
        }

    }

    /** {@inheritDoc} */

    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

        if (_settings != null) {
            // Copying first means each key written below replaces the loaded value, while every
            // other loaded key passes through unchanged.
            _settings.copyTo(settings);
        }

        try {
            Object columnNameObject = null;
            // The column combo is never made editable in this class, so the selected item is what
            // gets read here.
            if (m_columnName_ComboBox.isEditable()) {
                columnNameObject = m_columnName_ComboBox.getEditor().getItem();
            } // end if
            else {
                columnNameObject = m_columnName_ComboBox.getSelectedItem();
            } // end else

            if (columnNameObject instanceof DataColumnSpec) {
                settings.addString(UniqueSmilesNodeModel.CFG_COLUMN_NAME,
                    ((DataColumnSpec) columnNameObject).getName());
            } // end if
            else { // The entry was hand generated
                // With no column listed the selected item is null and toString throws; the catch
                // then leaves the column key as copied from the loaded settings, if it was there.
                settings.addString(UniqueSmilesNodeModel.CFG_COLUMN_NAME, columnNameObject.toString());
            } // end else
        } catch (Exception e) {
        }

        // These use the same keys loadSettingsFrom reads, so a save followed by a load restores
        // each control.
        settings.addBoolean(UniqueSmilesNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
        settings.addBoolean(UniqueSmilesNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
        settings.addBoolean(UniqueSmilesNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
        settings.addBoolean(UniqueSmilesNodeModel.CFG_MATCH_INPUT, m_matchInput.isSelected());
        settings.addBoolean(UniqueSmilesNodeModel.CFG_NOT_MATCH_INPUT, m_notMatchInput.isSelected());
        settings.addBoolean(UniqueSmilesNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
        settings.addBoolean(UniqueSmilesNodeModel.CFG_REPLACE_COLUMN, m_replaceColumn.isSelected());
        settings.addBoolean(UniqueSmilesNodeModel.CFG_NOT_REPLACE_COLUMN, m_notReplaceColumn.isSelected());
        settings.addBoolean(UniqueSmilesNodeModel.CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN, m_includeInputNotReplaceColumn.isSelected());
        settings.addBoolean(UniqueSmilesNodeModel.CFG_RETAIN_DUPLICATES, m_retainDuplicates.isSelected());
        try {
            if (m_stereo_ComboBox.isEditable()) {
                settings.addString(UniqueSmilesNodeModel.CFG_STEREO, m_stereo_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(UniqueSmilesNodeModel.CFG_STEREO, m_stereo_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            // An empty string is stored when reading the stereo choice fails, for example when no
            // item is selected.
            settings.addString(UniqueSmilesNodeModel.CFG_STEREO, "");
        }
    }
}
