/*
 * Stops remote jobs by sending "JOB_KILL <id>" through PythonService and treating a reply that
 * starts with "FAILURE" as failure. An instance wraps one id, and the list form kills each id
 * without reporting results.
 */
package com.draralin.knime.util;

import java.util.List;

import org.knime.core.node.NodeLogger;

public class SJob {

    private String m_jobId = null;
    private static NodeLogger LOGGER = NodeLogger.getLogger(SJob.class);

    public SJob(String jobId) {
        m_jobId = jobId;
    }

    public boolean kill() {
        // A null or empty id is logged as a warning here, and the static kill then returns false
        // without sending a request.
        if ((m_jobId == null) || (m_jobId.isEmpty()))
            LOGGER.warn("Null or empty jobid.");
        return SJob.kill(m_jobId);
    }

    public static boolean kill(String jobId) {
        if ((jobId == null) || (jobId.isEmpty())) {
            LOGGER.debug("Null or empty jobid.");
            return false;
        }
        String killRequest = String.format("%s %s", "JOB_KILL", jobId);
        String response = PythonService.sendRequest(killRequest);
        if (response.startsWith("FAILURE")) {
            LOGGER.warn(response);
            return false;
        }
        LOGGER.info(response);
        return true;
    }

    public static void kill(List<String> jobIds) {
        if (jobIds == null)
            return;
        jobIds.forEach(jobid -> SJob.kill(jobid));
    }
}
