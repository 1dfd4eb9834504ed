// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.workflow;

/** Implemented by loop start nodes that decide when their loop ends. */
public interface LoopStartNodeTerminator {

    /** @return whether the loop has run its last iteration */
    boolean terminateLoop();
}
