/*
 * Shows a node's captured output text and run state in a read-only scrolling pane, with a status
 * field, a state icon and a Close button. The widgets are built only when a non-null model is
 * passed in. updateModel copies the model's text and status flags into the widgets on the Swing
 * event thread, running directly if already there and otherwise blocking in invokeAndWait. onOpen
 * calls updateModel so that an opened view shows the state set before it opened.
 */
package com.draralin.knime.node.entropycalc;

import com.draralin.knime.ResourceMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class EntropyCalcNodeStdOutErrView extends NodeView {

	private EntropyCalcNodeModel m_model;

	/**
	 * Loaded once per class from paths relative to ResourceMgr and shared by every view instance.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

	JLabel iconLabel;

	protected EntropyCalcNodeStdOutErrView(NodeModel nodeModel, String title) {
		super(nodeModel);
		setShowNODATALabel(false);
		m_model = (EntropyCalcNodeModel) nodeModel;
		if (nodeModel != null) {
			m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);
			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));

			m_scrollPane.setViewportView(m_textArea);
			m_scrollPane.setPreferredSize(new Dimension(500, 500));
			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
			m_panel.add(BorderLayout.CENTER, m_scrollPane);
			m_statusPanel = new JPanel();
			m_statusPanel.setLayout(new FlowLayout());
			m_statusLabel = new JLabel("Status:");
			m_statusField = new JTextField();
			m_statusField.setColumns(10);

			iconLabel = new JLabel(emptyIcon);

			m_statusPanel.add(iconLabel);
			m_statusPanel.add(m_statusLabel);
			m_statusPanel.add(m_statusField);
			m_closeButton = new JButton("Close");
			m_closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					EntropyCalcNodeStdOutErrView.this.closeView();
				}
			});
			m_statusPanel.add(m_closeButton);
			m_panel.add(BorderLayout.SOUTH, m_statusPanel);
			this.setComponent(m_panel);
		}
	}

	Thread flashingThread = null;
	boolean stopFlashingThread = false;
	boolean flashingOn = false;
	public JEditorPane m_textArea = null;
	public JScrollPane m_scrollPane = null;
	public JPanel m_panel = null;
	public JPanel m_statusPanel = null;
	public JLabel m_statusLabel = null;
	public JTextField m_statusField = null;
	public JButton m_closeButton = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {

	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onClose() {
		// Perform any clean up needed when the window is closed
		flashingThread = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() {
		// Data has already been set, re-run the data update now that the view is
		// open
		if (m_model != null)
			updateModel(m_model);
	}

	/**
	 * The argument isn't read; the model is taken from getNodeModel() each time.
	 */
	public void updateModel(Object arg) {
		try {
			Runnable r = new Runnable() {
				public void run() {
					EntropyCalcNodeModel model = (EntropyCalcNodeModel) getNodeModel();
					if (m_textArea != null) {
						// The content type is set before setText, so HTML output is rendered as
						// markup and plain output is shown verbatim. Only element 0 of each text
						// array is used.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// Moving the caret to the end scrolls the pane to the latest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
					// Icon priority is running, then canceled or error, then complete, then empty.
					// Example: m_isRunning and m_isError both true show the animated icon.
					if (model.m_isRunning) {
						iconLabel.setIcon(animatedIcon);
					} else if (model.m_isCanceled || model.m_isError) {
						iconLabel.setIcon(errorIcon);
					} else {
						if (model.m_isComplete) {
							iconLabel.setIcon(completeIcon);
						} else {
							iconLabel.setIcon(emptyIcon);
						}
					}
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				// invokeAndWait blocks the caller until the update finishes. An interrupt restores
				// the thread's interrupt flag. An exception thrown inside run arrives wrapped in
				// InvocationTargetException and is only printed.
				SwingUtilities.invokeAndWait(r);
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}

	}

}
