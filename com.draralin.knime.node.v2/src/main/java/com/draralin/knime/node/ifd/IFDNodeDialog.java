/*
 * Builds the settings dialog for a docking node and moves its values to and from the node
 * settings. The constructor builds the widgets on an "IFD" tab and a "Job control" tab and wires
 * listeners that keep related fields in step. loadSettingsFrom fills two column pickers with
 * MaestroValue-compatible columns from input ports 0 and 1, then fills every other widget from
 * stored keys. It also remembers those settings, and saveSettingsTo copies them before overwriting
 * each key the dialog manages. Loading therefore has to happen before saving for keys the dialog
 * does not write to survive.
 */
package com.draralin.knime.node.ifd;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MyHostChooserPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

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
 * Holds every widget as a field so that the constructor, the listeners and the load and save
 * methods all work on the same component instances.
 */
public class IFDNodeDialog extends NodeDialogPane
{

    /**
     * Pressing this button writes a fixed set of default values into the widgets without touching
     * the column pickers or the host chooser; the constructor places it in a local right-aligned
     * panel.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");
    private JPanel m_columnName1_panel; // column filter panel
    private JLabel m_columnName1_label;
    /**
     * Holds DataColumnSpec items from input port 0 that pass the MaestroValue filter in
     * loadSettingsFrom; the renderer draws each spec as a column entry instead of its toString
     * text.
     */
    private JComboBox m_columnName1_ComboBox; // the combobox to select the
                                              // column name
    private JPanel m_columnName2_panel; // column filter panel
    private JLabel m_columnName2_label;
    /**
     * Same role as the first picker, but filled from input port 1.
     */
    private JComboBox m_columnName2_ComboBox; // the combobox to select the
                                              // column name
    private JTextField m_bindingSite;
    private JLabel bindingSite_label;
    JPanel bindingSite_panel;
    private JTextField m_numPrimeCPUs;
    private JLabel numPrimeCPUs_label;
    JPanel numPrimeCPUs_panel;
    private JTextField m_numGlideCPUs;
    private JLabel numGlideCPUs_label;
    JPanel numGlideCPUs_panel;
    private JTextField m_outerBox;
    private JLabel outerBox_label;
    JPanel outerBox_panel;
    /**
     * Auto and Specify share a ButtonGroup, so at most one is selected; only Specify enables the
     * box value field and its unit label.
     */
    private JRadioButton m_outerBoxAuto;
    private JRadioButton m_outerBoxSpecify;
    private JTextField m_outerBoxValue;
    private JLabel outerBoxValue_label;
    JPanel outerBoxValue_panel;
    /**
     * Keeps the same "Å" label that the constructor's listeners capture as a local, so
     * loadSettingsFrom can set its enabled state as well.
     */
    private JLabel m_angLabel;
    private JCheckBox m_pprepRMSD;
    private JLabel pprepRMSD_label;
    JPanel pprepRMSD_panel;
    private JCheckBox m_shouldTrimSideChains;
    private JLabel shouldTrimSideChains_label;
    JPanel shouldTrimSideChains_panel;
    /**
     * Stored under its own key by load, save and reset, separate from m_shouldTrimSideChains.
     */
    private JCheckBox m_setShouldTrimSideChains;
    private JLabel setShouldTrimSideChains_label;
    JPanel setShouldTrimSideChains_panel;
    private JTextField m_trimSideChains;
    private JLabel trimSideChains_label;
    JPanel trimSideChains_panel;
    private JTextField m_receptorVDW;
    private JLabel receptorVDW_label;
    JPanel receptorVDW_panel;
    private JTextField m_ligandVDW;
    private JLabel ligandVDW_label;
    JPanel ligandVDW_panel;
    private JTextField m_numPoses;
    private JLabel numPoses_label;
    JPanel numPoses_panel;
    private JTextField m_distCutoff;
    private JLabel distCutoff_label;
    JPanel distCutoff_panel;
    /**
     * SP and XP share a ButtonGroup, so picking one clears the other.
     */
    private JRadioButton m_glideSP;
    private JRadioButton m_glideXP;
    private JTextField m_jobname;
    private JLabel jobname_label;
    JPanel jobname_panel;
    /**
     * Lives on its own "Job control" tab; its state travels through a single host string under the
     * "hostname" key.
     */
    private MyHostChooserPanel m_hostname_multiChooserPanel;

    /**
     * Content of the "IFD" tab, which loadSettingsFrom can remove and add back; panel sits in its
     * centre.
     */
    JPanel topPanel = null;
    /**
     * Vertical stack of the IFD sections; loadSettingsFrom checks whether any of its children is
     * visible to decide if the tab stays.
     */
    JPanel panel = null;
    String newline = System.getProperty("line.separator");

    /**
     * Builds and lays out all widgets, then attaches listeners; the listeners read fields created
     * earlier in this body, so widget creation has to come first.
     */
    @SuppressWarnings("unchecked")
    protected IFDNodeDialog(String title)
    {

        topPanel = new JPanel();
        panel = new JPanel();

        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The "Center" string is the BorderLayout.CENTER constraint, so panel fills the tab.
        topPanel.add("Center", panel);
        super.addTab("IFD", topPanel);

        // columnName1 components
        m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName1_label = new JLabel("Column containing Receptor input :");

        // Created empty; loadSettingsFrom fills it once the input table specs are known.
        m_columnName1_ComboBox = new JComboBox<DataColumnSpec>();
        m_columnName1_ComboBox
                .setRenderer(new DataColumnSpecListCellRenderer());
        // The size limits keep the picker between 100 and 200 pixels wide at a fixed 25-pixel
        // height, so the surrounding layout cannot stretch it.
        m_columnName1_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName1_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName1_panel.add(m_columnName1_label);
        m_columnName1_panel.add(m_columnName1_ComboBox);
        panel.add(m_columnName1_panel);
        // columnName2 components
        m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName2_label = new JLabel("Column containing Ligands input :");

        m_columnName2_ComboBox = new JComboBox<DataColumnSpec>();
        m_columnName2_ComboBox
                .setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName2_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName2_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName2_panel.add(m_columnName2_label);
        m_columnName2_panel.add(m_columnName2_ComboBox);
        panel.add(m_columnName2_panel);

        // Each row from here on follows one pattern: a leading-aligned flow panel holding a label
        // followed by its input widget.
        bindingSite_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        bindingSite_label = new JLabel("Binding Site");
        bindingSite_panel.add(bindingSite_label);
        m_bindingSite = new JTextField(15);
        bindingSite_panel.add(m_bindingSite);
        panel.add(bindingSite_panel);

        numPrimeCPUs_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        numPrimeCPUs_label = new JLabel("# Prime CPUs");
        numPrimeCPUs_panel.add(numPrimeCPUs_label);
        m_numPrimeCPUs = new JTextField(15);
        numPrimeCPUs_panel.add(m_numPrimeCPUs);
        panel.add(numPrimeCPUs_panel);

        numGlideCPUs_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        numGlideCPUs_label = new JLabel("# Glide CPUs");
        numGlideCPUs_panel.add(numGlideCPUs_label);
        m_numGlideCPUs = new JTextField(15);
        numGlideCPUs_panel.add(m_numGlideCPUs);
        panel.add(numGlideCPUs_panel);

        outerBox_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        outerBox_label = new JLabel("Size[A]");
        outerBox_panel.add(outerBox_label);
        m_outerBox = new JTextField(15);
        outerBox_panel.add(m_outerBox);
        // Created here but grouped and laid out further down, inside the box-size section.
        m_outerBoxAuto = new JRadioButton("Auto");
        m_outerBoxSpecify = new JRadioButton("Specify:");

        outerBoxValue_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        outerBoxValue_label = new JLabel(" ");
        outerBoxValue_panel.add(outerBoxValue_label);
        m_outerBoxValue = new JTextField(15);
        outerBoxValue_panel.add(m_outerBoxValue);

        pprepRMSD_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pprepRMSD_label = new JLabel("Protein Prep constrained refinement");
        pprepRMSD_panel.add(pprepRMSD_label);
        m_pprepRMSD = new JCheckBox();
        pprepRMSD_panel.add(m_pprepRMSD);

        shouldTrimSideChains_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));
        // Empty label, so this checkbox row shows no text of its own.
        shouldTrimSideChains_label = new JLabel("");
        shouldTrimSideChains_panel.add(shouldTrimSideChains_label);
        m_shouldTrimSideChains = new JCheckBox();
        shouldTrimSideChains_panel.add(m_shouldTrimSideChains);

        setShouldTrimSideChains_panel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));
        setShouldTrimSideChains_label = new JLabel("");
        setShouldTrimSideChains_panel.add(setShouldTrimSideChains_label);
        m_setShouldTrimSideChains = new JCheckBox();
        setShouldTrimSideChains_panel.add(m_setShouldTrimSideChains);

        trimSideChains_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        trimSideChains_label = new JLabel("Remove side chains of residues");
        trimSideChains_panel.add(trimSideChains_label);
        m_trimSideChains = new JTextField(15);
        trimSideChains_panel.add(m_trimSideChains);

        receptorVDW_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        receptorVDW_label = new JLabel("Receptor vdW scaling");
        receptorVDW_panel.add(receptorVDW_label);
        m_receptorVDW = new JTextField(15);
        receptorVDW_panel.add(m_receptorVDW);

        ligandVDW_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ligandVDW_label = new JLabel("Ligand vdW scaling");
        ligandVDW_panel.add(ligandVDW_label);
        m_ligandVDW = new JTextField(15);
        ligandVDW_panel.add(m_ligandVDW);

        numPoses_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        numPoses_label = new JLabel("# Poses");
        numPoses_panel.add(numPoses_label);
        m_numPoses = new JTextField(15);
        numPoses_panel.add(m_numPoses);

        distCutoff_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        distCutoff_label = new JLabel("Refine residues within");
        distCutoff_panel.add(distCutoff_label);
        m_distCutoff = new JTextField(15);
        distCutoff_panel.add(m_distCutoff);

        // now radioButtons
        m_glideSP = new JRadioButton("SP");
        m_glideXP = new JRadioButton("XP");

        jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        jobname_label = new JLabel("Job Name");
        jobname_panel.add(jobname_label);
        m_jobname = new JTextField(15);
        jobname_panel.add(m_jobname);

        // Starts at the default host; loadSettingsFrom later replaces this with the stored host
        // string.
        m_hostname_multiChooserPanel = new MyHostChooserPanel();
        m_hostname_multiChooserPanel.updateToDefaultHost();

        JPanel hostname_panel = new JPanel(new BorderLayout());
        hostname_panel.add("Center", m_hostname_multiChooserPanel);
        super.addTab("Job control", hostname_panel);

        Border border1 = BorderFactory
                .createTitledBorder(" Step 1: Initial Glide docking ");
        JPanel s1Panel = new JPanel();
        s1Panel.setLayout(new BoxLayout(s1Panel, BoxLayout.Y_AXIS));
        s1Panel.setBorder(border1);
        // Removing and re-adding the label moves it after the checkbox in the flow layout, so the
        // box is shown before its text.
        pprepRMSD_panel.remove(pprepRMSD_label);
        pprepRMSD_panel.add(pprepRMSD_label);
        s1Panel.add(pprepRMSD_panel);
        // Places the trim checkbox and the residue text field side by side in one row of the Step
        // 1 section.
        JPanel sideChainPanel = new JPanel(new FlowLayout());
        sideChainPanel.add(shouldTrimSideChains_panel);
        sideChainPanel.add(trimSideChains_panel);
        s1Panel.add(sideChainPanel);
        s1Panel.add(receptorVDW_panel);
        s1Panel.add(ligandVDW_panel);
        s1Panel.add(numPoses_panel);

        // With no selection made here, both radio buttons start unselected until settings are
        // loaded or reset is pressed.
        final ButtonGroup bg2 = new ButtonGroup();
        bg2.add(m_outerBoxAuto);
        bg2.add(m_outerBoxSpecify);

        // Narrows the field from the 15 columns it was created with to 6.
        m_outerBoxValue.setColumns(6);
        final JLabel angLabel = new JLabel("Å");
        m_angLabel = angLabel;

        // Both radio buttons need this listener because an action event only fires on the clicked
        // button; clicking Auto deselects Specify through the group without firing Specify's
        // listener, so Auto's own listener has to disable the field.
        m_outerBoxSpecify.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Any exception from the enable update is swallowed, so a click never passes an
                // error up to the event thread.
                try
                {
                    m_outerBoxValue.setEnabled(m_outerBoxSpecify.isSelected());
                    angLabel.setEnabled(m_outerBoxSpecify.isSelected());
                }
                catch (Exception e)
                {
                }
            }
        });
        m_outerBoxAuto.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    m_outerBoxValue.setEnabled(m_outerBoxSpecify.isSelected());
                    angLabel.setEnabled(m_outerBoxSpecify.isSelected());
                }
                catch (Exception e)
                {
                }
            }
        });
        // Initial sync: neither button is selected yet, so isSelected is false and the value field
        // and unit label start disabled.
        m_outerBoxValue.setEnabled(m_outerBoxSpecify.isSelected());
        angLabel.setEnabled(m_outerBoxSpecify.isSelected());

        // A ChangeListener fires on every button model change, such as arming and pressing, not
        // only on selection, so each such event rewrites the receptor vdW text. For example,
        // checking the box sets "0.70" and unchecking it sets "0.50".
        m_shouldTrimSideChains.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if (m_shouldTrimSideChains.isSelected())
                {
                    m_receptorVDW.setText("0.70");
                }
                else
                {
                    m_receptorVDW.setText("0.50");
                }
            }
        });

        // One constraints object is reused; setConstraints stores a clone, so later changes to c
        // do not affect components that were already configured.
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        JPanel boxSizePanel = new JPanel();
        boxSizePanel.setBorder(BorderFactory.createTitledBorder(""));
        boxSizePanel.setLayout(gridbag);
        // fill BOTH and weightx 1.0 give each column panel an equal share of the extra width.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;

        JPanel bSPanel = null;
        BoxLayout bLayout = null;
        JLabel tmpLabel = null;
        bSPanel = new JPanel();
        bLayout = new BoxLayout(bSPanel, BoxLayout.Y_AXIS);
        bSPanel.setLayout(bLayout);
        // First column: "Box size:" stacked over a blank spacer, so it lines up with the Auto row
        // and the Specify row beside it.
        JPanel tPanel = new JPanel(new FlowLayout());
        tPanel.add(tmpLabel = new JLabel("Box size:"));
        bSPanel.add(tPanel);
        tPanel = new JPanel(new FlowLayout());
        tPanel.add(tmpLabel = new JLabel(" "));
        bSPanel.add(tPanel);
        gridbag.setConstraints(bSPanel, c);
        boxSizePanel.add(bSPanel);

        // Second column: the Auto row above the Specify row, with the value field on the same line
        // as Specify.
        bSPanel = new JPanel();
        bLayout = new BoxLayout(bSPanel, BoxLayout.Y_AXIS);
        bSPanel.setLayout(bLayout);
        JPanel oASpecifyPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        oASpecifyPanel.add(m_outerBoxAuto);
        oASpecifyPanel.add(tmpLabel = new JLabel(" "));
        bSPanel.add(oASpecifyPanel);
        JPanel oBSpecifyPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        oBSpecifyPanel.add(m_outerBoxSpecify);
        oBSpecifyPanel.add(outerBoxValue_panel);
        bSPanel.add(oBSpecifyPanel);
        gridbag.setConstraints(bSPanel, c);
        boxSizePanel.add(bSPanel);
        // Appends the unit label after the value field inside the same flow panel, so "Å" follows
        // the number.
        outerBoxValue_panel.add(angLabel);
        // end box size panel
        c.gridwidth = GridBagConstraints.REMAINDER;
        boxSizePanel.add(tmpLabel = new JLabel(" "));
        gridbag.setConstraints(tmpLabel, c);
        panel.add(boxSizePanel);

        panel.add(s1Panel);

        Border border2 = BorderFactory
                .createTitledBorder(" Step 2: Prime induced fit ");

        JPanel s2Panel = new JPanel();
        s2Panel.setLayout(new BoxLayout(s2Panel, BoxLayout.Y_AXIS));
        s2Panel.setBorder(border2);
        // Adds a unit-and-context label after the cutoff field, so that row reads as a distance in
        // ångström.
        distCutoff_panel.add(new JLabel("Å     of ligand poses"));
        s2Panel.add(distCutoff_panel);
        panel.add(s2Panel);

        // Separate group from bg2, so the SP/XP choice and the Auto/Specify choice are
        // independent.
        final ButtonGroup bg = new ButtonGroup();
        bg.add(m_glideSP);
        bg.add(m_glideXP);

        Border border3 = BorderFactory
                .createTitledBorder(" Step 3: glide redocking ");
        JPanel s3Panel = new JPanel();
        s3Panel.setLayout(new BoxLayout(s3Panel, BoxLayout.Y_AXIS));
        s3Panel.setBorder(border3);
        s3Panel.add(m_glideSP);
        s3Panel.add(m_glideXP);
        // Two blank labels act as a spacer that widens the Step 3 box.
        JPanel sp = new JPanel(new FlowLayout());
        sp.add(new JLabel("                                           "));
        sp.add(new JLabel("                                           "));

        s3Panel.add(sp);
        panel.add(s3Panel);

        // Shrinks the numeric fields from the 15 columns they were created with to their final
        // widths.
        m_numPrimeCPUs.setColumns(5);
        m_numGlideCPUs.setColumns(5);
        m_receptorVDW.setColumns(5);
        m_ligandVDW.setColumns(5);
        m_numPoses.setColumns(5);
        m_distCutoff.setColumns(5);
        m_outerBox.setColumns(8);

        // *** Reset button
        m_resetButton.addActionListener(new ActionListener()
        {
            // Writes the defaults: binding site "ligand Z:UNK999", one Prime and one Glide CPU,
            // Auto box size, constrained refinement on, no side-chain trimming, 0.50 for both vdW
            // scalings, 20 poses, a 5.0 cutoff, SP redocking and an empty job name.
            @Override
            public void actionPerformed(final ActionEvent e)
            {

                m_bindingSite.setText("ligand Z:UNK999");
                m_numPrimeCPUs.setText("1");
                m_numGlideCPUs.setText("1");
                m_outerBox.setText("");

                m_outerBoxAuto.setSelected(true);
                m_outerBoxSpecify.setSelected(false);
                m_outerBoxValue.setText("");

                m_pprepRMSD.setSelected(true);

                // If this changes the checkbox, the change listener sets receptor vdW to "0.50";
                // the explicit "0.50" written below gives the same result either way.
                m_shouldTrimSideChains.setSelected(false);
                m_setShouldTrimSideChains.setSelected(false);
                m_trimSideChains.setText("");

                m_receptorVDW.setText("0.50");
                m_ligandVDW.setText("0.50");
                m_numPoses.setText("20");
                m_distCutoff.setText("5.0");

                m_glideSP.setSelected(true);
                m_glideXP.setSelected(false);

                m_jobname.setText("");
            }
        });
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);

    }

    /**
     * Last settings given to loadSettingsFrom; saveSettingsTo copies them first so that keys this
     * dialog does not write are still kept.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /**
     * Fills both column pickers from the specs, then each remaining widget from its key. A missing
     * non-column key raises InvalidSettingsException, which is rethrown as
     * NotConfigurableException so the dialog does not open. It then decides whether the IFD tab is
     * shown.
     */
    @SuppressWarnings(
    { "unchecked", "rawtypes" })
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException
    {
        _settings = settings;
        _specs = specs;

        // column name1 value
        String selColName_columnName1 = "** Unknown column **";
        try
        {
            // a missing key keeps the placeholder name
            selColName_columnName1 = settings
                    .getString(IFDNodeModel.CFG_COLUMN_NAME_1);
        }
        catch (Exception e)
        {
        }

        try
        {
            m_columnName1_ComboBox.removeAllItems();
            String colName_columnName1 = null;
            DataColumnSpec selectMe_columnName1 = null;
            // The receptor picker reads port 0; with an empty specs array the spec is null, the
            // loop below does not run and the picker stays empty.
            DataTableSpec spec_columnName1 = specs.length > 0 ? specs[0] : null;

            // The filter holds a single class, MaestroValue, so each column is accepted only
            // through type.isCompatible.
            final Class<? extends DataValue>[] m_filterClasses_columnName1 = (Class<? extends DataValue>[]) (new Class<?>[]
            { MaestroValue.class });

            for (int c = 0; (spec_columnName1 != null)
                    && (c < spec_columnName1.getNumColumns()); c++)
            {
                DataColumnSpec current = spec_columnName1.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName1)
                {
                    boolean isCompatibleCol = false;
                    // StringValue is matched on the exact preferred value class rather than on
                    // compatibility; with MaestroValue as the only filter class this branch is not
                    // taken.
                    if (cl.equals(StringValue.class))
                    {
                        Class<? extends DataValue> vClass = type
                                .getPreferredValueClass();
                        if (vClass.equals(cl))
                        {
                            isCompatibleCol = true;
                        }
                    }
                    else if (type.isCompatible(cl))
                    {
                        isCompatibleCol = true;
                    }

                    if (isCompatibleCol)
                    {
                        m_columnName1_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName1))
                        {
                            selectMe_columnName1 = current;
                        }
                        // Stops checking further filter classes once a column is accepted, so each
                        // column is added at most once.
                        break;
                    }
                }
            }
            /*
             * If we found a column in the current spec which has the same name
             * as the last selected column, pick that. If not, pick the last
             * item as default.
             */
            if (selectMe_columnName1 != null)
            {
                m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
            }
            else
            {
                // Example: three compatible columns and a stored name that matches none gives size
                // 3, so index 2, the last column, is selected. With no compatible columns nothing
                // is selected and the selected item stays null.
                int size = m_columnName1_ComboBox.getItemCount();
                if (size > 0)
                {
                    m_columnName1_ComboBox.setSelectedIndex(size - 1);
                    colName_columnName1 = ((DataColumnSpec) m_columnName1_ComboBox
                            .getItemAt(size - 1)).getName();
                    selColName_columnName1 = colName_columnName1;
                }
            }

            // column name2 value
            String selColName_columnName2 = "** Unknown column **";
            try
            {
                // a missing key keeps the placeholder name
                selColName_columnName2 = settings
                        .getString(IFDNodeModel.CFG_COLUMN_NAME_2);
            }
            catch (Exception e)
            {
            }

            m_columnName2_ComboBox.removeAllItems();
            String colName_columnName2 = null;
            DataColumnSpec selectMe_columnName2 = null;
            // The ligand picker reads port 1 and behaves the same way, so a single-port specs
            // array leaves it empty.
            DataTableSpec spec_columnName2 = specs.length > 1 ? specs[1] : null;

            final Class<? extends DataValue>[] m_filterClasses_columnName2 = (Class<? extends DataValue>[]) (new Class<?>[]
            { MaestroValue.class });

            for (int c = 0; (spec_columnName2 != null)
                    && (c < spec_columnName2.getNumColumns()); c++)
            {
                DataColumnSpec current = spec_columnName2.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName2)
                {
                    boolean isCompatibleCol = false;
                    if (cl.equals(StringValue.class))
                    {
                        Class<? extends DataValue> vClass = type
                                .getPreferredValueClass();
                        if (vClass.equals(cl))
                        {
                            isCompatibleCol = true;
                        }
                    }
                    else if (type.isCompatible(cl))
                    {
                        isCompatibleCol = true;
                    }

                    if (isCompatibleCol)
                    {
                        m_columnName2_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName2))
                        {
                            selectMe_columnName2 = current;
                        }
                        break;
                    }
                }
            }
            /*
             * If we found a column in the current spec which has the same name
             * as the last selected column, pick that. If not, pick the last
             * item as default.
             */
            if (selectMe_columnName2 != null)
            {
                m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
            }
            else
            {
                int size = m_columnName2_ComboBox.getItemCount();
                if (size > 0)
                {
                    m_columnName2_ComboBox.setSelectedIndex(size - 1);
                    colName_columnName2 = ((DataColumnSpec) m_columnName2_ComboBox
                            .getItemAt(size - 1)).getName();
                    selColName_columnName2 = colName_columnName2;
                }
            }

            // Unlike the column keys, these getString and getBoolean calls have no default, so any
            // missing key jumps to the catch below.
            m_bindingSite.setText(settings
                    .getString(IFDNodeModel.CFG_BINDING_SITE));
            m_numPrimeCPUs.setText(settings
                    .getString(IFDNodeModel.CFG_NUM_PRIME_CPUS));
            m_numGlideCPUs.setText(settings
                    .getString(IFDNodeModel.CFG_NUM_GLIDE_CPUS));
            m_outerBox.setText(settings.getString(IFDNodeModel.CFG_OUTER_BOX));

            m_outerBoxAuto.setSelected(settings
                    .getBoolean(IFDNodeModel.CFG_OUTER_BOX_AUTO));
            m_outerBoxSpecify.setSelected(settings
                    .getBoolean(IFDNodeModel.CFG_OUTER_BOX_SPECIFY));
            m_outerBoxValue.setText(settings
                    .getString(IFDNodeModel.CFG_OUTER_BOX_VALUE));

            m_pprepRMSD.setSelected(settings
                    .getBoolean(IFDNodeModel.CFG_PPREP_RMSD));

            // If this changes the checkbox state, its change listener overwrites receptor vdW;
            // because the stored receptor value is loaded after this line, the stored value is the
            // one that remains.
            m_shouldTrimSideChains.setSelected(settings
                    .getBoolean(IFDNodeModel.CFG_SHOULD_TRIM_SIDECHAINS));
            m_setShouldTrimSideChains
                    .setSelected(settings
                            .getBoolean(IFDNodeModel.CFG_SET_SHOULD_TRIM_SIDECHAINS));
            m_trimSideChains.setText(settings
                    .getString(IFDNodeModel.CFG_TRIM_SIDECHAINS));

            m_receptorVDW.setText(settings
                    .getString(IFDNodeModel.CFG_RECEPTOR_VDW));
            m_ligandVDW.setText(settings
                    .getString(IFDNodeModel.CFG_LIGAND_VDW));

            m_numPoses.setText(settings.getString(IFDNodeModel.CFG_NUM_POSES));
            m_distCutoff.setText(settings
                    .getString(IFDNodeModel.CFG_DIST_CUTOFF));

            // If both stored flags are false, neither SP nor XP is selected after loading.
            m_glideSP.setSelected(settings.getBoolean(IFDNodeModel.CFG_GLIDE_SP));
            m_glideXP.setSelected(settings.getBoolean(IFDNodeModel.CFG_GLIDE_XP));

            m_jobname.setText(settings.getString(IFDNodeModel.CFG_JOB_NAME));

            // Restores the host setup from the same "hostname" key that saveSettingsTo writes,
            // then fires the chooser's job-count listeners so that anything registered on it sees
            // the loaded state.
            m_hostname_multiChooserPanel.setFromHostString(
                    settings.getString("hostname"),
                    IFDNodeModel.logger);
            m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();

            // Programmatic setSelected fires no action listener, so the enabled state of the value
            // field and unit label is synced here by hand.
            m_outerBoxValue.setEnabled(m_outerBoxSpecify.isSelected());
            m_angLabel.setEnabled(m_outerBoxSpecify.isSelected());

        }
        catch (InvalidSettingsException ex)
        {
            throw new NotConfigurableException(ex.getMessage());
        }
        // The IFD tab is kept only if at least one child of panel is visible; Swing panels are
        // visible unless hidden, so the tab normally stays.
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++)
        {
            if (comp_panel[i].isVisible())
            {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab)
        {
            // tab not already present?
            if (this.getTab("IFD") == null)
            {
                super.addTab("IFD", topPanel);
            }
        }
        else
        {
            // tab present, so remove it
            super.removeTab("IFD");
        }
    }

    /**
     * Writes every widget value under its key on top of a copy of the last loaded settings. Field
     * text is stored as entered, with no number parsing, so "0.50" is saved as the string "0.50".
     */
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException
    {

        // start from the settings loaded last
        if (_settings != null)
        {
            // Copying first means each add call below replaces the copied value for its key, while
            // keys the dialog does not manage keep their loaded values.
            _settings.copyTo(settings);
        }

        Object columnName1_setObject;
        try
        {
            columnName1_setObject = null;
            // The pickers are never made editable here, so the selected item is what gets used; an
            // editable picker would supply the typed editor text instead.
            if (m_columnName1_ComboBox.isEditable())
            {
                columnName1_setObject = m_columnName1_ComboBox.getEditor()
                        .getItem();
            }
            else
            {
                columnName1_setObject = m_columnName1_ComboBox
                        .getSelectedItem();
            }
            // A DataColumnSpec is stored by its column name. An empty picker gives a null
            // selection, so toString throws, the catch swallows the error and the key keeps its
            // copied value or stays absent.
            if (columnName1_setObject instanceof DataColumnSpec)
            {
                settings.addString(IFDNodeModel.CFG_COLUMN_NAME_1,
                        ((DataColumnSpec) columnName1_setObject).getName());
            }
            else
            {
                settings.addString(IFDNodeModel.CFG_COLUMN_NAME_1,
                        columnName1_setObject.toString());
            }
        }
        catch (Exception e)
        {
        }

        Object columnName2_setObject;
        try
        {
            columnName2_setObject = null;
            if (m_columnName2_ComboBox.isEditable())
            {
                columnName2_setObject = m_columnName2_ComboBox.getEditor()
                        .getItem();
            }
            else
            {
                columnName2_setObject = m_columnName2_ComboBox
                        .getSelectedItem();
            }
            // Same rules as the first picker: a spec saves its name, anything else saves toString,
            // and a null selection leaves the key as it was.
            if (columnName2_setObject instanceof DataColumnSpec)
            {
                settings.addString(IFDNodeModel.CFG_COLUMN_NAME_2,
                        ((DataColumnSpec) columnName2_setObject).getName());
            }
            else
            {
                settings.addString(IFDNodeModel.CFG_COLUMN_NAME_2,
                        columnName2_setObject.toString());
            }
        }
        catch (Exception e)
        {
        }

        settings.addString(IFDNodeModel.CFG_BINDING_SITE,
                m_bindingSite.getText());
        settings.addString(IFDNodeModel.CFG_NUM_PRIME_CPUS,
                m_numPrimeCPUs.getText());
        settings.addString(IFDNodeModel.CFG_NUM_GLIDE_CPUS,
                m_numGlideCPUs.getText());
        settings.addString(IFDNodeModel.CFG_OUTER_BOX, m_outerBox.getText());

        // Both radio states are saved separately; a group with nothing selected stores false for
        // both.
        settings.addBoolean(IFDNodeModel.CFG_OUTER_BOX_AUTO,
                m_outerBoxAuto.isSelected());
        settings.addBoolean(IFDNodeModel.CFG_OUTER_BOX_SPECIFY,
                m_outerBoxSpecify.isSelected());
        settings.addString(IFDNodeModel.CFG_OUTER_BOX_VALUE,
                m_outerBoxValue.getText());

        settings.addBoolean(IFDNodeModel.CFG_PPREP_RMSD,
                m_pprepRMSD.isSelected());

        // Saved before receptor vdW, but saving does not change any widget, so this order has no
        // effect here.
        settings.addBoolean(IFDNodeModel.CFG_SHOULD_TRIM_SIDECHAINS,
                m_shouldTrimSideChains.isSelected());
        settings.addBoolean(IFDNodeModel.CFG_SET_SHOULD_TRIM_SIDECHAINS,
                m_setShouldTrimSideChains.isSelected());
        settings.addString(IFDNodeModel.CFG_TRIM_SIDECHAINS,
                m_trimSideChains.getText());

        settings.addString(IFDNodeModel.CFG_RECEPTOR_VDW,
                m_receptorVDW.getText());
        settings.addString(IFDNodeModel.CFG_LIGAND_VDW, m_ligandVDW.getText());

        settings.addString(IFDNodeModel.CFG_NUM_POSES, m_numPoses.getText());
        settings.addString(IFDNodeModel.CFG_DIST_CUTOFF,
                m_distCutoff.getText());

        settings.addBoolean(IFDNodeModel.CFG_GLIDE_SP, m_glideSP.isSelected());
        settings.addBoolean(IFDNodeModel.CFG_GLIDE_XP, m_glideXP.isSelected());

        settings.addString(IFDNodeModel.CFG_JOB_NAME, m_jobname.getText());

        // Uses the literal "hostname" key instead of a model constant; loadSettingsFrom reads the
        // same literal.
        settings.addString("hostname",
                m_hostname_multiChooserPanel.getHostString());

    }

}
