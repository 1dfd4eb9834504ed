/*
 * Mirrors the table kept by TableNodeModel in a read-only Swing table inside a scroll pane,
 * rebuilding the whole model in modelChanged: a row ID column first, then one text column per
 * table column.
 */
package com.draralin.knime.node.viztable;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeView;

/**
 * Shows the table the model keeps: a row key column, then one column per table column.
 */
public class TableNodeView extends NodeView {

    private final DefaultTableModel m_tableModel = new DefaultTableModel() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(final int row, final int column) {
            return false;
        }
    };

    public TableNodeView(final TableNodeModel model) {
        super(model);
        setComponent(new JScrollPane(new JTable(m_tableModel)));
        // Filled once at construction so a view opened after a run shows data at once.
        modelChanged();
    }

    @Override
    protected void modelChanged() {
        BufferedDataTable table = ((TableNodeModel) getNodeModel()).getDataTable();
        // Clearing rows and columns first keeps repeated calls from stacking old data, and leaves
        // the view empty when no table is kept.
        m_tableModel.setRowCount(0);
        m_tableModel.setColumnCount(0);
        if (table == null) {
            return;
        }
        DataTableSpec spec = table.getDataTableSpec();
        m_tableModel.addColumn("Row ID");
        for (int c = 0; c < spec.getNumColumns(); c++) {
            m_tableModel.addColumn(spec.getColumnSpec(c).getName());
        }
        for (DataRow row : table) {
            Object[] values = new Object[row.getNumCells() + 1];
            values[0] = row.getKey().getString();
            for (int c = 0; c < row.getNumCells(); c++) {
                DataCell cell = row.getCell(c);
                // Missing cells show as "?"; a row Row0 with cells 5 and missing becomes Row0, 5,
                // ?.
                values[c + 1] = cell.isMissing() ? "?" : cell.toString();
            }
            m_tableModel.addRow(values);
        }
    }

    @Override
    protected void onClose() {
    }

    @Override
    protected void onOpen() {
    }
}
