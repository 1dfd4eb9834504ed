// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.base.util.sdf;

import java.util.Collections;
import java.util.Map;

/** One parsed SD record: its data items in file order. */
public final class SDFBlock {

    private final Map<String, DataItem> m_properties;

    SDFBlock(final Map<String, DataItem> properties) {
        m_properties = Collections.unmodifiableMap(properties);
    }

    /** @return the data items by name, in file order */
    public Map<String, DataItem> getProperties() {
        return m_properties;
    }
}
