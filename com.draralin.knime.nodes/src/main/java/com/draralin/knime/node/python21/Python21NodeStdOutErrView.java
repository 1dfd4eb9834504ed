/*
 * Shows a script run's output and state in a window. An editor pane in a scroll pane fills the
 * centre, and a bottom row holds a state icon, a status text field and a close button. updateModel
 * pulls the text, status string and state flags from the node model and pushes them into these
 * widgets on the Swing event thread. onOpen calls it so that a freshly opened view shows the
 * current state. The constructor builds widgets only when a model is given.
 */
package com.draralin.knime.node.python21;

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
 * View showing the output text and run status of the node.
 */
public class Python21NodeStdOutErrView extends NodeView {

	private Python21NodeModel m_model;

	/**
	 * The icons are loaded once per class from resources next to ResourceMgr and are shared by
	 * every view.
	 */
	static ImageIcon animatedIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/empty.gif"));

	JLabel iconLabel;
	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model (class: {@link Python21NodeModel})
	 */
	protected Python21NodeStdOutErrView(final NodeModel nodeModel, String title) {
		super(nodeModel);

		// This turns off the framework's no-data placeholder so this panel is shown instead.
		setShowNODATALabel(false);

		// keep a typed reference to the model
		m_model = (Python21NodeModel) nodeModel;
		
		// Widgets are built only for a non-null model; updateModel checks the text area and status
		// field for null before using them.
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

			// deifne a size for panel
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

	@Override
	protected void modelChanged() {
		// nothing to do here - updates go through updateModel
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
	protected void onClose() {
		flashingThread = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() {
		// show the model's current state
		if (m_model != null)
			updateModel(m_model);
	}

	public void updateModel(Object arg) {

		try {
			Runnable r = new Runnable() {
				public void run() {

					Python21NodeModel model = (Python21NodeModel) getNodeModel();

					if (m_textArea != null) {
						// The content type is set before the text so the text is read as HTML or
						// plain text. Setting it installs a new document, so it must not come
						// after setText.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						// Only element 0 of each model array is used, and the three parts are
						// joined in this order.
						m_textArea.setText(model.beforeViewText[0]+model.viewText[0]+model.afterViewText[0]);
						// Moving the caret to the end of the document scrolls the view to the
						// newest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}

					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}

					// Running wins over canceled or error, which win over complete. For example,
					// m_isRunning and m_isError both true shows the animated icon, and no flag set
					// shows the empty icon.
					if (model.m_isRunning) {
						iconLabel.setIcon(animatedIcon);	
						
					} else if(model.m_isCanceled || model.m_isError){
						iconLabel.setIcon(errorIcon);							
					} else {
						if(model.m_isComplete){
							iconLabel.setIcon(completeIcon);
						}else{
							iconLabel.setIcon(emptyIcon);
						}						
					}				
					
					
				}
			};
			// On the event thread the update runs at once. From another thread, invokeAndWait
			// blocks the caller until the widgets are updated.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}

		} catch (InterruptedException ie) {
			// An interrupt or a failure inside the update is printed. The caller continues.
			ie.printStackTrace();
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here for the calling thread to see.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			// This exception wraps one thrown inside the update runnable.
			ite.printStackTrace();
		}

	}
}
