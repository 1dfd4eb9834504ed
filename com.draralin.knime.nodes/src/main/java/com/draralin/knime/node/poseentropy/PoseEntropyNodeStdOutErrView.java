/*
 * Shows a node's second text channel, slot 1 of the model's text arrays, together with its run
 * state in a KNIME view window. The constructor lays out a scrollable, read-only editor over a
 * status strip with a state icon, a status field and a Close button. On open, or on a call to
 * updateModel, a runnable picks plain or HTML rendering from the model's flag, replaces the editor
 * text with the before, main and after strings joined, scrolls to the end, copies the status
 * string and chooses one of four shared icons. That runnable always runs on the Swing event thread
 * while the caller waits.
 */
package com.draralin.knime.node.poseentropy;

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
 * <code>NodeView</code> for the node.
 * 
 */
public class PoseEntropyNodeStdOutErrView extends NodeView {

	/**
	 * Typed copy of the constructor's model, checked only by onOpen; the cast throws
	 * ClassCastException for any other NodeModel subclass, while null passes through.
	 */
	private PoseEntropyNodeModel m_model;

	/**
	 * Static icons are loaded once per class and shared by all open views; the paths resolve
	 * relative to ResourceMgr's package.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	/**
	 * Displays one of the four static icons; it exists only when the constructor got a non-null
	 * model.
	 */
	JLabel iconLabel;

	/**
	 * Initializes the view for the given model.
	 * 
	 * @param nodeModel
	 *            the model that provides the view's data
	 */
	protected PoseEntropyNodeStdOutErrView(NodeModel nodeModel, String title)
	{

		super(nodeModel);
		// Hide the framework's no-data label so the panel built below is what the window shows.
		this.setShowNODATALabel(false);

		m_model = (PoseEntropyNodeModel) nodeModel;

		// A null model leaves every widget field null, which is why updateModel tests the text
		// area and status field before touching them.
		if (nodeModel != null)
		{

			// Scrollbars show only when the text outgrows the 500 by 500 preferred size set below.
			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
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

			// add with a region name places the log in the BorderLayout center; the status strip
			// goes south further down.
			m_panel.add("Center", m_scrollPane);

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

				@Override
				public void actionPerformed(ActionEvent ae) {
					PoseEntropyNodeStdOutErrView.this.closeView();
				}
			});
			m_statusPanel.add(m_closeButton);

			m_panel.add("South", m_statusPanel);
			this.setComponent(m_panel);

		}
	}

	// state for flashing the output window
	Thread flashingThread = null;
	boolean stopFlashingThread = false;
	boolean flashingOn = false;

	/**
	 * Component for text view.
	 */
	public JEditorPane m_textArea = null;

	/**
	 * Scroll pane to add the text area.
	 */
	public JScrollPane m_scrollPane = null;

	/**
	 * Panel to add text area.
	 */
	public JPanel m_panel = null;

	/**
	 * Status panel at the bottom of the log view window.
	 */
	public JPanel m_statusPanel = null;

	/**
	 * Status panel label at the bottom of the log view window.
	 */
	public JLabel m_statusLabel = null;

	/**
	 * Status panel text field at the bottom of the log view window.
	 */
	public JTextField m_statusField = null;

	/**
	 * Close button at the bottom of the log view window.
	 */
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

		// drop the flashing thread reference
		this.flashingThread = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() {

		// Refresh on open so a window opened after a run shows the current output rather than the
		// blank placeholder.
		if (m_model != null)
		{
			updateModel(m_model);
		}
	}

	/**
	 * arg is ignored; the runnable reads the model through getNodeModel, so callers on any thread
	 * may pass anything.
	 */
	public void updateModel(Object arg) {
		// create runnable for update
		try {
			Runnable r = new Runnable() {
				public void run() {

					final PoseEntropyNodeModel model = (PoseEntropyNodeModel) PoseEntropyNodeStdOutErrView.this.getNodeModel();

					if (PoseEntropyNodeStdOutErrView.this.m_textArea != null)
					{
						
						// The type is set before the text because changing it swaps in a new
						// document, so the text that follows is parsed as HTML or as plain text.
						if (model.viewTextIsHTML[1] == true) {
							PoseEntropyNodeStdOutErrView.this.m_textArea.setContentType("text/html");
						} else {
							PoseEntropyNodeStdOutErrView.this.m_textArea.setContentType("text/plain");
						}
						
						// Each call replaces the full content rather than appending: with slots
						// "a", "b" and "c" the pane holds "abc", and the next call with "a", "bd"
						// and "c" shows "abdc".
						PoseEntropyNodeStdOutErrView.this.m_textArea.setText(model.beforeViewText[1]
								+ model.viewText[1]
								+ model.afterViewText[1]);
						// autoscroll output
						PoseEntropyNodeStdOutErrView.this.m_textArea.setCaretPosition(PoseEntropyNodeStdOutErrView.this.m_textArea.getDocument().getLength());
					}

					if (PoseEntropyNodeStdOutErrView.this.m_statusField != null)
					{
						PoseEntropyNodeStdOutErrView.this.m_statusField.setText(model.m_status);
					}

					// The branch order is the precedence: running wins over canceled or error,
					// which win over complete; when all four flags are false, the empty icon
					// shows.
					if (model.m_isRunning == true)
					{
						PoseEntropyNodeStdOutErrView.this.iconLabel.setIcon(animatedIcon);
					}
					else if ((model.m_isCanceled == true) || (model.m_isError == true))
					{
						PoseEntropyNodeStdOutErrView.this.iconLabel.setIcon(errorIcon);
					}
					else
					{
						if (model.m_isComplete == true)
						{
							PoseEntropyNodeStdOutErrView.this.iconLabel.setIcon(completeIcon);
						}
						else
						{
							PoseEntropyNodeStdOutErrView.this.iconLabel.setIcon(emptyIcon);
						}
					}
				}
			};
			// invokeAndWait throws an Error on the event thread itself, so the runnable is called
			// directly there; from other threads the caller blocks until the update has run.
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			// The exception cleared the interrupt flag, so it is restored for code further up the
			// calling thread's stack.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			// This wraps whatever run threw; it is printed, not rethrown, and the caller
			// continues.
			ite.printStackTrace();
		}
	}
}
