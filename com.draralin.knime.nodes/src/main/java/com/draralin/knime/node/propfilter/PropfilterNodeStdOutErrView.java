/*
 * Shows a Propfilter node's output text and run status in a read-only scrollable editor, with a
 * status row holding an icon, the status text and a Close button. The components are built only
 * when a model is passed in. onOpen, or any caller of updateModel, pulls the text, status and
 * state flags from PropfilterNodeModel and applies them on the Swing event thread, waiting until
 * that is done. modelChanged does nothing, so the view refreshes only through these calls.
 */
package com.draralin.knime.node.propfilter;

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
 * <code>NodeView</code> for the "propfilter" Node.
 *
 */
public class PropfilterNodeStdOutErrView extends NodeView {
    private PropfilterNodeModel m_model;
    /**
     * The status icons are loaded once per class, relative to ResourceMgr's package, and shared by
     * every view.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel iconLabel;
    /**
     * Creates a new view.
     *
     * @param nodeModel
     *            The model (class: {@link PropfilterNodeModel})
     */
    protected PropfilterNodeStdOutErrView(final NodeModel nodeModel, String title) {
        super(nodeModel);
        // The stock no-data label is turned off so that this view's own panel is shown.
        setShowNODATALabel(false);

        // set the view content
        m_model = (PropfilterNodeModel) nodeModel;

        // With a null model no components are built and these fields stay null; the text and
        // status updates in updateModel check for that.
        if( nodeModel != null ) {
            m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
           
            
            m_textArea.setEditable(false);
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
			m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500, 500));
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            m_panel.add("Center", m_scrollPane);
            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());
            m_statusLabel = new JLabel("Status:");
            m_statusField = new JTextField();
            m_statusField.setColumns(10);


            // The empty icon is shown until updateModel sets the icon for the model's state.
            iconLabel =  new JLabel(emptyIcon);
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
    	// Drops this view's reference to the flashing thread.
    	flashingThread = null;
    	return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOpen() {
        if( m_model != null )
        	updateModel(m_model);
    }

    /**
     * Refreshes the view contents from the node model on the event dispatch thread.
     * @param arg unused
     */
    public void updateModel(Object arg) {
        try {
            // The refresh is wrapped in a Runnable so it can run directly on the event thread or
            // be handed to it.
            Runnable r = new Runnable () {
                public void run() {
                    PropfilterNodeModel model = (PropfilterNodeModel)getNodeModel();
                	if( m_textArea != null ) {
                		// The content type is set before the text because changing it replaces the
                		// document, and the HTML flag decides how the combined text is rendered.
                		if( model.viewTextIsHTML[0] )
                			m_textArea.setContentType("text/html");
                		else
                			m_textArea.setContentType("text/plain");
						// The text joins the before, main and after parts from element 0 of each
						// model array. The caret then moves to the end so the scroll pane shows
						// the latest output.
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						m_textArea.setCaretPosition( m_textArea.getDocument().getLength() );
					}
                    if( m_statusField != null ) {
                        m_statusField.setText(model.m_status);
                    }
                    // Running takes precedence, then canceled or error, then complete, and
                    // otherwise the empty icon is shown; for example, a model flagged both
                    // complete and error shows the error icon.
                    if( model.m_isRunning ) {
                        iconLabel.setIcon( animatedIcon );
                    } else if( model.m_isCanceled || model.m_isError ) {
                        iconLabel.setIcon( errorIcon );
                    } else if( model.m_isComplete ) {
                        iconLabel.setIcon( completeIcon);
                    } else {
                    	iconLabel.setIcon(emptyIcon);
                    }
                }
            };
            // invokeAndWait throws when called on the event thread, so there the Runnable runs
            // inline; on other threads the caller blocks until the update has finished.
            if( SwingUtilities.isEventDispatchThread() )
                r.run();
            else
                SwingUtilities.invokeAndWait(r);
        } catch(InterruptedException ie) {
            // The interrupt flag is restored so the calling thread still sees the interruption.
            ie.printStackTrace();
            Thread.currentThread().interrupt();
        } catch(InvocationTargetException ite) {
            ite.printStackTrace();
        }
    }

}
