package com.draralin.knime.util;

import com.draralin.knime.icons.IconProvider;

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
 * 
 * Node view showing the formatted view text and the status of a SchroNodeModel.
 *
 */
public class SchrodNodeView extends NodeView {
	/**
	 * Held as NodeModel but set from a cast to SchroNodeModel, so the constructor rejects other
	 * model types with a ClassCastException.
	 */
	private NodeModel		m_model;
	private int             m_viewIndex = 0;
	
	/**
	 * Loaded once per class and shared by all views.
	 */
	static ImageIcon animatedIcon = IconProvider.getImageIcon("working.gif");
		
	static ImageIcon errorIcon    = IconProvider.getImageIcon("error.gif");
	static ImageIcon completeIcon = IconProvider.getImageIcon("complete.gif");
	static ImageIcon emptyIcon    = IconProvider.getImageIcon("empty.gif");
	
	JLabel iconLabel;

	public SchrodNodeView(NodeModel nodeModel, int viewIndex) {
		super(nodeModel);
		
		// hide the default NO DATA label
		setShowNODATALabel(false);

		// transform the NodeModel into your ModelType
		m_model = (SchroNodeModel)nodeModel;
		
		m_viewIndex = viewIndex;

		// be aware of a possibly not executed nodeModel! The data you retrieve
		// from your nodemodel could be null, emtpy, or invalid in any kind.
		if (nodeModel != null) {
			m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		    // Constructs a JScrollPane that displays the view component inside a viewport whose view position can be controlled 
			// with a pair of scrollbars.  The scrollbar policies specify when the scrollbars are displayed For example, 
			// if vsbPolicy is VERTICAL_SCROLLBAR_AS_NEEDED then the vertical scrollbar only appears if the view doesn't fit 
			// vertically. The available policy settings are listed at SetVerticalScrollBarPolicy and SetHorizontalScrollBarPolicy.
			m_scrollPane.setAutoscrolls(true);
			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/html");
			// Starts non-empty; the real text arrives on the first updateModel.
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
			m_scrollPane.setViewportView(m_textArea);
			m_scrollPane.setPreferredSize(new Dimension(500, 500));

			// put it in a panel (a place for the close button)
		    m_panel = new JPanel();
		    m_panel.setLayout(new BorderLayout());
		    m_panel.add(BorderLayout.CENTER, m_scrollPane);

		    m_statusPanel = new JPanel();
		    m_statusPanel.setLayout(new FlowLayout());
		    m_statusLabel = new JLabel("Status:");
		    m_statusField = new JTextField();
		    m_statusField.setColumns(10);
		    
		    // Shows the empty icon until the first update.
		    iconLabel=new JLabel(emptyIcon);
		    m_statusPanel.add(iconLabel);
		    
		    m_statusPanel.add(m_statusLabel);
		    m_statusPanel.add(m_statusField);
		    m_closeButton = new JButton("Close");
		    m_closeButton.addActionListener(new ActionListener() {
		    	@Override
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

	public JEditorPane				m_textArea      = null;
	public JScrollPane				m_scrollPane    = null;
	public JPanel					m_panel         = null; 
	public JPanel                               m_statusPanel   = null;
	public JLabel                               m_statusLabel   = null;
	public JTextField                           m_statusField   = null;
	public JButton                              m_closeButton   = null;

	
	/**
	 * This method doesn't require any implementation.
	 */
	protected void modelChanged() {
		/* Empty on purpose , override this method to process model changes */
	}

	/**
	 * Only drops the reference.
	 */
	protected void onClose() {
		flashingThread = null;
	}
	/**
	 * When opening, fill the view from the current model state.
	 */
	protected void onOpen() {
		if (m_model != null) {
			updateModel(m_model);
		}
	}

	/**
	 * Update the view text, status field and status icon from the model.
	 * Since this can be called from another thread, the update runs on
	 * swing's event dispatch thread (via invokeAndWait() if needed).
	 */
	public void updateModel(final Object arg) {
		try {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					
			    	// Reads the model from the view each time; arg is not used.
			    	SchroNodeModel model        = (SchroNodeModel)getNodeModel();
					
					// Get the formatted text, including any logging that occurred prior to opening the view
					if (m_textArea != null) {
						m_textArea.setText(model.getFormattedViewText(m_viewIndex));
						// Moves the caret to the end so the newest text is in view.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
					
					// Precedence is running, then canceled or error, then complete, else empty.
					if(model.m_isRunning){
						iconLabel.setIcon(animatedIcon);
					}
					else {
						if(model.m_isCanceled||model.m_isError){
							iconLabel.setIcon(errorIcon);
						}else{
							if(model.m_isComplete){
								iconLabel.setIcon(completeIcon);
							}else{
								iconLabel.setIcon(emptyIcon);
							}
						}
					}
					
				}
			};
			// Runs directly on the event dispatch thread, because invokeAndWait throws an Error
			// when called from there.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				// Blocks the caller until the view is updated.
				SwingUtilities.invokeAndWait(r);
			}
		} catch (InterruptedException ie) {
			// Failures are printed and not passed to the caller.
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
	}
	
}
