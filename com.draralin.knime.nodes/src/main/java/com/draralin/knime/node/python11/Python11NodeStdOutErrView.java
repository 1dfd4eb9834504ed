/*
 * Shows the node's captured text output in a read-only editor pane, with a status bar below it
 * holding a state icon, a status text and a close button. The constructor builds this layout only
 * when given a model. onOpen and updateModel then copy the model's text, HTML flag, status string
 * and state flags into the components on the Swing event thread. modelChanged does nothing, so the
 * display changes only when the view opens or updateModel is called.
 */
package com.draralin.knime.node.python11;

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
 * <code>NodeView</code> showing the standard output and error of the Python script node.
 */
public class Python11NodeStdOutErrView extends NodeView {

	private Python11NodeModel m_model;
	
	/**
	 * These icons are loaded once per class and shared by every view; the relative paths resolve
	 * against ResourceMgr's package.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	
	JLabel iconLabel;
	
	
    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link Python11NodeModel})
     */
	protected Python11NodeStdOutErrView(final NodeModel nodeModel, String title) {
        super(nodeModel);
        
		setShowNODATALabel(false);
        
		// A null model casts to null, leaves every component field null and skips setComponent.
		m_model = (Python11NodeModel)nodeModel;
		
        if (nodeModel != null) {

        	
        	m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        	m_scrollPane.setAutoscrolls(true);
        	
        	
			m_textArea = new JEditorPane();
			// The pane starts as plain text holding one space; updateModel picks the content type
			// on each refresh.
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
			m_scrollPane.setViewportView(m_textArea);
			m_scrollPane.setPreferredSize(new Dimension(500,500));

			
			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
			m_panel.add(BorderLayout.CENTER, m_scrollPane);
			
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
			
			m_panel.add(BorderLayout.SOUTH, m_statusPanel);
			
			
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
	 * Wraps the whole refresh in one Runnable so every component update happens on the event
	 * dispatch thread, reading the model through getNodeModel.
	 */
	public void updateModel(Object arg) {
		
		try {
			
			Runnable r = new Runnable() {
			      public void run() {
			    	Python11NodeModel model = (Python11NodeModel)getNodeModel();

					
					if (m_textArea != null) 
					{
						// The content type is set before the text because changing it installs a
						// new document, which would discard any text set earlier.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						
						// The shown text is the first element of each of the model's three text
						// arrays, joined in order with no separator.
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);

						// scroll to most recent text & leave caret at end of doc
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
						
					}
					
					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
					
					
					// The order sets precedence: a running model shows the working icon even if
					// its error flag is also set. The complete icon appears only when running,
					// canceled and error are all false.
					if (model.m_isRunning)
					{
						// working icon
						iconLabel.setIcon(animatedIcon);
					}
					else if (model.m_isCanceled || model.m_isError)
					{
						// error icon
						iconLabel.setIcon(errorIcon);
					}
					else if (model.m_isComplete)
					{
						// complete icon
						iconLabel.setIcon(completeIcon);
					} 
					else 
					{
						// clean icon
						iconLabel.setIcon(emptyIcon);
					}
			      }
			};
			

			
			// invokeAndWait may not be called from the event thread itself, so a call already on
			// it runs the update directly. From any other thread the caller blocks until the
			// update finishes.
			if (SwingUtilities.isEventDispatchThread()) {
			    r.run();
			} 
			else {
			    SwingUtilities.invokeAndWait(r);
			}
			
		}
		catch (InterruptedException ie) {
			// An interruption or an exception from the update is printed, and the view keeps
			// whatever it showed before.
			ie.printStackTrace();
			// Restores the interrupt status so code further up the stack can still see the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
		
	}
	
}
