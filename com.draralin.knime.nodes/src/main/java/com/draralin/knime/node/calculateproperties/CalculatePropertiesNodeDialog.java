/*
 * Builds and runs the settings dialog for a KNIME node that calculates molecular properties. The
 * constructor lays out one tab with an input column selector, three output structure radio
 * buttons, select and unselect buttons, and a grid of 18 property checkboxes. When the dialog
 * opens, loadSettingsFrom fills the column list with input columns of allowed types and restores
 * every control from stored settings. It fails with NotConfigurableException if a flag key is
 * missing. On confirm, saveSettingsTo copies the previously loaded settings, then writes the
 * column name, the output flags, an all-properties flag and each checkbox under keys shared with
 * CalculatePropertiesNodeModel, and it rejects a state with no property checked. The two methods
 * use the same keys, so a key added to one must be added to the other.
 */
package com.draralin.knime.node.calculateproperties;

import com.draralin.knime.util.NodeUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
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
 * Creates a new dialog that allows the user to determine the properties of the given draralin molecule.
 */
public class CalculatePropertiesNodeDialog extends NodeDialogPane {

    /**
     * Initialized with the instance, so it already exists when the constructor body attaches the
     * reset listener to it.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");

    // Column Name
    private JPanel m_columnName_panel;

    private JLabel m_columnName_label;

    /**
     * Holds DataColumnSpec items rather than strings; the renderer set in the constructor displays
     * them, and saveSettingsTo stores the selected spec's name.
     */
    private JComboBox m_columnName_ComboBox;

    // Output Style Panel
    private JRadioButton m_outputInclude;
    private JRadioButton m_outputUpdate;
    private JRadioButton m_outputJustOutput;

    // Properties Panel
    private JButton m_selectAll;
    private JButton m_unselectAll;

   
    /**
     * Each of these 18 checkboxes is read and written under its own CalculatePropertiesNodeModel
     * key, and the select-all, unselect-all and reset listeners each touch all of them, so a new
     * property needs an entry in every one of those places.
     */
    private JCheckBox m_numMolecules;
    private JCheckBox m_numRotableBonds;
    private JCheckBox m_MolecularForumula;
    private JCheckBox m_percentStrand;
    private JCheckBox m_percentLoop;
    private JCheckBox m_numRings;
    private JCheckBox m_numAtoms;
    private JCheckBox m_molecularWeight;
    private JCheckBox m_numPositiveAtoms;
    private JCheckBox m_numAliphaticRings;
    private JCheckBox m_numHeavyAtoms;
    private JCheckBox m_numChiralCenters;
    private JCheckBox m_percentHelix;
    private JCheckBox m_numHeteroAromaticRings;
    private JCheckBox m_totalCharge;
    private JCheckBox m_numAromaticRings;
    private JCheckBox m_numResidues;
    private JCheckBox m_numNegativeAtoms;

    // Finally Add it all to a general panel
    JPanel topPanel = null;

    /**
     * Inner panel holding all sections; loadSettingsFrom checks its direct children for visibility
     * to decide whether the tab is shown.
     */
    JPanel panel = null;

    String newline = System.getProperty("line.separator");

    /**
     * Creates the actual dialog.
     */
    protected CalculatePropertiesNodeDialog(String title) {
        // topPanel uses BorderLayout with the inner panel in its center; topPanel is what the tab
        // shows and what loadSettingsFrom adds back if the tab was removed.
        topPanel = new JPanel();
        panel = new JPanel();
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());

        // Y_AXIS stacks the sections top to bottom in the order they end up in the panel: column
        // selector, output structure, select buttons, property grid.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        topPanel.add("Center", panel);
        super.addTab("CalculateProperties", topPanel);

        // Input column selection
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();
        // The renderer shows each DataColumnSpec item as a column entry instead of its toString
        // text.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);

        m_outputInclude = new JRadioButton("Input plus Output");
        m_outputUpdate = new JRadioButton("Output replaces Input");
        m_outputJustOutput = new JRadioButton("Output only");
        // The ButtonGroup lets at most one of the three output modes be selected at a time, so
        // clicking one deselects the others.
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(m_outputInclude);
        bg2.add(m_outputUpdate);
        bg2.add(m_outputJustOutput);

        final JPanel outputPanel = new JPanel();
        // The character spaces pad the title text on both sides inside the border.
        Border border2 = BorderFactory.createTitledBorder("" + ' ' + "Output Column Structure" + ' ');
        outputPanel.setBorder(border2);
        final GridBagConstraints c = new GridBagConstraints();
        final GridBagLayout gridbag = new GridBagLayout();
        outputPanel.setLayout(gridbag);

        // GridBagLayout copies the constraints at each setConstraints call, so changing the shared
        // object c afterwards does not alter components already registered.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputInclude, c);
        outputPanel.add(m_outputInclude);
        JLabel dummyLabel = new JLabel("");
        // gridwidth REMAINDER makes the empty label the last cell of its row, so the next
        // component starts a new row; the value is never set back, so from here on every component
        // added fills a whole row of its own.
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

        // Index 1 puts the output panel directly after the column selector panel, which is the
        // only child of the inner panel at this point.
        panel.add(outputPanel, 1);

        // JPanel for select/unselect buttons
        JPanel select_panel = new JPanel(new FlowLayout());
        m_selectAll = new JButton("Select All");
        select_panel.add(m_selectAll);
        m_unselectAll = new JButton("Unselect All");
        select_panel.add(m_unselectAll);

        panel.add(select_panel);

        // The checkboxes are created further down in the constructor; the listener only reads the
        // fields when the button is clicked, by which time they have all been assigned.
        m_selectAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Boolean b = true;
                CalculatePropertiesNodeDialog.this.m_numMolecules.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numRotableBonds.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_MolecularForumula.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_percentStrand.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_percentLoop.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numRings.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numAtoms.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_molecularWeight.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numPositiveAtoms.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numAliphaticRings.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numHeavyAtoms.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numChiralCenters.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_percentHelix.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numHeteroAromaticRings.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_totalCharge.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numAromaticRings.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numResidues.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numNegativeAtoms.setSelected(b);
            }
        });

        // Mirror of the select-all listener; leaving every box unchecked makes the next
        // saveSettingsTo throw InvalidSettingsException until at least one is checked again.
        m_unselectAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Boolean b = false;
                CalculatePropertiesNodeDialog.this.m_numMolecules.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numRotableBonds.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_MolecularForumula.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_percentStrand.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_percentLoop.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numRings.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numAtoms.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_molecularWeight.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numPositiveAtoms.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numAliphaticRings.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numHeavyAtoms.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numChiralCenters.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_percentHelix.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numHeteroAromaticRings.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_totalCharge.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numAromaticRings.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numResidues.setSelected(b);
                CalculatePropertiesNodeDialog.this.m_numNegativeAtoms.setSelected(b);
            }
        });

        // Zero rows with three columns lets GridLayout add as many rows as needed: the 18 cells
        // fill left to right in the order added, giving six rows of three, so the on-screen order
        // follows p1 to p18 and not the field order.
        GridLayout gl = new GridLayout(0, 3);
        JPanel props_panel = new JPanel(gl);
        props_panel.setBorder(BorderFactory.createTitledBorder("Select properties to calculate:"));
        // Each property is a left-aligned row panel holding an unlabeled checkbox and a separate
        // JLabel; the label is not linked to the box, so clicking the text does not toggle it.
        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_MolecularForumula = new JCheckBox();
        p1.add(m_MolecularForumula);
        p1.add(new JLabel("Molecular formula"));
        props_panel.add(p1);
        JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numHeavyAtoms = new JCheckBox();
        p2.add(m_numHeavyAtoms);
        p2.add(new JLabel("Number of heavy atoms"));
        props_panel.add(p2);
        JPanel p3 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numAliphaticRings = new JCheckBox();
        p3.add(m_numAliphaticRings);
        p3.add(new JLabel("Number of aliphatic rings"));
        props_panel.add(p3);
        JPanel p4 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_molecularWeight = new JCheckBox();
        p4.add(m_molecularWeight);
        p4.add(new JLabel("Molecular weight"));
        props_panel.add(p4);
        JPanel p5 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numPositiveAtoms = new JCheckBox();
        p5.add(m_numPositiveAtoms);
        p5.add(new JLabel("Number of positive atoms"));
        props_panel.add(p5);
        JPanel p6 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numRotableBonds = new JCheckBox();
        p6.add(m_numRotableBonds);
        p6.add(new JLabel("Number of rotatable bonds"));
        props_panel.add(p6);
        JPanel p7 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numMolecules = new JCheckBox();
        p7.add(m_numMolecules);
        p7.add(new JLabel("Number of molecules"));
        props_panel.add(p7);
        JPanel p8 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numNegativeAtoms = new JCheckBox();
        p8.add(m_numNegativeAtoms);
        p8.add(new JLabel("Number of negative atoms"));
        props_panel.add(p8);
        JPanel p9 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numChiralCenters = new JCheckBox();
        p9.add(m_numChiralCenters);
        p9.add(new JLabel("Number of chiral centers"));
        props_panel.add(p9);
        JPanel p10 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numResidues = new JCheckBox();
        p10.add(m_numResidues);
        p10.add(new JLabel("Number of residues"));
        props_panel.add(p10);
        JPanel p11 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numRings = new JCheckBox();
        p11.add(m_numRings);
        p11.add(new JLabel("Number of rings"));
        props_panel.add(p11);
        JPanel p12 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_percentStrand = new JCheckBox();
        p12.add(m_percentStrand);
        p12.add(new JLabel("Percentage strand"));
        props_panel.add(p12);
        JPanel p13 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numAtoms = new JCheckBox();
        p13.add(m_numAtoms);
        p13.add(new JLabel("Number of atoms"));
        props_panel.add(p13);
        JPanel p14 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numAromaticRings = new JCheckBox();
        p14.add(m_numAromaticRings);
        p14.add(new JLabel("Number of aromatic rings"));
        props_panel.add(p14);
        JPanel p15 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_percentLoop = new JCheckBox();
        p15.add(m_percentLoop);
        p15.add(new JLabel("Percentage loop"));
        props_panel.add(p15);
        JPanel p16 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_totalCharge = new JCheckBox();
        p16.add(m_totalCharge);
        p16.add(new JLabel("Total charge"));
        props_panel.add(p16);
        JPanel p17 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_numHeteroAromaticRings = new JCheckBox();
        p17.add(m_numHeteroAromaticRings);
        p17.add(new JLabel("Number of heteroaromatic rings"));
        props_panel.add(p17);
        JPanel p18 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_percentHelix = new JCheckBox();
        p18.add(m_percentHelix);
        p18.add(new JLabel("Percentage helix"));
        props_panel.add(p18);

        panel.add(props_panel);

        // Reset to default button
        m_resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                CalculatePropertiesNodeDialog.this.m_outputInclude.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_outputUpdate.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_outputJustOutput.setSelected(false);

                CalculatePropertiesNodeDialog.this.m_numMolecules.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numRotableBonds.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_MolecularForumula.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_percentStrand.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_percentLoop.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numRings.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numAtoms.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_molecularWeight.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numPositiveAtoms.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numAliphaticRings.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numHeavyAtoms.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numChiralCenters.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_percentHelix.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numHeteroAromaticRings.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_totalCharge.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numAromaticRings.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numResidues.setSelected(false);
                CalculatePropertiesNodeDialog.this.m_numNegativeAtoms.setSelected(false);

            }

        });
        // Reset button gets its own panel, which is not added to the dialog
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);

    }


    /**
     * The settings passed into the loadSettingsFrom method must be saved in this variable so that parts of them (which the user didn't change) can be passed on to the actual model in the saveSettingsTo method, even if the user saved the settings on this dialog.
     */
    private NodeSettingsRO _settings = null;

    /**
     * The input specs from the loadSettings method.
     */
    private DataTableSpec[] _specs = null;

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        _settings = settings;
        _specs = specs;

        // Stays as the wanted name when the settings hold no column name; it then matches no real
        // column name and the fallback below chooses a column.
        String selColName = "** Unknown column **";

        try {
            // Only the column name read is guarded here: a missing name key leaves the
            // placeholder, whereas a missing boolean key below raises InvalidSettingsException and
            // stops the dialog from opening.
            try {
                selColName = settings.getString(CalculatePropertiesNodeModel.CFG_COLUMN_NAME);
            } catch(Exception ex) {
                
            }

            // Cleared first so reopening the dialog on changed input does not keep columns from an
            // earlier spec.
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe = null;
            // With an empty specs array the loop below never runs, the list stays empty and
            // nothing is selected.
            final DataTableSpec specColumnName = (specs.length > 0) ? specs[0] : null;
            final Class<? extends DataValue>[] filterClassesColumnName = new Class[CalculatePropertiesNodeModel.m_allowedInputTypes.length];
            // The empty array is passed to NodeUtils to be filled in place from the model's
            // allowed type list; the compatibility loop then reads each entry.
            NodeUtils.convertStringToValueClassArray(CalculatePropertiesNodeModel.m_allowedInputTypes, filterClassesColumnName); 
            // Walks the first input table's columns in order; the null check ends the loop at once
            // when there is no spec.
            for (int c = 0; ((specColumnName != null) && (c < specColumnName.getNumColumns())); c++) {
                DataColumnSpec current = specColumnName.getColumnSpec(c);
                DataType type = current.getType();
                boolean isCompatibleCol = false;
                for (Class<? extends DataValue> cl : filterClassesColumnName) {
                    // StringValue is matched strictly: the column's preferred value class must be
                    // StringValue itself, so a type merely compatible with it is not accepted
                    // through this entry, while every other allowed class goes through
                    // DataType.isCompatible.
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }
                    // Stops at the first matching allowed class, since one match is enough to list
                    // the column.
                    if (isCompatibleCol) {
                        break;
                    }
                }
                if (isCompatibleCol) {
                    m_columnName_ComboBox.addItem(current);
                    // Only a listed column can become the preselected one; a saved name whose
                    // column is now incompatible or absent falls through to the fallback below.
                    if (current.getName().equals(selColName)) {
                        selectMe = current;
                    }
                }
            }

            if (selectMe != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe);
            } else {
                // The fallback picks the last compatible column: with compatible columns A, B and
                // C and a saved name matching none of them, C is selected; with no compatible
                // column, nothing is selected.
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName = ((DataColumnSpec) (m_columnName_ComboBox.getItemAt(size - 1))).getName();
                }
            }

            // getBoolean without a default throws InvalidSettingsException when a key is absent;
            // the catch below turns that into NotConfigurableException, so the dialog cannot open
            // unless every flag key is present.
            m_outputInclude.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_OUTPUT_INCLUDE));
            m_outputUpdate.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_OUTPUT_UPDATE));
            m_outputJustOutput.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_OUTPUT_NOTHING));

            m_numMolecules.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_MOLECULE));
            m_numRotableBonds.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_ROTABLE_BONDS));
            m_MolecularForumula.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_MOLECULAR_FORMULA));
            m_percentStrand.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_PERCENT_STRAND));
            m_percentLoop.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_PERCENT_LOOP));
            m_numRings.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_RINGS));
            m_numAtoms.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_ATOMS));
            m_molecularWeight.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_MOLECULAR_WEIGHT));
            m_numPositiveAtoms.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_POSITIVE_ATOMS));
            m_numAliphaticRings.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_ALIPHATIC_RINGS));
            m_numHeavyAtoms.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_HEAVY_ATOMS));
            m_numChiralCenters.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_CHIRAL_CENTERS));
            m_percentHelix.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_PERCENT_HELIX));
            m_numHeteroAromaticRings.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_HETERO_AROMATIC_RINGS));
            m_totalCharge.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_TOTAL_CHARGE));
            m_numAromaticRings.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_AROMATIC_RINGS));
            m_numResidues.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_RESIDUES));
            m_numNegativeAtoms.setSelected(settings.getBoolean(CalculatePropertiesNodeModel.CFG_NUM_NEGATIVE_ATOMS));

        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }

        // The tab is shown if at least one direct child of the inner panel is visible; otherwise
        // it is removed, and a later load with a visible child adds topPanel back under the same
        // title.
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }

        if (shouldShowTab) {
            // Checking getTab first keeps a second tab with the same title from being added when
            // the tab is already present.
            if (super.getTab("CalculateProperties") == null) {
                super.addTab("CalculateProperties", topPanel);
            }
        } else {
            super.removeTab("CalculateProperties");
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

        // Null only when saving happens before any load, in which case only the keys written below
        // end up in settings; the later add calls overwrite copied values stored under the same
        // keys.
        if (_settings != null) {
            _settings.copyTo(settings);
        }

        // Any exception here, such as the one from a null selection when the list is empty, is
        // caught, and the column name key then keeps the value copied from the loaded settings, or
        // stays unset if there were none.
        try {
            Object columnName_setObject = null;
            // The combo box is created non-editable and the constructor never changes that, so the
            // selected-item branch is the one taken here.
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }
            // Items are DataColumnSpec, so normally the column name is stored; toString covers any
            // other object.
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString(CalculatePropertiesNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec) columnName_setObject).getName());
            } else {
                settings.addString(CalculatePropertiesNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
            }
        } catch (Exception ex) {
            
        }

        // The three output modes are stored as separate flags rather than as one choice, and
        // loadSettingsFrom reads each flag back into its own radio button.
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());

        // use_all stays true only if every checkbox is checked, and use_none only if none is: each
        // unchecked box clears use_all and each checked box clears use_none. Example: with only
        // molecular weight checked, both end false and the save proceeds with the all-properties
        // flag false.
        boolean use_all = true;
        boolean use_none = true;
        
            if (!m_numMolecules.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numRotableBonds.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_MolecularForumula.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_percentStrand.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_percentLoop.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numRings.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numAtoms.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_molecularWeight.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numPositiveAtoms.isSelected()){
                use_all= false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numAliphaticRings.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numHeavyAtoms.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numChiralCenters.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_percentHelix.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numHeteroAromaticRings.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_totalCharge.isSelected()){
                use_all=false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numAromaticRings.isSelected()){
                use_all =false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numResidues.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            if (!m_numNegativeAtoms.isSelected()){
                use_all = false;
            }else if (use_none){
                use_none=false;
            }
            
        // Thrown after the column name and output flags were already written to settings, but
        // before the all-properties flag and the per-property flags.
        if (use_none){
            throw new InvalidSettingsException("No properties chosen to calculate");
        }
        
        //flag for all properties selected
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_ALL_PROPS, use_all);
        
        // These keys are the same ones loadSettingsFrom reads back; the all-properties flag above
        // is saved but not read by this dialog, so it is derived again from these boxes on every
        // save.
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_MOLECULE, m_numMolecules.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_ROTABLE_BONDS, m_numRotableBonds.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_MOLECULAR_FORMULA, m_MolecularForumula.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_PERCENT_STRAND, m_percentStrand.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_PERCENT_LOOP, m_percentLoop.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_RINGS, m_numRings.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_ATOMS, m_numAtoms.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_MOLECULAR_WEIGHT, m_molecularWeight.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_POSITIVE_ATOMS, m_numPositiveAtoms.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_ALIPHATIC_RINGS, m_numAliphaticRings.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_HEAVY_ATOMS, m_numHeavyAtoms.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_CHIRAL_CENTERS, m_numChiralCenters.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_PERCENT_HELIX, m_percentHelix.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_HETERO_AROMATIC_RINGS, m_numHeteroAromaticRings.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_TOTAL_CHARGE, m_totalCharge.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_AROMATIC_RINGS, m_numAromaticRings.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_RESIDUES, m_numResidues.isSelected());
        settings.addBoolean(CalculatePropertiesNodeModel.CFG_NUM_NEGATIVE_ATOMS, m_numNegativeAtoms.isSelected());

    }
}
