// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.renderer;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;

import org.knime.core.data.DataColumnSpec;

/** A family over a fixed list of renderers; the first one draws. */
public class DefaultDataValueRendererFamily implements DataValueRendererFamily {

    private final List<DataValueRenderer> m_renderers;

    private final DataValueRenderer m_active;

    public DefaultDataValueRendererFamily(final DataValueRenderer... renderers) {
        if (renderers == null || renderers.length == 0) {
            throw new IllegalArgumentException("A renderer family needs at least one renderer.");
        }
        m_renderers = Collections.unmodifiableList(Arrays.asList(renderers.clone()));
        m_active = renderers[0];
    }

    /** @return the renderers of this family, in order (host side) */
    public List<DataValueRenderer> getRenderers() {
        return m_renderers;
    }

    @Override
    public String getDescription() {
        return m_active.getDescription();
    }

    @Override
    public boolean accepts(final DataColumnSpec spec) {
        return m_active.accepts(spec);
    }

    @Override
    public Component getRendererComponent(final Object val) {
        return m_active.getRendererComponent(val);
    }

    @Override
    public Dimension getPreferredSize() {
        return m_active.getPreferredSize();
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
        final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        return m_active.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
