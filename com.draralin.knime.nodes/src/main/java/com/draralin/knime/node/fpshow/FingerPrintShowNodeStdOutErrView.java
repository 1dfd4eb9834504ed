/*
 * Shows the node model's text output in a read-only scrolling editor, with a status field, a
 * status icon and a close button below it. The constructor builds these components only when it is
 * given a model. onOpen then calls updateModel, which reads the model's text parts, HTML flag,
 * status string and run-state flags. It pushes them into the components on the Swing event thread.
 * The four status icons are loaded once per class from resources beside ResourceMgr and shared by
 * every view.
 */
package com.draralin.knime.node.fpshow;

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
 * <code>NodeView</code> for the "FingerPrintShow" Node.
 */
public class FingerPrintShowNodeStdOutErrView extends NodeView
{

    private FingerPrintShowNodeModel m_model;
    /**
     * Static, so the images are loaded once when the class loads and are reused by all views.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.
            getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.
            getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.
            getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class
            .getResource("icons/empty.gif"));
    JLabel iconLabel;
    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link FingerPrintShowNodeModel})
     */
    protected FingerPrintShowNodeStdOutErrView(final NodeModel nodeModel,
            String title)
    {
        super(nodeModel);
        // Makes the framework show this panel rather than its no-data placeholder.
        setShowNODATALabel(false);
        m_model = (FingerPrintShowNodeModel) nodeModel;

        // With a null model no components are built; updateModel then skips the text area and
        // status field, which stay null.
        if (nodeModel != null)
        {
            m_scrollPane = new JScrollPane(
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);

            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            // Starts with a single space so the editor is not empty before the first update.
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

            iconLabel = new JLabel(emptyIcon);

            m_statusPanel.add(iconLabel);
            m_statusPanel.add(m_statusLabel);
            m_statusPanel.add(m_statusField);

            m_closeButton = new JButton("Close");

            m_closeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // closeView is a NodeView method and leads to onClose.
                    closeView();
                }
            });
            m_statusPanel.add(m_closeButton);

            m_panel.add(BorderLayout.SOUTH, m_statusPanel);

            // and in the end set is component as the component in this nodeview.
            setComponent(m_panel);
        }
    }

    /**
     * This is called whenever the model has updated itself.
     * 
     * @see org.knime.core.node.NodeView#modelChanged()
     */
    @Override
    protected void modelChanged()
    {
    }

    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;

    /**
     * This is called when the view is closed.
     * 
     * @see org.knime.core.node.NodeView#onClose()
     */
    protected void onClose()
    {
        // This is the only place the view touches flashingThread; the other flashing fields are
        // not read in this class.
        flashingThread = null;
    }

    /**
     * Fills the view from the model when it is opened.
     * 
     * @see org.knime.core.node.NodeView#onOpen()
     */
    protected void onOpen()
    {
        if (m_model != null)
        {
            // The argument is not read; updateModel fetches the model through getNodeModel.
            updateModel(m_model);
        }
    }

    public JEditorPane m_textArea = null;
    public JScrollPane m_scrollPane = null;
    public JPanel m_panel = null;
    public JPanel m_statusPanel = null;
    public JLabel m_statusLabel = null;
    public JTextField m_statusField = null;
    public JButton m_closeButton = null;

    /**
     * Copies the model's current output and state into the view, waiting until the copy has been
     * done.
     */
    public void updateModel(Object arg)
    {
        try
        {
            Runnable r = new Runnable()
            {

                public void run()
                {
                    FingerPrintShowNodeModel model =
                            (FingerPrintShowNodeModel) getNodeModel();

                    if (m_textArea != null)
                    {
                        // The content type is set before the text because changing it replaces the
                        // editor's document and would drop any text already set.
                        if (model.viewTextIsHTML[0])
                        {
                            m_textArea.setContentType("text/html");
                        }
                        else
                        {
                            m_textArea.setContentType("text/plain");
                        }

                        // The shown text is element 0 of the three text arrays, joined as before,
                        // main and after.
                        m_textArea.setText(model.beforeViewText[0]+
                                        model.viewText[0]+
                                        model.afterViewText[0]);

                        // Moving the caret to the end scrolls to the newest output.
                        m_textArea.setCaretPosition(m_textArea.getDocument().
                                getLength());

                    }
                    if (m_statusField != null)
                    {
                        m_statusField.setText(model.m_status);
                    }
                    // Icon priority: running wins, then canceled or error, then complete;
                    // otherwise the empty icon.
                    if (model.m_isRunning)
                    {
                        iconLabel.setIcon(animatedIcon);
                    }
                    else if (model.m_isCanceled || model.m_isError)
                    {
                        iconLabel.setIcon(errorIcon);
                    }
                    else
                    if (model.m_isComplete)
                    {
                        iconLabel.setIcon(completeIcon);
                    }
                    else
                    {
                        iconLabel.setIcon(emptyIcon);
                    }
                }
            };
            // On the event thread the update runs directly, because invokeAndWait throws an Error
            // when called from that thread.
            if (SwingUtilities.isEventDispatchThread())
            {
                r.run();
            }
            else
            {
                SwingUtilities.invokeAndWait(r);
            }
        }
        catch (InterruptedException ie)
        {
            ie.printStackTrace();
            // Restores the interrupt flag that InterruptedException cleared, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException ite)
        {
            ite.printStackTrace();
        }
    }
}
