// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;

/** Shows a column spec in a list or combo box by its name and its type's icon. */
public class DataColumnSpecListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
        final boolean isSelected, final boolean cellHasFocus) {
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof DataColumnSpec) {
            DataColumnSpec spec = (DataColumnSpec)value;
            setText(spec.getName());
            DataValue.UtilityFactory u = DataType.getUtility(spec.getType().getPreferredValueClass());
            setIcon(u == null ? null : u.getIcon());
        }
        return c;
    }
}
