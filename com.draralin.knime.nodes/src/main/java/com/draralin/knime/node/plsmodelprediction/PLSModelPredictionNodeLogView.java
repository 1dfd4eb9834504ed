package com.draralin.knime.node.plsmodelprediction;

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
 * Node view that shows the prediction log (slot 0 of the model's view-text arrays), with a status
 * field, a status icon and a Close button.
 */
public class PLSModelPredictionNodeLogView extends NodeView {

	private PLSModelPredictionNodeModel m_model;

	/**
	 * Icons are static, so they are loaded once and shared by every view instance; paths are
	 * resolved relative to ResourceMgr's package.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	JLabel iconLabel;

	/**
	 * Creates view for the node PLSModelPrediction.
	 * 
	 * @param nodeModel The model (class: {@link PLSModelPredictionNodeModel})
	 * @param title Title of the view
	 */
	protected PLSModelPredictionNodeLogView(final NodeModel nodeModel, final String title) {
		super(nodeModel);

		// This call turns off the 'NO DATA' label.
		this.setShowNODATALabel(false);

		// set the model we will be using in the 'updateModel' method later...
		m_model = (PLSModelPredictionNodeModel) nodeModel;

		// if no model - no view!
		if (nodeModel != null) {
			// setup scroll pane
			// create the panel that contains the completed log text
			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);

			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			// A fixed-width font keeps column-aligned log lines lined up.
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
			m_closeButton.addActionListener(
					new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					closeView();
				}
			}
					);

			m_statusPanel.add(m_closeButton);
			
			m_panel.add("South", m_statusPanel);

			// The component must be set. Once!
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
	 * {@inheritDoc}
	 */
	@Override
	protected void onClose() {
		// Closing only drops the thread reference; the Swing components are kept for a later
		// reopen.
		flashingThread = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() {
		if (m_model != null) {
			// Refresh once on open so the view shows the current state without waiting for the
			// next model update.
			updateModel(m_model);
		}
	}

	/**
	 * Refreshes the log text, the status field and the status icon from the
	 * node model on the event dispatch thread.
	 * 
	 * @param arg not used
	 */
	public void updateModel(final Object arg) {
		try {
			final Runnable r = new Runnable(){
				@Override
				public void run(){
					// The model is fetched again on every refresh; the argument is not used.
					PLSModelPredictionNodeModel model =
						(PLSModelPredictionNodeModel)getNodeModel();
					if (m_textArea != null) {
						// Index 0 is the log slot; the program output view reads index 1. The
						// content type is set before the text because changing it replaces the
						// document.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						}
						else {
							m_textArea.setContentType("text/plain");
						}
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] +
								model.afterViewText[0]);
						// Moving the caret to the end makes the scroll pane follow the newest log
						// lines.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
					// Precedence: running beats canceled/error, which beats complete; with no flag
					// set the empty icon is shown.
					if (model.m_isRunning) {
						iconLabel.setIcon(animatedIcon);
					}
					else if (model.m_isCanceled || model.m_isError) {
						iconLabel.setIcon(errorIcon);
					}
					else if (model.m_isComplete){
						iconLabel.setIcon(completeIcon);
					}
					else {
						iconLabel.setIcon(emptyIcon);
					}
				}}
				;
			// Swing work must run on the event dispatch thread. Run inline when already on it,
			// since invokeAndWait throws an Error if called from that thread.
			if(SwingUtilities.isEventDispatchThread()){
				r.run();
			}else{
				// Blocks the caller until the refresh has finished.
				SwingUtilities.invokeAndWait(r);
			}
		}
		catch (InterruptedException ie) {
			// Failures are printed, and the caller carries on.
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
	}

}
