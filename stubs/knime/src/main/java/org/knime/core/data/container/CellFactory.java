// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.container;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;
import org.knime.core.node.ExecutionMonitor;

/** Computes new cells for a row; used by {@link ColumnRearranger}. */
public interface CellFactory {
    /** @return the new cells for the row, one per column spec */
    DataCell[] getCells(DataRow row);

    /** @return the specs of the new columns */
    DataColumnSpec[] getColumnSpecs();

    /** Reports progress after a row. */
    void setProgress(int curRowNr, int rowCount, RowKey lastKey, ExecutionMonitor exec);
}
