package com.draralin.knime.node.jagsingptenegy;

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
 * <code>NodeView</code> for the "JaguarSinglePointEnergy" Node.
 * Runs a jaguar singlepoint energy calculation.
 *
 */
public class JaguarSinglePointEnergyNodeLogView extends NodeView {
    
	private JaguarSinglePointEnergyNodeModel m_model;
	
	// working, error, complete and empty icons
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	/**
	 * Icons are static, so they are loaded once and shared by every open view.
	 */
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

	JLabel iconLabel;

	/**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link JaguarSinglePointEnergyNodeModel})
     */
	protected JaguarSinglePointEnergyNodeLogView(NodeModel nodeModel, final String title) {
		super(nodeModel);
		
		// Hides the framework's no-data label so the log panel shows even before the model has
		// produced output.
		setShowNODATALabel(false);
		
        // set the model
        m_model = (JaguarSinglePointEnergyNodeModel)nodeModel;
        // With a null model no components are built. m_textArea and m_statusField stay null, and
        // updateModel tests both before use.
        if (nodeModel != null) {
	        // create the scroll pane to hold the text area
	        m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
	                                       JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	        m_scrollPane.setAutoscrolls(true);
	        // create the text area
	        m_textArea = new JEditorPane();
	        m_textArea.setContentType("text/plain");
	        m_textArea.setText(" ");
	        m_textArea.setEditable(false);
	        m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
	        
	        m_scrollPane.setViewportView(m_textArea);
	        m_scrollPane.setPreferredSize(new Dimension(500,500));
		        
	        // create node view panel and add scroll pane
	        m_panel = new JPanel();
	        m_panel.setLayout(new BorderLayout());
	        m_panel.add("Center", m_scrollPane);
	        
	    	// create a status field to show messages
	        m_statusPanel = new JPanel();
	        m_statusPanel.setLayout(new FlowLayout());
	        m_statusLabel = new JLabel("Status:");
	        
	        m_statusField = new JTextField();
	        m_statusField.setColumns(10);
	        
	        iconLabel = new JLabel(emptyIcon);
	        
	        // add status label and field to the panel
	        m_statusPanel.add(iconLabel);
	        m_statusPanel.add(m_statusLabel);
	        m_statusPanel.add(m_statusField);
	        
	        // add a close button
	        m_closeButton = new JButton("Close");
	        m_closeButton.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent ae){
	        		closeView();
	        	}
	        });
	        
			
	        m_statusPanel.add(m_closeButton);
	        
	        // add the status panel to the node panel
	        m_panel.add("South", m_statusPanel);
	        setComponent(m_panel);
        }
    }

    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;
    
    /** {@inheritDoc} */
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
        	// modelChanged does nothing, so opening the view is one of the points where it pulls
        	// the model's current text and status.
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
	 * The argument is ignored. The text, status and icon are always read from getNodeModel(), and
	 * all Swing updates run on the event dispatch thread.
	 */
	public void updateModel(Object arg) {
		try {
			Runnable r = new Runnable() {
				public void run() {
					// get the model for this view
					JaguarSinglePointEnergyNodeModel model = (JaguarSinglePointEnergyNodeModel)getNodeModel();
					
					if (m_textArea != null){
						// The content type is set before setText, because JEditorPane parses new
						// text with the current content type. HTML set as plain text would show
						// raw tags.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						}
						else {
							m_textArea.setContentType("text/plain");
						}
	
						// update the text in the text area from the node model.
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						
						// scroll to the end of the text
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					// also update the status field
					if (m_statusField != null){
						m_statusField.setText(model.m_status);
					}
					
					// add the correct icon
					if (model.m_isRunning) {
						iconLabel.setIcon(animatedIcon);
					}
					else if (model.m_isCanceled || model.m_isError) {
						iconLabel.setIcon(errorIcon);
					}
					else if (model.m_isComplete){
						iconLabel.setIcon(completeIcon);
					}
					else{
						iconLabel.setIcon(emptyIcon);
					}
					
				}
			};
	
			// if we are on the event dispatch thread then just call run(),
			// otherwise use the swing utils to do it
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		}
		catch (InterruptedException ie){
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException ite){
			ite.printStackTrace();
		}
     }
}
