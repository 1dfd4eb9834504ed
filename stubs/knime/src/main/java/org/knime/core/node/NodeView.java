// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A view of a node model, shown in its own window. The model tells its views about changes
 * through {@link #updateModel(Object)}; the host opens a view with {@link #openView(String)}.
 */
public abstract class NodeView<T extends NodeModel> {

    private final T m_nodeModel;
    private Component m_component;
    private boolean m_showNoDataLabel = true;
    private JFrame m_frame;

    /** @param nodeModel the model this view shows */
    protected NodeView(final T nodeModel) {
        m_nodeModel = nodeModel;
        if (nodeModel != null) {
            nodeModel.m_views.add(this);
        }
    }

    /** @return the model this view shows */
    protected T getNodeModel() {
        return m_nodeModel;
    }

    /** Sets the component the view shows. */
    protected void setComponent(final Component comp) {
        m_component = comp;
        if (m_frame != null) {
            m_frame.getContentPane().removeAll();
            m_frame.getContentPane().add(comp, BorderLayout.CENTER);
            m_frame.revalidate();
            m_frame.repaint();
        }
    }

    /** @return the component the view shows, or null if none was set */
    public Component getComponent() {
        return m_component;
    }

    /** Sets whether a "no data" label stands in while no component is set. */
    protected void setShowNODATALabel(final boolean showIt) {
        m_showNoDataLabel = showIt;
    }

    /** Called when the model changed; the default calls {@link #modelChanged()}. */
    protected void updateModel(final Object arg) {
        callModelChanged();
    }

    /** Runs {@link #modelChanged()} on the event dispatch thread. */
    void callModelChanged() {
        if (SwingUtilities.isEventDispatchThread()) {
            modelChanged();
        } else {
            SwingUtilities.invokeLater(this::modelChanged);
        }
    }

    /** The model's content changed. */
    protected abstract void modelChanged();

    /** The view was opened. */
    protected abstract void onOpen();

    /** The view was closed. */
    protected abstract void onClose();

    /**
     * Opens the view in its own window (host side).
     * @param title the window's title
     * @return the window
     */
    public JFrame openView(final String title) {
        if (m_frame == null) {
            m_frame = new JFrame(title);
            m_frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            m_frame.getContentPane().setLayout(new BorderLayout());
            m_frame.getContentPane().add(m_component != null ? m_component
                : m_showNoDataLabel ? new JLabel("<No Data>", SwingConstants.CENTER) : new JPanel(),
                BorderLayout.CENTER);
            m_frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(final WindowEvent e) {
                    closed();
                }
            });
            onOpen();
            m_frame.pack();
            m_frame.setLocationByPlatform(true);
            m_frame.setVisible(true);
        }
        return m_frame;
    }

    /** Closes the view's window. */
    public final void closeView() {
        if (m_frame != null) {
            m_frame.dispose();
        }
    }

    private void closed() {
        m_frame = null;
        if (m_nodeModel != null) {
            m_nodeModel.m_views.remove(this);
        }
        onClose();
    }
}
