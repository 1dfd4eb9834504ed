/*
 * Shows an Epik node's run as a Swing view: a read-only log pane above a status bar holding a
 * state icon, a "Status:" label and field, and a Close button. The constructor builds the
 * components once, and only when a model is given. updateModel copies the log text, status string
 * and state flags from EpikNodeModel into those components on the event dispatch thread.
 * modelChanged does nothing, so the display changes only through updateModel, which onOpen calls
 * when the view opens.
 */
package com.draralin.knime.node.epik;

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
 * <code>NodeView</code> for the "Epik" Node.
 * 
 */
public class EpikNodeLogView extends NodeView {
    private EpikNodeModel m_model;
    /**
     * The icons are static, so they are loaded once per class from resources beside ResourceMgr
     * and shared by every view; updateModel picks one by model state.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel iconLabel;

    /**
     * Creates a new view.
     * 
     * @param nodeModel
     *        The model (class: <code>EpikNodeModel</code>)
     * @param title
     *        The view title
     */
    protected EpikNodeLogView(final NodeModel nodeModel, String title) {
        super(nodeModel);
        
        // Hides the framework's no-data label so the log panel shows even before the model has
        // produced data.
        setShowNODATALabel(false);

        m_model = (EpikNodeModel) nodeModel;
        // With a null model no components are built and the fields stay null, which is why
        // updateModel checks m_textArea and m_statusField before use.
        if (nodeModel != null) {
            // 20 and 30 are Swing's VERTICAL_SCROLLBAR_AS_NEEDED and
            // HORIZONTAL_SCROLLBAR_AS_NEEDED, so each scrollbar appears only when the log
            // overflows.
            m_scrollPane = new JScrollPane(20, 30);
            m_scrollPane.setAutoscrolls(true);

            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            // A monospaced font keeps column-aligned log output lined up.
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500, 500));

            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            // The BorderLayout "Center" slot gives the log all spare space, while the status bar
            // added at "South" keeps its preferred height.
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
                public void actionPerformed(ActionEvent ae) {
                    // invoke the implementation defined in the base class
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
        // do nothing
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
            // Fills the view with the model's current state as soon as it opens.
            updateModel(m_model);
        }
    }

    /**
     * Refreshes the log text, the status field and the status icon from the
     * model. The update is run on the event dispatch thread.
     */
	public void updateModel(Object arg) {
		try {
			Runnable r = new Runnable() {
				public void run() {
					EpikNodeModel model = (EpikNodeModel) EpikNodeLogView.this.getNodeModel();
					if (m_textArea != null) {
						// The content type is set before setText so the text is parsed as HTML or
						// plain text; the model keeps each value in a one-element array and index
						// 0 is read.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// Moving the caret to the end of the document scrolls the pane to the
						// newest log lines.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}

					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
					
					// The order of checks sets the priority: running beats canceled or error,
					// which beats complete; a model with both m_isRunning and m_isError true shows
					// the animated icon.
					if (model.m_isRunning) {
						iconLabel.setIcon(animatedIcon);
					}
					else if (model.m_isCanceled || model.m_isError) {
						iconLabel.setIcon(errorIcon);
					}
					else if (model.m_isComplete) {
						iconLabel.setIcon(completeIcon);
					}
					else {
						iconLabel.setIcon(emptyIcon);
					}
				}
			};
			// invokeAndWait throws an Error when called on the event dispatch thread, so the
			// update runs directly there; from any other thread the caller blocks until Swing has
			// applied it.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		} catch (InterruptedException ie) {
			// Failures are printed, and the caller carries on.
			ie.printStackTrace();
			// Restores the interrupt flag that catching InterruptedException cleared, so code
			// further up can still see it.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
	}
}
