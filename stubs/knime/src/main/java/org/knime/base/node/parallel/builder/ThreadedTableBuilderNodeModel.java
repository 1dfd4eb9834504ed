// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.base.node.parallel.builder;

import java.util.Arrays;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.RowAppender;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeModel;

/**
 * A node that builds its output tables row by row from its first input: the subclass gives the
 * output specs ({@link #prepareExecute(DataTable[])}) and adds output rows for each input row
 * ({@link #processRow(DataRow, BufferedDataTable[], RowAppender[])}). The stand-in processes the
 * rows one after the other, in input order.
 */
public abstract class ThreadedTableBuilderNodeModel extends NodeModel {

    protected ThreadedTableBuilderNodeModel(final int nrDataIns, final int nrDataOuts) {
        super(nrDataIns, nrDataOuts);
    }

    /** @return the specs of the output tables */
    protected abstract DataTableSpec[] prepareExecute(DataTable[] data) throws Exception;

    /**
     * Adds the output rows for one row of the first input.
     * @param inRow the input row
     * @param additionalData the other input tables
     * @param outputTables where to add output rows, one per output port
     */
    protected abstract void processRow(DataRow inRow, BufferedDataTable[] additionalData,
        RowAppender[] outputTables) throws Exception;

    @Override
    protected final BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
        throws Exception {
        DataTableSpec[] outSpecs = prepareExecute(inData);
        BufferedDataContainer[] containers = new BufferedDataContainer[outSpecs.length];
        for (int i = 0; i < outSpecs.length; i++) {
            containers[i] = exec.createDataContainer(outSpecs[i]);
        }
        BufferedDataTable[] additional = Arrays.copyOfRange(inData, 1, inData.length);
        long total = inData[0].size();
        long done = 0;
        for (DataRow row : inData[0]) {
            exec.checkCanceled();
            processRow(row, additional, containers);
            done++;
            exec.setProgress((double)done / total);
        }
        BufferedDataTable[] result = new BufferedDataTable[containers.length];
        for (int i = 0; i < containers.length; i++) {
            containers[i].close();
            result[i] = containers[i].getTable();
        }
        return result;
    }
}
