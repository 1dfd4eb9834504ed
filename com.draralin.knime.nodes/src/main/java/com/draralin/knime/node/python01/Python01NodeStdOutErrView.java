/*
 * Shows a node's output and run state in a window: a read-only editor pane in a scroll pane, over
 * a status bar with a state icon, status text and a Close button. updateModel reads the model's
 * text pieces, status string and state flags, and writes them into these widgets on the Swing
 * event thread. onOpen calls it once, and modelChanged does nothing, so later refreshes need
 * further calls to updateModel.
 */
package com.draralin.knime.node.python01;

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

public class Python01NodeStdOutErrView extends NodeView {
	
	
	private Python01NodeModel m_model;
    
	/**
	 * The icons are loaded once per class from resources resolved against ResourceMgr's package
	 * and shared by all views.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));  
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	JLabel iconLabel;

	protected Python01NodeStdOutErrView(final NodeModel nodeModel, final String title) {
		super(nodeModel);
		
		setShowNODATALabel(false); 
		
		// Casting a null model gives null, and then no widget is built; that is why updateModel
		// checks m_textArea and m_statusField.
		m_model = (Python01NodeModel) nodeModel;
		
		
		if (nodeModel != null) {
	        
			// 20 and 30 are Swing's as-needed policies for the vertical and horizontal scroll
			// bars.
			m_scrollPane = new JScrollPane(20, 30);	
			m_scrollPane.setAutoscrolls(true);
			
			m_textArea = new javax.swing.JEditorPane();          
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
	    	
	    	// The empty icon shows until the first updateModel picks one from the model's flags.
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
	    	
	    	setComponent(m_panel);	  	        

	
	    }
	
	}

    
    
    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;

	public javax.swing.JEditorPane m_textArea = null;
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
	    	updateModel(m_model);
	    }
		
	}
	
	
    public void updateModel(final Object arg) {
    	
    	try {

    		Runnable r = new Runnable() {
    			public void run() {
    				
    		    	final Python01NodeModel model = (Python01NodeModel) getNodeModel();

    				if (m_textArea != null) {
    					// The content type is set before setText, so the joined text is parsed as
    					// HTML or shown plain. Only element 0 of each array is read.
    					if (model.viewTextIsHTML[0]) {
    						m_textArea.setContentType("text/html");
    					}
    					else {
    						m_textArea.setContentType("text/plain");
    					}
    		     		m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
        				// Putting the caret at the document end scrolls the pane to the newest
        				// output.
        				m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
    				}
    					  
    				
    				if (m_statusField != null) {
    					m_statusField.setText(model.m_status);
    				}

    		    	// Running beats canceled or error, which beats complete. For example,
    		    	// m_isError and m_isComplete both set shows the error icon, and no flag set
    		    	// shows the empty icon.
    		    	if (model.m_isRunning) {
    		    		iconLabel.setIcon(animatedIcon);
    		    	}
    		    	else
    		    	if (model.m_isCanceled || model.m_isError) {
    		    		iconLabel.setIcon(errorIcon);
    		    	}
    		    	else
       		    	if (model.m_isComplete) {
    		    		iconLabel.setIcon(completeIcon);
    		    	}
    		    	else {
    		    		iconLabel.setIcon(emptyIcon);
    		    	}

    	        }
    	    };

    	    // invokeAndWait throws when called on the event thread, so the runnable runs directly
    	    // there; any other caller blocks until the widgets are updated.
    	    if (SwingUtilities.isEventDispatchThread()) {
    	        r.run();
    	    } 
    	    else {
            	SwingUtilities.invokeAndWait(r);
    	    }
    		

    	} catch (InterruptedException ie) {
    		ie.printStackTrace();
    		// This restores the interrupt flag that the exception cleared.
    		Thread.currentThread().interrupt();
    	} catch (InvocationTargetException ite) {
    		// Exceptions thrown inside the runnable arrive wrapped here and are only printed.
    		ite.printStackTrace();
    	}
       	
    }
    
}
