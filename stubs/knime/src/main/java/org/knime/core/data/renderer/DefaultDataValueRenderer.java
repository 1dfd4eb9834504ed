// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.renderer;

import java.awt.Component;

import javax.swing.table.DefaultTableCellRenderer;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;

/** A label showing the value's string (a missing cell shows "?"). */
public class DefaultDataValueRenderer extends DefaultTableCellRenderer implements DataValueRenderer {

    private static final long serialVersionUID = 1L;

    private final String m_description;

    public DefaultDataValueRenderer() {
        this(null);
    }

    public DefaultDataValueRenderer(final String description) {
        m_description = description;
    }

    @Override
    public String getDescription() {
        return m_description == null ? "Default" : m_description;
    }

    @Override
    public boolean accepts(final DataColumnSpec spec) {
        return true;
    }

    @Override
    protected void setValue(final Object value) {
        if (value instanceof DataCell && ((DataCell)value).isMissing()) {
            super.setValue("?");
        } else {
            super.setValue(value);
        }
    }

    @Override
    public Component getRendererComponent(final Object val) {
        setValue(val);
        return this;
    }
}
