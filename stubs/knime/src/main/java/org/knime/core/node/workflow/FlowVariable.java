// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.workflow;

/** A named, typed value passed from node to node. */
public final class FlowVariable {

    /** Types of flow variables. */
    public enum Type {
        STRING, DOUBLE, INTEGER
    }

    private final String m_name;
    private final Type m_type;
    private final Object m_value;

    public FlowVariable(final String name, final String value) {
        this(name, Type.STRING, value);
    }

    public FlowVariable(final String name, final int value) {
        this(name, Type.INTEGER, value);
    }

    public FlowVariable(final String name, final double value) {
        this(name, Type.DOUBLE, value);
    }

    private FlowVariable(final String name, final Type type, final Object value) {
        if (name == null || value == null) {
            throw new NullPointerException("Flow variable name and value must not be null");
        }
        m_name = name;
        m_type = type;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public Type getType() {
        return m_type;
    }

    /** @return the value if this is a string variable, else null */
    public String getStringValue() {
        return m_type == Type.STRING ? (String)m_value : null;
    }

    /** @return the value if this is an int variable, else 0 */
    public int getIntValue() {
        return m_type == Type.INTEGER ? (Integer)m_value : 0;
    }

    /** @return the value if this is a double variable, else NaN */
    public double getDoubleValue() {
        return m_type == Type.DOUBLE ? (Double)m_value : Double.NaN;
    }

    /** @return the value as text, whatever its type */
    public String getValueAsString() {
        return m_value.toString();
    }

    @Override
    public String toString() {
        return "\"" + m_name + "\" (" + m_type + ": " + m_value + ")";
    }
}
