/*
 * Shows the SD-to-SMILES node's captured console text and run state in a KNIME view window. The
 * constructor lays out a read-only text pane in a scroll pane, with a status row beneath it
 * holding a state icon, a status field and a Close button. Each call to updateModel, including the
 * one onOpen makes, reads the model's text pieces, HTML flag, status string and running, canceled,
 * error and complete flags and applies them on the Swing event thread. The empty modelChanged
 * means the window shows new output only when it opens or when updateModel is called from outside.
 */
package com.draralin.knime.node.canvassdtosmiles;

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

public class CanvasSDtoSmilesNodeStdOutErrView extends NodeView
{
    /**
     * The constructor's model cast to the SD-to-SMILES model type; it stays null for a view made
     * without a model, and onOpen then skips updateModel.
     */
    private CanvasSDtoSmilesNodeModel m_model;

    // Load the animated GIF and create its respective icon
    static ImageIcon animatedIcon =
        new ImageIcon(com.draralin.knime.ResourceMgr.class.
            getResource("icons/working.gif"));

    // Load the error icon
    static ImageIcon errorIcon =
        new ImageIcon(com.draralin.knime.ResourceMgr.class.
            getResource("icons/error.gif"));

    // Load the complete icon
    static ImageIcon completeIcon =
        new ImageIcon(com.draralin.knime.ResourceMgr.class.
            getResource("icons/complete.gif"));

    // Load the empty icon
    static ImageIcon emptyIcon =
        new ImageIcon(com.draralin.knime.ResourceMgr.class.
            getResource("icons/empty.gif"));

    // Label to display icons
    JLabel iconLabel;

    protected CanvasSDtoSmilesNodeStdOutErrView(NodeModel nodeModel, String title)
    {
        super(nodeModel);

        // Turns off the view's no-data label so the panel set below is shown even before the model
        // has any output.
        setShowNODATALabel(false);

        // Casting null yields null, so the component-building block below is skipped and every
        // component field stays null; a model of any other class throws ClassCastException here.
        m_model = (CanvasSDtoSmilesNodeModel)nodeModel;

        if (nodeModel != null)
        {
            m_scrollPane = new JScrollPane(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            m_textArea.setFont(new Font("COURIER",Font.PLAIN,12));
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500,500));
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            // In the BorderLayout the text pane fills the center and grows with the window, and
            // the status row is placed along the south edge.
            m_panel.add("Center",m_scrollPane);

            // Create the status panel
            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());
            m_statusLabel = new JLabel("Status:");
            m_statusField = new JTextField();
            m_statusField.setColumns(10);

            // Create an instance of the JLabel for the icon
            iconLabel = new JLabel(emptyIcon);
            m_statusPanel.add(iconLabel);
            m_statusPanel.add(m_statusLabel);
            m_statusPanel.add(m_statusField);
            m_closeButton = new JButton("Close");
            m_closeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    closeView();
                }
            });

            m_statusPanel.add(m_closeButton);
            m_panel.add("South",m_statusPanel);
            setComponent(m_panel);
        }
    }

    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;

    /* Components in the view panel */

    public JEditorPane m_textArea = null;
    public JScrollPane m_scrollPane = null;
    public JPanel m_panel = null;
    public JPanel m_statusPanel = null;
    public JLabel m_statusLabel = null;
    public JTextField m_statusField = null;
    public JButton m_closeButton = null;

    @Override
    protected void modelChanged()
    {
    } // modelChanged()

    @Override
    protected void onClose()
    {
        flashingThread = null;
    }

    @Override
    protected void onOpen()
    {
        // Refreshing at open time makes the window show the model's current text and state
        // straight away.
        if (m_model != null)
            updateModel(m_model);
    }

    public void updateModel(Object arg)
    {
        try
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    CanvasSDtoSmilesNodeModel model = (CanvasSDtoSmilesNodeModel)getNodeModel();
                    if (m_textArea != null)
                    {
                        // setContentType replaces the editor kit and document, so it must come
                        // before setText for the text to be parsed as HTML or kept as plain text.
                        if (model.viewTextIsHTML[0])
                            m_textArea.setContentType("text/html");
                        else
                            m_textArea.setContentType("text/plain");

                        // The shown text is element 0 of the before, main and after arrays joined;
                        // any null piece appears as "null".
                        m_textArea.setText(model.beforeViewText[0]+
                            model.viewText[0]+model.afterViewText[0]);
                        // Moving the caret to the last position scrolls the view to the end, where
                        // the newest output is.
                        m_textArea.setCaretPosition(
                            m_textArea.getDocument().getLength());
                    }
                    if (m_statusField != null)
                        m_statusField.setText(model.m_status);
                    // A running model always gets the animated icon; otherwise canceled or error
                    // gives the error icon ahead of complete, and a model with no flag set gets
                    // the empty icon.
                    if (model.m_isRunning)
                        iconLabel.setIcon(animatedIcon);
                    else if (model.m_isCanceled || model.m_isError)
                        iconLabel.setIcon(errorIcon);
                    else if (model.m_isComplete)
                        iconLabel.setIcon(completeIcon);
                    else
                        iconLabel.setIcon(emptyIcon);
                }
            };
            // invokeAndWait cannot be called on the event thread, so the runnable runs directly
            // there; any other thread blocks until the components are updated.
            if (SwingUtilities.isEventDispatchThread()) r.run();
            else
                SwingUtilities.invokeAndWait(r);
        }
        catch (InterruptedException ie)
        {
            // An interrupt or an exception thrown inside r is printed; the view keeps
            // whatever r had already set.
            ie.printStackTrace();
            // The interrupt flag, cleared when InterruptedException was caught, is set again so
            // callers can still see it.
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException ite)
        {
            ite.printStackTrace();
        }
    }
} // CanvasSDtoSmilesNodeStdOutErrView
