// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.VariableType;

/**
 * The model of a node: its settings, configure and execute. The host (org.knime.core.node.Node)
 * calls the protected methods.
 */
public abstract class NodeModel {

    private final PortType[] m_inPortTypes;
    private final PortType[] m_outPortTypes;

    /** The views open on this model. */
    final List<NodeView<?>> m_views = new CopyOnWriteArrayList<>();

    /**
     * Flow variables available to this node, by name: the host puts those of the upstream
     * nodes in before configure/execute; the node's pushes add to them, last pushed last.
     */
    final Map<String, FlowVariable> m_flowVariables = Collections.synchronizedMap(new LinkedHashMap<>());

    /** The credentials the host offers; none unless the host sets them. */
    CredentialsProvider m_credentialsProvider = new CredentialsProvider(Collections.emptyList());

    private volatile String m_warningMessage;

    /** Creates a model with the given number of table in- and outputs. */
    protected NodeModel(final int nrInDataPorts, final int nrOutDataPorts) {
        this(tablePorts(nrInDataPorts), tablePorts(nrOutDataPorts));
    }

    /** Creates a model with the given port types. */
    protected NodeModel(final PortType[] inPortTypes, final PortType[] outPortTypes) {
        m_inPortTypes = inPortTypes.clone();
        m_outPortTypes = outPortTypes.clone();
    }

    private static PortType[] tablePorts(final int n) {
        PortType[] types = new PortType[n];
        Arrays.fill(types, BufferedDataTable.TYPE);
        return types;
    }

    public final int getNrInPorts() {
        return m_inPortTypes.length;
    }

    public final int getNrOutPorts() {
        return m_outPortTypes.length;
    }

    public final PortType getInPortType(final int index) {
        return m_inPortTypes[index];
    }

    public final PortType getOutPortType(final int index) {
        return m_outPortTypes[index];
    }

    /** @return the logger of this model's class */
    protected final NodeLogger getLogger() {
        return NodeLogger.getLogger(getClass());
    }

    // ------------------------------------------------------------ settings

    protected abstract void saveSettingsTo(NodeSettingsWO settings);

    protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

    // ------------------------------------------------------------ configure

    /**
     * Configures a node with port inputs. The default handles table ports only and hands the
     * table specs to {@link #configure(DataTableSpec[])}.
     */
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        DataTableSpec[] specs = new DataTableSpec[inSpecs.length];
        for (int i = 0; i < inSpecs.length; i++) {
            if (inSpecs[i] != null && !(inSpecs[i] instanceof DataTableSpec)) {
                throw new IllegalStateException("Node has non-table input port " + i
                    + "; it must override configure(PortObjectSpec[])");
            }
            specs[i] = (DataTableSpec)inSpecs[i];
        }
        return configure(specs);
    }

    /** Configures a node with table inputs; a node with table ports overrides this. */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        throw new IllegalStateException(getClass().getName() + " overrides neither configure method");
    }

    // ------------------------------------------------------------ execute

    /**
     * Executes a node with port inputs. The default handles table ports only and hands the
     * tables to {@link #execute(BufferedDataTable[], ExecutionContext)}.
     */
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
        BufferedDataTable[] tables = new BufferedDataTable[inObjects.length];
        for (int i = 0; i < inObjects.length; i++) {
            if (inObjects[i] != null && !(inObjects[i] instanceof BufferedDataTable)) {
                throw new IllegalStateException("Node has non-table input port " + i
                    + "; it must override execute(PortObject[], ExecutionContext)");
            }
            tables[i] = (BufferedDataTable)inObjects[i];
        }
        return execute(tables, exec);
    }

    /** Executes a node with table inputs; a node with table ports overrides this. */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
        throws Exception {
        throw new IllegalStateException(getClass().getName() + " overrides neither execute method");
    }

    protected abstract void reset();

    // ------------------------------------------------------------ internals

    protected abstract void loadInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    protected abstract void saveInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    // ------------------------------------------------------------ messages and views

    /** Sets (or clears with null) the warning shown for the node. */
    protected final void setWarningMessage(final String warningMessage) {
        m_warningMessage = warningMessage;
        if (warningMessage != null) {
            NodeLogger.getLogger(getClass()).warn(warningMessage);
        }
    }

    /** @return the warning last set, or null */
    final String getWarningMessage() {
        return m_warningMessage;
    }

    /** Tells the open views that the model's content changed. */
    protected final void notifyViews(final Object arg) {
        for (NodeView<?> v : m_views) {
            v.updateModel(arg);
        }
    }

    /** Tells the open views that the model's state changed. */
    protected final void stateChanged() {
        for (NodeView<?> v : m_views) {
            v.callModelChanged();
        }
    }

    // ------------------------------------------------------------ flow variables

    protected final void pushFlowVariableString(final String name, final String value) {
        push(new FlowVariable(name, value));
    }

    protected final void pushFlowVariableInt(final String name, final int value) {
        push(new FlowVariable(name, value));
    }

    protected final void pushFlowVariableDouble(final String name, final double value) {
        push(new FlowVariable(name, value));
    }

    /** Puts the variable last, replacing one of the same name. */
    private void push(final FlowVariable v) {
        synchronized (m_flowVariables) {
            m_flowVariables.remove(v.getName());
            m_flowVariables.put(v.getName(), v);
        }
    }

    /**
     * @return the value of the string variable of that name
     * @throws NoSuchElementException if there is no string variable of that name
     */
    protected final String peekFlowVariableString(final String name) {
        FlowVariable v = m_flowVariables.get(name);
        if (v == null || v.getType() != FlowVariable.Type.STRING) {
            throw new NoSuchElementException("No such variable \"" + name + "\" of type String");
        }
        return v.getStringValue();
    }

    /** @return the string, double and int variables available to this node, by name */
    public final Map<String, FlowVariable> getAvailableFlowVariables() {
        return getAvailableFlowVariables(new VariableType<?>[]{VariableType.StringType.INSTANCE,
            VariableType.DoubleType.INSTANCE, VariableType.IntType.INSTANCE});
    }

    /** @return the variables of the given types available to this node, by name */
    public final Map<String, FlowVariable> getAvailableFlowVariables(final VariableType<?>[] types) {
        Map<String, FlowVariable> result = new LinkedHashMap<>();
        synchronized (m_flowVariables) {
            List<FlowVariable> all = new ArrayList<>(m_flowVariables.values());
            for (FlowVariable v : all) {
                for (VariableType<?> t : types) {
                    if (t.isTypeOf(v)) {
                        result.put(v.getName(), v);
                    }
                }
            }
        }
        return result;
    }

    /** @return the credentials the workflow offers */
    protected final CredentialsProvider getCredentialsProvider() {
        return m_credentialsProvider;
    }
}
