// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

/** Thrown when an execution is canceled by the user. */
public class CanceledExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public CanceledExecutionException() { super("Execution canceled"); }
    public CanceledExecutionException(final String s) { super(s); }
}
