// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.defaultnodesettings;

import java.util.Objects;

import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** A string value stored under a settings key. */
public class SettingsModelString extends SettingsModel {

    private String m_value;

    public SettingsModelString(final String configName, final String defaultValue) {
        super(configName);
        m_value = defaultValue;
    }

    public String getStringValue() {
        return m_value;
    }

    public void setStringValue(final String newValue) {
        if (!Objects.equals(m_value, newValue)) {
            m_value = newValue;
            notifyChangeListeners();
        }
    }

    @Override
    void loadSettingsForDialog(final NodeSettingsRO settings) {
        setStringValue(settings.getString(getConfigName(), m_value));
    }

    @Override
    void saveSettingsForDialog(final NodeSettingsWO settings) {
        settings.addString(getConfigName(), m_value);
    }
}
