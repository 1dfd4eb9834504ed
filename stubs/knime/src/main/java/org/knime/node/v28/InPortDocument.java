// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.node.v28;

import java.math.BigInteger;

/** Holds the {@link InPort} type. */
public final class InPortDocument {

    private InPortDocument() {
    }

    /** The description of one input port. */
    public static final class InPort {

        private BigInteger m_index;
        private String m_name;
        private String m_text;

        InPort() {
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

        /** @return a cursor that sets the port's description text */
        public TextCursor newCursor() {
            return new TextCursor(t -> m_text = t);
        }

        public String getText() {
            return m_text;
        }
    }
}
