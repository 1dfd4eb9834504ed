/*
 * Builds the configuration dialog for one script setting: a single "Script" tab holding a
 * scrollable text area. loadSettingsFrom fills the text area from the stored settings and keeps
 * those settings. saveSettingsTo later copies them back out with the edited script laid over the
 * top, so keys the dialog does not edit survive only if a load came first. A resize listener on
 * the inner panel recomputes empty padding around it from the gap between the outer size and the
 * inner preferred size, shaped by three border flags.
 */
package com.draralin.knime.node.python22;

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

public class Python22NodeDialog extends NodeDialogPane {

	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	public JButton m_resetButton = new JButton("Reset to defaults");
	private JTextArea m_pythonScript;
	private JLabel pythonScript_label;
	
	JPanel topPanel = null;
	JPanel panel = null;

	/**
	 * The resize listener reads these border flags on every resize. The constructor later sets all
	 * three so that every side of the padding comes out zero.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	protected Python22NodeDialog(String title) {

		topPanel = new JPanel();
		panel = new JPanel();
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				// This is the spare space beyond the preferred size. For example, an 800x600 outer
				// panel around a 600x400 preference gives 200 and 200; with default flags that
				// becomes 100 pixels on each side with div 2, or 50 with div 4 on Windows.
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				int div = (MAEFileUtils.isWindows) ? 4 : 2;
				int botBorder = 0;
				if (hasBorderOnBottom) {
					// The bottom border uses ydiff before it may be zeroed below, and clamps a
					// negative gap to zero.
					botBorder = Math.max(ydiff, 0) / div;
				}
				if (hasNoTopBorder || ydiff < 0) {
					ydiff = 0;
				}
				if (xdiff < 0) {
					xdiff = 0;
				}
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder,
							0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div,
							botBorder, xdiff / div));
				}
			}
		});
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// The centre slot lets the inner panel fill the outer one, apart from the padding.
		topPanel.add(BorderLayout.CENTER, panel);
		// The tab title must match the title that loadSettingsFrom looks up.
		super.addTab("Script", topPanel);		

		JPanel pythonScript_panel = new JPanel(new BorderLayout());
		pythonScript_label = new JLabel("Script");
		pythonScript_panel.add(BorderLayout.NORTH, pythonScript_label);
		m_pythonScript = new JTextArea("", 5, 15);
		JScrollPane pythonScript_scrollPane = new JScrollPane(m_pythonScript);
		JPanel pythonScript_textfield_panel = new JPanel(new GridLayout(1, 1));
		pythonScript_textfield_panel.add(pythonScript_scrollPane);
		pythonScript_panel.add(BorderLayout.CENTER, pythonScript_textfield_panel);
		panel.add(pythonScript_panel);
		// These are set after the listener is attached, but the listener reads the fields on each
		// resize, so these values apply: top, bottom and side padding all become zero.
		hasBorderOnBottom = false;
		hasNoXBorder = true;
		hasNoTopBorder = true;

		pythonScript_scrollPane.setPreferredSize(new Dimension(600, 400));

		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});

		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
	}

	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
	throws NotConfigurableException {

		// The settings are kept so saveSettingsTo can carry over keys this dialog does not edit.
		_settings = settings;
		_specs = specs;

		try {
			// A missing or unreadable script key becomes a NotConfigurableException, so the dialog
			// cannot open until the settings hold one.
			m_pythonScript.setText(settings.getString(Python22NodeModel.CFG_PYTHON_SCRIPT));
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
		// remove the tab if we don't need it
		Component[] comp_panel = panel.getComponents();
		// The panel's only child is the visible script panel, so the tab is normally kept; it is
		// dropped only if every child is hidden.
		boolean shouldShowTab = false;

		for (int i = 0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if (shouldShowTab) {
			// The tab is re-added if an earlier load removed it, without adding a second copy.
			if (getTab("Script") == null) {
				super.addTab("Script", topPanel);
			}
		} else {
			super.removeTab("Script");
		}

		// end of remove tab
	}

	protected void saveSettingsTo(final NodeSettingsWO settings)
	throws InvalidSettingsException {
		// copy the originally loaded settings over, if there are any
		if (_settings != null) _settings.copyTo(settings);

		// The script is written after the copy so the edited text replaces the loaded value under
		// the same key.
		settings.addString(Python22NodeModel.CFG_PYTHON_SCRIPT, m_pythonScript.getText());
	}
	

}
