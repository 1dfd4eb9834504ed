/*
 * Builds the settings dialog for the MAECollapser node: one tab with two column pickers, a
 * three-way output-structure choice and two check boxes. loadSettingsFrom fills the pickers from
 * the first input table spec and restores every control from the given settings. saveSettingsTo
 * writes the controls back under the MAECollapserNodeModel keys. Saving starts from a copy of the
 * settings kept by the last load, so a load must come first for keys this dialog does not write to
 * be carried over. A resize listener on the inner panel pads the tab with empty borders so the
 * controls stay near the middle.
 */
package com.draralin.knime.node.maecollapser;

import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.sequence.SequenceValue;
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
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * This class implements the Draralin Dialog.
 */
public class MAECollapserNodeDialog extends NodeDialogPane
{
    private NodeDialogPane thisObj=this;

    private static final int HORIZ_SPACE = 10;
    private static final int PANEL_WIDTH = 500;

    /**
     * When pressed, its listener selects "Output only" and clears both check boxes; the two column
     * choices are left as they are.
     */
    public   JButton        m_resetButton = new JButton("Reset to defaults");

    private JPanel          m_columnName1_panel;
    private JLabel          m_columnName1_label;
    private JComboBox       m_columnName1_ComboBox;

    private JRadioButton    m_outputInclude;
    private JRadioButton    m_outputUpdate;
    private JRadioButton    m_outputJustOutput;

    private JCheckBox       m_sortByGroup;
    JPanel                  sortByGroup_panel;

    private JPanel          m_columnName2_panel;
    private JLabel          m_columnName2_label;
    private JComboBox       m_columnName2_ComboBox;

    private JCheckBox       m_addIndex;
    JPanel                  addIndex_panel;

    JPanel topPanel = null;
    JPanel panel = null;
    /**
     * Padding flags read by the resize listener: bottom padding on, horizontal padding on, top
     * padding on; the code here never changes them.
     */
    boolean hasBorderOnBottom=true;
    boolean hasNoXBorder=false;
    boolean hasNoTopBorder=false;
    String newline= System.getProperty("line.separator");

    /**
     * Dialog constructor.
     *
     * @param title the title for this dialog
     */
    protected MAECollapserNodeDialog(String title)
    {
        topPanel = new JPanel();
        panel = new JPanel();

        // pad the top panel with empty borders so the main panel stays centered
        panel.addComponentListener(new ComponentAdapter() {
            // Pads the outer panel by a share of the space left over around the inner panel's
            // preferred size. For example, with topPanel at 600x400 and a preferred size of
            // 500x300, xdiff and ydiff are both 100, so each side gets 100/2 = 50, or 100/4 = 25
            // when MAEFileUtils.isWindows is true. A negative difference means the content does
            // not fit, and it becomes 0 padding rather than a negative border.
            public void componentResized(ComponentEvent e) {
               Dimension ps = panel.getPreferredSize();
               Dimension tps = topPanel.getSize();
               int xdiff = tps.width - ps.width;
               int ydiff = tps.height - ps.height;
               int div=MAEFileUtils.isWindows ? 4 : 2;
                int botBorder=0;

                // Math.max keeps the bottom border at zero when the panel is taller than the space
                // available, before ydiff itself is clamped on the next line.
                if (hasBorderOnBottom) botBorder=Math.max(ydiff, 0)/div;
                if (hasNoTopBorder || ydiff < 0) ydiff = 0;
                if (xdiff < 0) xdiff = 0;
                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff/div, 0,botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder, xdiff/div));
                }
            }
        });

        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());

        // Axis 1 is BoxLayout.Y_AXIS, so rows stack vertically in insertion order; the output box
        // is later inserted at index 0, above everything else.
        panel.setLayout(new BoxLayout(panel, 1));
        topPanel.add("Center",panel);
        // The tab is added here once, and loadSettingsFrom adds it again only if it was removed.
        super.addTab("MAECollapser", topPanel);


        m_columnName1_panel = new JPanel (new FlowLayout (FlowLayout.LEADING));
        m_columnName1_label = new JLabel("Column containing group input :");
        m_columnName1_ComboBox = new JComboBox();
        // loadSettingsFrom fills this combo with DataColumnSpec objects, and this renderer draws
        // them by column.
        m_columnName1_ComboBox.setRenderer (new DataColumnSpecListCellRenderer ());

        //minimum size 100x25
        m_columnName1_ComboBox.setMinimumSize (new Dimension (100, 25));
        //maximum size 200x25
        m_columnName1_ComboBox.setMaximumSize (new Dimension (200, 25));
        m_columnName1_panel.add(m_columnName1_label);
        m_columnName1_panel.add (m_columnName1_ComboBox);
        panel.add (m_columnName1_panel);

        //Output radio buttons
        m_outputInclude = new JRadioButton ("Input plus Output");
        m_outputUpdate = new JRadioButton ("Output replaces Input");
        m_outputJustOutput = new JRadioButton ("Output only");


        sortByGroup_panel=new JPanel (new FlowLayout (FlowLayout.LEADING));
        m_sortByGroup=new JCheckBox("Sort by group input");
        sortByGroup_panel.add(m_sortByGroup);
        panel.add (sortByGroup_panel);

        m_columnName2_panel = new JPanel (new FlowLayout (FlowLayout.LEADING));
        m_columnName2_label = new JLabel("Column containing column input to be collapsed :");
        m_columnName2_ComboBox = new JComboBox();
        m_columnName2_ComboBox.setRenderer (new DataColumnSpecListCellRenderer ());

        //minimum size 100x25
        m_columnName2_ComboBox.setMinimumSize (new Dimension (100, 25));
        //maximum size 200x25
        m_columnName2_ComboBox.setMaximumSize (new Dimension (200, 25));
        m_columnName2_panel.add(m_columnName2_label);
        m_columnName2_panel.add (m_columnName2_ComboBox);
        panel.add (m_columnName2_panel);

        m_addIndex=new JCheckBox("Add group properties");
        m_addIndex.setToolTipText("Adds item index in the group and the group size in each CT");
        addIndex_panel=new JPanel (new FlowLayout (FlowLayout.LEADING));
        addIndex_panel.add(m_addIndex);
        panel.add (addIndex_panel);


        // The group keeps at most one of the three output buttons selected at a time.
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(m_outputInclude);
        bg2.add(m_outputUpdate);
        bg2.add(m_outputJustOutput);

        JPanel outputPanel = new JPanel();

        Border border2 = BorderFactory.createTitledBorder(" Output Column Structure ");

        outputPanel.setBorder (border2);

        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        outputPanel.setLayout (gridbag);


        c.fill = GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(m_outputInclude, c);
        outputPanel.add(m_outputInclude);


        // The empty label with gridwidth REMAINDER closes the first grid row. gridwidth is never
        // reset afterwards, so each later button and label also ends its own row, leaving one
        // button per row.
        JLabel dummyLabel = new JLabel ("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);

        c.fill = GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(m_outputUpdate, c);
        outputPanel.add(m_outputUpdate);


        dummyLabel = new JLabel ("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);

        c.fill = GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(m_outputJustOutput, c);
        outputPanel.add(m_outputJustOutput);

        dummyLabel = new JLabel ("");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx=1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);

        // Index 0 puts the output-structure box above the first column picker.
        panel.add (outputPanel, 0);

        m_resetButton.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                // These are the defaults the reset restores: output only, no sorting, no group
                // properties.
                m_outputInclude.setSelected(false);
                m_outputUpdate.setSelected(false);
                m_outputJustOutput.setSelected(true);
                m_sortByGroup.setSelected(false);
                m_addIndex.setSelected(false);

            }
        });

        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add (m_resetButton);


    }

    /**
     * Set on each load and read by saveSettingsTo as the base that the new values are written
     * over.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings,
            DataTableSpec[] specs) throws NotConfigurableException
    {
        _settings = settings;
        _specs = specs;
        /// Start of Column_name_1


        String selColName_columnName1="** Unknown column **";
        // A missing or unreadable key is ignored and the placeholder name is kept. Unless some
        // column has exactly that name, the fallback below then picks a column.
        try
        {
            selColName_columnName1 = settings.getString (MAECollapserNodeModel.CFG_COLUMN_NAME_1);
        }
        catch (Exception e)
        {
        }
        m_columnName1_ComboBox.removeAllItems();
        DataColumnSpec selectMe_columnName1=null;
        // Only the first input port's spec is used; with no ports, the combo stays empty.
        DataTableSpec spec_columnName1 = specs.length > 0 ? specs[0] : null;

        // Columns offered for the group input are string or integer columns.
        Class<? extends DataValue>[] m_filterClasses_columnName1 =
                      new Class[] {StringValue.class,IntValue.class};

        if( spec_columnName1 != null ) {
            for(int c=0; c<spec_columnName1.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName1.getColumnSpec(c);
                DataType type = current.getType();
                for(Class<? extends DataValue> cl : m_filterClasses_columnName1) {
                    boolean isCompatibleCol=false;
                    // A StringValue filter requires the type's preferred value class to be exactly
                    // StringValue. Other filters accept any type compatible with them.
                    if ( cl.equals(StringValue.class)) {
                        if ( type.getPreferredValueClass().equals(cl) )
                            isCompatibleCol=true;
                    } else {
                        if ( type.isCompatible(cl) )
                            isCompatibleCol=true;
                    }
                    if(isCompatibleCol) {
                        m_columnName1_ComboBox.addItem(current);
                        if ( current.getName().equals(selColName_columnName1))
                            selectMe_columnName1= current;
                        // The break stops the filter loop once a column matches, so a column that
                        // fits several filters is added only once.
                        break;
                    }
               }
             }
        }
        // If the saved name matches no listed column, the last compatible column is selected. For
        // example, with compatible columns A, B and C and a saved name X, C is chosen. An empty
        // combo is left with no selection.
        if ( selectMe_columnName1 != null ) {
            m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
        } else {
            int size=m_columnName1_ComboBox.getItemCount();
            if ( size > 0 ) {
                m_columnName1_ComboBox.setSelectedIndex(size-1);
                selColName_columnName1=((DataColumnSpec)m_columnName1_ComboBox.getItemAt(size-1)).getName();
            }
        }

        /// End of Column_name_1

        try
        {


            // Unlike the column names, these boolean keys are required. A missing one raises
            // InvalidSettingsException, which is turned into NotConfigurableException, and the
            // dialog cannot open.
            m_outputInclude.setSelected (settings.getBoolean (MAECollapserNodeModel.CFG_OUTPUT_INCLUDE));
            m_outputUpdate.setSelected (settings.getBoolean (MAECollapserNodeModel.CFG_OUTPUT_UPDATE));
            m_outputJustOutput.setSelected (settings.getBoolean (MAECollapserNodeModel.CFG_OUTPUT_NOTHING));
            m_sortByGroup.setSelected (settings.getBoolean (MAECollapserNodeModel.CFG_SORT_BY_GROUP));



        }
        catch (InvalidSettingsException ex)
        {
            throw new NotConfigurableException (ex.getMessage());
        }


        /// Start of Column_name_2


        String selColName_columnName2="** Unknown column **";
        try
        {
            selColName_columnName2 = settings.getString (MAECollapserNodeModel.CFG_COLUMN_NAME_2);
        }
        catch (Exception e)
        {
        }
        m_columnName2_ComboBox.removeAllItems();
        DataColumnSpec selectMe_columnName2=null;
        DataTableSpec spec_columnName2 = specs.length > 0 ? specs[0] : null;

        // None of these filters is StringValue, so each check goes through DataType.isCompatible.
        Class<? extends DataValue>[] m_filterClasses_columnName2 =
                      new Class[] {MaestroValue.class,SequenceValue.class,AlignmentValue.class};

        if( spec_columnName2 != null ) {
            for(int c=0; c<spec_columnName2.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName2.getColumnSpec(c);
                DataType type = current.getType();
                for(Class<? extends DataValue> cl : m_filterClasses_columnName2) {
                    boolean isCompatibleCol=false;
                    if ( cl.equals(StringValue.class)) {
                        if ( type.getPreferredValueClass().equals(cl) )
                            isCompatibleCol=true;
                    } else {
                        if ( type.isCompatible(cl) )
                            isCompatibleCol=true;
                    }
                    if(isCompatibleCol) {
                        m_columnName2_ComboBox.addItem(current);
                        if ( current.getName().equals(selColName_columnName2))
                            selectMe_columnName2= current;
                        break;
                    }
               }
             }
        }
        // The fallback is the same as for the first picker: the saved column if it is listed,
        // otherwise the last listed column.
        if ( selectMe_columnName2 != null ) {
            m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
        } else {
            int size=m_columnName2_ComboBox.getItemCount();
            if ( size > 0 ) {
                m_columnName2_ComboBox.setSelectedIndex(size-1);
                selColName_columnName2=((DataColumnSpec)m_columnName2_ComboBox.getItemAt(size-1)).getName();
            }
        }




        /// End of Column_name_2

        try
        {

            // This key is also required, and a missing key stops the dialog from opening in the
            // same way.
            m_addIndex.setSelected (settings.getBoolean (MAECollapserNodeModel.CFG_ADD_INDEX));
        }
        catch (InvalidSettingsException ex)
        {
            throw new NotConfigurableException (ex.getMessage());
        }

        // show the tab only if at least one component of the main panel is visible
        Component[] comp_panel=panel.getComponents();
        boolean shouldShowTab=false;

        for(int i=0; i<comp_panel.length; i++) {
            if ( comp_panel[i].isVisible()) {
                shouldShowTab=true;
                break;
            }
        }

        if ( shouldShowTab) {
            // The null check keeps a second tab with the same title from being added on repeated
            // loads.
            if ( getTab("MAECollapser") == null )
                super.addTab("MAECollapser", topPanel);
        } else {
            super.removeTab("MAECollapser");
         }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException
    {
        // Copying the loaded settings first keeps any keys this dialog does not write; the values
        // added below replace their own keys.
        if ( _settings != null )
            _settings.copyTo(settings);

        /// Start of Column_name_1


        try
        {
            Object columnName1_setObject = null;

            // These combos are not made editable in this class, so in practice the selected item
            // is what gets read.
            if (m_columnName1_ComboBox.isEditable ())
            {
                columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
            }
            else
            {
                columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
            }

            // A listed column is saved by its name. Any other object is saved through toString.
            if (columnName1_setObject instanceof DataColumnSpec)
            {
                settings.addString (MAECollapserNodeModel.CFG_COLUMN_NAME_1, ((DataColumnSpec) columnName1_setObject).getName());
            }
            else
            {
                // With an empty combo the selection is null and toString throws. The catch
                // swallows the exception, so the key keeps whatever value was copied from the
                // loaded settings, if any.
                settings.addString (MAECollapserNodeModel.CFG_COLUMN_NAME_1, columnName1_setObject.toString());
            }
        }
        catch (Exception ex)
        {
        }
        /// End of Column_name_1

        settings.addBoolean (MAECollapserNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
        // Each output radio button is stored as its own boolean, and loadSettingsFrom reads all
        // three back.
        settings.addBoolean (MAECollapserNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
        settings.addBoolean (MAECollapserNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
        settings.addBoolean (MAECollapserNodeModel.CFG_SORT_BY_GROUP, m_sortByGroup.isSelected());


        /// Start of Column_name_2


        try
        {
            Object columnName2_setObject = null;

            if (m_columnName2_ComboBox.isEditable ())
            {
                columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
            }
            else
            {
                columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
            }

            if (columnName2_setObject instanceof DataColumnSpec)
            {
                settings.addString (MAECollapserNodeModel.CFG_COLUMN_NAME_2, ((DataColumnSpec) columnName2_setObject).getName());
            }
            else
            {
                settings.addString (MAECollapserNodeModel.CFG_COLUMN_NAME_2, columnName2_setObject.toString());
            }
        }
        catch (Exception ex)
        {
        }
        /// End of Column_name_2


        settings.addBoolean (MAECollapserNodeModel.CFG_ADD_INDEX, m_addIndex.isSelected());

    }
}
