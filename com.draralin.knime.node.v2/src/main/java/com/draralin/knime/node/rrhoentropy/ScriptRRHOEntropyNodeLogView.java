/*
 * Shows a node's progress as scrolling log text, plus a status row with an icon, status text and a
 * Close button. The view keeps no log state of its own: updateModel reads the public text arrays
 * and status flags of ScriptRRHOEntropyNodeModel and copies them into the widgets on the Swing
 * event thread. onOpen calls it so a freshly opened view shows the current state at once. The
 * widgets exist only when a model was given to the constructor.
 */
package com.draralin.knime.node.rrhoentropy;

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

public class ScriptRRHOEntropyNodeLogView extends NodeView {

	private ScriptRRHOEntropyNodeModel m_model;

	/**
	 * Icons are loaded once per class from resources next to ResourceMgr and shared by every open
	 * view.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
	JLabel iconLabel;

	protected ScriptRRHOEntropyNodeLogView(final NodeModel nodeModel, String title)
	{
		super(nodeModel);

		// Hides the framework's no-data label so the log panel shows even before the node has
		// executed.
		setShowNODATALabel(false);
		// -----------------------------------------------------------------------------------------------------------------------------------------------
		// Set the model
		// -----------------------------------------------------------------------------------------------------------------------------------------------
		m_model = (ScriptRRHOEntropyNodeModel) nodeModel;
		// Widgets are built only when there is a model; otherwise no component is set and the
		// public widget fields stay null.
		if (nodeModel != null)
		{

			// -----------------------------------------------------------------------------------------------------------------------------------------------
			// Panel
			// -----------------------------------------------------------------------------------------------------------------------------------------------
			m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			m_scrollPane.setAutoscrolls(true);
			m_textArea = new JEditorPane();
			// Starts as plain text; updateModel switches to HTML when the model flags it.
			m_textArea.setContentType("text/plain");
			m_textArea.setText(" ");
			m_textArea.setEditable(false);
			m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
			m_scrollPane.setViewportView(m_textArea);
			m_scrollPane.setPreferredSize(new Dimension(500, 500));

			m_panel = new JPanel();
			m_panel.setLayout(new BorderLayout());
			// "Center" and "South" are BorderLayout constraint names: the log fills the middle and
			// the status row sits at the bottom.
			m_panel.add("Center", m_scrollPane);
			// -----------------------------------------------------------------------------------------------------------------------------------------------
			// South Panel & Close Button
			// -----------------------------------------------------------------------------------------------------------------------------------------------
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
			m_closeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					ScriptRRHOEntropyNodeLogView.this.closeView();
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged()
    {
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onClose()
    {
		flashingThread = null;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen()
	{
			// Fills the widgets right away so the view does not wait for the next update from the
			// model.
			if (m_model != null)
			{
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



	public void updateModel(Object arg) {
		try {
            Runnable r = new Runnable() {
                @Override
                      public void run() {
                       // The model is fetched when the Runnable runs, not when it is created.
                       ScriptRRHOEntropyNodeModel model =
                       (ScriptRRHOEntropyNodeModel)getNodeModel();
                       if(m_textArea != null)
                       {
                    	   // The content type is set before setText because switching it installs
                    	   // a new document, which would discard text set earlier.
                    	   if (model.viewTextIsHTML[0])
                    		   m_textArea.setContentType("text/html");
                    	   else
                    		   m_textArea.setContentType("text/plain");

                    		 // The shown text is the first element of each of the three model
                    		 // arrays joined in order. Moving the caret to the end makes the
                    		 // scroll pane follow the newest lines.
                    		 m_textArea.setText(model.beforeViewText[0]+model.viewText[0]+model.afterViewText[0]);
                    		 m_textArea.setCaretPosition(m_textArea.getDocument().getLength());

                       }
                       if (m_statusField != null)
                           m_statusField.setText(model.m_status);
                       // Icon priority: running wins, then canceled or error, then complete, else
                       // blank. A model that is both complete and in error shows the error icon.
                       if (model.m_isRunning) {
                      	 iconLabel.setIcon(animatedIcon);
                       } else {
                      	 if (model.m_isCanceled || model.m_isError)
                            iconLabel.setIcon(errorIcon);
                      	 else if (model.m_isComplete)
                      		 iconLabel.setIcon(completeIcon);
                      	 else
                      		 iconLabel.setIcon(emptyIcon);
                       }
                      }


            };
            // Runs inline when already on the event thread, because invokeAndWait throws an Error
            // there; from other threads the caller blocks until the widgets are updated.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers to see.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            // An exception thrown inside run is only printed; the caller carries on.
            ite.printStackTrace();
        }
	}

}
