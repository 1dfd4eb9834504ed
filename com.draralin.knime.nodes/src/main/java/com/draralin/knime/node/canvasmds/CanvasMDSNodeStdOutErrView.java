/*
 * Shows a node's captured process output in a read-only monospaced pane, with a status bar below
 * it that holds a state icon, a status text field and a Close button. The constructor builds these
 * components only when it is given a model. onOpen then calls updateModel, which copies the
 * model's text, status string and run flags into the widgets. updateModel always does this work on
 * the Swing event thread, so callers on other threads wait until the view shows the model's
 * current state.
 */
package com.draralin.knime.node.canvasmds;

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

public class CanvasMDSNodeStdOutErrView extends NodeView {
	private CanvasMDSNodeModel m_model;
	
	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel The model (class: {@link CanvasMDSNodeModel})
	 */
	protected CanvasMDSNodeStdOutErrView(final NodeModel nodeModel, String title) {
		super(nodeModel);
		
		// Keeps the base view from showing its no-data label in place of this panel.
		setShowNODATALabel(false);
		
		m_model = (CanvasMDSNodeModel)nodeModel;
		if (m_model != null) {
			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);

			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			// Starts as a single space in plain-text mode; updateModel later replaces the text and
			// may switch the content type.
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
			// The icon starts as the empty image and is replaced on each updateModel call
			// according to the model's flags.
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
					});
			m_statusPanel.add(m_closeButton);
			m_panel.add("South", m_statusPanel);
			setComponent(m_panel);
		}
	}

	Thread flashingThread = null;
	boolean stopFlashingThread = false;
	boolean flashingOn = false;

	/** Text area showing the process output. */
	public JEditorPane m_textArea = null;

	public JScrollPane m_scrollPane = null;

	public JPanel m_panel = null;
	public JPanel m_statusPanel = null;
	public JLabel m_statusLabel = null;
	public JTextField m_statusField = null;
	public JButton m_closeButton = null;

	
	/**
	 * Each icon is loaded once per class from the icons folder next to ResourceMgr and is shared
	 * by every view instance.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel iconLabel;
    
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
		flashingThread = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() {	
		if(m_model != null) {
			updateModel(m_model);
		}
	}

	/**
	 * Refreshes the widgets from the model returned by getNodeModel(), so the same model fields
	 * feed the view whether the call comes from onOpen or from another thread.
	 */
	public void updateModel(Object arg) {
		try {
			Runnable r = new Runnable() {
				public void run() {
					CanvasMDSNodeModel model = (CanvasMDSNodeModel)getNodeModel();
					if (m_textArea != null){
						// Only element 0 of each model array is read, and the HTML flag decides
						// how the joined text is rendered.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						// The text is set after the content type because setContentType can
						// replace the document; prefix, body and suffix are joined in that order.
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// Moving the caret to the end makes the scroll pane follow the newest
						// output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					if (m_statusField != null){
						m_statusField.setText(model.m_status);
					}
					// The order of these checks sets precedence: a running model shows the
					// animated icon even when an error flag is also set, and cancel or error
					// outranks completion. For example, running false, error true and complete
					// true gives the error icon.
					if (model.m_isRunning){
						iconLabel.setIcon(animatedIcon);
					} else if (model.m_isCanceled || model.m_isError) {
						iconLabel.setIcon(errorIcon);
					} else if (model.m_isComplete) {
						iconLabel.setIcon(completeIcon);
					}  else {
						iconLabel.setIcon(emptyIcon);
					}
				}
			};
			// On the event thread the refresh runs inline, because invokeAndWait must not be
			// called from that thread.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				// Blocks the caller until the refresh has run; a failure inside the Runnable is
				// only printed, and an interruption is printed and the interrupt flag restored.
				SwingUtilities.invokeAndWait(r);
			}
		} catch (InterruptedException ie) {
            ie.printStackTrace();
            Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
	}

}
