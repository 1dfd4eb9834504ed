/*
 * Shows a node model's text output in a read-only scrollable pane above a status bar with a state
 * icon, the status text and a Close button. onOpen calls updateModel, which copies the model's
 * view text fields, status string and its running, canceled, error and complete flags onto the
 * widgets on the Swing event thread. The model is fetched through getNodeModel on each update, so
 * the argument passed to updateModel is not read.
 */
package com.draralin.knime.node.bvtofp;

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

public class BitVectorsToFingerPrintNodeStdOutErrView extends NodeView {

    private BitVectorsToFingerPrintNodeModel m_model;


    /**
     * The icons are loaded once per class from resources located relative to ResourceMgr and are
     * shared by every view instance.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel iconLabel;

    /**
     * Creates a new stdoutput view.
     * 
     * @param nodeModel The model (class: {@link BitVectorsToFingerPrintNodeModel})
     */
    protected BitVectorsToFingerPrintNodeStdOutErrView(final NodeModel nodeModel, final String title) {
        super(nodeModel);
        setShowNODATALabel(false);


        m_model = (BitVectorsToFingerPrintNodeModel)nodeModel;
        // Widgets are built only for a non-null model; otherwise the text area and status field
        // stay null, and updateModel checks for that before using them.
        if (nodeModel != null) {
            m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);
            m_textArea = new JEditorPane();

            //set text area default to text - so other options work.
            m_textArea.setContentType("text/plain");

            // need something in text field to force scrolling
            m_textArea.setText(" "); 
            m_textArea.setEditable(false);
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500,500));
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            m_panel.add("Center", m_scrollPane);
            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());
            m_statusLabel = new JLabel("Status:");

            m_statusField = new JTextField();
            m_statusField.setColumns(10);

            // Starts with the empty icon until updateModel picks one that matches the model state.
            iconLabel = new JLabel(emptyIcon);
            m_statusPanel.add(iconLabel);
            m_statusPanel.add(m_statusLabel);
            m_statusPanel.add(m_statusField);
            m_closeButton = new JButton("Close");
            m_closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // closeView is inherited from NodeView and closes this view's window.
                    closeView();
                }
            });
            m_statusPanel.add(m_closeButton);
            m_panel.add("South", m_statusPanel);

            // Finally assign the create component to the Node View
            setComponent(m_panel);
        }
    }

    Thread flashingThread = null;

    boolean stopFlashingThread = false;
    boolean flashingOn = false;


    public JEditorPane m_textArea = null;
    public JScrollPane m_scrollPane = null;
    public JPanel  m_panel = null; // main view panel
    public JPanel  m_statusPanel = null;
    public JLabel  m_statusLabel = null;
    public JTextField m_statusField = null;
    public JButton m_closeButton = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        // Currently not used

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClose() {

        // Drops the reference to the flashing thread when the view closes.
        flashingThread = null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOpen() {

        // Fills the widgets with the model's current state as soon as the view opens.
        if (m_model != null) {
            updateModel(m_model);
        }
    }

    /**
     * Blocks the caller until the widgets are updated. On the event thread the runnable runs
     * directly; on any other thread invokeAndWait queues it and waits for it to finish.
     */
    public void updateModel(final Object arg) {
        try {
            Runnable r = new Runnable() {
                public void run(){
                    BitVectorsToFingerPrintNodeModel model = (BitVectorsToFingerPrintNodeModel)getNodeModel();
                    if(m_textArea != null) {
                        // The content type is set from the model's flag before the text, so HTML
                        // output is parsed as markup rather than shown as raw tags.
                        if(model.viewTextIsHTML[0]) {
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }
                        // The text joins the first entries of the three model arrays in order. The
                        // caret then moves to the end so the pane scrolls to the newest output.
                        m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
                        m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                    }
                    if(m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }
                    // Icon priority is running first, then canceled or error, then complete. For
                    // example, a model that is both running and in error shows the animated icon.
                    if(model.m_isRunning) {
                        iconLabel.setIcon(animatedIcon);
                    } else if(model.m_isCanceled || model.m_isError) {
                        iconLabel.setIcon(errorIcon);
                    } else if(model.m_isComplete) {
                        iconLabel.setIcon(completeIcon);
                    } else {
                        iconLabel.setIcon(emptyIcon); 
                    }
                    
                }
            };
            if(SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            // Restores the interrupt flag, which is cleared when InterruptedException is thrown,
            // so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }  catch (InvocationTargetException ite) {
            ite.printStackTrace(); 
        }
    }
}
