// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

/** Holds a node's progress and message. */
public interface NodeProgressMonitor {

    /** @return progress 0..1, or null if none was set */
    Double getProgress();

    /** @return the last message, or null */
    String getMessage();

    /** Clears progress and message. */
    void reset();
}
