// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import java.io.IOException;
import java.io.InputStream;

import org.knime.core.node.config.Config;
import org.w3c.dom.Element;

/** Node settings: a {@link Config} whose nested configs are node settings too. */
public class NodeSettings extends Config implements NodeSettingsRO, NodeSettingsWO {

    /** @param key the settings' key */
    public NodeSettings(final String key) {
        super(key);
    }

    @Override
    protected Config getInstance(final String key) {
        return new NodeSettings(key);
    }

    @Override
    public NodeSettings addNodeSettings(final String key) {
        return (NodeSettings)addConfig(key);
    }

    @Override
    public void addNodeSettings(final NodeSettings settings) {
        settings.copyTo(addNodeSettings(settings.getKey()));
    }

    @Override
    public NodeSettings getNodeSettings(final String key) throws InvalidSettingsException {
        return (NodeSettings)getConfig(key);
    }

    /**
     * Reads settings from settings XML.
     * @param in the stream, left open
     * @return the settings read
     * @throws IOException if the stream holds no settings XML
     */
    public static NodeSettings loadFromXML(final InputStream in) throws IOException {
        Element root = parseXML(in);
        NodeSettings s = new NodeSettings(getKey(root));
        s.readFrom(root);
        return s;
    }
}
