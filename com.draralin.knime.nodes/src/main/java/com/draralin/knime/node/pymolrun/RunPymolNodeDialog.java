/*
 * Builds the settings dialog for the PyMOL node. On top of the base pane's input column chooser,
 * it adds a PyMOL executable chooser, a checkbox that unlocks an editable pre-processing script,
 * and a main command script, with Ctrl+Z/Ctrl+Y undo on both text areas. Ticking the checkbox
 * fills the pre-processing area with the model's default commands for the selected column's type.
 * loadSettingsFrom drives that listener with doClick before restoring saved text. saveSettingsTo
 * writes the same keys that the model's loadValidatedSettingsFrom reads.
 */
package com.draralin.knime.node.pymolrun;

import com.draralin.knime.components.SFileChooser;
import com.draralin.knime.util.SchrodNodeDialogPane;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class RunPymolNodeDialog extends SchrodNodeDialogPane {

	private SFileChooser m_pymolExecChooser;
	private JTextArea m_cmdScript;
	private JCheckBox m_enablePreCmdScript;
	private JTextArea m_preCmdScript;
	/**
	 * Initial row and column count for both script areas; the scroll panes let longer scripts grow
	 * past this size.
	 */
	static final int NUM_VISIBLE_ROWS		= 4;
	static final int NUM_VISIBLE_COLUMNS	= 40;
	
	protected RunPymolNodeDialog(String tabName) {
		// Hands the model's list of accepted input type names to the base pane, so the dialog and
		// the model's validateSpecs share one list.
		super(tabName, RunPymolNodeModel.m_allowedInputTypes, null); 

		addInputColumn("Column containing input:");

		// Stores its value under CFG_PYMOL_PATH, the key the model reads in
		// loadValidatedSettingsFrom, where a directory is expanded to the executable inside it.
		m_pymolExecChooser = new SFileChooser(panel, RunPymolNodeModel.CFG_PYMOL_PATH);
		m_pymolExecChooser.setLabel("PyMOL executable: ");
		m_pymolExecChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		m_pymolExecChooser.setHistoryId(RunPymolNodeDialog.class.getName());
		panel.add(m_pymolExecChooser);
		
		JPanel enablePreCmdPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_enablePreCmdScript = new JCheckBox("Pre-processing Command Script:");
		enablePreCmdPanel.add(m_enablePreCmdScript);
		panel.add(enablePreCmdPanel);
		
		JPanel preCmdPanel = new JPanel(new BorderLayout());

		m_preCmdScript = new JTextArea("", NUM_VISIBLE_ROWS, NUM_VISIBLE_COLUMNS);
		// The checkbox listener disables this area when unticked, and gray text marks it as
		// inactive while the saved text stays visible.
		m_preCmdScript.setDisabledTextColor(Color.GRAY);
		JScrollPane preCmdScrollPane = new JScrollPane(m_preCmdScript);
		preCmdPanel.add(BorderLayout.CENTER, preCmdScrollPane);
		panel.add(preCmdPanel);
		
	    // Each text area owns its own UndoManager, captured by the listener and both actions
	    // below. Text replaced through setText, as in loadSettingsFrom, is recorded too and can be
	    // undone.
	    final UndoManager m_preCmdUndo = new UndoManager();
	    Document m_preCmdDoc = m_preCmdScript.getDocument();
	    m_preCmdDoc.addUndoableEditListener(new UndoableEditListener() {
	    	public void undoableEditHappened(UndoableEditEvent evt) {
	    		m_preCmdUndo.addEdit(evt.getEdit());
	    	}
	    });
	    // The canUndo check means Ctrl+Z with an empty history does nothing instead of throwing.
	    m_preCmdScript.getActionMap().put("Undo",new AbstractAction("Undo") {
	    	public void actionPerformed(ActionEvent evt) {
    			try {
    				if (m_preCmdUndo.canUndo()) {
    					m_preCmdUndo.undo();
    				}
    			} catch (CannotUndoException e) {
    			}
	    	}
	    });
	    m_preCmdScript.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
	    m_preCmdScript.getActionMap().put("Redo", new AbstractAction("Redo") {
	    	public void actionPerformed(ActionEvent evt) {
    			try {
    				if (m_preCmdUndo.canRedo()) {
    					m_preCmdUndo.redo();
    				}
    			} catch (CannotRedoException e) {
    			}
        	}
	    });
	    m_preCmdScript.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
	    
		m_preCmdScript.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				getPanel().invalidate();
				getPanel().revalidate();
				getPanel().validate();
				getPanel().repaint();
			}
		});

		// Ticking the box overwrites any text in the pre-processing area with the default built
		// for the selected column, then enables the area on a white background. Unticking keeps
		// the text but disables it and restores the panel's background. If no column is selected,
		// ticking only enables the area and leaves its text unchanged.
		m_enablePreCmdScript.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				boolean status = m_enablePreCmdScript.isSelected();
				Color bgColor = panel.getBackground();
				if (status) {
					Object inputCol = components.m_inputColumn.getSelectedItem();
					if (inputCol != null && inputCol instanceof DataColumnSpec) {
						DataType inType = ((DataColumnSpec) inputCol).getType();
						// Passing true always yields the multi-structure form, e.g. for an Sdf
						// column: "load %input_1%, st", "split_states st", "delete st", one per
						// line.
						String preCmds = RunPymolNodeModel.preparePreCmdScript(
								TypeObject.get(inType).getTypeEnum(), true);
						m_preCmdScript.setText(preCmds);
					}
					bgColor = Color.WHITE;
				}
				m_preCmdScript.setBackground(bgColor);				
				m_preCmdScript.setEnabled(status);
			}
		});

		JPanel cmdScript_panel = new JPanel(new BorderLayout());

		JLabel cmdScript_label = new JLabel("Command Script:"); 
		cmdScript_panel.add(BorderLayout.NORTH, cmdScript_label);

		// The main script is always editable and is written to the .pml file whether or not the
		// pre-processing box is ticked.
		m_cmdScript = new JTextArea( "", RunPymolNodeDialog.NUM_VISIBLE_ROWS, RunPymolNodeDialog.NUM_VISIBLE_COLUMNS);
	    final UndoManager m_cmdScript_undo = new UndoManager();
	    Document m_cmdScript_doc = m_cmdScript.getDocument();
	    m_cmdScript_doc.addUndoableEditListener(new UndoableEditListener() {
	    	public void undoableEditHappened(UndoableEditEvent evt) {
	    		m_cmdScript_undo.addEdit(evt.getEdit());
	    	}
	    });
	    m_cmdScript.getActionMap().put("Undo",new AbstractAction("Undo") {
	    	public void actionPerformed(ActionEvent evt) {
    			try {
    				if (m_cmdScript_undo.canUndo()) {
    					m_cmdScript_undo.undo();
    				}
    			} catch (CannotUndoException e) {
    			}
	    	}
	    });
	    m_cmdScript.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
	    m_cmdScript.getActionMap().put("Redo", new AbstractAction("Redo") {
	    	public void actionPerformed(ActionEvent evt) {
    			try {
    				if (m_cmdScript_undo.canRedo()) {
    					m_cmdScript_undo.redo();
    				}
    			} catch (CannotRedoException e) {
    			}
	    	}
	    });
	    m_cmdScript.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
		JScrollPane cmdScript_scrollPane = new JScrollPane(m_cmdScript);

		// A 1x1 grid makes the scroll pane fill the whole center of the border layout.
		JPanel cmdScript_textfield_panel= new JPanel(new GridLayout(1, 1));
		cmdScript_textfield_panel.add(cmdScript_scrollPane);

		cmdScript_panel.add(BorderLayout.CENTER, cmdScript_textfield_panel);
		panel.add(cmdScript_panel);
		
		m_cmdScript.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				getPanel().invalidate();
				getPanel().revalidate();
				getPanel().validate();
				getPanel().repaint();
			}
		});
	}

	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		try {
	   	    // Loaded before the checkbox clicks below, whose listener reads the selection in
	   	    // components.m_inputColumn.
	   	    super.loadSettingsFrom(settings, specs);
	   	    
			m_pymolExecChooser.loadSettingsFrom(settings, specs);

			boolean selectState = settings.getBoolean(RunPymolNodeModel.CFG_ENABLE_PRE_CMD_SCRIPT);
		    // Every branch fires the checkbox listener at least once, so the area's enabled state
		    // and background always match the saved flag. Example: saved true, box unticked, so
		    // one click ticks it, fills in the default text and enables the area.
		    if(selectState == m_enablePreCmdScript.isSelected()) {
		    	// if the default state is the same as the selectd state of the
		    	// node setting, simple click twice to toggle the status then
		    	// back to where it was
		    	m_enablePreCmdScript.doClick();
		    	m_enablePreCmdScript.doClick();
			} else {
				m_enablePreCmdScript.doClick(); 
			}

	   	    // This must come after the clicks, because ticking the box replaces the text with the
	   	    // default. Setting it here puts the user's saved script back.
	   	    m_preCmdScript.setText(settings.getString(RunPymolNodeModel.CFG_PRE_CMD_SCRIPT));
			getPanel().invalidate();
			getPanel().revalidate();
			getPanel().validate();
			getPanel().repaint();
	   	    m_cmdScript.setText(settings.getString(RunPymolNodeModel.CFG_CMD_SCRIPT));
			getPanel().invalidate();
			getPanel().revalidate();
			getPanel().validate();
			getPanel().repaint();
		} catch (InvalidSettingsException ex) {
			// getBoolean and getString here take no default, so a settings object missing any of
			// these keys ends up here and the dialog cannot be opened.
			throw new NotConfigurableException(ex.getMessage());
		}
	}

	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        super.saveSettingsTo(settings);
		try {
			// An InvalidSettingsException from the chooser is caught here, so the three script
			// keys below are still written.
			m_pymolExecChooser.saveSettingsTo(settings);
		} catch (InvalidSettingsException ex) {
		}

        settings.addBoolean(RunPymolNodeModel.CFG_ENABLE_PRE_CMD_SCRIPT, m_enablePreCmdScript.isSelected());
        // Saved even when the box is unticked; the model uses this text only when the enable flag
        // is true.
        settings.addString(RunPymolNodeModel.CFG_PRE_CMD_SCRIPT, m_preCmdScript.getText());
        settings.addString(RunPymolNodeModel.CFG_CMD_SCRIPT, m_cmdScript.getText());
	}
}
