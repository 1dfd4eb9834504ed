// Part of the KNIME stand-in (stubs/knime): the host's side of one node (a factory and its model), as
// KNIME's Node class is: it calls the protected methods of NodeFactory, NodeModel, NodeDialogPane and
// NodeView that only the host may call (settings, configure, execute, dialog, views, flow variables).
package org.knime.core.node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

/** A node as the host runs it. */
public final class Node {

    private final NodeFactory<NodeModel> m_factory;

    private final NodeModel m_model;

    /** Creates the node's model from the factory. */
    @SuppressWarnings("unchecked")
    public Node(final NodeFactory<? extends NodeModel> factory) {
        m_factory = (NodeFactory<NodeModel>)factory;
        m_model = m_factory.createNodeModel();
    }

    /**
     * Creates a factory as the host does: a new instance, then (for a node-set node) its additional settings
     * loaded, then initialised.
     */
    public static NodeFactory<? extends NodeModel> createFactory(final Class<?> factoryClass,
        final ConfigRO additionalSettings) throws Exception {
        NodeFactory<?> f = (NodeFactory<?>)factoryClass.getDeclaredConstructor().newInstance();
        if (additionalSettings != null) {
            f.loadAdditionalFactorySettings(additionalSettings);
        }
        f.init();
        return f;
    }

    public NodeFactory<NodeModel> getFactory() {
        return m_factory;
    }

    public NodeModel getModel() {
        return m_model;
    }

    /** @return the node's name as the factory gives it */
    public String getName() {
        return m_factory.getNodeName();
    }

    public int getNrInPorts() {
        return m_model.getNrInPorts();
    }

    public int getNrOutPorts() {
        return m_model.getNrOutPorts();
    }

    /** @return whether the in-port may stay unconnected */
    public boolean isInPortOptional(final int port) {
        return m_model.getInPortType(port).isOptional();
    }

    /** Validates the settings, then loads them into the model. */
    public void loadSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_model.validateSettings(settings);
        m_model.loadValidatedSettingsFrom(settings);
    }

    /** @return the model's current settings */
    public NodeSettings getSettings() {
        NodeSettings s = new NodeSettings("model");
        m_model.saveSettingsTo(s);
        return s;
    }

    /** Puts the flow variables the node's upstream nodes pass on into the model. */
    public void setFlowVariables(final Map<String, FlowVariable> vars) {
        synchronized (m_model.m_flowVariables) {
            m_model.m_flowVariables.clear();
            m_model.m_flowVariables.putAll(vars);
        }
    }

    /** @return the flow variables the node passes on (its upstream's and its own) */
    public Map<String, FlowVariable> getFlowVariables() {
        synchronized (m_model.m_flowVariables) {
            return new LinkedHashMap<>(m_model.m_flowVariables);
        }
    }

    /** @return the warning the model set last, or null */
    public String getWarningMessage() {
        return m_model.getWarningMessage();
    }

    public PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        m_model.setWarningMessage(null);
        return m_model.configure(inSpecs);
    }

    /** @return the node's outputs; a model without outputs may return null, which stands for none */
    public PortObject[] execute(final PortObject[] inData, final ExecutionContext exec) throws Exception {
        PortObject[] out = m_model.execute(inData, exec);
        return out == null ? new PortObject[getNrOutPorts()] : out;
    }

    /** @return whether the node has a dialog */
    public boolean hasDialog() {
        return m_factory.hasDialog();
    }

    /** @return a new dialog of the node */
    public NodeDialogPane createDialog() {
        return m_factory.createNodeDialogPane();
    }

    /** @return a new dialog of the node with the settings and input specs (or data) loaded, see loadDialog */
    public NodeDialogPane createDialog(final NodeSettingsRO settings, final PortObjectSpec[] specs,
        final PortObject[] data) throws NotConfigurableException {
        NodeDialogPane pane = createDialog();
        loadDialog(pane, settings, specs, data);
        return pane;
    }

    /**
     * Loads the settings and input specs (or, for a data-aware dialog, the input data where given) into the
     * node's dialog, with the node's flow variables.
     */
    public void loadDialog(final NodeDialogPane pane, final NodeSettingsRO settings, final PortObjectSpec[] specs,
        final PortObject[] data) throws NotConfigurableException {
        synchronized (pane.m_flowVariables) {
            pane.m_flowVariables.clear();
            pane.m_flowVariables.putAll(getFlowVariables());
        }
        if (pane instanceof DataAwareNodeDialogPane && data != null) {
            ((DataAwareNodeDialogPane)pane).loadSettingsFrom(settings, data);
        } else {
            pane.loadSettingsFrom(settings, specs);
        }
    }

    /** Saves the dialog's settings, validates them against the model and loads them into it. */
    public NodeSettings applyDialog(final NodeDialogPane pane) throws InvalidSettingsException {
        NodeSettings s = new NodeSettings("model");
        pane.saveSettingsTo(s);
        loadSettings(s);
        return s;
    }

    /** Opens the node's views in windows. */
    public List<NodeView<?>> openViews() {
        List<NodeView<?>> views = new ArrayList<>();
        for (int i = 0; i < m_factory.getNrNodeViews(); i++) {
            NodeView<?> v = m_factory.createNodeView(i, m_model);
            v.callModelChanged();
            v.openView(getName() + " - view " + i);
            views.add(v);
        }
        return views;
    }
}
