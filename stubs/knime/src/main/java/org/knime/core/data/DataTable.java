// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** A table: a spec and rows. */
public interface DataTable extends Iterable<DataRow> {
    /** @return the spec of the table */
    DataTableSpec getDataTableSpec();

    @Override
    RowIterator iterator();
}
