// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

/**
 * A factory whose node is defined at run time by additional settings (from a node set
 * factory); it must describe its node itself.
 */
public abstract class DynamicNodeFactory<T extends NodeModel> extends NodeFactory<T> {

    @Override
    protected abstract NodeDescription createNodeDescription();
}
