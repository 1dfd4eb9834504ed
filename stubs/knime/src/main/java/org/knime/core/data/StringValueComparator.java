// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** Compares string values (String.compareTo). */
public class StringValueComparator extends DataValueComparator {
    @Override
    protected int compareDataValues(final DataValue v1, final DataValue v2) {
        return ((StringValue)v1).getStringValue().compareTo(((StringValue)v2).getStringValue());
    }
}
