// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

/** A node factory that can also make a model for a creation context (a dropped file). */
public abstract class ContextAwareNodeFactory<T extends NodeModel> extends NodeFactory<T> {

    public abstract T createNodeModel(NodeCreationContext context);
}
