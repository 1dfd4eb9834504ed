/*
 * Shows the node model's captured output in a read-only monospaced pane, with a status strip
 * beneath it holding a state icon, a status text field and a close button. updateModel reads the
 * model's text pieces, status string and running, canceled, error and complete flags, and pushes
 * them into the Swing components on the event dispatch thread, blocking the caller until that is
 * done. onOpen calls it once so an opened view shows the current state. modelChanged does nothing,
 * so later refreshes happen only when updateModel is called.
 */
package com.draralin.knime.node.systembuilder;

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
 * <code>NodeView</code> for the "SystemBuilder" Node.
 * Creates a system using the SystemBuilder application
 */
public class SystemBuilderNodeStdOutErrView extends NodeView {

	private SystemBuilderNodeModel m_model;
	/**
	 * Icons are loaded once per class from resources beside ResourceMgr, and updateModel picks one
	 * of the four for each model state.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	JLabel iconLabel;
	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel The model (class: <code>SystemBuilderNodeModel</code>)
	 */
	protected SystemBuilderNodeStdOutErrView(final NodeModel nodeModel, String title) {
		super(nodeModel);
		setShowNODATALabel(false);
		m_model = (SystemBuilderNodeModel)nodeModel;

		// With a null model no components are built, so the m_ fields stay null and updateModel's
		// null checks skip the text and status updates.
		if(nodeModel != null) {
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
					closeView();
				}
			});
			m_statusPanel.add(m_closeButton);
			m_panel.add("South", m_statusPanel);
			
			// set the component that should be shown in the view
			setComponent(m_panel);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {
	}
	
	Thread flashingThread = null;
	boolean stopFlashingThread = false;
	boolean flashingOn = false;
	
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
		if(m_model != null) {
			updateModel(m_model);
		}
	}
	
	public JEditorPane m_textArea = null;
	public JScrollPane m_scrollPane = null;
	public JPanel m_panel = null;
	public JPanel m_statusPanel = null;
	public JLabel m_statusLabel = null;
	public JTextField m_statusField = null;
	public JButton m_closeButton = null;
	/**
	 * The argument is ignored, because the model is always read through getNodeModel.
	 */
	public void updateModel(Object arg) {

		try {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					SystemBuilderNodeModel model = (SystemBuilderNodeModel)getNodeModel();
					
					if(m_textArea != null) {
						// The model's view fields are one-element arrays read at index 0. The
						// content type is set before setText so that HTML is rendered rather than
						// shown as markup.
						if(model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						m_textArea.setText(model.beforeViewText[0]+model.viewText[0]+model.afterViewText[0]);
						// Moving the caret to the end makes the scroll pane follow the newest
						// output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					
					if(m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
					
					
					// The order sets precedence: running beats canceled or error, which beat
					// complete. For example, with m_isError and m_isComplete both true, the error
					// icon is shown.
					if(model.m_isRunning) {
						iconLabel.setIcon(animatedIcon);
					} else if(model.m_isCanceled || model.m_isError) {
						iconLabel.setIcon(errorIcon);
					} else if(model.m_isComplete) {
						iconLabel.setIcon(completeIcon);
					} else {
						iconLabel.setIcon(emptyIcon);
					}
				}
			};
			// Running directly when already on the event dispatch thread is needed because
			// invokeAndWait cannot be called from that thread.
			if(SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
			// Restores the interrupt flag that catching InterruptedException cleared, so the
			// caller can still see it.
			Thread.currentThread().interrupt();
		} catch(InvocationTargetException ite) {
			ite.printStackTrace();
		}
	}

}
