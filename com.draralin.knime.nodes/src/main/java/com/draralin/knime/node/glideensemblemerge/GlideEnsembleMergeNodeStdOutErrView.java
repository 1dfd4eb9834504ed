/*
 * Shows a node model's captured output text in a read-only scrolling editor, above a status row
 * with an icon, a status field and a close button. updateModel reads the first element of the
 * model's three text arrays, its HTML flag, its status text and its state flags. It applies them
 * on the Swing event thread and waits until that work is done. The view refreshes when it opens
 * and whenever updateModel is called; modelChanged does nothing. The constructor builds the
 * widgets only when a model is given, which is why updateModel checks the text area and status
 * field for null.
 */
package com.draralin.knime.node.glideensemblemerge;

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
 * <code>NodeView</code> for the "GlideEnsembleMergeNode".
 */
public class GlideEnsembleMergeNodeStdOutErrView extends NodeView
{
		private GlideEnsembleMergeNodeModel m_model;
		
		/**
		 * The four icons are loaded once per class from resources located next to ResourceMgr and
		 * are shared by all views.
		 */
		static ImageIcon animatedIcon = new ImageIcon(ResourceMgr.class.getResource("icons/working.gif"));
		static ImageIcon errorIcon = new ImageIcon(ResourceMgr.class.getResource("icons/error.gif"));
		static ImageIcon completeIcon = new ImageIcon(ResourceMgr.class.getResource("icons/complete.gif"));
		static ImageIcon emptyIcon = new ImageIcon(ResourceMgr.class.getResource("icons/empty.gif"));
		JLabel iconLabel;

		/**
		 * Creates a new StdOutErr view.
		 *
		 * @param nodeModel The model (class: <code>GlideEnsembleMergeNodeModel</code>)
		 */
		protected GlideEnsembleMergeNodeStdOutErrView(final NodeModel nodeModel, final String title)
		{
				super(nodeModel);
				// Hides the framework's default no-data label so the output panel always shows.
				setShowNODATALabel(false);
				m_model = (GlideEnsembleMergeNodeModel)nodeModel;

				// With a null model no widgets are built, and the component fields stay null.
				if (nodeModel == null) return;

				m_scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
					m_scrollPane.setAutoscrolls(true);
				m_textArea = new JEditorPane();
					m_textArea.setContentType("text/plain");
					m_textArea.setText(" ");
					m_textArea.setEditable(false);
					m_textArea.setFont(new Font("COURIER", Font.PLAIN, 12));
				m_scrollPane.setViewportView(m_textArea);
				m_scrollPane.setPreferredSize(new Dimension(500, 500));

				m_panel = new JPanel();
				 	m_panel.setLayout(new BorderLayout());

					m_panel.add("Center", m_scrollPane);

				 m_statusPanel = new JPanel();
				 		m_statusPanel.setLayout(new FlowLayout());
				 m_statusLabel = new JLabel("Status:");
				 m_statusField = new JTextField();
				 		m_statusField.setColumns(10);
						// The icon starts out empty; updateModel swaps in the image that matches
						// the model's state.
						iconLabel = new JLabel(emptyIcon);

					m_statusPanel.add(iconLabel);
					m_statusPanel.add(m_statusLabel);
					m_statusPanel.add(m_statusField);

				m_closeButton = new JButton("Close");
				m_closeButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						closeView();
					}
				});
					m_statusPanel.add(m_closeButton);

				m_panel.add("South", m_statusPanel);

				setComponent(m_panel);
		}

		Thread flashingThread = null;
		boolean stopFlashingThread = false;
		boolean flashingOn = false;

		/**
		 * {@inheritDoc}
		 */
		protected void modelChanged()
		{
		}

		/**
		 * {@inheritDoc}
		 */
		protected void onClose()
		{
			// Only drops the thread reference; the widgets and model stay in place.
			flashingThread = null;
		}

		/**
		* {@inheritDoc}
		*/
		protected void onOpen()
		{
			if (m_model != null)
			{
				// Refreshes the view from the current model state as soon as it opens.
				updateModel(m_model);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void updateModel(Object arg)
		{
				try
				{
				Runnable r = new Runnable()
				{
					public void run()
					{
				  GlideEnsembleMergeNodeModel model = (GlideEnsembleMergeNodeModel)getNodeModel();

				  	if (m_textArea != null)
					{
					  	// The content type is set before the text, so HTML output is shown as
					  	// markup and other output as plain text.
					  	if(model.viewTextIsHTML[0])
					  	{
					  		m_textArea.setContentType("text/html");
					  	}
					  	else
					  	{
					  		m_textArea.setContentType("text/plain");
					  	}
				  		// The shown text joins the before, main and after parts, each taken from
				  		// index 0 of its model array.
				  		m_textArea.setText(model.beforeViewText[0] + model.viewText[0] +
												model.afterViewText[0]);
						// Moving the caret to the end scrolls the view to the newest output.
						m_textArea.setCaretPosition(m_textArea.getDocument().getLength());
					}

					if (m_statusField != null)
					{
						m_statusField.setText(model.m_status);
					}
					// The checks run in priority order: running, then canceled or error, then
					// complete, then empty. Example: with m_isRunning and m_isError both true, the
					// animated icon is shown.
					if (model.m_isRunning)
					{
						GlideEnsembleMergeNodeStdOutErrView.this.iconLabel.setIcon(GlideEnsembleMergeNodeStdOutErrView.animatedIcon);
					}
					else if (model.m_isCanceled || model.m_isError)
					{
						GlideEnsembleMergeNodeStdOutErrView.this.iconLabel.setIcon(GlideEnsembleMergeNodeStdOutErrView.errorIcon);
					}
					else if (model.m_isComplete)
					{
							GlideEnsembleMergeNodeStdOutErrView.this.iconLabel.setIcon(GlideEnsembleMergeNodeStdOutErrView.completeIcon);
					}
					else
					{
						GlideEnsembleMergeNodeStdOutErrView.this.iconLabel.setIcon(GlideEnsembleMergeNodeStdOutErrView.emptyIcon);
					}
				}
			};

				  // invokeAndWait cannot be called on the event thread itself, so here the work
				  // runs directly.
				  if (SwingUtilities.isEventDispatchThread())
				  {
				  	r.run();
				  }
				  else
				  {
				  		// Blocks the caller until the event thread has applied the update.
				  		SwingUtilities.invokeAndWait(r);
				  }
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					// Restores the interrupt flag so callers higher up can still see the
					// interrupt.
					Thread.currentThread().interrupt();
				}
				catch (InvocationTargetException ite) {
	        // An exception thrown inside the runnable arrives wrapped here and is only printed.
	        ite.printStackTrace();
				}
		}

		public JEditorPane m_textArea = null;
		public JScrollPane m_scrollPane = null;
		public JPanel m_panel = null;
		public JPanel m_statusPanel = null;

				public JLabel m_statusLabel = null;
				public JTextField m_statusField = null;
				public JButton m_closeButton = null;
}
