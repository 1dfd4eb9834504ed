/*
 * Shows the GlideMerge model's text output in a read-only scrolling pane above a status row with
 * an icon, a status field and a Close button. updateModel reads the model's text arrays, status
 * string and running, canceled, error and complete flags and applies them on the Swing event
 * thread. onOpen calls updateModel so the view shows the current state when first opened;
 * modelChanged is empty here, so updateModel is the path by which the view picks up model changes.
 */
package com.draralin.knime.node.glidemerge;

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
 * View showing the output text and the status of the "GlideMerge" node.
 */
public class GlideMergeNodeStdOutErrView extends NodeView {


    private GlideMergeNodeModel m_model; 
    /**
     * Icons are loaded once per class from resources located relative to ResourceMgr.
     */
    static ImageIcon animatedIcon = new
    ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
    static ImageIcon errorIcon = new
    ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
    static ImageIcon completeIcon = new
    ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
    static ImageIcon emptyIcon = new
    ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
    JLabel iconLabel;


 /**
 * Creates a new view.
 *
 * @param nodeModel The model (class: {@link NodeModel})
 */
protected GlideMergeNodeStdOutErrView(final NodeModel nodeModel, String title) {
super(nodeModel);

// don't show the "no data" label
setShowNODATALabel(false);
// The cast fails for any other model type; a null model passes the cast but skips all component
// setup below.
m_model = (GlideMergeNodeModel)nodeModel;

// Without a model none of the components exist, which is why updateModel checks m_textArea and
// m_statusField for null.
if (nodeModel!=null){
     m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    m_scrollPane.setAutoscrolls(true);
    m_textArea = new JEditorPane();
    m_textArea.setContentType("text/plain");
    m_textArea.setText(" ");
    m_textArea.setEditable(false);
    m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
    m_scrollPane.setViewportView(m_textArea);
    // Preferred viewport of 500 by 500 pixels for the output text.
    m_scrollPane.setPreferredSize(new Dimension (500, 500));
    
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
  
    setComponent(m_panel);
} 
}

Thread flashingThread=null;
boolean stopFlashingThread=false;
boolean flashingOn=false;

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

/**
 * @see org.knime.core.node.NodeView#onClose()
 */
@Override
protected void onClose() {
 flashingThread=null;
}

/**
 * @see org.knime.core.node.NodeView#onOpen()
 */
@Override
protected void onOpen() {
if (m_model!=null){
 this.updateModel(m_model);
    // If the view is opend the first time, open method will be called 
    // and the first time modelChanged will not be called.
}
} 

 public void updateModel(final Object arg){
    try{                            
        Runnable r= new Runnable(){
            public void run(){
                // The model is fetched anew on each run, so the view always reflects the current
                // node model.
                GlideMergeNodeModel model = (GlideMergeNodeModel)getNodeModel();     
                if (m_textArea != null){                     
                    // The content type must be set before setText so the text is parsed as HTML or
                    // plain text as the model requests.
                    if (model.viewTextIsHTML[0]){
                        m_textArea.setContentType("text/html");    
                    }            
                    else {
                        m_textArea.setContentType("text/plain");    
                    }                
                    // Output is the concatenation of the first element of the before, main and
                    // after text arrays.
                    m_textArea.setText(model.beforeViewText[0]+model.viewText[0]+model.afterViewText[0]);
                    // Moving the caret to the end scrolls the pane to the latest output.
                    m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
                }
                
                if (m_statusField != null){
                    m_statusField.setText(model.m_status);
                }
                // Icon precedence is running, then canceled or error, then complete, then empty;
                // e.g. a model both running and in error shows the animated icon.
                if (model.m_isRunning){
                    iconLabel.setIcon(animatedIcon);
                }
                else {
                    if (model.m_isCanceled || model.m_isError){
                        iconLabel.setIcon(errorIcon);
                    }
                    else {
                        if (model.m_isComplete){
                            iconLabel.setIcon(completeIcon);   
                        }
                        else{
                            iconLabel.setIcon(emptyIcon);   
                        }
                    }
                }
            }
        };
        
        // Runs directly on the event thread, where invokeAndWait cannot be used; from any other
        // thread it blocks until the update is done.
        if (SwingUtilities.isEventDispatchThread()){
            r.run();
        }
        else{
            SwingUtilities.invokeAndWait(r);   
        }

    }
 catch(InterruptedException ie){
    ie.printStackTrace();
    // Restores the interrupt flag so the caller can still see the interruption.
    Thread.currentThread().interrupt();
 }
catch(InvocationTargetException ite){
 // An exception thrown inside the update is only printed; the caller continues.
 ite.printStackTrace();
}
    
}  

}
