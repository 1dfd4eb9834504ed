package com.draralin.knime.node.glidegridmultireader;

import com.draralin.knime.readers.FileTable;

import javax.swing.table.TableCellRenderer;

/**
 * File table of the Glide Grid reader: the location column plus a "Save Grid" column holding a
 * Boolean per row, drawn as a check box. The dialog flips the flag on a click, so the cell is not
 * edited in place.
 */
class GlideGridTable extends FileTable {

    private static final long serialVersionUID = 1L;

    static final int SAVEGRID_COL = 1;

    GlideGridTable() {
        super();
        model.addColumn("Save Grid");
    }

    @Override
    public TableCellRenderer getCellRenderer(final int row, final int column) {
        if (column == SAVEGRID_COL) {
            return getDefaultRenderer(Boolean.class);
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        return column != SAVEGRID_COL && super.isCellEditable(row, column);
    }
}
