// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** The domain of a column (possible values, bounds); the stand-in computes none, so every domain is empty. */
public final class DataColumnDomain {

    DataColumnDomain() {
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DataColumnDomain;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
