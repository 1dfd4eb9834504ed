/*
 * Presents the standard output and error of an AlignActiveSites run with its current state. A
 * scrolling read-only text pane sits over a status row with an icon, a status field and a close
 * button. Widgets exist only when the view is built with a model. updateModel, called from onOpen,
 * copies the model's text and flags into them on the event thread. Refreshing happens only through
 * updateModel, because modelChanged does nothing.
 */
package com.draralin.knime.node.alignactivesites;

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

public class AlignActiveSitesNodeStdOutErrView extends NodeView {
	private AlignActiveSitesNodeModel m_model;
	/**
	 * Shared by all views of this class and loaded once from resources next to ResourceMgr.
	 */
	static ImageIcon animatedIcon = new ImageIcon( ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon( ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon( ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon( ResourceMgr.class.getResource("icons/empty.gif"));
	JLabel iconLabel;

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel The model (class: {@link AlignActiveSitesNodeModel})
	 */
	protected AlignActiveSitesNodeStdOutErrView( final NodeModel nodeModel, String title) {
		super(nodeModel);
		setShowNODATALabel(false);
		// Any model that is not an AlignActiveSitesNodeModel fails here with ClassCastException; a
		// null model skips widget creation and leaves the fields null.
		m_model = (AlignActiveSitesNodeModel)nodeModel;

		if (nodeModel != null)
		{
			// Create new JScrollPane 

			m_scrollPane = new JScrollPane( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls( true);
			m_textArea = new JEditorPane();
			m_textArea.setContentType( "text/plain");
			m_textArea.setText( " ");                                              
			m_textArea.setEditable( false);
			m_textArea.setFont( new Font( "COURIER", Font.PLAIN, 12));
			m_scrollPane.setViewportView( m_textArea);
			m_scrollPane.setPreferredSize( new Dimension( 500, 500));

			// Here we create a panel to house the scroll pane above
			// and the status panel below.
			m_panel = new JPanel();
			// use BorderLayout for panel
			m_panel.setLayout( new BorderLayout());
			m_panel.add( "Center", m_scrollPane);	

			// Create a panel containing the status field and buttons.

			m_statusPanel = new JPanel();
			// Use FlowLayout for this panel.
			m_statusPanel.setLayout( new FlowLayout());	

			m_statusLabel = new JLabel("Status:");
			m_statusField = new JTextField();		
			m_statusField.setColumns( 10);
			// The icon starts empty and changes only when updateModel reads the model's flags.
			iconLabel = new JLabel( emptyIcon);		
			m_statusPanel.add( iconLabel);
			m_statusPanel.add( m_statusLabel);
			m_statusPanel.add( m_statusField);

			m_closeButton = new JButton( "Close");

			m_closeButton.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae) {
					closeView();
				}
			});

			m_statusPanel.add( m_closeButton);	

			m_panel.add( "South", m_statusPanel);
			setComponent(m_panel);

		}    
	}

	Thread flashingThread = null;
	boolean stopFlashingThread=false;
	boolean flashingOn = false;

	/**
	 * @see org.knime.core.node.NodeView#modelChanged()
	 */
	@Override
	protected void modelChanged() {
	}

	/**
	 * @see org.knime.core.node.NodeView#onClose()
	 */
	@Override
	protected void onClose() {
		flashingThread=null;
	}
	/**
	 * These initialisers run before the constructor body despite their position, so the widgets
	 * built there are kept.
	 */
	public JEditorPane m_textArea = null;
	public JScrollPane m_scrollPane = null;
	public JPanel m_panel=null;

	// And the panel containing the status and close buttons
	public JPanel m_statusPanel = null;
	public JLabel m_statusLabel = null;	
	public JTextField m_statusField = null;
	public JButton m_closeButton = null;

	/**
	 * @see org.knime.core.node.NodeView#onOpen()
	 */
	protected void onOpen() {
		if (m_model!=null) {
			updateModel( m_model);
		}
	}

	public void updateModel( final Object arg) {
		try {
			Runnable r = new Runnable() {
				public void run() {
                    AlignActiveSitesNodeModel model = (AlignActiveSitesNodeModel) getNodeModel();
					// Transfer text from model status to output window
					if ( m_textArea != null) {
						// Content type comes first because setting it swaps the editor's document
						// and would drop text written before it.
						if( model.viewTextIsHTML[0]==true) {
							m_textArea.setContentType( "text/html");
						} else {
							m_textArea.setContentType( "text/plain");
						}
						// Text is rebuilt from index 0 of three model arrays in the order before,
						// main, after, replacing all earlier content.
						m_textArea.setText( model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// The caret goes to the document end so the pane shows the latest lines.
						m_textArea.setCaretPosition( m_textArea.getDocument().getLength());
					}

					// Update the fields in the status panel
					if ( m_statusField != null) {
						m_statusField.setText( model.m_status);
					}

					// The running flag wins over all others; canceled or error comes next, then
					// complete, so a finished run that also failed shows the error icon.
					if ( model.m_isRunning){
						iconLabel.setIcon( animatedIcon);
					}
					else{
						if ( model.m_isCanceled || model.m_isError){
							iconLabel.setIcon( errorIcon);
						}
						else {
							if ( model.m_isComplete) {
								iconLabel.setIcon( completeIcon);
							} else {
								iconLabel.setIcon( emptyIcon);
							}
						}
					}
				}
			};

			// Widgets are touched only on the event thread: directly when already there, otherwise
			// through invokeAndWait, which waits for the update to finish.
			if( SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait( r);
			}
		} catch( InterruptedException ie) {
			// An interrupted or failed refresh is printed, and the widgets keep their old
			// contents.
			ie.printStackTrace();
			// The interrupt status is restored so the calling thread's interruption is not lost.
			Thread.currentThread().interrupt();
		} catch( InvocationTargetException ite) {
			ite.printStackTrace();
		}
	}
}
