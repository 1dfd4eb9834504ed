/*
 * Builds the configuration dialog for the PLS model builder node. The constructor lays out Swing
 * controls on the inherited panel. loadSettingsFrom fills those controls from stored settings and
 * the first input table spec, and saveSettingsTo validates them and writes them back under the
 * node model's CFG_ keys. The X list and the Y combo box are filled from the same int- or
 * double-compatible columns, so saving has to reject a Y column that is also selected as X. The
 * last loaded settings object is kept and copied first on save, so keys this dialog does not set
 * still carry over.
 */
package com.draralin.knime.node.plsmodelbuilder;

import com.draralin.knime.node.bayesmodelbuilder.BayesModelBuilderNodeModel;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * Node dialog of the PLS model builder node.
 */
public class PLSModelBuilderNodeDialog extends SchrodNodeDialogPane {
    
    /**
     * Its state is stored under CFG_INCLUDE_INPUT on save and restored from that key on load.
     */
    private JCheckBox m_includeInput;
    private JTextField m_modelName;
    /**
     * Holds every int- or double-compatible column name of the first input spec, rebuilt on each
     * load; the JList below shows it and allows several disjoint selections, which become the X
     * columns.
     */
    private DefaultListModel m_xCols_listModel;
    private JList m_xCols_list;
    /**
     * Offers the same column names as the X list; whichever item is selected is saved as the Y
     * column.
     */
    private JComboBox m_yColumn;
    /**
     * The value is saved as an int under CFG_MAX_PLS_FACTOR.
     */
    private JSpinner m_maxPLSFactor;
    /**
     * When unchecked, only the paired text field is disabled; saveSettingsTo still parses that
     * field, so it must hold a number either way.
     */
    private JCheckBox m_sdLimit;
    private JTextField m_sdLimitValue;
    private JCheckBox m_autoScale;
    /**
     * Works like m_sdLimit: it enables or disables m_tMinValue, whose text is parsed as a double
     * on every save.
     */
    private JCheckBox m_tMin;
    private JTextField m_tMinValue;
    
    /**
     * New pane for configuring the node.
     */
    protected PLSModelBuilderNodeDialog(final String title) {
        super("PLSModelBuilder");
        // Assigns the logger field that the base pane declares.
        logger = NodeLogger.getLogger(PLSModelBuilderNodeDialog.class);

        // Adds the base pane's structure-title column picker, limited to the input types the Bayes
        // builder node model allows; the inherited panel receives all rows added below.
        addInputColumn(BayesModelBuilderNodeModel.m_allowedInputTypes, "Column containing structure titles:");

        //// INCLUDE INPUT COLUMNS CHECKBOX ///////////////////////
        JPanel includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_includeInput = new JCheckBox();
        includeInput_panel.add(m_includeInput);
        includeInput_panel.add(new JLabel("Include input columns in output data"));
        panel.add(includeInput_panel);
        
        //// MODEL BUILDING SETTINGS: FORMAT FILES ///////////////
        JPanel modelname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        modelname_panel.add(new JLabel("Output PLS model name:"));
        m_modelName = new JTextField(15);
        modelname_panel.add(m_modelName);
        panel.add(modelname_panel);
        
        
        //// MODEL BUILDING SETTINGS: CHOOSE VARIABLES //////////
        JPanel variable_panel = new JPanel();
        variable_panel.setLayout(new BoxLayout(variable_panel, BoxLayout.Y_AXIS));
        variable_panel.setBorder(BorderFactory.createEtchedBorder());
        
        //X Variables
        JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        panel1.add(new JLabel("X variables"));
        variable_panel.add(panel1);
        
        m_xCols_listModel = new DefaultListModel();
        m_xCols_list = new JList(m_xCols_listModel);
        m_xCols_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        m_xCols_list.setLayoutOrientation(JList.VERTICAL);
        m_xCols_list.setVisibleRowCount(10);
        JScrollPane xCols_listScroller = new JScrollPane(m_xCols_list);
        JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        panel2.add(xCols_listScroller);
        variable_panel.add(panel2);
        
        //Y Variable
        JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        panel3.add(new JLabel("Y variable"));
        variable_panel.add(panel3);
        
        m_yColumn = new JComboBox();
        JPanel panel4 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        panel4.add(m_yColumn);
        variable_panel.add(panel4);
        
        panel.add(variable_panel);
        
        
        //// MODEL BUILDING SETTINGS: OTHER  //////////////////
        JPanel settings_panel = new JPanel();
        settings_panel.setLayout(new BoxLayout(settings_panel, BoxLayout.Y_AXIS));
        settings_panel.setBorder(BorderFactory.createEtchedBorder());
        
        //PLS factors
        JPanel pls_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pls_panel.add(new JLabel("Maximum number of PLS factors:"));
        // Arguments are initial value 1, minimum 0, maximum 99 and step 1, so the spinner's value
        // is always an Integer in 0..99.
        SpinnerModel spinMod = new SpinnerNumberModel(1, 0, 99, 1);
        m_maxPLSFactor = new JSpinner(spinMod);
        pls_panel.add(m_maxPLSFactor);
        m_sdLimit = new JCheckBox();
        pls_panel.add(m_sdLimit);
        pls_panel.add(new JLabel("Stop adding PLS factors when SD drops to:"));
        m_sdLimitValue = new JTextField(5);
        pls_panel.add(m_sdLimitValue);
        
        settings_panel.add(pls_panel);
        
        // Fires only on user clicks, because setSelected does not send ActionEvents;
        // loadSettingsFrom therefore syncs the enabled state itself after loading.
        m_sdLimit.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                m_sdLimitValue.setEnabled( m_sdLimit.isSelected() );
            }
		});
        
        JPanel x_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_autoScale = new JCheckBox();
        x_panel.add(m_autoScale);
        // The trailing spaces pad the label, which pushes the t-value controls further right in
        // the flow layout.
        x_panel.add(new JLabel("Autoscale X variables                       "));
        
        m_tMin = new JCheckBox();
        x_panel.add(m_tMin);
        x_panel.add(new JLabel("Eliminate X variables with [t-value]<"));
        m_tMinValue = new JTextField(5);
        x_panel.add(m_tMinValue);
        
        settings_panel.add(x_panel);
        
        m_tMin.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                m_tMinValue.setEnabled( m_tMin.isSelected() );
            }
		});
        
        panel.add(settings_panel);
        
        // Adds the base pane's job control tab, asking for the combo-box style of host chooser.
        addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
    }
    
    
    /**
     * Holds the settings passed to the last loadSettingsFrom call. While it is null,
     * saveSettingsTo writes only the keys the base pane and this dialog set themselves.
     */
    private NodeSettingsRO _settings = null;
    /**
     * Update the dialog with the current settings.
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
        throws NotConfigurableException {
        _settings = settings;

        try {
            // The base pane loads its own keys first; any missing key here or below throws
            // InvalidSettingsException, which the catch turns into NotConfigurableException.
            super.loadSettingsFrom(settings, specs);
            
            //Input Columns
            m_includeInput.setSelected(settings.getBoolean(PLSModelBuilderNodeModel.CFG_INCLUDE_INPUT));
            
            //Model Name
            m_modelName.setText(settings.getString(PLSModelBuilderNodeModel.CFG_MODEL_NAME));

            // X Columns
            String[] x_array = settings.getStringArray(PLSModelBuilderNodeModel.CFG_X_COLUMNS);
            // A null or empty saved array leaves this vector empty, so no X column is reselected.
            Vector<String> selectedX = new Vector<String>();
            if (x_array != null && x_array.length != 0) {
                selectedX = new Vector<String>(Arrays.<String>asList(x_array));
            }
            
            // default Y column
            String selectedY =  settings.getString(PLSModelBuilderNodeModel.CFG_Y_COLUMN);
            boolean hasY = false;
            
            // Each spec column adds at most one index, and column names in a spec are distinct.
            // The number of matches therefore never exceeds the number of saved names.
            int[] ind = new int[selectedX.size()];
            int ind_pos = 0;
            
            
            //Run for each column and add accordingly
            m_xCols_listModel.removeAllElements();
            m_yColumn.removeAllItems();
            // With no spec, the loop below does not run and both lists stay empty.
            DataTableSpec spec = specs.length > 0 ? specs[0] : null;
            Class[] filterClasses = {IntValue.class, DoubleValue.class};
            for (int c = 0; spec != null && c < spec.getNumColumns(); c++) {
                final DataColumnSpec current = spec.getColumnSpec(c);
                final DataType type = current.getType();
                // An int column is compatible with both IntValue and DoubleValue. It is added on
                // the IntValue pass, and the break at the end stops a second add on the
                // DoubleValue pass.
                for (Class<? extends DataValue> cl : filterClasses) {
                    boolean isCompatibleCol = false;
                    if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }
                    if (!isCompatibleCol) {
                        continue;
                    }
                    String name = current.getName();
                    
                    //Add to the x list and the y combo box
                    m_xCols_listModel.addElement(name);
                    m_yColumn.addItem(name);
                 
                    if (selectedX.contains(name)){
                        // The index is that of the element just appended. For example, if the
                        // saved X column is the third numeric column found, the index recorded is
                        // 2.
                        ind[ind_pos] = m_xCols_listModel.getSize() - 1;
                        ind_pos++;
                    }
                    
                    // The saved Y name is restored only if it still exists among the numeric
                    // columns of the current spec.
                    if (!hasY && !selectedY.equals("") && selectedY.equals(name)){
                    	hasY = true;
                    }
                    
                    break;
                }
            }
            // only the matched columns, not the unused trailing zeros
            m_xCols_list.setSelectedIndices(Arrays.copyOf(ind, ind_pos));
            
            // select the first column if there is no matching column
            if (hasY) {
            	m_yColumn.setSelectedItem(selectedY);
            } else if (m_yColumn.getItemCount() != 0) {
            	m_yColumn.setSelectedIndex(0);
            }

            //Set dialog choices
            m_maxPLSFactor.setValue(settings.getInt(PLSModelBuilderNodeModel.CFG_MAX_PLS_FACTOR));
            m_sdLimit.setSelected(settings.getBoolean(PLSModelBuilderNodeModel.CFG_SD_LIMIT));
            // Double.toString writes values such as 0.5 as "0.5", which Double.parseDouble in
            // saveSettingsTo reads back unchanged.
            m_sdLimitValue.setText(Double.toString(settings.getDouble(PLSModelBuilderNodeModel.CFG_SD_LIMIT_VALUE)));
            m_autoScale.setSelected(settings.getBoolean(PLSModelBuilderNodeModel.CFG_AUTO_SCALE));
            m_tMin.setSelected(settings.getBoolean(PLSModelBuilderNodeModel.CFG_T_MIN));
            m_tMinValue.setText(Double.toString(settings.getDouble(PLSModelBuilderNodeModel.CFG_T_MIN_VALUE)));
            
        } catch (InvalidSettingsException ex) {
            // Only the message is carried over; the framework then treats the dialog as not
            // configurable for these settings.
            throw new NotConfigurableException(ex.getMessage());
        }
        
        //Make sure text fields are enabled if checked
        m_sdLimitValue.setEnabled(m_sdLimit.isSelected());
        m_tMinValue.setEnabled(m_tMin.isSelected());
    }
    
    
    /**
     * Saves the dialog settings.
     *
     * @see org.knime.core.node.NodeDialogPane#saveSettingsTo(NodeSettingsWO)
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
        throws InvalidSettingsException {
        
    	// Copies every previously loaded key first. The add calls below then overwrite the keys
    	// this dialog owns, and any other keys keep their loaded values.
    	if(_settings != null){
			_settings.copyTo(settings);
		}

        // The base pane writes its own keys before this dialog writes its node-specific ones.
        super.saveSettingsTo(settings);
        
        //INCLUDE INPUT COLUMN
        settings.addBoolean(PLSModelBuilderNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
        
        //SET MODEL NAME
        String name = m_modelName.getText();
        // A blank or whitespace-only name is rejected, while any other name is saved exactly as
        // typed, including outer spaces.
        if (name.trim().equals("")){
        	throw new InvalidSettingsException("Please enter a valid name for the output PLS model.");
        } else {
        	settings.addString(PLSModelBuilderNodeModel.CFG_MODEL_NAME, name);
        }
        
        //GET X/Y COLUMN LISTS
        Object[] xcolsObj   = m_xCols_list.getSelectedValues();
        String[] xcols = new String[xcolsObj.length];
        
        //At least one x column required
        if (xcolsObj.length == 0) {
            throw new InvalidSettingsException("Please choose at least one x variable.\nThis option is required to build a model.");
        }
        
        //Y column
        String ycol =  m_yColumn.getSelectedItem().toString();

        //Check for duplicate x/y selection and convert to string
        for(int i=0; i<xcolsObj.length; i++){
            // For example, with X {a, b} and Y b, the check throws at i = 1. The save then fails
            // even though earlier keys were already added.
            if(xcolsObj[i].toString().equals(ycol)){
            	throw new InvalidSettingsException("The x and y variable lists must be distinct.");
            } else {
            	xcols[i] = xcolsObj[i].toString();
            }
        }
        
        //Save to settings
        settings.addStringArray(PLSModelBuilderNodeModel.CFG_X_COLUMNS, xcols);
        settings.addString(PLSModelBuilderNodeModel.CFG_Y_COLUMN, ycol);
        
        //Add the dialog choices to the settings
        settings.addInt(PLSModelBuilderNodeModel.CFG_MAX_PLS_FACTOR, (Integer)m_maxPLSFactor.getValue());
        settings.addBoolean(PLSModelBuilderNodeModel.CFG_SD_LIMIT, m_sdLimit.isSelected());
        double d;
        try {
            // Text such as "abc" or an empty field makes parseDouble throw, which is reported as
            // an invalid setting.
            d = Double.parseDouble(m_sdLimitValue.getText());
        } catch (NumberFormatException e){
        	throw new InvalidSettingsException("SD value is not a valid number.");
        }
        settings.addDouble(PLSModelBuilderNodeModel.CFG_SD_LIMIT_VALUE, d);
        settings.addBoolean(PLSModelBuilderNodeModel.CFG_AUTO_SCALE, m_autoScale.isSelected());
        settings.addBoolean(PLSModelBuilderNodeModel.CFG_T_MIN, m_tMin.isSelected());
        try {
            d = Double.parseDouble(m_tMinValue.getText());
        } catch (NumberFormatException e){
        	throw new InvalidSettingsException("T-value is not a valid number.");
        }
        settings.addDouble(PLSModelBuilderNodeModel.CFG_T_MIN_VALUE, d);
    }

}
