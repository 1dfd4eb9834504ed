package com.draralin.knime.node.maemultifilereader;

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
 * View of the "MAEMultiFileRead" node showing the reader's text output and
 * status. <br/>
 */
public class MAEMultiFileReaderNodeStdOutErrView extends NodeView {

    /**
     * Keeps the majority of the data and refers to where the information is
     * looked to display as a view
     * */
    private MAEMultiFileReaderNodeModel m_model;

    // status icons shown next to the status field
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    /**
     * Static, so the images load once per class load and are shared by every open view.
     */
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

    // the label containing the above
    JLabel iconLabel;

    /**
     * The model is cast without a check, so only MAEMultiFileReaderNodeModel instances are
     * accepted. With a null model none of the components are built.
     */
    protected MAEMultiFileReaderNodeStdOutErrView(NodeModel nodeModel, String title) {
        super(nodeModel);

        // to hide the Warning label meaning that there are no datatables to
        // show
        setShowNODATALabel(false);

        // set the reference to the node model
        m_model = (MAEMultiFileReaderNodeModel) nodeModel;

        // create the panel that will contain the componenets in the panel
        if (nodeModel != null) {
            // ScrollPane
            m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);

            // Text Area
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500, 500));

            // main panel
            m_panel = new JPanel();
            m_panel.setLayout(new java.awt.BorderLayout());
            m_panel.add("Center", m_scrollPane);

            // status panel
            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());
            m_statusLabel = new JLabel("Status:");
            m_statusField = new JTextField();
            m_statusField.setColumns(10);

            // Add an image to represent the status of the task

            iconLabel = new JLabel(emptyIcon);

            m_statusPanel.add(iconLabel);
            m_statusPanel.add(m_statusLabel);
            m_statusPanel.add(m_statusField);

            // Add close button so the window can be closed at any point in the
            // reading job
            m_closeButton = new JButton("Close");
            m_closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    MAEMultiFileReaderNodeStdOutErrView.this.closeView();
                }
            });

            m_statusPanel.add(m_closeButton);
            m_panel.add("South", m_statusPanel);

            // set the component that is displayed to the user in to the newly
            // created, formatted panel.
            setComponent(m_panel);
        }
    }

    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;

    /**
     * Used as a target view and stdErr display device ...
     * */
    public JEditorPane m_textArea = null;

    /**
     * The scroll pane to add the text area "page"
     * */
    public JScrollPane m_scrollPane = null;

    /**
     * A controlling panel, contains all the other panels as subcomponents
     * 
     * */
    public JPanel m_panel = null;

    /**
     * Parent of the status display components
     * */
    public JPanel m_statusPanel = null;

    /**
     * Label of the status field
     * */
    public JLabel m_statusLabel = null;

    /**
     * Status Field used to show the status of the node job
     * */
    public JTextField m_statusField = null;

    /**
     * Close button reference ...
     * */
    public JButton m_closeButton = null;

    /**
     * Inherited method called by the view after the model changes. This method
     * is empty because whoever changes the model is responsible for updating the
     * view
     */
    @Override
    protected void modelChanged() {
    }

    /**
     * Clears the reference to the flashing thread
     */
    @Override
    protected void onClose() {
        flashingThread = null;
    }

    /**
     * Inherited method that is called when the view is opened. Refreshes the
     * display from the model
     */
    @Override
    protected void onOpen() {
        // modelChanged does nothing, so this refresh is what shows state reached before the view
        // was opened.
        if (m_model != null) {
            updateModel(m_model);
        }
    }

    /**
     * This is the call that actually alters the view display based on the
     * modifications to the model. Runs on the event dispatch thread.
     * 
     */
    public void updateModel(Object object) {
        // The argument is ignored; the model is read through getNodeModel(). When called off the
        // event dispatch thread, the caller blocks until the display is updated.
        try {
            Runnable r = new Runnable() {
                public void run() {

                    MAEMultiFileReaderNodeModel model = (MAEMultiFileReaderNodeModel) getNodeModel();

                    if (m_textArea != null) {
                        // Resetting to plain first makes the HTML call below a real type change,
                        // so a fresh HTML kit and document are installed on each update.
                        m_textArea.setContentType("text/plain");

                        // Only element 0 of these model arrays is read.
                        if (model.viewTextIsHTML[0]) {
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }

                        // The whole text is rebuilt from the three parts on each call, not
                        // appended.
                        m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
                        // Moves the caret to the end so the newest output is in view.
                        m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                    }

                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }

                    // change th image to the next image based on the status of
                    // the reader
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

            // invokeAndWait throws if called from the event dispatch thread itself, so on that
            // thread the update runs directly.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            // On interruption or a failure inside the update, the stack trace is printed and the
            // display may stay partly updated.
            ie.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        }
    }

}
