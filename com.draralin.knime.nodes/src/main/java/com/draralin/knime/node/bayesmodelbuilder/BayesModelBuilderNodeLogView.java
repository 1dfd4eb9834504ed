package com.draralin.knime.node.bayesmodelbuilder;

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
 * <code>NodeView</code> for the "BayesModelBuilder" node.
 * This is an implementation of the <code>NodeView</code> that shows a node's output and status.
 *
 */
public class BayesModelBuilderNodeLogView extends
		NodeView {
	private BayesModelBuilderNodeModel m_model;

	/**
	 * Loaded once per class from resources next to ResourceMgr and shared by every open view.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

	JLabel iconLabel;
	int viewIndex = -1;

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model (class: {@link BayesModelBuilderNodeModel})
	 */
	protected BayesModelBuilderNodeLogView(final NodeModel nodeModel, int view_index) {
		super(nodeModel);
		
		// Without this, the framework's placeholder would hide the panel until the node has data.
		setShowNODATALabel(false);
		
		// set the view index
		viewIndex = view_index;

		// Create user interface

		m_model = (BayesModelBuilderNodeModel) nodeModel;
		// With a null model no widgets are built and every widget field stays null. onOpen skips
		// updateModel in that case.
		if (nodeModel != null) {

			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
																		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);

			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			// A monospaced font keeps column-aligned program output lined up.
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
				public void actionPerformed(ActionEvent ae) {
					closeView();
				}
			});
			m_statusPanel.add(m_closeButton);
			m_panel.add("South", m_statusPanel);
			this.setComponent(m_panel);
			
		}//if (nodeModel != null)

	}//BayesModelBuilderNodeLogView(.)

	Thread flashingThread = null;
	boolean stopFlashingThread = false;
	boolean flashingOn = false;

	/** 
	 * Widgets in the user interface.
	 */
	public JEditorPane m_textArea = null;
	public JScrollPane m_scrollPane = null;
	public JPanel m_panel = null;
	public JPanel m_statusPanel = null;
	public JLabel m_statusLabel = null;
	public JTextField m_statusField = null;
	public JButton m_closeButton = null;


	/** {@inheritDoc} */
	@Override
	protected void modelChanged() {
	}

	/** {@inheritDoc} */
	@Override
	protected void onClose() {
		flashingThread = null;
	}

	/** {@inheritDoc} */
	@Override
	protected void onOpen()
	{
		if (m_model != null) {
			updateModel(m_model);
		}
	}

	/** 
	 * <code>NodeModel</code> calls this method to let the node know 
	 * to update the user interface.
	 * 
	 * @param arg Model can use this to pass data.
	 */
	public void updateModel(Object arg) {
		try {
			Runnable r = new Runnable() {
				  public void run() {
						// The view reads the model's fields directly, so the text, HTML and status
						// arrays must hold an entry at viewIndex, which is 0 here.
						BayesModelBuilderNodeModel model = (BayesModelBuilderNodeModel) getNodeModel();
						// update the text area
						if (m_textArea != null) {
							// The content type is set before setText because changing it replaces
							// the document and would drop text set earlier.
							if(model.viewTextIsHTML[viewIndex]) m_textArea.setContentType("text/html");
							else{m_textArea.setContentType("text/plain");}
							m_textArea.setText(model.beforeViewText[viewIndex] + model.viewText[viewIndex] + model.afterViewText[viewIndex]);
							// Moving the caret to the end keeps the newest output in view.
							m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
						}
						// update the status text
						if (m_statusField != null) {
							m_statusField.setText(model.m_status);
						}
						// update the icon label
						if (model.m_isRunning) {
							iconLabel.setIcon(animatedIcon);
						}
						else 
							if (model.m_isCanceled || model.m_isError) {
							iconLabel.setIcon(errorIcon);
						}
						else 
							if (model.m_isComplete) {
							iconLabel.setIcon(completeIcon);
						}
						else {
							iconLabel.setIcon(emptyIcon);
						}
				  }
			};
			// invokeAndWait throws if called on the event thread, so the update runs directly
			// there.
			if (SwingUtilities.isEventDispatchThread()) {
		      r.run();
		    } else {
		      // Blocks the calling thread until the widgets reflect the model's current state.
		      SwingUtilities.invokeAndWait(r);
		    }
		} catch (InterruptedException ie) {
			// Failures are printed. The caller continues and the view keeps its previous
			// contents.
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
	}
	
}//class BayesModelBuilderNodeLogView
