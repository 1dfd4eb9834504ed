/*
 * Shows a node model's text output in a read-only scrolling pane, with an icon, a status field and
 * a Close button in a row below it. The constructor builds the Swing components only when it is
 * given a model, so the update code checks the text and status components for null first. onOpen
 * and updateModel read the current text, status and state flags from the model and write them into
 * the components on the Swing event thread. When called from another thread, they wait until that
 * update is done. The four state icons are loaded once per class and shared by every instance.
 */
package com.draralin.knime.node.seqwriter;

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

public class SequenceWriterNodeStdOutErr1View extends NodeView
{
    private SequenceWriterNodeModel m_model;
    /**
     * Icons are looked up relative to the ResourceMgr class, so the gif paths resolve next to it.
     * This icon is shown while the model reports that it is running.
     */
    static ImageIcon                animatedIcon  = new ImageIcon(
                                                          ResourceMgr.class.getResource("icons/working.gif"));
    /**
     * Shown when the model is canceled or has failed, as long as it is not also running.
     */
    static ImageIcon                errorIcon     = new ImageIcon(
                                                          ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon                completeIcon  = new ImageIcon(
                                                          ResourceMgr.class.getResource("icons/complete.gif"));
    /**
     * Used as the starting icon, and again whenever none of the model's state flags are set.
     */
    static ImageIcon                emptyIcon     = new ImageIcon(
                                                          ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel                          iconLabel;

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: <code>NodeModel</code>)
     */
    protected SequenceWriterNodeStdOutErr1View(final NodeModel nodeModel,
            final String title)
    {
        super(nodeModel);
        // Turns off the framework's no-data placeholder, so the panel set below is what the view
        // shows.
        setShowNODATALabel(false);

        // The cast comes before the null check, and casting null succeeds. A null model therefore
        // leaves every component field null.
        m_model = (SequenceWriterNodeModel) nodeModel;
        if (nodeModel != null) {
            m_scrollPane = new JScrollPane(
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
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
            // The text pane fills the centre, and the status row sits along the south edge.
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
                @Override
                public void actionPerformed(final ActionEvent ae)
                {
                    // The button only asks the framework to close this view. The framework's close
                    // path then reaches onClose.
                    closeView();
                }
            });
            m_statusPanel.add(m_closeButton);
            m_panel.add("South", m_statusPanel);
            setComponent(m_panel);
        }
    }

    Thread    flashingThread    = null;
    boolean   stopFlashingThread = false;
    boolean   flashingOn        = false;
    public JEditorPane m_textArea        = null;
    public JScrollPane m_scrollPane      = null;
    public JPanel      m_panel           = null; // root panel
    public JPanel      m_statusPanel      = null;

    public JLabel      m_statusLabel      = null;

    public JTextField  m_statusField      = null;

    public JButton     m_closeButton      = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClose()
    {
        flashingThread = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOpen()
    {
        // m_model is null only when the view was built without a model. In that case there is
        // nothing to show.
        if (m_model != null) {
            updateModel(m_model);
        }
    }

    /**
     * This method gets called when data from the model needs to be displayed in
     * the view.
     * 
     * @param arg An object sent to view. The specifics of it are up to the
     *            sender and the receiver.
     */
    public void updateModel(final Object arg)
    {
        try {
            // The argument is never read. Each run takes fresh values from getNodeModel, so
            // calling this only triggers a refresh.
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    SequenceWriterNodeModel model = (SequenceWriterNodeModel) getNodeModel();
                    if (m_textArea != null) {
                        // The content type is set before the text, so the text is handled as HTML
                        // or plain text to match. Only the first element of each model array is
                        // used.
                        if (model.viewTextIsHTML[0]) {
                            m_textArea.setContentType("text/html");
                        }
                        else {
                            m_textArea.setContentType("text/plain");
                        }
                        // The three parts are joined in order: before, main, after. For example,
                        // "A", "B" and "C" give "ABC". The caret then moves to the end, so the
                        // pane scrolls to the newest output.
                        m_textArea.setText(model.beforeViewText[0]
                                + model.viewText[0] + model.afterViewText[0]);
                        m_textArea.setCaretPosition(m_textArea.getDocument()
                                .getLength());
                    }
                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }

                    // The flags are checked in a fixed order: running, then canceled or error,
                    // then complete, and otherwise empty. A model flagged as both running and in
                    // error shows the running icon.
                    if (model.m_isRunning) {
                        iconLabel.setIcon(animatedIcon);
                    }
                    else if (model.m_isCanceled || model.m_isError) {
                        iconLabel.setIcon(errorIcon);
                    }
                    else if (model.m_isComplete) {
                        iconLabel.setIcon(completeIcon);
                    }
                    else {
                        iconLabel.setIcon(emptyIcon);
                    }

                }
            };
            // On the event thread the runnable runs at once, because invokeAndWait cannot be
            // called from that thread. On any other thread the caller blocks until the update has
            // finished.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            }
            else {
                SwingUtilities.invokeAndWait(r);
            }
        }
        catch (InterruptedException ie) {
            ie.printStackTrace();
            // Catching InterruptedException clears the interrupt flag, so it is set again here for
            // code further up the stack.
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException ite) {
            // Any exception thrown inside the runnable arrives here wrapped, and it is only
            // printed.
            ite.printStackTrace();
        }
    }

}
