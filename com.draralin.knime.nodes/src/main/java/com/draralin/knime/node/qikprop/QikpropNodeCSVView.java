/*
 * Shows slot 2 of a QikpropNodeModel's view texts in a read-only editor pane. Below the pane, a
 * status bar holds a state icon, the model's status string and a Close button. The constructor
 * builds these widgets only when a model is given. onOpen and the public updateModel then copy the
 * model's text, status and run flags into them on the Swing event thread, and wait until the copy
 * is done.
 */
package com.draralin.knime.node.qikprop;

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

public class QikpropNodeCSVView extends NodeView {

	private QikpropNodeModel m_model;
	
	/**
	 * The icons are static, so all views share them; the relative paths resolve against
	 * ResourceMgr's package.
	 */
	static ImageIcon animatedIcon = new ImageIcon( ResourceMgr.class.getResource("icons/working.gif") );	
	static ImageIcon errorIcon    = new ImageIcon( ResourceMgr.class.getResource("icons/error.gif") );
	static ImageIcon completeIcon = new ImageIcon( ResourceMgr.class.getResource("icons/complete.gif") );
	static ImageIcon emptyIcon    = new ImageIcon( ResourceMgr.class.getResource("icons/empty.gif") );

	JLabel iconLabel;

	protected QikpropNodeCSVView(final NodeModel nodeModel, String title) 
	{
		super(nodeModel);
		setShowNODATALabel(false);
		
		m_model = (QikpropNodeModel)nodeModel;
		
		if(nodeModel != null)
		{
			// 20 and 30 are the Swing policy values for vertical and horizontal scrollbars shown
			// only when needed.
			m_scrollPane = new JScrollPane(20,30);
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
			m_closeButton.addActionListener( new ActionListener()
			{
			  public void actionPerformed(ActionEvent ae) 
			  {
				  closeView();
			  }
			});
			m_statusPanel.add(m_closeButton);

			m_panel.add("South",m_statusPanel);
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
	 * This hook is empty, so model notifications do not refresh the view; the text changes through
	 * onOpen or by calling updateModel directly.
	 */
	@Override
	protected void modelChanged() 
	{
	}

	@Override
	protected void onClose() 
	{
		flashingThread = null;
	}

	@Override
	protected void onOpen() 
	{
		if(m_model != null)
			updateModel(m_model);
	}
	
	/**
	 * The argument is ignored and the model is fetched again with getNodeModel. On the event
	 * thread the update runs in place, because invokeAndWait throws when called from that thread.
	 */
	public void updateModel(Object arg)
	{
		try
		{
			Runnable r = new Runnable()
			{
			    public void run()
			    {	    	
			    	QikpropNodeModel model = (QikpropNodeModel)getNodeModel();
					if(m_textArea != null)
					{
						// The content type has to be set before setText, because changing it
						// replaces the document and the text is parsed under the type in force.
						if(model.viewTextIsHTML[2] == true)
							m_textArea.setContentType("text/html");
						else
							m_textArea.setContentType("text/plain");
						m_textArea.setText(model.beforeViewText[2] + model.viewText[2] + model.afterViewText[2]);
						// Putting the caret at the end scrolls the pane to the last text.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					
					if(m_statusField != null)
						m_statusField.setText(model.m_status);
					
					// The order sets precedence: a model flagged both running and errored shows
					// the animated icon, and error or cancel beats complete.
					if ( model.m_isRunning )
						iconLabel.setIcon(animatedIcon);
					else if ( model.m_isCanceled || model.m_isError )
						iconLabel.setIcon(errorIcon);		
					else if ( model.m_isComplete )
						iconLabel.setIcon(completeIcon);
					else
						iconLabel.setIcon(emptyIcon);
			    }
			};
			
			if(SwingUtilities.isEventDispatchThread() )
				r.run();
			else
				SwingUtilities.invokeAndWait( r );
		}
		catch(InterruptedException ie)
		{
			ie.printStackTrace();
			// Restores the interrupt flag, so the caller can still see the interruption after the
			// update is dropped.
			Thread.currentThread().interrupt();
		}
		catch(InvocationTargetException ite)
		{
			// Wraps whatever the Runnable threw; it is printed, not rethrown, so callers of
			// updateModel never see it.
			ite.printStackTrace();
		}

	}
}
