// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortType;

/** A node's output table: a spec and its rows, held in memory. */
public final class BufferedDataTable implements DataTable, PortObject {

    /** Port type of table ports. */
    public static final PortType TYPE = new PortType(BufferedDataTable.class);

    /** Port type of optional table ports. */
    public static final PortType TYPE_OPTIONAL = new PortType(BufferedDataTable.class, true);

    private final DataTableSpec m_spec;
    private final List<DataRow> m_rows;

    /** Copies the rows of the given table. */
    BufferedDataTable(final DataTable table) {
        this(table.getDataTableSpec(), table);
    }

    /** Copies the rows of the given table and gives them the given spec. */
    BufferedDataTable(final DataTableSpec spec, final Iterable<DataRow> rows) {
        m_spec = spec;
        List<DataRow> list = new ArrayList<>();
        Iterator<DataRow> it = rows.iterator();
        while (it.hasNext()) {
            list.add(it.next());
        }
        if (it instanceof CloseableRowIterator) {
            ((CloseableRowIterator)it).close();
        }
        m_rows = Collections.unmodifiableList(list);
    }

    @Override
    public DataTableSpec getDataTableSpec() {
        return m_spec;
    }

    @Override
    public DataTableSpec getSpec() {
        return m_spec;
    }

    @Override
    public CloseableRowIterator iterator() {
        final Iterator<DataRow> it = m_rows.iterator();
        return new CloseableRowIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public DataRow next() {
                return it.next();
            }

            @Override
            public void close() {
                // rows are in memory
            }
        };
    }

    /** @return the number of rows */
    public long size() {
        return m_rows.size();
    }

    /** @return the number of rows */
    public int getRowCount() {
        return m_rows.size();
    }

    @Override
    public String getSummary() {
        return "Rows: " + m_rows.size() + ", Cols: " + m_spec.getNumColumns();
    }
}
