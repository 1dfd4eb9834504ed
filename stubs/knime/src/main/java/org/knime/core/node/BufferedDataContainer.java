// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.DataContainer;

/** A data container whose table is a {@link BufferedDataTable}; made by {@link ExecutionContext}. */
public class BufferedDataContainer extends DataContainer {

    private BufferedDataTable m_bufferedTable;

    BufferedDataContainer(final DataTableSpec spec) {
        super(spec);
    }

    @Override
    public BufferedDataTable getTable() {
        if (m_bufferedTable == null) {
            m_bufferedTable = new BufferedDataTable(super.getTable());
        }
        return m_bufferedTable;
    }
}
