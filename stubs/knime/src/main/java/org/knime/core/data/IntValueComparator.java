// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** Compares int values numerically. */
public class IntValueComparator extends DataValueComparator {
    @Override
    protected int compareDataValues(final DataValue v1, final DataValue v2) {
        return Integer.compare(((IntValue)v1).getIntValue(), ((IntValue)v2).getIntValue());
    }
}
