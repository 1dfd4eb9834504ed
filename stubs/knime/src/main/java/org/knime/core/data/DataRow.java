// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** A row: a key and a fixed number of cells. */
public interface DataRow extends Iterable<DataCell> {
    /** @return the number of cells */
    int getNumCells();

    /** @return the row key */
    RowKey getKey();

    /** @return the cell at the index */
    DataCell getCell(int index);
}
