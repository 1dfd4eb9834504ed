package com.draralin.knime.node.canvasmcs;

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
 * Shows the model's captured output text, its status string and an icon for running, error or
 * complete state.
 */
public class CanvasMCSNodeStdOutErrView extends NodeView {

	/**
	 * The node model for this StdOutErr view
	 */
	private CanvasMCSNodeModel m_model;

    /**
     * Icons are loaded once per class from resources next to ResourceMgr and shared by every open
     * view.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

	JLabel iconLabel;

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel The model (class: {@link CanvasMCSNodeModel})
	 * @param title The NodeView title
	 */
	protected CanvasMCSNodeStdOutErrView(final NodeModel nodeModel, String title) {
		super(nodeModel);

		// Set the view to not show the "NO DATA!" label when the
		// view is active.
		this.setShowNODATALabel(false);

		// The model must be a CanvasMCSNodeModel; a null model passes the cast, and then no
		// components are built.
		m_model = (CanvasMCSNodeModel) nodeModel;

		if (nodeModel != null) {
			// For scrolling, create a JScrollPane object
			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			// Allow scroll pane to automatically scroll
			m_scrollPane.setAutoscrolls(true);

			// Create text area where output will be placed
			m_textArea = new JEditorPane();

			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));

			// Add text area into scroll panel
			m_scrollPane.setViewportView(m_textArea);
			m_scrollPane.setPreferredSize(new Dimension(500, 500));

			// For organization, create panel and set layout manager
			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());

			// Add scrollpanel to main panel
			m_panel.add("Center", m_scrollPane);

			// For organization, create panel and flow layout manager
			m_statusPanel = new JPanel();
			m_statusPanel.setLayout(new FlowLayout());

			// Create status field and label, put them on same horizontal line
			m_statusLabel = new JLabel("Status:");
			m_statusField = new JTextField();
			m_statusField.setColumns(10);


			// Add icon, label and field to status panel
	    	iconLabel = new JLabel(emptyIcon);
			m_statusPanel.add(iconLabel);
			m_statusPanel.add(m_statusLabel);
			m_statusPanel.add(m_statusField);

			// Create close button
			m_closeButton = new JButton("Close");

			// When button is pressed, close panel
			m_closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent ae) {
					closeView();
				}
			});

			// Add button to status panel and status panel to main panel
			m_statusPanel.add(m_closeButton);
			m_panel.add("South", m_statusPanel);

			// Set contents of panel to be main panel
			this.setComponent(m_panel);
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
	 * Stop the flashing (warning) thread
	 */
	@Override
	protected void onClose() {
		flashingThread = null;
	}

	@Override
	protected void onOpen() {
		if (m_model != null) {
			// Refreshes from the current model state as soon as the view opens, without waiting
			// for the next change.
			updateModel(m_model);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateModel(final Object arg) {
		try {
			// All widget updates run inside this Runnable so they happen on the Swing event
			// thread.
			Runnable r = new Runnable() {
				public void run() {
					// Get a pointer to the current model
					CanvasMCSNodeModel model = (CanvasMCSNodeModel) getNodeModel();

					// Check if we have the main text area
					if (m_textArea != null) {

						// Is the text area HTML?
						if (model.viewTextIsHTML[0] == true) {

							// Set type to HTML
							m_textArea.setContentType("text/html");

						} else {

							// Set type to plain text
							m_textArea.setContentType("text/plain");
						}

						// Set text of text area
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);

						// Position the cursor at the end of the text
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}

					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
					
					// Priority is running, then canceled or error, then complete; with none of
					// these set the empty icon is shown.
					if (model.m_isRunning) {
						iconLabel.setIcon(animatedIcon);
					} else {
						if (model.m_isCanceled || model.m_isError) {
							iconLabel.setIcon(errorIcon);
						} else {
							if (model.m_isComplete) {
								iconLabel.setIcon(completeIcon);
							} else {
								iconLabel.setIcon(emptyIcon);
							}
						}
					}
				}
			};
			// Runs directly on the event thread, because invokeAndWait throws an Error when called
			// from that thread.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				// Blocks the caller until the update has been applied.
				SwingUtilities.invokeAndWait(r);
			}
		} catch (InterruptedException ie) {
			// Failures are printed and not passed on, so that update is simply dropped.
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
	}
}
