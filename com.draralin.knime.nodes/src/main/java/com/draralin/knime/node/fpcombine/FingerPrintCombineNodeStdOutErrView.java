/*
 * Shows a node model's log text and run state in a view. The view has a scrolled read-only editor
 * pane, a status field, a state icon and a close button. onOpen pushes the current model state
 * into these components through updateModel. updateModel always runs that work on the Swing event
 * thread, waiting for it when called from another thread. The components are built only when a
 * non-null model is given.
 */
package com.draralin.knime.node.fpcombine;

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
 * <code>NodeView</code> for the "FingerPrintCombine" Node.
 *
 */
public class FingerPrintCombineNodeStdOutErrView extends NodeView {

	private FingerPrintCombineNodeModel m_model;

	/**
	 * The four state icons are loaded once per class from resources stored beside ResourceMgr.
	 */
	static ImageIcon animatedIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class
			.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/empty.gif"));
	JLabel iconLabel;

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model (class: <code>FingerPrintCombineNodeModel</code>)
	 */
	protected FingerPrintCombineNodeStdOutErrView(final NodeModel nodeModel,
			String title) {
		super(nodeModel);
		setShowNODATALabel(false);

		// The cast runs before the null check. A null model gives a null m_model, and no
		// components are built.
		m_model = (FingerPrintCombineNodeModel) nodeModel;

		// the components are only built when a model is present
		if (nodeModel != null) {
			// this creates a dialog (textarea) which displays our log contents
			m_scrollPane = new JScrollPane(
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);
			m_textArea = new JEditorPane();

			m_textArea.setContentType("text/plain");
			// Starts with a single space rather than empty text.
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
				@Override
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {
		// Not used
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
			updateModel(m_model);
		}
	}

	public void updateModel(final Object arg) {
		try {
			Runnable r = new Runnable() {
				public void run() {

					// The model is read through getNodeModel(), not from the arg parameter.
					FingerPrintCombineNodeModel model = (FingerPrintCombineNodeModel) getNodeModel();

					if (m_textArea != null) {
						// The content type is set before setText so the combined text is parsed as
						// HTML or as plain text according to the model's flag. Only element 0 of
						// each text array is used.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						// The text is the model's before, main and after parts joined in that
						// order. The caret is then moved to the end of the document so the newest
						// output is in view.
						m_textArea.setText(model.beforeViewText[0]
								+ model.viewText[0] + model.afterViewText[0]);

						// scroll to end.
						m_textArea
								.setCaretPosition(m_textArea.getDocument()
										.getLength());
					}
					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
					// Icon precedence is running first, then canceled or error, then complete.
					// Otherwise the empty icon is shown.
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
			// invokeAndWait throws an Error when called on the event thread, so in that case the
			// Runnable runs directly.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			// Sets the interrupt flag again so code higher up the stack can still see the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			// An exception thrown inside the Runnable is printed and not rethrown to the caller.
			ite.printStackTrace();
		}
	}

}
