/*
 * Shows a GlideSort node's text output and run state in a Swing panel. The panel holds a
 * scrollable, read-only editor pane above a status row with an icon, a status field and a Close
 * button. updateModel reads shared state from GlideSortNodeModel: the HTML flag, the before, main
 * and after text pieces, the status string, and the running, canceled, error and complete flags.
 * It copies that state into the components on the AWT event thread. onOpen calls it so the view is
 * current as soon as it opens.
 */
package com.draralin.knime.node.glidesort;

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

public class GlideSortNodeStdOutErrView extends NodeView {

  private GlideSortNodeModel m_model;
  /**
   * The icons are static, so they are loaded once from resources beside ResourceMgr and shared by
   * every instance of this view.
   */
  static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
  static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
  static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
  static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
  JLabel iconLabel;

  /**
   * Creates a new view.
   *
   * @param nodeModel The model (class: {@link GlideSortNodeModel})
   */
  protected GlideSortNodeStdOutErrView(final NodeModel nodeModel, final String title) {
    super(nodeModel);

    setShowNODATALabel(false); // prevent super class from placing a grey board

    // set the model.....
    m_model = (GlideSortNodeModel) nodeModel;

    // Components are only built when a model is given; otherwise every component field stays null.
    if (nodeModel != null) {
      m_scrollPane =
          new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      m_scrollPane.setAutoscrolls(true);
      m_textArea = new JEditorPane(); // NOT "JTextArea();";
                                      // JTextArea isn't HTML capable
      m_textArea.setContentType("text/plain"); // " " rather than ""
      m_textArea.setText(" ");
      m_textArea.setEditable(false);
      m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
      m_scrollPane.setViewportView(m_textArea);
      m_scrollPane.setPreferredSize(new Dimension(500, 500)); // width, height
      m_panel = new JPanel();
      m_panel.setLayout(new BorderLayout());
      m_panel.add("Center", m_scrollPane);
      m_statusPanel = new JPanel();
      m_statusPanel.setLayout(new FlowLayout());
      m_statusLabel = new JLabel("Status:");
      m_statusField = new JTextField();
      m_statusField.setColumns(10);
      // Combine the label and text field in the panel
      iconLabel = new JLabel(emptyIcon);
      m_statusPanel.add(iconLabel);
      m_statusPanel.add(m_statusLabel);
      m_statusPanel.add(m_statusField);

      m_closeButton = new JButton("Close");
      m_closeButton.addActionListener(new ActionListener() {
        @Override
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
    flashingThread = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onOpen() {

    if (m_model != null) {
      // perform update of model immediately on opening of view
      updateModel(m_model);
    }

  }


  /**
   * The argument is never read; the model always comes from getNodeModel(). On the event thread
   * the update runs directly. From any other thread, invokeAndWait blocks the caller until the
   * Swing update has finished.
   */
  public void updateModel(final Object arg) {
    // the whole thing has to run on the AWT thread
    try {

      Runnable r = new Runnable() {

        @Override
        public void run() {
          final GlideSortNodeModel model = (GlideSortNodeModel) getNodeModel();
          if (m_textArea != null) {
            // The content type is set before setText so that the joined text is parsed as HTML or
            // plain text according to the model's flag at index 0.
            if (model.viewTextIsHTML[0]) {
              m_textArea.setContentType("text/html");
            } else {
              m_textArea.setContentType("text/plain");
            }

            m_textArea.setText(model.beforeViewText[0] + model.viewText[0] + model.afterViewText[0]);
            // Putting the caret at the end of the document scrolls the pane to the newest output.
            m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
          }
          // display the status
          if (m_statusField != null) {
            m_statusField.setText(model.m_status);
          }

          // The branch order sets precedence. A running model shows the animated icon even if an
          // error flag is also set. Canceled or error wins over complete, and with no flag set the
          // empty icon is shown.
          if (model.m_isRunning) {
            iconLabel.setIcon(animatedIcon);
          } else if (model.m_isCanceled || model.m_isError) {
            iconLabel.setIcon(errorIcon);
          } else if (model.m_isComplete) {
            iconLabel.setIcon(completeIcon);
          } else {
            iconLabel.setIcon(emptyIcon);

          }
        }
      };
      if (SwingUtilities.isEventDispatchThread()) {
        r.run();
      } else {
        SwingUtilities.invokeAndWait(r);
      }
    } catch (InterruptedException ie) {
      ie.printStackTrace();
      // Catching InterruptedException clears the thread's interrupt flag, so it is set again here
      // for code further up the call stack to see.
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException ite) {
      ite.printStackTrace();
    }

  }

}
