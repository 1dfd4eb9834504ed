package com.draralin.knime.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.DataAwareNodeDialogPane;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Base class for the dialog panes used for draralin nodes.
 * 
 * The class extends the {@linkplain DataAwareNodeDialogPane} class, so the input data is available
 * to the dialog.
 */

public abstract class SchrodDataAwareNodeDialogPane extends DataAwareNodeDialogPane {

  protected SchrodDialogComponents components;

  protected static final int DEFAULT_IN_PORT = 0;

  /**
   * Index into the specs used to load the input column settings. Set it with setInport before
   * settings are loaded.
   */
  private int m_inport = DEFAULT_IN_PORT;

  protected NodeLogger logger;

  protected JPanel panel = null;

  protected File m_tempDir = null;

  protected BufferedDataTable[] m_inData = null;

  /**
   * Components that were already disabled when a tab was disabled. Enabling the tab leaves these
   * disabled.
   */
  List<Component> m_disabledComponents = new ArrayList<>();

  protected SchrodDataAwareNodeDialogPane(final String tabName,
      final String[] allowedInTypes,
      final String[] allowedOutTypes) {
    // Initialize common components that are used in most of SDialogs
    components = new SchrodDialogComponents(allowedInTypes, allowedOutTypes);
    // Runs after components is built, because initPanels hands its panel to components.
    initPanels(tabName);
  }

  protected SchrodDataAwareNodeDialogPane(final String tabName) {
    components = new SchrodDialogComponents();
    initPanels(tabName);
  }

  private void initPanels(final String tabName) {
    final JPanel topPanel = new JPanel();
    panel = new JPanel();
    // Components add their widgets into this panel, which fills the named tab.
    components.panel = panel;

    topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
    topPanel.setLayout(new BorderLayout());
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    topPanel.add(BorderLayout.CENTER, panel);

    super.addTab(tabName, topPanel);
  }

  // Convenience component wrappers
  protected JComboBox addInputColumn() {
    return components.addInputColumn();
  }

  protected JComboBox addInputColumn(final String label) {
    return components.addInputColumn(label);
  }

  protected JComboBox addInputColumn(final String[] allowedInTypes) {
    return components.addInputColumn(allowedInTypes);
  }

  protected JComboBox addInputColumn(final String[] allowedInTypes,
      final String labelText) {
    return components.addInputColumn(allowedInTypes, labelText);
  }

  protected void setInport(final int inport) {
    m_inport = inport;
  }

  protected OutputColumnStructPanel addOutputColumnStructure() {
    return components.addOutputColumnStructure();
  }

  protected OutputColumnStructPanel
      addOutputColumnStructure(final String[] allowedOutTypes) {
    return components.addOutputColumnStructure(allowedOutTypes);
  }

  // Adds the job control tab using the default axis (-1)
  protected JPanel addJobControlTab(final SchrodDialogComponents.HostChooser guiComp) {
    return addJobControlTab(guiComp, -1);
  }

  protected JPanel addJobControlTab(final SchrodDialogComponents.HostChooser guiComp,
      int axis) {
    JPanel hostChooserPanel = components.addJobControlTab(guiComp, axis);
    // The listener is only attached when the job control tab created a host combo box.
    if (components.m_hostComboBox != null) {
      components.m_hostComboBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent ae) {
          hostComboBoxActionPerformed(ae);
        }
      });
    }

    // finally, add the tab to the dialog
    super.addTab("Job control", hostChooserPanel);

    return hostChooserPanel;
  }

  public JComboBox hostCombobox() {
    return components.m_hostComboBox;
  }

  protected void hostComboBoxActionPerformed(final ActionEvent event) {
    // default empty action
  }

  protected void loadSettingsFrom(final NodeSettingsRO settings,
      final PortObject[] data) throws NotConfigurableException {

    // One slot per port. Non-table ports get null data, and null port objects get a null spec.
    final int numInPorts = data.length;
    m_inData = new BufferedDataTable[numInPorts];
    final PortObjectSpec[] pos = new PortObjectSpec[numInPorts];

    for (int i = 0; i < numInPorts; i++) {
      if (data[i] instanceof BufferedDataTable) {
        m_inData[i] = (BufferedDataTable) data[i];
      } else {
        m_inData[i] = null;
      }

      pos[i] = (data[i] != null) ? data[i].getSpec() : null;
    }

    loadSettingsFrom(settings, pos);
  }

  protected void loadSettingsFrom(final NodeSettingsRO settings,
      final PortObjectSpec[] portSpecs) throws NotConfigurableException {

    final int numInPorts = portSpecs.length;
    final DataTableSpec[] dts = new DataTableSpec[numInPorts];

    for (int i = 0; i < numInPorts; i++) {
      if (portSpecs[i] instanceof DataTableSpec) {
        // Specs that are not DataTableSpec stay null in dts.
        dts[i] = (portSpecs[i] != null) ? (DataTableSpec) portSpecs[i] : null;
      }
    }

    loadSettingsFrom(settings, dts);
  }

  /**
   * Holds the last loaded settings so saveSettingsTo can carry over keys that this class does not
   * manage.
   */
  private NodeSettingsRO _settings = null;

  /*
   * Override this in the subclass, typically followed by calls to super.loadSettingsFrom(args,
   * specs), then population of list box features etc. with new values based on the new specs. 
   */
  protected void loadSettingsFrom(final NodeSettingsRO settings,
      final DataTableSpec[] specs) throws NotConfigurableException {
    _settings = settings;

    try {
      // An index past the spec array, like any other exception except InvalidSettingsException, is
      // only logged. The remaining loads in this block are then skipped.
      components.loadInputSelectorSettings(settings, specs[m_inport]);
      components.loadOutputSelectorSettings(settings);
      components.loadJobControlSettings(settings);
    } catch (final InvalidSettingsException isex) {
      // Turning the error into NotConfigurableException keeps the dialog from opening with invalid
      // settings.
      throw new NotConfigurableException(isex.getMessage());
    } catch (Exception ex) {
      if (logger != null) {
        logger.warn(ex.getMessage());
      } else {
        // the logger is set by the extending class and may be missing
        ex.printStackTrace();
      }
    }
  }

  /**
   * Save modifications made by this dialog into the argument settings.
   * 
   * @param settings The node dialog settings.
   * @throws InvalidSettingsException Definitely thrown, when the user settings are of no avail.
   */
  protected void saveSettingsTo(final NodeSettingsWO settings)
      throws InvalidSettingsException {
    if (_settings != null) {
      // Copies the loaded settings first, so the component saves below overwrite their own keys
      // and leave the rest intact.
      _settings.copyTo(settings);
    }

    try {
      components.saveInputColumnSettings(settings);
      components.saveOutputColumnSettings(settings);
      components.saveJobControlSettings(settings);
    } catch (final InvalidSettingsException isEx) {
      // Rethrown so the settings are rejected. Other exceptions are only logged, which can leave
      // the settings partly saved.
      throw isEx;
    } catch (Exception ex) {
      if (logger != null) {
        logger.warn(ex.getMessage());
      } else {
        // the logger is set by the extending class and may be missing
        ex.printStackTrace();
      }
    }
  }

  /**
   * Sets a tab to be enabled or disabled.
   * 
   * @param tabName The tab name
   * @param enable If true then enable the tab, otherwise disable
   */
  public void setEnabled(String tabName, boolean enable) {
    if (!enable) {
      // The record is reset only when disabling. Disabling a tab that is already disabled records
      // every component, so a later enable leaves them all disabled.
      m_disabledComponents.clear();
    }
    setEnabled((Container) getTab(tabName), enable);
  }

  /*
   * Recursively enables or disables the components of the container, keeping
   * components that were already disabled before disabled.
   */
  private void setEnabled(final Container container, boolean enable) {
    for (Component c : container.getComponents()) {
      if (enable) {
        if (!m_disabledComponents.contains(c)) {
          c.setEnabled(enable);
        }
      } else {
        // disable and remember what was disabled prior
        if (!c.isEnabled()) {
          m_disabledComponents.add(c);
        } else {
          c.setEnabled(enable);
        }
      }

      // recurse into nested container components
      if (c instanceof Container) {
        // Recurses into nested components, so a whole tab is handled at every depth.
        setEnabled((Container) c, enable);
      }
    }
  }

  protected String readFileIntoBase64String(final String filename) {

    // With m_tempDir null, the file is resolved relative to the working directory. A missing file
    // yields an empty string.
    File tempFile = new File(m_tempDir, filename);
    String base64Data = "";
    if (tempFile.exists()) {
      base64Data = MAEFileUtils.readFileIntoBase64String(tempFile);
    } else if (logger != null) {
      logger.debug("The file '" + tempFile + "' does not exist.");
    }
    return base64Data;
  }

}
