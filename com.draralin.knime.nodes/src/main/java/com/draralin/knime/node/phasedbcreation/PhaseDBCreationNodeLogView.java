/*
 * Shows the node model's log text, slot 1 of its view-text arrays, in a read-only scrolled editor
 * pane, with a status bar below it holding an icon, the status text and a Close button. The
 * constructor builds the Swing components only when a model is passed in. onOpen calls
 * updateModel, which copies the model's text, status and state flags into those components on the
 * event dispatch thread. The icon follows a fixed priority: running, then canceled or error, then
 * complete, else empty.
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
 * <h1>LOG VIEW</h1> 
 * Displays the most recent log info for this Node.<br>
 *
 */
public class PhaseDBCreationNodeLogView extends NodeView {

    /** The PhaseDBCreationNodeModel. */
    private PhaseDBCreationNodeModel m_model;
    
    /**
     * The icons are loaded once, when the class initialises, from paths relative to ResourceMgr's
     * package, and every instance of this view shares them.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    
    /**
     * Set only by a constructor call with a non-null model; updateModel calls setIcon on it
     * without a null check.
     */
    JLabel iconLabel;
    
    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link PhaseDBCreationNodeModel})
     * @param title the view title (not used)
     */
    protected PhaseDBCreationNodeLogView(final NodeModel nodeModel,
        String title) {
        // super must run first; the cast below throws ClassCastException for any other model type,
        // while null passes through.
        super(nodeModel);
        
    	this.setShowNODATALabel(false);
        
        m_model = (PhaseDBCreationNodeModel)nodeModel;
        
        // With a null model nothing is built, and every component field keeps its null initial
        // value.
        if (nodeModel != null) {
        	// create a panel with a scrolled text area
	        m_scrollPane = new JScrollPane(20, 30);
	        m_scrollPane.setAutoscrolls(true);
	        m_textArea = new JEditorPane();
	        // The content type is set before the text, because changing it replaces the editor's
	        // document.
	        m_textArea.setContentType("text/plain");
	        m_textArea.setText(" ");
	        m_textArea.setEditable(false);
	        m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
	        m_scrollPane.setViewportView(m_textArea);
	        m_scrollPane.setPreferredSize(new Dimension(500, 500));
	        
	        // Now create a message panel at the bottom
	        m_panel = new JPanel();
	        m_panel.setLayout(new BorderLayout());
	        // Uses BorderLayout's string constraints: the text fills the centre and the status bar
	        // sits at the bottom edge.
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
    		// Refreshes at once on opening, so the view shows the model's current state instead of
    		// the single-space placeholder.
    		this.updateModel(m_model);
    	}
    }
    
    /**
     * Refreshes the text, status and icon from the node model on the event dispatch thread.
     */
	public void updateModel(final Object arg) {
        // arg is ignored; the runnable re-reads the model through getNodeModel().
        try {
        	Runnable r = new Runnable() {
        		public void run() {
        			PhaseDBCreationNodeModel model = (PhaseDBCreationNodeModel)getNodeModel();
        			
        			// index 1 of the model's view text arrays holds the log text
        			if (m_textArea != null) {
		        		// Must precede setText: setContentType installs a new document, so text
		        		// set before it would be discarded.
		        		if (model.viewTextIsHTML[1]) {
		        			m_textArea.setContentType("text/html");
		        		} else {
		        			m_textArea.setContentType("text/plain");
		        		}
		        		// The three parts are joined as plain strings; a null part appears as the
		        		// word null.
		        		m_textArea.setText(model.beforeViewText[1] + model.viewText[1] + model.afterViewText[1]);
		        		// Moving the caret to the end, for example to offset 1200 in 1200
		        		// characters of text, scrolls the pane to the newest lines.
		        		m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
        			}
        			
        			if (m_statusField != null) {
        				m_statusField.setText(model.m_status);
        			}
        			// The checks run in order, so a model flagged both running and error still
        			// shows the animated icon.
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
        	// invokeAndWait throws an Error when called on the event dispatch thread, so in that
        	// case the runnable runs directly.
        	if (SwingUtilities.isEventDispatchThread()) {
        		r.run();
        	} else {
        		// Blocks the caller until the components are updated.
        		SwingUtilities.invokeAndWait(r);
        	}
        } catch (InterruptedException ie) {
        	ie.printStackTrace();
        	// Restores the interrupt flag that the blocking wait cleared, so callers can still see
        	// it.
        	Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
        	// Exceptions thrown inside the runnable arrive here wrapped and are only printed; on
        	// the direct path they propagate to the caller instead.
        	ite.printStackTrace();
        }
    }
}
