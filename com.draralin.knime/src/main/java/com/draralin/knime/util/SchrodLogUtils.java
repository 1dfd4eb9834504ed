package com.draralin.knime.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeLogger.LEVEL;
import org.knime.core.node.workflow.FlowVariable;

/**
 * Maps level names to KNIME log levels and forwards external process output lines to a NodeLogger.
 */
public class SchrodLogUtils {	
	// STDOUT and STDERR line prefixes
	public static final String STDOUT_PREFIX = "STDOUT: ";
	public static final String STDERR_PREFIX = "STDERR: ";

	// Log levels
	public static final String LEVEL_DEBUG = "DEBUG";
	public static final String LEVEL_INFO = "INFO";
	public static final String LEVEL_WARN = "WARN";
	public static final String LEVEL_ERROR = "ERROR";
	public static final String LEVEL_FATAL = "FATAL";
	
	
	// Fill the map below with appropriate mapping between string and the actual log levels
	public static final Map<String, LEVEL> STRING_TO_LEVEL = new HashMap<String, LEVEL>();
	
	static {
		// Keys are the exact, case-sensitive strings that flow variable names and level arguments
		// must match.
		STRING_TO_LEVEL.put(LEVEL_DEBUG, LEVEL.DEBUG);
		STRING_TO_LEVEL.put(LEVEL_INFO, LEVEL.INFO);
		STRING_TO_LEVEL.put(LEVEL_WARN, LEVEL.WARN);
		STRING_TO_LEVEL.put(LEVEL_ERROR, LEVEL.ERROR);
		STRING_TO_LEVEL.put(LEVEL_FATAL, LEVEL.FATAL);
	}
	
	/**
	 * Print the line in the console with the specified log level.
	 * 
	 * @param logger NodeLogger object.
	 * @param level Log/message level
	 * @param linePrefix Line prefix that would go before the line.
	 * @param line Line from the stream (STDOUT/STDERR)
	 */
	public static void logLineInConsole(NodeLogger logger, LEVEL level, String linePrefix, String line) {
		// Add line prefix
		String logLine = linePrefix + line;
		// ALL and OFF fall to the default case, so nothing is logged for them.
		switch (level) {
		case DEBUG:
			logger.debug(logLine);
			break;
		case INFO:
			logger.info(logLine);
			break;
		case WARN:
			logger.warn(logLine);
			break;
		case ERROR:
			logger.error(logLine);
			break;
		case FATAL:
			logger.fatal(logLine);
			break;		
		default:
			break;
		}
	}
	
	/**
	 * Print the line in the console with the specified log level.
	 * 
	 * @param logger NodeLogger object.
	 * @param level Log/message level
	 * @param linePrefix Line prefix that would go before the line.
	 * @param line Line from the stream (STDOUT/STDERR)
	 */
	public static void logLineInConsole(NodeLogger logger, String level, String linePrefix, String line) {
		// An unknown or differently cased name, e.g. "warn", maps to ALL and is therefore not
		// logged.
		LEVEL nodeLoggerLevel = STRING_TO_LEVEL.getOrDefault(level, LEVEL.ALL);
		logLineInConsole(logger, nodeLoggerLevel, linePrefix, line);
	}
	
	/**
	 * Looks for a custom message in the flow variable provided by the user.
	 * 
	 * @param logger NodeLogger object
	 * @param flowVariableMap Flow variable provided by the user fetched from the flow variable input port
	 * @return Log/message level
	 */
	public static String logCustomMessageFromFlowVariable(NodeLogger logger, Map<String, FlowVariable> flowVariableMap) {
		String logLevelFound = "";
		// HashMap order decides which level wins when several level variables are set. No severity
		// priority applies.
		for (String levelStr: STRING_TO_LEVEL.keySet()) {
			if (flowVariableMap.containsKey(levelStr)) {
				String logMessage = flowVariableMap.get(levelStr).getStringValue();
				if (logMessage != null && ! logMessage.isEmpty()) {					
					logLineInConsole(logger, levelStr, "", logMessage);
					logLevelFound = levelStr;
					break; // We are looking at the first log message and print that only
				}
			}
		}
		// Returns "" when no level variable holds a non-empty message.
		return logLevelFound;
	}
	
	/**
	 * Logs one line from a {@link NonBlockingBufferedReader} object.
	 * 
	 * @param reader Reader to read the output from
	 * @param linePrefix Prefix that goes before the output line
	 * @param logger  NodeLogger object
	 * @param level Log/message level
	 */
	public static void logOneLineFromReader(NonBlockingBufferedReader reader, String linePrefix
			, NodeLogger logger, LEVEL level) {
		try {
			// Logs at most one line. A null line logs nothing.
			String line = reader.readLine();
			if (line != null) {
				logLineInConsole(logger, level, linePrefix, line);
			}
		} catch (IOException e) {
			// Exception might be thrown at the end of the stream, skip.
		}
	}
	
	/**
	 * Logs all available lines from a {@link NonBlockingBufferedReader} object.
	 * 
	 * @param reader Reader to read the output from
	 * @param linePrefix Prefix that goes before the output line
	 * @param logger  NodeLogger object
	 * @param level Log/message level
	 */
	public static void logAvailableLinesFromReader(NonBlockingBufferedReader reader, String linePrefix
			, NodeLogger logger, LEVEL level) {
		try {
			String line = reader.readLine();
			// Write remaining contents to the console
			while (line != null) {
				logLineInConsole(logger, level, linePrefix, line);
				line = reader.readLine();
			}
		} catch (IOException e) {
			// Exception might be thrown at the end of the stream, skip.
		}
	}
}
