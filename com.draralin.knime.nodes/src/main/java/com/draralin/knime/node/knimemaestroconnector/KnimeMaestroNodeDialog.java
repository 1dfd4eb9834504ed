/*
 * Dialog for the connector node. Beyond the parent's input and output column controls, it offers a
 * mode list, port and node identifier fields, an interactive checkbox and a command script.
 * Choosing a mode shows or hides the port and identifier fields, limits which output types can be
 * picked and sets the output column name. Picking the hypothesis output type forces the
 * output-only structure. The loaded is_input_available flag decides which modes can be chosen, and
 * saving writes the parent's entries first, then this dialog's keys.
 */
package com.draralin.knime.node.knimemaestroconnector;

import com.draralin.knime.util.CommandScriptArea;
import com.draralin.knime.util.SComboBox;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the "KNIME-Maestro Connector" Node.
 * 
 * 
 */
@SuppressWarnings("serial")
public class KnimeMaestroNodeDialog extends SchrodNodeDialogPane {

    // dialog related variables
    final String m_tabName = "KNIME-Maestro Connector";

    // dialog related
    private SComboBox<String> m_mode = null;
    private JTextField m_maestroPort = null;
    private JTextField m_nodeId = null;
    private JCheckBox m_runInteractively = null;
    private CommandScriptArea m_cmdScript = null;
    /**
     * Holds whether the loaded settings say an input is available. It starts true and is written
     * back unchanged on save.
     */
    private boolean m_isInputAvailable = true;

    /**
     * New pane for configuring the node.
     */
    protected KnimeMaestroNodeDialog(final String tabName) {
        super(tabName, KnimeMaestroNodeModel.m_allowedInputTypes, KnimeMaestroNodeModel.m_allowedOutputTypes);

        // set logger to the KnimeMaestroNodeDialog class
        logger = NodeLogger.getLogger(KnimeMaestroNodeDialog.class);

        // input column selection
        addInputColumn();

        JLabel modeLabel = new JLabel("Select a mode :");
        m_mode = new SComboBox<String>(KnimeMaestroNodeModel.m_modes);
        // Setting the row count to the number of modes lets the whole list open without scrolling.
        m_mode.setMaximumRowCount(KnimeMaestroNodeModel.m_modes.length);

        JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row at 30 pixels high while leaving its width unbounded.
        modePanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        modePanel.add(modeLabel);
        modePanel.add(m_mode);
        panel.add(modePanel);

        // output specs
        addOutputColumnStructure();

        // connect to a running Maestro
        JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        portPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        final JLabel portLabel = new JLabel("Maestro Port: ");
        portLabel.setToolTipText("Port number at which the Maestro runs");
        m_maestroPort = new JTextField(5);
        portPanel.add(portLabel);
        portPanel.add(m_maestroPort);
        panel.add(portPanel);

        // node identifier
        JPanel nodeIdPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        nodeIdPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        final JLabel nodeIdLabel = new JLabel("Node Identifier: ");
        m_nodeId = new JTextField(20);
        nodeIdPanel.add(nodeIdLabel);
        nodeIdPanel.add(m_nodeId);
        panel.add(nodeIdPanel);

        // interactive mode
        JPanel runInteractivePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_runInteractively = new JCheckBox("Run interactively");
        runInteractivePanel.add(m_runInteractively);
        panel.add(runInteractivePanel);

        // command line
        JPanel commandPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_cmdScript = new CommandScriptArea("Command Script:", "", 5, 15);
        commandPanel.add(m_cmdScript);
        panel.add(commandPanel);

        // other listeners
        components.m_outputColumnPanel.m_outputType_ComboBox.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent ae) {
                // a hypothesis output is always written as output only
                final boolean same = components.m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString()
                        .equals("Hypothesis .phypo");
                // Only the hypothesis type triggers this. Other output types leave the structure
                // choice as it is.
                if (same) {
                    components.m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem("Output only");
                }
            }
        });

        // adapt the dialog to the selected mode
        m_mode.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent ae) {
                final String selectedMode = m_mode.getSelectedItem().toString();

                // when the run mode is "running Maestro"
                if (selectedMode.equals("Existing Maestro session")) {
                    // The port and identifier fields are visible only in the existing-session
                    // mode. Every other mode hides them until that mode is chosen again.
                    portLabel.setVisible(true);
                    m_maestroPort.setVisible(true);
                    nodeIdLabel.setVisible(true);
                    m_nodeId.setVisible(true);
                } else {
                    portLabel.setVisible(false);
                    m_maestroPort.setVisible(false);
                    nodeIdLabel.setVisible(false);
                    m_nodeId.setVisible(false);
                }

                SComboBox outputTypeCB = components.m_outputColumnPanel.m_outputType_ComboBox;

                JTextField outputColName = components.m_outputColumnPanel.m_output_ColumnName;

                JCheckBox useColName = components.m_outputColumnPanel.m_useOutput_ColumnName;

                // The current type is read once before the loop, so selections made inside the
                // loop do not change what the last branch tests.
                String selectedType = outputTypeCB.getSelectedItem().toString();
                // Each pass enables or disables one item. The branch depends only on the mode, so
                // one mode choice settles every item.
                for (int i = 0; i < outputTypeCB.getItemCount(); i++) {
                    final String outputType = outputTypeCB.getItemAt(i).toString();

                    // The five selection modes make "String" the only enabled type and select it.
                    if (selectedMode.equals("Atom selection (as List)") || selectedMode.equals("Atom selection (as Names)")
                            || selectedMode.equals("Atom selection (as ASL)")
                            || selectedMode.equals("Residue selection (as List)")
                            || selectedMode.equals("Residue selection (as ASL)")) {
                        if (outputType.equals("String")) {
                            outputTypeCB.setItemEnable(i, true);
                            outputTypeCB.setSelectedItem("String");
                        } else {
                            outputTypeCB.setItemEnable(i, false);
                        }

                        // set the outputName + check if it is set
                        outputColName.setText(selectedMode);
                        // doClick is used so the checkbox's own listeners run. Because the box
                        // stays ticked after the first pass, the click happens at most once per
                        // mode change.
                        if (!useColName.isSelected()) {
                            useColName.doClick();
                        }
                    } else if (selectedMode.equals("Atom selection (as SMARTS)")) {
                        // SMARTS mode leaves only the "Smarts" type enabled and selects it, then
                        // names and ticks the output column as above.
                        if (outputType.equals("Smarts")) {
                            outputTypeCB.setItemEnable(i, true);
                            outputTypeCB.setSelectedItem("Smarts");
                        } else {
                            outputTypeCB.setItemEnable(i, false);
                        }
                        // set the outputName + check if it is set
                        outputColName.setText(selectedMode);
                        if (!useColName.isSelected()) {
                            useColName.doClick();
                        }
                    } else if (selectedMode.equals("Phase Hypothesis")) {
                        // Hypothesis mode leaves only the hypothesis file type enabled and selects
                        // it.
                        if (outputType.equals("Hypothesis .phypo")) {
                            outputTypeCB.setItemEnable(i, true);
                            outputTypeCB.setSelectedItem("Hypothesis .phypo");
                        } else {
                            outputTypeCB.setItemEnable(i, false);
                        }
                        // set the outputName + check if it is set
                        outputColName.setText(selectedMode);
                        if (!useColName.isSelected()) {
                            useColName.doClick();
                        }
                    } else {
                        // All other modes enable the three structure types and the hypothesis
                        // type, and disable the rest.
                        if (outputType.equals("Maestro") || outputType.equals("Sdf") || outputType.equals("Mol2")
                                || outputType.equals("Hypothesis .phypo")) {
                            outputTypeCB.setItemEnable(i, true);
                        } else {
                            outputTypeCB.setItemEnable(i, false);
                        }
                        // If the type chosen before the change is not one of those four, for
                        // example "String" left over from a selection mode, the first of the four
                        // is selected.
                        if (!selectedType.equals("Maestro") && !selectedType.equals("Sdf")
                                && !selectedType.equals("Mol2") && !selectedType.equals("Hypothesis .phypo")) {
                            outputTypeCB.setSelectedItem("Maestro");
                        }
                        // Clears the use-name checkbox that the other modes tick, again through
                        // doClick so its listeners run.
                        if (useColName.isSelected()) {
                            useColName.doClick();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        // Each getString or getBoolean throws if its key is absent. The catch turns that into
        // NotConfigurableException, so the dialog does not open and the parent's settings are
        // never loaded.
        try {
            // general panel
            m_maestroPort.setText(settings.getString("maestro_port"));
            m_nodeId.setText(settings.getString("node_id"));
            m_mode.setSelectedItem(settings.getString("mode"));
            m_cmdScript.setText(settings.getString("cmd_line"));
            m_runInteractively.setSelected(settings.getBoolean("run_interactively"));

            m_isInputAvailable = settings.getBoolean("is_input_available");

            // select the modes applicable for the current input
            if (!m_isInputAvailable) {
                // With no input, every mode is disabled and then four are enabled again: existing
                // session, all entries, selected entries and hypothesis.
                for (final String mode : KnimeMaestroNodeModel.m_modes) {
                    m_mode.setItemEnable(mode, false);
                }
                m_mode.setItemEnable("Existing Maestro session", true);
                m_mode.setItemEnable("All entries", true);
                m_mode.setItemEnable("Selected entries", true);
                m_mode.setItemEnable("Phase Hypothesis", true);
            } else {
                // With input, all modes become selectable, undoing any restriction left from an
                // earlier load.
                for (final String mode : KnimeMaestroNodeModel.m_modes) {
                    m_mode.setItemEnable(mode, true);
                }
            }

            // The parent loads last, only after every key of this dialog has been read.
            super.loadSettingsFrom(settings, specs);
        } catch (final InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // let the parents set the values
        super.saveSettingsTo(settings);

        // The port and identifier are saved as plain text even while hidden, so switching modes
        // keeps their values.
        settings.addString("maestro_port", m_maestroPort.getText());
        settings.addString("node_id", m_nodeId.getText());
        settings.addString("mode", m_mode.getSelectedItem().toString());
        settings.addString("cmd_line", m_cmdScript.getText());
        settings.addBoolean("run_interactively", m_runInteractively.isSelected());

        // add the field to tell whether this setting is aware of the input
        settings.addBoolean("is_input_available", m_isInputAvailable);
    }
}
