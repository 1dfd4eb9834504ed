/*
 * Shows a node model's collected output text in a read-only scrolled editor pane, with a status
 * bar below it holding a state icon, the model's status string and a Close button. The constructor
 * builds these widgets only when a model is passed in; otherwise the view has no content. onOpen,
 * and any outside caller, refresh the widgets through updateModel. updateModel reads the model's
 * text pieces and state flags and applies them on the Swing event dispatch thread. The icon
 * follows a fixed priority: running, then canceled or error, then complete, else empty.
 */
package com.draralin.knime.node.structurefilter;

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

public class StructureFilterNodeStdOutErrView extends NodeView {
	private StructureFilterNodeModel m_model;
	/**
	 * The four icons are static, so they are loaded once per class from resources located relative
	 * to ResourceMgr and shared by every view instance.
	 */
	static ImageIcon animatedIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(
			ResourceMgr.class.getResource("icons/empty.gif"));
	/**
	 * Created only in the constructor's non-null-model branch; updateModel swaps its icon to
	 * reflect the model state.
	 */
	JLabel iconLabel;

	protected StructureFilterNodeStdOutErrView(final NodeModel nodeModel,
			String title) {
		super(nodeModel);
		setShowNODATALabel(false);
		// The cast comes before the null check because casting null succeeds; a null model just
		// skips all widget construction below.
		m_model = (StructureFilterNodeModel) nodeModel;
		if (nodeModel != null) {
			m_scrollPane = new JScrollPane(
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);
			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
			m_scrollPane.setViewportView(m_textArea);
			// The 500 by 500 preferred size sets the view's initial window size, and the scroll
			// bars appear only when the text exceeds it.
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
			m_closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent ae) {
					closeView();
				}
			});
			m_statusPanel.add(m_closeButton);

			m_panel.add(BorderLayout.SOUTH, m_statusPanel);

			// setComponent hands the assembled panel to NodeView as the content it displays.
			setComponent(m_panel);
		}
	}

	Thread flashingThread = null;
	boolean stopFlashingThread = false;
	boolean flashingOn = false;
	/**
	 * These widget fields stay null when the view was built without a model, which is why
	 * updateModel checks the text area and status field before using them.
	 */
	public JEditorPane m_textArea = null;
	public JScrollPane m_scrollPane = null;
	public JPanel m_panel = null;
	public JPanel m_statusPanel = null;
	public JLabel m_statusLabel = null;
	public JTextField m_statusField = null;
	public JButton m_closeButton = null;

	protected void modelChanged() {
	}

	protected void onClose() {
		flashingThread = null;
	}

	/**
	 * Each open pulls the model's current text and state, so the view is correct even if it missed
	 * earlier updates.
	 */
	protected void onOpen() {
		if (m_model != null) {
			updateModel(m_model);
		}
	}

	public void updateModel(final Object arg) {
		try {
			// we manipulate the view's GUI in the run() method, which must be
			// invoked on the event dispatch thread.
			Runnable r = new Runnable() {
				public void run() {
					// The model is fetched and cast inside run, so the widgets show the model's
					// state at the moment the runnable executes.
					StructureFilterNodeModel model = (StructureFilterNodeModel) getNodeModel();
					if (m_textArea != null) {
						// Text and the HTML flag live in one-element arrays on the model, and only
						// index 0 is read. The content type is set before setText so the new text
						// is parsed as HTML or plain text.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						m_textArea.setText(model.beforeViewText[0]
								+ model.viewText[0] + model.afterViewText[0]);
						// Moving the caret to the document end scrolls the pane to the newest
						// output.
						m_textArea.setCaretPosition(m_textArea.getDocument()
								.getLength());
					}
					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}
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
			// if this method is called on the event dispatch thread then
			// execute the run() method immediately, otherwise ask Swing to
			// execute the run() method on the event dispatch thread.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				// invokeAndWait blocks the caller until run has finished, so the widgets are
				// updated when updateModel returns; an exception thrown inside run arrives as
				// InvocationTargetException.
				SwingUtilities.invokeAndWait(r);
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			// Restoring the interrupt flag lets code further up the calling thread still see that
			// it was interrupted.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
	}
}
