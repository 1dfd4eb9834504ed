/*
 * Shows a node model's captured job text in a read-only scrolling pane, with a status field and an
 * icon below it. The constructor builds the components once. onOpen and updateModel then copy into
 * them the model's text from slot 1, its HTML flag, its status string and its state flags. That
 * work runs on the Swing event thread, and the caller waits for it to finish. modelChanged does
 * nothing, so the view refreshes only through onOpen or direct updateModel calls.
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

/**
 * View for the child process output.
 * 
 * Job output is placed in the text area and higher level messages are placed in
 * the status line.
 */
public class QikpropNodeOutView extends NodeView
{

    // this model needs to be updated so take a local copy
    private QikpropNodeModel m_model = null;

    /**
     * Icons are loaded once per class from the shared resource location and reused by every view
     * instance; updateModel swaps between them to show the run state.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

    /**
     * Holds one of the four icons; it is created in the constructor only when a model is supplied.
     */
    JLabel iconLabel;

    /**
     * The model is cast to QikpropNodeModel, so any other model type fails here with a
     * ClassCastException; a null model leaves every component null and sets no view component.
     */
    protected QikpropNodeOutView(NodeModel nodeModel, String title)
    {
        super(nodeModel);

        // Hides the framework's no-data placeholder so the output pane shows even before any data
        // exists.
        setShowNODATALabel(false);

        m_model = (QikpropNodeModel) nodeModel;
        if (nodeModel != null) {
            m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);

            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            // A fixed-width font keeps column-aligned job output lined up.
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

            // Starts blank; updateModel picks the real icon from the model flags.
            iconLabel = new JLabel(emptyIcon);

            m_statusPanel.add(iconLabel);

            m_statusPanel.add(m_statusLabel);
            m_statusPanel.add(m_statusField);
            m_closeButton = new JButton("Close");
            // Closes the view window
            m_closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    closeView();
                }
            });
            m_statusPanel.add(m_closeButton);

            m_panel.add("South", m_statusPanel);
            this.setComponent(m_panel);
        }
    }

    /**
     * Left empty: refreshes come through onOpen and direct updateModel calls instead.
     */
    @Override
    protected void modelChanged()
    {
        // can't do anything as there is no arg
    }

    Thread flashingThread = null;

    boolean stopFlashingThread = false;

    boolean flashingOn = false;

    protected void onClose()
    {
        flashingThread = null;
    }

    /**
     * Fills the view with the current model state as soon as it opens, without waiting for the
     * next update call.
     */
    protected void onOpen()
    {
        if (m_model != null) {
            updateModel(m_model);
        }
    }

    /**
     * Update the view with the latest content. The GUI work runs on the Swing
     * thread; SwingUtilities.invokeAndWait() is used so the call returns only
     * after the update has been done.
     */
    public void updateModel(Object arg)
    {
        try {
            Runnable r = new Runnable() {
                public void run()
                {
                    // The model is read again when the runnable runs; the arg parameter is
                    // ignored.
                    QikpropNodeModel model = (QikpropNodeModel) getNodeModel();
                    if (m_textArea != null) {
                        // Content type is set before setText because changing it on a JEditorPane
                        // installs a new document, which would discard text set earlier.
                        if (model.viewTextIsHTML[1]) {
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }
                        // Only slot 1 of each model array is shown, joined in the order before,
                        // main, after.
                        m_textArea.setText(String.valueOf(model.beforeViewText[1]) +
                                model.viewText[1] +
                                model.afterViewText[1]);
                        // Moving the caret to the document end scrolls the pane to the newest
                        // output.
                        m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                    }

                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }

                    // Order decides precedence: a running model shows the animation even if an
                    // error or cancel flag is also set, and error or cancel outranks completion.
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

            // invokeAndWait throws an Error when called on the event thread itself, so on that
            // thread the runnable is run directly.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            // Restores the interrupt flag that catching the exception cleared, so the calling
            // thread still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            // An exception thrown inside the runnable arrives wrapped here and is only printed, so
            // a failed refresh leaves the view as far as it got.
            ite.printStackTrace();
        }
    }

    // text area and status panel
    public JEditorPane m_textArea = null;

    public JScrollPane m_scrollPane = null;

    public JPanel m_panel = null;

    public JPanel m_statusPanel = null;

    public JLabel m_statusLabel = null;

    public JTextField m_statusField = null;

    public JButton m_closeButton = null;

}
