// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.util;

/** Thrown when a workflow's lock cannot be got. */
public class LockFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public LockFailedException(final String message) {
        super(message);
    }
}
