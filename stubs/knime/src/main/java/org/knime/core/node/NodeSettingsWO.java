// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import org.knime.core.node.config.ConfigWO;

/** Write access to node settings. */
public interface NodeSettingsWO extends ConfigWO {

    NodeSettingsWO addNodeSettings(String key);

    /** Adds a copy of the given settings under their own key. */
    void addNodeSettings(NodeSettings settings);
}
