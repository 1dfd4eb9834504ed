// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** String key/value properties attached to a column. */
public final class DataColumnProperties {

    private final Map<String, String> m_props;

    public DataColumnProperties() {
        m_props = Collections.emptyMap();
    }

    public DataColumnProperties(final Map<String, String> props) {
        m_props = Collections.unmodifiableMap(new LinkedHashMap<>(props));
    }

    /** @return the value for the key or null */
    public String getProperty(final String key) {
        return m_props.get(key);
    }

    /** @return the value for the key or the default */
    public String getProperty(final String key, final String defaultValue) {
        return m_props.getOrDefault(key, defaultValue);
    }

    /** @return new properties: these, with the given ones added or replacing */
    public DataColumnProperties cloneAndOverwrite(final Map<String, String> newProps) {
        Map<String, String> m = new LinkedHashMap<>(m_props);
        m.putAll(newProps);
        return new DataColumnProperties(m);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DataColumnProperties && ((DataColumnProperties)o).m_props.equals(m_props);
    }

    @Override
    public int hashCode() {
        return m_props.hashCode();
    }

    @Override
    public String toString() {
        return m_props.toString();
    }
}
