// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** Builds {@link DataColumnSpec}s. */
public final class DataColumnSpecCreator {

    private String m_name;

    private DataType m_type;

    private DataColumnProperties m_props = new DataColumnProperties();

    private DataColumnDomain m_domain = new DataColumnDomain();

    public DataColumnSpecCreator(final String name, final DataType type) {
        setName(name);
        setType(type);
    }

    /** Starts from the given spec. */
    public DataColumnSpecCreator(final DataColumnSpec spec) {
        m_name = spec.getName();
        m_type = spec.getType();
        m_props = spec.getProperties();
        m_domain = spec.getDomain();
    }

    public void setName(final String name) {
        if (name == null) {
            throw new NullPointerException("Column name must not be null.");
        }
        m_name = name;
    }

    public void setType(final DataType type) {
        if (type == null) {
            throw new NullPointerException("Column type must not be null.");
        }
        m_type = type;
    }

    public void setProperties(final DataColumnProperties props) {
        if (props == null) {
            throw new NullPointerException("Column properties must not be null.");
        }
        m_props = props;
    }

    public void setDomain(final DataColumnDomain domain) {
        m_domain = domain == null ? new DataColumnDomain() : domain;
    }

    /** @return a new spec with the current settings */
    public DataColumnSpec createSpec() {
        return new DataColumnSpec(m_name, m_type, m_props, m_domain);
    }
}
