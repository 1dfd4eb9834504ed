/*
 * Adds loop-refinement settings to a shared dialog base. The base constructor and its helper calls
 * build the input column chooser, the output column structure and the job control tab, and this
 * class adds a log checkbox plus chain, loop start and loop end text fields. On both load and
 * save, the base handles its own keys first, then this class handles its keys using constants
 * taken from the model. The loop fields are stored as raw text and are not checked here.
 */
package com.draralin.knime.node.primerefineloop;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;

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

public class PrimeRefineLoopsNodeDialog extends SchrodNodeDialogPane
{

    JCheckBox m_includeLog;
    JTextField m_chainName;
    JTextField m_loopStart;
    JTextField m_loopEnd;

    protected PrimeRefineLoopsNodeDialog( final String tabName )
    {
        // The model's type lists decide which input columns and output types the base offers.
        super(tabName, PrimeRefineLoopsNodeModel.m_allowedInputTypes,
                PrimeRefineLoopsNodeModel.m_allowedOutputTypes);
        // Replaces the inherited logger so messages carry this dialog's class name.
        logger = NodeLogger.getLogger(PrimeRefineLoopsNodeDialog.class);

        // Rows are added to the inherited panel in call order, so the input column row comes first
        // and the output structure row second.
        addInputColumn("Column containing input:");

        addOutputColumnStructure();

        JPanel includeLogPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeLogPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        m_includeLog = new JCheckBox("Include log in output");
        includeLogPanel.add(m_includeLog);

        panel.add(includeLogPanel);

        JPanel loopPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        loopPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));

        JLabel chainNameLabel = new JLabel("Chain");
        // The 2 is only a width hint for layout; it does not limit how many characters can be
        // typed.
        m_chainName = new JTextField(2);
        JLabel loopStartLabel = new JLabel("Loop start");
        m_loopStart = new JTextField(5);
        JLabel loopEndLabel = new JLabel("Loop end");
        m_loopEnd = new JTextField(5);

        loopPanel.add(chainNameLabel);
        loopPanel.add(m_chainName);
        loopPanel.add(loopStartLabel);
        loopPanel.add(m_loopStart);
        loopPanel.add(loopEndLabel);
        loopPanel.add(m_loopEnd);

        panel.add(loopPanel);

        // Adds the job control tab after the main panel has been filled, using the table form of
        // the host chooser.
        addJobControlTab(SchrodDialogComponents.HostChooser.TABLE);
    }

    @Override
    protected void loadSettingsFrom( final NodeSettingsRO settings,
            final DataTableSpec[] specs ) throws NotConfigurableException
    {
        try
        {
            // Loads the base's shared settings first; an error there stops loading before this
            // class's fields are set.
            super.loadSettingsFrom(settings, specs);

            m_includeLog.setSelected(
                    settings.getBoolean(PrimeRefineLoopsNodeModel.CFG_INCLUDE_LOG));

            // Values are shown as stored, with no numeric check.
            m_chainName.setText(
                    settings.getString(PrimeRefineLoopsNodeModel.CFG_CHAIN_NAME));
            m_loopStart.setText(
                    settings.getString(PrimeRefineLoopsNodeModel.CFG_LOOP_START));
            m_loopEnd.setText(
                    settings.getString(PrimeRefineLoopsNodeModel.CFG_LOOP_END));
        }
        catch (InvalidSettingsException isex)
        {
            throw new NotConfigurableException(isex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo( final NodeSettingsWO settings )
            throws InvalidSettingsException
    {
        // The base writes its keys before this class adds its own.
        super.saveSettingsTo(settings);

        settings.addBoolean(PrimeRefineLoopsNodeModel.CFG_INCLUDE_LOG,
                m_includeLog.isSelected());
        settings.addString(PrimeRefineLoopsNodeModel.CFG_CHAIN_NAME,
                m_chainName.getText());
        // Saved exactly as typed, including empty or non-numeric text.
        settings.addString(PrimeRefineLoopsNodeModel.CFG_LOOP_START,
                m_loopStart.getText());
        settings.addString(PrimeRefineLoopsNodeModel.CFG_LOOP_END,
                m_loopEnd.getText());
    }

}
