// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.defaultnodesettings;

import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.knime.core.node.InvalidSettingsException;

/** A labelled text field bound to a string settings model. */
public final class DialogComponentString extends DialogComponent {

    private final JTextField m_field;
    private final boolean m_disallowEmpty;
    private boolean m_updating;

    /**
     * @param model the model
     * @param label the label before the field
     * @param disallowEmpty whether saving an empty text fails
     * @param compWidth the field's width in columns
     */
    public DialogComponentString(final SettingsModelString model, final String label, final boolean disallowEmpty,
        final int compWidth) {
        super(model);
        m_disallowEmpty = disallowEmpty;
        m_field = new JTextField(compWidth);
        m_field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                textChanged();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                textChanged();
            }
        });
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(m_field);
        updateComponent();
    }

    private void textChanged() {
        if (!m_updating) {
            ((SettingsModelString)getModel()).setStringValue(m_field.getText());
        }
    }

    @Override
    protected void updateComponent() {
        SettingsModelString model = (SettingsModelString)getModel();
        String value = model.getStringValue() == null ? "" : model.getStringValue();
        if (!Objects.equals(m_field.getText(), value)) {
            m_updating = true;
            try {
                m_field.setText(value);
            } finally {
                m_updating = false;
            }
        }
        m_field.setEnabled(model.isEnabled());
    }

    @Override
    protected void updateModel() throws InvalidSettingsException {
        if (m_disallowEmpty && m_field.getText().trim().isEmpty()) {
            throw new InvalidSettingsException("Please enter a value for \""
                + getModel().getConfigName() + "\".");
        }
        ((SettingsModelString)getModel()).setStringValue(m_field.getText());
    }
}
