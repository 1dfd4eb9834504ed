// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.port;

/** What a port carries at run time (a table, a connection, ...). */
public interface PortObject {

    /** @return the spec of this object */
    PortObjectSpec getSpec();

    /** @return a short text shown for the port */
    default String getSummary() {
        return getClass().getSimpleName();
    }
}
