// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.node.v28;

import java.math.BigInteger;

/** Holds the {@link View} type. */
public final class ViewDocument {

    private ViewDocument() {
    }

    /** The description of one view. */
    public static final class View {

        private BigInteger m_index;
        private String m_name;

        View() {
        }

        public void setIndex(final BigInteger index) {
            m_index = index;
        }

        public BigInteger getIndex() {
            return m_index;
        }

        public void setName(final String name) {
            m_name = name;
        }

        public String getName() {
            return m_name;
        }
    }
}
