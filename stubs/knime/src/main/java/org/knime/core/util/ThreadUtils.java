// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.util;

import org.knime.core.node.workflow.NodeContext;

/** Threads that carry the creating thread's node context. */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /** A thread that runs {@link #runWithContext()} with the node context of the thread that made it. */
    public abstract static class ThreadWithContext extends Thread {

        private final NodeContext m_context = NodeContext.getContext();

        protected ThreadWithContext() {
        }

        @Override
        public final void run() {
            if (m_context != null) {
                NodeContext.pushContext(m_context.getNodeContainer());
            }
            try {
                runWithContext();
            } finally {
                if (m_context != null) {
                    NodeContext.removeLastContext();
                }
            }
        }

        /** The thread's work. */
        protected abstract void runWithContext();
    }
}
