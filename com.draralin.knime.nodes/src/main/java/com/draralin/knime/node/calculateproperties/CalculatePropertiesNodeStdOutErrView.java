package com.draralin.knime.node.calculateproperties;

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
 * This View is responsible for showing the model's output text and
 * status.
 * 
 */
public class CalculatePropertiesNodeStdOutErrView extends NodeView {
    // a reference to the model is useful for accessing class members
    private CalculatePropertiesNodeModel m_model;
    /**
     * Loaded once per class and shared by every view; the paths resolve relative to the
     * ResourceMgr package.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class
	    .getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class
	    .getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class
	    .getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class
	    .getResource("icons/empty.gif"));
    JLabel iconLabel;

    /**
     * The Constructor
     * 
     * @param nodeModel
     *            The Node Model
     */
    protected CalculatePropertiesNodeStdOutErrView(final NodeModel nodeModel,
	    final String title) {
	super(nodeModel);
	setShowNODATALabel(false);
	// Casting null gives null, so a null model gets past this line; a model of any other type
	// throws ClassCastException.
	m_model = (CalculatePropertiesNodeModel) nodeModel;
	// With a null model no components are built, so the text and status fields stay null, which is
	// why updateModel tests them.
	if (nodeModel != null) {
	    // Creating the scroll pane with scrollbars shown as needed:
	    m_scrollPane = new JScrollPane(20 /* vertical as needed */, 30 /* horizontal as needed */);
	    m_scrollPane.setAutoscrolls(true);
	    // Creating the editor pane which will be added to the scroll pane:
	    m_textArea = new JEditorPane();
	    m_textArea.setContentType("text/plain");
	    m_textArea.setText(" "); // need non-null for the caret to work below
	    m_textArea.setEditable(false);
	    m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
	    // Adding the editor pane to the scroll pane:
	    m_scrollPane.setViewportView(m_textArea);
	    m_scrollPane.setPreferredSize(new Dimension(500, 500));
	    m_panel = new JPanel();
	    m_panel.setLayout(new BorderLayout());
	    m_panel.add("Center", m_scrollPane);

	    // The status panel for the icon explaining final status and the
	    // rather long status string text field:
	    m_statusPanel = new JPanel();
	    m_statusPanel.setLayout(new FlowLayout());
	    m_statusLabel = new JLabel("Status:");
	    m_statusField = new JTextField();
	    // Ten columns fix the preferred width that FlowLayout keeps, so a long status does not
	    // widen the panel.
	    m_statusField.setColumns(10);
	    iconLabel = new JLabel(emptyIcon);
	    m_statusPanel.add(iconLabel);
	    m_statusPanel.add(m_statusLabel);
	    m_statusPanel.add(m_statusField);
	    m_closeButton = new JButton("Close");
	    m_closeButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    closeView();
		}
	    });
	    m_statusPanel.add(m_closeButton);
	    m_panel.add("South", m_statusPanel);

	    // Set the object we just created to be the component object of this.
	    setComponent(m_panel);
	}
    }

    /**
     * Thread to flash a busy sign during processing.
     */
    Thread flashingThread = null;

    /**
     * Boolean to indicate when to stop flashingThread
     */
    boolean stopFlashingThread = false;

    /**
     * Boolean to keep track of state of the flashing icon
     */
    boolean flashingOn = false;

    /**
     * Output text pane; its content type is set to text/html or text/plain
     * depending on the model.
     */
    public JEditorPane m_textArea = null;

    public JScrollPane m_scrollPane = null;
    public JPanel m_panel = null;

    public JPanel m_statusPanel = null;
    public JLabel m_statusLabel = null;
    public JTextField m_statusField = null;
    public JButton m_closeButton = null;

    /**
     * Remains empty; the view is refreshed through updateModel.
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
	    // Shows whatever state the model reached while the view was closed.
	    updateModel(m_model);
	}
    }

    /**
     * Refreshes the text, the status field and the status icon from the
     * model on the event thread.
     * 
     */
    public void updateModel(final Object arg) {
	// This method is called when the model changes, and the view is
	// open (otherwise onOpen() gets called later).
	// Update components - runnable is for thread safety
	try {
	    Runnable r = new Runnable() {
		public void run() {
		    // The model is read again on every run; arg is not used.
		    CalculatePropertiesNodeModel model = (CalculatePropertiesNodeModel) getNodeModel();
		    if (m_textArea != null) {
			// The content type is set before the text because changing it installs a new document,
			// which would drop any text set earlier.
			if (model.viewTextIsHTML[0]) {
			    m_textArea.setContentType("text/html");
			} else {
			    m_textArea.setContentType("text/plain");
			}
			// Only element 0 of each array is read; a null element shows up as the text "null".
			m_textArea
				.setText(model.beforeViewText[0]
					+ model.viewText[0]
					+ model.afterViewText[0]);
			m_textArea.setCaretPosition(m_textArea.getDocument()
				.getLength()); // always scroll to the end!
		    }
		    if (m_statusField != null) {
			m_statusField.setText(model.m_status);
		    }
		    // Busy icon while running, error icon if canceled or failed,
		    // complete icon when done, otherwise cleared
		    if (model.m_isRunning) {
			// Running is tested first, so a running model shows the busy icon even if an error or
			// cancel flag is still set.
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
	    // Dispatch updates that are not in the event thread to the event
	    // thread rather than trying to handle synchronization here.
	    if (SwingUtilities.isEventDispatchThread()) {
		// invokeAndWait throws an Error when called on the event thread, so there the runnable is
		// run directly.
		r.run();
	    } else {
		// Blocks the caller until the components have been updated.
		SwingUtilities.invokeAndWait(r);
	    }
	} catch (InterruptedException ie) {
	    ie.printStackTrace();
	    Thread.currentThread().interrupt();
	} catch (InvocationTargetException ite) {
	    // Wraps an exception thrown inside run; it is only printed, so the caller carries on.
	    ite.printStackTrace();
	}
    }
}
