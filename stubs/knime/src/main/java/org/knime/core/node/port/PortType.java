// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.port;

/** The type of a node port: the class of the objects it carries and whether it is optional. */
public class PortType {

    private final Class<? extends PortObject> m_objectClass;
    private final boolean m_optional;

    public PortType(final Class<? extends PortObject> objectClass) {
        this(objectClass, false);
    }

    public PortType(final Class<? extends PortObject> objectClass, final boolean optional) {
        m_objectClass = objectClass;
        m_optional = optional;
    }

    public Class<? extends PortObject> getPortObjectClass() {
        return m_objectClass;
    }

    public boolean isOptional() {
        return m_optional;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof PortType && ((PortType)o).m_objectClass == m_objectClass
            && ((PortType)o).m_optional == m_optional;
    }

    @Override
    public int hashCode() {
        return m_objectClass.hashCode() + (m_optional ? 1 : 0);
    }

    @Override
    public String toString() {
        return m_objectClass.getSimpleName() + (m_optional ? " (optional)" : "");
    }
}
