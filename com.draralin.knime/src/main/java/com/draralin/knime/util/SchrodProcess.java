package com.draralin.knime.util;

import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;

/**
 * Wraps a running process to log its output and to kill it on cancelation.
 */
public class SchrodProcess {

	private Process			m_process = null;
	private ExecutionContext	m_exec = null;
	private NodeLogger			m_logger = null;
	
	/**
	 * Read when logOutput schedules, so a change affects only later calls.
	 */
	public static int LOGGING_DELAY = 100; // 100ms delay for polling the logging source for data
	
	public SchrodProcess(Process process, ExecutionContext exec) {
		init(process, exec, NodeLogger.getLogger(this.getClass()));
	}

	public SchrodProcess(Process process, ExecutionContext exec, NodeLogger logger) {
		init(process, exec, logger);
	}

	private void init(Process process, ExecutionContext exec, NodeLogger logger) {
		m_process = process;
		m_exec = exec;
		m_logger = logger;
	}
	
	/**
	 * Poll the process output and error streams and log them until the process ends
	 * (or, with checkCancel, until execution is canceled).
	 */
	public void logOutput(final boolean checkCancel) {
		// Both streams are read so that the process cannot stall on a full output pipe.
		final NonBlockingBufferedReader inpStream = new NonBlockingBufferedReader(new InputStreamReader(m_process.getInputStream()));
		final NonBlockingBufferedReader errStream = new NonBlockingBufferedReader(new InputStreamReader(m_process.getErrorStream()));

		// Each call gets its own thread. logOutput returns at once while logging continues in the
		// background.
		final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

		Runnable logFromProcess = new Runnable() {
			
			@Override
			public void run() {
				boolean stop = false;
				// Logs one line per stream per run. With the 100 ms delay that is at most about
				// ten lines a second per stream while the process runs; the rest is drained at
				// stop.
				SchrodLogUtils.logOneLineFromReader(inpStream, "STDOUT: ", m_logger, NodeLogger.LEVEL.INFO);
				SchrodLogUtils.logOneLineFromReader(errStream, "STDERR: ", m_logger, NodeLogger.LEVEL.WARN);
				if (checkCancel) {
					try {
						// Without an execution context, a cancel check stops logging after the
						// first run.
						if (m_exec != null) {
							m_exec.checkCanceled();
						} else {
							stop = true;
						}
					} catch (CanceledExecutionException cee) {
						stop = true;
					}
				}
				if (!m_process.isAlive()) {
					stop = true;
				}
				// Remaining lines are drained before the streams close. Calling shutdown inside
				// the task stops further runs.
				if (stop) {
					SchrodLogUtils.logAvailableLinesFromReader(inpStream, "STDOUT: ", m_logger, NodeLogger.LEVEL.INFO);
					SchrodLogUtils.logAvailableLinesFromReader(errStream, "STDERR: ", m_logger, NodeLogger.LEVEL.WARN);
					try {
						inpStream.close();
						errStream.close();
					} catch (Exception e) {
						// ignore
					}
					executor.shutdown();
				}
			}
		};
		// The fixed delay counts from the end of each run, so a slow run pushes the next one back.
		executor.scheduleWithFixedDelay(logFromProcess, 0, LOGGING_DELAY, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Destroy the process once execution is canceled; checked every second.
	 */
	public void killOnCancel() {
		// Polls once a second, so destroy can lag cancellation by about a second. Polling ends
		// when cancellation is seen, the process has ended, or there is no execution context.
		final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		Runnable killProcess = new Runnable() {
		
			@Override
			public void run() {
				try {
					if (m_exec != null) {
						m_exec.checkCanceled();
						if ((m_process == null) || !m_process.isAlive()) {
							executor.shutdown();
						}
					} else {
						executor.shutdown();
					}
				} catch (CanceledExecutionException cee) {
					// A process that has already ended is not destroyed.
					if ((m_process != null) && (m_process.isAlive())) {
						m_process.destroy();
					} 
					executor.shutdown();
				}
			}
		};
		executor.scheduleWithFixedDelay(killProcess, 0, 1, TimeUnit.SECONDS);
	}
}
