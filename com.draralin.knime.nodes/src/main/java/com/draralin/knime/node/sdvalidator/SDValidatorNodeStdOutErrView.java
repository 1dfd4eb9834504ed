package com.draralin.knime.node.sdvalidator;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * The view for StdOut/Err of the SDValidator.
 */
public class SDValidatorNodeStdOutErrView extends NodeView {
	
	private SDValidatorNodeModel m_model;
	
    /**
     * Loaded once when the class loads and shared by every view; paths resolve relative to the
     * ResourceMgr package.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

    /**
     * @param nodeModel local model to display text from
     * @param title the view title
     */
    protected SDValidatorNodeStdOutErrView(NodeModel nodeModel, String title) {
        super(nodeModel);
        
        // turn off the nodata label since we'll suppy the data
        setShowNODATALabel(false);

        // The cast happens before the null check; a null model passes through, but any other model
        // type throws ClassCastException.
        m_model = (SDValidatorNodeModel)nodeModel;
        
        // With no model none of the widgets are built, so the text area and status field stay
        // null, which updateModel checks for.
        if (nodeModel != null) {       	
        	m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        			    	                      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        	// autoscroll as new text appears
        	m_scrollPane.setAutoscrolls(true);
        	m_textArea = new JEditorPane();
        	// set default type to plain text
        	m_textArea.setContentType("text/plain");
        	m_textArea.setText(" ");
        	m_textArea.setEditable(false);
        	Font tempFont = new Font("COURIER", Font.PLAIN, 12);
        	m_textArea.setFont(tempFont);
        	m_scrollPane.setViewportView(m_textArea);
        	m_scrollPane.setPreferredSize(new Dimension(500, 500));
        	m_panel = new JPanel();
        	m_panel.setLayout(new BorderLayout());
        	m_panel.add("Center", m_scrollPane);
        	
        	// add the status panel to the south, and the text area to the center
        	m_statusPanel = new JPanel();
        	m_statusPanel.setLayout(new FlowLayout());
        	m_statusLabel = new JLabel("Status:");
        	m_statusField = new JTextField();
        	m_statusField.setColumns(10);
            iconLabel = new JLabel(emptyIcon);
        	m_statusPanel.add(iconLabel);
        	m_statusPanel.add(m_statusLabel);
        	m_statusPanel.add(m_statusField);
        	// add the close button to call closeView on this view
        	m_closeButton = new JButton("Close");
        	m_closeButton.addActionListener(new ActionListener() {
            	@Override
            	public void actionPerformed(ActionEvent ae) {
            		// when the action is performed, call closeView of the parent class
            		closeView();
        	    }
            });
         	m_statusPanel.add(m_closeButton);        	
         	// add the status panel to the panel
         	m_panel.add("South", m_statusPanel);
        	setComponent(m_panel);
        }
    }
    
    /**
     * Thread meant to make an icon flash.
     */
    Thread flashingThread = null;
    
    /**
     * Tells the flashing thread when it should stop running.
     */
    boolean stopFlashingThread = false;
    
    /**
     * Tells the flashing thread whether the icon is currently shown.
     */
    boolean flashingOn = false;
    
    public JEditorPane m_textArea = null;
    public JScrollPane m_scrollPane = null;
    public JPanel m_panel = null;
    public JPanel m_statusPanel = null;
    public JLabel m_statusLabel = null;
    public JTextField m_statusField = null;
    public JButton m_closeButton = null;
    JLabel iconLabel;    

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
    	// model changes are ignored; the view is updated through updateModel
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
        	updateModel(m_model);
        }
    }
    
	/**
	 * Update the view with the local model content.
	 * @param args the model
	 */
    public void updateModel(final Object args) {
        try  {
            Runnable r = new Runnable() {
                public void run() {
                	// The model is read from getNodeModel(); the args parameter is not used.
                	SDValidatorNodeModel model = (SDValidatorNodeModel)getNodeModel();
                	if (m_textArea != null) {
                		// Content type is set before the text because changing it replaces the
                		// document, which would drop text set earlier.
                		if (model.viewTextIsHTML[0]) {
                			m_textArea.setContentType("text/html");
                		} else {
                			m_textArea.setContentType("text/plain");
                		}
                		// The model keeps each text in element 0 of an array; the three parts are
                		// shown joined in this order.
                		m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
                		// Moving the caret to the end scrolls the pane so the newest output is
                		// visible.
                		m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                	}
                	if (m_statusField != null) {
                		m_statusField.setText(model.m_status);
                	}
                	// Running takes priority over canceled or error, and both take priority over
                	// complete, so a stale complete flag cannot hide a later failure.
                	if (model.m_isRunning) { // running
                		iconLabel.setIcon(animatedIcon);
                	} else if (model.m_isCanceled || model.m_isError){ // failure
                		iconLabel.setIcon(errorIcon);
                	} else if (model.m_isComplete) { // success
                		iconLabel.setIcon(completeIcon);
                	} else { // not run
                		iconLabel.setIcon(emptyIcon);
                	}
                }
            };
            
            // Runs directly when already on the event thread, because invokeAndWait throws there.
            // Otherwise the caller blocks until Swing has applied the update.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            // Failures are printed, and the view keeps its previous contents.
            ie.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        }
    }

}
