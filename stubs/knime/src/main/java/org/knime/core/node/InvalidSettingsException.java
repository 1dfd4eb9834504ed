// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

/** Thrown when settings are missing or invalid. */
public class InvalidSettingsException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidSettingsException(final String s) { super(s); }
    public InvalidSettingsException(final Throwable cause) { super(cause); }
    public InvalidSettingsException(final String msg, final Throwable cause) { super(msg, cause); }
}
