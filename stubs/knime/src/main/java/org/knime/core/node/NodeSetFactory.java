// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import java.util.Collection;

import org.knime.core.node.config.ConfigRO;

/** Offers a set of nodes made by one factory class with different additional settings. */
public interface NodeSetFactory {

    /** @return the ids of the nodes offered */
    Collection<String> getNodeFactoryIds();

    /** @return the factory class of the node */
    Class<? extends NodeFactory<? extends NodeModel>> getNodeFactory(String id);

    /** @return the category the node is listed under */
    String getCategoryPath(String id);

    /** @return the id of the node after which this one is listed, or "" */
    String getAfterID(String id);

    /** @return the settings handed to the factory's loadAdditionalFactorySettings */
    ConfigRO getAdditionalSettings(String id);
}
