/*
 * Shows a node's text output in a read-only scrolling pane, with a status bar below it holding a
 * run-state icon, the status text and a Close button. The constructor builds the widgets once.
 * After that, onOpen and every updateModel call copy entry 0 of the model's before, main and after
 * view texts, its HTML flag, its status string and its run flags into those widgets. The copy
 * always runs on the Swing event thread, and a caller on any other thread blocks until the widgets
 * are refreshed.
 */
package com.draralin.knime.node.combiglidelibraryenumeration;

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

public class CombiGlideLibraryEnumerationNodeLogView extends NodeView {

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model.
	 */
	protected CombiGlideLibraryEnumerationNodeLogView(final NodeModel nodeModel, String title) {
		super(nodeModel);
		setShowNODATALabel(false);
		// set the model object
		m_model = (CombiGlideLibraryEnumerationNodeModel) nodeModel;
		// A null model passes the cast above but builds no widgets, so every widget field stays
		// null and the view gets no component; onOpen then skips its refresh because m_model is
		// null.
		if (nodeModel != null) {
			m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);
			// The single space is placeholder text until the first updateModel call replaces it,
			// and the pane is not editable, so users can read the log but not change it.
			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new Font("COURIER",Font.PLAIN,12));
			m_scrollPane.setViewportView(m_textArea);
			// The preferred size of 500 by 500 pixels sets the window's initial size; scroll bars
			// appear only when the text is larger than the viewport.
			m_scrollPane.setPreferredSize(new Dimension(500, 500));
			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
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
			// The listener runs on the Swing event thread and only asks the framework to close
			// this view.
			m_closeButton = new JButton("Close");
			m_closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					CombiGlideLibraryEnumerationNodeLogView.this.closeView();
				}
			});
			m_statusPanel.add(m_closeButton);
			m_panel.add("South", m_statusPanel);
			setComponent(m_panel);
		}
	}
	
	/**
	 * Each icon loads once per class, from the icons folder beside ResourceMgr; updateModel swaps
	 * them on iconLabel to show the run state.
	 */
	static ImageIcon animatedIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/working.gif"));

	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class
			.getResource("icons/error.gif"));

	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class
			.getResource("icons/complete.gif"));

	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class
			.getResource("icons/empty.gif"));

	
	JLabel iconLabel;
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

	private CombiGlideLibraryEnumerationNodeModel m_model;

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
		// Fills the widgets as soon as the window opens, so it never shows the placeholder until
		// some later updateModel call.
		if (m_model != null) {
			updateModel(m_model);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateModel(final Object arg) {
		try {
			Runnable task = new Runnable() {
				public void run() {
					// The model is read again through getNodeModel, not taken from arg, so the
					// argument's value has no effect.
					CombiGlideLibraryEnumerationNodeModel model = (CombiGlideLibraryEnumerationNodeModel) getNodeModel();
					if (m_textArea != null) {
						// The content type is set before the text because changing the type
						// replaces the pane's document, and any text set earlier would be lost.
						if (model.viewTextIsHTML[0]) {
							CombiGlideLibraryEnumerationNodeLogView.this.m_textArea
									.setContentType("text/html");
						} else {
							CombiGlideLibraryEnumerationNodeLogView.this.m_textArea
									.setContentType("text/plain");
						}
						// A null entry shows as the word null, since Java string concatenation
						// turns null into that word.
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// Moving the caret to the end scrolls the pane to the newest output.
						m_textArea.setCaretPosition(m_textArea.getDocument()
								.getLength());
					}
					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
					// The flags are checked in priority order: a model with both m_isRunning and
					// m_isError set shows the working icon, and the error icon appears only once
					// m_isRunning is false.
					if (model.m_isRunning ) {
						iconLabel.setIcon(animatedIcon);
					} else if (model.m_isCanceled || model.m_isError ) {
						iconLabel.setIcon(errorIcon);						
					} else if (model.m_isComplete) {
						iconLabel.setIcon(completeIcon);						
					} else {
						iconLabel.setIcon(emptyIcon);						
					}
				}
			};
			// invokeAndWait throws an Error when called from the event thread itself, so on that
			// thread the task runs directly.
			if (SwingUtilities.isEventDispatchThread()) {
				task.run();
			} else {
				SwingUtilities.invokeAndWait(task);
			}
		} catch (InterruptedException ie) {
			// An interruption or an exception inside the task is printed, and the widgets
			// keep their previous contents.
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
	}

}
