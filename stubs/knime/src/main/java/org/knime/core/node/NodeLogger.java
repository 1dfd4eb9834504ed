// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logger that prints to stderr with level and name. DEBUG lines are printed only when the
 * system property {@code knime.logger.debug} is {@code true}.
 */
public final class NodeLogger {

    /** Log levels. */
    public enum LEVEL {
        ALL, DEBUG, INFO, WARN, ERROR, FATAL, OFF
    }

    private static final Map<String, NodeLogger> LOGGERS = new ConcurrentHashMap<>();

    private final String m_name;

    private NodeLogger(final String name) {
        m_name = name;
    }

    public static NodeLogger getLogger(final Class<?> c) {
        return getLogger(c.getName());
    }

    public static NodeLogger getLogger(final String s) {
        return LOGGERS.computeIfAbsent(s, NodeLogger::new);
    }

    private static boolean debugEnabled() {
        return Boolean.getBoolean("knime.logger.debug");
    }

    private void print(final LEVEL level, final Object o, final Throwable t) {
        if (level == LEVEL.DEBUG && !debugEnabled()) {
            return;
        }
        // Each line goes straight to System.err under a lock on that stream, whereas KNIME's own
        // NodeLogger hands messages to log4j, whose configured appenders decide where they go.
        PrintStream err = System.err;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
        synchronized (err) {
            err.println(time + " " + String.format("%-5s", level) + " " + m_name + " : " + o);
            if (t != null) {
                t.printStackTrace(err);
            }
        }
    }

    public void debug(final Object o) { print(LEVEL.DEBUG, o, null); }
    public void debug(final Object o, final Throwable t) { print(LEVEL.DEBUG, o, t); }
    public void info(final Object o) { print(LEVEL.INFO, o, null); }
    public void info(final Object o, final Throwable t) { print(LEVEL.INFO, o, t); }
    public void warn(final Object o) { print(LEVEL.WARN, o, null); }
    public void warn(final Object o, final Throwable t) { print(LEVEL.WARN, o, t); }
    public void error(final Object o) { print(LEVEL.ERROR, o, null); }
    public void error(final Object o, final Throwable t) { print(LEVEL.ERROR, o, t); }
    public void fatal(final Object o) { print(LEVEL.FATAL, o, null); }
    public void fatal(final Object o, final Throwable t) { print(LEVEL.FATAL, o, t); }

    public void debugWithFormat(final String format, final Object... args) { if (debugEnabled()) { debug(String.format(format, args)); } }
    public void infoWithFormat(final String format, final Object... args) { info(String.format(format, args)); }
    public void warnWithFormat(final String format, final Object... args) { warn(String.format(format, args)); }
    public void errorWithFormat(final String format, final Object... args) { error(String.format(format, args)); }

    public boolean isDebugEnabled() { return debugEnabled(); }
}
