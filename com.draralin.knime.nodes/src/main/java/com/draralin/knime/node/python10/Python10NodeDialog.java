/*
 * Builds the node's configuration dialog: one "Script" tab with a text area for the script.
 * loadSettingsFrom keeps the incoming settings and fills the text area from
 * Python10NodeModel.CFG_PYTHON_SCRIPT. saveSettingsTo copies the kept keys out and then writes the
 * text area over that key, so other keys carry over only after a load. A resize listener pads the
 * outer panel with empty borders, steered by three flags.
 */
package com.draralin.knime.node.python10;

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

public class Python10NodeDialog extends NodeDialogPane {
	
	
	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;

	
	private NodeDialogPane thisObj = this;
	
	public JButton m_resetButton = new JButton("Reset to defaults");

	
	private JTextArea m_pythonScript;     

	private JLabel pythonScript_label;     
	
	/**
	 * topPanel is the tab's root; panel stacks the form rows vertically in its center, and its
	 * resizes drive the border padding.
	 */
	JPanel topPanel = null;
	JPanel panel = null;

	/**
	 * The listener reads these flags when each resize fires, so the values set at the end of the
	 * constructor govern, not these initial ones.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");
	
	
	protected Python10NodeDialog(String title) {

		 topPanel = new JPanel();
		 panel = new JPanel();
		 
		panel.addComponentListener(new ComponentAdapter() {
			// This listener can control how the panel looks, shrinks/grows, etc...
			public void componentResized(ComponentEvent e) {
				
				Dimension ps       = panel.getPreferredSize();
				Dimension tps      = topPanel.getSize();
				
				// The spare space beyond panel's preferred size is divided by 4 on Windows and 2
				// elsewhere. Example with the initial flag values, non-Windows: preferred 600x420
				// in 800x500 gives xdiff 200 and ydiff 80, so borders are top 40, left 100, bottom
				// 40, right 100. With the flags set in the constructor, every side is 0.
				int xdiff          = tps.width - ps.width;
				int ydiff          = tps.height - ps.height;
				
				int div            = MAEFileUtils.isWindows ? 4 : 2;

				int botBorder      = 0;
				if (hasBorderOnBottom) {
					// botBorder is taken before ydiff is zeroed, so only hasBorderOnBottom decides
					// the bottom side; negative space clamps to 0.
					botBorder = (Math.max(ydiff, 0) / div);
				}
				if (hasNoTopBorder || ydiff < 0) ydiff = 0;

				if (xdiff < 0) xdiff = 0;
				
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
				}
				else {
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
				}
					
			}
	    }); 

		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));  // num pixels: top, left, bottom, right
		topPanel.setLayout(new BorderLayout());
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		topPanel.add("Center", panel);
	    super.addTab("Script", topPanel);
		

		JPanel pythonScript_panel = new JPanel( new BorderLayout() );
     	pythonScript_label = new JLabel("Script");
     	pythonScript_panel.add("North", pythonScript_label);


     	m_pythonScript = new JTextArea("", 5, 15);
     	
     	JScrollPane pythonScript_scrollPane = new JScrollPane(m_pythonScript);

     	
		JPanel pythonScript_textfield_panel = new JPanel(new GridLayout(1, 1));
		pythonScript_textfield_panel.add(pythonScript_scrollPane);
		
		pythonScript_panel.add("Center", pythonScript_textfield_panel);

		panel.add(pythonScript_panel);
		hasBorderOnBottom = false;
		hasNoXBorder = true;
		hasNoTopBorder = true;

		
		pythonScript_scrollPane.setPreferredSize(new Dimension(600, 400)); ;
	
	    
    	m_resetButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
					}
     	});	
       			 
	    JPanel resetButtonPanel = new JPanel( new FlowLayout(FlowLayout.RIGHT));
	    resetButtonPanel.add(m_resetButton);

	    
	}
	
	
	private NodeSettingsRO _settings = null;
	private DataTableSpec [] _specs = null;

	
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
			throws NotConfigurableException {

		
		_settings = settings;
		_specs = specs;
		
		try {
			// A missing script key makes getString throw, and it is rethrown as
			// NotConfigurableException, so the dialog does not open.
			m_pythonScript.setText(settings.getString(Python10NodeModel.CFG_PYTHON_SCRIPT));
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
			}
		
		
		
		 // The tab stays only if some row of panel is visible.
		 boolean shouldShowTab = false;		 
		 Component [] comp_panel = panel.getComponents();
		 for (int i=0; i < comp_panel.length; i++) {
			 if (comp_panel[i].isVisible()) {
				 shouldShowTab = true;
				 break;
			 }
		 }


		 if (shouldShowTab) {
			 // getTab stops a second "Script" tab from being added when settings are loaded again.
			 if (getTab("Script") == null) {
				 super.addTab("Script", topPanel);
			 }
		 }
		 else {
			 super.removeTab("Script");
		 }
		
	}
	
	
	@Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
    {
		// copyTo writes every loaded key first, so the addString below replaces the script value;
		// before any load, only the script key is written.
		if (_settings != null) {
			_settings.copyTo(settings);
		}
		
		
		settings.addString(Python10NodeModel.CFG_PYTHON_SCRIPT, m_pythonScript.getText());
		

    }

}
