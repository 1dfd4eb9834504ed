/*
 * Displays a node's job log in a scrolling read-only text pane, above a status row with a state
 * icon, a status field and a Close button. The constructor builds these components only when given
 * a model. onOpen calls updateModel, which copies the model's text, status string and run-state
 * flags into the components on the Swing event thread. The text joins three model arrays, each
 * read at index 0. The icon is picked from four shared static images by a fixed precedence of the
 * model's flags.
 */
package com.draralin.knime.node.pprep;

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
 * Larger log view of the node.
 *  *
 */
public class PPREPNodeLogView extends NodeView {
	/**
	 * Held so onOpen can check for a model; updateModel reads the model through getNodeModel()
	 * instead.
	 */
	private PPREPNodeModel m_model;
	
	 /** Animated icon shown while the job is running. */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	
	/**
	 * Static, so each image is loaded once per class load and shared by all views.
	 */
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));

	/** Icon shown when the job has completed. */
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	
	static  ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	
	JLabel iconLabel;


	/**
	 * The constructor. The model assigned
	 * to this view to display in "model" parameter.
	 */
	protected PPREPNodeLogView(final NodeModel nodeModel, String title) {
		super(nodeModel);
		
		// Turns off the framework's no-data label so the log pane shows.
		setShowNODATALabel(false);
		m_model = (PPREPNodeModel) nodeModel;


		// With a null model no components are built, so the text pane and status field stay null;
		// updateModel checks both before use.
		if(nodeModel != null)
		{
	        m_scrollPane = new JScrollPane(
	                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
	                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	        m_scrollPane.setAutoscrolls(true);
	
	        // create a non-editable text area for the status text
	        m_textArea = new JEditorPane();
	        // Starts as plain text with a single space; updateModel picks the content type on
	        // every refresh.
	        m_textArea.setContentType("text/plain");
	        m_textArea.setText(" ");
	        m_textArea.setEditable(false);
	        m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
	        m_scrollPane.setViewportView(m_textArea);
	        m_scrollPane.setPreferredSize(new Dimension(500, 500));
			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
			m_panel.add(BorderLayout.CENTER, m_scrollPane);
	
			// status Panel
			m_statusPanel = new JPanel();
			m_statusPanel.setLayout(new FlowLayout());
			m_statusLabel = new JLabel("Status:");
			m_statusField = new JTextField();
			m_statusField.setColumns(10);
			
			// Shows the empty icon until updateModel chooses one from the model's flags.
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
	        m_panel.add(BorderLayout.SOUTH, m_statusPanel);
	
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
	 
	@Override
	protected void modelChanged() {
	}

	/**
	 * Is Called to close the view
	 */
	@Override
	protected void onClose() 
	{
		if(flashingThread != null)
		{
			flashingThread = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() 
	{
		// Refreshes once on open so the pane shows the current model state instead of the blank
		// start text; modelChanged is empty, so this is the class's only own refresh trigger.
		if(m_model != null){
			updateModel(m_model);
		}

	}

	/*
	 * Refreshes the log text, status field and status icon from the model
	 * on the event dispatch thread.
	 */
    public void updateModel(final Object arg) {
	    try{
		  Runnable r = new Runnable() {
			  public void run() {
				// The model comes from getNodeModel(); the arg parameter is not read.
				PPREPNodeModel model = (PPREPNodeModel) getNodeModel();

				if (m_textArea != null) 
				{
					if (model.viewTextIsHTML[0]) 
					{
						// Set before setText, since changing the content type makes the
						// JEditorPane replace its document and drop earlier text.
						m_textArea.setContentType("text/html");
					} 
					else 
					{
						m_textArea.setContentType("text/plain");
					}
					// A null element turns into the literal text "null" through string
					// concatenation.
					m_textArea.setText(model.beforeViewText[0]+ 
						model.viewText[0]+model.afterViewText[0]);
					
					// Placing the caret at the document end makes the scroll pane follow the
					// newest output.
					m_textArea.setCaretPosition(m_textArea.getDocument()
						.getLength());
				}
				if (m_statusField != null) 
				{
					m_statusField.setText(model.m_status);
				}
				
				// Running outranks canceled or error, which outrank complete; for example, running
				// and canceled both true show the animated icon, and no flag set shows the empty
				// icon.
				if(model.m_isRunning)
				{
					iconLabel.setIcon(animatedIcon);
		    	}
		    	else
		    	{
		    		if(model.m_isCanceled || model.m_isError)
		    			iconLabel.setIcon(errorIcon);
		    		else
		    		{
		    			if(model.m_isComplete)
		    			{
		    				iconLabel.setIcon(completeIcon);
		    				
		    			}
		    			else
		    				iconLabel.setIcon(emptyIcon);
		    		
		    		
		    		}
		    	}
			}
		  };
		  // Runs the runnable directly on the event thread, where invokeAndWait would throw an
		  // Error; from other threads the caller blocks until the update finishes.
		  if(SwingUtilities.isEventDispatchThread()) {
			  r.run();
		  } else {
			  SwingUtilities.invokeAndWait(r);
		  }
	    } catch (InterruptedException ie) {
	      ie.printStackTrace();
	      // Restores the interrupt flag cleared by catching InterruptedException, so callers can
	      // still see it.
	      Thread.currentThread().interrupt();
	    } catch (InvocationTargetException ite) {
	      // Holds any exception thrown inside the runnable; it is printed and not rethrown.
	      ite.printStackTrace();
	    }
    }


}
