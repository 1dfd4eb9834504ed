/*
 * Shows an Impref model's output text, status string and a run-state icon in a read-only view. The
 * constructor builds a scroll pane over an editor pane, with a status bar and close button below
 * it. onOpen then calls updateModel, which reads the model's public text arrays and flags and
 * writes them into those components. The update runs directly on the event dispatch thread; from
 * any other thread the caller blocks in invokeAndWait until it is done.
 */
package com.draralin.knime.node.impref;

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
import javax.swing.SwingUtilities;

import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * View that shows the model's output text, its status string and an icon for the run state.
 */
public class ImprefNodeStdOutErrView extends NodeView {

	private ImprefNodeModel m_model;

	static ImageIcon animatedIcon;
	static ImageIcon errorIcon;
	static ImageIcon completeIcon;
	static ImageIcon emptyIcon;
	JLabel iconLabel;

	static {
		// icons
		animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
		// The icons are static, so they are loaded once when the class is initialised and shared
		// by every instance; the relative paths resolve against ResourceMgr's package.
		errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
		completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
		emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	}

	protected ImprefNodeStdOutErrView(NodeModel nodeModel, String title) {
		super(nodeModel);
		setShowNODATALabel(false);
		// Any model other than ImprefNodeModel fails here with a ClassCastException.
		m_model = (ImprefNodeModel) nodeModel;

		// With a null model no components are built, and the text and status fields stay null.
		if (nodeModel != null) {
			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);
			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));

			m_scrollPane.setViewportView(m_textArea);
			// Sets the initial view size to 500 by 500; the scroll bars appear only when the text
			// exceeds it.
			m_scrollPane.setPreferredSize(new Dimension(500, 500));

			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
			m_panel.add("Center", m_scrollPane);

			m_statusPanel = new JPanel();
			m_statusPanel.setLayout(new FlowLayout());
			m_statusLabel = new JLabel("Status:");
			m_statusField = new JTextField();
			m_statusField.setColumns(10);

			// The icon starts empty and is replaced on the first updateModel call.
			iconLabel = new JLabel(emptyIcon);

			m_statusPanel.add(iconLabel);
			m_statusPanel.add(m_statusLabel);
			m_statusPanel.add(m_statusField);

			m_closeButton = new JButton("Close");
			m_closeButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent ae) {
					ImprefNodeStdOutErrView.this.closeView();
				}
			});

			m_statusPanel.add(m_closeButton);

			m_panel.add("South", m_statusPanel);

			setComponent(m_panel);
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

	@Override
	protected void modelChanged() {
	}

	@Override
	protected void onClose() {
		flashingThread = null;
	}

	@Override
	protected void onOpen() {
		if (m_model != null) {
			// Refreshing on open makes the view show the model's current state rather than the
			// placeholder text.
			updateModel(m_model);
		}
	}

	public void updateModel(Object arg) {
		try {
			Runnable r = new Runnable() {

				public void run() {

					// The model is fetched inside the runnable, so the values read are those
					// present when the update actually runs.
					ImprefNodeModel model = (ImprefNodeModel) getNodeModel();
					if (m_textArea != null) {
						// The content type is set before setText because changing it replaces the
						// document.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						// Only element 0 of each text array is read.
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// Moves the caret to the end so that the latest output is in view.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					// These null checks cover views built with a null model, where the constructor
					// created no components.
					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}

					// update icon
					if (model.m_isRunning) {
						// Running takes precedence over canceled or error, which in turn take
						// precedence over complete. For example, a model flagged both complete and
						// error shows the error icon.
						iconLabel.setIcon(animatedIcon);
					} else if (model.m_isCanceled || model.m_isError) {
						iconLabel.setIcon(errorIcon);
					} else if (model.m_isComplete) {
						iconLabel.setIcon(completeIcon);
					} else {
						iconLabel.setIcon(emptyIcon);
					}
				}
			};

			// do the UI update in the AWT Event Thread
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}

		} catch (InterruptedException ie) {
			ie.printStackTrace();
			// Restores the interrupt flag cleared by the exception, so that code further up the
			// calling thread can still see the interruption.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			// Exceptions thrown inside the runnable arrive here wrapped, and they are only
			// printed.
			ite.printStackTrace();
		}
	}

}
