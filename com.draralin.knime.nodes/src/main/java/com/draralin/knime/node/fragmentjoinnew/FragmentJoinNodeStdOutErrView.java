/*
 * Shows the fragment join model's text output in a read-only editor pane, with a status icon, a
 * status text field and a close button. updateModel reads the first element of the model's text
 * arrays, its HTML flag and its run-state flags, and redraws the components on the Swing event
 * thread. When called from another thread it waits until the redraw is done. onOpen runs one
 * refresh; modelChanged does nothing, so later refreshes come only from explicit updateModel
 * calls.
 */
package com.draralin.knime.node.fragmentjoinnew;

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

public class FragmentJoinNodeStdOutErrView extends NodeView {

	/**
	 * The cast in the constructor throws ClassCastException for any model other than
	 * FragmentJoinNodeModel.
	 */
	private FragmentJoinNodeModel m_model;
	
	/**
	 * The icons are loaded once per class, through ResourceMgr's class loader, and shared by all
	 * views.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	
	JLabel iconLabel;

	protected FragmentJoinNodeStdOutErrView(final NodeModel nodeModel, final String title) {
		super(nodeModel);
		
		setShowNODATALabel(false);

		m_model = (FragmentJoinNodeModel)nodeModel;
		
		
		
		// With a null model no components are built and setComponent is never called.
		if (nodeModel != null) {
    		m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    		m_scrollPane.setAutoscrolls(true);
    		m_textArea = new JEditorPane();
    		// Starts as plain text; updateModel switches the content type on each refresh.
    		m_textArea.setContentType("text/plain");
    		m_textArea.setText(" ");
    		m_textArea.setEditable(false);
    		m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
    		m_scrollPane.setViewportView(m_textArea);
    		m_scrollPane.setPreferredSize(new Dimension(500,500));
    
    		m_panel = new JPanel();
    		m_panel.setLayout(new BorderLayout());
    		m_panel.add("Center",m_scrollPane);
    		
    		m_statusPanel = new JPanel();
    		m_statusPanel.setLayout(new FlowLayout());
    		m_statusLabel = new JLabel("Status:");
    		m_statusField = new JTextField();
    		m_statusField.setColumns(10);
    		
            // Starts blank; updateModel swaps in an icon based on the model's state.
            iconLabel = new JLabel(emptyIcon);
            
            m_statusPanel.add(iconLabel);
    		m_statusPanel.add(m_statusLabel);
    		m_statusPanel.add(m_statusField);
    
    		m_closeButton = new JButton("Close");
    		m_closeButton.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent ae) {
    				// closeView is the framework's close path, and it leads to onClose.
    				closeView();
    			}
    		});
    		m_statusPanel.add(m_closeButton);
    		
    		
    		m_panel.add("South",m_statusPanel);
    		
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

	protected void onClose() {
		flashingThread = null;
	}

	protected void onOpen() {
		if (m_model != null) {
			updateModel(m_model);
		}
	}

	/**
	 * The argument is ignored; the model is read again through getNodeModel inside the runnable.
	 */
	public void updateModel(final Object arg) {
		try {
			Runnable r = new Runnable() {
				public void run() {
					FragmentJoinNodeModel model = (FragmentJoinNodeModel)getNodeModel();
					if (m_textArea != null) {
						// The content type is set before setText so the text is parsed as HTML or
						// plain text to match the model flag.
						if(model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						// Each refresh replaces the whole text with the before, main and after
						// parts joined in that order.
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// Moving the caret to the end scrolls to the newest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}

					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}

                    // Choose the status icon from the model's run state
                    if (model.m_isRunning) {
                        iconLabel.setIcon(animatedIcon);
                    }
                    else if (model.m_isCanceled || model.m_isError) {
                        iconLabel.setIcon(errorIcon);
                    }
                    else if (model.m_isComplete) {
                        iconLabel.setIcon(completeIcon);
                    }
                    else {
                        iconLabel.setIcon(emptyIcon);
                    }

				}
			};
			// Components are changed only on the event dispatch thread; invokeAndWait blocks the
			// caller until the refresh ends.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}

		} catch (InterruptedException ie) {
			// Sets the interrupt flag again so code further up the caller's thread still sees the
			// interruption.
			Thread.currentThread().interrupt();
			ie.printStackTrace();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}

	}

}
