// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.workflow;

import java.io.File;

import org.knime.core.internal.ReferencedFile;

/** A node as the workflow holds it: its id, custom name and directory. */
public class NodeContainer {

    private final NodeID m_id;
    private final String m_customName;
    private final File m_dir;

    /**
     * @param id the node's id
     * @param customName the name the user gave the node, or null
     * @param dir the node's directory, or null
     */
    public NodeContainer(final NodeID id, final String customName, final File dir) {
        m_id = id;
        m_customName = customName;
        m_dir = dir;
    }

    public NodeID getID() {
        return m_id;
    }

    public String getCustomName() {
        return m_customName;
    }

    /** @return the node's directory, or null if it has none */
    public ReferencedFile getNodeContainerDirectory() {
        return m_dir == null ? null : new ReferencedFile(m_dir);
    }
}
