/*
 * Shows the text the node captured from standard out and error, slot 0 of the model's view-text
 * arrays, in a read-only scrolled pane, with an icon, status text and Close button below it.
 * Components exist only if the constructor received a model. On opening, updateModel pulls the
 * model's text, status and flags and writes them to the components on the event dispatch thread.
 * The icon reflects running, then canceled or error, then complete, otherwise empty.
 */
package com.draralin.knime.node.phasedbcreation;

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
 * <code>NodeView</code> for the "PhaseDBCreation" Node.
 * 
 * <br><br>
 * 
 * <h1>STANDARD OUT & ERROR VIEW</h1>
 * Displays text that is written to std out/error while running this Node.<br>
 * Use this for debugging when troubleshooting issues with this Node.<br>
 * 
 */
public class PhaseDBCreationNodeStdOutErrView extends NodeView {
	
    /** The PhaseDBCreationNodeModel. */
    private PhaseDBCreationNodeModel m_model;
    
    /**
     * Class-level icons, resolved against ResourceMgr's package when the class first loads and
     * shared across all instances.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    
    /**
     * Assigned only by the constructor when a model is present; updateModel uses it unguarded.
     */
    JLabel iconLabel;

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link PhaseDBCreationNodeModel})
     * @param title the view title (not used)
     */
    protected PhaseDBCreationNodeStdOutErrView(final NodeModel nodeModel,
    		String title) {
        // The superclass call comes first; a model of another class makes the cast below fail with
        // ClassCastException.
        super(nodeModel);
        
        this.setShowNODATALabel(false);
        
        m_model = (PhaseDBCreationNodeModel)nodeModel;
        
        // If no model is given, the view gets no components and all the fields stay null.
        if (nodeModel != null) {
        	// create a panel with a scrolled text area
	        m_scrollPane = new JScrollPane(20, 30);
	        m_scrollPane.setAutoscrolls(true);
	        m_textArea = new JEditorPane();
	        // Plain text is the initial type, and the single space is a placeholder until the
	        // first update.
	        m_textArea.setContentType("text/plain");
	        m_textArea.setText(" ");
	        m_textArea.setEditable(false);
	        m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
	        m_scrollPane.setViewportView(m_textArea);
	        m_scrollPane.setPreferredSize(new Dimension(500, 500));
	        
	        // Now create a message panel at the bottom
	        m_panel = new JPanel();
	        m_panel.setLayout(new BorderLayout());
	        // "Center" and "South" are BorderLayout constraints: the scroll pane takes the
	        // remaining space and the status row sits at the bottom.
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
	        
	        this.setComponent(m_panel);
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
    /**
     * {@inheritDoc}
     */
    protected void modelChanged() {
        // NOT USED CURRENTLY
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
    		// An immediate refresh, so opening the view shows the captured output gathered so far.
    		this.updateModel(m_model);
    	}
    }
    
    /**
     * Refreshes the text, status and icon from the node model on the event dispatch thread.
     */
	public void updateModel(final Object arg) {
        // The argument goes unused; the node model is fetched again inside the runnable.
        try {
        	Runnable r = new Runnable() {
        		public void run() {
        			PhaseDBCreationNodeModel model = (PhaseDBCreationNodeModel)getNodeModel();
        			
        			// index 0 of the model's view text arrays holds the std out/error text
        			if (m_textArea != null) {
		        		// The type is switched before the text is set, since setContentType swaps
		        		// in a new document and would drop existing text.
		        		if (model.viewTextIsHTML[0]) {
		        			m_textArea.setContentType("text/html");
		        		} else {
		        			m_textArea.setContentType("text/plain");
		        		}
		        		// String concatenation of prefix, body and suffix; any null part shows as
		        		// null.
		        		m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
		        		// Caret placed at the document length, for example 500 for 500 characters,
		        		// so the newest output is scrolled into view.
		        		m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
        			}
        			
        			if (m_statusField != null) {
        				m_statusField.setText(model.m_status);
        			}
        			// Evaluated top down, so a running model shows the animated icon even if its
        			// error flag is also set.
        			if (model.m_isRunning) {
        	        	iconLabel.setIcon(animatedIcon);
        	        } else if (model.m_isCanceled || model.m_isError) {
        	        	iconLabel.setIcon(errorIcon);
        	        } else if (model.m_isComplete) {
        	        	iconLabel.setIcon(completeIcon);
        	        } else {
        	        	iconLabel.setIcon(emptyIcon);
        	        }
		        }
        	};
        	// Running directly on the event dispatch thread avoids the Error that invokeAndWait
        	// throws there.
        	if (SwingUtilities.isEventDispatchThread()) {
        		r.run();
        	} else {
        		// Waits until the runnable finishes before returning.
        		SwingUtilities.invokeAndWait(r);
        	}
        } catch (InterruptedException ie) {
        	ie.printStackTrace();
        	// Re-sets the interrupt status cleared by the wait, so the caller can still see it.
        	Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
        	// Failures inside the runnable arrive wrapped and are just printed; when run directly
        	// they propagate instead.
        	ite.printStackTrace();
        }
    }
}
