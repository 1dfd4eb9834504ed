/*
 * Registers one node per id listed in the bundle's nodeconfig/node-config.props and builds every
 * one with PythonPanelNodeFactory. The properties load once at class initialization, and a failure
 * there aborts initialization. Each id's value is a config file name, parsed again on each
 * category lookup and passed to the factory through the additional settings.
 */
package com.draralin.knime.dynamicnodes;

import com.draralin.knime.dynamicnodes.nodeconfig.NodeConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.eclipse.core.runtime.FileLocator;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSetFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.config.ConfigRO;

public class SchrodNodeSetFactory implements NodeSetFactory{
	
	public static final String SCHROD_NODE_ID = "schrod_node_id";
	public static final String SCHROD_NODE_CONFIG_FILE = "schrod_node_config_file";
	
	/*
	 * Retrieve the list of node ids from "node-config.props";
	 * each id maps to a node config file in the plugin's
	 * nodeconfig/ directory.
	 */
	private static Collection<String> SCHROD_PYTHON_CLASSES = new ArrayList<>();
	private static Properties schrodPythonProperties = new Properties();
	static {
		try {
			URL fileURL = DynamicNodePlugin.getDefault().getBundle().getEntry("/nodeconfig/node-config.props");
			fileURL = FileLocator.resolve(fileURL);
			
			try (FileInputStream in = new FileInputStream(fileURL.getPath())) {
				schrodPythonProperties.load(in);
			}
			// The ids are the property keys, in the order the Properties key set returns them.
			SCHROD_PYTHON_CLASSES = schrodPythonProperties.keySet().stream()
					.map(k -> k.toString()).collect(Collectors.toList());
		} catch (Exception ex) {
			throw new RuntimeException("Could not initialize the schrod properties.", ex);
		}
	}
	
	
	@Override
	public Collection<String> getNodeFactoryIds() {
		return SCHROD_PYTHON_CLASSES;
	}

	@Override
	public Class<? extends NodeFactory<? extends NodeModel>> getNodeFactory(String id) {
		return PythonPanelNodeFactory.class;
	}

	@Override
	public String getCategoryPath(String id) {
		NodeConfig nodeConfig = null;
		// parse the node config
		try {
			// The config file is read and parsed on every call, and a read or parse error becomes
			// a RuntimeException.
			nodeConfig = DynamicNodeUtils.getNodeConfig(DynamicNodeUtils.getNodeConfigFile(schrodPythonProperties.getProperty(id)));
		} catch (JAXBException | IOException e) {
			throw new RuntimeException("Could not read the node config for " + id + ".", e);
		}
		return nodeConfig.getCategory();
	}

	@Override
	public String getAfterID(String id) {
		return "";
	}

    @Override
    public ConfigRO getAdditionalSettings(String id) {
        // The factory finds its node id and config file name under these two keys.
        NodeSettings settings = new NodeSettings("schrod-python-factory");

        settings.addString(SCHROD_NODE_ID, id);
        settings.addString(SCHROD_NODE_CONFIG_FILE, schrodPythonProperties.getProperty(id));
        
        return settings;
    }
    
}
