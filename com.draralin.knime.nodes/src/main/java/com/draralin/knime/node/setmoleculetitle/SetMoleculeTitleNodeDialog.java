/*
 * Adds a chooser for the string column that supplies the new molecule title, placed below the
 * input column chooser from the shared dialog base. Loading keeps a reference to the incoming
 * settings and fills the combo box from the first input spec. Saving first copies those kept
 * settings. It then lets the base class write its keys, and finally writes the chosen title column
 * on top.
 */
package com.draralin.knime.node.setmoleculetitle;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class SetMoleculeTitleNodeDialog extends SchrodNodeDialogPane
{
    private JComboBox m_titleColumn;

    protected SetMoleculeTitleNodeDialog(final String tabName)
    {
        super(tabName);
        // The input column chooser only offers the types the model lists: Maestro, Sdf and Mol2.
        addInputColumn(SetMoleculeTitleNodeModel.m_allowedInputTypes);

        JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel titleLabel = new JLabel("Molecule title column :");
        m_titleColumn = new JComboBox();
        m_titleColumn.setRenderer(new DataColumnSpecListCellRenderer());
        m_titleColumn.setMinimumSize(new Dimension(100, 25));
        m_titleColumn.setMaximumSize(new Dimension(200, 25));

        titlePanel.add(titleLabel);
        titlePanel.add(m_titleColumn);

        panel.add(titlePanel);
    }

    private NodeSettingsRO _settings = null;

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec spec[]) throws NotConfigurableException
    {
        _settings = settings;

        super.loadSettingsFrom(settings, spec);

        if (spec[0] != null) {
            // This placeholder name is passed to validateInput when the settings hold no title
            // key, for example on a new node.
            String titleColumn = "** Unknown column **";
            try {
                titleColumn = settings.getString(SetMoleculeTitleNodeModel.CFG_MOLECULE_TITLE_COLUMN);
            }
            catch (Exception e) {
            }
            SchrodDialogComponents.validateInput(m_titleColumn, titleColumn, spec[0],
                    SetMoleculeTitleNodeModel.m_allowedTitleTypes);
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException
    {

        if (_settings != null) {
            // Copying the loaded settings first carries over keys that this dialog does not edit.
            // The writes below then overwrite the keys it does edit.
            _settings.copyTo(settings);
        }

        super.saveSettingsTo(settings);

        try {
            // With nothing selected, getName is called on null and the exception is swallowed. The
            // title key then keeps its copied value, or is left out if it was never loaded.
            settings.addString(
                    SetMoleculeTitleNodeModel.CFG_MOLECULE_TITLE_COLUMN,
                    ((DataColumnSpec) m_titleColumn.getSelectedItem()).getName());
        }
        catch (Exception e) {
        }

    }

}
