// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.node.v28;

/** Holds the {@link Intro} type. */
public final class IntroDocument {

    private IntroDocument() {
    }

    /** The intro of a node description: its text followed by headings and bold parts, as HTML. */
    public static final class Intro {

        private String m_text = "";
        private final StringBuilder m_elements = new StringBuilder();

        Intro() {
        }

        /** @return a cursor that sets the intro's text */
        public TextCursor newCursor() {
            return new TextCursor(t -> m_text = t);
        }

        public void addH3(final String h3) {
            m_elements.append("<h3>").append(h3).append("</h3>");
        }

        public void addB(final String b) {
            m_elements.append("<b>").append(b).append("</b>");
        }

        /** @return the intro as HTML */
        public String getHtml() {
            return m_text + m_elements;
        }
    }
}
