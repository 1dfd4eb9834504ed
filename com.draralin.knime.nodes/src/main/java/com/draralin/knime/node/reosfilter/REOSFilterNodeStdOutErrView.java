/*
 * Shows a node model's output text and run status in a Swing view: a read-only monospaced text
 * pane in a scroll pane, above a status bar with an icon, a status text field and a Close button.
 * The widgets are only built when a model is given. updateModel copies the model's text arrays,
 * status string and state flags into them. It runs that copy on the event dispatch thread, either
 * directly or by blocking until it has run there. onOpen calls it so an opened view shows the
 * model's current state.
 */
package com.draralin.knime.node.reosfilter;

import com.draralin.knime.ResourceMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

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
 * <code>NodeView</code> for the "REOSFilter" Node. Shows the node's output text and run status.
 *
 */
public class REOSFilterNodeStdOutErrView extends NodeView
{
	private REOSFilterNodeModel m_model;

	/**
	 * The icons are loaded once for the class from resources next to ResourceMgr and shared by
	 * every view; updateModel picks one of the four for iconLabel.
	 */
	static javax.swing.ImageIcon animatedIcon = new javax.swing.ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static javax.swing.ImageIcon errorIcon = new javax.swing.ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static javax.swing.ImageIcon completeIcon = new javax.swing.ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static javax.swing.ImageIcon emptyIcon = new javax.swing.ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

	JLabel iconLabel;

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model (class: {@link REOSFilterNodeModel})
	 */
	protected REOSFilterNodeStdOutErrView(NodeModel nodeModel, String title)
	{
		super(nodeModel);

		// Hide the view info label
		setShowNODATALabel(false);
		
		// A model of any other class fails here with ClassCastException, while null passes the
		// cast and skips the widget construction below.
		m_model = (REOSFilterNodeModel) nodeModel;

		// build the view
		if (nodeModel != null)
		{
			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);

			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);

			m_textArea.setFont(new java.awt.Font("COURIER", java.awt.Font.PLAIN, 12));

			m_scrollPane.setViewportView(m_textArea);
			// The 500 by 500 pixel preferred size sets the view's initial size, because the text
			// pane itself has no preferred size until text is set.
			m_scrollPane.setPreferredSize(new Dimension(500, 500));

			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
			// The text fills the centre of the BorderLayout, and the status bar is added to the
			// south below.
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
					// Closes this view through the NodeView base class, which leads to onClose.
					REOSFilterNodeStdOutErrView.this.closeView();
				}
			});

			m_statusPanel.add(m_closeButton);

			m_panel.add("South", m_statusPanel);
			// set the component that will be shown in the view.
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
	protected void modelChanged()
	{
	}

	/**
	 * Clears the flashing thread reference after the view is closed.
	 * 
	 */
	@Override
	protected void onClose()
	{
		flashingThread = null;
	}

	/**
	 * Refreshes the view from the model when it is opened.
	 */
	@Override
	protected void onOpen()
	{
		// need to update status field
		if (m_model != null)
		{
			updateModel(m_model);
		}
	}

	public void updateModel(Object arg)
	{
		try
		{
			// The runnable reads the model's fields when it executes, so it shows the state at
			// that moment rather than when updateModel was called.
			Runnable r = new Runnable()
			{
				public void run()
				{
					REOSFilterNodeModel model = (REOSFilterNodeModel) getNodeModel();
					
					if (m_textArea != null)
					{
						// Changing the content type replaces the pane's editor kit and document,
						// so it must happen before setText for the text to be read as HTML or
						// plain.
						if ( model.viewTextIsHTML[0] == true )
						{
							m_textArea.setContentType("text/html");
						}
						else
						{
							m_textArea.setContentType("text/plain");
						}
						
						// Only the first element of each array is shown; for example, "A", "B" and
						// "C" are displayed as "ABC".
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// Moving the caret to the document end scrolls the pane to the newest
						// output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					
					if (m_statusField != null)
					{
						m_statusField.setText(model.m_status);
					}

					// Running takes precedence over canceled or error, which take precedence over
					// complete; a model with both m_isRunning and m_isError set shows the animated
					// icon.
					if (model.m_isRunning == true) 
					{
						iconLabel.setIcon(animatedIcon);										
					}
					else if ((model.m_isCanceled == true) || (model.m_isError == true)) 
					{
						iconLabel.setIcon(errorIcon);										
					}
					else 
					{
						if 	(model.m_isComplete == true)
						{
							iconLabel.setIcon(completeIcon);										
						}
						else
						{
							iconLabel.setIcon(emptyIcon);																
						}

					}
				}
			};

			// invokeAndWait throws an Error when called on the event dispatch thread, so there the
			// runnable runs directly.
			if (SwingUtilities.isEventDispatchThread())
			{
				r.run();
			}
			else
				SwingUtilities.invokeAndWait(r);

		}
        catch (InterruptedException ie) 
        {
        	ie.printStackTrace();
        	// Restores the interrupt flag that InterruptedException cleared, so callers can still
        	// see it.
        	Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException ite) 
        {
        	// Exceptions thrown inside run arrive wrapped here and are only printed.
        	ite.printStackTrace();
        }

	}

}
