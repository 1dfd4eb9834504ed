// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** A value that has a long. */
public interface LongValue extends DataValue {
    /** @return the long */
    long getLongValue();
}
