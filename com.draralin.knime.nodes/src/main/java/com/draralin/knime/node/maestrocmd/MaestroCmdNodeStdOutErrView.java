/*
 * A KNIME node view that shows a MaestroCmdNodeModel's output text in a read-only scrollable
 * editor pane, with a status bar below it holding a state icon, a status text field and a Close
 * button. The constructor builds these Swing components only when it is given a non-null model.
 * onOpen and updateModel then copy the model's text, status string and state flags into the
 * components on the Swing event dispatch thread. The displayed text joins the first elements of
 * three arrays on the model, and the icon is picked from the model's state flags.
 */
package com.draralin.knime.node.maestrocmd;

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

public class MaestroCmdNodeStdOutErrView extends NodeView {
    private MaestroCmdNodeModel m_model;
    
	/**
	 * These icons are loaded once per class from resources located relative to ResourceMgr, and
	 * every view instance shares them.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	
	JLabel iconLabel;
    
	protected MaestroCmdNodeStdOutErrView(NodeModel nodeModel, String title) {
	    super(nodeModel);
	    
	    setShowNODATALabel(false);

        // The cast comes before the null check, so a null model casts to null and every Swing
        // field keeps its null value.
        m_model = (MaestroCmdNodeModel)nodeModel;
        
        // With a null model no components are built and setComponent is never called.
        if ( nodeModel != null ) {
            m_scrollPane = new JScrollPane(
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);

            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            m_textArea.setFont(new java.awt.Font("COURIER",
                    java.awt.Font.PLAIN, 12));
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500, 500));

            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            // The strings "Center" and "South" are the same constraint values as
            // BorderLayout.CENTER and BorderLayout.SOUTH.
            m_panel.add("Center", m_scrollPane);

            // Status line at the bottom of the text area.
            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());
            m_statusLabel = new JLabel("Status:");
            m_statusField = new JTextField();
            m_statusField.setColumns(10);
            
            iconLabel = new JLabel(emptyIcon);
            
            m_statusPanel.add(iconLabel);

            m_statusPanel.add(m_statusLabel);
            m_statusPanel.add(m_statusField);

            // Close button closes the view.
            m_closeButton = new JButton("Close");
            m_closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // The qualified this points at the enclosing view, because a plain this here
                    // would be the anonymous listener.
                    MaestroCmdNodeStdOutErrView.this.closeView();
                }
            });
            m_statusPanel.add(m_closeButton);

            m_panel.add("South", m_statusPanel);
            setComponent(m_panel);
        }
    }

    @Override
    protected void modelChanged() {
    }

    @Override
    protected void onClose() {
        // Drop the reference to the flashing thread.
        flashingThread = null;
    }

    @Override
    protected void onOpen() {
        // Refreshing on open makes the view show the model's current state rather than what was
        // last rendered.
        if (m_model != null) {
            updateModel(m_model);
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
     * The argument is not read; all content comes from getNodeModel().
     */
    public void updateModel(final Object arg) {
        try {

            Runnable r = new Runnable() {
                public void run() {
                    MaestroCmdNodeModel model = (MaestroCmdNodeModel)getNodeModel();

                    if (m_textArea != null) {
                        // The content type is set before setText so the text is parsed as HTML or
                        // plain text according to the model flag; JEditorPane may replace its
                        // document when the type changes.
                        if(model.viewTextIsHTML[0]) {
                        		m_textArea.setContentType("text/html");
                        } else {
                        		m_textArea.setContentType("text/plain");                        	
                        }
                        // For example, before "a", view "b" and after "c" display as "abc".
                        m_textArea.setText(model.beforeViewText[0]
                                + model.viewText[0] + model.afterViewText[0]);
                        // Moving the caret to the end scrolls the pane to the newest output.
                        m_textArea.setCaretPosition(
                             m_textArea.getDocument().getLength());
                    }

                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }
                    
                    // Running takes priority over cancelled or error, which takes priority over
                    // complete; with both m_isError and m_isComplete true, the error icon is
                    // shown.
                    if (model.m_isRunning) {
                    		
                    		iconLabel.setIcon(animatedIcon);

                    } else if (model.m_isCanceled || model.m_isError) {
                    		iconLabel.setIcon(errorIcon);

                    } else if (model.m_isComplete) {
                		iconLabel.setIcon(completeIcon);

                    } else {
                		iconLabel.setIcon(emptyIcon);
                    }
                }
            };

            // On the dispatch thread the update runs inline, because invokeAndWait throws an Error
            // when called from that thread; from any other thread the caller blocks until the UI
            // has been updated.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            // This restores the interrupt flag that InterruptedException cleared, so callers can
            // still see the interruption.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            // An exception thrown inside the Runnable arrives here wrapped, and it is only
            // printed.
            ite.printStackTrace();
        }
    }

}
