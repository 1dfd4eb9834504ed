/*
 * Shows a node's text output and run status in a KNIME view: a read-only editor pane in a scroll
 * pane above a status row with an icon, a status field and a Close button. The constructor builds
 * these widgets only when a model is given, and `updateModel` later copies the model's text,
 * status string and state flags into them on the Swing event thread. `onOpen` calls `updateModel`
 * so the view is filled as soon as it appears, and `updateModel` can also be called directly from
 * other threads, which it blocks until the widgets reflect the model.
 */
package com.draralin.knime.node.trajectorymanipulation;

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
 * <code>NodeView</code> for the "TrajectoryManipulation" Node.
 * 
 *
 * @see NodeView
 */
public class TrajectoryManipulationNodeLogView
		extends NodeView {

	/**
	 * Cast copy of the model given to the constructor; `onOpen` checks it for null before
	 * refreshing.
	 */
	private TrajectoryManipulationNodeModel m_model;

	/**
	 * The four status icons are loaded once per class from resources next to `ResourceMgr` and are
	 * shared by every view; `updateModel` picks one of them.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	JLabel iconLabel;

	protected TrajectoryManipulationNodeLogView(NodeModel nodeModel,
			String title) {

		// ** Important** We have to pass the NodeModel to the super
		// constructor. It will be available via the getNodeModel
		// method from within the NodeView constructor.
		super(nodeModel);

		// Hides KNIME's "no data" placeholder so this panel is shown in its place.
		setShowNODATALabel(false);

		// It is safe to typecast to the type specified by getNodeModel()
		// inside the constructor.
		m_model = (TrajectoryManipulationNodeModel) nodeModel;

		// If the node model is null there is no data to display.
		if (nodeModel != null) {
			// The widgets below exist only when a model was passed; otherwise they stay null,
			// which is why `updateModel` checks `m_textArea` and `m_statusField` before use.
			m_scrollPane = new JScrollPane(
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);

			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new java.awt.Font(
					"COURIER", java.awt.Font.PLAIN, 12));
			m_scrollPane.setViewportView(m_textArea);

			m_scrollPane.setPreferredSize(new Dimension(500, 500));
			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
			// The log fills the center of the panel and the status row sits at the bottom
			// ("South").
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
				public void actionPerformed(ActionEvent ae) {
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

	// /////////////////////////////////////////////////////
	// NodeView
	// /////////////////////////////////////////////////////

	protected void modelChanged() {

	}

	protected void onClose() {
		flashingThread = null;
	}

	/**
	 * Fills the view right away on open instead of waiting for the next refresh.
	 */
	protected void onOpen() {
		if (m_model != null) {
			updateModel(m_model);
		}
	}

	/**
	 * The argument is not used; the state is read from `getNodeModel()` inside the runnable.
	 */
	public void updateModel(Object arg) {
		try {
			Runnable r = new Runnable() {
				public void run() {

					// get handle to the node model
					TrajectoryManipulationNodeModel model = (TrajectoryManipulationNodeModel) getNodeModel();

					// display text
					if (m_textArea != null) {

						// update the content type
						if (model.viewTextIsHTML[0]) {
							// The content type is set before the text because changing it replaces
							// the editor's document, so text set earlier would be lost or parsed
							// with the old type.
							m_textArea.setContentType("text/html");
						}
						else {
							m_textArea.setContentType("text/plain");
						}

						// Each field is read through index 0, so each is a one-element array; the
						// shown text is the three parts joined in order.
						m_textArea.setText(
								model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);

						// Moving the caret to the end of the document scrolls the view to the
						// newest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}

					// update the status field
					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}

					// update the status icon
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
			// `invokeAndWait` throws if called from the event thread itself, so in that case the
			// runnable is run directly.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			}
			else {
				SwingUtilities.invokeAndWait(r);
			}
		}
		catch (InterruptedException ie) {
			ie.printStackTrace();
			// Restores the interrupt flag that catching `InterruptedException` cleared, so callers
			// up the stack can still see it.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}

	}
}
