// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JCheckBox;

/** A check box bound to a boolean settings model. */
public final class DialogComponentBoolean extends DialogComponent {

    private final JCheckBox m_checkbox;

    public DialogComponentBoolean(final SettingsModelBoolean model, final String label) {
        super(model);
        m_checkbox = new JCheckBox(label, model.getBooleanValue());
        m_checkbox.addItemListener(e -> model.setBooleanValue(m_checkbox.isSelected()));
        getComponentPanel().add(m_checkbox);
        updateComponent();
    }

    /** @return whether the box is checked */
    public boolean isSelected() {
        return m_checkbox.isSelected();
    }

    @Override
    protected void updateComponent() {
        SettingsModelBoolean model = (SettingsModelBoolean)getModel();
        if (m_checkbox.isSelected() != model.getBooleanValue()) {
            m_checkbox.setSelected(model.getBooleanValue());
        }
        m_checkbox.setEnabled(model.isEnabled());
    }

    @Override
    protected void updateModel() {
        ((SettingsModelBoolean)getModel()).setBooleanValue(m_checkbox.isSelected());
    }
}
