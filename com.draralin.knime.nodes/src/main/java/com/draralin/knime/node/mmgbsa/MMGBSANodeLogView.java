/*
 * Shows an MMGBSA model's run log as scrolling text, with a status field, a state icon and a Close
 * button. When the view opens, and whenever updateModel is called, it reads the model's HTML flag,
 * view text parts, status string and state flags. It then pushes them into the Swing widgets on
 * the event dispatch thread. The model's fields are read directly, using element 0 of the text and
 * flag arrays, so the view depends on their names and layout.
 */
package com.draralin.knime.node.mmgbsa;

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

public class MMGBSANodeLogView extends NodeView {

    private MMGBSANodeModel m_model;
    /**
     * Loaded once for all views, from paths resolved relative to ResourceMgr's package.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel iconLabel;

    protected MMGBSANodeLogView(final NodeModel nodeModel,
            final String tableName) {
        super(nodeModel);
        setShowNODATALabel(false);

        m_model = (MMGBSANodeModel) nodeModel;

        // With a null model no widgets are built, so the text and status fields stay null, and
        // updateModel skips them through its null checks.
        if (nodeModel != null) {

            m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);
            m_textArea = new JEditorPane();
            // Starts as plain text; updateModel picks the content type again on every update.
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

            m_closeButton = new JButton("Close");
            m_closeButton.addActionListener(new ActionListener() {

                public void actionPerformed(final ActionEvent ae) {
                    closeView();
                } // actionPerformed()
            } // ActionListener
            ); // addActionListener()

            m_statusPanel.add(m_closeButton);

            m_panel.add("South", m_statusPanel);

            setComponent(m_panel);

        } // if
    } // MMGBSANodeLogView()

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

    @Override
    protected void modelChanged() {

    }

    @Override
    protected void onClose() {
        flashingThread = null;

    }

    /**
     * Fills the view right away from the model's current state instead of waiting for a later
     * update.
     */
    @Override
    protected void onOpen() {
        if (m_model != null) {
            updateModel(m_model);
        }
    }

    /**
     * Callable from any thread: on the event dispatch thread the update runs directly, and
     * otherwise invokeAndWait blocks the caller until the widgets have been updated.
     */
    public void updateModel(final Object arg) {
        try {
            final Runnable r = new Runnable() {

                @Override
                 public void run() {
			MMGBSANodeModel model = (MMGBSANodeModel) getNodeModel();
			
			if (m_textArea != null) {
				// The content type is chosen before setText because changing it on a JEditorPane
				// can replace the document and its text.
				if (model.viewTextIsHTML[0]) {
					m_textArea.setContentType("text/html");
				}
				else {
					m_textArea.setContentType("text/plain");
				}
				// The shown text is the before, main and after parts joined in that order; moving
				// the caret to the end scrolls the pane to the newest lines.
				m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
				m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
			}
			if (m_statusField != null) {
				m_statusField.setText(model.m_status);
			}
                        // Running wins over canceled or error, which in turn win over complete;
                        // with no flag set the empty icon is shown.
                        if (model.m_isRunning) {
                            iconLabel.setIcon(animatedIcon);
                        } else if (model.m_isCanceled || model.m_isError) {
                            iconLabel.setIcon(errorIcon);
                        } else if (model.m_isComplete) {
                            iconLabel.setIcon(completeIcon);
                        } else {
                            iconLabel.setIcon(emptyIcon);
                        }
                } // run()
            };
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } // if is the event dispatch thread
            else {
                SwingUtilities.invokeAndWait(r);
            } // else we will have to wait until the event happens
        } catch (final InterruptedException ie) {
            ie.printStackTrace();
            // Sets the interrupt flag again, because catching InterruptedException clears it, so
            // callers can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (final InvocationTargetException ite) {
            ite.printStackTrace();
        }
    } // updateModel()

} // class
