/*
 * Shows a KNIME view with the text that the molecular-descriptors model has gathered, plus a
 * status bar holding a status icon, a status field and a Close button. The constructor builds the
 * Swing parts only when a model is passed in. After that, onOpen and updateModel copy the model's
 * state into those parts. updateModel reads the first entry of the model's beforeViewText,
 * viewText, afterViewText and viewTextIsHTML arrays, along with its status string and its running,
 * canceled, error and complete flags. The copy always runs on the Swing event thread, and a caller
 * on another thread waits until it finishes.
 */
package com.draralin.knime.node.moldesc;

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
 * <code>NodeView</code> for the "MolecularDescriptors" Node.
 */
public class MolecularDescriptorsNodeStdOutErrView extends NodeView {

    /**
     * Holds the same model the base class was given, cast to the descriptors model so onOpen can
     * check that one is present.
     */
    private MolecularDescriptorsNodeModel m_model;

	/**
	 * Loaded once for all views of this class and looked up next to ResourceMgr. updateModel picks
	 * one of these four icons.
	 */
	static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
	static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
	static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
	static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

	/**
	 * Shows the icon for the model's current state. It starts with the empty icon until the first
	 * update.
	 */
	JLabel iconLabel;

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link MolecularDescriptorsNodeModel})
     */
    protected MolecularDescriptorsNodeStdOutErrView(NodeModel nodeModel, String title) {
        super(nodeModel);
        setShowNODATALabel(false);

        m_model = (MolecularDescriptorsNodeModel)nodeModel;

        // When no model is given, no components are built and setComponent is never called.
        if (nodeModel != null) {

            m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);

            // Set up the StdOutErr editor pane and the StdOutErr scroll pane
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            // Starts with a single space rather than an empty string. updateModel replaces this
            // text on the first refresh.
            m_textArea.setText(" ");
            m_textArea.setEditable(false);
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));

            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new Dimension(500, 500));

            // Add the scroll pane to the JPanel in charge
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
            // The Close button closes the view from inside, just as the window's own close control
            // does.
            m_closeButton.addActionListener(new ActionListener() {

    			@Override
    			public void actionPerformed(ActionEvent ae) {
    				closeView();
    			}});
            m_statusPanel.add(m_closeButton);
            m_panel.add("South", m_statusPanel);

            // Attach the panel to the NodeView's frame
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
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClose() {
        // Only this thread reference is cleared on close. The text and icon are rebuilt on the
        // next open through onOpen.
        flashingThread = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOpen() {
    	// Refreshes right away, so a newly opened view shows the model's current text and status
    	// without waiting for the model to change.
    	if (null != m_model) {
    		updateModel(m_model);
    	}
    }

    @Override
    public void updateModel(final Object arg) {
    	try {
		    Runnable r = new Runnable() {
		    public void run() { 
            MolecularDescriptorsNodeModel model = (MolecularDescriptorsNodeModel) getNodeModel();
            if (m_textArea != null) {
                // The content type is set before setText because JEditorPane swaps its editor kit
                // and document when the type changes. Text set first would be lost.
                if (model.viewTextIsHTML[0]) {
                	m_textArea.setContentType("text/html");
                }
                else {
                	m_textArea.setContentType("text/plain");
                }
            	// The shown text joins the three pieces in order. For example, a before part "A",
            	// a body "B" and an after part "C" display as "ABC".
            	m_textArea.setText(model.beforeViewText[0] 
            	                       + model.viewText[0] 
            	                       		+ model.afterViewText[0]);
            	// Moving the caret to the end of the document scrolls the pane to the newest
            	// output.
            	m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
            }

            if (m_statusField != null) {
            	m_statusField.setText(model.m_status);
            }

            // The checks run in priority order. A model that is both running and in error shows
            // the animated icon. Canceled or error comes before complete, and the empty icon
            // appears only when no flag is set.
            if (model.m_isRunning) {
            	iconLabel.setIcon(animatedIcon);
            } else if (model.m_isCanceled || model.m_isError) {
            	iconLabel.setIcon(errorIcon);
            } else if (model.m_isComplete) {
            	iconLabel.setIcon(completeIcon);
            } else {
            	iconLabel.setIcon(emptyIcon);
            }    		}
    	};
		// invokeAndWait throws an Error when called on the event thread itself, so on that thread
		// the update runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			// thread safe GUI update
			SwingUtilities.invokeAndWait(r);	
		}
    	} catch (InterruptedException ie) {
    		// Failures are printed, not rethrown, so the view may keep its previous content.
    		ie.printStackTrace();
    		// Catching InterruptedException clears the thread's interrupt flag. Setting it again
    		// lets code further up still see the interrupt.
    		Thread.currentThread().interrupt();
    	} catch (InvocationTargetException ite) { 
    		ite.printStackTrace();
    	}

    }
}
