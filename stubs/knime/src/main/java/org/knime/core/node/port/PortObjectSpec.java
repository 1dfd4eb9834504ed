// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.port;

/** The spec of what a port carries (a table spec, a connection, ...). */
public interface PortObjectSpec {
}
