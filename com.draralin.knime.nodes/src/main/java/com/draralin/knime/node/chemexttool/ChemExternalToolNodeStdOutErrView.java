/*
 * A KNIME node view that shows a tool model's text output in a read-only editor pane above a
 * status strip holding a state icon, a status field and a Close button. The constructor builds the
 * Swing components only when a model is given. onOpen pushes the model's current state into them
 * through updateModel, which always does its Swing work on the event dispatch thread. The icon is
 * chosen from the model's running, canceled or error, and complete flags, checked in that order.
 */
package com.draralin.knime.node.chemexttool;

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
 * This is an implementation of a simple <code>NodeView</code> holding 
 * a simple text area. This view is used to show stdout/stderr from
 * an external or internal tool.
 * 
 */
public class ChemExternalToolNodeStdOutErrView extends NodeView {

    /**
     * Kept as the concrete model type so onOpen can refresh from it; stays null when the view is
     * built without a model.
     */
    private ChemExternalToolNodeModel m_model;

    /**
     * Loaded once per class from resources next to ResourceMgr and shared by every instance of
     * this view.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));

    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));

    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));

    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

    /**
     * Swapped by updateModel among the four icons to signal the model's state.
     */
    JLabel iconLabel;

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: <code>ChemExternalToolNodeModel</code>).
     * @param title title of the view
     */
    protected ChemExternalToolNodeStdOutErrView(final NodeModel nodeModel, final String title) {
        super(nodeModel);
        setShowNODATALabel(false);

        // set the model for this view
        m_model = (ChemExternalToolNodeModel)nodeModel;

        // Without a model no components are created and setComponent is never called.
        if (nodeModel != null) {
            // create and configure the scroll pane holding the text area
            m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);

            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            // A monospaced font keeps column-aligned tool output lined up.
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));

            // add the scroll pane to a panel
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

            // blank to start with, populated by updateModel
            iconLabel = new JLabel(emptyIcon);
            m_statusPanel.add(iconLabel);

            m_statusPanel.add(m_statusLabel);
            m_statusPanel.add(m_statusField);

            m_closeButton = new JButton("Close");
            m_closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent ae) {
                    // Closes the window through the NodeView base class.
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
     * @see org.knime.core.node.NodeView#modelChanged()
     */
    protected void modelChanged() {
        // not supported
    }

    /**
     * @see org.knime.core.node.NodeView#onClose()
     */
    protected void onClose() {
        flashingThread = null;
    }

    /**
     * @see org.knime.core.node.NodeView#onOpen()
     */
    protected void onOpen() {
        if (m_model != null) {
            // modelChanged does nothing, so this call is what shows state the model gathered while
            // the view was closed.
            updateModel(m_model);
        }
    }

    /**
     * Updates the node's view.
     * 
     * @param arg not used
     */
    @Override
    public void updateModel(final Object arg) {
        // The arg parameter is ignored; the runnable reads the model through getNodeModel each
        // time it runs.
        try {
            Runnable r = new Runnable() {
                public void run() {
                    ChemExternalToolNodeModel model = (ChemExternalToolNodeModel)getNodeModel();

                    if (m_textArea != null) {
                        // Only element 0 of each of the model's arrays is read. The content type
                        // is set before setText, because changing the type replaces the pane's
                        // document and would discard text set earlier.
                        if (model.viewTextIsHTML[0]) {
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }

                        // The pane shows the three parts joined with no separator, so a before
                        // text of "A", view text of "B" and after text of "C" display as "ABC".
                        m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
                        // Moving the caret to the end makes the scroll pane follow the newest
                        // output.
                        m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                    }

                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }

                    // Running takes priority over the error and complete flags, so a model marked
                    // both running and in error still shows the animated icon.
                    if (model.m_isRunning) {
                        iconLabel.setIcon(animatedIcon);
                    } else if (model.m_isCanceled || model.m_isError) {
                        iconLabel.setIcon(errorIcon);
                    } else {
                        // if completed
                        if (model.m_isComplete) {
                            iconLabel.setIcon(completeIcon);
                        } else {
                            iconLabel.setIcon(emptyIcon);
                        }
                    }

                }
            };
            // invokeAndWait throws an Error when called from the event dispatch thread, so on that
            // thread the update runs directly.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            // Failures are printed and the interrupt flag restored, so the view keeps showing its
            // previous content.
            ie.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            // Wraps any exception thrown inside the runnable; it is only printed, so the view may
            // be left partly updated.
            ite.printStackTrace();
        }
    }
}
