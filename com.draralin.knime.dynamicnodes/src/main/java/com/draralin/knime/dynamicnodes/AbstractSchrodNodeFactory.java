/*
 * Builds a KNIME node's description from an XML node config bundled with the plug-in, so the
 * node's name, texts, ports and views come from that file. The config file name is read from the
 * factory settings under the key "schrod_node_config_file" and written back under the same key.
 * loadAdditionalFactorySettings loads the file through DynamicNodeUtils and replaces the config
 * that createNodeDescription reads. Until that happens, the config is a freshly constructed
 * NodeConfig.
 */
package com.draralin.knime.dynamicnodes;

import com.draralin.knime.dynamicnodes.nodeconfig.NodeConfig;

import java.io.IOException;
import java.math.BigInteger;

import javax.xml.bind.JAXBException;

import org.knime.core.node.DynamicNodeFactory;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDescription;
import org.knime.core.node.NodeDescription28Proxy;
import org.knime.core.node.NodeModel;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;
import org.knime.node.v28.FullDescriptionDocument;
import org.knime.node.v28.InPortDocument;
import org.knime.node.v28.IntroDocument;
import org.knime.node.v28.KnimeNodeDocument;
import org.knime.node.v28.OutPortDocument;
import org.knime.node.v28.PortsDocument;
import org.knime.node.v28.ViewDocument;
import org.knime.node.v28.ViewsDocument;

/**
 * 
 * Provides the common functionality to nodes whose properties are to be read
 * from a config file. Most observable changes of nodes can be done through this
 * config file
 * 
 * @param <M>
 *            The model this node expects
 */
public abstract class AbstractSchrodNodeFactory<M extends NodeModel> extends
		DynamicNodeFactory<NodeModel> {

	private String m_nodeName = "";
	private NodeConfig m_nodeConfig = new NodeConfig();
	/**
	 * Config file name relative to the bundle's "/nodeconfig/" folder; null until
	 * loadAdditionalFactorySettings has run.
	 */
	private String m_configFile;

	protected NodeConfig getConfig() {
		return m_nodeConfig;
	}

	protected String getSchrodNodeName() {
		return m_nodeName;
	}

	@Override
	protected NodeDescription createNodeDescription() {
		KnimeNodeDocument doc = KnimeNodeDocument.Factory.newInstance();
		KnimeNodeDocument.KnimeNode node = doc.addNewKnimeNode();

		node.setIcon("/icons/draralin.png");
		node.setName(m_nodeConfig.getName());
		node.setType(KnimeNodeDocument.KnimeNode.Type.MANIPULATOR);

		node.setShortDescription(m_nodeConfig.getDescription().getShortDesc());

		FullDescriptionDocument.FullDescription fullDesc = node
				.addNewFullDescription();
		IntroDocument.Intro intro = fullDesc.addNewIntro();
		// The config's intro text is set first, then a heading and the backend name in bold are
		// appended after it.
		intro.newCursor().setTextValue(m_nodeConfig.getDescription().getIntro());
		intro.addH3("Backend implementation");
		intro.addB(m_nodeConfig.getBackend().getName());

		PortsDocument.Ports ports = node.addNewPorts();

		InPortDocument.InPort inPort = ports.addNewInPort();
		inPort.setIndex(BigInteger.ZERO);
		// Only the first input port is described, so a config whose input ports list is empty
		// makes get(0) throw.
		String intext = m_nodeConfig.getInputConfig().getPorts().get(0).getText();
		inPort.setName(intext);
		inPort.newCursor().setTextValue(intext);

		OutPortDocument.OutPort outPort = ports.addNewOutPort();
		outPort.setIndex(BigInteger.ZERO);
		// Only the first output port is described; the same empty-list rule applies as for the
		// input port.
		String outtext = m_nodeConfig.getOutputConfig().getPorts().get(0).getText();
		outPort.setName(outtext);
		outPort.newCursor().setTextValue(outtext);


		ViewsDocument.Views views = node.addNewViews();
		ViewDocument.View view = views.addNewView();
		view.setIndex(BigInteger.ZERO);
		// Only the first view gets a name here, even though the number of views can come from the
		// config.
		view.setName(m_nodeConfig.getViewConfig().getViews().get(0).getText());


		// Wraps the version 2.8 XML document so KNIME can use it as a NodeDescription.
		return new NodeDescription28Proxy(doc);
	}

	protected void loadNodeConfig(String configFilename) throws JAXBException,
			IOException {
		// If either lookup or parsing throws, the assignment never happens and the previous config
		// stays in place.
		m_nodeConfig = DynamicNodeUtils.getNodeConfig(DynamicNodeUtils
				.getNodeConfigFile(configFilename));
	}

	@Override
	public void loadAdditionalFactorySettings(ConfigRO config)
			throws InvalidSettingsException {
		m_configFile = config.getString("schrod_node_config_file");
		// JAXB and IO failures are reported as InvalidSettingsException, and the superclass load
		// does not run.
		try {
			loadNodeConfig(m_configFile);
		} catch (JAXBException e) {
			throw new InvalidSettingsException("Could not read node config file " + m_configFile, e);
		} catch (IOException e) {
			throw new InvalidSettingsException("Could not read node config file " + m_configFile, e);
		}
		super.loadAdditionalFactorySettings(config);
	}

	@Override
	public void saveAdditionalFactorySettings(ConfigWO config) {
		// Writes the same key that loadAdditionalFactorySettings reads, so a saved factory can be
		// restored.
		config.addString("schrod_node_config_file", m_configFile);
		super.saveAdditionalFactorySettings(config);
	}

}
