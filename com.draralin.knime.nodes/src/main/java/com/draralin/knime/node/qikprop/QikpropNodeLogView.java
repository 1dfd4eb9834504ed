/*
 * Shows slot 0 of a QikpropNodeModel's view texts in a read-only editor pane. Below the pane sits
 * a status bar with a state icon, the model's status string and a Close button. The widgets exist
 * only when a model is passed to the constructor. onOpen and the public updateModel copy the
 * model's text, status and run flags into them on the Swing event thread, and block until the copy
 * ends.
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

public class QikpropNodeLogView extends NodeView {

	private QikpropNodeModel m_model;
	
	/**
	 * These icons are static and shared by all instances; the relative paths resolve against
	 * ResourceMgr's package.
	 */
	static ImageIcon animatedIcon = new ImageIcon( ResourceMgr.class.getResource("icons/working.gif") );	
	static ImageIcon errorIcon    = new ImageIcon( ResourceMgr.class.getResource("icons/error.gif") );
	static ImageIcon completeIcon = new ImageIcon( ResourceMgr.class.getResource("icons/complete.gif") );
	static ImageIcon emptyIcon    = new ImageIcon( ResourceMgr.class.getResource("icons/empty.gif") );

	JLabel iconLabel;

	protected QikpropNodeLogView(final NodeModel nodeModel, String title) 
	{
		super(nodeModel);
		setShowNODATALabel(false);
		
		m_model = (QikpropNodeModel)nodeModel;
		
		if(nodeModel != null)
		{
			// 20 and 30 are Swing's as-needed policies for the vertical and horizontal scrollbars.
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
	 * This hook is empty, so model notifications do not repaint the view; onOpen or a direct
	 * updateModel call refreshes it.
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
	 * The argument is unused and the model comes from getNodeModel. The work runs in place on the
	 * event thread, since invokeAndWait throws there.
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
						// The content type is set before setText, because switching type replaces
						// the document and the text is parsed under the type in force.
						if(model.viewTextIsHTML[0] == true)
							m_textArea.setContentType("text/html");
						else
							m_textArea.setContentType("text/plain");
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// Moving the caret to the end keeps the newest log text in view.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					
					if(m_statusField != null)
						m_statusField.setText(model.m_status);
					
					// The order gives precedence: a running model shows the animated icon even if
					// errored, and error or cancel beats complete; with no flag set, the blank
					// icon is shown.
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
			// Re-sets the interrupt flag, so the caller still sees the interruption.
			Thread.currentThread().interrupt();
		}
		catch(InvocationTargetException ite)
		{
			// Holds whatever the Runnable threw; it is printed and not rethrown.
			ite.printStackTrace();
		}

	}
}
