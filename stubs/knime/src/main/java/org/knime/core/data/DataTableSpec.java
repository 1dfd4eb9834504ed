// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import org.knime.core.node.port.PortObjectSpec;

/** The spec of a table: a name and its column specs (unique names). */
public final class DataTableSpec implements PortObjectSpec, Iterable<DataColumnSpec> {

    private static final String DEFAULT_NAME = "default";

    private final String m_name;

    private final DataColumnSpec[] m_columns;

    private final Map<String, Integer> m_index = new HashMap<>();

    /** An empty spec. */
    public DataTableSpec() {
        this(DEFAULT_NAME, new DataColumnSpec[0]);
    }

    public DataTableSpec(final DataColumnSpec... columns) {
        this(DEFAULT_NAME, columns);
    }

    public DataTableSpec(final String name, final DataColumnSpec... columns) {
        m_name = name == null ? DEFAULT_NAME : name;
        m_columns = columns.clone();
        for (int i = 0; i < m_columns.length; i++) {
            if (m_columns[i] == null) {
                throw new NullPointerException("Column spec at index " + i + " must not be null.");
            }
            if (m_index.put(m_columns[i].getName(), i) != null) {
                throw new IllegalArgumentException("Duplicate column name \"" + m_columns[i].getName() + "\" at index "
                    + i + ".");
            }
        }
    }

    /** Columns from names and types. */
    public DataTableSpec(final String[] names, final DataType[] types) {
        this(DEFAULT_NAME, toSpecs(names, types));
    }

    /** The columns of the first spec followed by those of the second. */
    public DataTableSpec(final DataTableSpec first, final DataTableSpec second) {
        this(first.getName(), concat(first.m_columns, second.m_columns));
    }

    private static DataColumnSpec[] toSpecs(final String[] names, final DataType[] types) {
        if (names.length != types.length) {
            throw new IllegalArgumentException("Names and types differ in length.");
        }
        DataColumnSpec[] specs = new DataColumnSpec[names.length];
        for (int i = 0; i < names.length; i++) {
            specs[i] = new DataColumnSpecCreator(names[i], types[i]).createSpec();
        }
        return specs;
    }

    private static DataColumnSpec[] concat(final DataColumnSpec[] a, final DataColumnSpec[] b) {
        DataColumnSpec[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** @return the table name */
    public String getName() {
        return m_name;
    }

    /** @return the number of columns */
    public int getNumColumns() {
        return m_columns.length;
    }

    /** @return the column spec at the index */
    public DataColumnSpec getColumnSpec(final int index) {
        return m_columns[index];
    }

    /** @return the column spec of that name or null */
    public DataColumnSpec getColumnSpec(final String name) {
        int i = findColumnIndex(name);
        return i < 0 ? null : m_columns[i];
    }

    /** @return the index of the named column or -1 */
    public int findColumnIndex(final String name) {
        Integer i = name == null ? null : m_index.get(name);
        return i == null ? -1 : i;
    }

    /** @return whether a column of that name exists */
    public boolean containsName(final String name) {
        return findColumnIndex(name) >= 0;
    }

    /** @return whether a column's type offers the value class */
    public boolean containsCompatibleType(final Class<? extends DataValue> valueClass) {
        for (DataColumnSpec c : m_columns) {
            if (c.getType().isCompatible(valueClass)) {
                return true;
            }
        }
        return false;
    }

    /** @return the column names in order */
    public String[] getColumnNames() {
        String[] names = new String[m_columns.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = m_columns[i].getName();
        }
        return names;
    }

    /** @return the column specs as a stream */
    public Stream<DataColumnSpec> stream() {
        return Arrays.stream(m_columns);
    }

    @Override
    public Iterator<DataColumnSpec> iterator() {
        return Collections.unmodifiableList(Arrays.asList(m_columns)).iterator();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DataTableSpec && Arrays.equals(((DataTableSpec)o).m_columns, m_columns);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(m_columns);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("name=").append(m_name).append(",columns=[");
        for (int i = 0; i < m_columns.length; i++) {
            b.append(i == 0 ? "" : "; ").append(m_columns[i].getName());
        }
        return b.append("]").toString();
    }
}
