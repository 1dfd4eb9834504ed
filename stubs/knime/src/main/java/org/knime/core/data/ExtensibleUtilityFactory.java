// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** A utility factory whose renderers are registered by plug-ins (plugin.xml) for its value class. */
public abstract class ExtensibleUtilityFactory extends DataValue.UtilityFactory {

    protected ExtensibleUtilityFactory(final Class<? extends DataValue> valueClass) {
        if (valueClass == null) {
            throw new NullPointerException("Value class must not be null.");
        }
    }

    /** @return a readable name of the value kind */
    public abstract String getName();

    /** @return the group the value kind is listed under, or null */
    public String getGroupName() {
        return null;
    }
}
