// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** The spec of a column: name, type, properties, domain. Made by {@link DataColumnSpecCreator}. */
public final class DataColumnSpec {

    private final String m_name;

    private final DataType m_type;

    private final DataColumnProperties m_props;

    private final DataColumnDomain m_domain;

    DataColumnSpec(final String name, final DataType type, final DataColumnProperties props,
        final DataColumnDomain domain) {
        m_name = name;
        m_type = type;
        m_props = props;
        m_domain = domain;
    }

    /** @return the column name */
    public String getName() {
        return m_name;
    }

    /** @return the column type */
    public DataType getType() {
        return m_type;
    }

    /** @return the column properties */
    public DataColumnProperties getProperties() {
        return m_props;
    }

    /** @return the column domain */
    public DataColumnDomain getDomain() {
        return m_domain;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof DataColumnSpec)) {
            return false;
        }
        DataColumnSpec c = (DataColumnSpec)o;
        return m_name.equals(c.m_name) && m_type.equals(c.m_type) && m_props.equals(c.m_props)
            && m_domain.equals(c.m_domain);
    }

    @Override
    public int hashCode() {
        return m_name.hashCode() ^ m_type.hashCode();
    }

    @Override
    public String toString() {
        return m_name + " (" + m_type + ")";
    }
}
