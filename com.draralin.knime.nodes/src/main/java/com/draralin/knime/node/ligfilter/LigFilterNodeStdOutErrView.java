/*
 * Shows the LigFilter job's text output and run status in a KNIME node view. The constructor
 * builds a read-only editor pane inside a scroll pane, plus a status row with an icon, a status
 * field and a Close button. updateModel takes the model's text parts, HTML flag, status string and
 * state flags and applies them on the Swing event thread, waiting until they are applied. The four
 * status icons load once, statically, from resources next to ResourceMgr.
 */
package com.draralin.knime.node.ligfilter;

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
 * <code>NodeView</code> for the LigFilter node.
 * Shows the text output of the node's job together with its status.
 *
 */
public class LigFilterNodeStdOutErrView extends NodeView {
	private LigFilterNodeModel m_model;
	static ImageIcon animatedIcon;
	static ImageIcon errorIcon;
	static ImageIcon completeIcon;
	static ImageIcon emptyIcon; 

	static {
		// The paths are resolved relative to the ResourceMgr class's package.
		animatedIcon = new ImageIcon (ResourceMgr.class.getResource("icons/working.gif"));
		errorIcon = new ImageIcon (ResourceMgr.class.getResource("icons/error.gif"));
		completeIcon = new ImageIcon (ResourceMgr.class.getResource("icons/complete.gif"));
		emptyIcon = new ImageIcon (ResourceMgr.class.getResource("icons/empty.gif"));        
	}
	JLabel iconLabel;

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel The model (class: {@link LigFilterNodeModel})
	 */
	protected LigFilterNodeStdOutErrView(final NodeModel nodeModel, final String title) {

		super(nodeModel);
		setShowNODATALabel(false);
		m_model = (LigFilterNodeModel) nodeModel;
		// With a null model, no component is built or set; because the cast above succeeds on
		// null, this check is what prevents the failure.
		if (nodeModel != null) {
			m_scrollPane = new JScrollPane (
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);
			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));

			m_scrollPane.setViewportView(m_textArea);

			m_scrollPane.setPreferredSize(new Dimension(500, 500));

			m_panel = new JPanel ();
			m_panel.setLayout(new BorderLayout());
			m_panel.add("Center", m_scrollPane);

			m_statusPanel = new JPanel();
			m_statusPanel.setLayout(new FlowLayout());
			m_statusLabel = new JLabel("Status:");
			m_statusField = new JTextField();
			m_statusField.setColumns(10);
			// The empty icon shows until the first update sets an icon for the model's state.
			iconLabel = new JLabel (emptyIcon);
			m_statusPanel.add(iconLabel);
			m_statusPanel.add(m_statusLabel);
			m_statusPanel.add(m_statusField);
			m_closeButton = new JButton("Close");
			m_closeButton.addActionListener(new ActionListener()
			{   @Override
				public void actionPerformed(final ActionEvent ae) 
				{   closeView(); } });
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

	@Override
	protected void modelChanged() {

	}

	@Override
	protected void onClose() {
		flashingThread = null;

	}
	@Override
	protected void onOpen() {
		if (m_model != null) {
			// A refresh runs on every open, so the view shows the model's current output even if
			// it changed while the view was closed.
			updateModel (m_model);
		}

	}

	@Override
	public void updateModel(final Object arg) {
		try 
		{
			Runnable r = new Runnable() 
			{
				@Override
				public void run() 
				{
					LigFilterNodeModel model = (LigFilterNodeModel) getNodeModel();
					if (m_textArea != null) {
						// The content type is set before setText because changing the type
						// installs a new document, which would drop text set earlier.
						if (model.viewTextIsHTML[0]) m_textArea.setContentType("text/html");
						else
							m_textArea.setContentType("text/plain");
						// The shown text is the first element of the model's before, main and
						// after text arrays, joined in that order.
						m_textArea.setText
						(
								model.beforeViewText[0]
								                     + model.viewText[0] + model.afterViewText[0]                        
						);
						// The caret moves to the end so the scroll pane shows the newest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					if (m_statusField != null) {m_statusField.setText (model.m_status);}

					// The icon's precedence is running, then canceled or error, then complete;
					// when no flag is set, the empty icon is shown.
					if (model.m_isRunning) {
						iconLabel.setIcon(animatedIcon);
					}
					else if (model.m_isCanceled || model.m_isError) {
						iconLabel.setIcon (errorIcon); 
					}
					else if (model.m_isComplete) {
						iconLabel.setIcon (completeIcon);  }
					else 
					{
						iconLabel.setIcon (emptyIcon); 
					}                        
				}
			};
			// invokeAndWait throws if it is called on the event thread, so the update runs
			// directly there. From other threads, the caller blocks until the update is applied.
			if (SwingUtilities.isEventDispatchThread()) 
			{
				r.run();
			}
			else
				SwingUtilities.invokeAndWait(r);
		}
		catch (InterruptedException ie)
		{ ie.printStackTrace(); Thread.currentThread().interrupt(); }
		catch (InvocationTargetException ite)
		{ ite.printStackTrace(); }
	}   
}
