package com.draralin.knime.node.fullhierarchcluster;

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
 * <code>NodeView</code> for the "FullHierarchicalClustering" Node.
 * This calculates hierarchical clustering of a CM.  This is the view for the log and such.
 *
 */

public class FullHierarchicalClusteringNodeStdOutErrView extends NodeView {

    /**
     * Creates a new view.
     * This displays the panel which contains the NodeModel
     * 
     * @param nodeModel The model (class: <code>FullHierarchicalClusteringNodeModel</code>)
     * @param title the view title (unused)
     */
	
    private FullHierarchicalClusteringNodeModel m_model;
    /**
     * The icons are loaded once per class from resources located relative to ResourceMgr.
     */
    static ImageIcon animatedIcon = new ImageIcon( ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon( ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon( ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon( ResourceMgr.class.getResource("icons/empty.gif"));
	
	JLabel iconLabel;
	
    protected FullHierarchicalClusteringNodeStdOutErrView(NodeModel nodeModel, String title) {
        super(nodeModel);
        // Hides the "no data" label, since this view shows the log rather than a table.
        setShowNODATALabel (false);       
        // The model must be a FullHierarchicalClusteringNodeModel; any other type fails this cast.
        m_model = (FullHierarchicalClusteringNodeModel)nodeModel;
           
        // With a null model no components are built, and updateModel then skips the text and
        // status fields.
        if (nodeModel != null) {
        	
            m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            m_textArea.setFont(new Font("COURIER",Font.PLAIN,12));
            
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500,500));
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            m_panel.add("Center",m_scrollPane);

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
            m_closeButton.addActionListener( new ActionListener(){
                public void actionPerformed(ActionEvent ae) {
                	closeView();
                }
            });
            
            m_statusPanel.add(m_closeButton);  
            m_panel.add("South",m_statusPanel);
            setComponent(m_panel);  
        } 
    }


    // Fields for flashing the icon label.
    Thread flashingThread              = null;
    boolean stopFlashingThread = false;
    boolean flashingOn         = false;
    
    public JEditorPane m_textArea      = null;
    public JScrollPane m_scrollPane    = null;
    public JPanel      m_panel         = null;
    public JPanel      m_statusPanel   = null;
    public JLabel      m_statusLabel   = null;
    public JTextField  m_statusField   = null;
    public JButton     m_closeButton   = null;
    
    
    /** Invoked when a new model has been set. You only need to overwrite this
     * method if you want to update your view for the new model. Note that
     * when an update to the node state is imminent this method is called.
     * In the midst of executing this new method, you may still query the old
     * model as it is swapped with the new model when the method returns.
     */
    @Override
    protected void modelChanged() {
    }

    /** Invoked when the view is closed. It is not invoked when the view is
     * discarded. It may be used to shut down any views or reset the model
     * to save memory.
     */
    @Override
    protected void onClose() {
    	// Closing only drops the reference to the flashing thread.
    	flashingThread = null;
    }

    /** Invoked when view is opened. May be used to update newly opened
     * views after a model change.
     */
    @Override
    protected void onOpen() {
        if (m_model != null){
            // Refreshes on open so that the view shows the model's current output and state.
            updateModel(m_model);
        }
    }
    
    @Override
    public void updateModel(Object arg) {
    	
    	try {
    	// Swing components are updated only on the event dispatch thread.
    	Runnable r = new Runnable() {
    		@Override
    		public void run() {
		        	FullHierarchicalClusteringNodeModel model = (FullHierarchicalClusteringNodeModel)getNodeModel();
		    if (m_textArea != null) {
		    	// The content type must be set before setText, because changing it replaces the
		    	// document and would discard text set earlier.
		    	if (model.viewTextIsHTML[0]) {
		    		m_textArea.setContentType("text/html");
		    	} else {
		    		m_textArea.setContentType("text/plain");
		    	}
		    	// The shown text is the first element of the before, main and after text arrays,
		    	// joined in that order.
		    	m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
		    	// Moves the caret to the end so the scroll pane follows the newest output.
		    	m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
		    }
		    if (m_statusField != null) {
		    	m_statusField.setText(model.m_status);
		    }
		    // Icon priority is running first, then canceled or error, then complete, otherwise
		    // empty.
		    if (model.m_isRunning) {
		    	iconLabel.setIcon(animatedIcon);
		    } else {
		    	if (model.m_isCanceled || model.m_isError) {
		    		iconLabel.setIcon(errorIcon);     		
		    	} else {
		    		if (model.m_isComplete) {
		    			iconLabel.setIcon(completeIcon);
		    		} else {
		    			iconLabel.setIcon(emptyIcon);
		    		}
		    	}
		    }
			}
    	};
    		// Runs directly when already on the event thread, since invokeAndWait throws an Error
    		// if called from it.
    		if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                // Blocks the calling thread until the view has been updated.
                SwingUtilities.invokeAndWait(r);
            }
    	} catch (InterruptedException ie) {
    		ie.printStackTrace();
    		Thread.currentThread().interrupt();
    	} catch (InvocationTargetException ite) {
    		ite.printStackTrace();
    	}
    }
}
