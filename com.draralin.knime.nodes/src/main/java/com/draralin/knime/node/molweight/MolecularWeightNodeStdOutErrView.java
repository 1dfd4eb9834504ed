/*
 * Builds a node view that shows the model's output text in a read-only editor pane, above a status
 * row with an icon, a status text field and a close button. The constructor lays out these
 * components only when it is given a model. onOpen and updateModel then copy the model's text,
 * status string and run flags into them. updateModel does its Swing work on the event dispatch
 * thread, running at once when already there and otherwise blocking until the update is done.
 */
package com.draralin.knime.node.molweight;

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

public class MolecularWeightNodeStdOutErrView extends NodeView {
    
    private MolecularWeightNodeModel m_model;

    /**
     * The four icons are static, so they are loaded once per class from resources located relative
     * to ResourceMgr and shared by every view instance.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource(
    "icons/working.gif"));
    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource(
    "icons/error.gif"));
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource(
    "icons/complete.gif"));
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource(
    "icons/empty.gif"));

    JLabel iconLabel;

    /**
     * Creates a new view.
     * 
     * @param nodeModel
     *            The model (class: <code>MolecularWeightNodeModel</code>)
     */
    protected MolecularWeightNodeStdOutErrView(final NodeModel nodeModel,
            final String title) {
        super(nodeModel);
        setShowNODATALabel(false);

        // A null model passes this cast but skips the block below, leaving every component null;
        // that is why onOpen updates only when m_model is not null.
        m_model = (MolecularWeightNodeModel)nodeModel;

        if (nodeModel != null) {
            m_scrollPane = new JScrollPane(
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ");
            m_textArea.setEditable(false); 
            m_textArea.setFont(new java.awt.Font("COURIER", 0, 12));
            m_scrollPane.setViewportView(m_textArea);
            m_scrollPane.setPreferredSize(new java.awt.Dimension(500, 500));
            
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            m_panel.add(BorderLayout.CENTER, m_scrollPane);
            
            m_statusPanel = new JPanel();
            m_statusPanel.setLayout(new FlowLayout());
            m_statusLabel = new JLabel("Status:");
            m_statusField = new JTextField();
            m_statusField.setColumns(10);
            
            // Create the icon that is animated while in the "Executing" state.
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
            m_panel.add(BorderLayout.SOUTH, m_statusPanel);
            setComponent(m_panel);
        }
    }
    
    /**
     * The thread used to flash the GIF icon.
     */
    Thread flashingThread = null;

    /**
     * True if the flashing thread is to be stopped.
     */
    boolean stopFlashingThread = false;

    /**
     * State of the icon label (whether it has the icon or not).
     */
    boolean flashingOn = false;

    
    /**
     * A text area
     */
    public JEditorPane m_textArea = null;
    
    /**
     * A scroll pane
     */
    public JScrollPane m_scrollPane = null;
    
    
    /**
     * The main panel of the view.
     */
    public JPanel m_panel = null;

    /**
     * A panel for labels, text fields, etc for status reporting.
     */
    public JPanel m_statusPanel = null;

    /**
     * Status label.
     */
    public JLabel m_statusLabel = null;
   
    /**
     * Status field.
     */
    public JTextField m_statusField = null;

    /**
     * Close button
     */
    public JButton m_closeButton = null;
    

    
    /** {@inheritDoc} */
    protected void modelChanged() {
    }
    
    /** {@inheritDoc} */
    // Always called when the user closes the view.
    protected void onClose() {
        // Stop the flashing thread.
        flashingThread = null;
    }
    
    /** {@inheritDoc} */
    protected void onOpen() {
        if (m_model != null)
            updateModel(m_model);
    }
    
    /**
     * The argument is never read; the runnable fetches the model again through getNodeModel.
     */
    public void updateModel(Object arg) {
        
        try {
          Runnable r;
          r = new Runnable() {
              public void run() {
                  
                  final MolecularWeightNodeModel model = (MolecularWeightNodeModel) getNodeModel();
                  
                  if (m_textArea != null) {
                      // Only index 0 of each model array is used. The content type is set before
                      // setText so that the new text is parsed as HTML or as plain text.
                      if (model.viewTextIsHTML[0]) {
                          m_textArea.setContentType("text/html");
                      } else {
                          m_textArea.setContentType("text/plain");
                      }
                      m_textArea.setText(model.beforeViewText[0]
                              + model.viewText[0] + model.afterViewText[0]);
                      // Moving the caret to the document length scrolls the pane to the end of the
                      // text, so the newest output is visible.
                      m_textArea.setCaretPosition(m_textArea.getDocument()
                              .getLength());
                  }
                  
                  if (m_statusField != null) {
                      m_statusField.setText(model.m_status);
                  }
                  
                  // Update the icon
                  if (model.m_isRunning) {
                      // The flags are checked in a fixed order. For example, a model with both
                      // m_isRunning and m_isError set shows the animated icon, because running is
                      // tested first.
                      iconLabel.setIcon(animatedIcon);
                  } else if (model.m_isCanceled || model.m_isError) {
                      iconLabel.setIcon(errorIcon);
                  } else {
                      if (model.m_isComplete) {
                          iconLabel.setIcon(completeIcon);
                      } else {
                          iconLabel.setIcon(emptyIcon);
                      }
                  }
              }
          };
          // Calling invokeAndWait from the event dispatch thread throws an Error, so the runnable
          // is run directly in that case. From any other thread the caller waits until the update
          // finishes.
          if(SwingUtilities.isEventDispatchThread()) {
            r.run();
          } else {
            SwingUtilities.invokeAndWait(r);
          }
        } catch (InterruptedException ie) {
          ie.printStackTrace();
          // Setting the interrupt flag again lets code further up the calling thread still see the
          // interruption after it has been caught here.
          Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
          // An exception thrown inside the runnable is only printed and is not rethrown, so the
          // caller carries on as if the update had succeeded.
          ite.printStackTrace();
        } 
        
    }
    
}
