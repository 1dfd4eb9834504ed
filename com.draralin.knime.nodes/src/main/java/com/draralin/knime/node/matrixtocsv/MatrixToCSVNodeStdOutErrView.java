/*
 * Shows a node's job output and run state: the constructor builds a scrolling read-only text pane
 * above a status row with an icon, a status field and a close button. When the view opens and on
 * each updateModel call, a Runnable reads the model's text parts, HTML flag, status string and
 * state flags. It applies them on the Swing event dispatch thread, either directly or by blocking
 * in invokeAndWait. The four icons are static, loaded once and shared by every view.
 */
package com.draralin.knime.node.matrixtocsv;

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

public class MatrixToCSVNodeStdOutErrView extends NodeView {

	/**
	 * The node model of the displaying node.
	 */
	private MatrixToCSVNodeModel m_model;

	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	JLabel iconLabel;

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel The node model (class: {@link MatrixToCSVNodeModel})
	 * 
	 */
	protected MatrixToCSVNodeStdOutErrView(final NodeModel nodeModel, String title) {

		super(nodeModel);

		// Turns off the framework's placeholder label for a model without data, so the panel built
		// below stays visible.
		setShowNODATALabel(false);

		// set the model
		m_model = (MatrixToCSVNodeModel) nodeModel;

		// With a null model no components are built, so the text and status fields stay null and
		// updateModel's null checks skip them.
		if (nodeModel != null) {
			// set up the text area that will hold the job output
			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			// set scroll pane properties
			m_scrollPane.setAutoscrolls(true);

			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));

			m_scrollPane.setViewportView(m_textArea);

			m_scrollPane.setPreferredSize(new Dimension(500, 500));

			/** add text area to panel */
			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
			m_panel.add("Center", m_scrollPane);

			/** completion status area */
			m_statusPanel = new JPanel();
			m_statusPanel.setLayout(new FlowLayout());

			m_statusLabel = new JLabel("Status:");
			m_statusField = new JTextField();
			m_statusField.setColumns(10);

			// Starts with the empty icon until the first updateModel picks one that matches the
			// model's state.
			iconLabel = new JLabel(emptyIcon);
			m_statusPanel.add(iconLabel);
			m_statusPanel.add(m_statusLabel);
			m_statusPanel.add(m_statusField);

			/** close button to dismiss view */
			m_closeButton = new JButton("Close");
			m_closeButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent ae) {
					MatrixToCSVNodeStdOutErrView.this.closeView();
				}
			});

			m_statusPanel.add(m_closeButton);

			m_panel.add("South", m_statusPanel);

			// close status area building

			setComponent(m_panel);
		}
	} // constructor()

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

		flashingThread = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() {
		if (m_model != null) {
			// Refreshes as soon as the view opens, so current output shows without waiting for the
			// next model notification.
			updateModel(m_model);
		}
	}

	/**
	 * Refreshes the output text and the status display from the model on the
	 * event dispatch thread.
	 */
	@Override
	public void updateModel(Object arg) {
		try {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					/** a handle on the model that is closest to us */
					MatrixToCSVNodeModel model = (MatrixToCSVNodeModel) getNodeModel();

					/** update text area */
					if (m_textArea != null) {
						// The content type is set before setText, so the combined text is then
						// parsed as HTML or shown verbatim.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}

						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);

						// Moving the caret to the end of the document scrolls the pane to the
						// newest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}

					/** update completion status */
					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}

					// Order of precedence: running wins, then canceled or error, then complete,
					// and the empty icon shows when none is set; a model flagged both error and
					// complete shows the error icon.
					if (model.m_isRunning) {
						iconLabel.setIcon(animatedIcon);
					} else {
						if (model.m_isCanceled || model.m_isError) {
							iconLabel.setIcon(errorIcon);
						} else if (model.m_isComplete) {
							iconLabel.setIcon(completeIcon);
						} else {
							iconLabel.setIcon(emptyIcon);
						}

					}

				} /** end run() */
			};

			// Runs inline when already on the event dispatch thread, because invokeAndWait throws
			// an Error there; otherwise the caller blocks until the update is done.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}

		} catch (InterruptedException ie) {
			ie.printStackTrace();
			// Restores the interrupt flag so code further up the stack still sees the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			// An exception thrown inside run arrives wrapped here and is only printed; the caller
			// carries on.
			ite.printStackTrace();
		}
	}

}
