// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import java.net.URL;

/** Where a node is created from: e.g. a file dropped onto the workflow. */
public final class NodeCreationContext {

    private final URL m_url;

    public NodeCreationContext(final URL url) {
        m_url = url;
    }

    public URL getUrl() {
        return m_url;
    }
}
