// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

/** Progress and cancel state of a running node. */
public class ExecutionMonitor {

    private volatile boolean m_canceled;
    private volatile Double m_progress;
    private volatile String m_message;

    private final NodeProgressMonitor m_progressMonitor = new NodeProgressMonitor() {
        @Override
        public Double getProgress() {
            return m_progress;
        }

        @Override
        public String getMessage() {
            return m_message;
        }

        @Override
        public void reset() {
            m_progress = null;
            m_message = null;
        }
    };

    /** @throws CanceledExecutionException if the host canceled the execution */
    public void checkCanceled() throws CanceledExecutionException {
        if (m_canceled) {
            throw new CanceledExecutionException();
        }
    }

    /** Called by the host to cancel the execution. */
    public void cancel() {
        m_canceled = true;
    }

    public void setProgress(final double progress) {
        m_progress = progress;
    }

    public void setProgress(final double progress, final String message) {
        m_progress = progress;
        m_message = message;
    }

    public void setProgress(final String message) {
        m_message = message;
    }

    public void setMessage(final String message) {
        m_message = message;
    }

    /** @return the monitor holding progress and message */
    public NodeProgressMonitor getProgressMonitor() {
        return m_progressMonitor;
    }
}
