/*
 * Shows a CanvasSearchNodeModel's text output and run state in a Swing view: a read-only editor
 * pane above a status bar with an icon, the status text and a close button. The constructor builds
 * the components only when a model is given. onOpen and any caller of updateModel copy the model's
 * fields into them on the event dispatch thread. The text pane switches between HTML and plain
 * text according to a model flag, and the icon reflects the running, canceled or error, complete
 * or idle state.
 */
package com.draralin.knime.node.canvassearch;

import com.draralin.knime.ResourceMgr;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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

// CHECKSTYLE:MethodName:OFF

/**
 * Displays the stdout and stderr from the program
 */

public class CanvasSearchNodeStdOutErrView extends NodeView {

  private CanvasSearchNodeModel m_model;

  /**
   * Loaded once per class from resources next to ResourceMgr and shared by every view instance.
   */
  static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
  static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
  static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
  static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
  JLabel iconLabel;

  /**
   * Creates a new view.
   * 
   * @param nodeModel The model (class: {@link CanvasSearchNodeModel})
   */
  protected CanvasSearchNodeStdOutErrView(final NodeModel nodeModel, final String title) {
    super(nodeModel);

    setShowNODATALabel(false);

    // Casting null yields null, so a null model leaves m_model null and onOpen then skips the
    // update.
    m_model = ((CanvasSearchNodeModel) nodeModel);


    // Without a model, no components are built, the fields below stay null and setComponent is
    // never called.
    if (nodeModel != null) {

      m_scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      m_scrollPane.setAutoscrolls(true);

      m_textArea = new JEditorPane();
      m_textArea.setContentType("text/plain");
      m_textArea.setText(" ");
      m_textArea.setEditable(false);
      m_textArea.setFont(new java.awt.Font("COURIER", java.awt.Font.PLAIN, 12));
      m_scrollPane.setViewportView(m_textArea);
      m_scrollPane.setPreferredSize(new java.awt.Dimension(500, 500));

      m_panel = new JPanel();
      m_panel.setLayout(new BorderLayout());
      m_panel.add("Center", m_scrollPane);

      m_statusPanel = new JPanel();
      m_statusPanel.setLayout(new FlowLayout());
      m_statusLabel = new JLabel("Status:");
      m_statusField = new JTextField();
      m_statusField.setColumns(10);
      // Starts with the empty icon until updateModel picks one from the model state.
      iconLabel = new JLabel(emptyIcon);
      m_statusPanel.add(iconLabel);
      m_statusPanel.add(m_statusLabel);
      m_statusPanel.add(m_statusField);
      m_closeButton = new JButton("Close");
      m_closeButton.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent ae) {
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

  /**
   * These initialisers run right after super(nodeModel) and before the constructor body, so the
   * null assignments never overwrite the components built there.
   */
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
    // clear reference to the flashing thread
    flashingThread = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onOpen() {
    // Refreshes the view on open so it shows the model's current text and status.
    if (m_model != null) {
      updateModel(m_model);
    }

  }

  @SuppressWarnings("deprecation")
  public void updateModel(final Object arg) {
    try {
      Runnable r = new Runnable() {
        public void run() {

          // Reads the model through getNodeModel on each run rather than through the cached
          // m_model field.
          CanvasSearchNodeModel model = (CanvasSearchNodeModel) getNodeModel();

          if (m_textArea != null) {

            // The content type must be set before setText so the combined text is parsed with the
            // matching editor kit; only element 0 of each model array is read.
            if (model.viewTextIsHTML[0]) {
              m_textArea.setContentType("text/html");
            } else {
              m_textArea.setContentType("text/plain");
            }


            // The three parts are joined as is; for example, "a", "b" and "c" show "abc". The
            // caret then moves to the end so the scroll pane follows the latest output.
            m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
            m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
          }

          if (m_statusField != null) {
            m_statusField.setText(model.m_status);
          }

          // Running takes precedence: a running model also flagged as an error still shows the
          // animated icon. When it is not running, canceled or error wins over complete, and with
          // no flag set the empty icon is shown.
          if (model.m_isRunning) {
            // it's working!
            iconLabel.setIcon(animatedIcon);
          } else {
            if (model.m_isCanceled || model.m_isError) {
              iconLabel.setIcon(errorIcon);
            } else if (model.m_isComplete) {
              iconLabel.setIcon(completeIcon);
            } else {
              iconLabel.setIcon(emptyIcon);
            }
          }

        }
      };

      // Swing components must be changed on the event dispatch thread, and invokeAndWait throws if
      // called from that thread, so the update runs directly there. From other threads, the call
      // blocks until the update finishes.
      if (SwingUtilities.isEventDispatchThread()) {
        r.run();
      } else {
        SwingUtilities.invokeAndWait(r);
      }
    } catch (InterruptedException ie) {
      ie.printStackTrace();
      // Catching InterruptedException clears the thread's interrupt flag, so it is set again for
      // callers higher up the stack.
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException ite) {
      // Exceptions thrown inside the Runnable arrive here wrapped and are only printed, so
      // updateModel never passes them on to its caller.
      ite.printStackTrace();
    }

  }


}
