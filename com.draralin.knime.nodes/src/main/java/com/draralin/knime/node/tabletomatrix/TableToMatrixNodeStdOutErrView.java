/*
 * Displays a TableToMatrixNodeModel's view text in a read-only editor pane, with a status bar
 * holding a state icon, the status text and a Close button. The constructor builds the Swing
 * components only when a model is passed. updateModel reads the model's text arrays, status string
 * and state flags, and applies them on the event dispatch thread. A non-dispatch caller is blocked
 * until the update is done. onOpen runs one such refresh, so an opened view shows the current
 * state at once.
 */
package com.draralin.knime.node.tabletomatrix;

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

public class TableToMatrixNodeStdOutErrView extends NodeView { 

	private TableToMatrixNodeModel m_model;

	// gifs used for the state icon in the status panel
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));


	/**
	 * Shows one of the four static icons, chosen by updateModel from the model's state flags.
	 */
	JLabel iconLabel;

	/** 
	 * The constructor of the NodeView class.
	 * 
	 * @param nodeModel the NodeModel of this components.
	 */
	protected TableToMatrixNodeStdOutErrView(final NodeModel nodeModel, String title) {
		super(nodeModel);

		// Hides the framework's no-data label so that the text pane and status bar are what the
		// view shows.
		setShowNODATALabel(false);

		// The model must be a TableToMatrixNodeModel; any other non-null type fails here with a
		// ClassCastException.
		m_model = (TableToMatrixNodeModel) nodeModel;
		// With a null model no component is created, so the null checks on m_textArea and
		// m_statusField in updateModel skip those updates.
		if (nodeModel != null) {

			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);

			m_textArea = new JEditorPane(); 
			m_textArea.setContentType("text/plain");
			m_textArea.setText( " " );
			m_textArea.setEditable(false);

			// Style 0 is Font.PLAIN, so the text is plain Courier at 12 points.
			m_textArea.setFont(new Font("COURIER", 0, 12));

			m_scrollPane.setViewportView(m_textArea);

			m_scrollPane.setPreferredSize(new Dimension(500,500));

			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
			// The string constraints "Center" and "South" are BorderLayout positions: the text
			// fills the middle and the status bar sits below it.
			m_panel.add("Center", m_scrollPane);


			m_statusPanel = new JPanel();
			m_statusPanel.setLayout(new FlowLayout());
			m_statusLabel = new JLabel("Status:");
			m_statusField = new JTextField();
			m_statusField.setColumns(10);

			iconLabel = new JLabel( emptyIcon );
			m_statusPanel.add(iconLabel);


			m_statusPanel.add(m_statusLabel);
			m_statusPanel.add(m_statusField);

			m_closeButton = new JButton("Close");
			m_closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					closeView();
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
		// Refreshes on open so the view does not wait for a later updateModel call to show the
		// model's text and state.
		if (m_model != null) 
			updateModel(m_model);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateModel(final Object arg) {
		// The argument is not used; all values come from getNodeModel() inside the Runnable, which
		// runs on the Swing thread.
		try {

			Runnable r = new Runnable() {

				public void run() {

					TableToMatrixNodeModel model = (TableToMatrixNodeModel) getNodeModel();
					// need this to ensure thread safety
					// since we're using Swing.
					if (m_textArea != null) {
						// The content type is set before setText so the same text is read as HTML
						// or as plain text, following the flag in slot 0.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
						  m_textArea.setContentType("text/plain");
						}

						// Joins the three slot-0 strings, so "Header "+"body"+" footer" displays
						// "Header body footer". Moving the caret to the end scrolls the pane to
						// the newest output.
						m_textArea.setText(model.beforeViewText[0]+model.viewText[0]+model.afterViewText[0]);
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());

				    }

					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
					
					
					
					// The checks are ordered: running wins over every other flag. Cancel or error
					// wins over complete. So running plus error shows the animated icon, and error
					// plus complete shows the error icon.
					if ( model.m_isRunning ) {
						iconLabel.setIcon( animatedIcon );
					} else if ( model.m_isCanceled || model.m_isError ) {
						iconLabel.setIcon( errorIcon );
					} else if ( model.m_isComplete ) {
						iconLabel.setIcon( completeIcon );
					} else {
						iconLabel.setIcon( emptyIcon );
					}

				} };


				// Runs directly on the dispatch thread, because SwingUtilities.invokeAndWait
				// throws an Error when called from that thread.
				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					// Blocks the calling thread until the Swing thread has applied the update.
					SwingUtilities.invokeAndWait(r);
				}

		} catch (InterruptedException ie) {
			ie.printStackTrace();
			// Restores the interrupt flag that the wait cleared, so code further up can still see
			// the interrupt.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			// An exception thrown inside the Runnable arrives here wrapped and is only printed.
			ite.printStackTrace();
		}
	}

	/** Text pane showing the view text of the model. */
	public JEditorPane m_textArea = null;

	/** scrollpane containing m_textArea */
	public JScrollPane m_scrollPane = null;

	/** Main panel containing this view */
	public JPanel m_panel = null;

	/** Status panel below main panel, containing the status field, close button and status label. */
	public JPanel m_statusPanel = null;

	/** Status label. */
	public JLabel m_statusLabel = null;

	/** Status field with last status of the node. */
	public JTextField m_statusField = null;

	/** Close button. */
	public JButton m_closeButton = null;
}
