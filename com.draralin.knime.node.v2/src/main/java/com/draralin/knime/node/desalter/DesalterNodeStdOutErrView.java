/*
 * Displays a Desalter model's text output in a read-only editor pane, with a status field, a state
 * icon and a Close button beneath it. updateModel reads the model's text arrays, status string and
 * state flags, then pushes them into these components on the event dispatch thread and waits for
 * that to finish. onOpen triggers one refresh, while modelChanged does nothing. The components are
 * built only when a model is given.
 */
package com.draralin.knime.node.desalter;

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
 * <code>NodeView</code> for the "Desalter" Node.
 * 
 *
 */

public class DesalterNodeStdOutErrView extends NodeView {
	
	private DesalterNodeModel m_model;
	
    /**
     * Icons are loaded once per class from resources resolved relative to ResourceMgr and are
     * shared by all views.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    
    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link DesalterNodeModel})
     * @param title the title of the view
     */
	protected DesalterNodeStdOutErrView(final NodeModel nodeModel, String title) {
		super(nodeModel);
		setShowNODATALabel(false);
		
		// Casting before the null check does no harm, since a null reference casts without error;
		// a null model simply leaves all components unbuilt.
		m_model = (DesalterNodeModel)nodeModel;

        if (nodeModel != null) {
			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);
	    	m_textArea = new JEditorPane();
	    	// Plain text in a fixed-width font until updateModel sets the content type from the
	    	// model's HTML flag.
	    	m_textArea.setContentType("text/plain");
	    	m_textArea.setText(" ");
	    	m_textArea.setEditable(false);
	    	m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
			m_scrollPane.setViewportView(m_textArea);
	    	m_scrollPane.setPreferredSize(new Dimension(500, 500));
	    	m_panel = new JPanel();
	    	m_panel.setLayout(new BorderLayout());
	    	m_panel.add(BorderLayout.CENTER, m_scrollPane );
	    	
	        m_statusPanel = new JPanel();
	        m_statusPanel.setLayout(new FlowLayout());
	        m_statusLabel = new JLabel("Status:");
	        m_statusField = new JTextField();
	        m_statusField.setColumns(10);
	        // The empty icon marks no known state until the first refresh.
	        iconLabel = new JLabel(emptyIcon);
	        m_statusPanel.add(iconLabel);
	        m_statusPanel.add(m_statusLabel);
	        m_statusPanel.add(m_statusField);
	        
	        m_closeButton = new JButton("Close");
	        m_closeButton.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent ae) {
	        		// Close shuts this view through the NodeView close path.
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
	JLabel iconLabel;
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
        // nothing to do; the view is refreshed through updateModel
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
    	// Without a model there is nothing to read, so no refresh is made.
    	if (m_model != null) {
	    	updateModel(m_model);
	    }
    }
    
    /**
     * Refreshes the text, status and icon from the model on the event dispatch thread.
     */
    public void updateModel(final Object arg) {
        try {
            Runnable r = new Runnable() {
            	public void run() {
                    DesalterNodeModel model = (DesalterNodeModel)getNodeModel();
                    
        	    	if (m_textArea != null) {
                        // The content type is set before the text so that the text is parsed as
                        // HTML or shown literally; only element 0 of each model array is read.
                        if (model.viewTextIsHTML[0])
                        	m_textArea.setContentType("text/html");
                        else
                        	m_textArea.setContentType("text/plain");
        	            m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
        	            // Moving the caret to the end scrolls the pane to the newest output.
        	            m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
        	        }
           
                    // GUI Status output
        	        if (m_statusField != null)
        	        	m_statusField.setText(model.m_status);

        	    	// Flags are checked in order, so running wins: a model that is both running
        	    	// and in error shows the animated icon. Canceled and error share one icon.
        	    	if (model.m_isRunning)
        	    		iconLabel.setIcon(animatedIcon);
        	    	else if (model.m_isCanceled || model.m_isError)
        	            iconLabel.setIcon(errorIcon); 
        	    	else if (model.m_isComplete)
        	            iconLabel.setIcon(completeIcon); 
        	    	else
        	            iconLabel.setIcon(emptyIcon); 
                }
            };
            // On the event dispatch thread the runnable runs at once, since invokeAndWait throws
            // an Error there; from any other thread the caller blocks until the update is done.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            // The interrupt flag is restored so that code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
        	// An exception thrown inside the runnable arrives wrapped here and is only printed.
        	ite.printStackTrace();
        }
    }
}
