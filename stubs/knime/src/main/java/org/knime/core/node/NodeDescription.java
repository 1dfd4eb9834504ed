// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

/** What a node says about itself: name, icon, short description, port and view names. */
public abstract class NodeDescription {

    public abstract String getNodeName();

    public abstract String getIconPath();

    public abstract String getShortDescription();

    /** @return the name of the input port, or null if not described */
    public abstract String getInportName(int index);

    /** @return the name of the output port, or null if not described */
    public abstract String getOutportName(int index);

    /** @return the name of the view, or null if not described */
    public abstract String getViewName(int index);
}
