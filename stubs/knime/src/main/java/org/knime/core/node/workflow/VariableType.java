// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.workflow;

/** The kinds of flow variables, used to filter the available ones. */
public abstract class VariableType<T> {

    /** @return the legacy type of variables of this kind, or null if no variable can be of it */
    abstract FlowVariable.Type getLegacyType();

    /** String variables. */
    public static final class StringType extends VariableType<String> {
        public static final StringType INSTANCE = new StringType();

        private StringType() {
        }

        @Override
        FlowVariable.Type getLegacyType() {
            return FlowVariable.Type.STRING;
        }
    }

    /** Double variables. */
    public static final class DoubleType extends VariableType<Double> {
        public static final DoubleType INSTANCE = new DoubleType();

        private DoubleType() {
        }

        @Override
        FlowVariable.Type getLegacyType() {
            return FlowVariable.Type.DOUBLE;
        }
    }

    /** Int variables. */
    public static final class IntType extends VariableType<Integer> {
        public static final IntType INSTANCE = new IntType();

        private IntType() {
        }

        @Override
        FlowVariable.Type getLegacyType() {
            return FlowVariable.Type.INTEGER;
        }
    }

    /** Boolean variables (none are pushed by the plug-ins). */
    public static final class BooleanType extends VariableType<Boolean> {
        public static final BooleanType INSTANCE = new BooleanType();

        private BooleanType() {
        }

        @Override
        FlowVariable.Type getLegacyType() {
            return null;
        }
    }

    /** @return whether the variable is of this kind */
    public boolean isTypeOf(final FlowVariable v) {
        return v.getType() == getLegacyType();
    }
}
