// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.workflow;

/** Identifies a node in a workflow, shown as {@code 0:index}. */
public final class NodeID {

    private final int m_index;

    /** @param index the node's index in its workflow */
    public NodeID(final int index) {
        m_index = index;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof NodeID && ((NodeID)o).m_index == m_index;
    }

    @Override
    public int hashCode() {
        return m_index;
    }

    @Override
    public String toString() {
        return "0:" + m_index;
    }
}
