// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.workflow;

/** A named login and password. */
public interface ICredentials {

    String getName();

    String getLogin();

    String getPassword();
}
