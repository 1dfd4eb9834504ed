/*
 * Dialog for the unit converter node. It adds the parent's input column picker and a combo box
 * holding the two conversion directions. On save it first copies every key it last loaded, then
 * writes the parent's entries, then the chosen direction under the model's conversion-type key.
 */
package com.draralin.knime.node.kjkcalconverter;

import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class kJkcalConverterNodeDialog extends SchrodNodeDialogPane {

    private JComboBox m_conversionType;

    protected kJkcalConverterNodeDialog(final String tabName) {
        // The pane is titled "Converter" whatever name is passed in, and the parent limits the
        // column choice to the model's allowed input types.
        super("Converter", kJkcalConverterNodeModel.m_allowedInputTypes, kJkcalConverterNodeModel.m_allowedOutputTypes);

        // set logger to this dialog class
        logger = NodeLogger.getLogger(kJkcalConverterNodeDialog.class);

        addInputColumn("Column to convert:");
        
        JPanel converterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel converterLabel = new JLabel("Conversion type:");
        // The items come from the model's converter list, so they are the same strings the model
        // compares against when it picks the conversion direction.
        m_conversionType = new JComboBox(kJkcalConverterNodeModel.m_converters.toArray());
        converterPanel.add(converterLabel);
        converterPanel.add(m_conversionType);

        panel.add(converterPanel);
    }

    private NodeSettingsRO _settings = null;

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) 
            throws NotConfigurableException {
        _settings = settings;
        super.loadSettingsFrom(settings, specs);
        try {
            // If the key is absent, a warning is logged and the combo keeps its current selection,
            // which starts as the first converter.
            m_conversionType.setSelectedItem(settings.getString(kJkcalConverterNodeModel.CFG_CONVERSION_TYPE));
        } catch (InvalidSettingsException isEx) {logger.warn(isEx.getMessage());}
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        
        // keep the previously loaded settings that are not set here
        if(_settings != null) _settings.copyTo(settings);
        
        // The parent's entries and the direction are added after the copy of the loaded settings,
        // so keys this dialog does not edit, such as the model's extra column keys, are carried
        // along.
        super.saveSettingsTo(settings);
        
        settings.addString(kJkcalConverterNodeModel.CFG_CONVERSION_TYPE, m_conversionType.getSelectedItem().toString());
    }
}
