/*
 * Shows the node model's captured output and run status in a view. The constructor builds a
 * scrolling read-only editor pane above a status bar with a state icon, a status text field and a
 * close button. updateModel reads the model's shared text arrays and status flags and copies them
 * into those components on the Swing event thread. onOpen calls updateModel once and modelChanged
 * does nothing, so the display changes only when updateModel is called.
 */
package com.draralin.knime.node.splitstruct;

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

public class SplitStructureNodeStdOutErrView extends NodeView {

    /** Model used in this view */
    private SplitStructureNodeModel m_model;

    /**
     * The icons are loaded once per class from resources beside ResourceMgr and are shared by
     * every open view.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    /**
     * iconLabel shows the running, complete, error or empty state chosen in updateModel.
     */
    JLabel iconLabel;

    /*
     * Constructor. This is called by the factory class. Initialize all
     * components of the view.
     */
    protected SplitStructureNodeStdOutErrView(final NodeModel nodeModel, final String title) {
        super(nodeModel);

        // KNIME's "no data" label is suppressed so the text pane and status bar are shown even
        // before the node has run.
        setShowNODATALabel(false);
        // The model must be a SplitStructureNodeModel, or this cast throws ClassCastException.
        m_model = (SplitStructureNodeModel) nodeModel;

        // create UI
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

            // add close button
            m_closeButton = new JButton("Close");
            m_closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent ae) {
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
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClose() {
        flashingThread = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOpen() {
        if (m_model != null) {
            // Refreshing on open shows the current output and status immediately instead of the
            // single-space placeholder.
            updateModel(m_model);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.knime.core.node.NodeView#updateModel(org.knime.core.node.NodeModel)
     */
    @Override
    public void updateModel(Object arg) {

        try {
            Runnable r = new Runnable() {
                public void run() {

                    // The model is fetched from getNodeModel on every run, not from the m_model
                    // field.
                    SplitStructureNodeModel model = (SplitStructureNodeModel) getNodeModel();

                    if (m_textArea != null) {
                        // The content type is set before setText because setContentType installs a
                        // new editor kit and document, which would discard text set earlier.
                        if (model.viewTextIsHTML[0]) {
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }

                        // Element 0 of each array is the shared value, and the three pieces are
                        // joined in order before, body, after.
                        m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);

                        // Moving the caret to the end makes the scroll pane show the latest
                        // output.
                        m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                    }

                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }

                    // A running model takes precedence, and cancel or error comes next. For
                    // example, m_isRunning false, m_isError true and m_isComplete true gives the
                    // error icon. The complete icon is shown only when the model is neither
                    // canceled nor in error.
                    if (model.m_isRunning) {
                        iconLabel.setIcon(animatedIcon);
                    } else if (!model.m_isCanceled && !model.m_isError) {

                        if (model.m_isComplete) {
                            iconLabel.setIcon(completeIcon);
                        } else {
                            iconLabel.setIcon(emptyIcon);
                        }
                    } else {
                        iconLabel.setIcon(errorIcon);
                    }
                }
            };
            // invokeAndWait throws an Error when called on the event dispatch thread, so on that
            // thread the update runs inline. Elsewhere the caller blocks until the components have
            // been updated.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            // The interrupt flag is set again so the calling thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            // Exceptions thrown inside the Runnable arrive wrapped here and are only printed.
            ite.printStackTrace();
        }
    }
}
