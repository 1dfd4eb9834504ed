/*
 * Shows a sort-filter node's run output in a read-only scrolling text pane, with a status line, a
 * state icon and a Close button underneath. The view keeps no text of its own. Each updateModel
 * call, including the one made when the view opens, reads the model's text arrays and flags and
 * redraws everything on the Swing event thread. The model fields read here are beforeViewText,
 * viewText, afterViewText, viewTextIsHTML, m_status and the running, canceled, error and complete
 * flags.
 */
package com.draralin.knime.node.sortfilter;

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

/**
 * <code>NodeView</code> for the "sort-filterCLI" Node.
 * 
 */
public class SortFilterNodeLogView extends NodeView {
	
	/** the model of the sort-filter node, to get information from */
	private SortFilterNodeModel m_model;
	/**
	 * Icons are static, so they are loaded once when the class is initialized and shared by every
	 * open view.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class
		.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class
		.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class
		.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class
		.getResource("icons/empty.gif"));
	
	JLabel iconLabel; // the display icon for the state
	
	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *           The model (class: <code>SortFilterNodeModel</code>)
	 * @param title
	 */
	protected SortFilterNodeLogView(final NodeModel nodeModel, String title) {
		super(nodeModel);
		setShowNODATALabel(false); // it's got text showing, so this is false
		m_model = (SortFilterNodeModel) nodeModel;
		// With a null model no components are built and the Swing fields stay null, which is why
		// updateModel tests m_textArea and m_statusField before using them.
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
	public JEditorPane m_textArea = null;
	public JScrollPane m_scrollPane = null;
	public JPanel m_panel = null;
	public JPanel m_statusPanel = null;
	public JLabel m_statusLabel = null;
	public JTextField m_statusField = null;
	public JButton m_closeButton = null;
	
	protected void modelChanged() {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onClose() {
		// Only drops the thread reference; nothing here stops a running thread.
		flashingThread = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() {
		// Refreshes at once so an opened view shows the model's current text and state instead of
		// the single-space placeholder.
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
			Runnable r = new Runnable() {
				public void run() {
					// The model is fetched again through getNodeModel; the arg passed to
					// updateModel is not used.
					SortFilterNodeModel model = (SortFilterNodeModel) getNodeModel();
					if (m_textArea != null) {
						// The content type is set before setText, so the new text is parsed as
						// HTML or plain text to match the flag.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0]
							+ model.afterViewText[0]);
						// Moving the caret to the end scrolls the pane to the newest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					if (m_statusField != null)
						m_statusField.setText(model.m_status);
					// Icon precedence is running, then canceled or error, then complete, then
					// empty; e.g. running with m_isError also true still shows the animated icon.
					if (model.m_isRunning) {
						iconLabel.setIcon(animatedIcon);
					} else if (model.m_isCanceled || model.m_isError)
						iconLabel.setIcon(errorIcon);
					else if (model.m_isComplete)
						iconLabel.setIcon(completeIcon);
					else
						iconLabel.setIcon(emptyIcon);
				}
			};
			// invokeAndWait throws an Error if called on the event thread itself, so the update
			// runs directly there; from any other thread the caller blocks until the Swing update
			// finishes.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
			
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			// Restores the interrupt flag cleared by the caught exception, so code further up can
			// still see the interruption.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			// Exceptions thrown inside the runnable arrive wrapped here and are only printed, not
			// rethrown.
			ite.printStackTrace();
		}
	}
}
