// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

import java.util.Comparator;

/** Compares cells through their values; missing cells come first. */
public abstract class DataValueComparator implements Comparator<DataCell> {

    @Override
    public final int compare(final DataCell c1, final DataCell c2) {
        if (c1.isMissing() || c2.isMissing()) {
            return Boolean.compare(!c1.isMissing(), !c2.isMissing());
        }
        return compareDataValues(c1, c2);
    }

    /** Compares two (non-missing) values. */
    protected abstract int compareDataValues(DataValue v1, DataValue v2);
}
