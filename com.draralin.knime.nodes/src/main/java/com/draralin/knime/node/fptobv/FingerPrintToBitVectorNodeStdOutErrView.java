package com.draralin.knime.node.fptobv;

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

public class FingerPrintToBitVectorNodeStdOutErrView
        extends NodeView {

	private FingerPrintToBitVectorNodeModel m_model;
	
	// Static imageIcon object for the animated icon used in 'working' state.
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

	JLabel iconLabel;

    protected FingerPrintToBitVectorNodeStdOutErrView(final NodeModel nodeModel,
    		String title) {
        super(nodeModel);
        setShowNODATALabel(false); // since the popup is an information display
        	// and not a data view, we can hide the NODATA label.
        
        // Store the nodemodel as the appropriate object type.
        // for this guy it's FingerPrintToBitVectorNodeModel
        // This will be used in the updateModel method
        m_model = (FingerPrintToBitVectorNodeModel)nodeModel;
        
        // With a null model no components are built. The null checks in updateModel cover the text
        // area and the status field.
        if (nodeModel != null)
		{
			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);
			
			m_textArea = new JEditorPane();
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			// Make the font for the text area mono/courier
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
			m_statusField.setColumns(10);

			// The empty icon is shown until the first update sets the real state.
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

			m_panel.add(BorderLayout.SOUTH, m_statusPanel);

	        setComponent(m_panel);
		}
    }


    @Override
    protected void modelChanged() {
        // Not needed.
        // updateModel() takes care of the real time updates to the view.
    }

    Thread flashingThread = null;
    boolean stopFlashingThread = false;
    boolean flashingOn = false;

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
        // Opening the view shows the model's current state straight away, without waiting for the
        // next change.
        if (m_model != null) {
            updateModel(m_model);
        }
    }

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
	public void updateModel(final Object arg)
	{
		try
		{
			/* Purpose of this is to force event notify to respect the Event Dispatch Thread
			 * protocol. */
			Runnable r = new Runnable() {
				public void run() {
					FingerPrintToBitVectorNodeModel model = (FingerPrintToBitVectorNodeModel)getNodeModel();
					if (m_textArea != null)
					{
						// setContentType replaces the editor's document, so the text has to be set
						// after it.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						} else {
							m_textArea.setContentType("text/plain");
						}
						// Only index 0 of each text array is read.
						m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
						// Moving the caret to the end scrolls to the latest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}
					if (m_statusField != null)
					{
						m_statusField.setText(model.m_status);
					}
					// Icon priority, highest first: running, then canceled or error, then
					// complete, then empty.
					if(model.m_isRunning)
						iconLabel.setIcon(animatedIcon);
					else
					{
						if(model.m_isCanceled || model.m_isError)
							iconLabel.setIcon(errorIcon);
						else if(model.m_isComplete)
							iconLabel.setIcon(completeIcon);
						else
							iconLabel.setIcon(emptyIcon);
					}
				}
			};
			// invokeAndWait must not be called from the event dispatch thread, so on that thread
			// the update runs directly. From any other thread the caller waits until the update
			// has finished.
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
			{
				SwingUtilities.invokeAndWait(r);
			}
		}
		catch (InterruptedException ie)
		{
			// An interrupted update is printed and the interrupt status is restored for the
			// caller; the view keeps its previous contents.
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException ite)
		{
			ite.printStackTrace();
		}
	}

}
