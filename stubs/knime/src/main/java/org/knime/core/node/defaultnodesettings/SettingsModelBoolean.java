// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** A boolean value stored under a settings key. */
public class SettingsModelBoolean extends SettingsModel {

    private boolean m_value;

    public SettingsModelBoolean(final String configName, final boolean defaultValue) {
        super(configName);
        m_value = defaultValue;
    }

    public boolean getBooleanValue() {
        return m_value;
    }

    public void setBooleanValue(final boolean newValue) {
        if (m_value != newValue) {
            m_value = newValue;
            notifyChangeListeners();
        }
    }

    @Override
    void loadSettingsForDialog(final NodeSettingsRO settings) {
        setBooleanValue(settings.getBoolean(getConfigName(), m_value));
    }

    @Override
    void saveSettingsForDialog(final NodeSettingsWO settings) {
        settings.addBoolean(getConfigName(), m_value);
    }
}
