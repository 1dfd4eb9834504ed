/*
 * Shows a node model's program output in a scrollable text pane, with a status row holding an
 * icon, a "Status:" label, a text field and a Close button. The constructor builds all Swing
 * components once. After that, onOpen or an outside caller invokes updateModel, which copies into
 * those components index 1 of the model's before/view/after text arrays, its status string and its
 * running, canceled, error and complete flags. The four static icons are loaded from ResourceMgr's
 * class resources when this class is first loaded.
 */
package com.draralin.knime.node.plsmodelprediction;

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
 * <code>NodeView</code> for the "PLSModelPrediction" Node. Shows the program
 * output together with the current status of the <code>NodeModel</code>.
 * 
 * @see NodeView
 */
public class PLSModelPredictionNodeProgramOutView extends NodeView {
    private PLSModelPredictionNodeModel m_model = null;

    /**
     * Static, so every view instance reuses the same loaded image rather than reading the resource
     * again.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));

    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));

    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));

    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

    JLabel iconLabel;

    /**
     * Creates a new view.
     * 
     * @param model The node model.
     */
    protected PLSModelPredictionNodeProgramOutView(final NodeModel model, final String title) {
        super(model);

        // Turns off NodeView's "no data" placeholder so the panel passed to setComponent below is
        // what the view displays.
        setShowNODATALabel(false);

        m_model = (PLSModelPredictionNodeModel) model;

        // Nothing to build without a model
        if (model == null) {
            return;
        }

        m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        m_scrollPane.setAutoscrolls(true);
        m_textArea = new JEditorPane();
        m_textArea.setContentType("text/plain");
        m_textArea.setText(" ");
        m_textArea.setEditable(false);
        m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
        m_scrollPane.setViewportView(m_textArea);
        // Gives the output area a starting size of 500 by 500 pixels; the scroll bars appear only
        // when the text exceeds it.
        m_scrollPane.setPreferredSize(new Dimension(500, 500));

        m_panel = new JPanel();
        m_panel.setLayout(new BorderLayout());
        m_panel.add("Center", m_scrollPane);

        m_statusPanel = new JPanel();
        m_statusPanel.setLayout(new FlowLayout());
        m_statusLabel = new JLabel("Status:");
        m_statusField = new JTextField();
        m_statusField.setColumns(10);
        // Starts with the empty icon until updateModel picks one from the model's flags.
        iconLabel = new JLabel(emptyIcon);
        m_statusPanel.add(iconLabel);
        m_statusPanel.add(m_statusLabel);
        m_statusPanel.add(m_statusField);
        m_closeButton = new JButton("Close");
        m_closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                // The qualified this is needed because a bare closeView() inside the anonymous
                // listener would not resolve to the enclosing view.
                PLSModelPredictionNodeProgramOutView.this.closeView();
            }
        });
        m_statusPanel.add(m_closeButton);

        m_panel.add("South", m_statusPanel);

        setComponent(m_panel);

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
        flashingThread = null;
    }

    /**
     * @see org.knime.core.node.NodeView#onOpen()
     */
    @Override
    protected void onOpen() {

        // m_model is null exactly when the constructor returned early, in which case no components
        // exist to refresh.
        if (m_model != null) {
            updateModel(m_model);
        }
    }

    /**
     * This will handle the update when triggered from the nodemodel.
     * 
     * @param arg is the notification sent from the nodemodel; it is not used.
     */
    public void updateModel(final Object arg) {

        Runnable r = new Runnable() {
            public void run() {
                PLSModelPredictionNodeModel model = (PLSModelPredictionNodeModel) getNodeModel();
                if (m_textArea != null) {

                    // The content type is set before setText so the combined text is parsed as
                    // HTML or as plain text according to the model's slot-1 flag.
                    if (model.viewTextIsHTML[1]) {
                        m_textArea.setContentType("text/html");
                    } else {
                        m_textArea.setContentType("text/plain");
                    }
                    m_textArea.setText(model.beforeViewText[1] + model.viewText[1] + model.afterViewText[1]);
                    // Moving the caret to the document length scrolls the pane to the newest
                    // output.
                    m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                }

                if (m_statusField != null) {

                    m_statusField.setText(model.m_status);
                }

                // reset the current icon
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
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            // Restores the thread's interrupt flag after logging so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            // An exception thrown inside the runnable arrives wrapped here and is only printed, so
            // the view stays open with whatever was already updated.
            ite.printStackTrace();
        }

    }

}
