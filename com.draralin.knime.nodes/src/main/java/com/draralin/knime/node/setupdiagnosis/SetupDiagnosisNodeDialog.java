/*
 * Builds a KNIME node dialog with one tab that holds only an informational label, because the node
 * has nothing to configure. A resize listener on the inner panel pads the outer panel's border to
 * center the content. loadSettingsFrom keeps the incoming settings and shows or removes the tab
 * depending on whether any inner component is visible. saveSettingsTo writes those kept settings
 * back unchanged.
 */
package com.draralin.knime.node.setupdiagnosis;

import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class SetupDiagnosisNodeDialog extends NodeDialogPane {	

	
	private NodeDialogPane thisObj = this;
	public JButton m_resetButton = new JButton("Reset to defaults");
	private JLabel message;
	JPanel message_panel;
	JPanel topPanel=null;
	JPanel panel=null;
	/**
	 * Flags read by the resize listener: bottom padding on/off, no horizontal padding, no top
	 * padding.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");
	
    /**
     * New dialog pane for configuring the node. The dialog created here
     * will show up when double clicking on a node in KNIME Workbench.
     */
    protected SetupDiagnosisNodeDialog(String title) {
    	
		topPanel = new JPanel();
		panel = new JPanel();
		//when the inner panel is resized, pad the top panel's border to center the inner panel
		panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				// Free space on each axis, e.g. outer 400x300 with preferred 200x100 gives xdiff
				// 200 and ydiff 200.
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				// On Windows only a quarter of the free space becomes each inset (200/4 = 50),
				// elsewhere half (200/2 = 100).
				int div = MAEFileUtils.isWindows? 4:2;
				int botBorder = 0;
				if(hasBorderOnBottom) {
					// Bottom inset is computed before ydiff is zeroed, so hasNoTopBorder removes
					// only the top inset.
					botBorder = Math.max(ydiff, 0)/div;
				}
				
				// Negative differences are clamped to zero so the insets never go negative when
				// the content is larger than the outer panel.
				if(hasNoTopBorder || ydiff < 0) {
					ydiff = 0;
				}
				if(xdiff < 0) {
					xdiff = 0;
				}
				if(hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff/div, 0, botBorder, 0));
				}
				else
					topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder, xdiff/div));
			
			}
		});		
		// No padding until the first resize event sets it.
		topPanel.setBorder(new EmptyBorder( 0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center", panel);
		
		super.addTab("SetupDiagnosis", topPanel);
		
    	message_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    	message = new JLabel("<html>There is nothing to configure for this node.<br>"+
    			"Please 'Execute' this node and see the setup diagnosis results in:<br>"+
    			" View: Setup Diagnosis result</html>");
    	message_panel.add(message);
    	
    	panel.add(message_panel);
    	
    }    

    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {

    	_settings = settings;
    	_specs = specs;
    	
    	// The tab stays only if at least one child of the inner panel is visible.
    	Component[] comp_panel = panel.getComponents();
    	boolean shouldShowTab = false;
    	for(int i = 0; i < comp_panel.length; i++) {
    		if(comp_panel[i].isVisible()) {
    			shouldShowTab = true;
    			break;
    		}
    	}
    	
    	if(shouldShowTab) {
    		// Guards against adding a second tab with the same title.
    		if(getTab("SetupDiagnosis") == null)
    			super.addTab("SetupDiagnosis", topPanel);
    	}
    	else
    		super.removeTab("SetupDiagnosis");
	}

	/**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
    	throws InvalidSettingsException {
    	
    	// If loadSettingsFrom never ran, nothing is written.
    	if(_settings != null) {
    		_settings.copyTo(settings);
    	}
    }
}
