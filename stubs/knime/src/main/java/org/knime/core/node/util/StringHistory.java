// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.util;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers recently used strings (file names, hosts...) per id, newest first, in memory. */
public final class StringHistory {

    private static final int DEFAULT_MAX = 10;

    private static final Map<String, StringHistory> INSTANCES = new ConcurrentHashMap<>();

    private final LinkedList<String> m_entries = new LinkedList<>();
    private final int m_max;

    private StringHistory(final int max) {
        m_max = max;
    }

    /** @return the history of that id, holding at most 10 entries */
    public static StringHistory getInstance(final String id) {
        return getInstance(id, DEFAULT_MAX);
    }

    /** @return the history of that id; a new one holds at most {@code maxEntries} entries */
    public static StringHistory getInstance(final String id, final int maxEntries) {
        return INSTANCES.computeIfAbsent(id, k -> new StringHistory(maxEntries));
    }

    /** Puts the entry first (moving it there if it was in), dropping the oldest beyond the maximum. */
    public synchronized void add(final String entry) {
        m_entries.remove(entry);
        m_entries.addFirst(entry);
        while (m_entries.size() > m_max) {
            m_entries.removeLast();
        }
    }

    /** @return the entries, newest first */
    public synchronized String[] getHistory() {
        return m_entries.toArray(new String[0]);
    }
}
