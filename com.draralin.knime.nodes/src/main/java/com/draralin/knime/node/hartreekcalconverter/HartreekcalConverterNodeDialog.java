package com.draralin.knime.node.hartreekcalconverter;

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

public class HartreekcalConverterNodeDialog extends SchrodNodeDialogPane {

  private JComboBox m_conversionType;

  protected HartreekcalConverterNodeDialog(final String tabName) {
    super(
        "Converter",
        HartreekcalConverterNodeModel.m_allowedInputTypes,
        HartreekcalConverterNodeModel.m_allowedOutputTypes);
    logger = NodeLogger.getLogger(HartreekcalConverterNodeDialog.class);

    addInputColumn("Column to convert:");

    // Add UI input controls to the dialog pane
    JPanel converterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    JLabel converterLabel = new JLabel("Conversion type:");

    // Dropdown for conversion type
    m_conversionType = new JComboBox(HartreekcalConverterNodeModel.m_converters.toArray());

    // add the components to the panel
    converterPanel.add(converterLabel);
    converterPanel.add(m_conversionType);

    // add the panel:
    panel.add(converterPanel);
  }

  private NodeSettingsRO _settings = null;

  /**
   * The incoming settings are kept so that saveSettingsTo can copy them first and keep any keys
   * this pane does not edit.
   */
  @Override
  protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
    // we'll save this and run a copyTo later.
    _settings = settings;

    super.loadSettingsFrom(settings, specs);

    // Populate conversion type
    try {
      // If the key is missing, only a warning is logged and the combo box keeps its current
      // selection.
      m_conversionType.setSelectedItem(settings.getString(HartreekcalConverterNodeModel.CFG_CONVERSION_TYPE));
    } catch (InvalidSettingsException isEx) {
      logger.warn(isEx.getMessage());
    }
  }

  /**
   * Save the settings back to the model; uses a copyTo approach towards settings, so all settings
   * not modified by this UI pane (if any) will be retained.
   * {@inheritDoc}
   */
  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
    // if there was an initial setting, copy it all over
    if (_settings != null)
      _settings.copyTo(settings);

    // Order matters: the old settings are copied first, then super and the conversion type are
    // written, so the freshly chosen values overwrite the copied ones.
    super.saveSettingsTo(settings);

    // Save the conversion type
    settings.addString(HartreekcalConverterNodeModel.CFG_CONVERSION_TYPE, m_conversionType.getSelectedItem()
        .toString());
  }

}
