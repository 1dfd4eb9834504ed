// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.ColumnRearranger;

/** Progress, cancel and table creation for an executing node. */
public class ExecutionContext extends ExecutionMonitor {

    /** Creates a context (the host makes one per node execution). */
    public ExecutionContext() {
        super();
    }

    /** @return a new container for rows of the given spec */
    public BufferedDataContainer createDataContainer(final DataTableSpec spec) {
        return new BufferedDataContainer(spec);
    }

    /** @return the input table rearranged (columns appended/replaced/removed/moved) */
    public BufferedDataTable createColumnRearrangeTable(final BufferedDataTable in,
        final ColumnRearranger rearranger, final ExecutionMonitor exec) throws CanceledExecutionException {
        return new BufferedDataTable(rearranger.transform(in, exec));
    }

    /** @return the rows of the given table under a new spec with the same number of columns */
    public BufferedDataTable createSpecReplacerTable(final BufferedDataTable in, final DataTableSpec newSpec) {
        if (in.getDataTableSpec().getNumColumns() != newSpec.getNumColumns()) {
            throw new IllegalArgumentException("Column count of new spec (" + newSpec.getNumColumns()
                + ") differs from the table's (" + in.getDataTableSpec().getNumColumns() + ")");
        }
        return new BufferedDataTable(newSpec, in);
    }
}
