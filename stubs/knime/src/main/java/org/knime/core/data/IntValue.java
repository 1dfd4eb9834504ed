// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** A value that has an int. */
public interface IntValue extends DataValue {
    /** @return the int */
    int getIntValue();
}
