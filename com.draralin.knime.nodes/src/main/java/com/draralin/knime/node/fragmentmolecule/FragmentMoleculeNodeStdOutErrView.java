/*
 * Shows a node model's captured output text and run status in a NodeView. The constructor builds a
 * scrolling read-only editor pane above a status row holding an icon, a status field and a Close
 * button. updateModel reads the model's text pieces and state flags on the Swing event thread and
 * copies them into these widgets; onOpen calls it so a newly opened view shows the current state
 * at once.
 */
package com.draralin.knime.node.fragmentmolecule;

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

public class FragmentMoleculeNodeStdOutErrView extends NodeView // begin class

{
	private FragmentMoleculeNodeModel m_model;

	/**
	 * The icons are loaded once per class from resources next to ResourceMgr and shared by every
	 * open view.
	 */
	static ImageIcon animatedIcon = new ImageIcon( ResourceMgr.class.getResource( "icons/working.gif" ));
	static ImageIcon errorIcon = new ImageIcon( ResourceMgr.class.getResource( "icons/error.gif" ));
	static ImageIcon completeIcon = new ImageIcon( ResourceMgr.class.getResource( "icons/complete.gif" ));
	static ImageIcon emptyIcon = new ImageIcon( ResourceMgr.class.getResource( "icons/empty.gif" ));

	JLabel iconLabel;
	
	protected FragmentMoleculeNodeStdOutErrView( final NodeModel nodeModel, final String title )
	{
		super( nodeModel );
		setShowNODATALabel( false );
		
		m_model = (FragmentMoleculeNodeModel)nodeModel;

		// Widgets are built only for a non-null model, so with a null model every widget field
		// below stays null.
		if( nodeModel != null )
		{
			m_scrollPane = new JScrollPane( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
											JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
									 );
			
			m_scrollPane.setAutoscrolls( true );
			
			m_textArea = new JEditorPane();
			m_textArea.setContentType( "text/plain" );
			m_textArea.setText( " " );
	        m_textArea.setEditable( false );
	        m_textArea.setFont( new Font( "COURIER", Font.PLAIN, 12 ) );
			
			m_scrollPane.setViewportView( m_textArea );
			m_scrollPane.setPreferredSize( new Dimension( 500, 500 ) );
			m_panel = new JPanel();
			m_panel.setLayout( new BorderLayout() );
			m_panel.add( "Center", m_scrollPane );

			m_statusPanel = new JPanel();
			m_statusPanel.setLayout( new FlowLayout() );
			m_statusLabel = new JLabel( "Status:" );
			m_statusField = new JTextField();
			m_statusField.setColumns( 10 );
			
		    // Starts with the empty icon until the first updateModel call picks one from the
		    // model's flags.
		    iconLabel = new JLabel( emptyIcon );
		    m_statusPanel.add( iconLabel );
			
			m_statusPanel.add( m_statusLabel );
			m_statusPanel.add( m_statusField );
			
			m_closeButton = new JButton( "Close" );
			m_closeButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed( final ActionEvent ae )
				{
					closeView();
				}
			});
			m_statusPanel.add( m_closeButton );
			
			m_panel.add( "South", m_statusPanel );
			
			setComponent( m_panel );

		}
		
	}

	/**
	 * Left empty; refreshing is done through updateModel instead.
	 */
	protected void modelChanged()
	{
	}

	protected void onClose()
	{
		flashingThread = null;
	}

	protected void onOpen()
	{
		if( m_model != null )
		{
			updateModel( m_model );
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

	public void updateModel( final Object arg )
	{
		try
		{
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					FragmentMoleculeNodeModel model = 
						(FragmentMoleculeNodeModel)getNodeModel();
					if( m_textArea != null )
					{
						// The content type is set before the text because setContentType swaps in
						// a new document, which would discard any text set earlier.
						if( model.viewTextIsHTML[ 0 ] )
							m_textArea.setContentType( "text/html" );
						else
							m_textArea.setContentType( "text/plain" );
						// The first element of each of the model's three text arrays is read and
						// joined, for example before text, then output, then after text.
						m_textArea.setText( model.beforeViewText[ 0 ] + 
											model.viewText[ 0 ] + 
											model.afterViewText[ 0 ]
									 );
						// Moving the caret to the document's end makes the scroll pane follow the
						// newest output.
						m_textArea.setCaretPosition( m_textArea.getDocument().getLength() );
					}
					
					if( m_statusField != null )
						m_statusField.setText( model.m_status );

					// Checked in order, so a running model shows the animated icon even if an
					// error or complete flag is also set.
					if( model.m_isRunning )
					{
						iconLabel.setIcon( animatedIcon );
					}

					else if( model.m_isCanceled || model.m_isError )
					{
						iconLabel.setIcon( errorIcon );
					}

					else if ( model.m_isComplete )
					{
						iconLabel.setIcon( completeIcon );
					}

					else
					{
						iconLabel.setIcon( emptyIcon );
					}
				}
			};
			
			// invokeAndWait cannot be called from the event thread itself, so there the update
			// runs inline; from any other thread the caller blocks until the widgets are updated.
			if( SwingUtilities.isEventDispatchThread() )
			{
				// Run it now
				r.run();
			}
			
			else
			{
				SwingUtilities.invokeAndWait( r );
			}
		}
		
		catch( java.lang.InterruptedException ie )
		{
			// Interruption or an exception inside the update is printed and not passed to the
			// caller.
			ie.printStackTrace();
			// Restores the interrupt flag that catching InterruptedException cleared, so the
			// calling thread can still see it.
			Thread.currentThread().interrupt();
		}
		
		catch( java.lang.reflect.InvocationTargetException ite )
		{
			ite.printStackTrace();
		}
	}
	
}
