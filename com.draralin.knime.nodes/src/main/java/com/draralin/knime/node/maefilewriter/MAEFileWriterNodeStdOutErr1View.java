/*
 * Shows the MAE file writer model's output text and status in a read-only editor pane, with a
 * status field, a status icon and a close button below it. updateModel reads the model's before,
 * main and after text pieces, its HTML flag, its status string and its run flags. It pushes them
 * into the widgets on the Swing event thread and waits when called from another thread. onOpen
 * triggers one refresh, and modelChanged does nothing, so later refreshes come only from callers
 * of updateModel.
 */
package com.draralin.knime.node.maefilewriter;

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
 * Knime node - StdOutErr View for the MAE File Writer Node. Shows the text
 * and status of the node model in a Swing JEditorPane.
 */

public class MAEFileWriterNodeStdOutErr1View extends NodeView {

    /**
     * Typed reference to the model, kept for the refresh in onOpen.
     */
    private MAEFileWriterNodeModel m_model;

    /*
     * Status icons, loaded relative to ResourceMgr.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    /**
     * Created only when a non-null model is passed, like the other widgets.
     */
    JLabel iconLabel;

    /**
     * Creates a new view.
     * 
     * @param nodeModel
     *            The model (class: {@link NodeModel})
     */
    protected MAEFileWriterNodeStdOutErr1View(final NodeModel nodeModel, String title) {
        super(nodeModel);
        // Turns off NodeView's no-data placeholder so this panel is always the one shown.
        setShowNODATALabel(false);

        // first keep a reference to the NodeModel for updates
        m_model = (MAEFileWriterNodeModel) nodeModel;
        // then create the text area
        if (nodeModel != null) {
            m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            // A single space gives the pane initial content before the first refresh.
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            // A monospaced font keeps columns in the output text aligned.
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500, 500));

            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            m_panel.add(BorderLayout.CENTER, m_scrollPane);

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
            m_closeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // Closing goes through NodeView's closeView, which leads to onClose.
                    closeView();
                }
            });
            m_statusPanel.add(m_closeButton);

            m_panel.add(BorderLayout.SOUTH, m_statusPanel);
            // Installs the assembled panel as the view's content.
            setComponent(m_panel);
        }
    }

    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;

    /**
     * These widgets stay null unless the constructor received a model; updateModel checks the text
     * area and status field for null.
     */
    public JEditorPane m_textArea = null;
    public JScrollPane m_scrollPane = null;
    public JPanel m_panel = null;
    public JPanel m_statusPanel = null;
    public JLabel m_statusLabel = null;
    public JTextField m_statusField = null;
    public JButton m_closeButton = null;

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
        // Only drops the thread reference; nothing else is torn down here.
        flashingThread = null;
    }

    /**
     * @see org.knime.core.node.NodeView#onOpen()
     */
    @Override
    protected void onOpen() {
        if (m_model != null) {
            // Fills the widgets with the model's current state each time the view opens.
            updateModel(m_model);
        }
    }

    /**
     * The argument is not read; the runnable fetches the model through getNodeModel.
     */
    public void updateModel(Object arg) {
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    MAEFileWriterNodeModel model = (MAEFileWriterNodeModel) getNodeModel();

                    if (m_textArea != null) {
                        // The content type is set before setText because setText parses the text
                        // according to the current type. Element 0 of each model array is read.
                        if (model.viewTextIsHTML[0]) {
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }
                        m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
                        // Moving the caret to the end scrolls the pane to the newest output.
                        m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                    }

                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }

                    // The icon checks run in order: running, then canceled or error, then
                    // complete, then empty. For example, a model flagged both running and error
                    // shows the animated icon.
                    if (model.m_isRunning) {
                        iconLabel.setIcon(animatedIcon);
                    } else if (model.m_isCanceled || model.m_isError) {
                        iconLabel.setIcon(errorIcon);
                    } else {
                        if (model.m_isComplete) {
                            iconLabel.setIcon(completeIcon);
                        } else {
                            iconLabel.setIcon(emptyIcon);
                        }
                    }
                }
            };
            // invokeAndWait throws if called on the event thread itself, so that case runs the
            // update directly.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            // Restores the interrupt flag cleared when InterruptedException was thrown, so callers
            // can still see it.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        }
    }
}
