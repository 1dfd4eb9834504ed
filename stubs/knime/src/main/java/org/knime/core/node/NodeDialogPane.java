// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.VariableType;

/**
 * The settings dialog of a node: a panel of tabs. The host loads the settings and the input
 * specs into it, shows {@link #getPanel()} and, on OK, asks it to save the settings.
 */
public abstract class NodeDialogPane {

    private final JPanel m_panel = new JPanel(new BorderLayout());
    private final JTabbedPane m_tabs = new JTabbedPane();
    private final List<String> m_titles = new ArrayList<>();
    private final List<Component> m_components = new ArrayList<>();

    /**
     * Flow variables available to the node, by name; the host puts them in before the dialog
     * loads its settings.
     */
    final Map<String, FlowVariable> m_flowVariables = Collections.synchronizedMap(new LinkedHashMap<>());

    /** The credentials the host offers; none unless the host sets them. */
    CredentialsProvider m_credentialsProvider = new CredentialsProvider(Collections.emptyList());

    protected NodeDialogPane() {
        m_panel.add(m_tabs, BorderLayout.CENTER);
    }

    /** @return the panel holding all tabs */
    public final JPanel getPanel() {
        return m_panel;
    }

    /** Adds a tab showing the component (scrollable) after the existing ones. */
    public final void addTab(final String title, final Component comp) {
        m_titles.add(title);
        m_components.add(comp);
        m_tabs.addTab(title, new JScrollPane(comp));
    }

    /** Removes the tab of that title, if there is one. */
    public final void removeTab(final String name) {
        int i = m_titles.indexOf(name);
        if (i >= 0) {
            m_titles.remove(i);
            m_components.remove(i);
            m_tabs.removeTabAt(i);
        }
    }

    /** @return the component of the tab of that title, or null */
    public final Component getTab(final String title) {
        int i = m_titles.indexOf(title);
        return i >= 0 ? m_components.get(i) : null;
    }

    /**
     * Loads settings with the input port specs. The default handles table ports only and hands
     * the table specs to {@link #loadSettingsFrom(NodeSettingsRO, DataTableSpec[])}.
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {
        DataTableSpec[] tableSpecs = new DataTableSpec[specs.length];
        for (int i = 0; i < specs.length; i++) {
            if (specs[i] != null && !(specs[i] instanceof DataTableSpec)) {
                throw new IllegalStateException("Dialog of a node with non-table input port " + i
                    + " must override loadSettingsFrom(NodeSettingsRO, PortObjectSpec[])");
            }
            tableSpecs[i] = (DataTableSpec)specs[i];
        }
        loadSettingsFrom(settings, tableSpecs);
    }

    /** Loads settings with the input table specs; a dialog of a table node overrides this. */
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
        throws NotConfigurableException {
        throw new IllegalStateException(getClass().getName() + " overrides neither loadSettingsFrom method");
    }

    /** Saves the dialog's settings. */
    protected abstract void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException;

    /** The dialog was closed (OK or Cancel). */
    public void onClose() {
        // nothing by default
    }

    /** The dialog was canceled. */
    public void onCancel() {
        // nothing by default
    }

    /** @return the string, double and int variables available to the node, by name */
    public final Map<String, FlowVariable> getAvailableFlowVariables() {
        return getAvailableFlowVariables(new VariableType<?>[]{VariableType.StringType.INSTANCE,
            VariableType.DoubleType.INSTANCE, VariableType.IntType.INSTANCE});
    }

    /** @return the variables of the given types available to the node, by name */
    public final Map<String, FlowVariable> getAvailableFlowVariables(final VariableType<?>[] types) {
        Map<String, FlowVariable> result = new LinkedHashMap<>();
        synchronized (m_flowVariables) {
            for (FlowVariable v : m_flowVariables.values()) {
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
