/*
 * Shows the node's log text and run status in a scrolling text pane above a status bar with an
 * icon, a status field and a close button. updateModel reads the model's text arrays and status
 * flags and applies them on the Swing event thread. It runs directly when already on that thread
 * and otherwise blocks in invokeAndWait. onOpen triggers a refresh; modelChanged does nothing, so
 * other refreshes depend on callers of updateModel.
 */
package com.draralin.knime.node.bayesmodelprediction;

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

public class BayesModelPredictionNodeLogView extends NodeView {
    
    private BayesModelPredictionNodeModel m_model;
    
    /**
     * The icons are loaded once per class from resources next to ResourceMgr and shared by all
     * views.
     */
    static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));

    static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    
    static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    
    static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));

    JLabel iconLabel;

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model
     * @param title The title of this view
     */
    protected BayesModelPredictionNodeLogView(final NodeModel nodeModel,
            final String title) {

        super(nodeModel);
        this.setShowNODATALabel(false);
        
        // The cast throws ClassCastException for any other model type, so this view works only
        // with the Bayes prediction model.
        m_model = (BayesModelPredictionNodeModel) nodeModel;

        // With a null model no components are built, the component fields stay null, and
        // setComponent is never called.
        if( nodeModel != null ) {
            m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            m_scrollPane.setAutoscrolls(true);
            m_textArea = new JEditorPane();
            m_textArea.setContentType("text/plain");
            m_textArea.setText(" ") ;
            m_textArea.setEditable(false) ;
            m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12)) ; 
            m_scrollPane.setViewportView(m_textArea);
            // Requests a 500 by 500 pixel text area; the scroll bars appear only when the text is
            // larger.
            m_scrollPane.setPreferredSize(new Dimension(500, 500));
            
            m_panel = new JPanel();
            m_panel.setLayout(new BorderLayout());
            // "Center" and "South" are BorderLayout constraints: the log fills the view and the
            // status bar sits below it.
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
            m_closeButton.addActionListener( new ActionListener() {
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
     * @see org.knime.core.node.NodeView#modelChanged()
     */
    @Override
    protected void modelChanged() {
    }
    
    protected void onClose() {
        flashingThread = null;
    }
    
    protected void onOpen() {
      if ( m_model != null ) {
          updateModel((Object) m_model);
      }
  }

    /**
     * Refreshes the log text, status field and status icon from the model
     * on the event dispatch thread.
     **/
    public void updateModel(final Object arg) {

        try {
            Runnable r = new Runnable() {
                public void run() {
                    // The model is fetched again on each run, so the text reflects its state at
                    // that moment.
                    BayesModelPredictionNodeModel model = (BayesModelPredictionNodeModel) getNodeModel();
                    if (m_textArea != null) {
                        // The content type is set before the text so the text is parsed as HTML or
                        // plain text as flagged by element 0.
                        if (model.viewTextIsHTML[0]) {
                            m_textArea.setContentType("text/html");
                        } else {
                            m_textArea.setContentType("text/plain");
                        }
                        m_textArea
                                .setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
                        // Moving the caret to the end scrolls the pane to the latest log lines.
                        m_textArea.setCaretPosition(m_textArea.getDocument()
                                .getLength());
                    }
                    if (m_statusField != null) {
                        m_statusField.setText(model.m_status);
                    }
                    // The icon follows a priority order: running, then canceled or error, then
                    // complete, then empty. A model flagged both running and error shows the
                    // animated icon.
                    if (model.m_isRunning) {
                        iconLabel.setIcon(animatedIcon);
                    } else if( model.m_isCanceled || model.m_isError ) {
                        iconLabel.setIcon(errorIcon);
                    } else if (model.m_isComplete) {
                        iconLabel.setIcon(completeIcon);
                    } else {
                        iconLabel.setIcon(emptyIcon);
                    }
                }
            };
            // invokeAndWait cannot be called from the event thread itself, so the update runs
            // inline there.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            // Exceptions thrown inside run arrive wrapped here and are only printed.
            ite.printStackTrace();
        }

    }
}
