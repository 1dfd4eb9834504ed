// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.node.v28;

import java.util.function.Consumer;

/** Sets the text content of the description element it was made for. */
public final class TextCursor {

    private final Consumer<String> m_setter;

    TextCursor(final Consumer<String> setter) {
        m_setter = setter;
    }

    public void setTextValue(final String text) {
        m_setter.accept(text);
    }
}
