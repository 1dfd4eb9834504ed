// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.base.data.append.column;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

/** A row: the cells of a base row followed by further cells; the key is the base row's. */
public class AppendedColumnRow implements DataRow {

    private final DataRow m_base;

    private final DataCell[] m_appended;

    public AppendedColumnRow(final DataRow baseRow, final DataCell... appendedCells) {
        m_base = baseRow;
        m_appended = appendedCells.clone();
    }

    @Override
    public int getNumCells() {
        return m_base.getNumCells() + m_appended.length;
    }

    @Override
    public RowKey getKey() {
        return m_base.getKey();
    }

    @Override
    public DataCell getCell(final int index) {
        int n = m_base.getNumCells();
        return index < n ? m_base.getCell(index) : m_appended[index - n];
    }

    @Override
    public Iterator<DataCell> iterator() {
        List<DataCell> cells = new ArrayList<>();
        for (int i = 0; i < getNumCells(); i++) {
            cells.add(getCell(i));
        }
        return cells.iterator();
    }
}
