/*
 * Configuration dialog for the conversion node: the constructor builds the pane from the model's
 * allowed input and output type lists, then adds an input-column chooser and an
 * output-column-structure control. The settings passed to each load are kept, and on save they are
 * copied out before the superclass writes its own values, so keys this pane does not edit carry
 * through a load-save round trip.
 */
package com.draralin.knime.node.mae2mol2;

import com.draralin.knime.util.SchrodNodeDialogPane;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the "MAE2Mol2" Node.
 */
public class MAE2Mol2NodeDialog extends SchrodNodeDialogPane {

	/**
	 * New pane for configuring the node dialog.
	 */
	protected MAE2Mol2NodeDialog(String tabName) {
        super(tabName,MAE2Mol2NodeModel.m_allowedInputTypes,MAE2Mol2NodeModel.m_allowedOutputTypes );
        logger = NodeLogger.getLogger(MAE2Mol2NodeDialog.class);
        addInputColumn();
        addOutputColumnStructure();       
    }
    
    
    
    /**
     * Last settings handed to loadSettingsFrom; stays null until the dialog is first loaded, and
     * then a save writes only the superclass values.
     */
    private NodeSettingsRO _settings = null;
    
    
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException
    {    	
    	_settings = settings;

     	super.loadSettingsFrom(settings, specs);
	
    }
    
    
    
    
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
    {
    	
    	//Keep the previously loaded params in the saved settings
    	if( _settings!=null ) {
    		// Runs before super.saveSettingsTo so the values the dialog edits are written after
    		// the copied ones.
    		_settings.copyTo(settings);
    	}
    	
    	super.saveSettingsTo(settings);
    	
    }
    


}
