/*
 * Builds a KNIME dialog tab with two combo boxes for choosing the node's two input columns from
 * the first input table spec, listing only columns whose type is compatible with BitVectorValue.
 * loadSettingsFrom keeps the incoming settings and specs, refills both boxes, restores each saved
 * column name or falls back to the last compatible column, and then adds or removes the tab
 * depending on whether any row panel is visible. saveSettingsTo copies the kept settings and
 * overwrites the two column-name keys with the current selections, so earlier settings carry over
 * only after loadSettingsFrom has run. A resize listener pads the content with empty borders
 * derived from the spare space around it.
 */
package com.draralin.knime.node.concatbitvect;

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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.vector.bitvector.BitVectorValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * This file contains the KNIME dialog pane for the ConcatenateBitvectors node.
 */
public class ConcatenateBitvectorsNodeDialog
                                            extends NodeDialogPane
{
    private NodeDialogPane thisObj = this;

    final private static int HORIZ_SPACE = 10;
    final private static int PANEL_WIDTH = 500;
    
    public JButton m_resetButton = new JButton("Reset to defaults");

    private JPanel m_columnName1_panel;
    private JLabel m_columnName1_label;
    private JComboBox m_columnName1_ComboBox;
    private JPanel m_columnName2_panel;
    private JLabel m_columnName2_label;
    private JComboBox m_columnName2_ComboBox;

    // top-level panel holding the rest of the dialog
    JPanel topPanel = null;
    /**
     * Holds the row panels stacked vertically; topPanel wraps it in the centre of a BorderLayout
     * so the resize listener can pad it with borders.
     */
    JPanel panel = null;
    // set depending on specific design:
    boolean hasBorderOnBottom = true;
    /**
     * When true, the resize handler drops the left and right padding and keeps only the top and
     * bottom borders.
     */
    boolean hasNoXBorder = false;
    /**
     * When true, the resize handler forces the top padding to zero, though the bottom border is
     * still computed from the spare height.
     */
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    /**
     * Constructor for the node dialog pane.
     */
    protected ConcatenateBitvectorsNodeDialog(String title)
    {
        // set up the top-level pane
        topPanel = new JPanel();
        panel = new JPanel();

        // Spare width and height are split by a divisor of 4 on Windows and 2 elsewhere; e.g.
        // topPanel 600x400 with panel preferred 500x100 on Windows gives xdiff 100 and ydiff 300,
        // so top 75, left and right 25, bottom 75. Negative differences are clamped to zero, so
        // content larger than its container gets no padding.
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
                if ((hasNoTopBorder) || (ydiff < 0)) {
                    ydiff = 0;
                }
                if (xdiff < 0) {
                    xdiff = 0;
                }
                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0,
                                                         botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder(ydiff / div,
                                                         xdiff / div,
                                                         botBorder,
                                                         xdiff / div));
                }
            }
        });

        // Starts with zero padding until the first resize event computes real borders.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add("Center", panel);
        // The tab title used here is the key that loadSettingsFrom looks up when it re-adds or
        // removes the tab.
        super.addTab("ConcatenateBitvectors", topPanel);

        // Create the GUI elements for the "Column containing input 1 :" part of the dialog

        m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName1_label = new JLabel("Column containing input 1 :");
        m_columnName1_ComboBox = new JComboBox();
        // Items added to this box are DataColumnSpec objects, so the renderer shows each one by
        // its column rather than by toString.
        m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName1_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName1_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName1_panel.add(m_columnName1_label);
        m_columnName1_panel.add(m_columnName1_ComboBox);
        panel.add(m_columnName1_panel);

        // Create the GUI elements for the "Column containing input 2 :" part of the dialog

        m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName2_label = new JLabel("Column containing input 2 :");
        m_columnName2_ComboBox = new JComboBox();
        m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName2_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName2_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName2_panel.add(m_columnName2_label);
        m_columnName2_panel.add(m_columnName2_ComboBox);
        panel.add(m_columnName2_panel);

        m_resetButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
            }
        });
        
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
        
    }

    /**
     * Kept from the last loadSettingsFrom call; saveSettingsTo uses it as the base it copies from,
     * and it stays null until the dialog has been loaded once.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /**
     * This override loads the specified settings into the dialog.
     * 
     * @param settings are the node settings to restore into the dialog
     * @param specs is the input data table specification
     * 
     * @throws NotConfigurableException if the dialog cannot be configured
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
            throws NotConfigurableException
    {
        // Kept so that a later saveSettingsTo starts from these settings and preserves keys this
        // dialog does not edit.
        _settings = settings;
        _specs = specs;
        

            // Populate the Column containing input 1 combo box

            String selColName_columnName1 = "** Unknown column **";
            // A missing key makes getString throw; the catch keeps the placeholder name, which
            // normally matches no column, so the fallback below picks a column instead.
            try {
                selColName_columnName1 = settings.getString(ConcatenateBitvectorsNodeModel.CFG_COLUMN_NAME_1);
            } catch (Exception e) {
                // Leave as is
            }
            
            // Cleared before refilling so reopening the dialog with a new spec does not leave
            // stale or duplicate entries.
            m_columnName1_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName1 = null;
            // Only the first input port's spec is read; with an empty specs array the spec is
            // null, the column loop never runs and the box stays empty.
            final DataTableSpec spec_columnName1 = (specs.length > 0) ? specs[0] : null;

            
                {
                    // The filter holds a single class, BitVectorValue, so only
                    // bit-vector-compatible columns are offered.
                    final Class<? extends DataValue>[] m_filterClasses_columnName1 = new Class[1];
                    m_filterClasses_columnName1[0] = BitVectorValue.class;
                    // The labelled continue moves to the next column as soon as one filter class
                    // matches, so each column is added at most once.
                    nextcol: for (int c = 0; (spec_columnName1 != null) && c < spec_columnName1.getNumColumns(); c++) {
                        DataColumnSpec current = spec_columnName1.getColumnSpec(c);
                        DataType type = current.getType();
                        for (Class<? extends DataValue> cl : m_filterClasses_columnName1) {
                            boolean isCompatibleCol = false;
                            if (cl.equals(StringValue.class)) {
                                // Special case - StringValue filters require the preferred value class
                                // to match exactly
                                if (type.getPreferredValueClass().equals(cl)) {
                                    isCompatibleCol = true;
                                }
                            } else {
                                // isCompatible accepts any type whose value classes include the
                                // filter class, not only types whose preferred value class equals
                                // it.
                                if (type.isCompatible(cl)) {
                                    isCompatibleCol = true;
                                }
                            }
                            if (isCompatibleCol) {
                                m_columnName1_ComboBox.addItem(current);
                                if (current.getName().equals(selColName_columnName1)) {
                                    selectMe_columnName1 = current;
                                }
                                continue nextcol;
                            }
                        }
                    }
                }

            // Fallback when the saved name is absent: with compatible columns A, B, C and a saved
            // name X, the last column C is selected; if no column is compatible, nothing is
            // selected.
            if (selectMe_columnName1 != null) {
                m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
            } else {
                int size = m_columnName1_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName1_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName1 = ((DataColumnSpec)m_columnName1_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // Populate the Column containing input 2 combo box

            String selColName_columnName2 = "** Unknown column **";
            try {
                selColName_columnName2 = settings.getString(ConcatenateBitvectorsNodeModel.CFG_COLUMN_NAME_2);
            } catch (Exception e) {
                // Leave as is
            }
            
            m_columnName2_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName2 = null;
            // Reads the same first spec as the first box, so both boxes list the same columns;
            // with no saved settings both fall back to the same last column.
            final DataTableSpec spec_columnName2 = (specs.length > 0) ? specs[0] : null;

            
                {
                    final Class<? extends DataValue>[] m_filterClasses_columnName2 = new Class[1];
                    m_filterClasses_columnName2[0] = BitVectorValue.class;
                    nextcol: for (int c = 0; (spec_columnName2 != null) && c < spec_columnName2.getNumColumns(); c++) {
                        DataColumnSpec current = spec_columnName2.getColumnSpec(c);
                        DataType type = current.getType();
                        for (Class<? extends DataValue> cl : m_filterClasses_columnName2) {
                            boolean isCompatibleCol = false;
                            if (cl.equals(StringValue.class)) {
                                // Special case - StringValue filters require the preferred value class
                                // to match exactly
                                if (type.getPreferredValueClass().equals(cl)) {
                                    isCompatibleCol = true;
                                }
                            } else {
                                if (type.isCompatible(cl)) {
                                    isCompatibleCol = true;
                                }
                            }
                            if (isCompatibleCol) {
                                m_columnName2_ComboBox.addItem(current);
                                if (current.getName().equals(selColName_columnName2)) {
                                    selectMe_columnName2 = current;
                                }
                                continue nextcol;
                            }
                        }
                    }
                }

            if (selectMe_columnName2 != null) {
                m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
            } else {
                int size = m_columnName2_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName2_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName2 = ((DataColumnSpec)m_columnName2_ComboBox.getItemAt(size - 1)).getName();
                }
            }


        // If no components of panel is visible, remove tab.
        Component[] comp_panel = panel.getComponents();
        // The tab is kept if any row panel is visible; as built here both row panels are visible.
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }

        if (shouldShowTab) {
            // Add tab only if it has not been added
            if (getTab("ConcatenateBitvectors") == null) {
                super.addTab("ConcatenateBitvectors", topPanel);
            }
        } else {
            // Remove tab
            super.removeTab("ConcatenateBitvectors");
        }
    }

    /**
     * Override to save the settings into the specified settings argument.
     * 
     * @param settings are the settings into which the dialog saves its settings
     * @throws InvalidSettingsException if the settings cannot be set
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
    {
        // start from the previously loaded settings
        if (_settings != null)  _settings.copyTo(settings);
        
        // Save the Column containing input 1

        try {
                
            Object columnName1_setObject = null;
            // An editable box is read through its editor so typed text is captured; these boxes
            // are not made editable here, so the selected item is used.
            if (m_columnName1_ComboBox.isEditable()) {
                columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
            } else {
                columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
            }
            // A chosen column is stored by its name, which is what loadSettingsFrom compares
            // against when restoring the selection.
            if (columnName1_setObject instanceof DataColumnSpec) {
                settings.addString(ConcatenateBitvectorsNodeModel.CFG_COLUMN_NAME_1, 
                        ((DataColumnSpec)columnName1_setObject).getName());
            } else {
                // If nothing is selected the object is null and toString throws; the catch then
                // leaves the key at the value copied from the previous settings, or absent if none
                // were loaded.
                settings.addString(ConcatenateBitvectorsNodeModel.CFG_COLUMN_NAME_1, 
                        columnName1_setObject.toString());
            }

        } catch (Exception e) {
            // just ignore an exception here
        }
        
        
        // Save the Column containing input 2

        try {
                
            Object columnName2_setObject = null;
            if (m_columnName2_ComboBox.isEditable()) {
                columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
            } else {
                columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
            }
            // Same rule as the first column: a DataColumnSpec is saved by name, any other object
            // by its string form.
            if (columnName2_setObject instanceof DataColumnSpec) {
                settings.addString(ConcatenateBitvectorsNodeModel.CFG_COLUMN_NAME_2, 
                        ((DataColumnSpec)columnName2_setObject).getName());
            } else {
                settings.addString(ConcatenateBitvectorsNodeModel.CFG_COLUMN_NAME_2, 
                        columnName2_setObject.toString());
            }

        } catch (Exception e) {
            // just ignore an exception here
        }
        
        
    }
    

}
