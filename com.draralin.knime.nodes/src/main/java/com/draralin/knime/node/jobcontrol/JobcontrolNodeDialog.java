/*
 * Builds the settings dialog for the job control node: an input column for the job id, an action
 * chooser with a label field for the 'view' action, four flag checkboxes, a query field and a
 * free-text field for extra arguments. Settings are read and written under the keys action,
 * view_label, flags, query and other_args, after the base pane has handled its own part. The flag
 * checkboxes sit in an ordered map keyed by flag name, which drives both the panel layout and the
 * saved flag list.
 */
package com.draralin.knime.node.jobcontrol;

import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the "Jobcontrol" Node.
 */
public class JobcontrolNodeDialog extends SchrodNodeDialogPane {

	JComboBox<String> m_action;
	JTextField m_viewLabel;
	JCheckBox m_children;
	JCheckBox m_nochildren;
	JCheckBox m_missing;
	JCheckBox m_force;
	/**
	 * Keyed by the flag name that is written to the settings; insertion order fixes both the
	 * on-screen order and the order of the saved flag array.
	 */
	Map<String, JCheckBox> m_flagBoxes = new LinkedHashMap<String, JCheckBox>();
	JTextField m_query;
	JTextField m_otherArgs;
	
    /**
     * New pane for configuring the node. 
     * The dialog has a single input column containing the job id,
     * and fields for action, view label, the flags children,
     * nochildren, missing and force, query, and other args. 
     */
    protected JobcontrolNodeDialog(String tabName) {
        // Allowed column types come from the model's static lists, so the dialog and the model
        // work from the same type sets.
        super(tabName, JobcontrolNodeModel.m_allowedInputTypes,
                    JobcontrolNodeModel.m_allowedOutputTypes);
        
        logger = NodeLogger.getLogger(JobcontrolNodeDialog.class);
  
        addInputColumn("Column containing JobId:");
        
    	JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_action = new JComboBox<String>(JobcontrolNodeModel.ACTIONS);
        actionPanel.add(new JLabel("Actions:"));
        actionPanel.add(m_action);
        m_viewLabel = new JTextField(10);
        JLabel viewLabelText = new JLabel("Label for 'view' action:");        
        actionPanel.add(viewLabelText);
        actionPanel.add(m_viewLabel);
        panel.add(actionPanel);
        // Enables the view label and its caption only while 'view' is selected; choosing any other
        // action greys both out.
        m_action.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent ae){
        		String action = m_action.getSelectedItem().toString();
        		boolean isViewAction = action.equals("view");
        		viewLabelText.setEnabled(isViewAction);
        		m_viewLabel.setEnabled(isViewAction);
        	}
        });
        
        
        m_children = new JCheckBox("children");
        m_nochildren = new JCheckBox("nochildren");
        m_missing = new JCheckBox("missing");
        m_force = new JCheckBox("force");
        
        m_flagBoxes.put("children", m_children);
        m_flagBoxes.put("nochildren", m_nochildren);
        m_flagBoxes.put("missing", m_missing);
        m_flagBoxes.put("force", m_force);
        
        JPanel flagsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        flagsPanel.setBorder(BorderFactory.createTitledBorder("Flags"));
        // Adds the boxes in map insertion order: children, nochildren, missing, force.
        m_flagBoxes.entrySet().stream().forEach(entryset -> flagsPanel.add(entryset.getValue()));
        panel.add(flagsPanel);
        
        JPanel queryPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_query = new JTextField(20);
        queryPanel.add(new JLabel("Query:"));
        queryPanel.add(m_query);
        panel.add(queryPanel);
        
        JPanel othersPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_otherArgs = new JTextField(25);
        othersPanel.add(new JLabel("Other args:"));
        othersPanel.add(m_otherArgs);
        panel.add(othersPanel);
        
    }
    
    
    /** {@inheritDoc} */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        
    	// Base pane settings load first. Each key below is then read on its own, and a missing key
    	// is rethrown as NotConfigurableException carrying the same message.
    	super.loadSettingsFrom(settings, specs);
    	
    	// get the action
        try{
        	m_action.setSelectedItem(settings.getString("action"));

        }
        catch(InvalidSettingsException isex){
        	throw new NotConfigurableException(isex.getMessage());
        }
        
        // view label
        try{
        	m_viewLabel.setText(settings.getString("view_label"));
        }
        catch(InvalidSettingsException isex){
        	throw new NotConfigurableException(isex.getMessage());
        }
        
        // flags
        try{
        	// All boxes are cleared first so only flags named in the saved array end up checked; a
        	// saved array of children and force checks those two and leaves nochildren and missing
        	// off.
        	m_flagBoxes.values().forEach(box -> box.setSelected(false));
        	Arrays.stream(settings.getStringArray("flags"))
         			  .forEach(flag -> m_flagBoxes.get(flag).setSelected(true));
        }
        catch(InvalidSettingsException isex){
        	throw new NotConfigurableException(isex.getMessage());
        }
        
        // query
        try{
        	m_query.setText(settings.getString("query"));
        }
        catch(InvalidSettingsException isex){
        	throw new NotConfigurableException(isex.getMessage());
        }
        
        // other args
        try{
        	m_otherArgs.setText(settings.getString("other_args"));
        }
        catch(InvalidSettingsException isex){
        	throw new NotConfigurableException(isex.getMessage());
        }
        
    }

    /** {@inheritDoc} */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        
    	// Base pane settings are written first, then the same keys that loadSettingsFrom reads
    	// back.
    	super.saveSettingsTo(settings);
    	
    	try{
    		
	        // get the action
	        settings.addString("action", m_action.getSelectedItem().toString());
	        
	        // view label
	        settings.addString("view_label", m_viewLabel.getText());
	        
	        // flags
	        List<String> flags = new ArrayList<String>();
	        // Collects the names of checked boxes only, in map order, so checking force and then
	        // children still saves the array children, force.
	        m_flagBoxes.entrySet().stream()
	         			  			.forEach(entryset -> {
	         			  				if (entryset.getValue().isSelected())	flags.add(entryset.getKey()); 
	         			  			});
	        // An empty array is stored when no box is checked, which loadSettingsFrom reads back
	        // as all boxes cleared.
	        settings.addStringArray("flags", flags.toArray(new String[0]));
	        
	        // the query
	        settings.addString("query", m_query.getText());
	        
	        // other args
	        settings.addString("other_args", m_otherArgs.getText());
	        
    	}
    	catch (Exception ex){
    		
    	}
    }
}
