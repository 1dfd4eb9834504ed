/*
 * Builds and drives the configuration dialog for a KNIME node: a "Potential" tab with two combo
 * boxes that pick structure columns from input ports 0 and 1, and a "Job control" tab with a host
 * chooser panel. loadSettingsFrom copies each stored setting into its control and refills both
 * combo boxes with the columns compatible with MaestroValue. It also keeps the settings object it
 * was given. saveSettingsTo copies those kept settings into its output first and then writes the
 * current control values on top, so keys the dialog does not edit are carried over. A resize
 * listener recomputes the empty border around the first tab's content so it stays roughly
 * centered.
 */
package com.draralin.knime.node.combiglidelibraryenumeration;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;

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
 * Settings keys come from constants on CombiGlideLibraryEnumerationNodeModel, so renaming one
 * there changes what both load and save read and write; only the host string uses the literal key
 * "hostname".
 */
public class CombiGlideLibraryEnumerationNodeDialog extends NodeDialogPane
{

    private static final int HORIZ_SPACE = 10;

    private static final int PANEL_WIDTH = 500;
    private NodeDialogPane thisObj = this;

    /**
     * Clicking it restores the defaults set in its listener in the constructor: errors unchecked,
     * "Output replaces Input" selected, untangle checked and an empty job name; it does not touch
     * the column choices or the host.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");

    // component fields for the ui elements of the dialog
    private JCheckBox m_hasErrors;
    private JLabel hasErrors_label;
    JPanel hasErrors_panel;
    /**
     * The three output radio buttons share one ButtonGroup, so selecting one clears the other two,
     * yet each is saved under its own boolean key.
     */
    private JRadioButton m_outputInclude;
    private JRadioButton m_outputUpdate;
    private JRadioButton m_outputJustOutput;
    private JPanel m_columnName_panel1; // allocate a panel for the column name
                                        // UI element
    private JLabel m_columnName_label1; // allocate a label for the column name
    /**
     * Holds DataColumnSpec items taken from input port 0; it is emptied and refilled on every
     * load.
     */
    private JComboBox m_columnName_ComboBox1;
    private JPanel m_columnName_panel2; // allocate a panel for the column name
                                        // UI element
    private JLabel m_columnName_label2; // allocate a label for the column name
    /**
     * Same as the first combo box, but filled from input port 1.
     */
    private JComboBox m_columnName_ComboBox2;
    private JTextField m_jobname;
    private JLabel jobname_label;
    JPanel jobname_panel;
    private JLabel untangle_label;
    private JCheckBox m_untangle;


    /**
     * Supplies the job host string; it starts at the default host and is overwritten from the
     * "hostname" setting on load.
     */
    private MyHostChooserPanel m_hostname_multiChooserPanel;

    // set some convenience variables
    JPanel topPanel;
    JPanel panel;
    /**
     * Read by the resize listener: hasBorderOnBottom adds a bottom margin, hasNoXBorder drops the
     * left and right margins and hasNoTopBorder drops the top margin.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;
    String newline = System.getProperty("line.separator");

    /**
     * Dialog (by default does nothing except for layout of dialog components).
     *
     * @param title
     *            String title for the dialog
     */
    protected CombiGlideLibraryEnumerationNodeDialog(String title)
    {

        topPanel = new JPanel();
        panel = new JPanel();
        // keep the content centered inside the top panel
        panel.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                // Spare space is the top panel's size minus the content's preferred size, turned
                // into an empty border. For example, a 600x400 top panel around 400x200 content
                // gives xdiff 200 and ydiff 200; with div 2 every side gets 100, and with div 4
                // every side gets 50.
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                // With 2 the left and right margins together use all the spare width; with 4, as
                // on Windows, they use only half of it.
                int div = MAEFileUtils.isWindows ? 4 : 2; // on Windows divide
                                                          // by 4, otherwise by 2.
                int botBorder = 0;
                if (hasBorderOnBottom)
                {
                    // The bottom margin is computed before ydiff is zeroed, so hasNoTopBorder
                    // removes only the top margin, while a negative ydiff is clamped to 0 by
                    // Math.max here and gives no bottom margin either.
                    botBorder = Math.max(ydiff, 0) / div;
                }
                if (hasNoTopBorder || ydiff < 0)
                {
                    ydiff = 0;
                }
                // Content wider than the top panel gets zero side margins instead of a negative
                // border width.
                if (xdiff < 0)
                {
                    xdiff = 0;
                }

                if (hasNoXBorder)
                {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
                }
                else
                {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
                }
            }
        });
        // -- create "potential" tab.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        // A vertical BoxLayout stacks the column panels one below the other in the order they are
        // added.
        panel.setLayout(new javax.swing.BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add(BorderLayout.CENTER, panel);
        // The tab added here is checked again at the end of loadSettingsFrom, which removes it or
        // re-adds it depending on whether the panel has a visible component.
        super.addTab("Potential", topPanel);

        hasErrors_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        hasErrors_label = new JLabel("Has Errors");
        hasErrors_panel.add(hasErrors_label);
        m_hasErrors = new JCheckBox();
        hasErrors_panel.add(m_hasErrors);

        // add structure column with label in a new panel
        m_columnName_panel1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label1 = new JLabel("Column containing core structure :");
        m_columnName_ComboBox1 = new JComboBox();
        // The renderer displays the DataColumnSpec items that loading adds, instead of their
        // toString text.
        m_columnName_ComboBox1.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox1.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox1.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel1.add(m_columnName_label1);
        m_columnName_panel1.add(m_columnName_ComboBox1);
        panel.add(m_columnName_panel1);

        // add structure column with label in a new panel
        m_columnName_panel2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label2 = new JLabel("Column containing prepared reagents :");
        m_columnName_ComboBox2 = new JComboBox();
        m_columnName_ComboBox2.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox2.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox2.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel2.add(m_columnName_label2);
        m_columnName_panel2.add(m_columnName_ComboBox2);
        panel.add(m_columnName_panel2);

        m_outputInclude = new JRadioButton("Input plus Output");
        m_outputUpdate = new JRadioButton("Output replaces Input");
        m_outputJustOutput = new JRadioButton("Output only");
        // Grouping makes the options mutually exclusive, so while loading, a later true setting
        // deselects an earlier selected button.
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(m_outputInclude);
        bg2.add(m_outputUpdate);
        bg2.add(m_outputJustOutput);

        JPanel outputPanel = new JPanel();
        Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");
        outputPanel.setBorder(border2);
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        outputPanel.setLayout(gridbag);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputInclude, c);
        outputPanel.add(m_outputInclude);
        @SuppressWarnings("hiding")
        JLabel dummyLabel = new JLabel("");
        // The first radio button and the first empty label share a row, because gridwidth only
        // becomes REMAINDER before that label; the same constraints object is then reused
        // unchanged, so every later button and label ends a row of its own.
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

        JPanel untangle_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_untangle = new JCheckBox();
        untangle_panel.add(m_untangle);
        untangle_label = new JLabel("Untangle generated structures");
        untangle_panel.add(untangle_label);

        jobname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        jobname_label = new JLabel("Job Name");
        jobname_panel.add(jobname_label);
        m_jobname = new JTextField(15);
        jobname_panel.add(m_jobname);

        // Sets the default host so the chooser holds a host before loadSettingsFrom replaces it.
        m_hostname_multiChooserPanel = new MyHostChooserPanel();
        m_hostname_multiChooserPanel.updateToDefaultHost();
        JPanel hostname_panel = new JPanel(new BorderLayout());

        hostname_panel.add(BorderLayout.CENTER, m_hostname_multiChooserPanel);



        super.addTab("Job control", hostname_panel);

        // -- reset the components to their defaults --
        m_resetButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                m_hasErrors.setSelected(false);


                m_outputInclude.setSelected(false);
                // Output update is the default mode; selecting it through the ButtonGroup
                // deselects the other two.
                m_outputUpdate.setSelected(true);
                m_outputJustOutput.setSelected(false);

                m_untangle.setSelected(true);

                m_jobname.setText("");

            }
        });

        // add the button to the panel
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    } // end of dialog constructor


    /**
     * Kept from the last loadSettingsFrom call; saveSettingsTo copies _settings into its output so
     * settings this dialog has no control for are written back unchanged.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /**
     * Populates the dialog elements from the settings and the input specs.
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException
        {

        _settings = settings;
        _specs = specs;

        try
        {
            // Each getBoolean and getString call here has no default and throws
            // InvalidSettingsException for a missing key. The outer catch turns that into
            // NotConfigurableException, so settings lacking any of these keys make the dialog
            // report that it cannot be configured.
            m_hasErrors.setSelected(settings.getBoolean(CombiGlideLibraryEnumerationNodeModel.CFG_HAS_ERRORS));

            m_outputInclude.setSelected(settings.getBoolean(CombiGlideLibraryEnumerationNodeModel.CFG_OUTPUT_INCLUDE));

            m_outputUpdate.setSelected(settings.getBoolean(CombiGlideLibraryEnumerationNodeModel.CFG_OUTPUT_UPDATE));

            m_outputJustOutput.setSelected(settings.getBoolean(CombiGlideLibraryEnumerationNodeModel.CFG_OUTPUT_NOTHING));

            // Each column name is read in its own try block, so a missing key only leaves this
            // placeholder text; it matches no column and leads to the fallback selection below.
            String selColName_columnName1 = "** Unknown column **";
            try
            {
                selColName_columnName1 = settings.getString(CombiGlideLibraryEnumerationNodeModel.CFG_COLUMN_NAME1);
            }
            catch (Exception e)
            {
            }
            // Clearing first keeps columns from an earlier input spec out of the list.
            this.m_columnName_ComboBox1.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // With no spec at port 0, whether the array is empty or the entry is null, the loop
            // does not run and the combo box stays empty.
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            // With MaestroValue as the only filter class, each column is tested with
            // DataType.isCompatible; the stricter StringValue branch, which demands an exact
            // preferred value class, applies only when StringValue is in the list.
            Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] {MaestroValue.class};
            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++)
            {
                final DataColumnSpec current = spec_columnName.getColumnSpec(c);
                // add all column specs that contains one of the filter
                // classes
                final DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName)
                {
                    boolean isCompatibleCol = false;
                    if (cl.equals(StringValue.class))
                    {
                        if (type.getPreferredValueClass().equals(cl))
                        {
                            isCompatibleCol = true;
                        }
                    }
                    else
                    {
                        if (type.isCompatible(cl))
                        {
                            isCompatibleCol = true;
                        }
                    }
                    // The break after a match keeps a column from being added once for each
                    // matching filter class.
                    if (isCompatibleCol)
                    {
                        m_columnName_ComboBox1.addItem(current);
                        if (current.getName().equals(selColName_columnName1))
                        {

                            selectMe_columnName = current;
                        }
                        break;
                    }
                }
            }

            // Example: port 0 holds A (string) and B and C (both compatible), and the stored name
            // is "X". The box then lists B and C, nothing matches, and C, the last item, is
            // selected. With a stored name of "B", B is selected instead.
            if (selectMe_columnName != null)
            {
                m_columnName_ComboBox1.setSelectedItem(selectMe_columnName);
            }
            else
            { // select the last item so that a selection exists
                // If no compatible column exists, the box stays empty and nothing is selected,
                // which saveSettingsTo later meets as a null selection.
                int size = m_columnName_ComboBox1.getItemCount();
                if (size > 0)
                {
                    m_columnName_ComboBox1.setSelectedIndex(size - 1);
                    selColName_columnName1 = ((DataColumnSpec)m_columnName_ComboBox1.getItemAt(size - 1)).getName();
                }
            }



            String selColName_columnName2 = "** Unknown column **";
            try
            {
                selColName_columnName2 = settings.getString(CombiGlideLibraryEnumerationNodeModel.CFG_COLUMN_NAME2);
            }
            catch (Exception e)
            {
            }
            this.m_columnName_ComboBox2.removeAllItems();
            DataColumnSpec selectMe_columnName2 = null;
            // The second box repeats the first procedure against port 1, so a spec array with
            // fewer than two entries leaves it empty.
            DataTableSpec spec_columnName2 = specs.length > 1 ? specs[1] : null;
            Class<? extends DataValue>[] m_filterClasses_columnName2 = new Class[] {MaestroValue.class};
            for (int c = 0; spec_columnName2 != null && c < spec_columnName2.getNumColumns(); c++)
            {
                final DataColumnSpec current = spec_columnName2.getColumnSpec(c);
                // add all column specs that contains one of the filter
                // classes
                final DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName2)
                {
                    boolean isCompatibleCol = false;
                    if (cl.equals(StringValue.class))
                    {
                        if (type.getPreferredValueClass().equals(cl))
                        {
                            isCompatibleCol = true;
                        }
                    }
                    else
                    {
                        if (type.isCompatible(cl))
                        {
                            isCompatibleCol = true;
                        }
                    }
                    if (isCompatibleCol)
                    {
                        m_columnName_ComboBox2.addItem(current);
                        if (current.getName().equals(selColName_columnName2))
                        {
                            selectMe_columnName2 = current;
                        }
                        break;
                    }
                }
            }
            if (selectMe_columnName2 != null)
            {
                m_columnName_ComboBox2.setSelectedItem(selectMe_columnName2);
            }
            else
            { // select the last item so that a selection exists
                int size = m_columnName_ComboBox2.getItemCount();
                if (size > 0)
                {
                    m_columnName_ComboBox2.setSelectedIndex(size - 1);
                    selColName_columnName2 = ((DataColumnSpec)m_columnName_ComboBox2.getItemAt(size - 1)).getName();
                }
            }

            m_untangle.setSelected(settings.getBoolean(CombiGlideLibraryEnumerationNodeModel.CFG_UNTANGLE));


            m_jobname.setText(settings.getString(CombiGlideLibraryEnumerationNodeModel.CFG_JOB_NAME));

            // The chooser rebuilds its state from the "hostname" string, using the model's logger
            // for messages. Its number-of-jobs listeners are fired only after the string has been
            // applied.
            m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"),
                    CombiGlideLibraryEnumerationNodeModel.logger);
            m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
        }
        catch (InvalidSettingsException ex)
        {
            throw new NotConfigurableException(ex.getMessage());
        }

        // show the "Potential" tab only if it has a visible component
        Component[] comp_panel = panel.getComponents();
        // Runs after the settings are applied and looks only at the panel's direct children. The
        // tab is kept or re-added if any child is visible and removed otherwise.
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
            // getTab returns null once the tab has been removed, so this check keeps the tab from
            // being added twice.
            if (getTab("Potential") == null)
            {
                super.addTab("Potential", topPanel);
            }
        }
        else
        {
            super.removeTab("Potential");
        }

    } // end of load settings from


    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
        {

        // keep the loaded settings that this dialog does not overwrite
        if ((_settings != null))
        {
            // Copying first means every key from the last load is written out even without a
            // control for it; the add calls below then put the current control values under their
            // keys.
            _settings.copyTo(settings);
        }

        // The three output flags are saved separately, one per radio button, and the ButtonGroup
        // allows at most one of them to be true.
        settings.addBoolean(CombiGlideLibraryEnumerationNodeModel.CFG_HAS_ERRORS,
                m_hasErrors.isSelected());
        settings.addBoolean(CombiGlideLibraryEnumerationNodeModel.CFG_OUTPUT_INCLUDE,
                m_outputInclude.isSelected());
        settings.addBoolean(CombiGlideLibraryEnumerationNodeModel.CFG_OUTPUT_UPDATE,
                m_outputUpdate.isSelected());
        settings.addBoolean(CombiGlideLibraryEnumerationNodeModel.CFG_OUTPUT_NOTHING,
                m_outputJustOutput.isSelected());

        Object columnName_setObject1 = null;
        try
        {
            // An editable box would hold typed text in its editor; these boxes are never made
            // editable here, so the selected item is used.
            if (m_columnName_ComboBox1.isEditable())
            {
                // currently selected object is an editor object
                columnName_setObject1 = m_columnName_ComboBox1.getEditor().getItem();

            }
            else
            {
                columnName_setObject1 = m_columnName_ComboBox1.getSelectedItem();
            }
            // A DataColumnSpec is stored by its column name, and any other object by its toString
            // text.
            if (columnName_setObject1 instanceof DataColumnSpec)
            {
                settings.addString(CombiGlideLibraryEnumerationNodeModel.CFG_COLUMN_NAME1,
                        ((DataColumnSpec)columnName_setObject1).getName());
            }
            else
            {
                // With an empty box the selection is null, so this call throws
                // NullPointerException. The empty catch then leaves the key with the value copied
                // from the loaded settings, or absent if nothing was loaded.
                settings.addString(CombiGlideLibraryEnumerationNodeModel.CFG_COLUMN_NAME1,
                        columnName_setObject1.toString());
            }
        }
        catch (Exception e)
        {
        }

        // The second column choice is saved by the same steps as the first, under its own key.
        Object columnName_setObject2 = null;
        try
        {
            if (m_columnName_ComboBox2.isEditable())
            {
                // currently selected object is an editor object
                columnName_setObject2 = m_columnName_ComboBox2.getEditor().getItem();

            }
            else
            {
                columnName_setObject2 = m_columnName_ComboBox2.getSelectedItem();
            }
            if (columnName_setObject2 instanceof DataColumnSpec)
            {
                settings.addString(CombiGlideLibraryEnumerationNodeModel.CFG_COLUMN_NAME2,
                        ((DataColumnSpec)columnName_setObject2).getName());
            }
            else
            {
                settings.addString(CombiGlideLibraryEnumerationNodeModel.CFG_COLUMN_NAME2,
                        columnName_setObject2.toString());
            }
        }
        catch (Exception e)
        {
        }

        settings.addBoolean(CombiGlideLibraryEnumerationNodeModel.CFG_UNTANGLE,
                m_untangle.isSelected());

        // The job name is saved exactly as typed, so after a reset it is stored as an empty
        // string.
        settings.addString(CombiGlideLibraryEnumerationNodeModel.CFG_JOB_NAME, m_jobname.getText());

        // The chooser's state is written as one host string under the literal key "hostname", the
        // same key loadSettingsFrom reads.
        settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());
    } // end of save settings

}
