package com.draralin.knime.node.stringtotype;

import javax.swing.table.DefaultTableCellRenderer;

import org.knime.core.data.DataColumnSpec;

/**
 * Table cell renderer that shows a column spec by its column name.
 */
class DataColumnSpecTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    protected void setValue(final Object value) {
        super.setValue(value instanceof DataColumnSpec ? ((DataColumnSpec) value).getName() : value);
    }
}
