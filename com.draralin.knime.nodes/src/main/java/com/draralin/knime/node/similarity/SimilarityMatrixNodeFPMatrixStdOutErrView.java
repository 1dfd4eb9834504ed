/*
 * Shows a node's captured text output in a Swing window with a status line and a state icon, using
 * slot 2 of the model's per-view arrays. The constructor builds the widgets once. onOpen calls
 * updateModel, which copies the model's text, status and flags into the widgets on the event
 * dispatch thread and waits until that is done. The icons are static and shared by every instance.
 */
package com.draralin.knime.node.similarity;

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

public class SimilarityMatrixNodeFPMatrixStdOutErrView extends NodeView {

	/**
	 * Kept already cast so that onOpen can pass it to updateModel. The constructor's cast throws
	 * ClassCastException for any other NodeModel subclass.
	 */
	private SimilarityMatrixNodeModel m_model;
	
    /**
     * Loaded once at class initialisation, from paths resolved against ResourceMgr's package.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel iconLabel;

    /**
     * Creates a new view. The <code>nodeModel</code> parameter is the corresponding model class to this view
     * and can be accessed later on using <code>this.getNodeModel()</code>.
     * <p>
     * Instances of this class are generated in the {@link org.knime.core.node.NodeFactory#createNodeView(int, NodeModel)}
     * method.

     * @param nodeModel the corresponding model to this view  
     * @param title the title of the node or view
     */
    protected SimilarityMatrixNodeFPMatrixStdOutErrView(NodeModel nodeModel, String title) {
    	super(nodeModel);
    	// Turns off the framework's no-data label so the panel stays shown before any output
    	// exists.
    	setShowNODATALabel(false);
    	m_model = (SimilarityMatrixNodeModel)nodeModel;
    	// With a null model every widget field stays null and setComponent is never called.
    	if(nodeModel != null){
	    	m_scrollPane = new JScrollPane( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
	    	m_scrollPane.setAutoscrolls( true );
	    	m_textArea = new JEditorPane();
	    	
	    	m_textArea.setContentType("text/plain");
	    	m_textArea.setText( " " );
	    	m_textArea.setEditable( false );
	        m_textArea.setFont( new Font( "COURIER", Font.PLAIN, 12 ));
	    	m_scrollPane.setViewportView( m_textArea );
	    	m_scrollPane.setPreferredSize( new Dimension(500,500));
	    	
	    	m_panel = new JPanel();
	    	m_panel.setLayout( new BorderLayout() );
	    	m_panel.add("Center", m_scrollPane);
	    	m_statusPanel = new JPanel();
	    	m_statusPanel.setLayout( new FlowLayout() );
	    	m_statusLabel = new JLabel( "Status:");
	    	m_statusField = new JTextField();
	    	m_statusField.setColumns(10);
	    	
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

    	if(m_model != null){
    		// Refreshes once on opening, so the window shows the model's current text and status
    		// instead of the single-space placeholder.
    		updateModel( m_model );
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateModel(Object arg) {
    	try
        {
        	Runnable r =  new Runnable()
		    {
		       public void run()
		       {
		    	   SimilarityMatrixNodeModel model = (SimilarityMatrixNodeModel)getNodeModel();
					if(m_textArea != null){
						// The content type is set before setText because changing it installs a
						// new editor kit and document, which would drop any text set earlier.
						if(model.viewTextIsHTML[2]){
							m_textArea.setContentType("text/html");
 						}else{
 							m_textArea.setContentType("text/plain");
 						}
						
			    		// Joins the before, main and after parts of slot 2. A null part appears as
			    		// the word null through string concatenation.
			    		m_textArea.setText(model.beforeViewText[2]+model.viewText[2]+model.afterViewText[2]);
			    		// Putting the caret at the end scrolls the pane to the newest output.
			    		m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
		    		}
					
					if(m_statusField != null){
			    		m_statusField.setText(model.m_status);
					}
					// Running wins: with m_isRunning and m_isComplete both set, the animated icon
					// shows. Otherwise cancel or error beats complete, and with no flag set the
					// empty icon is used.
					if(model.m_isRunning){
						iconLabel.setIcon(animatedIcon ); 
					}else{
						if(model.m_isCanceled || model.m_isError){
							iconLabel.setIcon( errorIcon );
							
						}else if(model.m_isComplete){
							iconLabel.setIcon( completeIcon );
							
						}else{
							iconLabel.setIcon( emptyIcon );
	
						}
					}
					
		       }
		     };
		
		    // Widgets are touched only on the event dispatch thread. A call already on it runs the
		    // refresh directly, since invokeAndWait from there throws an Error.
		    if (SwingUtilities.isEventDispatchThread()){
		    	r.run();
		    }else{
		    	// Blocks the caller until the refresh is done, so the widgets match the model when
		    	// this method returns.
		    	SwingUtilities.invokeAndWait(r);
		    }
        	
        }catch(InterruptedException ie){
        	// An interrupted wait or a failure inside the runnable is printed, and the caller
        	// carries on.
        	ie.printStackTrace();
        	// Restores the interrupt flag cleared by the exception, so code further up the calling
        	// thread can still see it.
        	Thread.currentThread().interrupt();
        }catch(InvocationTargetException ite){
        	ite.printStackTrace();
        }
    }
}
