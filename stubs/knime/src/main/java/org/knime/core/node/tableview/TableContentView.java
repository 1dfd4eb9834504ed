// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.tableview;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.RowIterator;

/**
 * A table of a {@link DataTable}: a row id column, then one column per table column whose cells
 * are drawn by the renderer the column's type registers.
 */
public class TableContentView extends JTable {

    private static final long serialVersionUID = 1L;

    private static final int MAX_ROW_HEIGHT = 300;

    private final ContentModel m_model = new ContentModel();

    public TableContentView() {
        setModel(m_model);
        setAutoResizeMode(AUTO_RESIZE_OFF);
    }

    /** Shows the given table, or nothing for null. */
    public void setDataTable(final DataTable table) {
        m_model.setTable(table);
        DataTableSpec spec = table == null ? null : table.getDataTableSpec();
        int rowHeight = 16;
        for (int c = 0; c < getColumnCount(); c++) {
            TableColumn col = getColumnModel().getColumn(c);
            if (c == 0 || spec == null) {
                col.setCellRenderer(new DefaultTableCellRenderer());
                col.setPreferredWidth(100);
                continue;
            }
            DataColumnSpec colSpec = spec.getColumnSpec(c - 1);
            DataValueRenderer r = colSpec.getType().getRenderer(colSpec);
            col.setCellRenderer(r);
            col.setPreferredWidth(Math.max(100, Math.min(400, r.getPreferredSize().width)));
            rowHeight = Math.max(rowHeight, Math.min(MAX_ROW_HEIGHT, r.getPreferredSize().height));
        }
        setRowHeight(rowHeight);
    }

    /** The rows of the table, read once when it is set. */
    private static final class ContentModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        private DataTable m_table;
        private final List<DataRow> m_rows = new ArrayList<>();

        void setTable(final DataTable table) {
            m_table = table;
            m_rows.clear();
            if (table != null) {
                // This stub reads every row into memory each time a table is set, unlike KNIME's
                // content model, which fetches rows in cached chunks as they are shown.
                RowIterator it = table.iterator();
                while (it.hasNext()) {
                    m_rows.add(it.next());
                }
                if (it instanceof CloseableRowIterator) {
                    ((CloseableRowIterator)it).close();
                }
            }
            fireTableStructureChanged();
        }

        @Override
        public int getRowCount() {
            return m_rows.size();
        }

        @Override
        public int getColumnCount() {
            // In this stub the row ids are model column 0, so table column i is model column i +
            // 1; KNIME's table view shows row ids in a separate row header instead.
            return m_table == null ? 0 : m_table.getDataTableSpec().getNumColumns() + 1;
        }

        @Override
        public String getColumnName(final int column) {
            return column == 0 ? "Row ID" : m_table.getDataTableSpec().getColumnSpec(column - 1).getName();
        }

        @Override
        public Object getValueAt(final int row, final int column) {
            DataRow r = m_rows.get(row);
            return column == 0 ? r.getKey().toString() : r.getCell(column - 1);
        }
    }
}
