// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.defaultnodesettings;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/** A value stored under a settings key, with change listeners and an enabled state. */
public abstract class SettingsModel {

    private final String m_configName;
    private final CopyOnWriteArrayList<ChangeListener> m_listeners = new CopyOnWriteArrayList<>();
    private boolean m_enabled = true;

    protected SettingsModel(final String configName) {
        if (configName == null || configName.isEmpty()) {
            throw new IllegalArgumentException("The settings key must not be empty");
        }
        m_configName = configName;
    }

    /** @return the settings key */
    public final String getConfigName() {
        return m_configName;
    }

    public void addChangeListener(final ChangeListener l) {
        m_listeners.addIfAbsent(l);
    }

    /** Tells the listeners that value or enabled state changed. */
    protected void notifyChangeListeners() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : m_listeners) {
            l.stateChanged(e);
        }
    }

    public void setEnabled(final boolean enabled) {
        if (m_enabled != enabled) {
            m_enabled = enabled;
            notifyChangeListeners();
        }
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    /** Loads the value for a dialog: a missing or unreadable key keeps the current value. */
    abstract void loadSettingsForDialog(NodeSettingsRO settings);

    /** Saves the value under the key. */
    abstract void saveSettingsForDialog(NodeSettingsWO settings) throws InvalidSettingsException;
}
