// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

/** Thrown by a dialog that cannot be opened with the given input. */
public class NotConfigurableException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotConfigurableException(final String s) { super(s); }
    public NotConfigurableException(final String s, final Throwable cause) { super(s, cause); }
}
