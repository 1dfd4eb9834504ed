// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.defaultnodesettings;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/** A Swing component bound to a settings model: edits in one show in the other. */
public abstract class DialogComponent {

    private final SettingsModel m_model;
    private final JPanel m_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    protected DialogComponent(final SettingsModel model) {
        m_model = model;
        model.addChangeListener(e -> updateComponent());
    }

    /** @return the panel holding the component */
    public final JPanel getComponentPanel() {
        return m_panel;
    }

    /** @return the model the component is bound to */
    public final SettingsModel getModel() {
        return m_model;
    }

    /** Shows the model's value and enabled state in the component. */
    protected abstract void updateComponent();

    /** Puts what the component shows into the model. */
    protected abstract void updateModel() throws InvalidSettingsException;

    /** Loads the model's value from the settings; a missing key keeps the current value. */
    public final void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {
        m_model.loadSettingsForDialog(settings);
        updateComponent();
    }

    /** Saves what the component shows under the model's key. */
    public final void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        updateModel();
        m_model.saveSettingsForDialog(settings);
    }
}
