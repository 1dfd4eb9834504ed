package com.draralin.knime.node.fpgen;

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
 * <code>NodeView</code> for the "FingerPrintGen" Node.
 * Fingerprint Generator
 */
public class FingerPrintGenNodeStdOutErrView extends NodeView {

	/**
	 * Set from the constructor's cast; it is null when the view is built with a null model.
	 */
	private FingerPrintGenNodeModel m_model;
	
	// icons used for the node status label when the node is running (animated), in error state, completed or inactive
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	
	JLabel iconLabel; // label that displays the status icons
	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel The model (class: {@link FingerPrintGenNodeModel})
	 * @param title A title
	 */
    protected FingerPrintGenNodeStdOutErrView(NodeModel nodeModel,String title) {
        // The cast below throws ClassCastException for any model that is not a
        // FingerPrintGenNodeModel. A null model leaves the view with no component at all.
        super(nodeModel);
        
        // We want to display stdout/stderr and the status field even if no data is available.
        setShowNODATALabel(false);
        //
        // Casting model down to the right (derived) class
        //
        m_model = (com.draralin.knime.node.fpgen.FingerPrintGenNodeModel)nodeModel;
        //
        // The components are only built when a model is present.
        //
        if (nodeModel != null)
            {
            //
            // Initialize the main scroll pane that contains the text area,
            // used as a console window to show stderr/stdout
            //
            m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);
            //
            // Now initialize the text area.
            //
            m_textArea = new JEditorPane(); // can show both plain and html text
            m_textArea.setContentType("text/plain"); // switch to plain text
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
            // Put the text area inside the scroll pane,
            // which manages scrolling and such
            m_scrollPane.setViewportView(m_textArea);
            // Initial size of the console area; the scroll bars appear once the text is larger.
            m_scrollPane.setPreferredSize(new Dimension(500, 500));
            // Now the main panel that contains both the "console" text area and the status bar will be
            // set up using the scroll pane, which contains the text area
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            m_panel.add(BorderLayout.CENTER, m_scrollPane);
            //
            // Now this is the status bar panel
            //
            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());
            m_statusLabel = new JLabel("Status:");
            m_statusField = new JTextField();
            // Sets the field's preferred width in characters; longer status text is still
            // accepted.
            m_statusField.setColumns(10);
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
            m_panel.add(BorderLayout.SOUTH, m_statusPanel);            
            // Now set the component that will be displayed (the main panel).
            setComponent(m_panel);
            }
       
    }

    Thread flashingThread = null; // thread in charge of vivid message blinking.
    boolean stopFlashingThread = false; // stop blinking when true
    boolean flashingOn = false; // whether to display vivid message or not.
    /**
     * Pointer to a <code>JEditorPane</code> used as a console output when displaying
     * the value of the stdout and stderr strings used by the model.
     */
    
    public JEditorPane m_textArea = null;
    
    /**
     * The scroll pane that contains the above text area, which is the console.
     */
    public JScrollPane m_scrollPane = null;
    /**
     * The main node view panel that will be displayed (which involves the console 
     * area plus the status bar down below).
     */
    public JPanel m_panel  = null;
    /**
     * The node view panel that contains the status bar.
     */
    public JPanel m_statusPanel = null;
    /**
     * Status label
     */
    public JLabel m_statusLabel = null;
    /**
     * Status data field.
     */
    public JTextField m_statusField = null;
    /**
     * Close button.
     */
    public JButton m_closeButton = null;
    
    /**
     * {@inheritDoc}
     */
	@Override
	protected void modelChanged() 
		{
		//
		// nothing for now
		//
		}


	@Override
	protected void onClose() {	
		//
		// Drop the reference to the blinking thread
		//
		flashingThread = null;
		}

	/**
	 * Refreshes at once, so output the model produced before the view opened is shown.
	 */
	@Override
	protected void onOpen() {	
		//
		// Update view with currently available data
		//
		if (m_model!=null)
			updateModel(m_model);
		    
	    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void updateModel(Object arg) 
        {
        // The arg parameter is ignored; the runnable always reads the model returned by
        // getNodeModel. Swing components are touched only inside the runnable, which runs on the
        // event dispatch thread.
        try 
            {
            // Run view update as a runnable chunk
            Runnable r = new Runnable() {
                public void run() 
                    {
                    // Obtain current string buffer data
                	FingerPrintGenNodeModel model = (FingerPrintGenNodeModel)getNodeModel();
                    // Set stdout 
                     if (m_textArea != null)
                         {
                        // The content type is set before setText because changing it on a
                        // JEditorPane replaces the document, which would discard text set earlier.
                        if (model.viewTextIsHTML[0])
                            {
                            m_textArea.setContentType("text/html");
                            }
                        else
                            {
                            m_textArea.setContentType("text/plain");
                            }
                        // Only element 0 of each model array is shown, with the before and after
                        // text wrapped around the main text.
                        m_textArea.setText(model.beforeViewText[0]+model.viewText[0]+model.afterViewText[0]);
                        // move the scroll pane's scroll bar pointer to the bottom
                        // by moving the cursor to the end of the text
                        m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                         }
                    //
                     // Update status field
                     if (m_statusField != null)
                         m_statusField.setText(model.m_status);
                     //
                     // Set the correct icon indicating the node current status.
                     //
                    if(model.m_isRunning)
                        iconLabel.setIcon(animatedIcon);
                      else if (!model.m_isCanceled && !model.m_isError)
                          {                          
                          // Reached only when the node is not running, canceled or in error: a
                          // finished run shows the complete icon, anything else shows the empty
                          // one.
                          if(model.m_isComplete)
                              iconLabel.setIcon(completeIcon);
                          else
                              iconLabel.setIcon(emptyIcon);
                          }
                      else 
                          // (model.m_isCanceled || model.m_isError)
                          iconLabel.setIcon(errorIcon);
                      
                    return;
                    }
                };
            // After the update method is defined the following 
            // instruction causes the runnable chunk to actually run
            // in the right thread type.
            if (SwingUtilities.isEventDispatchThread()) 
                {
                // Already on the event dispatch thread, so the update runs directly; invokeAndWait
                // called from that thread throws an Error.
                r.run();
                } 
            else 
                {
                // Blocks the calling thread until the update has finished on the event dispatch
                // thread.
                SwingUtilities.invokeAndWait(r);
                }
            } 
        catch (InterruptedException ie)
            {
            // The trace is printed; the view may be left without this update.
            ie.printStackTrace();
            Thread.currentThread().interrupt();
            }
        catch (InvocationTargetException ite)
            {
            // An exception thrown inside the runnable arrives here wrapped and is only printed.
            ite.printStackTrace();
            }
        
        }
	
}
