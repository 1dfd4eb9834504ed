package com.draralin.knime.node.protassign;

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
 * This StdOutErrView is to show the text output of program.
 * 
 */

public class ScriptProtAssignNodeStdOutErrView extends NodeView {

    /**
     * The constructor casts the model here, so any other NodeModel type throws ClassCastException.
     * A null model passes the cast but leaves every widget unset.
     */
    private ScriptProtAssignNodeModel m_model = null;

    /**
     * The icons are static, so they load once and are shared by all views. The paths resolve
     * relative to ResourceMgr's package.
     */
    static ImageIcon animatedIcon =
            new ImageIcon(
                          ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon =
            new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon =
            new ImageIcon(
                          ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon =
            new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel iconLabel;

    /**
     * Creates a Stderr view (or terminal emulation dialog) for the node.
     * 
     * @param nodeModel the model that gives the text to display
     * @param taskName the name of the task the view is for
     */
    protected ScriptProtAssignNodeStdOutErrView(final NodeModel nodeModel,
                                                final String taskName) {
        super(nodeModel);
        setShowNODATALabel(false);

        m_model = (ScriptProtAssignNodeModel)nodeModel;

        // Create a Run View
        if (nodeModel != null) {
            // Create a scroll pane
            m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);

            // and a text area inside the scroll pane
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            // Starts with a single space instead of an empty document until the model provides
            // text.
            m_textArea.setText(" "); // set it blank initially
            m_textArea.setEditable(false);
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500, 500));
            // Create a Border Layout panel and add the scroll pane to it
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            m_panel.add("Center", m_scrollPane);

            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());
            m_statusLabel = new JLabel("Status:");
            m_statusField = new JTextField();
            m_statusField.setColumns(10);

            // Add the icon label
            iconLabel = new JLabel(emptyIcon);
            m_statusPanel.add(iconLabel);
            m_statusPanel.add(m_statusLabel);
            m_statusPanel.add(m_statusField);
            m_closeButton = new JButton("Close");
            m_closeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent ae) {
                    closeView();
                }

            });
            m_statusPanel.add(m_closeButton);

            m_panel.add("South", m_statusPanel);
            // Set the panel as the view's Component and finish initialization
            setComponent(m_panel);
        }
    }

    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;

    // Define some local variables for handling the component of the view
    public JEditorPane m_textArea = null;

    // The scroll pane and panels holding GUI components
    public JScrollPane m_scrollPane = null;
    public JPanel m_panel = null;

    // Fields added to show status
    public JPanel m_statusPanel = null;
    public JLabel m_statusLabel = null;
    public JTextField m_statusField = null;
    public JButton m_closeButton = null;

    @Override
    protected void modelChanged() {
    }

    @Override
    protected void onClose() {
        flashingThread = null;
    }

    @Override
    protected void onOpen() {
        // Update the widget now with whatever is in the model
        if (m_model != null) {
            // Fills the view from the current model state right away rather than waiting for the
            // next update.
            updateModel(m_model);
        }
    }

    /**
     * Refreshes the text, status and icon of the view from the model.
     */
    @Override
    public void updateModel(final Object arg) {
        // Builds the whole refresh as one runnable so that every Swing change happens on the event
        // dispatch thread.
        try {
            // Set up a runnable to be run through the SwingUtilities

            Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {

                    // SwingUtilities needs a "pure" Runnable,
                    // but we can get the model
                    ScriptProtAssignNodeModel model =
                            (ScriptProtAssignNodeModel)getNodeModel();

                    if (m_textArea != null) {
                        // The content type is set before the text because changing it replaces the
                        // document, which would discard text set earlier.
                        if (model.viewTextIsHTML[0]) {
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }
                        // The three one-element arrays are joined in order. A null element would
                        // appear as the text "null".
                        m_textArea.setText(model.beforeViewText[0]
                                + model.viewText[0] + model.afterViewText[0]);
                        // Moves the caret to the end so the scroll pane shows the most recent
                        // output.
                        m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                    }

                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }

                    // Update the icon
                    if (model.m_isRunning) {
                        // Running is checked first, so it wins over the canceled, error and
                        // complete flags. If no flag is set, the empty icon is shown.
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

            // SwingUtilities.invokeAndWait can throw interrupted and
            // invocation target exceptions
            if (SwingUtilities.isEventDispatchThread()) {
                // invokeAndWait cannot be called from the event dispatch thread, so the runnable
                // runs directly there. On any other thread, the caller blocks until the refresh
                // finishes.
                updateRunnable.run();
            } else {
                SwingUtilities.invokeAndWait(updateRunnable);
            }

        } catch (InterruptedException ie) {
            // Failures are printed, so the view may keep its previous content and the caller
            // carries on.
            ie.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        }
    }
}
