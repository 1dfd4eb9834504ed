package com.draralin.knime.node.stringtotype;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer for the chosen output type: the cells hold the type's name (a key of
 * StringToTypeNodeModel.stringToDataType, or NO_TYPE_SELECTED), shown as text.
 */
class DataTypeTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;
}
