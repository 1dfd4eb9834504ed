/*
 * Builds and runs the settings dialog for an RMSD node: one tab with two input-column pickers, an
 * output-mode radio group, an ASL expression field, four checkboxes and an alignment-type combo
 * box, stacked top to bottom. loadSettingsFrom fills the column pickers from the first and second
 * input table specs, keeping only columns compatible with MaestroValue, then copies each stored
 * option into its component. saveSettingsTo first copies the settings kept from the last load,
 * then overwrites each key with the component's current state, so keys this dialog does not write
 * keep their loaded values. A resize listener keeps the option panel centred inside the tab by
 * resizing an empty border around it.
 */
package com.draralin.knime.node.rmsd;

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
import javax.swing.JTextField;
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
 * <code>NodeDialog</code> for the "ScriptRMSD" Node.
 *
 * @see org.knime.core.node.NodeDialogPane
 */
public class ScriptRMSDNodeDialog extends NodeDialogPane {

    private NodeDialogPane thisObj = this;

    /**
     * Public so code outside the dialog can reach it; its listener, added in the constructor,
     * restores a fixed set of default option values.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");

    private static final int HORIZ_SPACE = 10;

    /**
     * Used only as the maximum width of the alignment combo box.
     */
    private static final int PANEL_WIDTH = 500;
    
    private JPanel m_columnName1_panel;

    private JLabel m_columnName1_label;

    /**
     * Holds DataColumnSpec objects from the first input spec, not plain strings; saveSettingsTo
     * turns the selected item back into a column name.
     */
    private JComboBox m_columnName1_ComboBox;

    private JPanel m_columnName2_panel;

    private JLabel m_columnName2_label;

    /**
     * Same as the first column picker but filled from the second input spec.
     */
    private JComboBox m_columnName2_ComboBox;

    /**
     * Each of the three output-mode buttons is saved under its own boolean key, not as one
     * combined choice.
     */
    private JRadioButton m_outputInclude;

    private JRadioButton m_outputUpdate;

    private JRadioButton m_outputJustOutput;

    private JTextField m_aslExpression;

    private JLabel aslExpression_label;

    JPanel aslExpression_panel;

    private JCheckBox m_noRenumber;

    private JLabel noRenumber_label;

    JPanel noRenumber_panel;

    private JCheckBox m_useNeutralScaffold;

    private JLabel useNeutralScaffold_label;

    JPanel useNeutralScaffold_panel;

    private JCheckBox m_extractASLExpression;

    private JLabel extractASLExpression_label;

    JPanel extractASLExpression_panel;

    JPanel includeInput_panel;

    private JCheckBox m_computeMatrix;

    private JLabel computeMatrix_label;

    JPanel computeMatrix_panel;

    /**
     * Offers only the items added in the constructor, because it is made non-editable before the
     * dialog is shown.
     */
    private JComboBox m_rmsAlignment_ComboBox;

    private JLabel m_rmsAlignment_lab;


    /**
     * Tab content; its empty border is recomputed on every resize of panel so that panel sits
     * centred.
     */
    JPanel topPanel = null;

    /**
     * Vertical stack of option rows; the order of the panel.add calls is the order on screen.
     */
    JPanel panel = null;

    /**
     * Default true: the resize listener then gives topPanel a bottom border equal to the spare
     * height divided by div.
     */
    boolean hasBorderOnBottom = true;

    /**
     * When true, the resize listener uses zero left and right borders instead of centring
     * horizontally.
     */
    boolean hasNoXBorder = false;

    /**
     * When true, the top border is zero and panel hugs the top of the tab.
     */
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    /**
     * Builds the single "ScriptRMSD" tab holding all option components.
     * 
     * @param title
     */
    protected ScriptRMSDNodeDialog(String title) {
        // topPanel is the tab content; panel holds the option components.
        topPanel = new JPanel();
        panel = new JPanel();


        // Listens on panel, not topPanel, so the border is recomputed whenever the option panel
        // itself is laid out at a new size.
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                // Spare width and height. Example: topPanel 600x400 and preferred panel size
                // 500x300 give xdiff 100 and ydiff 100.
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                // Center the panel if it can fit within the available space.
                int div = MAEFileUtils.isWindows ? 4 : 2;
                int botBorder = 0;

                if (hasBorderOnBottom) {
                    // Computed before ydiff is clamped below, so hasNoTopBorder removes only the
                    // top border and leaves the bottom one.
                    botBorder = Math.max(ydiff, 0) / div;
                }

                // Negative spare space means panel does not fit, so no border is added and
                // EmptyBorder never gets a negative inset.
                if (hasNoTopBorder || ydiff < 0) {
                    ydiff = 0;
                }

                if (xdiff < 0) {
                    xdiff = 0;
                }

                // Vertical borders stay; horizontal ones are dropped.
                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0,
                            botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder(ydiff / div,
                            xdiff / div, botBorder, xdiff / div));
                }
            }
        });


        // No border until the panel is resized.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add(BorderLayout.CENTER, panel);
        // The tab is added once here; loadSettingsFrom may later remove it or add it again under
        // the same title.
        super.addTab("ScriptRMSD", topPanel);


        // MaestroValueColumn1;
        m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName1_label = new JLabel("Column containing input 1 :");
        m_columnName1_ComboBox = new JComboBox();
        // Lets the combo display DataColumnSpec items as columns rather than through their
        // toString.
        m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        // Width may vary between 100 and 200 pixels while the height stays at 25.
        m_columnName1_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName1_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName1_panel.add(m_columnName1_label);
        m_columnName1_panel.add(m_columnName1_ComboBox);
        panel.add(m_columnName1_panel);

        // MaestroValueColumn2;
        m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName2_label = new JLabel("Column containing input 2 :");
        m_columnName2_ComboBox = new JComboBox();
        m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName2_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName2_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName2_panel.add(m_columnName2_label);
        m_columnName2_panel.add(m_columnName2_ComboBox);
        panel.add(m_columnName2_panel);

        m_outputInclude = new JRadioButton("Input plus Output");
        m_outputUpdate = new JRadioButton("Output replaces Input");
        m_outputJustOutput = new JRadioButton("Output only");
        // Selecting one button deselects the other two; before anything is loaded, none of them is
        // selected.
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(m_outputInclude);
        bg2.add(m_outputUpdate);
        bg2.add(m_outputJustOutput);

        JPanel outputPanel = new JPanel();
        Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");
        outputPanel.setBorder(border2);
        // One constraints object is reused for all six components. GridBagLayout copies the
        // constraints on each setConstraints call, so each component keeps the values c had at
        // that moment, and any field set earlier carries over to later calls.
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        outputPanel.setLayout(gridbag);
        JLabel dummyLabel;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        gridbag.setConstraints(m_outputInclude, c);
        outputPanel.add(m_outputInclude);
        // An empty label with gridwidth REMAINDER closes the current row, so the next radio button
        // starts on a new row.
        dummyLabel = new JLabel("");
        // gridwidth is not set back afterwards, so the later buttons also get REMAINDER and each
        // one fills a whole row by itself.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        gridbag.setConstraints(m_outputUpdate, c);
        outputPanel.add(m_outputUpdate);
        dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        gridbag.setConstraints(m_outputJustOutput, c);
        outputPanel.add(m_outputJustOutput);
        dummyLabel = new JLabel("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);
        panel.add(outputPanel);

        //
        // ASLExpression
        //
        aslExpression_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        aslExpression_label = new JLabel("ASL Expression");
        aslExpression_panel.add(aslExpression_label);
        // 15 sets the preferred width in columns; the text itself has no length limit.
        m_aslExpression = new JTextField(15);
        aslExpression_panel.add(m_aslExpression);
        panel.add(aslExpression_panel);
        
        //
        // noRenumber
        //
        noRenumber_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        noRenumber_label = new JLabel("Skip atom number scheme normalization");
        noRenumber_panel.add(noRenumber_label);
        m_noRenumber = new JCheckBox();
        noRenumber_panel.add(m_noRenumber);
        panel.add(noRenumber_panel);

        //
        // useNeutralScaffold
        //
        useNeutralScaffold_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        useNeutralScaffold_label = new JLabel("Ignore ionization and tautomer states");
        useNeutralScaffold_panel.add(useNeutralScaffold_label);
        m_useNeutralScaffold = new JCheckBox();
        useNeutralScaffold_panel.add(m_useNeutralScaffold);
        panel.add(useNeutralScaffold_panel);
        
        //
        // extractASLExpression
        //
        extractASLExpression_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        extractASLExpression_label = new JLabel("Evaluate just the substructures created using the ASL expression");
        extractASLExpression_panel.add(extractASLExpression_label);
        m_extractASLExpression = new JCheckBox();
        extractASLExpression_panel.add(m_extractASLExpression);
        panel.add(extractASLExpression_panel);
        
        //
        // computeMatrix
        //
        computeMatrix_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        computeMatrix_label = new JLabel("Compute Matrix");
        computeMatrix_panel.add(computeMatrix_label);
        m_computeMatrix = new JCheckBox();
        computeMatrix_panel.add(m_computeMatrix);
        panel.add(computeMatrix_panel);
        
        //        
        // RMS alignment
        //
        JPanel m_rmsAlignment_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));
        m_rmsAlignment_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));
        Box rmsAlignment_fileBox = Box.createHorizontalBox();

        m_rmsAlignment_ComboBox = new JComboBox();
        // Editable only while the editor component is fetched below; it is made non-editable again
        // before the dialog is used.
        m_rmsAlignment_ComboBox.setEditable(true);
        m_rmsAlignment_ComboBox.setToolTipText("Enter a string or select from one");

        JPanel rmsAlignment_stringChooserLabelBox = new JPanel();
        rmsAlignment_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel rmsAlignment_fillP = new JPanel();
        rmsAlignment_stringChooserLabelBox.add(rmsAlignment_fillP);

        m_rmsAlignment_lab = new JLabel("Type of RMS alignment:");
        // Height cap for the combo taken from the label. Example: a label with preferred height 16
        // gives a maximum combo height of 22.
        int cbHeight_rmsAlignment = m_rmsAlignment_lab.getPreferredSize().height + 6;
        m_rmsAlignment_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
                cbHeight_rmsAlignment));
        rmsAlignment_stringChooserLabelBox.add(m_rmsAlignment_lab);

        JPanel rmsAlignment_flowBox = new JPanel(new FlowLayout());
        rmsAlignment_flowBox.add(rmsAlignment_stringChooserLabelBox);
        rmsAlignment_flowBox.add(m_rmsAlignment_ComboBox);
        rmsAlignment_fileBox.add(rmsAlignment_flowBox);

        m_rmsAlignment_panel.add(rmsAlignment_fileBox);

        // This traps the alignment combo box losing focus.
        m_rmsAlignment_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        // The combo's editor component, taken while the combo is editable, so a document listener
        // can be attached to its text.
        Component editor_rmsAlignment = m_rmsAlignment_ComboBox.getEditor().getEditorComponent();

        // The listener is attached only when the editor component is a text component that has a
        // Document.
        if (editor_rmsAlignment instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_rmsAlignment).getDocument();
            d.addDocumentListener(new DocumentListener() {

                @Override
                public void changedUpdate(DocumentEvent e) {
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                }
            });

        }
        panel.add(m_rmsAlignment_panel);

        // Non-editable from here on, so saveSettingsTo takes its getSelectedItem branch and the
        // user can pick only the items listed.
        m_rmsAlignment_ComboBox.setEditable(false);
        // These two strings are the only values the combo can hold and therefore the only ones it
        // can save.
        m_rmsAlignment_ComboBox.addItem("inplace");
        m_rmsAlignment_ComboBox.addItem("mobile");

        // Defaults written here: output replaces input, a fixed ASL expression, every checkbox off
        // except Compute Matrix, and alignment "inplace". Column choices are left as they are.
        m_resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Restore the default option values.
                m_outputInclude.setSelected(false);
                m_outputUpdate.setSelected(true);
                m_outputJustOutput.setSelected(false);
                m_aslExpression.setText("not atom.ele H");
                m_noRenumber.setSelected(false);
                m_useNeutralScaffold.setSelected(false);
                m_extractASLExpression.setSelected(false);
                m_computeMatrix.setSelected(true);
                m_rmsAlignment_ComboBox.setSelectedItem("inplace");
            }
        });

        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);

    }

    /**
     * Settings from the last loadSettingsFrom call, copied wholesale into the output by
     * saveSettingsTo before the individual keys are written.
     */
    private NodeSettingsRO _settings = null;

    /**
     * Input specs from the last load.
     */
    private DataTableSpec[] _specs = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        _settings = settings;
        _specs = specs;
        // Placeholder name used when no column name was saved; it selects a column only if one is
        // literally called by this name.
        String selColName_columnName1 = "** Unknown column **";

        try {
            try {
                // getString throws when the key is absent; the catch leaves the placeholder so the
                // fallback selection below applies.
                selColName_columnName1 = settings.getString(ScriptRMSDNodeModel.CFG_COLUMN_NAME_1);
            } catch (Exception e1) {
                // Missing setting: fall back to the last compatible column.
            }

            // The dialog object is reused across openings, so the items from the previous load
            // must be cleared first.
            m_columnName1_ComboBox.removeAllItems();

            DataColumnSpec selectMe_columnName1 = null;
            // With no input specs, spec_columnName1 is null, the loop below never runs and the
            // combo stays empty.
            DataTableSpec spec_columnName1 = (specs.length > 0) ? specs[0]
                    : null;
            // The filter list holds only MaestroValue, so for this dialog only the isCompatible
            // branch below is reached.
            Class<? extends DataValue>[] m_filterClasses_columnName1 = new Class[1];
            m_filterClasses_columnName1[0] = MaestroValue.class;

            for (int c = 0; spec_columnName1 != null
                    && c < spec_columnName1.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName1.getColumnSpec(c);
                DataType type = current.getType();

                boolean isCompatibleCol = false;
                for (Class<? extends DataValue> cl : m_filterClasses_columnName1) {
                    // A StringValue filter accepts a column only when StringValue is the preferred
                    // value class of its type, not merely a compatible one.
                    if (cl.equals(StringValue.class)) {
                        // String columns must have StringValue as preferred value class.
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        } else {
                            isCompatibleCol = false;
                        }
                    } else {
                        // Any other filter class accepts a column whose type is compatible with
                        // it.
                        if (type.isCompatible(cl)) {
                            isCompatibleCol = true;
                        } else {
                            isCompatibleCol = false;
                        }
                    }
                    // One matching filter class is enough to accept the column.
                    if (isCompatibleCol == true) {
                        break;
                    }
                }
                if (!isCompatibleCol) {
                    continue;
                }

                m_columnName1_ComboBox.addItem(current);
                // Remembers the column whose name matches the saved one; if several match, the
                // last one wins.
                if (current.getName().equals(selColName_columnName1)) {
                    selectMe_columnName1 = current;
                }

            }
            // Fallback example: columns A (Maestro), B (string), C (Maestro) with saved name X
            // give items A and C; nothing matches X, so C, the last item, is selected.
            if (selectMe_columnName1 != null) {
                m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
            } else {
                int size = m_columnName1_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName1_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName1 = ((DataColumnSpec) m_columnName1_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // Same procedure as for the first column, using the second input spec and the second
            // key.
            String selColName_columnName2 = "** Unknown column **";

            try {
                selColName_columnName2 = settings.getString(ScriptRMSDNodeModel.CFG_COLUMN_NAME_2);
            } catch (Exception e1) {
                // Missing setting: fall back to the last compatible column.
            }

            m_columnName2_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName2 = null;
            // Uses the second spec, so with a single input table this combo stays empty.
            DataTableSpec spec_columnName2 = (specs.length > 1) ? specs[1]
                    : null;
            Class<? extends DataValue>[] m_filterClasses_columnName2 = new Class[1];
            m_filterClasses_columnName2[0] = MaestroValue.class;

            for (int c = 0; spec_columnName2 != null
                    && c < spec_columnName2.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName2.getColumnSpec(c);
                DataType type = current.getType();

                boolean isCompatibleCol = false;
                for (Class<? extends DataValue> cl : m_filterClasses_columnName2) {
                    if (cl.equals(StringValue.class)) {
                        // String columns must have StringValue as preferred value class.
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        } else {
                            isCompatibleCol = false;
                        }
                    } else {
                        if (type.isCompatible(cl)) {
                            isCompatibleCol = true;
                        } else {
                            isCompatibleCol = false;
                        }
                    }
                    if (isCompatibleCol == true) {
                        break;
                    }
                }
                if (!isCompatibleCol) {
                    continue;
                }

                m_columnName2_ComboBox.addItem(current);
                if (current.getName().equals(selColName_columnName2)) {
                    selectMe_columnName2 = current;
                }

            }
            if (selectMe_columnName2 != null) {
                m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
            } else {
                int size = m_columnName2_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName2_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName2 = ((DataColumnSpec) m_columnName2_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // These getBoolean and getString calls take no default, so a missing key throws
            // InvalidSettingsException and the dialog cannot open.
            m_outputInclude.setSelected(settings.getBoolean(ScriptRMSDNodeModel.CFG_OUTPUT_INCLUDE));
            m_outputUpdate.setSelected(settings.getBoolean(ScriptRMSDNodeModel.CFG_OUTPUT_UPDATE));
            m_outputJustOutput.setSelected(settings.getBoolean(ScriptRMSDNodeModel.CFG_OUTPUT_NOTHING));
            m_aslExpression.setText(settings.getString(ScriptRMSDNodeModel.CFG_ASL_EXPRESSION));
            m_noRenumber.setSelected(settings.getBoolean(ScriptRMSDNodeModel.CFG_NO_RENUMBER));
            m_useNeutralScaffold.setSelected(settings.getBoolean(ScriptRMSDNodeModel.CFG_USE_NEUTRAL_SCAFFOLD));
            m_extractASLExpression.setSelected(settings.getBoolean(ScriptRMSDNodeModel.CFG_EXTRACT_ASL_EXPRESSION));
            m_computeMatrix.setSelected(settings.getBoolean(ScriptRMSDNodeModel.CFG_COMPUTE_MATRIX));
            // On this non-editable combo, a value that is not one of the two items leaves the
            // current selection unchanged.
            m_rmsAlignment_ComboBox.setSelectedItem(settings.getString(ScriptRMSDNodeModel.CFG_RMS_ALIGNMENT));

            if (m_rmsAlignment_ComboBox.getEditor() != null) {
                // Also places the saved text in the combo's editor component, in addition to the
                // selection made above.
                m_rmsAlignment_ComboBox.getEditor().setItem(settings.getString(ScriptRMSDNodeModel.CFG_RMS_ALIGNMENT));
            }
        } catch (InvalidSettingsException ex) {
            // Turns a missing or invalid setting into the exception that tells KNIME the dialog
            // cannot be opened.
            throw new NotConfigurableException(ex.getMessage());
        }

        // Show the tab only if at least one of its components is visible.
        Component[] comp_panel = this.panel.getComponents();
        // Since the loop breaks at the first visible row, a single visible row keeps the tab.
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            Component val = comp_panel[i];
            if (val.isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            // Checking first avoids adding a second tab with the same title.
            if (getTab("ScriptRMSD") == null) {
                super.addTab("ScriptRMSD", this.topPanel);
            }
        } else {
            // Removes the tab when every row of panel is hidden.
            super.removeTab("ScriptRMSD");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {

        // Keeps every loaded key; the add calls below overwrite the keys this dialog owns.
        if (_settings != null) {
            _settings.copyTo(settings);
        }

        try {
            Object columnName1_setObject = null;
            // The editable branch reads the editor's current item; the column combos are never
            // made editable in this file, so the selected item is used.
            if (m_columnName1_ComboBox.isEditable()) {
                columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
            } else {
                columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
            }
            // Converts a DataColumnSpec item back to its column name; any other item is saved
            // through its toString.
            if (columnName1_setObject instanceof DataColumnSpec) {
                settings.addString(ScriptRMSDNodeModel.CFG_COLUMN_NAME_1, ((DataColumnSpec) columnName1_setObject).getName());
            } else {
                // With nothing selected, the item is null and toString throws; the exception is
                // swallowed, so the value copied from _settings, if there was one, stays in place.
                settings.addString(ScriptRMSDNodeModel.CFG_COLUMN_NAME_1, columnName1_setObject.toString());
            }

        } catch (Exception ex_columnName1) {
        }

        try {
            Object columnName2_setObject = null;
            if (m_columnName2_ComboBox.isEditable()) {
                columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
            } else {
                columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
            }
            if (columnName2_setObject instanceof DataColumnSpec) {
                settings.addString(ScriptRMSDNodeModel.CFG_COLUMN_NAME_2, ((DataColumnSpec) columnName2_setObject).getName());
            } else {
                settings.addString(ScriptRMSDNodeModel.CFG_COLUMN_NAME_2, columnName2_setObject.toString());
            }

        } catch (Exception ex_columnName2) {
        }

        // Each button's own state is written, so after a load that set none of them, all three
        // save as false.
        settings.addBoolean(ScriptRMSDNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
        settings.addBoolean(ScriptRMSDNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
        settings.addBoolean(ScriptRMSDNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
        // Saved exactly as typed, including an empty string.
        settings.addString(ScriptRMSDNodeModel.CFG_ASL_EXPRESSION, m_aslExpression.getText());
        settings.addBoolean(ScriptRMSDNodeModel.CFG_NO_RENUMBER, m_noRenumber.isSelected());
        settings.addBoolean(ScriptRMSDNodeModel.CFG_USE_NEUTRAL_SCAFFOLD, m_useNeutralScaffold.isSelected());
        settings.addBoolean(ScriptRMSDNodeModel.CFG_EXTRACT_ASL_EXPRESSION, m_extractASLExpression.isSelected());
        settings.addBoolean(ScriptRMSDNodeModel.CFG_COMPUTE_MATRIX, m_computeMatrix.isSelected());

        try {
            // An editable combo box keeps the typed text in its editor.
            if (m_rmsAlignment_ComboBox.isEditable()) {
                settings.addString(ScriptRMSDNodeModel.CFG_RMS_ALIGNMENT, m_rmsAlignment_ComboBox.getEditor().getItem().toString());
            } else {
                // Saves the selected item as a string, one of the two listed items.
                settings.addString(ScriptRMSDNodeModel.CFG_RMS_ALIGNMENT, m_rmsAlignment_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            // If nothing is selected, reading the item throws and an empty string is saved
            // instead.
            settings.addString(ScriptRMSDNodeModel.CFG_RMS_ALIGNMENT, "");
        }
    }
}
