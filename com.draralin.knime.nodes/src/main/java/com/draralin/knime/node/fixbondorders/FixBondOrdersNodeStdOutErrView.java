/*
 * Shows a FixBondOrders job's console text in a scrollable text pane, above a status bar with a
 * state icon, a status field and a Close button. updateModel copies text, status and state flags
 * from the FixBondOrdersNodeModel onto these components, always on the event dispatch thread.
 * onOpen calls it so that a newly opened view shows the current state. modelChanged does nothing,
 * so in this class refreshes happen only through updateModel.
 */
package com.draralin.knime.node.fixbondorders;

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
 * <code>NodeView</code> for the "FixBondOrders" Node.
 * The output from standard out and standard error while the process is running.
 *
 */
public class FixBondOrdersNodeStdOutErrView extends NodeView {

    private FixBondOrdersNodeModel m_model;

    // animated icon showing the job is working
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    // icon showing the job exited with an error
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    // icon showing the job completed successfully
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    // blank icon
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

	JLabel iconLabel;

	protected FixBondOrdersNodeStdOutErrView(NodeModel nodeModel, String title) {

        super(nodeModel);

        setShowNODATALabel(false);

        m_model = (FixBondOrdersNodeModel) nodeModel;

		// With a null model no components are built, so the text, status, button and icon fields
		// stay null.
		if (nodeModel != null) {

			// output text area - in scrollpane
			m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
												ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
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
			// Ten columns sets the preferred width of the status field.
			m_statusField.setColumns(10);

			// The label icon shows the state of the job
			iconLabel = new JLabel(emptyIcon);

			m_statusPanel.add(iconLabel);
			m_statusPanel.add(m_statusLabel);
			m_statusPanel.add(m_statusField);

			// close button
			m_closeButton = new JButton("Close");
			m_closeButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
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

	/**
	 * These components are null when the constructor got a null model, and updateModel checks the
	 * text area and status field for that before using them.
	 */
	public JEditorPane m_textArea = null;
    public JScrollPane m_scrollPane = null;
    public JPanel m_panel = null;
    public JPanel m_statusPanel = null;
    public JLabel m_statusLabel = null;
    public JTextField m_statusField = null;
    public JButton m_closeButton = null;

    @Override
    protected void modelChanged() { }

    @Override
    protected void onClose() {
		flashingThread = null;
    }

    @Override
    protected void onOpen() {
		if (m_model != null) {
        	updateModel(m_model);
	    }
    }

    // update gets the view information from the updated model
    public void updateModel(Object arg) {
		try {
			Runnable r = new Runnable() {
				public void run() {
					// State is read from getNodeModel(), and the arg parameter is not read.
					FixBondOrdersNodeModel model = (FixBondOrdersNodeModel) getNodeModel();

					if (m_textArea != null) {
						// The model keeps each text piece in an array, and only element 0 of each
						// is used. The content type is set before setText so the combined text is
						// parsed as HTML or as plain text.
						if (model.viewTextIsHTML[0])
						   m_textArea.setContentType("text/html");
						else
						   m_textArea.setContentType("text/plain");
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// Moving the caret to the end of the document scrolls the pane to the
						// newest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					if (m_statusField != null)
					   m_statusField.setText(model.m_status);

					// The order of these checks sets the icon priority: running first, then
					// canceled or error, then complete. For example, a model flagged both complete
					// and error shows the error icon.
					if (model.m_isRunning)
						iconLabel.setIcon(animatedIcon);
					else
						if (model.m_isCanceled || model.m_isError)
							iconLabel.setIcon(errorIcon);
						else
							if (model.m_isComplete)
								iconLabel.setIcon(completeIcon);
							else
								iconLabel.setIcon(emptyIcon);
				}
			};

			// On the event dispatch thread the update runs at once, because invokeAndWait would
			// throw there. From any other thread the caller blocks until Swing has applied the
			// update.
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);	
			} catch (InterruptedException ie) {
				// On interruption or failure the trace is printed, and the view may be left
				// partly updated.
				ie.printStackTrace();
				// This restores the interrupt flag that the InterruptedException cleared, so the
				// calling thread can still see that it was interrupted.
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException ite) {
				ite.printStackTrace();
		}
    }
}
