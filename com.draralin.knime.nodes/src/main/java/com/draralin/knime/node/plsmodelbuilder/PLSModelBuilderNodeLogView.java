/*
 * Shows a PLS model builder node's log in a read-only monospaced editor, with a status text field,
 * a status icon and a Close button below it. updateModel copies the model's view text, status
 * string and state flags into these components on the Swing event thread. When called from any
 * other thread, it blocks the caller until the update finishes. onOpen runs updateModel once when
 * the view opens; modelChanged does nothing, so updateModel is the only way the view gets
 * refreshed from the model.
 */
package com.draralin.knime.node.plsmodelbuilder;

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

public class PLSModelBuilderNodeLogView extends NodeView {
    private PLSModelBuilderNodeModel m_model;
    /**
     * Loaded once per class from resources relative to ResourceMgr's package, and shared by every
     * instance of this view.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

    JLabel iconLabel;
    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link PLSModelBuilderNodeModel})
     */
    protected PLSModelBuilderNodeLogView(final NodeModel nodeModel, String name) {
        super(nodeModel);

        setShowNODATALabel(false);
        // The cast throws ClassCastException for any model that is not a PLSModelBuilderNodeModel.
        m_model = (PLSModelBuilderNodeModel) nodeModel;

        // ****** Overall Components:
        // node model panel with Text(m_textArea)!!!
        if (nodeModel != null) {
            m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);

            // Create components
            m_textArea = new JEditorPane();
            
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
            
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500, 500));            

            // Add everything to the main panel
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            // The string constraints put the log in the center of the BorderLayout and the status
            // bar along the bottom.
            m_panel.add("Center", m_scrollPane);

            // status panel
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

                /**
                 * 
                 * {@inheritDoc}
                 */
                public void actionPerformed(final ActionEvent ae) {
                    // Closes this view through the base NodeView; onClose then clears
                    // flashingThread.
                    PLSModelBuilderNodeLogView.this.closeView();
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
    @Override
    protected void modelChanged() {
        // nothing to do yet!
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
        if (m_model != null) {
            updateModel(m_model);
        }

    }

    /**
     * Refreshes the log text, status and status icon from the model on the event dispatch thread.
     */
    public void updateModel(final Object arg) {
        try {
            Runnable r = new Runnable() {
                public void run() {
                    PLSModelBuilderNodeModel model = (PLSModelBuilderNodeModel) getNodeModel();
                    if (m_textArea != null) {
                        // Only element 0 of each model array is read. The content type is set
                        // before setText because changing it replaces the document, and HTML text
                        // then renders as markup instead of raw tags.
                        if (model.viewTextIsHTML[0]) {
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }
                        m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
                        // Moving the caret to the end of the document makes the scroll pane show
                        // the newest log lines.
                        m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                    }

                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }

                    // The checks run in priority order. For example, if m_isRunning and m_isError
                    // are both true, the animated icon is shown, and the complete icon appears
                    // only when none of the flags before it are set.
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
            // invokeAndWait throws an Error when called on the event dispatch thread, so on that
            // thread the update runs directly.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            // Restores the interrupt flag that invokeAndWait cleared, so code further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            // An exception thrown inside the Runnable reaches here wrapped; it is printed and not
            // rethrown.
            ite.printStackTrace();
        }
    }

}
