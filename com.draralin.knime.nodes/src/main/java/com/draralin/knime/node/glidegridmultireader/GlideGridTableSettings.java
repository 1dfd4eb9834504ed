package com.draralin.knime.node.glidegridmultireader;

import com.draralin.knime.readers.FileTableSettings;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Adds a per-file "save grid" flag array, parallel to the data file locations.
 */
public class GlideGridTableSettings extends FileTableSettings {
  
  public static final String CFGKEY_SAVE_GRID = "saveGrid";
  private boolean m_saveGrid[];

  public GlideGridTableSettings(NodeSettingsRO settings) throws InvalidSettingsException {
    super(settings);
    int numUrls = m_dataFileLocations.size();
    // An absent key or a stored null array reaches the fallback
    // below.
    m_saveGrid = settings.getBooleanArray(CFGKEY_SAVE_GRID, (boolean[]) null);
    if (m_saveGrid == null) {
      // No SaveGrid settings stored: default the 'save' flag of all loaded
      // Grids to false.
      m_saveGrid = new boolean[numUrls];
      Arrays.fill(m_saveGrid, false);
    }
  }
  
  public GlideGridTableSettings() {
  }
  
  @Override
  public void setDataFileLocations(List<URL> urls) {
    super.setDataFileLocations(urls);
    int numUrls = m_dataFileLocations.size();
    // Guard against configurations which do not contain this field saved.
    if (m_saveGrid == null) {
      m_saveGrid = new boolean[numUrls];
      Arrays.fill(m_saveGrid, false);
    }
  }
  
  public boolean[] getSaveGridArray() {
    return m_saveGrid;
  }
  
  protected void setSaveGridArray(boolean[] saveGrid) {
    // The given array is stored as is, without a copy.
    m_saveGrid = saveGrid;
  }

  
  public void saveToConfiguration(final NodeSettingsWO settings) {
    super.saveToConfiguration(settings);

    // A failure while writing the flags is swallowed, which leaves the key absent from the saved
    // settings.
    try {
      settings.addBooleanArray(CFGKEY_SAVE_GRID, m_saveGrid);
    } catch (Exception ex) {
    }
  }
}
