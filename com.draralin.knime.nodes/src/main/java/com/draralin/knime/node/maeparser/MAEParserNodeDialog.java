/*
 * Builds the settings dialog for the MAE parser node: an input-column chooser limited to the
 * model's allowed types, two checkboxes and three mutually exclusive radio buttons, all added to
 * the panel inherited from SchrodNodeDialogPane. loadSettingsFrom and saveSettingsTo move each
 * control's state to and from the node settings. They use the same string keys the model reads in
 * loadValidatedSettingsFrom, so a key renamed on one side must be renamed on the other. In both
 * methods the superclass call runs first, so the inherited column selection is handled before
 * these options.
 */
package com.draralin.knime.node.maeparser;

import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class MAEParserNodeDialog extends SchrodNodeDialogPane
{
	   private JCheckBox m_includeInput;
	   private JCheckBox m_shortColumnNames;
	   private JRadioButton m_outputCTOnly;
	   private JRadioButton m_outputCTandAtoms;
	   private JRadioButton m_outputAll;

    protected MAEParserNodeDialog()
    {
        super("MAE Parser");
        // Hands the model's own list of allowed input types to the inherited column setup, so the
        // dialog and the model share one list.
        addInputColumn(MAEParserNodeModel.m_allowedInputTypes);
        
        JPanel includeInputPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	     this.m_includeInput = new JCheckBox("Include input");
	     includeInputPanel.add(m_includeInput);
	     panel.add(includeInputPanel);
	     
        JPanel shortColPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));     
        this.m_shortColumnNames = new JCheckBox("Short Column Names in output");
        shortColPanel.add(m_shortColumnNames);     
        panel.add(shortColPanel);
        
        m_outputCTOnly = new JRadioButton("Output CT properties only");
        m_outputCTandAtoms = new JRadioButton("Output CT and atom properties");
        m_outputAll = new JRadioButton("Output CT, atom and bond properties");
        
        // In a ButtonGroup, selecting one button deselects the others. When loaded settings mark
        // several flags true, the last one set in loadSettingsFrom stays selected.
        ButtonGroup rbg = new ButtonGroup();
        m_outputCTOnly.setMnemonic(KeyEvent.VK_O);
        
        JPanel rButtons = new JPanel(new GridLayout(0, 1));
        rbg.add(m_outputCTOnly);
        rbg.add(m_outputCTandAtoms);
        rbg.add(m_outputAll);
        
        rButtons.add(m_outputCTOnly);
        rButtons.add(m_outputCTandAtoms);
        rButtons.add(m_outputAll);
        panel.add(rButtons);
       
    }
    
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
	        throws NotConfigurableException
	{
    	
	    try
	    {
	        super.loadSettingsFrom(settings, specs);
	        m_includeInput.setSelected(settings.getBoolean("include_input"));
	        m_shortColumnNames.setSelected(settings.getBoolean("short_column_names"));
	        m_outputCTOnly.setSelected(settings.getBoolean("outputCT"));
	        m_outputCTandAtoms.setSelected(settings.getBoolean("outputCTandAtoms"));
	        m_outputAll.setSelected(settings.getBoolean("outputCTAll"));

	      
	    } catch (InvalidSettingsException ex)
	    {
	        // A missing key makes getBoolean throw, and the message is passed on as
	        // NotConfigurableException.
	        throw new NotConfigurableException(ex.getMessage());
	    }
	}
    
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
    {
        super.saveSettingsTo(settings);
        settings.addBoolean("include_input", m_includeInput.isSelected());
        settings.addBoolean("short_column_names", m_shortColumnNames.isSelected());
        settings.addBoolean("outputCT", m_outputCTOnly.isSelected());
        settings.addBoolean("outputCTandAtoms", m_outputCTandAtoms.isSelected());
        settings.addBoolean("outputCTAll", m_outputAll.isSelected());
    }
}
