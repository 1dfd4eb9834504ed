// Part of the KNIME stand-in (stubs/knime): host-side table over a list of rows held in memory.
package org.knime.core.data.container;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;

/** A table over rows held in memory. */
public class InMemoryTable implements DataTable {

    private final DataTableSpec m_spec;

    private final List<DataRow> m_rows;

    public InMemoryTable(final DataTableSpec spec, final List<DataRow> rows) {
        m_spec = spec;
        m_rows = Collections.unmodifiableList(rows);
    }

    @Override
    public DataTableSpec getDataTableSpec() {
        return m_spec;
    }

    /** @return the number of rows */
    public long size() {
        return m_rows.size();
    }

    @Override
    public CloseableRowIterator iterator() {
        final Iterator<DataRow> it = m_rows.iterator();
        return new CloseableRowIterator() {
            private boolean m_closed;

            @Override
            public boolean hasNext() {
                return !m_closed && it.hasNext();
            }

            @Override
            public DataRow next() {
                if (m_closed) {
                    throw new java.util.NoSuchElementException("Iterator is closed.");
                }
                return it.next();
            }

            @Override
            public void close() {
                m_closed = true;
            }
        };
    }
}
