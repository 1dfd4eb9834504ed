/*
 * Builds the Qikprop node's settings dialog on SchrodNodeDialogPane and moves its flags to and
 * from the node settings. The constructor adds the input column chooser, a fast-mode row, the job
 * control tab, the property-extraction and view rows, and a titled group of three mutually
 * exclusive output-structure radio buttons inserted at position 1 of the shared panel.
 * loadSettingsFrom and saveSettingsTo first delegate to the base class. They then read and write
 * the same QikpropNodeModel keys, so base settings and these flags travel together.
 */
package com.draralin.knime.node.qikprop;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class QikpropNodeDialog extends SchrodNodeDialogPane
{
	public JButton m_resetButton = new JButton("Reset to defaults");
    
	/**
	 * These are the three output-structure choices; the ButtonGroup built in the constructor lets
	 * at most one of them be selected.
	 */
	private JRadioButton m_outputInclude;
	private JRadioButton m_outputUpdate;
	private JRadioButton m_outputJustOutput;
	
	/**
	 * Each checkbox below is paired with a label and a leading-aligned panel; only the checkbox
	 * carries saved state.
	 */
	private JCheckBox m_matchInput;
	private JLabel matchInput_label;
	JPanel matchInput_panel;
	
	private JCheckBox m_notMatchInput;	
	private JLabel notMatchInput_label;
	JPanel notMatchInput_panel;
	
	private JCheckBox m_includeInput;	
	private JLabel includeInput_label;
	JPanel includeInput_panel;
	
	private JCheckBox m_replaceColumn;	
	private JLabel replaceColumn_label;
	JPanel replaceColumn_panel;

	private JCheckBox m_notReplaceColumn;	
	private JLabel notReplaceColumn_label;
	JPanel notReplaceColumn_panel;

	private JCheckBox m_includeInputNotReplaceColumn;	
	private JLabel includeInputNotReplaceColumn_label;
	JPanel includeInputNotReplaceColumn_panel;

	private JCheckBox m_fastMode;
	private JLabel fastMode_label;
	JPanel fastMode_panel;
	
	private JCheckBox m_extractProperties;
	private JLabel extractProperties_label;
	JPanel extractProperties_panel;
	
	private JCheckBox m_showViews;
	
	protected QikpropNodeDialog(String tabName) 
	{	 
		// The allowed input and output types are taken from the model's static fields, so the
		// dialog and the model declare the same types.
		super(tabName,QikpropNodeModel.m_allowedInputTypes, QikpropNodeModel.m_allowedOutputTypes);
		
		// Assigns the inherited logger field, so messages are tagged with this dialog's class.
		logger = NodeLogger.getLogger(QikpropNodeDialog.class);
		
		addInputColumn();		
		
		m_outputInclude = new JRadioButton("Input plus Output");
		m_outputUpdate = new JRadioButton("Output replaces Input");
		m_outputJustOutput = new JRadioButton("Output only");

		matchInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		matchInput_label = new JLabel("Match Input");
		
		matchInput_panel.add(matchInput_label);	
		
		m_matchInput = new JCheckBox();
        matchInput_panel.add(m_matchInput);			
		
		notMatchInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		notMatchInput_label = new JLabel("Not Match Input");
		
        notMatchInput_panel.add(notMatchInput_label);
        
        m_notMatchInput = new JCheckBox();
        notMatchInput_panel.add(m_notMatchInput);
                        
        includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeInput_label = new JLabel("Include Input");
                
        includeInput_panel.add(includeInput_label);
        
        m_includeInput = new JCheckBox();
        includeInput_panel.add(m_includeInput);        
        
        replaceColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        replaceColumn_label = new JLabel("Replace Input Column");
                
        replaceColumn_panel.add(replaceColumn_label);
        
        m_replaceColumn = new JCheckBox();
        replaceColumn_panel.add(m_replaceColumn); 
        
        notReplaceColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        notReplaceColumn_label = new JLabel("Not Replace Column");
                
        notReplaceColumn_panel.add(notReplaceColumn_label);
        
        m_notReplaceColumn = new JCheckBox();
        notReplaceColumn_panel.add(m_notReplaceColumn); 

        includeInputNotReplaceColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeInputNotReplaceColumn_label = new JLabel("Include Input And Not Replace Column");
                
        includeInputNotReplaceColumn_panel.add(includeInputNotReplaceColumn_label);
        
        m_includeInputNotReplaceColumn = new JCheckBox();
        includeInputNotReplaceColumn_panel.add(m_includeInputNotReplaceColumn); 
        
        fastMode_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        fastMode_label = new JLabel("Fast mode");
                
        fastMode_panel.add(fastMode_label);	
        
        m_fastMode = new JCheckBox();
        fastMode_panel.add(m_fastMode);
                
		// The fast-mode row goes into the panel before the job control tab is added; the
		// extraction and view rows go in after it.
		this.panel.add( fastMode_panel);
		
		// Adds the job control tab with its host chooser shown as a combo box.
		super.addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
		
		extractProperties_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		extractProperties_label = new JLabel("Extract all QikProp properties");
                
		extractProperties_panel.add(extractProperties_label);
		
		m_extractProperties = new JCheckBox();
		extractProperties_panel.add(m_extractProperties);
                
		this.panel.add(extractProperties_panel);
		
		JPanel view_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel view_label = new JLabel("Show program out and csv views");
		view_panel.add(view_label);
		
		m_showViews = new JCheckBox();
		view_panel.add(m_showViews);
		
		this.panel.add(view_panel);
		
		// Grouping means selecting one radio button clears the other two; none is selected until
		// settings are loaded.
		ButtonGroup outputButtonGroup = new ButtonGroup();
		outputButtonGroup.add(m_outputInclude);
		outputButtonGroup.add(m_outputUpdate);
		outputButtonGroup.add(m_outputJustOutput);

		JPanel outputPanel = new JPanel();
		Border outputBorder = BorderFactory.createTitledBorder(" Output Column Structure ");
		outputPanel.setBorder(outputBorder);
		
		GridBagConstraints c = new GridBagConstraints();
	    GridBagLayout gridbag = new GridBagLayout();
	    
	    outputPanel.setLayout(gridbag);
	    
		c.fill = GridBagConstraints.BOTH;
		c.weightx=1.0;
	    gridbag.setConstraints(m_outputInclude,c);
	    outputPanel.add(m_outputInclude);

	    JLabel dummyLabel = new JLabel("");
		// An empty label spanning REMAINDER ends the row, so the next radio button starts a new
		// one. The constraints object is reused and gridwidth is never reset, so the later buttons
		// also get REMAINDER and each fills its row alone.
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx=1.0;
	    gridbag.setConstraints(dummyLabel,c);
	    outputPanel.add(dummyLabel);
	    
		c.fill = GridBagConstraints.BOTH;
		c.weightx=1.0;
	    gridbag.setConstraints(m_outputUpdate,c);
	    outputPanel.add(m_outputUpdate);

	    dummyLabel = new JLabel("");
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx=1.0;
	    gridbag.setConstraints(dummyLabel,c);
	    outputPanel.add(dummyLabel);	

	    c.fill = GridBagConstraints.BOTH;
		c.weightx=1.0;
	    gridbag.setConstraints(m_outputJustOutput,c);
	    outputPanel.add(m_outputJustOutput);
	    
	    dummyLabel = new JLabel("");
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx=1.0;
	    gridbag.setConstraints(dummyLabel,c);
	    outputPanel.add(dummyLabel);	
    	    	
	    // Index 1 inserts the output group after the panel's first component instead of appending
	    // it after the rows added above.
	    this.panel.add(outputPanel,1);
	    
	    // the match/include/replace panels are built but not shown in the dialog
	}
	
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException 
	{
		try 
		{
			// Base settings are loaded first. Any missing key below makes getBoolean throw
			// InvalidSettingsException, which is rethrown as NotConfigurableException so the
			// dialog is reported as not configurable.
			super.loadSettingsFrom(settings, specs);
			
			m_outputInclude.setSelected(settings.getBoolean(QikpropNodeModel.CFG_OUTPUT_INCLUDE));
			m_outputUpdate.setSelected(settings.getBoolean(QikpropNodeModel.CFG_OUTPUT_UPDATE));
			m_outputJustOutput.setSelected(settings.getBoolean(QikpropNodeModel.CFG_OUTPUT_NOTHING));

			// These six checkboxes are never placed on screen, so their values pass through the
			// dialog unchanged; includeInput and replaceColumn also feed the fallback below.
			m_matchInput.setSelected(settings.getBoolean(QikpropNodeModel.CFG_MATCH_INPUT));
			m_notMatchInput.setSelected(settings.getBoolean(QikpropNodeModel.CFG_NOT_MATCH_INPUT));
			m_includeInput.setSelected(settings.getBoolean(QikpropNodeModel.CFG_INCLUDE_INPUT));
			m_replaceColumn.setSelected(settings.getBoolean(QikpropNodeModel.CFG_REPLACE_COLUMN));
			m_notReplaceColumn.setSelected(settings.getBoolean(QikpropNodeModel.CFG_NOT_REPLACE_COLUMN));
			m_includeInputNotReplaceColumn.setSelected(settings.getBoolean(QikpropNodeModel.CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN));
			m_fastMode.setSelected(settings.getBoolean(QikpropNodeModel.CFG_FAST_MODE));
			m_extractProperties.setSelected(settings.getBoolean(QikpropNodeModel.CFG_EXTRACT_PROPS));
			m_showViews.setSelected(settings.getBoolean(QikpropNodeModel.CFG_SHOW_VIEWS));
			
			// no output structure option selected: derive it from the include/replace flags
			if((m_outputInclude.isSelected() == false) &&
					(m_outputUpdate.isSelected() == false) &&
					(m_outputJustOutput.isSelected() == false))
			{
				// Example: include on and replace on selects "Output replaces Input"; include on
				// and replace off selects "Input plus Output"; include off selects "Output only"
				// whatever the replace flag is.
				if(m_includeInput.isSelected() == true)
				{
					if(m_replaceColumn.isSelected() == true)
						m_outputUpdate.setSelected(true);
					else
						m_outputInclude.setSelected(true);
				}
				else
					m_outputJustOutput.setSelected(true);
			}
		} 
		catch (InvalidSettingsException ex) 
		{
			throw new NotConfigurableException(ex.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		
		// The keys written here must match the keys read in loadSettingsFrom one for one, or
		// getBoolean throws when loading.
		super.saveSettingsTo(settings);
		// Because of the group and the fallback on load, exactly one of these three is written
		// true once settings have been loaded.
		settings.addBoolean(QikpropNodeModel.CFG_OUTPUT_INCLUDE, m_outputInclude.isSelected() );
		settings.addBoolean(QikpropNodeModel.CFG_OUTPUT_UPDATE, m_outputUpdate.isSelected() );
		settings.addBoolean(QikpropNodeModel.CFG_OUTPUT_NOTHING, m_outputJustOutput.isSelected() );
		
		settings.addBoolean(QikpropNodeModel.CFG_MATCH_INPUT, m_matchInput.isSelected() );
		settings.addBoolean(QikpropNodeModel.CFG_NOT_MATCH_INPUT, m_notMatchInput.isSelected() );
		settings.addBoolean(QikpropNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected() );
		settings.addBoolean(QikpropNodeModel.CFG_REPLACE_COLUMN, m_replaceColumn.isSelected() );
		settings.addBoolean(QikpropNodeModel.CFG_NOT_REPLACE_COLUMN, m_notReplaceColumn.isSelected() );
		settings.addBoolean(QikpropNodeModel.CFG_INCLUDE_INPUT_NOT_REPLACE_COLUMN, m_includeInputNotReplaceColumn.isSelected() );
		settings.addBoolean(QikpropNodeModel.CFG_FAST_MODE, m_fastMode.isSelected());
		settings.addBoolean(QikpropNodeModel.CFG_EXTRACT_PROPS, m_extractProperties.isSelected());
		settings.addBoolean(QikpropNodeModel.CFG_SHOW_VIEWS, m_showViews.isSelected());
	}
	
}
