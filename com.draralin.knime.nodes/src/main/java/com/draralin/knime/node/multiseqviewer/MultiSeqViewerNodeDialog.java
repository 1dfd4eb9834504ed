/*
 * Builds a one-tab KNIME settings dialog with an input-column chooser, an output-column structure
 * panel, a per-row toggle and a multi-line command text area. loadSettingsFrom fills the chooser
 * from the first input spec, keeping only columns of the model's allowed input types, then
 * restores the saved values and sizes the text area. saveSettingsTo writes the widget state back
 * under the same keys. A selection listener on the chooser forces the toggle on and locks it for a
 * column named Pdb. m_skip_settings carries that override into loadSettingsFrom so the saved
 * toggle value does not undo it.
 */
package com.draralin.knime.node.multiseqviewer;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * Node dialog of the "MultiSeqViewer" node: input column, output column structure,
 * the "for each row" toggle and the command line(s).
 */
public class MultiSeqViewerNodeDialog extends NodeDialogPane {
	private JComboBox m_inputColumn_ComboBox;
	private OutputColumnStructPanel m_outputColumnPanel;
	private JCheckBox m_forEachRow;
	private JTextArea m_cmdLine;
	/**
	 * Set true by the column listener only when it has to switch the toggle on for a Pdb column;
	 * loadSettingsFrom reads it to skip restoring the saved toggle, then clears it.
	 */
	private boolean m_skip_settings = false;
	
	public static NodeLogger logger = NodeLogger.getLogger(MultiSeqViewerNodeModel.class);
	
	/**
	 * Kept as a field so loadSettingsFrom can add the same panel back as the tab after it has been
	 * removed.
	 */
	JPanel topPanel = null;
	JPanel panel = null;
	private String tabName;

	/**
	 * Builds the dialog components in a tab named after the node.
	 */
	protected MultiSeqViewerNodeDialog(String nodeName) {
		
		tabName = nodeName;
		topPanel = new JPanel();
		panel = new JPanel();
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center",panel);
		super.addTab(tabName, topPanel);

		JLabel inputColumn_label = new JLabel("Column containing input :");
		m_inputColumn_ComboBox = new JComboBox();
		m_inputColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		JPanel input_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		input_Panel.add(inputColumn_label);
		input_Panel.add(m_inputColumn_ComboBox);
		
		panel.add(input_Panel);
		
		// The two structures that keep the input column are marked disabled, so only the panel's
		// other structures remain on offer for this node.
		m_outputColumnPanel = new OutputColumnStructPanel(MultiSeqViewerNodeModel.m_allowedOutputTypes);
		m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Input plus Output", false);
		m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable("Output replaces Input", false);
		
		panel.add(m_outputColumnPanel);

		m_forEachRow = new JCheckBox("Run command for each input row");
		
		JPanel forEachRow_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		forEachRow_panel.add(m_forEachRow);
		panel.add(forEachRow_panel);

		JPanel cmdLine_panel = new JPanel(new BorderLayout());
		JLabel cmdLine_label = new JLabel("Command line(s):");
		cmdLine_panel.add("North", cmdLine_label);
		m_cmdLine = new JTextArea("", 5, 15);
		
		// Every edit of the command text is recorded here; Ctrl+Z and Ctrl+Y run actions that undo
		// or redo only when the manager allows it.
		final UndoManager m_cmdLine_undo = new UndoManager();
		Document m_cmdLine_doc = m_cmdLine.getDocument();
		m_cmdLine_doc.addUndoableEditListener(new UndoableEditListener() {
			public void undoableEditHappened(UndoableEditEvent evt) {
				m_cmdLine_undo.addEdit(evt.getEdit());
			}
		});
		m_cmdLine.getActionMap().put("Undo",
			new AbstractAction("Undo") {
				public void actionPerformed(ActionEvent evt) {
					try {
						if (m_cmdLine_undo.canUndo()) {
							m_cmdLine_undo.undo();
						}
					} catch (CannotUndoException e) { }
				}
			});

		m_cmdLine.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
		m_cmdLine.getActionMap().put("Redo",
			new AbstractAction("Redo") {
				public void actionPerformed(ActionEvent evt) {
					try {
						if (m_cmdLine_undo.canRedo()) {
							m_cmdLine_undo.redo();
						}
					} catch (CannotRedoException e) { }
				}
			});

		m_cmdLine.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
		JScrollPane cmdLine_scrollPane = new JScrollPane(m_cmdLine);
		JPanel cmdLine_textfield_panel = new JPanel(new GridLayout(1, 1));
		cmdLine_textfield_panel.add(cmdLine_scrollPane);
		cmdLine_panel.add("Center", cmdLine_textfield_panel);
		
		panel.add(cmdLine_panel);

		// Replaces the 5 rows and 15 columns given to the constructor; the key listener and
		// loadSettingsFrom later reset the row count.
		m_cmdLine.setColumns(40);
        m_cmdLine.setRows(10);
        
		m_cmdLine.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
		          String text = m_cmdLine.getText();
		          // indexOf searches from pl+1, and cnt is also incremented on the final failed
		          // search, so cnt is the newline count plus one. For example, 4 newlines give cnt
		          // 5 and 5 rows, 12 newlines are capped at 10 rows, and text with no newline gets
		          // the minimum of 3 rows.
		          int pl = -1, cnt = 0;
		          do {
		        	  pl = text.indexOf(MAEFileUtils.newline, pl+1);
		        	  cnt++;
		          } while (pl >= 0);

		          int numRows = 3;
		          if (cnt > 10) numRows = 10;
		          else if (cnt > numRows) numRows = cnt;
		          m_cmdLine.setRows(numRows);
		          // Relays out and repaints the enclosing panel so the new row count changes the
		          // visible height.
		          getPanel().invalidate();
		          getPanel().revalidate();
		          getPanel().validate();
		          getPanel().repaint();       			
			}
		});		
		
		// Also runs when loadSettingsFrom fills and selects the chooser. An item that is not a
		// DataColumnSpec is named by toString, and no selection gives an empty name.
		m_inputColumn_ComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				Object input_colname_obj = m_inputColumn_ComboBox.getSelectedItem();
				
				String input_colname = "";
				if (input_colname_obj != null ) {
					if (input_colname_obj instanceof DataColumnSpec) {
						input_colname = ((DataColumnSpec)input_colname_obj).getName();
					} else {
						input_colname = input_colname_obj.toString();
					}
				}
				
				// Exact, case-sensitive name match. The flag is set only when the toggle is
				// actually switched on here. Any other column re-enables the toggle but leaves its
				// checked state unchanged.
				if (input_colname.equals("Pdb")) {
					if (!m_forEachRow.isSelected()) {
						m_forEachRow.setSelected(true);
						logger.warn("Setting the 'Run for each row' toggle ON, as the input type is Pdb");
						m_skip_settings = true;
					}
					m_forEachRow.setEnabled(false);
				}
				else 
					m_forEachRow.setEnabled(true);
			}
		});
}

	// loads the settings; selects the last compatible column if the saved one is not available
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		// Any InvalidSettingsException in this block, including one from a missing key below,
		// becomes a NotConfigurableException. In that case the tab visibility check after the
		// block is not reached.
		try {

			// Used when no column name was saved; no real column will match it, so the fallback to
			// the last compatible column applies.
			final String DEFAULT_COLUMN_NAME = "** Unknown column **";
			String selectedColumnName = DEFAULT_COLUMN_NAME;
			try {
				selectedColumnName = settings.getString(MultiSeqViewerNodeModel.CFG_COLUMN_NAME);
			} catch (Exception ex) {
				// no default setting defined
			}

			m_inputColumn_ComboBox.removeAllItems();
			DataColumnSpec selectMe = null;
			// Only the first input port is used; with no ports, or a null spec, the chooser stays
			// empty.
			DataTableSpec spec  = specs.length > 0 ? specs[0] : null;
		
			Class[] filterClasses = new Class[MultiSeqViewerNodeModel.m_allowedInputTypes.length];
			NodeUtils.convertStringToValueClassArray(MultiSeqViewerNodeModel.m_allowedInputTypes, filterClasses);
			for (int c = 0; spec != null && c < spec.getNumColumns(); c++) {
				DataColumnSpec current = spec.getColumnSpec(c);
				DataType type = current.getType();

				// A column is added once, at the first allowed class it matches. For StringValue
				// the column type's preferred value class must be exactly StringValue, which
				// leaves out types that are only compatible with it. Other classes are checked
				// with isCompatible.
				for (Class<? extends DataValue> cl : filterClasses) {
					boolean isCompatibleCol = false;
					if (cl.equals(StringValue.class)) {
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						}
					} 
					else {
						if (type.isCompatible(cl)) {
							isCompatibleCol = true;
						}
					}
					if (isCompatibleCol) {
						m_inputColumn_ComboBox.addItem(current);
						if (current.getName().equals(selectedColumnName)) {
							selectMe = current;
						}
						break;
					}
				}
			}

			// Only the final selection below decides whether the Pdb rule overrides the saved toggle.
			m_skip_settings = false;
			// With the toggle cleared first, selecting a Pdb column below always switches the
			// toggle on and so always sets the flag.
			m_forEachRow.setSelected(false);
			if (selectMe != null)
				m_inputColumn_ComboBox.setSelectedItem(selectMe);
			else {
				// If no saved name matches, the last compatible column is chosen, and its name
				// replaces the saved one.
				int size = m_inputColumn_ComboBox.getItemCount();
				if (size > 0) {
					m_inputColumn_ComboBox.setSelectedIndex(size-1);
					selectedColumnName = ((DataColumnSpec) m_inputColumn_ComboBox.getItemAt(size-1)).getName();  
				}			
			}
			
	        // These keys are read without defaults. If one is missing, an InvalidSettingsException
	        // is thrown and surfaces as NotConfigurableException.
	        m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem(settings.getString("output_column_struct"));

		     String output_type = settings.getString("output_type");
		        m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(output_type);
		        
                // check the boolean value
                boolean use_name = settings.getBoolean("use_output_column_name");
                m_outputColumnPanel.m_useOutput_ColumnName.setSelected(use_name);

                m_outputColumnPanel.m_output_ColumnName.setText(settings.getString("output_column_name"));
                m_outputColumnPanel.m_output_ColumnName.setEnabled(use_name);
                // When a custom name is off, the field shows the output type's default column name
                // instead of the saved text.
                if (!use_name) {
                	m_outputColumnPanel.m_output_ColumnName.setText(TypeObject.get(output_type).getDefaultColumnName());
                }
                
                if (!m_skip_settings)
                	m_forEachRow.setSelected(settings.getBoolean(MultiSeqViewerNodeModel.CFG_FOR_EACH_ROW));
                // Cleared after use so a later load does not inherit a stale override.
                m_skip_settings = false;
                
		        m_cmdLine.setText(settings.getString(MultiSeqViewerNodeModel.CFG_CMD_LINE));

		          // Same row sizing as the key listener in the constructor: newline count plus
		          // one, kept between 3 and 10 rows.
		          String text = m_cmdLine.getText();
		          int pl = -1, cnt = 0;
		          do {
		        	  pl = text.indexOf(MAEFileUtils.newline, pl+1);
		        	  cnt++;
		          } while (pl >= 0);

		          int numRows = 3;
		          if (cnt > 10) numRows = 10;
		          else if (cnt > numRows) numRows = cnt;
		          m_cmdLine.setRows(numRows);
		          getPanel().invalidate();
		          getPanel().revalidate();
		          getPanel().validate();
		          getPanel().repaint();       			
			}
		
		catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
		
		// The tab is shown only while at least one component in the panel is visible. It is added
		// back under the same name if an earlier load removed it.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		
		if (shouldShowTab) {
			if (super.getTab(tabName) == null) {
				super.addTab(tabName, topPanel);
			}
		}
		else {
			super.removeTab(tabName);
		}

	}

	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		try{
			// If nothing is selected, the null item makes toString throw inside the try, so the
			// column key is left out of the settings.
			Object columnNameObject = null;
			columnNameObject = m_inputColumn_ComboBox.getSelectedItem();
			if(columnNameObject instanceof DataColumnSpec){
				settings.addString(MultiSeqViewerNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec) columnNameObject).getName());
			}
			else{
				settings.addString(MultiSeqViewerNodeModel.CFG_COLUMN_NAME, columnNameObject.toString());
			}
		
		}
		catch (Exception ex) {
			// no column selected: the column name is not saved
		}
		
        // Written under the same keys that loadSettingsFrom reads, so a save followed by a load
        // restores these widgets.
        settings.addString("output_column_struct", m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().toString());
        settings.addString("output_type", m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString());
        settings.addBoolean("use_output_column_name", m_outputColumnPanel.m_useOutput_ColumnName.isSelected());
        settings.addString("output_column_name", m_outputColumnPanel.m_output_ColumnName.getText());
        
        settings.addBoolean(MultiSeqViewerNodeModel.CFG_FOR_EACH_ROW,
                            m_forEachRow.isSelected());
        settings.addString(MultiSeqViewerNodeModel.CFG_CMD_LINE, m_cmdLine.getText());

	}
}
