/*
 * Builds and drives the settings dialog for the side-chain node. The constructor lays out panels
 * for the output column structure, for log inclusion, and for choosing residues either by a typed
 * ASL or by a string column from input port 0, and then adds a job control tab. loadSettingsFrom
 * fills the widgets from stored settings and rebuilds the column list from the current input spec,
 * and saveSettingsTo writes the values back and rejects incomplete choices. The two methods share
 * _settings: load keeps the incoming settings so that save can copy them before writing its own
 * keys.
 */
package com.draralin.knime.node.primesidechain;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class PrimeSideChainNodeDialog extends SchrodNodeDialogPane
{

     // Chooses the naming scheme of the output columns
    private JRadioButton m_outputInclude;
    private JRadioButton m_outputUpdate;
    private JRadioButton m_outputJustOutput;

    private JCheckBox m_includeLog;
    private JLabel includeLog_label;
    JPanel includeLog_panel;

    /**
     * The typed ASL is used only while m_useAslColumn is unchecked, and saveSettingsTo rejects it
     * if it is empty after trimming.
     */
    private JTextField m_asl;
    private JLabel asl_label;

    /**
     * When checked, the ASL comes from the column picked in m_columnNameAsl_ComboBox, and the text
     * field is disabled.
     */
    private JCheckBox m_useAslColumn;
    private JLabel useAslColumn_label;
    private JPanel m_columnNameAsl_panel;
    private JLabel m_columnNameAsl_label;
    /**
     * Holds DataColumnSpec items rebuilt on every loadSettingsFrom from input port 0, limited to
     * columns whose preferred value class is StringValue.
     */
    private JComboBox m_columnNameAsl_ComboBox;

    protected PrimeSideChainNodeDialog(String tabName)
    {
        super("Potential", PrimeSideChainNodeModel.m_allowedInputTypes, PrimeSideChainNodeModel.m_allowedOutputTypes);

        // Replaces the inherited logger so that messages are attributed to this dialog class.
        logger =  NodeLogger.getLogger(PrimeSideChainNodeDialog.class);
        
        /*****************************************************************
         *                                                               *
         * 'Input column'  panel (used in addInputColumn method)         *
         *                                                               *
        ******************************************************************
        *****************************************************************/
        addInputColumn();

        /*****************************************************************
         *                                                               *
         * 'Output Naming' panel                                         *
         *                                                               *
        ******************************************************************
        *****************************************************************/
         
        // First the radio buttons for the output in new columns
        String valueOne = "Input plus Output"; 
        m_outputInclude = new JRadioButton(valueOne);

        String valueTwo = "Output replaces Input";
        m_outputUpdate = new JRadioButton(valueTwo);

        String valueThree = "Output only" ;
        m_outputJustOutput = new JRadioButton(valueThree);

        // Create a group so that the user can only select one option              
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(m_outputInclude);
        bg2.add(m_outputUpdate);
        bg2.add(m_outputJustOutput);
    
        // create a new gridbagpanel and add the button group to it
        JPanel outputPanel = new JPanel();        
        Border border2 =  BorderFactory.createTitledBorder(" Output Column Structure ");   
        outputPanel.setBorder(border2);   

        // One constraints object is reused for every component; setConstraints copies it, so later
        // changes do not affect components already added.
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        outputPanel.setLayout(gridbag);

        // Add the radio buttons to the output panel
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(m_outputInclude, c);
        outputPanel.add(m_outputInclude);

        // blank to fill up remaining space
        JLabel dummyLabel = new JLabel("");
        // REMAINDER ends the row after this filler. Because gridwidth is never reset, it stays
        // REMAINDER for every later button and filler, so each of them takes a full row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        gridbag.setConstraints(dummyLabel, c);
        outputPanel.add(dummyLabel);       
       
        // next button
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
         
        // last button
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
        
        // add the panel to the dialog
        this.panel.add(outputPanel);

        /*******************************************************************
        *                                                                  *
        * 'Include Log in Output panel'                                    *
        *                                                                  *
        ********************************************************************
        *******************************************************************/
        includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeLog_label = new JLabel("Include Log in Output");
        includeLog_panel.add(includeLog_label);
        m_includeLog = new JCheckBox();
        includeLog_panel.add(m_includeLog);
        this.panel.add(includeLog_panel);

        // create a new residue_panel with vertical alignment as asl panel with label and the m_asl_panel
        JPanel residue_panel = new JPanel();
        residue_panel.setLayout(new BoxLayout(residue_panel, BoxLayout.Y_AXIS));
        residue_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Residues for sidechain refinement"));
        
        final JPanel asl_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        asl_label = new JLabel("ASL");
        asl_panel.add(asl_label);
        // The 40 sets the preferred width in columns; it does not limit the length of the text.
        m_asl = new JTextField(40);
        asl_panel.add(m_asl);
        residue_panel.add(asl_panel);
        

        // Use ASL from selected column checkbox panel
        JPanel useAslColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_useAslColumn = new JCheckBox();
        useAslColumn_panel.add(m_useAslColumn);
        useAslColumn_label = new JLabel("ASL from selected column");
        useAslColumn_panel.add(useAslColumn_label);
        residue_panel.add(useAslColumn_panel);

        // Column containing ASL column selection panel
        m_columnNameAsl_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnNameAsl_label = new JLabel("Column containing ASL :");
        m_columnNameAsl_ComboBox = new JComboBox();
        // The renderer lets the DataColumnSpec items show as columns rather than as raw toString
        // output.
        m_columnNameAsl_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnNameAsl_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnNameAsl_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnNameAsl_panel.add(m_columnNameAsl_label);
        m_columnNameAsl_panel.add(m_columnNameAsl_ComboBox);
        residue_panel.add(m_columnNameAsl_panel);

        this.panel.add(residue_panel);
        
        // create the tab with the setting to launch the jobs on a remote host
        addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);


        // toggle between the typed ASL and the ASL column selection
        m_useAslColumn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Checked enables the column label and combo box and disables the ASL text field
                // and its label; unchecked does the reverse. This listener fires only on user
                // clicks, so loadSettingsFrom repeats the same toggling.
                Boolean val = m_useAslColumn.isSelected();

                m_asl.setEnabled(!val);
                asl_label.setEnabled(!val);

                m_columnNameAsl_label.setEnabled(val);
                m_columnNameAsl_ComboBox.setEnabled(val);
            }
        });

    }

    /**
     * Holds the settings passed to the last loadSettingsFrom. It stays null until a load happens,
     * and in that case saveSettingsTo writes only the parent's keys and this dialog's keys.
     */
    private NodeSettingsRO _settings = null;

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException
    {
        // keep reference to incoming NodeSettings and load in parent first
        _settings = settings;
        // The parent loads its keys first. Any InvalidSettingsException from it or from the reads
        // below becomes a NotConfigurableException, so a missing key stops the dialog from
        // opening.
        try {
            super.loadSettingsFrom(settings, specs);

            // If more than one stored output flag is true, the ButtonGroup keeps only the last one
            // set to true in this order (include, update, nothing) selected.
            m_outputInclude.setSelected(settings.getBoolean(PrimeSideChainNodeModel.CFG_OUTPUT_INCLUDE));   
            m_outputUpdate.setSelected(settings.getBoolean(PrimeSideChainNodeModel.CFG_OUTPUT_UPDATE));
            m_outputJustOutput.setSelected(settings.getBoolean(PrimeSideChainNodeModel.CFG_OUTPUT_NOTHING ));
            m_includeLog.setSelected(settings.getBoolean(PrimeSideChainNodeModel.CFG_INCLUDE_LOG));
            m_asl.setText(settings.getString(PrimeSideChainNodeModel.CFG_ASL));

            m_useAslColumn.setSelected(settings.getBoolean(PrimeSideChainNodeModel.CFG_USE_ASL_COLUMN));

            // The placeholder is used when the column key cannot be read. The read's exception is
            // swallowed, so settings that lack this key still load and then fall back to the last
            // compatible column.
            String selColName_columnNameAsl = "** Unknown column **";
            try {
                selColName_columnNameAsl = settings.getString(PrimeSideChainNodeModel.CFG_COLUMN_NAME_ASL);
            } catch (Exception e) {}
            
            // fill combo help list of all columns available at input port 0
            m_columnNameAsl_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnNameAsl = null; 
            
            // Only port 0 is searched. If there is no spec, the loop is skipped and the combo box
            // stays empty.
            DataTableSpec spec_columnNameAsl = specs.length > 0 ? specs[0] : null; 
            // With a single filter class, the inner loop runs once per column.
            Class[] m_filterClasses_columnNameAsl = new Class[]{StringValue.class}; 

            // do for each having applicable
            for (int c=0; spec_columnNameAsl!=null && c<spec_columnNameAsl.getNumColumns(); c++) { 
                DataColumnSpec current = spec_columnNameAsl.getColumnSpec(c);
                DataType type = current.getType(); 
                
                // go through list of compatibility classes fitting default column
                for (Class<? extends DataValue> cl : m_filterClasses_columnNameAsl) {
                    boolean isCompatibleCol = false; 
                    if (cl.equals(StringValue.class)) { 
                        // in case the column is compatible to StringValue, only if
                        // the preferred value class is also this type, otherwise
                        // it would allow BitVector, Doubles, etc. in the list
                        if(type.getPreferredValueClass().equals(cl)) { 
                            isCompatibleCol = true; 
                        } 
                    } else { 
                        if (type.isCompatible(cl)) { 
                            isCompatibleCol = true; 
                        } 
                    } 
                    if (isCompatibleCol) { 
                        m_columnNameAsl_ComboBox.addItem(current); 
                        if (current.getName().equals(selColName_columnNameAsl)) {
                            selectMe_columnNameAsl = current;
                        }
                        break; // do not insert more than one time 
                    } 
                } 
            }
            // The stored column is reselected if it is still listed; otherwise the last compatible
            // column is chosen. Example: with string columns A and C, double column B and stored
            // name "X", the list is [A, C] and C is selected.
            if (selectMe_columnNameAsl != null) {
                m_columnNameAsl_ComboBox.setSelectedItem(selectMe_columnNameAsl);
            } else {
                int size = m_columnNameAsl_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnNameAsl_ComboBox.setSelectedIndex(size-1);
                    selColName_columnNameAsl = ((DataColumnSpec)m_columnNameAsl_ComboBox.getItemAt(size-1)).getName();
                }
            }
            
            // JCheckBox.setSelected does not fire an ActionEvent, so the enabled states are set
            // here to match the loaded checkbox.
            Boolean val = m_useAslColumn.isSelected();

            m_asl.setEnabled(!val);
            asl_label.setEnabled(!val);

            m_columnNameAsl_label.setEnabled(val);
            m_columnNameAsl_ComboBox.setEnabled(val);

            
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    /**
     * The order of steps matters. The last loaded settings are copied first, then the parent
     * writes and checks its part, and then this dialog's keys replace any copied entries with the
     * same names. The ASL checks run only after every key has been written.
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
    {
        // save first all Extras like HostChooser so that checks can be done in 'super.saveSettingsTo(...)'
        if (_settings != null) _settings.copyTo(settings); 
        // check and write parent settings
        super.saveSettingsTo(settings);
        
        // Adding a key that was already copied from _settings replaces the copied value.
        settings.addBoolean(PrimeSideChainNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected());
        settings.addBoolean(PrimeSideChainNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected());
        settings.addBoolean(PrimeSideChainNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected());
        settings.addBoolean(PrimeSideChainNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
        settings.addString(PrimeSideChainNodeModel.CFG_ASL, m_asl.getText());

        settings.addBoolean(PrimeSideChainNodeModel.CFG_USE_ASL_COLUMN, m_useAslColumn.isSelected());

        // save selected column for columnNameAsl
        String asl_column = null;
        // If the combo box is empty, getSelectedItem returns null and toString throws. The catch
        // then leaves asl_column null and skips writing the column key, and the check below
        // rejects this when column mode is on.
        try {
            Object columnNameAsl_setObject = null;

            if (m_columnNameAsl_ComboBox.isEditable()) {
                // In case text is typed into combobox
                columnNameAsl_setObject = m_columnNameAsl_ComboBox.getEditor().getItem();
            } else {
                columnNameAsl_setObject = m_columnNameAsl_ComboBox.getSelectedItem();
            }
            
            if (columnNameAsl_setObject instanceof DataColumnSpec) {
                asl_column = ((DataColumnSpec)columnNameAsl_setObject).getName();
                settings.addString(PrimeSideChainNodeModel.CFG_COLUMN_NAME_ASL, asl_column);
            } else {
                asl_column = columnNameAsl_setObject.toString();
                settings.addString(PrimeSideChainNodeModel.CFG_COLUMN_NAME_ASL, asl_column);
            }
        } catch (Exception e) {}

        // Trimming makes an ASL made only of spaces count as empty.
        String asl = m_asl.getText().trim();
        
        // A typed ASL is required only in text mode; in column mode the ASL text may stay blank.
        if (!m_useAslColumn.isSelected() && (asl==null || asl.equals("")) ) {
            throw new InvalidSettingsException("An ASL expression must be entered.");
        }

        if (m_useAslColumn.isSelected() && asl_column == null) {
            throw new InvalidSettingsException("The input table does not contain any compatible columns for the ASL expression.");
        }
    }
}
