/*
 * Builds the settings dialog for the Molecule2MAE node. The shared base pane provides the input
 * and output column choices, and this class adds one check box for generating 2D coordinates. The
 * check box is stored under the key generate_2d. It is saved after the base settings and loaded
 * after them too.
 */
package com.draralin.knime.node.molecule2mae;

import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for Molecule2MAENode.
 */
public class Molecule2MAENodeDialog extends SchrodNodeDialogPane {
    
    private JCheckBox m_generate2d;

    /**
     * Creates dialog component.
     *
     * @param tabName The name of the dialog tab
     */
    protected Molecule2MAENodeDialog(String tabName) {
    	
    	// The model's allowed input and output type lists are passed up so the base pane knows
    	// which column types this node takes and produces.
    	super(tabName, Molecule2MAENodeModel.m_allowedInputTypes, 
    			Molecule2MAENodeModel.m_allowedOutputTypes);
    	
        logger = NodeLogger.getLogger(Molecule2MAENodeDialog.class);
        
        // The column selection component
        addInputColumn();
        addOutputColumnStructure();

        JPanel generate2dPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        m_generate2d = new JCheckBox("Generate 2D coordinates");
        generate2dPanel.add(m_generate2d);
        // The check box goes into the panel inherited from the base pane, after the input and
        // output column components are set up.
        panel.add(generate2dPanel);
    }


	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		
    	try {
    		super.loadSettingsFrom(settings, specs);
    		// getBoolean without a default throws InvalidSettingsException when generate_2d is
    		// absent. This is rethrown as NotConfigurableException with the same message, so KNIME
    		// will not open the dialog with those settings.
    		m_generate2d.setSelected(settings.getBoolean("generate_2d"));
    	} catch (InvalidSettingsException ex) {
    		throw new NotConfigurableException(ex.getMessage());
    	}
	}


	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		
		super.saveSettingsTo(settings);
		// Uses the same key that loadSettingsFrom reads. If the two keys differ, loading fails as
		// described above.
		settings.addBoolean("generate_2d", m_generate2d.isSelected());
	}
}
