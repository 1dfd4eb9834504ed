/*
 * Builds the settings dialog for the trajectory frame-extraction node. It has an input column
 * chooser, the shared output column structure panel, an ASL text field and a frames-range text
 * field. Two structure options are switched off, and choosing "CMS" as the output type greys out
 * the ASL field. Both text fields are loaded and saved under the model's CFG_ASL and
 * CFG_FRAMES_RANGE keys, so the model reads exactly what this dialog writes.
 */
package com.draralin.knime.node.trajectoryextractframes;

import com.draralin.knime.util.SComboBox;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class TrajectoryExtractFramesNodeDialog extends SchrodNodeDialogPane {
	
	private JTextField m_asl;
	private JTextField m_framesRange;
	
	public static int INPORT = 0;
	
	@SuppressWarnings("unchecked")
	protected TrajectoryExtractFramesNodeDialog(String tabName) {
		super(tabName,
	    		TrajectoryExtractFramesNodeModel.m_allowedInputTypes,
	            TrajectoryExtractFramesNodeModel.m_allowedOutputTypes);
				logger = NodeLogger.getLogger(TrajectoryExtractFramesNodeDialog.class);

		addInputColumn("Column containing input:");
		addOutputColumnStructure();
		
		// These two structures cannot be chosen because each output row is one extracted frame
		// file rather than one row per input row; the model's default structure is "Output only".
		components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Input plus Output", false);
		components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Output replaces Input", false);
		
		JPanel aslPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel aslLabel = new JLabel("ASL:");
		m_asl = new JTextField(15);
		aslPanel.add(aslLabel);
		aslPanel.add(m_asl);
		panel.add(aslPanel);
		
		JPanel framesPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel framesLabel = new JLabel("Frames to extract:");
		m_framesRange = new JTextField(15);
		JLabel formatLabel = new JLabel("(format START:END:STEP)");
		framesPanel.add(framesLabel);
		framesPanel.add(m_framesRange);
		framesPanel.add(formatLabel);
		panel.add(framesPanel);
		
		SComboBox outputTypeCB = components.m_outputColumnPanel.m_outputType_ComboBox;
		// The CMS path in the model runs the frame2cms script with no ASL option, so the field is
		// disabled whenever "CMS" is selected and enabled for the other types.
		outputTypeCB.addActionListener(al -> {
			boolean enable = !outputTypeCB.getSelectedItem().equals("CMS");
			aslLabel.setEnabled(enable);
			m_asl.setEnabled(enable);
		});
	}
	
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
      	// getString throws InvalidSettingsException when a key is absent; it is rethrown as
      	// NotConfigurableException, so the dialog refuses to open instead of showing partial
      	// values.
      	try {
      		super.loadSettingsFrom(settings, specs);
      		m_asl.setText(settings.getString(TrajectoryExtractFramesNodeModel.CFG_ASL));
      		m_framesRange.setText(settings.getString(TrajectoryExtractFramesNodeModel.CFG_FRAMES_RANGE));
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        } 
	        
	}
	
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException	{
		super.saveSettingsTo(settings);
    	settings.addString(TrajectoryExtractFramesNodeModel.CFG_ASL, m_asl.getText());
    	// Outer whitespace is trimmed first, so " 0:10:2 " is saved as "0:10:2", but an inner
    	// space as in "0: 10" is rejected before the value reaches the model's -s option.
    	String framesRange = m_framesRange.getText().trim();
    	if (framesRange.contains(" ")) {
    		throw new InvalidSettingsException("Frames to extract should not contain spaces");
    	}
    	settings.addString(TrajectoryExtractFramesNodeModel.CFG_FRAMES_RANGE, framesRange);
		
	}
}
