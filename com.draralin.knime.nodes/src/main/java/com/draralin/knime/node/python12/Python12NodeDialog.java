/*
 * Builds the configuration dialog for the script node: a single "Script" tab holding a scrollable
 * text area whose text is stored under Python12NodeModel.CFG_PYTHON_SCRIPT. The constructor
 * assembles the panels and installs a resize listener that pads topPanel with an empty border.
 * loadSettingsFrom fills the text area and keeps the settings object it was given. saveSettingsTo
 * copies that object back before writing the edited script, so a load must come before a save for
 * the other stored keys to survive.
 */
package com.draralin.knime.node.python12;

import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class Python12NodeDialog extends NodeDialogPane {

	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;
	private NodeDialogPane thisObj = this;
	public JButton m_resetButton = new JButton("Reset to defaults"); 
		
	// parameters on the panel
	
	private JTextArea m_pythonScript;
	
	private JLabel pythonScript_label;

	
	JPanel topPanel = null;
	JPanel panel = null;
	/**
	 * These layout flags are read only by the resize listener, which runs on later resize events.
	 * By then the constructor has set them to false, true, true, so those values are the ones
	 * used.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");
	
	/**
	 * Dialog for the Python script node configuration.
	 */
	protected Python12NodeDialog(String title) {
		super();
		
		topPanel = new JPanel();
		panel = new JPanel();
		
		// layout the panels when they are resized to keep alignment
		panel.addComponentListener(
			new ComponentAdapter() {
			    // Centers panel inside topPanel by turning the spare room into an empty border,
			    // divided by 4 on Windows and 2 elsewhere. Example with the field defaults:
			    // topPanel 800x600, panel preferred 600x400 and div 2 give a border of 100 on
			    // every side. With the flags as the constructor leaves them, every side comes out
			    // 0. Negative differences, where the panel wants more room than it has, are
			    // clamped to 0.
			    public void componentResized(ComponentEvent e) {
			    	
			        Dimension ps = panel.getPreferredSize();
			        Dimension tps = topPanel.getSize();
			        
			        int xdiff = tps.width - ps.width;
			        int ydiff = tps.height - ps.height;
			        int div = MAEFileUtils.isWindows ? 4 : 2;
			        int botBorder = 0;
			        if (hasBorderOnBottom) {
			        	botBorder = Math.max(ydiff, 0)/div;
			        }
			       
			        if ((hasNoTopBorder == true) || (ydiff < 0)) {
			        	ydiff = 0;
			        }
			        	
			        if (xdiff < 0) {
			        	xdiff = 0;
			        }
			        	
			        if (hasNoXBorder == true)
			        	topPanel.setBorder(new EmptyBorder(ydiff/div,0,botBorder,0));
			        else
			        	topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder, xdiff/div));
			    }
			});
		
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		topPanel.add(BorderLayout.CENTER, panel);
		
		// The tab is added once here; loadSettingsFrom may remove it and add back the same
		// topPanel.
		super.addTab("Script", topPanel);

		
		// Script to be passed to the interpreter
		JPanel pythonScript_panel = new JPanel(new BorderLayout());
		pythonScript_label = new JLabel("Script"); 
		pythonScript_panel.add(BorderLayout.NORTH, pythonScript_label);
		
		m_pythonScript = new JTextArea("", 5, 15);
		JScrollPane pythonScript_scrollPane = new JScrollPane(m_pythonScript);
		JPanel pythonScript_textfield_panel = new JPanel(new GridLayout(1,1));

		pythonScript_textfield_panel.add(pythonScript_scrollPane);
		pythonScript_panel.add(BorderLayout.CENTER, pythonScript_textfield_panel);
		panel.add(pythonScript_panel);
		
		hasBorderOnBottom = false;
		hasNoXBorder = true;
		hasNoTopBorder = true;
		
		// give the scroller a fixed preferred size
		pythonScript_scrollPane.setPreferredSize(new Dimension(600, 400));
		
		
		
		// create reset button
		m_resetButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
			}
		});
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
		
	}
	
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;
	
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
	throws NotConfigurableException {
	
		_settings = settings;
		_specs = specs;
		
		try {
			// A missing script key raises InvalidSettingsException, which is rethrown as
			// NotConfigurableException so the framework does not open the dialog.
			m_pythonScript.setText((settings.getString(Python12NodeModel.CFG_PYTHON_SCRIPT)));

			
		} catch (InvalidSettingsException e) {
			throw new NotConfigurableException(e.getMessage());
		}
		
		Component[] comp_panel = panel.getComponents();
		// show the tab only if at least one of its components is visible
		boolean shouldShowTab = false;
		for (int i=0; i<comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		
		if (shouldShowTab) {
			// The tab is re-added only when absent, so it is never added twice. With the one
			// script panel visible, as the constructor leaves it, this branch keeps the tab.
			if (getTab("Script") == null) {
				super.addTab("Script", topPanel);
			}
		}
		else {
			super.removeTab("Script");
		}

	}

	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// Copying every loaded key first keeps entries this dialog does not edit, and the script
		// key is then overwritten with the text area's content. If loadSettingsFrom never ran,
		// only the script key is written.
		if (_settings != null)
			_settings.copyTo(settings);

		settings.addString(Python12NodeModel.CFG_PYTHON_SCRIPT, m_pythonScript.getText()); 

	}
}
