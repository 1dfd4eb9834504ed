// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** A value that has a string. */
public interface StringValue extends DataValue {
    /** @return the string */
    String getStringValue();
}
