/*
 * Holds the connection information as the port's spec; the object is kept by reference, so later
 * changes through its setters show through getConnectionInformation.
 */
package com.draralin.knime.port.connection;

import org.knime.core.node.port.PortObjectSpec;

/**
 * Spec of a LiveDesign connection port: the connection information itself.
 */
public class ConnectionInformationPortObjectSpec implements PortObjectSpec {

	private final ConnectionInformation m_connectionInformation;

	public ConnectionInformationPortObjectSpec(ConnectionInformation connectionInformation) {
		m_connectionInformation = connectionInformation;
	}

	public ConnectionInformation getConnectionInformation() {
		return m_connectionInformation;
	}
}
