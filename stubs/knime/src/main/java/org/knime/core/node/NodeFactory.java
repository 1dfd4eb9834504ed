// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;

/**
 * Makes the parts of a node: model, views and dialog. No description XML exists in the
 * stand-in, so a factory without {@link #createNodeDescription()} is named after its class.
 */
public abstract class NodeFactory<T extends NodeModel> {

    private NodeDescription m_description;
    private boolean m_descriptionRead;

    public abstract T createNodeModel();

    protected abstract int getNrNodeViews();

    public abstract NodeView<T> createNodeView(int viewIndex, T nodeModel);

    protected abstract boolean hasDialog();

    protected abstract NodeDialogPane createNodeDialogPane();

    /** @return the node's description, or null (the default) if it has none */
    protected NodeDescription createNodeDescription() {
        return null;
    }

    /** @return the node's description, or null if it has none */
    public final synchronized NodeDescription getNodeDescription() {
        if (!m_descriptionRead) {
            m_description = createNodeDescription();
            m_descriptionRead = true;
        }
        return m_description;
    }

    /** Called by the host once the factory is made (and its additional settings loaded). */
    public void init() {
        getNodeDescription();
    }

    /**
     * Loads settings that define the node (for nodes of a node set); the description is made
     * anew afterwards.
     */
    public void loadAdditionalFactorySettings(final ConfigRO config) throws InvalidSettingsException {
        synchronized (this) {
            m_descriptionRead = false;
            m_description = null;
        }
    }

    /** Saves the settings that define the node (for nodes of a node set). */
    public void saveAdditionalFactorySettings(final ConfigWO config) {
        // nothing of its own
    }

    /**
     * @return the name from the description, else the class name without "NodeFactory" or
     *         "Factory" at its end
     */
    public String getNodeName() {
        NodeDescription d = getNodeDescription();
        if (d != null && d.getNodeName() != null) {
            return d.getNodeName();
        }
        String name = getClass().getSimpleName();
        if (name.endsWith("NodeFactory") && name.length() > "NodeFactory".length()) {
            return name.substring(0, name.length() - "NodeFactory".length());
        }
        if (name.endsWith("Factory") && name.length() > "Factory".length()) {
            return name.substring(0, name.length() - "Factory".length());
        }
        return name;
    }
}
