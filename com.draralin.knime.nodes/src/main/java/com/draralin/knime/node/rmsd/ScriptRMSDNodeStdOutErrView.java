/*
 * Shows a node model's output text and run state in a Swing panel: a read-only editor pane sits
 * above a status row holding a state icon, a status text field and a Close button. The constructor
 * builds these components only when a model is given. updateModel then reads the text, its HTML
 * flag, the status string and the running, canceled, error and complete flags from the model, and
 * redraws everything on the event dispatch thread. onOpen runs that refresh once, while
 * modelChanged does nothing, so later refreshes depend on callers invoking updateModel.
 */
package com.draralin.knime.node.rmsd;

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

public class ScriptRMSDNodeStdOutErrView extends NodeView 
{
	private ScriptRMSDNodeModel m_model;
	
	/**
	 * The icons are static, so each is loaded once per class from resources beside ResourceMgr and
	 * shared by every view instance; iconLabel switches among these four to show the model state.
	 */
	static ImageIcon animatedIcon = 
		new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	
	static ImageIcon errorIcon = 
		new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));

	static ImageIcon completeIcon = 
		new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));

	static ImageIcon emptyIcon = 
		new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	
    JLabel iconLabel;
	
    /**
     * Constructor
     * 
     * @param nodeModel
     *            The model (class: ScriptRMSDNodeModel)
     */
    protected ScriptRMSDNodeStdOutErrView(NodeModel nodeModel, String title) 
    {
        super(nodeModel);

        // Turns off the no-data label so the text pane is shown even before any output exists.
        setShowNODATALabel(false);
        
        m_model = (ScriptRMSDNodeModel)nodeModel;
        
        // With a null model no components are built and every Swing field stays null; updateModel
        // guards the text pane and the status field against that.
        if (nodeModel != null) 
        {
        	m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        			                       JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        	m_scrollPane.setAutoscrolls(true);
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            // A fixed-width font keeps column-aligned output lined up.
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
            
            iconLabel = new JLabel(emptyIcon);
            
            m_statusPanel.add(iconLabel);
            m_statusPanel.add(m_statusLabel);
            m_statusPanel.add(m_statusField);
            
            m_closeButton = new JButton("Close");
            m_closeButton.addActionListener(new ActionListener() 
            {
            	public void actionPerformed(ActionEvent ae) 
            	{
            		closeView();
            	}
            });
            m_statusPanel.add(m_closeButton);
            
            m_panel.add("South", m_statusPanel);

            setComponent(m_panel);
        }
    }

    // flashing thread not implemented at this time
    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;
	
    protected void modelChanged() 
    {
    }

	protected void onClose()
	{
		flashingThread = null;
	}
	
	protected void onOpen()
	{
		// m_model is null only when the view was built without a model, and then there is nothing
		// to refresh.
		if (m_model != null)
			updateModel(m_model);
	}
	
	/**
	 * The argument is ignored, because the model is always re-read through getNodeModel.
	 */
	public void updateModel(Object arg) 
	{
		try
		{
	        Runnable r = new Runnable()
	        {
	        	public void run()
	        	{
	        		ScriptRMSDNodeModel model = (ScriptRMSDNodeModel)getNodeModel();
	        		
	                if (m_textArea != null)
	                {
	                	// The content type is set before setText because JEditorPane reads new
	                	// text with its current type, and setting the type replaces the document,
	                	// so HTML and plain output can alternate between refreshes.
	                	if (model.viewTextIsHTML[0])
	                		m_textArea.setContentType("text/html");
	                	else
	                		m_textArea.setContentType("text/plain");
	                	
	                	// Only element 0 of each model array is read, and the three parts are
	                	// joined with no separator.
	                	m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);

	                	// following keeps the caret at the end, i.e., like a tail command
	                	m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
	                }
	                
	                if (m_statusField != null)
	                	m_statusField.setText(model.m_status);

	                // Running takes precedence over everything, then canceled or error, then
	                // complete, and the blank icon shows when no flag is set; a model that is both
	                // complete and in error therefore shows the error icon.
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
	        // The update runs directly when already on the event dispatch thread, because
	        // invokeAndWait throws an Error when called from it; otherwise the caller blocks until
	        // the update is done.
	        if (SwingUtilities.isEventDispatchThread())
	        {
	            r.run();
	        } else
	        {
	            SwingUtilities.invokeAndWait(r);
	        }					
		}
		catch (InterruptedException ie)
		{
			ie.printStackTrace();
			// Throwing InterruptedException clears the thread's interrupt flag, so it is set again
			// here and callers further up can still see it.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException ite)
		{
			// This is raised when the update itself threw, for example a ClassCastException if the
			// node model is of another type; it is only printed, and whatever part of the update
			// already ran stays in place.
			ite.printStackTrace();
		}		
	}

	/**
	 * These Swing components start null and are assigned only in the constructor when a model is
	 * present.
	 */
	public JEditorPane m_textArea = null;
	public JScrollPane m_scrollPane = null;

	public JPanel m_panel = null;
	public JPanel m_statusPanel = null;

	public JLabel m_statusLabel = null;
	public JTextField m_statusField = null;
	public JButton m_closeButton = null;


}
