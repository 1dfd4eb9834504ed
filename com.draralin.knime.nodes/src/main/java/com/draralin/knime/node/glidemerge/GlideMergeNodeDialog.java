/*
 * Builds a one-tab dialog with two drop-down lists, each listing the columns of one input table
 * whose type is compatible with MaestroValue, and stores the chosen column names under
 * GlideMergeNodeModel's two column keys. The constructor lays out the form inside a panel whose
 * empty border is recomputed on every resize so the form stays centred. loadSettingsFrom keeps the
 * incoming settings and specs, fills both lists and restores the saved choices. saveSettingsTo
 * first copies those kept settings and then writes the two column entries over them, so
 * loadSettingsFrom must have run for settings outside the dialog to survive.
 */
package com.draralin.knime.node.glidemerge;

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
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * Node dialog of the "GlideMerge" node.
 */
public class GlideMergeNodeDialog extends NodeDialogPane {
    private NodeDialogPane thisObj = this;
    public JButton m_resetButton = new JButton("Reset to defaults");
    private static final int HORIZ_SPACE = 10;
    private static final int PANEL_WIDTH = 500;

   private javax.swing.JPanel m_columnName1_panel;
   private javax.swing.JLabel m_columnName1_label;
   private javax.swing.JComboBox m_columnName1_ComboBox;
   private javax.swing.JPanel m_columnName2_panel;
   private javax.swing.JLabel m_columnName2_label;
   private javax.swing.JComboBox m_columnName2_ComboBox;
    



    JPanel topPanel=null;
    JPanel panel=null;
    boolean hasBorderOnBottom=true;
    boolean hasNoXBorder=false;
    boolean hasNoTopBorder=false;
    String newline=System.getProperty("line.separator");

/**
 * Constructor
 */ 
    protected GlideMergeNodeDialog(String title) {
        super();

        topPanel = new JPanel();
        panel = new JPanel();
        // Centres the form by turning the spare space of topPanel into empty borders; the bottom
        // border is only added when hasBorderOnBottom is set.
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e)
            {
                Dimension ps=panel.getPreferredSize();
                Dimension tps=topPanel.getSize();
                int xdiff=tps.width-ps.width;
                int ydiff=tps.height-ps.height;
                // Example: topPanel 600x400 and panel preferring 500x100 give xdiff 100 and ydiff
                // 300; with div 4 on Windows the borders are top 75, left and right 25, bottom 75,
                // and with div 2 elsewhere they are 150, 50, 150.
                int div=(MAEFileUtils.isWindows==true)? 4 : 2; 
                int botBorder=0;
                if (hasBorderOnBottom){
                    // Computed before ydiff is clamped or zeroed below, so hasNoTopBorder removes
                    // only the top border and leaves this bottom border in place.
                    botBorder=Math.max(ydiff, 0)/div;
                }
                // A panel larger than its container gives a negative difference, which is clamped
                // to zero so no negative border is created.
                if (hasNoTopBorder || ydiff<0){
                    ydiff=0;
                }
                if (xdiff<0){
                    xdiff=0;
                }
               
                if(hasNoXBorder){
                    topPanel.setBorder(new EmptyBorder(ydiff/div,0,botBorder,0));
                }
                else{
                    topPanel.setBorder(new EmptyBorder(ydiff/div,xdiff/div,botBorder,xdiff/div));                
                }
            }
        });
        // Border stays zero until the first resize event supplies real sizes.
        topPanel.setBorder(new EmptyBorder(0,0,0,0));
        topPanel.setLayout(new BorderLayout());
        
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        // BoxLayout on the Y axis stacks the column rows vertically inside the centre area.
        topPanel.add("Center",panel);
        // The tab is registered under the name "GlideMerge", which loadSettingsFrom uses to find,
        // re-add or remove it.
        addTab("GlideMerge", topPanel);
    

        m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName1_label = new JLabel("Column containing input 1 :");
        m_columnName1_ComboBox = new JComboBox();
        // The lists hold DataColumnSpec objects rather than strings; this renderer displays them,
        // and saveSettingsTo relies on that type to extract the column name.
        m_columnName1_ComboBox.setRenderer(new org.knime.core.node.util.DataColumnSpecListCellRenderer());
        // Keeps each list between 100 and 200 pixels wide at a fixed height of 25.
        m_columnName1_ComboBox.setMinimumSize(new java.awt.Dimension(100, 25));
        m_columnName1_ComboBox.setMaximumSize(new java.awt.Dimension(200, 25));
        m_columnName1_panel.add(m_columnName1_label);
        m_columnName1_panel.add(m_columnName1_ComboBox);
        panel.add(m_columnName1_panel);
        
        m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName2_label = new JLabel("Column containing input 2 :");
        m_columnName2_ComboBox = new JComboBox();
        m_columnName2_ComboBox.setRenderer(new org.knime.core.node.util.DataColumnSpecListCellRenderer());
        m_columnName2_ComboBox.setMinimumSize(new java.awt.Dimension(100, 25));
        m_columnName2_ComboBox.setMaximumSize(new java.awt.Dimension(200, 25));
        m_columnName2_panel.add(m_columnName2_label);
        m_columnName2_panel.add(m_columnName2_ComboBox);
        panel.add(m_columnName2_panel);
        
        m_resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);        
    }

    // need to save these for save later
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

/**
 * called when dialog is opened
 */ 
    protected void loadSettingsFrom(NodeSettingsRO settings,
            DataTableSpec[] specs) throws NotConfigurableException {

        _settings = settings;
        _specs = specs;
        
        // Placeholder kept when the key is missing and getString throws; since it names no real
        // column, the fallback below selects the last compatible column.
        String selColName_columnName1 = "** Unknown column **";
            try {
                selColName_columnName1 = settings.getString(GlideMergeNodeModel.CFG_COLUMN_NAME_1);
            } catch (Exception e) {
            }
            
            // clean up all the menu items
            m_columnName1_ComboBox.removeAllItems();

            // populate the menu all the compatible column names
            DataColumnSpec selectMe_columnName1 = null;
            // Only the first input table feeds this list; with no specs, or a null first spec, the
            // loop does not run and the list stays empty.
            DataTableSpec spec_columnName1 = specs.length>0 ? specs[0] : null;
            Class[] m_filterClasses_columnName1 = new Class[]{MaestroValue.class};
            for (int c=0; spec_columnName1 != null && c<spec_columnName1.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName1.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName1) {
                    boolean isCompatibleCol = false;
                    
                    // A StringValue filter would need the exact preferred value class; for
                    // MaestroValue the isCompatible branch decides.
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }
                    
                    if (isCompatibleCol) {
                        m_columnName1_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName1)) {
                            selectMe_columnName1 = current;
                        }
                        // Stops checking further filter classes so each column is added at most
                        // once.
                        break;
                    }
                }
            }
            // A saved name that is still present is re-selected; otherwise the last compatible
            // column wins, e.g. with compatible columns A, B, C and a saved name X, C is selected.
            if (selectMe_columnName1 != null) {
                m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
            } else {
                int size = m_columnName1_ComboBox.getItemCount();
                if (size > 0) {
                    // set the last item as selected
                    m_columnName1_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName1 = ((DataColumnSpec) m_columnName1_ComboBox.getItemAt(size - 1)).getName();
                }
            }
            

            // Same steps for the second list, this time using the second input table's spec and
            // the second column key.
            String selColName_columnName2 = "** Unknown column **";
            try {
                selColName_columnName2 = settings.getString(GlideMergeNodeModel.CFG_COLUMN_NAME_2);
            } catch (Exception e) {
            }
            
            // clean up all the menu items
            m_columnName2_ComboBox.removeAllItems();

            // populate the menu all the compatible column names
            DataColumnSpec selectMe_columnName2 = null;
            // With fewer than two specs the second list stays empty.
            DataTableSpec spec_columnName2 = specs.length>1 ? specs[1] : null;
            Class[] m_filterClasses_columnName2 = new Class[]{MaestroValue.class};
            for (int c=0; spec_columnName2 != null && c<spec_columnName2.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName2.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName2) {
                    boolean isCompatibleCol = false;
                    
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }
                    
                    if (isCompatibleCol) {
                        m_columnName2_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName2)) {
                            selectMe_columnName2 = current;
                        }
                        break;
                    }
                }
            }
            if (selectMe_columnName2 != null) {
                m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
            } else {
                int size = m_columnName2_ComboBox.getItemCount();
                if (size > 0) {
                    // set the last item as selected
                    m_columnName2_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName2 = ((DataColumnSpec) m_columnName2_ComboBox.getItemAt(size - 1)).getName();
                }
            }

        
        // The tab is shown if at least one row in the form is visible and removed otherwise.
        Component comp_panel[] = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i=0; i<comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            // Re-adds the tab only when missing so the same title is never registered twice.
            if (getTab("GlideMerge") == null) {
                super.addTab("GlideMerge", topPanel);
            }
        } else {
            super.removeTab("GlideMerge");
        }
    }

/**
 * Called when OK or Apply is clicked
 */ 
    protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException {

        // need to do this first so we get any settings not in dialog (i.e. advanced settings)
        if (_settings!=null)
            _settings.copyTo(settings);
            
        // Each entry sits in its own try block so a failure on the first list does not keep the
        // second from being written.
        try {
            Object columnName1_setObject = null;
            // An editable list is read from its editor text; otherwise the selected item is used.
            if (m_columnName1_ComboBox.isEditable()) {
                columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
            } else {
                columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
            }
            // Column specs are stored by name; any other item is stored as its string form. With
            // an empty list the selection is null, toString throws, the catch swallows it, and the
            // key keeps the value copied from the kept settings, or stays absent.
            if (columnName1_setObject instanceof DataColumnSpec) {
                settings.addString(GlideMergeNodeModel.CFG_COLUMN_NAME_1,((DataColumnSpec) columnName1_setObject).getName());
            } else {
                settings.addString(GlideMergeNodeModel.CFG_COLUMN_NAME_1, columnName1_setObject.toString());
            }
        } catch (Exception e) {
        }
            
        try {
            Object columnName2_setObject = null;
            if (m_columnName2_ComboBox.isEditable()) {
                columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
            } else {
                columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
            }
            if (columnName2_setObject instanceof DataColumnSpec) {
                settings.addString(GlideMergeNodeModel.CFG_COLUMN_NAME_2,((DataColumnSpec) columnName2_setObject).getName());
            } else {
                settings.addString(GlideMergeNodeModel.CFG_COLUMN_NAME_2, columnName2_setObject.toString());
            }
        } catch (Exception e) {
        }
            
    }
}
