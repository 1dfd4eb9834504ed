// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

import java.io.Serializable;

/** Base class of all cells: a value that knows its type. */
public abstract class DataCell implements DataValue, Serializable {

    private static final long serialVersionUID = 1L;

    protected DataCell() {
    }

    /** @return the type of this cell, derived from its class */
    public final DataType getType() {
        return DataType.getType(getClass());
    }

    /** @return true for the missing cell */
    public boolean isMissing() {
        return false;
    }

    /** Compares two cells of the same class. */
    protected abstract boolean equalsDataCell(DataCell dc);

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DataCell)) {
            return false;
        }
        DataCell other = (DataCell)o;
        if (isMissing() || other.isMissing()) {
            return isMissing() && other.isMissing();
        }
        if (other.getClass() != getClass()) {
            DataType t = getType();
            return t.getPreferredValueClass() != DataValue.class
                && t.getPreferredValueClass() == other.getType().getPreferredValueClass()
                && t.getPreferredValueClass().isInstance(other) && equalContent(other);
        }
        return equalsDataCell(other);
    }

    /**
     * Compares this cell with a cell of another class that offers the same preferred value.
     *
     * @return false unless a subclass overrides it
     */
    protected boolean equalContent(final DataValue otherValue) {
        return false;
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
