package com.draralin.knime.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.IntValue;
import org.knime.core.data.IntValueComparator;
import org.knime.core.data.RowIterator;
import org.knime.core.data.StringValueComparator;
import org.knime.core.node.BufferedDataTable;

/**
 *  DataTable iterator which returns the rows of a table sorted on a
 *  specified column.  If there are ties, then it sorts on the
 *  KNIME row id 'key' and makes sure it is always in the same order.
 *
 *  Integer columns are compared as integers, all other columns
 *  are compared as strings.
 */
public class RowSorterIterator extends RowIterator {

    int _sortCol = -1;
    Iterator<DataRow> _it = null;
    Comparator _comp = null;

    public RowSorterIterator(BufferedDataTable table, int sortCol) {
        RowIterator ri = table.iterator();
        _sortCol = sortCol;
        DataColumnSpec dcs = table.getDataTableSpec().getColumnSpec(_sortCol);
        // IntValue-compatible columns compare numerically (2 before 10), and all others compare as
        // strings.
        if (dcs.getType().isCompatible(IntValue.class)) {
            _comp = new IntValueComparator();
        } else {
            _comp = new StringValueComparator();
        }
        // Rows with equal sort cells are ordered by row key text, so distinct rows never compare
        // as 0; otherwise the TreeSet would silently drop the later row. Key order is
        // lexicographic, so "Row10" precedes "Row2".
        TreeSet<DataRow> ts = new TreeSet<DataRow>( new Comparator<DataRow>() {
            public int compare(DataRow o1, DataRow o2) {

                DataCell c1 = o1.getCell(_sortCol);
                DataCell c2 = o2.getCell(_sortCol);

                if (c1.equals(c2)) {
                    return o1.getKey().toString().compareTo(o2.getKey().toString());
                } else {
                    return _comp.compare(c1, c2);
                }
            }
        });
        // The whole table is read into memory before the first row can be returned.
        while (ri.hasNext()) {
            DataRow dr = ri.next();

            dr.getCell( sortCol );

            ts.add(dr);
        }
        _it = ts.iterator();
    }

    public boolean hasNext() {
        return _it.hasNext();
    }

    public DataRow next() {
        return _it.next();
    }

}
