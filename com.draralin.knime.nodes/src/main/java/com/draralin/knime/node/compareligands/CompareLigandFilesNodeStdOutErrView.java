/*
 * Shows a node's captured stdout/stderr text, a status string and a status icon in a KNIME view.
 * The constructor builds the Swing layout only when a model is passed in. updateModel then copies
 * the model's before/main/after text, status string and run flags into those components on the
 * event dispatch thread. onOpen triggers the first refresh, and modelChanged does nothing, so
 * later refreshes come only from calls to updateModel.
 */
package com.draralin.knime.node.compareligands;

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
 * View to display the contents of stdout and stderr, and some status.
 */
public class CompareLigandFilesNodeStdOutErrView
		extends NodeView {

	// The model for this view
	private CompareLigandFilesNodeModel m_model = null;

	// icons for status indicator
	static ImageIcon animatedIcon = new ImageIcon( ResourceMgr.class.getResource( "icons/working.gif" ) );
	static ImageIcon errorIcon    = new ImageIcon( ResourceMgr.class.getResource( "icons/error.gif" ) );
	static ImageIcon completeIcon = new ImageIcon( ResourceMgr.class.getResource( "icons/complete.gif" ) );
	static ImageIcon emptyIcon    = new ImageIcon( ResourceMgr.class.getResource( "icons/empty.gif" ) );
	JLabel           iconLabel;

	/**
	 * Create a new node view for the indicated model. Add a text area, a status indicator and a close button.
	 *
	 * @param nodeModel
	 */
	@SuppressWarnings("deprecation")
	protected CompareLigandFilesNodeStdOutErrView(final NodeModel nodeModel,
			final String title) {
		super(nodeModel);
		setShowNODATALabel(false);

		// The cast throws ClassCastException for any other model type, while a null model passes
		// the cast and leaves every component unbuilt.
		m_model = (CompareLigandFilesNodeModel)nodeModel;

		if (nodeModel != null) {
			// The text view
			m_scrollPane = new JScrollPane( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );

			m_scrollPane.setAutoscrolls( true );    // always scroll label text area

			m_textArea = new JEditorPane();         // create text area

			m_textArea.setContentType("text/plain");    // default to plain text view

			m_textArea.setText( " " );              // initial text

			m_textArea.setEditable( false );        // make it read-only

			m_textArea.setFont( new Font( "COURIER", Font.PLAIN, 12 ) ); // set default font

			m_scrollPane.setViewportView( m_textArea );

			m_scrollPane.setPreferredSize( new Dimension( 500, 500 ) );

			// Bottom panel has status and Close button
			m_panel = new JPanel();
			m_panel.setLayout( new BorderLayout() );
			m_panel.add( "Center", m_scrollPane );

			m_statusPanel = new JPanel();
			m_statusPanel.setLayout( new FlowLayout() );

			m_statusLabel = new JLabel( "Status:" );
			m_statusField = new JTextField();
			m_statusField.setColumns( 10 );

			// Starts with the empty icon until the first updateModel picks an icon from the
			// model's flags.
			iconLabel = new JLabel( emptyIcon );
			m_statusPanel.add( iconLabel );

			m_statusPanel.add( m_statusLabel );
			m_statusPanel.add( m_statusField );

			m_closeButton = new JButton( "Close" );
			m_closeButton.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent ae) {
					// Closes this view through the NodeView machinery, which in turn calls
					// onClose.
					closeView();
				}
			} );

			m_statusPanel.add( m_closeButton );
			m_panel.add( "South", m_statusPanel );

			setComponent( m_panel );
		}
	}

	Thread flashingThread        = null;
	boolean stopFlashingThread   = false;
	boolean flashingOn           = false;

	public JEditorPane  m_textArea = null;
	public JScrollPane  m_scrollPane = null;
	public JPanel       m_panel = null;
	public JPanel       m_statusPanel = null;
	public JLabel       m_statusLabel = null;
	public JTextField   m_statusField = null;
	public JButton      m_closeButton = null;

	@Override
	protected void modelChanged() {
	}

	@Override
	protected void onClose() {
		flashingThread = null;
	}

	@Override
	protected void onOpen() {
		// Fills the view as soon as it opens, so text produced before opening is shown without
		// waiting for a new update.
		if ( m_model != null ) updateModel( m_model );
	}

	@Override
	public void updateModel(final Object arg) {
		try {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// Reads the model again through getNodeModel, and the arg passed in is not
					// used.
					CompareLigandFilesNodeModel model = (CompareLigandFilesNodeModel)getNodeModel();

					if (m_textArea != null) {
						// Only element 0 of the model's text and flag arrays is read, and the
						// content type is switched before setText so HTML text is rendered rather
						// than shown as markup.
						if (model.viewTextIsHTML[0] == true) {
							m_textArea.setContentType( "text/html" );
						} else {
							m_textArea.setContentType( "text/plain" );
						}

						// The three parts are joined in order, before + main + after, and replace
						// the whole document on every update.
						m_textArea.setText( model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0] );

						// make sure the last part of the text area is visible
						m_textArea.setCaretPosition( m_textArea.getDocument().getLength() );
					}

					if (m_statusField != null) m_statusField.setText( model.m_status );

					// Checks run in priority order: running wins over canceled or error, which win
					// over complete. For example, with m_isRunning and m_isError both true the
					// animated icon is shown.
					if (model.m_isRunning) {
						iconLabel.setIcon( animatedIcon );
					} else if (model.m_isCanceled || model.m_isError) {
						iconLabel.setIcon( errorIcon );
					} else if (model.m_isComplete) {
						iconLabel.setIcon( completeIcon );
					} else {
						iconLabel.setIcon( emptyIcon );
					}
				}
			};

			// invokeAndWait throws an Error if called on the event dispatch thread, so in that
			// case the runnable runs directly. Otherwise the caller blocks until the components
			// are updated.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait( r );
			}
		} catch (InterruptedException ie) {
			// Restores the interrupt flag so code further up the call chain can still see the
			// interruption.
			Thread.currentThread().interrupt();
			ie.printStackTrace();
		} catch (InvocationTargetException ite) {
			// An exception thrown inside the runnable arrives here wrapped, and it is only
			// printed.
			ite.printStackTrace();
		}
	}
}
