// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.defaultnodesettings;

import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.knime.core.node.InvalidSettingsException;

/** A labelled combo box of fixed strings bound to a string settings model. */
public final class DialogComponentStringSelection extends DialogComponent {

    private final JComboBox<String> m_combo;

    public DialogComponentStringSelection(final SettingsModelString model, final String label,
        final String... list) {
        super(model);
        if (list == null || list.length == 0) {
            throw new IllegalArgumentException("Selection list must not be empty");
        }
        m_combo = new JComboBox<>(list);
        m_combo.addItemListener(e -> {
            Object item = m_combo.getSelectedItem();
            if (item != null) {
                model.setStringValue(item.toString());
            }
        });
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(m_combo);
        updateComponent();
    }

    @Override
    protected void updateComponent() {
        SettingsModelString model = (SettingsModelString)getModel();
        if (!Objects.equals(m_combo.getSelectedItem(), model.getStringValue())) {
            m_combo.setSelectedItem(model.getStringValue());
        }
        m_combo.setEnabled(model.isEnabled());
    }

    @Override
    protected void updateModel() throws InvalidSettingsException {
        Object item = m_combo.getSelectedItem();
        if (item == null) {
            throw new InvalidSettingsException("Please select a value for \"" + getModel().getConfigName() + "\".");
        }
        ((SettingsModelString)getModel()).setStringValue(item.toString());
    }
}
