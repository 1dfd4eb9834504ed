/*
 * Shows a Boltz model's text output and job status in a scrolling read-only text pane, with a
 * status field, a state icon and a Close button underneath. onOpen and updateModel both rebuild
 * the whole display from fields read off the model. The text is three model strings joined
 * together, shown as HTML or plain text according to a model flag. The icon shows whether the job
 * is running, failed or was canceled, is complete, or is idle. Every update runs on the Swing
 * event thread, and a caller on any other thread waits until the update is done.
 */
package com.draralin.knime.node.boltz;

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
 * Standard out and error view for the Boltz node.
 */
public class BoltzNodeStdOutErrView extends NodeView {
   /**
    * Reference to the node model that created this node view.
    */
	private BoltzNodeModel m_model;

	/**
	 * These icons are loaded once per class, from resources found relative to ResourceMgr, and
	 * every view instance shares them.
	 */
	static ImageIcon animatedIcon = new ImageIcon( ResourceMgr.class.getResource("icons/working.gif") );
	static ImageIcon errorIcon = new ImageIcon( ResourceMgr.class.getResource("icons/error.gif") );
	static ImageIcon completeIcon = new ImageIcon( ResourceMgr.class.getResource("icons/complete.gif") );
	static ImageIcon emptyIcon = new ImageIcon( ResourceMgr.class.getResource("icons/empty.gif") );

	JLabel iconLabel;
    /**
     * Creates a new view.
     *
     * @param nodeModel The model (class: {@link BoltzNodeModel})
     * @param title The title ("Boltz StdOutErr View")
     */
	protected BoltzNodeStdOutErrView( NodeModel nodeModel, String title ) {

        super(nodeModel);   
        setShowNODATALabel(false);

        m_model = (BoltzNodeModel)nodeModel;

        // Components are built only when there is a model. Without one, m_textArea and
        // m_statusField stay null, and updateModel checks both before using them.
        if(nodeModel != null ) {
        	//
            // Create a new text pane within a scroll pane within a panel - use a border layout
            //
            m_scrollPane = new JScrollPane(20, 30);
            m_scrollPane.setAutoscrolls(true);
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            // set the font in this text area
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500, 500));


            // create a panel at the bottom for the job status stuff
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            m_panel.add("Center", m_scrollPane);

            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());
            m_statusLabel = new JLabel("Status:");
            m_statusField = new JTextField();
            m_statusField.setColumns(10);
            // Starts with the empty icon until the first update picks the icon for the model's
            // state.
            iconLabel = new JLabel( emptyIcon );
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

            // set the component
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
    	if(m_model != null) {
    		// Refreshes as soon as the view opens, so it shows the model's current output instead
    		// of the one-space placeholder text.
    		updateModel(m_model);
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void updateModel( final Object arg ) {

    	try {

    		Runnable r = new Runnable() {
    			@Override
    			public void run() {

    				BoltzNodeModel model = (BoltzNodeModel)(getNodeModel());
    				//update data in this view
    				if(m_textArea != null) {
    					// The content type is set before setText so that the new text is read as
    					// HTML or as plain text, whichever matches the flag.
    					if(model.viewTextIsHTML[0]) {
    						m_textArea.setContentType("text/html");
    					} else {
    						m_textArea.setContentType("text/plain");
    					}
    					// Only element 0 of each model array is read. The shown text is the before
    					// part, then the main text, then the after part.
    					m_textArea.setText( model.beforeViewText[0]  + model.viewText[0] + model.afterViewText[0] );
    					// Moves the caret to the end so the scroll pane shows the newest output.
    					m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
    				}

    				if( m_statusField != null ) {
    					m_statusField.setText( model.m_status );			    		
    				}

    				// Checks run in priority order. For example, a model with both m_isRunning and
    				// m_isError set still shows the working icon.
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
    		// On the event thread the update runs directly, because invokeAndWait throws an Error
    		// when it is called from that thread.
    		if (SwingUtilities.isEventDispatchThread()) {
    			r.run();
    		} else {
    			// Blocks the calling thread until the Swing thread has finished the refresh.
    			SwingUtilities.invokeAndWait( r );
    		}
    	} catch(InterruptedException ie) {
    		// Failures are printed, and the view keeps its previous contents.
    		ie.printStackTrace();
    		// Sets the interrupt flag again, so code further up the caller's stack can still see
    		// the interruption.
    		Thread.currentThread().interrupt();
    	} catch(InvocationTargetException ite) {
    		// Holds any exception that was thrown inside the runnable while it ran on the event
    		// thread.
    		ite.printStackTrace();
    	}
    }


}
