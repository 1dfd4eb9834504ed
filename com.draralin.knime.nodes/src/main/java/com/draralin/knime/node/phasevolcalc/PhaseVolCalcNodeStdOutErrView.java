/*
 * Shows a node model's captured output text and run status in a scrolling pane, together with a
 * status field, a state icon and a Close button. On open, updateModel reads the model's text
 * pieces, status string and state flags and applies them to the components on the Swing event
 * thread. When called from another thread, it waits until the update is done. The model passed to
 * the constructor is kept for onOpen, while updateModel itself reads whatever getNodeModel
 * returns.
 */
package com.draralin.knime.node.phasevolcalc;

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

/**
 * <code>NodeStdOutErrView</code> for the "PhaseVolCalc" Node.
 */
public class PhaseVolCalcNodeStdOutErrView extends NodeView {

	private PhaseVolCalcNodeModel m_model;


    /**
     * The icons are static, so they load once from resources next to ResourceMgr and are shared by
     * every view.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));

    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));

    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));

    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

    JLabel iconLabel;


    /**
     * Creates a new view.
     *
     * @param nodeModel The model (class: <code>PhaseVolCalcNodeModel</code>)
     */
    @SuppressWarnings("deprecation")
	protected PhaseVolCalcNodeStdOutErrView(final NodeModel nodeModel, String title) {

        super(nodeModel);

        setShowNODATALabel(false);

        // keep the model for onOpen
        m_model = (PhaseVolCalcNodeModel)nodeModel;


        // With a null model no components are built, which is why updateModel checks the text area
        // and the status field for null.
        if (nodeModel != null) {

            m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);

            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            // The pane shows a single space until updateModel supplies the model's text.
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            m_textArea.setFont(new Font("COURIER",Font.PLAIN,12));


            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500,500));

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
            m_closeButton.addActionListener(new ActionListener()
                {
                public void actionPerformed(ActionEvent ae)
                    {
                    PhaseVolCalcNodeStdOutErrView.this.closeView();
                    } // actionPerformed()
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

	public  JTextField m_statusField = null;

	public JButton m_closeButton = null;


    /**
     * @see org.knime.core.node.NodeView#modelChanged()
     */
    @Override
    protected void modelChanged() {}

    @Override
    protected void onClose() {
		flashingThread = null;

	}
    /**
     * @see org.knime.core.node.NodeView#onOpen()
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

				@Override
				public void run() {
					final PhaseVolCalcNodeModel model = (PhaseVolCalcNodeModel)getNodeModel();

					if (m_textArea != null) {

						// The content type is set before the text so that the text is read under
						// that type; the flag comes from the first element of the model's array.
						if (model.viewTextIsHTML[0]) {
							m_textArea.setContentType("text/html");
						}
						else {
							m_textArea.setContentType("text/plain");
						}

						// The full text is the before, main and after pieces joined in that order.
						m_textArea.setText(model.beforeViewText[0]+model.viewText[0]+model.afterViewText[0]);
						// Moving the caret to the end scrolls the pane to the newest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}

					if (m_statusField != null) {
						m_statusField.setText(model.m_status);
					}

					// Icon precedence runs from running, to canceled or error, to complete. For
					// example, a model flagged as both running and error shows the working icon.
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
			// invokeAndWait cannot be called from the event thread, so there the runnable runs
			// directly; from any other thread the caller waits until the update has been applied.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		}

		catch (InterruptedException ie) {
			ie.printStackTrace();
			// Restoring the interrupt flag lets the caller still see the interruption.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException ite) {
			// An exception thrown inside the runnable arrives here wrapped, and it is only
			// printed.
			ite.printStackTrace();
		}
	}
}
