package com.draralin.knime.node.hierarchcluster;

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

/**
 * 
 * View for HierarchicalClustering which allows a user to see the standard output and the error output of the node.
 * 
 */
public class HierarchicalClusteringNodeStdOutErrView extends NodeView {

    private HierarchicalClusteringNodeModel m_model;

    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel iconLabel;

    /**
     * Creates a new view.
     * @param nodeModel the according node model
     * @param title the view title
     * 
     */
    protected HierarchicalClusteringNodeStdOutErrView(NodeModel nodeModel, String title) {
        super(nodeModel);
        this.setShowNODATALabel(false);
        this.m_model = (HierarchicalClusteringNodeModel)nodeModel;
        // With a null model no components are built, and the null checks in updateModel skip the
        // text and status fields.
        if (nodeModel != null) {
            // create the scroll pane
            m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);

            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            // A single space rather than empty text leaves the pane its one-line height before any
            // output arrives.
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            Font f = new Font("COURIER", Font.PLAIN, 12);
            m_textArea.setFont(f);
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500, 500));

            // create a JPanel so a closing button can also be added
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            m_panel.add("Center", m_scrollPane);

            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());

            m_statusLabel = new JLabel("Status:");
            m_statusField = new JTextField();
            m_statusField.setColumns(10);
            iconLabel = new JLabel(emptyIcon); // blank icon so that the label size does
            // not change when the icon is swapped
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

            this.setComponent(m_panel);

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
     * Called by the framework when the model changes; nothing to do here.
     */
    @Override
    protected void modelChanged() {
    }

    /**
     * Called when the view is closed. If your view consumes, for example, listeners from the underlying model, you must
     * deregister them in this method.
     * 
     */
    @Override
    protected void onClose() {
        // This only drops the reference; it does not stop a running thread.
        flashingThread = null;
    }

    /**
     * Called when the view is opened. Never call this method yourself.
     */
    @Override
    protected void onOpen() {
        // Refreshes on open so the view shows the current model state rather than the placeholder.
        if (this.m_model != null) {
            updateModel(this.m_model);
        }
    }

    /**
     * Since all the display and panel stuff is done as part of GUI construction, this method just sets the text field to
     * the updated value.
     * <p>
     * The update is performed on the Swing event dispatch thread, waiting for it to finish when called from another
     * thread.
     */
    public void updateModel(Object arg) {
        // The argument is ignored; the model is re-read through getNodeModel.
        Runnable r;
        try {
            r = new Runnable() {
                public void run() {
                    HierarchicalClusteringNodeModel model = (HierarchicalClusteringNodeModel)getNodeModel();
                    if (m_textArea != null) {
                        // Only the first entry of the model's text arrays is shown.
                        int lineIndex = 0;
                        if (model.viewTextIsHTML[lineIndex]) {
                            // The content type must be set before setText, because it decides how
                            // the text is parsed and replaces the document.
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }
                        m_textArea.setText(model.beforeViewText[lineIndex] + model.viewText[lineIndex]
                                + model.afterViewText[lineIndex]);

                        // Moving the caret to the end keeps the newest output in view.
                        m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                    }
                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }
                    // Icon priority: running, then canceled or error, then complete, otherwise
                    // blank.
                    if (model.m_isRunning) {
                        iconLabel.setIcon(animatedIcon);
                    } else if (model.m_isCanceled || model.m_isError) {
                        iconLabel.setIcon(errorIcon);
                    } else if (model.m_isComplete) {
                        iconLabel.setIcon(completeIcon);
                    } else {
                        iconLabel.setIcon(emptyIcon);
                    }
                } // run
            };
            // invokeAndWait throws if called on the event dispatch thread, so it runs inline
            // there. Other callers block until the update finishes.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        }
        return;
    }

}
