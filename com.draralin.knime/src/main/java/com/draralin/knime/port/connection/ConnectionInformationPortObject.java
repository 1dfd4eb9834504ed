/*
 * Carries a LiveDesign connection between nodes as a port object that holds only its spec; getSpec
 * returns that spec as given.
 */
package com.draralin.knime.port.connection;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * Port object of a LiveDesign connection.
 */
public class ConnectionInformationPortObject implements PortObject {

	public static final PortType TYPE = new PortType(ConnectionInformationPortObject.class);

	/**
	 * Same port type, but marked optional, so the port may stay unconnected.
	 */
	public static final PortType TYPE_OPTIONAL = new PortType(ConnectionInformationPortObject.class, true);

	private final ConnectionInformationPortObjectSpec m_spec;

	public ConnectionInformationPortObject(ConnectionInformationPortObjectSpec spec) {
		m_spec = spec;
	}

	@Override
	public PortObjectSpec getSpec() {
		return m_spec;
	}
}
