/*
 * Builds the settings dialog for a node that writes hypothesis cells to a directory. One combo box
 * lists the input columns whose type is compatible with HypothesisValue. A second, editable combo
 * box holds the destination directory, with a Browse button and a remembered history.
 * loadSettingsFrom fills both boxes from the stored settings and the first input spec.
 * saveSettingsTo first copies the settings last loaded, then overwrites "column_name" and
 * HypothesisWriterNodeModel.CFG_DEST_DIRECTORY. The history key
 * "hypothesiswriter_destDirectory_file" is shared by the history reader, the browse handler and
 * the combo's action listener, so any path recorded by them is listed the next time the dialog
 * loads.
 */
package com.draralin.knime.node.hypothesiswriter;

import com.draralin.knime.type.hypothesis.HypothesisValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;
import org.knime.core.node.util.StringHistory;

public class HypothesisWriterNodeDialog extends NodeDialogPane {

	private final static int HORIZ_SPACE = 10;
	private final static int PANEL_WIDTH = 500;
	/**
	 * Anonymous listeners use this reference to reach getPanel(), whose parent becomes the owner
	 * of the file chooser window.
	 */
	private NodeDialogPane thisObj = this;
	public JButton m_resetButton = new JButton("Reset to defaults");

	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox; // This will hold column specs

	private JComboBox m_destDirectory_ComboBox;
	private JLabel destDirectory_lab;
	JButton browse_destDirectory;
	private FileFilter m_destDirectory_FileFilter = null;

	/**
	 * Turns each stored history entry into a displayable path and keeps the history's order. An
	 * entry that parses as a URL with the file protocol contributes the URL's file part, and
	 * entries with other protocols are kept as written. Entries that are not URLs are retried with
	 * a "file:" prefix.
	 */
	static String[] getFileHistory_destDirectory() {
		StringHistory h = StringHistory
				.getInstance("hypothesiswriter_destDirectory_file");

		Vector<String> validLoc = new Vector<String>();
		for (int l = 0; l < h.getHistory().length; l++) {
			String loc = h.getHistory()[l];
			URL url = null;
			try {
				url = new URL(loc);
				if (url.getProtocol().equalsIgnoreCase("FILE")) {
					File fh = new File(url.getPath());
					validLoc.add(url.getFile());
				} else {
					validLoc.add(loc);
				}
			} catch (MalformedURLException mue) {
				try {
					// For example, "/data/out" fails as a URL because it has no protocol;
					// "file:/data/out" parses, and its getFile() gives "/data/out".
					url = new URL("file:" + loc);
					if (url.getProtocol().equalsIgnoreCase("FILE")) {
						File fh = new File(url.getPath());
						validLoc.add(url.getFile());
					} else {
						validLoc.add(loc);
					}
				} catch (MalformedURLException mue2) {
					// An entry that fails both parses is dropped from the list rather than shown.
					continue;
				}
			}
		}

		return validLoc.toArray(new String[] {});
	}

	/**
	 * topPanel is the tab's component, and panel stacks the rows vertically in its centre;
	 * loadSettingsFrom inspects panel's children to decide whether the tab is shown.
	 */
	JPanel topPanel = null;
	JPanel panel = null;
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	protected HypothesisWriterNodeDialog(String title) {

		topPanel = new JPanel();
		panel = new JPanel();

		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add(BorderLayout.CENTER, panel);

		// The tab name must match the one that loadSettingsFrom looks up, adds and removes.
		super.addTab("HypothesisWriter", topPanel);

		// Define input Column Component
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing hypothesis input :");
		m_columnName_ComboBox = new JComboBox();
		// Items are DataColumnSpec objects rather than strings, so the renderer draws them, and
		// saveSettingsTo extracts getName() when storing the choice.
		m_columnName_ComboBox
				.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);
		
		// Define Location for output files
		JPanel destDirectory_fileBox = new JPanel(new FlowLayout(
				FlowLayout.LEADING));

		JLabel label1 = new JLabel("Destination location:");

		/** Create the "Browse..." button */
		browse_destDirectory = new JButton("Browse...");

		// The directory combo takes the button's preferred height so that the label, combo and
		// button line up in one row.
		int buttonHeight_destDirectory = browse_destDirectory
				.getPreferredSize().height;
		m_destDirectory_ComboBox = new JComboBox();
		// Editable so a path can be typed by hand; loadSettingsFrom and saveSettingsTo both read
		// the editor text rather than the selected item while this is true.
		m_destDirectory_ComboBox.setEditable(true);
		m_destDirectory_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
				buttonHeight_destDirectory));
		m_destDirectory_ComboBox.setMinimumSize(new Dimension(350,
				buttonHeight_destDirectory));
		m_destDirectory_ComboBox.setPreferredSize(new Dimension(350,
				buttonHeight_destDirectory));
		
		destDirectory_fileBox.add(label1);
		destDirectory_fileBox.add(m_destDirectory_ComboBox);
		destDirectory_fileBox.add(browse_destDirectory);
		panel.add(destDirectory_fileBox);

		JPanel helpTextPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel helpText = new JLabel("Choose an existing directory location to write the Hypothesis files");
		helpTextPanel.add(helpText);
		panel.add(helpTextPanel);

		m_destDirectory_ComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
			}
		});

		/* Listen to typein */
		Component editor_destDirectory = m_destDirectory_ComboBox.getEditor()
				.getEditorComponent();
		if (editor_destDirectory instanceof JTextComponent) {
			Document d = ((JTextComponent) editor_destDirectory).getDocument();
			d.addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
				}
			});
		}

		browse_destDirectory.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				String newFile = "";
				if (m_destDirectory_ComboBox.isEditable()) {
					newFile = m_destDirectory_ComboBox.getEditor().getItem()
							.toString();
				} else {
					newFile = m_destDirectory_ComboBox.getSelectedItem()
							.toString();
				}
				String[] hist = StringHistory.getInstance(
						"hypothesiswriter_destDirectory_file").getHistory();
				String absPath = new File(newFile).getParent();
				JFileChooser chooser;

				if (absPath != null) {
					if (newFile != null
							&& newFile.length() > 0
							&& new File(new File(newFile).getParent())
									.exists()) {
						chooser = new JFileChooser(newFile);
					} else if (hist.length > 0) {
						File histFile;
						absPath = new File(hist[0]).getParent();
						newFile = hist[0];
						histFile = new File(hist[0]);
						if ((!histFile.exists() || histFile.isFile())
								&& new File(absPath).exists()) {
							newFile = absPath;
						}
						chooser = new JFileChooser(newFile);
					} else {
						chooser = new JFileChooser(newFile);
					}
				} else
					chooser = new JFileChooser();
				if (m_destDirectory_FileFilter != null) {
					chooser.setFileFilter(m_destDirectory_FileFilter);
				}

				int returnVal = chooser
						.showSaveDialog(thisObj.getPanel().getParent());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String path = null;
					try {
						path = chooser.getSelectedFile().getAbsolutePath();
					} catch (Exception ex) {
						path = "<Error: Couldn't get filename from chooser>";
					}
					if (path != null) {
						MAEFileUtils.addItemAtBeginning(
								m_destDirectory_ComboBox, path);
						m_destDirectory_ComboBox.setSelectedItem(path);
						StringHistory.getInstance(
								"hypothesiswriter_destDirectory_file").add(path);
					}
				}
				m_destDirectory_ComboBox.setEditable(true);
			}
		});

		// Records the current entry in the shared history whenever the combo fires an action, such
		// as pressing Enter or picking an item. It uses the editor text and falls back to the
		// selected item when that text is empty. Empty values are never recorded.
		m_destDirectory_ComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String str = m_destDirectory_ComboBox.getEditor().getItem()
						.toString();
				if (str == null || str.length() == 0) {
					if (m_destDirectory_ComboBox.getSelectedItem() != null) {
						str = m_destDirectory_ComboBox.getSelectedItem()
								.toString();
					}
				}

				if (str != null && str.length() > 0) {
					StringHistory.getInstance(
							"hypothesiswriter_destDirectory_file").add(str);
				}
			}
		});

		// Strips every listener registered on the Browse button so far, so the directory chooser
		// added next is the button's only handler.
		ActionListener[] actionListeners = browse_destDirectory
				.getActionListeners();
		for (int i = 0; i < actionListeners.length; i++) {
			browse_destDirectory.removeActionListener(actionListeners[i]);
		}
		browse_destDirectory.addActionListener(new ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				String newFile = "";
				if (m_destDirectory_ComboBox.isEditable()) {
					newFile = m_destDirectory_ComboBox.getEditor().getItem()
							.toString();
				} else {
					newFile = m_destDirectory_ComboBox.getSelectedItem()
							.toString();
				}
				// The chooser opens at whatever text is currently in the combo, typed or selected.
				JFileChooser chooser = new JFileChooser(newFile);
				// Only directories can be approved, which matches the model's configure step,
				// where a path that is not a directory is rejected.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = chooser
						.showSaveDialog(thisObj.getPanel().getParent());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String path = null;
					try {
						path = chooser.getSelectedFile().getAbsolutePath();
					} catch (Exception ex) {
						path = "<Error: Couldn't create URL for file>";
					}
					if (path != null) {
						// After approval, the path is handed to MAEFileUtils.addItemAtBeginning,
						// selected, and added to the shared history so it is listed again on the
						// next load.
						MAEFileUtils.addItemAtBeginning(
								m_destDirectory_ComboBox, path);
						m_destDirectory_ComboBox.setSelectedItem(path);
						StringHistory.getInstance(
								"hypothesiswriter_destDirectory_file").add(path);
					}
				}
				m_destDirectory_ComboBox.setEditable(true);
			}

		});
	}

	/**
	 * Kept from loadSettingsFrom; saveSettingsTo copies _settings into its output so that keys
	 * this dialog does not edit are carried over.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	/****************************************************************************************
	 * Invoked when the dialog is opened.
	 ***************************************************************************************/
	@SuppressWarnings("unchecked")
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {

		_settings = settings;
		_specs = specs;

		// Placeholder used when "column_name" is absent; unless a column has this exact name,
		// nothing matches it and the fallback below picks a column.
		String selColName_columnName = "** Unknown column **";
		try {
			try {
				selColName_columnName = settings.getString("column_name");
			} catch (Exception e) {
			}
			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is examined. With no specs, spec_columnName is null, the
			// loop does not run and the column combo stays empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
			Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] { HypothesisValue.class };
			for (int c = 0; spec_columnName != null
					&& c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				boolean isCompatibleCol = false;
				for (Class<? extends DataValue> filterClass : m_filterClasses_columnName) {
					isCompatibleCol = false;
					// A StringValue filter would need the column's preferred value class to equal
					// it exactly. Other filters, here HypothesisValue, accept any type for which
					// isCompatible holds.
					if (filterClass.equals(StringValue.class)) {
						// do not accept it when the preferred value is string
						// but
						// a
						// token
						if (type.getPreferredValueClass().equals(filterClass)) {
							isCompatibleCol = true;
						}
					} else {
						if (type.isCompatible(filterClass)) {
							isCompatibleCol = true;
						}
					}
					if (isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						// Stops at the first matching filter, so each column is added to the combo
						// at most once.
						break;
					}
				}
			}
			if (selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				// Without a stored match, the last compatible column is chosen; for example, with
				// compatible columns A, B and C and no stored name, C is selected.
				int size = m_columnName_ComboBox.getItemCount();
				if (size > 0) {
					m_columnName_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}
			// --------------------------
			// Load History of m_destDirectory_ComboBox
			// --------------------------
			String[] history_destDirectory = getFileHistory_destDirectory();
			// The history is reloaded on every open, so paths recorded since the last open appear.
			m_destDirectory_ComboBox.removeAllItems();
			for (String str : history_destDirectory) {
				m_destDirectory_ComboBox.addItem(str);
			}

			// --------------------------
			// Load Default values of m_destDirectory_ComboBox
			// --------------------------
			m_destDirectory_ComboBox.setSelectedIndex(-1);
			// The stored directory is used only if its key exists and its value is non-blank;
			// otherwise the selection and the editor text are both cleared.
			if (settings
					.containsKey(HypothesisWriterNodeModel.CFG_DEST_DIRECTORY)
					&& settings
							.getString(HypothesisWriterNodeModel.CFG_DEST_DIRECTORY) != null
					&& settings
							.getString(
									HypothesisWriterNodeModel.CFG_DEST_DIRECTORY)
							.toString().trim().length() > 0) {
				// Passing the value through File normalizes its separators, so a stored
				// "/data/out/" is shown as "/data/out".
				File destDirectory_file = new File(
						settings.getString(HypothesisWriterNodeModel.CFG_DEST_DIRECTORY));
				// An editable combo accepts this value even when it is not among the history
				// items.
				m_destDirectory_ComboBox.setSelectedItem(destDirectory_file
						.toString());
			} else {
				if (m_destDirectory_ComboBox.getItemCount() > 0) {
					// clear the selection and the editor text
					m_destDirectory_ComboBox.setSelectedItem("");
					m_destDirectory_ComboBox.getEditor().setItem("");
				}
			}

		} catch (InvalidSettingsException ex) {
			// Turning the failure into NotConfigurableException stops the dialog from opening with
			// half-loaded values.
			throw new NotConfigurableException(ex.getMessage());
		}

		// Show or Hide tabs:
		Component[] comp_panel = panel.getComponents();
		// The tab stays as long as at least one row in panel is visible, and it is added back if
		// an earlier call removed it.
		boolean shouldShowTab = false;
		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab) {
			if (getTab("HypothesisWriter") == null)
				super.addTab("HypothesisWriter", topPanel);

		} else {
			super.removeTab("HypothesisWriter");

		}
	}

	/****************************************************************************************
	 * Invoked when the dialog is closed.
	 ***************************************************************************************/
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {

		// incoming settings is used to get other unaltered parameters
		if (_settings != null) {
			// Copying first means the values added below replace the copied ones under the same
			// keys.
			_settings.copyTo(settings);
		}

		// User typed in a filename but didn't hit return, so we need to get the
		// latest one
		if (m_destDirectory_ComboBox.isEditable()) {
			// Whitespace around typed text is trimmed in the editor, and the trimmed text is what
			// gets stored below; text that is only whitespace is left as it is.
			if (m_destDirectory_ComboBox.getEditor().getItem().toString()
					.trim().length() > 0) {
				String destDirectory_tmpURL_String = m_destDirectory_ComboBox
						.getEditor().getItem().toString();
				if (destDirectory_tmpURL_String != null) {
					m_destDirectory_ComboBox
							.getEditor()
							.setItem(destDirectory_tmpURL_String.trim());
				}
			}
		} else {
			if (m_destDirectory_ComboBox.getSelectedItem().toString().trim()
					.length() > 0) {
				String destDirectory_tmpURL_String = m_destDirectory_ComboBox
						.getSelectedItem().toString();
				if (destDirectory_tmpURL_String != null) {
					m_destDirectory_ComboBox
							.setSelectedItem(destDirectory_tmpURL_String);
				}
			}

		}
		try {
			// If the column combo is empty, getSelectedItem() is null, the toString call throws,
			// and the catch leaves the "column_name" copied from the loaded settings in place.
			Object columnName_setObject = null;
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor()
						.getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}

			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString("column_name",
						((DataColumnSpec) columnName_setObject).getName());
			} else {
				settings.addString("column_name",
						columnName_setObject.toString());
			}
		} catch (Exception e) {
		}

		// The entry is read as a URL if possible; otherwise it is treated as
		//   a file path. On Windows the plain file path is stored, on other
		//   OSs the file part of the file's URL.
		String destDirectory_dataURL_String = "";
		// The entry is first tried as a URL; a plain path such as "/data/out" throws here and is
		// handled by the file-path branch in the catch.
		String destDirectory_tmpURL_String = "";
		URL destDirectory_dataURL = null;
		try {
			if (m_destDirectory_ComboBox.isEditable()) {
				if (m_destDirectory_ComboBox.getEditor().getItem().toString()
						.trim().length() > 0) {
					destDirectory_tmpURL_String = m_destDirectory_ComboBox
							.getEditor().getItem().toString();
				}
			} else {
				if (m_destDirectory_ComboBox.getSelectedItem().toString()
						.trim().length() > 0) {
					destDirectory_tmpURL_String = m_destDirectory_ComboBox
							.getSelectedItem().toString();
				}
			}
			if (destDirectory_tmpURL_String != null
					&& destDirectory_tmpURL_String.trim().length() > 0) {
				destDirectory_dataURL = new URL(
						destDirectory_tmpURL_String);
				// For a URL entry such as "file:/data/out", getFile() stores "/data/out".
				destDirectory_dataURL_String = destDirectory_dataURL.getFile();
			}
		} catch (Exception ex) {
			// Both strings are reset, and the entry is read again as a file path.
			destDirectory_tmpURL_String = "";
			destDirectory_dataURL_String = "";
			File tmp = null;
			if (m_destDirectory_ComboBox.isEditable()) {
				if (m_destDirectory_ComboBox.getEditor().getItem().toString()
						.trim().length() > 0) {
					destDirectory_tmpURL_String = m_destDirectory_ComboBox
							.getEditor().getItem().toString();
				}
			} else {
				if (m_destDirectory_ComboBox.getSelectedItem().toString()
						.trim().length() > 0) {
					destDirectory_tmpURL_String = m_destDirectory_ComboBox
							.getSelectedItem().toString();
				}
			}
			try {
				if (destDirectory_tmpURL_String != null
						&& destDirectory_tmpURL_String.trim().length() > 0) {
					tmp = new File(destDirectory_tmpURL_String);
					// Going through the absolute file means a relative entry is resolved against
					// the working directory; for example, "out" typed with working directory /work
					// becomes "/work/out" on non-Windows systems, while Windows keeps the text as
					// typed.
					destDirectory_dataURL = tmp.getAbsoluteFile().toURL();
					if (MAEFileUtils.isWindows) {
						destDirectory_dataURL_String = tmp.toString();
					} else {
						destDirectory_dataURL_String = destDirectory_dataURL
								.getFile();
					}
				}
			} catch (MalformedURLException murl) {

			}
		}

		// Normal settings here
		settings.addString(HypothesisWriterNodeModel.CFG_DEST_DIRECTORY,
				destDirectory_dataURL_String);
	}

}
