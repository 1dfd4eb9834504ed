// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The credentials a workflow holds, by name. */
public final class CredentialsProvider {

    private final Map<String, ICredentials> m_credentials = new LinkedHashMap<>();

    /** @param credentials the credentials the host offers */
    public CredentialsProvider(final Collection<? extends ICredentials> credentials) {
        for (ICredentials c : credentials) {
            m_credentials.put(c.getName(), c);
        }
    }

    /** @return the names of all credentials */
    public Collection<String> listNames() {
        return new ArrayList<>(m_credentials.keySet());
    }

    /**
     * @param name a credentials name
     * @return the credentials of that name
     * @throws IllegalArgumentException if there are none of that name
     */
    public ICredentials get(final String name) {
        ICredentials c = m_credentials.get(name);
        if (c == null) {
            throw new IllegalArgumentException("No credentials stored to name \"" + name + "\"");
        }
        return c;
    }
}
