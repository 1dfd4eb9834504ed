/*
 * Displays the ApplyHTreat model's captured text and run state: a read-only, scrolling editor pane
 * sits above a status bar with a state icon, a status text field and a Close button. The widgets
 * exist only when the constructor receives a model. onOpen triggers updateModel, which reads the
 * model's text pieces, HTML flag, status string and state flags into the widgets. That Swing work
 * always happens on the event dispatch thread, inline if the caller is already on it, otherwise
 * through a blocking hand-off.
 */
package com.draralin.knime.node.applyhtreat;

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

public class ApplyHTreatNodeStdOutErrView extends NodeView {

    private ApplyHTreatNodeModel m_model;
        
    /**
     * Loaded once per class from resources beside ResourceMgr and shared by every instance of this
     * view.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel iconLabel ;
    
    /**
     * A new view of a node displays visual aspects of models and their 
     * contents.
     * 
     * @param nodeModel The model (class: {@link ApplyHTreatNodeModel})
     */
    protected ApplyHTreatNodeStdOutErrView(final NodeModel nodeModel, String title) {        
        super(nodeModel);

        // Suppresses the framework's no-data label so the panel built here shows in every model
        // state.
        setShowNODATALabel(false);
        
        // A null model passes the cast as null, and the null check below then leaves all widgets
        // unbuilt.
        m_model = (ApplyHTreatNodeModel)nodeModel;
        
        if (nodeModel != null) {
            
	         m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	         m_scrollPane.setAutoscrolls(true);
	                 
	         m_textArea = new JEditorPane();
	         m_textArea.setContentType("text/plain");
	         m_textArea.setText(" ");
	         m_textArea.setEditable(false);
	         // A monospaced font keeps column-aligned text in line.
	         m_textArea.setFont(new Font("COURIER",Font.PLAIN,12));
	         m_scrollPane.setViewportView(m_textArea); 
	         m_scrollPane.setPreferredSize(new Dimension(500,500));
	         
	         m_panel = new JPanel();
	         m_panel.setLayout(new BorderLayout());
	         m_panel.add(BorderLayout.CENTER,m_scrollPane);
	
            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());

            m_statusLabel = new JLabel("Status:");
            m_statusField = new JTextField();
            m_statusField.setColumns(10);
            
            // Shows the blank icon until updateModel sets one that matches the model's state.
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
             
             m_panel.add(BorderLayout.SOUTH,m_statusPanel);
             
             setComponent(m_panel);
        }
    }
    
    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;


 	public JEditorPane 		m_textArea = null;
    public JScrollPane		m_scrollPane = null;
    public JPanel			m_panel = null;
    public JPanel			m_statusPanel = null;
    public JLabel			m_statusLabel = null;
    public JTextField		m_statusField = null;     
    public JButton			m_closeButton = null;     

    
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
		
        if (m_model != null) {
			// Pulls the current state into the view on opening, because modelChanged is empty and
			// does not refresh it.
			updateModel(m_model);
	    }
    }

    /**
    * Refreshes the view from the current state of the node model.
    * See updateModel(Object arg) in NodeView.
    * @param arg ignored; the view reads the node model directly
    */
    @Override
	public void updateModel (Object arg) {
    	try {
    		Runnable r = new Runnable() {
    			@Override
    			public void run() {
 
    	
    		        ApplyHTreatNodeModel model = (ApplyHTreatNodeModel) getNodeModel();
    				
    				if (m_textArea != null) {
    					// Setting the content type before the text makes the pane parse it as HTML
    					// or plain text per the model's flag; each of these model fields is read
    					// at index 0.
    					if ( model.viewTextIsHTML[0]) {
    						m_textArea.setContentType("text/html");
    					} else {
    						m_textArea.setContentType("text/plain");
    					}

    					m_textArea.setText(model.beforeViewText[0]+model.viewText[0]+model.afterViewText[0]);
    					// Putting the caret at the document end keeps the newest text in view.
    					m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
    				}

    				if (m_statusField  != null) { 
    					m_statusField.setText(model.m_status);
    				}    				

    				// Checks run in priority order: running, then canceled or error, then
    				// complete; a model both canceled and complete shows the error icon.
    				if (model.m_isRunning) {
    				    iconLabel.setIcon(animatedIcon);
    				} else if ( model.m_isCanceled || model.m_isError ) {
    				    iconLabel.setIcon(errorIcon);
    				} else if ( model.m_isComplete ) {
                        iconLabel.setIcon(completeIcon);   				    
    				} else {
    				    iconLabel.setIcon(emptyIcon);
    				}
				                
    			};
    		};
    		
    		// Calling invokeAndWait from the event dispatch thread is not allowed, so on that
    		// thread the runnable runs directly.
    		if (SwingUtilities.isEventDispatchThread()) {
    		    r.run();
    		} else {
    		    SwingUtilities.invokeAndWait(r);
    		}

    	} catch (InterruptedException ie) {
    		ie.printStackTrace();
    		// Re-sets the interrupt flag cleared by the exception so code further up can still
    		// detect the interrupt.
    		Thread.currentThread().interrupt();
    	} catch (InvocationTargetException ite) {
    		ite.printStackTrace();
    	}
    }
}
