package com.draralin.knime.node.workflowlist;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the "WorkflowList" Node.
 * Lets the user choose the location containing the workflows to analyze.
 */
public class WorkflowListNodeDialog extends NodeDialogPane {

	// all the components that make up this dialog
	private JComboBox<String> m_workflowLocation;
	/**
	 * Browse button; its listener opens a directory chooser and writes the chosen path into the
	 * combo.
	 */
	private JButton m_browse;
	JPanel topPanel = null;
	JPanel panel = null;
	String newline = System.getProperty("line.separator");

	/**
	 * Builds one "WorkflowList" tab with a label, an editable location combo and a Browse button
	 * in a row.
	 */
	protected WorkflowListNodeDialog(String title) {
		super();

		// Set the layout.
		this.topPanel = new JPanel();
		this.panel = new JPanel();
		this.topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.topPanel.setLayout(new BorderLayout());
		this.panel.setLayout(new BoxLayout(this.panel, BoxLayout.Y_AXIS));
		this.topPanel.add("Center", this.panel);
		super.addTab("WorkflowList", this.topPanel);

		JLabel wkflabel = new JLabel("Workflow location: ");
		m_workflowLocation = new JComboBox<String>();
		// Height is capped at 20 pixels and width left unbounded, so the vertical BoxLayout
		// stretches the combo across the row without making it tall.
		m_workflowLocation.setMaximumSize(new Dimension(Short.MAX_VALUE, 20));
		// Editable so a path can be typed directly. saveSettingsTo reads the editor text, so typed
		// text is saved even if never confirmed as a selection.
		m_workflowLocation.setEditable(true);
		m_workflowLocation.setToolTipText("Choose a location containing workflows. If left blank, all the workflows under the currently opened workspace will be analyzed.");
		m_browse = new JButton("Browse...");

		JPanel browse_Panel = new JPanel();
		browse_Panel.setLayout(new BoxLayout(browse_Panel, BoxLayout.X_AXIS));
		browse_Panel.add(wkflabel);
		browse_Panel.add(m_workflowLocation);
		browse_Panel.add(Box.createHorizontalStrut(5));
		browse_Panel.add(m_browse);
		this.panel.add(browse_Panel);

		/*
		 * The Button action listener: pops up a dialog and allows the user
		 * to choose a workflow directory.
		 */
		m_browse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				String newFile = "";
				if (m_workflowLocation.isEditable()) {
					newFile =
					m_workflowLocation.getEditor().getItem().toString();
				} else {
					newFile = m_workflowLocation.getSelectedItem()
							.toString();
				}
				// getParent is null for an empty entry or a bare name such as "workflows". Either
				// case opens the chooser in the working directory.
				String absPath = new File(newFile).getParent();
				JFileChooser chooser;
				if (absPath != null) {
					// A path was set already.  Check that its parent exists
					if (newFile == null || newFile.length() <= 0 ||
									!(new File((new File(newFile)).getParent())
					.exists())) {
						// A typed path whose parent directory does not exist also falls back to
						// the working directory instead of opening at a missing location.
						chooser =
						new JFileChooser(System.getProperties()
								.getProperty("user.dir"));
						} else {
							// User set a workflow location. Default to that.
							chooser = new JFileChooser(newFile);
						}
					} else {
						// No workflow location was set. Default to the working directory.
						chooser = new JFileChooser(System.getProperties()
								.getProperty("user.dir"));
					}
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int returnVal = chooser.showOpenDialog(m_browse);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File selectedDir = chooser.getSelectedFile();
						String abspath = selectedDir.getAbsolutePath();
						// Setting the item on an editable combo puts the path into the editor,
						// which is where saveSettingsTo reads from.
						m_workflowLocation.setSelectedItem(abspath);
					}
				}
		});
		m_workflowLocation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				String str = m_workflowLocation.getEditor().getItem().toString();
				if (str == null || str.length() == 0) {
					if (m_workflowLocation.getSelectedItem() != null) {
						str = m_workflowLocation.getSelectedItem().toString();
					}
				}
			}
		});
	}

	/**
	 * load default values if existing in the dialog.
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		try {
			// A missing key is swallowed and the combo keeps its current text.
			m_workflowLocation.setSelectedItem(settings
					.getString(WorkflowListNodeModel.CFG_WORKFLOW_LOCATION));
		} catch (InvalidSettingsException e) {
		}
	}



	/**
	 * NodeDialogPane implements the method of super class which Invoked when
	 * "OK" is pressed. Any (user set) settings are saved in the passed object.
	 * It is ensured that the <code>NodeSettings</code> always contain the same
	 * keys. Even if the dialog does not have any controls, such as the
	 * <code>NodeDialogPane</code>, then still all keys-value pairs must be
	 * present in the passed <code>NodeSettings</code>. That is, the dialog must
	 * put default values in it.
	 *
	 * @param settings
	 *            the configuration object.
	 * @throws InvalidSettingsException
	 *             If a combobox selection is invalid.
	 * @see org.knime.core.node.NodeDialogPane#saveSettingsTo
	 *      (org.knime.core.node.NodeSettings)
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Saved as typed, including an empty string. An empty location makes the model analyze the
		// current workspace.
		String str =
				m_workflowLocation.getEditor().getItem().toString();
		settings.addString(WorkflowListNodeModel.CFG_WORKFLOW_LOCATION, str);
	}/* end saveSettingsTo */
}
