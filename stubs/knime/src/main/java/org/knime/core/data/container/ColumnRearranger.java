// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;

/**
 * Describes how the columns of a table change: kept input columns and columns that cell factories compute,
 * in a new order. {@link #createSpec()} gives the output spec, {@link #transform(DataTable, ExecutionMonitor)} (used
 * by the host) the output table.
 */
public final class ColumnRearranger {

    /** One output column: an input column index, or a factory and the index among its new cells. */
    private static final class Column {
        private final DataColumnSpec m_spec;

        private final int m_inputIndex;

        private final CellFactory m_factory;

        private final int m_factoryIndex;

        Column(final DataColumnSpec spec, final int inputIndex, final CellFactory factory, final int factoryIndex) {
            m_spec = spec;
            m_inputIndex = inputIndex;
            m_factory = factory;
            m_factoryIndex = factoryIndex;
        }
    }

    private final DataTableSpec m_original;

    private final List<Column> m_columns = new ArrayList<>();

    public ColumnRearranger(final DataTableSpec original) {
        m_original = original;
        for (int i = 0; i < original.getNumColumns(); i++) {
            m_columns.add(new Column(original.getColumnSpec(i), i, null, -1));
        }
    }

    private List<Column> newColumns(final CellFactory factory) {
        DataColumnSpec[] specs = factory.getColumnSpecs();
        List<Column> cols = new ArrayList<>();
        for (int i = 0; i < specs.length; i++) {
            cols.add(new Column(specs[i], -1, factory, i));
        }
        return cols;
    }

    private int indexOf(final String colName) {
        for (int i = 0; i < m_columns.size(); i++) {
            if (m_columns.get(i).m_spec.getName().equals(colName)) {
                return i;
            }
        }
        return -1;
    }

    private int[] indicesOf(final String... colNames) {
        int[] idx = new int[colNames.length];
        for (int i = 0; i < colNames.length; i++) {
            idx[i] = indexOf(colNames[i]);
            if (idx[i] < 0) {
                throw new IllegalArgumentException("No such column: " + colNames[i]);
            }
        }
        return idx;
    }

    /** Appends the factory's new columns at the end. */
    public void append(final CellFactory factory) {
        m_columns.addAll(newColumns(factory));
    }

    /** Inserts the factory's new columns at the position. */
    public void insertAt(final int position, final CellFactory factory) {
        m_columns.addAll(position, newColumns(factory));
    }

    /** Replaces the columns at the indices by the factory's new columns (one per index, same order). */
    public void replace(final CellFactory factory, final int... colIndices) {
        List<Column> cols = newColumns(factory);
        if (cols.size() != colIndices.length) {
            throw new IndexOutOfBoundsException("Factory makes " + cols.size() + " columns but " + colIndices.length
                + " are to be replaced.");
        }
        for (int i = 0; i < colIndices.length; i++) {
            m_columns.set(colIndices[i], cols.get(i));
        }
    }

    /** Replaces the named columns by the factory's new columns (one per name, same order). */
    public void replace(final CellFactory factory, final String... colNames) {
        replace(factory, indicesOf(colNames));
    }

    /** Removes the columns at the indices. */
    public void remove(final int... colIndices) {
        int[] sorted = colIndices.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (i == sorted.length - 1 || sorted[i] != sorted[i + 1]) {
                m_columns.remove(sorted[i]);
            }
        }
    }

    /** @return the spec of the output table */
    public DataTableSpec createSpec() {
        DataColumnSpec[] specs = new DataColumnSpec[m_columns.size()];
        for (int i = 0; i < specs.length; i++) {
            specs[i] = m_columns.get(i).m_spec;
        }
        return new DataTableSpec(m_original.getName(), specs);
    }

    /**
     * Host side: computes the output table from the input table row by row, calling each factory once per row.
     *
     * @param in the input table (its spec must be the one this rearranger was made for)
     * @param exec for progress and cancelation
     * @return the output table
     * @throws CanceledExecutionException if canceled
     */
    public DataTable transform(final DataTable in, final ExecutionMonitor exec) throws CanceledExecutionException {
        int rowCount = 0;
        for (RowIterator it = in.iterator(); it.hasNext(); it.next()) {
            rowCount++;
        }
        DataContainer out = new DataContainer(createSpec());
        List<CellFactory> factories = new ArrayList<>();
        for (Column c : m_columns) {
            if (c.m_factory != null && !factories.contains(c.m_factory)) {
                factories.add(c.m_factory);
            }
        }
        int rowNr = 0;
        for (DataRow row : in) {
            exec.checkCanceled();
            Map<CellFactory, DataCell[]> made = new IdentityHashMap<>();
            for (CellFactory f : factories) {
                DataCell[] cells = f.getCells(row);
                if (cells == null || cells.length != f.getColumnSpecs().length) {
                    throw new IllegalStateException("Cell factory " + f.getClass().getName() + " returned "
                        + (cells == null ? "null" : cells.length + " cells") + " for row \"" + row.getKey()
                        + "\" but declares " + f.getColumnSpecs().length + " columns.");
                }
                made.put(f, cells);
            }
            DataCell[] outCells = new DataCell[m_columns.size()];
            for (int i = 0; i < outCells.length; i++) {
                Column c = m_columns.get(i);
                outCells[i] = c.m_factory == null ? row.getCell(c.m_inputIndex) : made.get(c.m_factory)[c.m_factoryIndex];
            }
            out.addRowToTable(new DefaultRow(row.getKey(), outCells));
            rowNr++;
            for (CellFactory f : factories) {
                f.setProgress(rowNr, rowCount, row.getKey(), exec);
            }
        }
        out.close();
        return out.getTable();
    }
}
