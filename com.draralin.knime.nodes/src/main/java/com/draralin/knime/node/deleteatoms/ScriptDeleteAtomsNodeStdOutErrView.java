package com.draralin.knime.node.deleteatoms;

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
 * Simple view showing the output and the error from the ScriptDeleteAtoms node
 */
public class ScriptDeleteAtomsNodeStdOutErrView extends NodeView {

    /**
     * Model of the node, attached to the view for displaying status changes
     * when the model is being run
     */
    private ScriptDeleteAtomsNodeModel m_model;
    
    /**
     * The icons are loaded once per class and shared by every open view. Each path is resolved
     * relative to ResourceMgr's package.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

    JLabel iconLabel;

    /**
     * Sets the structure for the ScriptDeleteAtomsNodeStdOutErrView
     */
    /**
     * Creates a new view.
     * 
     * @param nodeModel
     *            The model (class: {@link org.knime.core.node.NodeModel})
     */
    protected ScriptDeleteAtomsNodeStdOutErrView(final NodeModel nodeModel,
                                                 final String title) {
        super(nodeModel);

        // This turns off the no-data label, so the output panel is shown even before the model has
        // produced anything.
        setShowNODATALabel(false);

        // The cast throws for any other model type. The factory only passes
        // ScriptDeleteAtomsNodeModel.
        m_model = (ScriptDeleteAtomsNodeModel) nodeModel;

        // With a null model no component is built, and setComponent is never called.
        if (nodeModel != null) {
            m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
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

            m_panel.add(BorderLayout.CENTER, m_scrollPane);

            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());

            m_statusLabel = new JLabel("Status:");

            m_statusField = new JTextField();
            m_statusField.setColumns(10);

            //load an empty icon to show nothing is happenning yet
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

            m_panel.add(BorderLayout.SOUTH, m_statusPanel);
            setComponent(m_panel);
        }
    }

    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;

    @Override
    protected void modelChanged() {
    }

    /**
     * Called when the view is closed.
     */
    @Override
    protected void onClose() {
        // Only the reference is dropped here. Nothing in this view starts or stops that thread.
        flashingThread = null;
    }

    /**
     * @see org.knime.core.node.NodeView#onOpen()
     */
    @Override
    protected void onOpen() {
        if (m_model != null) {
            // This refreshes on open, so the view shows any output and status the model reached
            // while it was closed.
            updateModel(m_model);
        }
    }

    /**
     * Simple text area to show the text along with a scroller panel to allow
     * for very large text output
     */
    public JEditorPane m_textArea = null;
    public JScrollPane m_scrollPane = null;
    public JPanel m_panel = null;

    /**
     * This panel shows the Progress field and Progress Node
     */
    public JPanel m_statusPanel = null;

    /**
     * This is the Label for the Progress Field that tells you that the
     * statusField is for Progress.
     */
    public JLabel m_statusLabel = null;

    /**
     * This is the TextField next to the status label for showing dynamic
     * progress
     */
    public JTextField m_statusField = null;

    /**
     * This Button is next to the progressField and it is the CloseButton that
     * closes the view if you are done with it...
     */
    public JButton m_closeButton = null;

    /**
     * Refreshes the text and status from the model's state.
     */
    @Override
    public void updateModel(Object arg) {

        try {
            // The runnable reads the model's fields when it runs, not when updateModel is called.
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    ScriptDeleteAtomsNodeModel model = (ScriptDeleteAtomsNodeModel) getNodeModel();

                    if (m_textArea != null) {
                        // The content type is set before setText because changing it replaces the
                        // document. Text set earlier would be lost, or parsed as the wrong type.
                        if (model.viewTextIsHTML[0] == true) {
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }
                        // The model keeps each text part as the first element of an array. The
                        // view shows before, main and after text joined in that order.
                        m_textArea.setText(model.beforeViewText[0]
                                + model.viewText[0] + model.afterViewText[0]);
                        // Moving the caret to the end makes the scroll pane follow the newest
                        // output.
                        m_textArea.setCaretPosition(m_textArea.getDocument()
                                .getLength());
                    }

                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }

                    // Show an icon based on the status...
                    //
                    // first, there's no visible icon
                    // Start - spinning circle
                    // Progress
                    // Complete - Check mark
                    // Error - X

                    if (model.m_isRunning == true) {
                        iconLabel.setIcon(animatedIcon);
                    } else if ((model.m_isCanceled == true)
                            || (model.m_isError == true)) {
                        iconLabel.setIcon(errorIcon);
                    } else if (model.m_isComplete == true) {
                        iconLabel.setIcon(completeIcon);
                    } else {
                        iconLabel.setIcon(emptyIcon);
                    }
                }
            };
            // invokeAndWait throws an Error when called on the event thread, so the update runs
            // inline there. Elsewhere, the caller blocks until the update is done.
            if ( SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeAndWait( r);
        } catch (InterruptedException ie) {
            // Failures are printed and the interrupt flag is kept, so the caller carries on with
            // the view possibly stale.
            ie.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        }
    }

}
