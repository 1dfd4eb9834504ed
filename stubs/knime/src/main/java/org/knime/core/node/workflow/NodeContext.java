// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.workflow;

import java.util.ArrayDeque;
import java.util.Deque;

/** The node the current thread works for; the host pushes it around a node's calls. */
public final class NodeContext {

    private static final ThreadLocal<Deque<NodeContext>> CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);

    private final NodeContainer m_nodeContainer;

    private NodeContext(final NodeContainer nc) {
        m_nodeContainer = nc;
    }

    /** @return the current thread's context, or null */
    public static NodeContext getContext() {
        return CONTEXTS.get().peek();
    }

    /** Makes the node the current thread's context (host side). */
    public static void pushContext(final NodeContainer nc) {
        CONTEXTS.get().push(new NodeContext(nc));
    }

    /** Ends the context pushed last (host side). */
    public static void removeLastContext() {
        CONTEXTS.get().poll();
    }

    public NodeContainer getNodeContainer() {
        return m_nodeContainer;
    }
}
