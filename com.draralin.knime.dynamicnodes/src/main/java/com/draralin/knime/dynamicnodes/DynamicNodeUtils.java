/*
 * Finds a node config XML file inside this plug-in's bundle and parses it with JAXB into a
 * NodeConfig. Callers pass getNodeConfigFile's result into getNodeConfig.
 */
package com.draralin.knime.dynamicnodes;

import com.draralin.knime.dynamicnodes.nodeconfig.NodeConfig;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.eclipse.core.runtime.FileLocator;

/**
 * 
 * Utilities for dynamic nodes
 * 
 */
public class DynamicNodeUtils {

	/**
	 * Gets the Node config file object for this Node
	 */
	public static File getNodeConfigFile(String configFilename)
			throws IOException {
		URL fileURL = DynamicNodePlugin.getDefault().getBundle()
				.getEntry("/nodeconfig/" + configFilename);
		// Resolving turns the bundle-relative entry URL into a URL whose path can be opened as a
		// local File.
		fileURL = FileLocator.resolve(fileURL);
		return new File(fileURL.getPath());
	}

	public static NodeConfig getNodeConfig(File configFile) throws JAXBException,
			IOException {
		// Checking first means a missing file fails with an IOException naming its absolute path,
		// rather than failing inside JAXB.
		if (!configFile.exists()) {
			throw new IOException("Config file does not exist:"
					+ configFile.getAbsolutePath());
		}

		JAXBContext jaxbContext;
		// A new JAXB context is built on every call.
		jaxbContext = JAXBContext.newInstance(NodeConfig.class);
		Unmarshaller jaxbUnmarshaller;
		jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		return (NodeConfig) jaxbUnmarshaller.unmarshal(configFile);
	}
}
