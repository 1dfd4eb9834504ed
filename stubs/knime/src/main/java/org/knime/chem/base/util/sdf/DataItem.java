// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.base.util.sdf;

/** One data item of an SD record: the name from its "> <name>" header and its value lines. */
public final class DataItem {

    private final String m_name;

    private final String m_value;

    DataItem(final String name, final String value) {
        m_name = name;
        m_value = value;
    }

    /** @return the item's value (its lines joined by newlines) */
    public Object getValue() {
        return m_value;
    }

    @Override
    public String toString() {
        return m_name + "=" + m_value;
    }
}
