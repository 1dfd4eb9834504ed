/*
 * Shows a node model's accumulated text output in a read-only scroll pane, with a status bar
 * holding an icon, a status text field and a Close button. The constructor builds these components
 * only when a model is supplied. onOpen pushes the model's current state through updateModel,
 * which runs on the Swing event thread, replaces the whole text and picks an icon from the model's
 * running, canceled, error and complete flags. modelChanged does nothing, so the display refreshes
 * only when updateModel is called.
 */
package com.draralin.knime.node.mae2pdb;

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
 * <code>NodeView</code> for the "MAE2Pdb" Node, showing the model's
 * output text and run status.
 */
public class MAE2PdbNodeStdOutErrView extends NodeView {
	
	private MAE2PdbNodeModel m_model = null;
    
    /**
     * The icons are loaded once at class load, relative to ResourceMgr's package, and are shared
     * by every instance of this view.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource(
    			"icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource(
			"icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource(
			"icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource(
			"icons/empty.gif"));

    JLabel iconLabel;

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link MAE2PdbNodeModel})
     */
    protected MAE2PdbNodeStdOutErrView(final NodeModel nodeModel, String title) {
        super(nodeModel);

        // Keeps the text panel on screen even when the model has no data yet, instead of KNIME's
        // placeholder label.
        setShowNODATALabel(false);
        
        // The cast throws ClassCastException for any model that is not a MAE2PdbNodeModel.
        m_model = (MAE2PdbNodeModel)nodeModel;
        
        if (nodeModel != null) {
        	
    		m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    		m_scrollPane.setAutoscrolls(true);
    		m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
    		m_textArea.setText(" ");
    		m_textArea.setEditable(false);
    		// A monospaced font keeps column-aligned program output lined up.
    		m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
    		m_scrollPane.setViewportView(m_textArea);
    		m_scrollPane.setPreferredSize(new Dimension(500,500));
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
                	// closeView is NodeView's close routine, so the button closes the view the
                	// same way as closing its window.
                	MAE2PdbNodeStdOutErrView.this.closeView();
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
        
        public JEditorPane m_textArea = null;
        public JScrollPane m_scrollPane = null;
        public JPanel m_panel = null;
        public JPanel m_statusPanel = null;
    	
		public JLabel m_statusLabel = null;
		public JTextField m_statusField = null;
		public JButton m_closeButton = null;

        /**
    	 * Refreshes the text and status display from the node model.
    	 * 
    	 */
        public void updateModel(final Object arg) {
    		
    		try {
    	        Runnable r = new Runnable() {
        			public void run() {

        	    		MAE2PdbNodeModel model = (MAE2PdbNodeModel)(getNodeModel());
        				if (m_textArea != null) {
        					// The content type is set before setText because changing it replaces
        					// the editor kit and document. Setting it afterwards would discard the
        					// text just set.
        					if (model.viewTextIsHTML[0]==true) {
        						m_textArea.setContentType("text/html");
        					} else {
        						m_textArea.setContentType("text/plain");
        					}
        					
        					// Only element 0 of each of the three model arrays is read. The
        					// before, main and after parts are concatenated into one document on
        					// every refresh.
        					m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
        					m_textArea.setCaretPosition(m_textArea.getDocument().getLength()); // use this to keep display scrolled to the end of document
        				}
        				
        				if (m_statusField != null) m_statusField.setText(model.m_status);
        				
        				// The order sets the precedence: running beats canceled or error, which
        				// beats complete. For example, a model flagged both running and error
        				// shows the animated icon.
        				if (model.m_isRunning) {
        					iconLabel.setIcon(animatedIcon);
        				} else if ((model.m_isCanceled) ||
        						   (model.m_isError)) {
        					iconLabel.setIcon(errorIcon);
        				} else if (model.m_isComplete) {
        					iconLabel.setIcon(completeIcon);
        				} else {
        					iconLabel.setIcon(emptyIcon);
        				}
                    }            	
    			};
    			if (SwingUtilities.isEventDispatchThread()) {
    				// If we're already on the GUI thread, we can safely perform 
    			    //  the work directly
    			    r.run();
    		    } else {
    			    // Switch to the GUI thread to do our work
    			    SwingUtilities.invokeAndWait(r);
    		    }
    		    
    		} catch (InterruptedException ie) {
    			ie.printStackTrace();
    			// Catching InterruptedException clears the thread's interrupt flag. Re-setting it
    			// lets callers further up still see the interruption.
    			Thread.currentThread().interrupt();
    		} catch (InvocationTargetException ite) {
    			// Exceptions thrown inside the Runnable arrive wrapped in
    			// InvocationTargetException and are only printed, not rethrown to the caller.
    			ite.printStackTrace();
    		}
    	}    	

}
