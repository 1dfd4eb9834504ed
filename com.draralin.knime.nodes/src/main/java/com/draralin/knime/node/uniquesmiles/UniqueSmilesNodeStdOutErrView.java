/*
 * Shows a node's text output in a read-only, scrolling, monospaced pane, with a status bar below
 * it that holds a state icon, a status field and a Close button. The widgets are built only when a
 * model is passed in. onOpen and any outside caller of updateModel copy the model's current text,
 * HTML flag, status string and state flags into the widgets. updateModel always does that work on
 * the Swing event thread. modelChanged does nothing, so the view never refreshes by itself.
 */
package com.draralin.knime.node.uniquesmiles;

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

public class UniqueSmilesNodeStdOutErrView extends NodeView {

	private UniqueSmilesNodeModel m_model;

	/**
	 * Icons are loaded once per class, from resources found relative to ResourceMgr, and all views
	 * share them. updateModel picks one of them on each refresh.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class
			.getResource("icons/working.gif"));

	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class
			.getResource("icons/error.gif"));

	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class
			.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class
			.getResource("icons/empty.gif"));
	JLabel iconLabel;

	protected UniqueSmilesNodeStdOutErrView(NodeModel nodeModel, String title) {
		super(nodeModel);

		// Stops the base view from covering the component with its no-data label.
		setShowNODATALabel(false);

		// A null model passes the cast. A model of any other class throws ClassCastException here.
		m_model = (UniqueSmilesNodeModel) nodeModel;

		// When there is no model, m_textArea and m_statusField stay null, and updateModel skips
		// the text and status updates.
		if (nodeModel != null) {

			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);

			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);

			// A fixed-width font keeps column-aligned output lined up.
			Font font = new Font("COURIER", Font.PLAIN, 12);
			m_textArea.setFont(font);

			m_scrollPane.setViewportView(m_textArea);
			m_scrollPane.setPreferredSize(new Dimension(500,500));

			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
			m_panel.add("Center", m_scrollPane);

			m_statusPanel = new JPanel();
			m_statusPanel.setLayout(new FlowLayout());

			m_statusLabel = new JLabel("Status:");
			m_statusField = new JTextField();

			m_statusField.setColumns(10);

			// Shows the empty icon until the first updateModel picks one from the model's state.
			iconLabel = new JLabel(emptyIcon );

			m_statusPanel.add(iconLabel);
			m_statusPanel.add(m_statusLabel);
			m_statusPanel.add(m_statusField);

			m_closeButton = new JButton("Close");
			m_closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent ae) {
					UniqueSmilesNodeStdOutErrView.this.closeView();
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
			// Fills the view as soon as it opens. The argument is ignored, because updateModel
			// reads getNodeModel() itself.
			updateModel(m_model);
		}
	}

	public void updateModel(final Object arg) {
		try {
			final Runnable r = new Runnable() {
				public void run() {
					UniqueSmilesNodeModel model = (UniqueSmilesNodeModel) getNodeModel();
					if (UniqueSmilesNodeStdOutErrView.this.m_textArea != null) {
						// The content type is set before setText so that the text is parsed as
						// HTML or plain text. Changing the type replaces the pane's document, so
						// this order matters.
						if (model.viewTextIsHTML[0]) {
							UniqueSmilesNodeStdOutErrView.this.m_textArea
									.setContentType("text/html");
						} else {
							UniqueSmilesNodeStdOutErrView.this.m_textArea
									.setContentType("text/plain");
						}
						// The shown text is the three model pieces joined in order. Moving the
						// caret to the document length then scrolls the pane to the last line.
						UniqueSmilesNodeStdOutErrView.this.m_textArea
								.setText(model.beforeViewText[0]
										+ model.viewText[0]
										+ model.afterViewText[0]);
						// Scroll to the end
						UniqueSmilesNodeStdOutErrView.this.m_textArea
								.setCaretPosition(UniqueSmilesNodeStdOutErrView.this.m_textArea
										.getDocument().getLength());

					}

					if (UniqueSmilesNodeStdOutErrView.this.m_statusField != null) {
						UniqueSmilesNodeStdOutErrView.this.m_statusField
								.setText(model.m_status);
					}

					// Icons go by priority: running first, then canceled or error, then complete,
					// then empty. For example, a model flagged as both error and complete shows
					// the error icon.
					if(model.m_isRunning)
					{
						iconLabel.setIcon(animatedIcon);
					}
					else if(model.m_isCanceled || model.m_isError)
					{
						iconLabel.setIcon(errorIcon);
					}
					else if( model.m_isComplete)
						iconLabel.setIcon(completeIcon);
					else
						iconLabel.setIcon(emptyIcon);
				}
			};

			// Swing widgets must be changed on the event thread. invokeAndWait throws an Error
			// when called from that thread, so the Runnable runs directly there.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}

		} catch (InterruptedException ie) {
			ie.printStackTrace();
			// Sets the interrupt flag again so that the caller can still see the interruption.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			// An exception thrown inside the Runnable is only printed, and updateModel returns
			// normally.
			ite.printStackTrace();

		}

	}

}
