// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.workflow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeModel;

/**
 * A workflow: a node container holding node containers. The stand-in host loads no saved
 * workflows, so {@link #ROOT} holds only what the host adds.
 */
public class WorkflowManager extends NodeContainer {

    /** The root of all workflows. */
    public static final WorkflowManager ROOT = new WorkflowManager(new NodeID(0), null, null);

    private final List<NodeContainer> m_nodes = new ArrayList<>();
    private final Map<NodeID, NodeModel> m_models = new LinkedHashMap<>();

    public WorkflowManager(final NodeID id, final String customName, final File dir) {
        super(id, customName, dir);
    }

    /** Adds a node container (host side), with the model it runs or null. */
    public synchronized void addNodeContainer(final NodeContainer nc, final NodeModel model) {
        m_nodes.add(nc);
        if (model != null) {
            m_models.put(nc.getID(), model);
        }
    }

    /** @return the containers directly in this workflow */
    public synchronized Collection<NodeContainer> getNodeContainers() {
        return Collections.unmodifiableList(new ArrayList<>(m_nodes));
    }

    /**
     * @param cls the model class to look for
     * @param recurse whether to look into nested workflows too
     * @return the models of that class by node id
     */
    public synchronized <T> Map<NodeID, T> findNodes(final Class<T> cls, final boolean recurse) {
        Map<NodeID, T> result = new LinkedHashMap<>();
        for (Map.Entry<NodeID, NodeModel> e : m_models.entrySet()) {
            if (cls.isInstance(e.getValue())) {
                result.put(e.getKey(), cls.cast(e.getValue()));
            }
        }
        if (recurse) {
            for (NodeContainer nc : m_nodes) {
                if (nc instanceof WorkflowManager) {
                    result.putAll(((WorkflowManager)nc).findNodes(cls, true));
                }
            }
        }
        return result;
    }

    /** @return the workflow's directory, or null if it has none */
    public ReferencedFile getWorkingDir() {
        return getNodeContainerDirectory();
    }

    /**
     * @throws IOException always: the stand-in host has no workflow format to save to
     */
    public void save(final File directory, final ExecutionContext exec, final boolean isSaveData)
        throws IOException {
        throw new IOException("The stand-in host cannot save workflows (to " + directory + ")");
    }
}
