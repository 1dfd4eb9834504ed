/*
 * Builds the settings dialog for a reader node that loads several Glide Grid files. Each file sits
 * in a table row holding its location and a saveGRID flag, and a click on a flag cell toggles it.
 * The top panel adds an "Add origin columns" checkbox and a flow-variable picker whose Add button
 * appends the variable's string value as a new row. loadSettingsFrom rebuilds the rows, checkbox
 * and variable list from stored settings. saveSettingsTo first copies the last loaded settings,
 * then overwrites them with the table contents, checkbox state and chosen variable name.
 */
package com.draralin.knime.node.glidegridmultireader;

import com.draralin.knime.readers.MultiFileReaderDialog;
import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.util.SKFileFilter;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableColumnModel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

class GlideGridMultiReaderNodeDialog extends MultiFileReaderDialog {

  /**
   * The fully qualified class name serves as the file history key, so this dialog keeps its own
   * list of recent files.
   */
  private static final String FILE_HISTORY_ID = GlideGridMultiReaderNodeDialog.class.getName();

  /**
   * Backs the checkbox; it is stored under "add_origin_columns" and defaults to false.
   */
  SettingsModelBoolean m_addOriginColumnSM;
  private DialogComponentBoolean m_addOriginColumn;
  private JComboBox m_flowVariableCB;

  /**
   * Preferred pixel width of the saveGRID column, applied in createTable.
   */
  protected static final int SAVEGRID_WIDTH = 50;
  
  GlideGridMultiReaderNodeDialog() {
    super();
    // The later casts to GlideGridTableSettings in loadSettingsFrom and saveSettingsTo rely on the
    // settings always being this subclass.
    m_frSettings = new GlideGridTableSettings();
    this.logger = NodeLogger.getLogger(GlideGridMultiReaderNodeDialog.class);

    // Adds to addFilesPanel and topPanel, so both must already be non-null here.
    modifyTopPanel();

    setAllowedExtensions(ReaderUtils.GLIDEGRID_FILTERS);
    setHistoryId(FILE_HISTORY_ID);
    
    // Only clicks in the saveGRID column act, and they write the negated Boolean straight into the
    // model; a row holding false becomes true after one click and false again after a second.
    m_fileTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int col = m_fileTable.columnAtPoint(e.getPoint());
        if (col == GlideGridTable.SAVEGRID_COL) {
          // We handle only the clicking on a cell of the "saveGRID" column
          int row = m_fileTable.rowAtPoint(e.getPoint());
          Object val = m_fileTableModel.getValueAt(row, col);
          // A cell that does not hold a Boolean stays unchanged, but the table is still repainted.
          if (val instanceof Boolean) {
            boolean v = ((Boolean) val).booleanValue();
            m_fileTableModel.setValueAt(new Boolean(!v), row, col); 
          }
          m_fileTable.repaint();
        }
      }
    });
  }

  protected void createSettings() {
    m_frSettings = new GlideGridTableSettings();
  }

  /**
   * Column 0 holds the file location and gets 232 pixels; the saveGRID column gets SAVEGRID_WIDTH.
   */
  protected void createTable() {
    m_fileTable = new GlideGridTable();    
    TableColumnModel columnModel = m_fileTable.getColumnModel();
    columnModel.getColumn(0).setPreferredWidth(232);    
    columnModel.getColumn(GlideGridTable.SAVEGRID_COL).setPreferredWidth(SAVEGRID_WIDTH);    
  }
  
  /**
   * Every new row starts with saveGRID false, whether it comes from browsing or from the
   * flow-variable Add button.
   */
  protected void addBrowsedFile(String f) {
    m_fileTableModel.addRow(new Object[]{ f, new Boolean(false) });    
  }
  
  protected void addFileFilters(JFileChooser chooser) {
    chooser.addChoosableFileFilter(new SKFileFilter(ReaderUtils.GLIDEGRID_FILTERS.toArray(new String[0]), "Glide Grids"));    
  }
  
  private void modifyTopPanel() {
    // Add "Add origin columns" at the end of "Add" panel
    m_addOriginColumn = new DialogComponentBoolean(
        m_addOriginColumnSM = new SettingsModelBoolean("add_origin_columns",
            false), "Add origin columns");

    addFilesPanel.add(m_addOriginColumn.getComponentPanel());
    topPanel.add(createFlowVarPanel());
  }

  /**
   * The combo box starts empty; loadSettingsFrom fills it with the names of the flow variables
   * available at that time.
   */
  private JPanel createFlowVarPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    panel.add(new JLabel("From a variable:"));
    this.m_flowVariableCB = new JComboBox();
    this.m_flowVariableCB
        .setToolTipText("Select a variable whose value is a valid Glide Grid file location (.grd, .zip)");
    panel.add(this.m_flowVariableCB);
    JButton add_var = new JButton("Add");
    panel.add(add_var);
    add_var.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The variable is looked up by name at click time, so a variable removed since the dialog
        // opened is reported rather than added.
        String flowvar_name = m_flowVariableCB.getSelectedItem().toString();
        FlowVariable var = getAvailableFlowVariables().get(flowvar_name);
        // The checks run in order: present, string-typed, non-empty, ending in .grd or .zip. The
        // first failure logs an error and adds no row; "/data/a.grd" is added, while "/data/a.mae"
        // fails the last check.
        if (var == null) {
          logger.error("Glide Grid location variable (" + flowvar_name
              + ") is not on the stack.");
          return;
        }

        if (!var.getType().equals(FlowVariable.Type.STRING)) {
          logger.error("Selected Glide Grid location variable (" + flowvar_name
              + ") is not of type string.");
          return;
        }
        String grid_location = var.getStringValue();
        if (grid_location == null || grid_location.isEmpty()) {
          logger.error("Glide Grid location variable (" + flowvar_name
              + ") is not set.");
          return;
        }
        if (!grid_location.endsWith(".grd") && !grid_location.endsWith(".zip")) {
          logger.error("Glide Grid location variable (" + flowvar_name
              + ") is not pointing to a Grid file.");
          return;
        }
        GlideGridMultiReaderNodeDialog.this.addBrowsedFile(grid_location);
      }
    });

    return panel;
  }

  /**
   * Holds the settings last passed to loadSettingsFrom; saveSettingsTo copies them first, so keys
   * this dialog never writes are carried over.
   */
  private NodeSettingsRO _settings = null;
  
  /**
   * {@inheritDoc}
   */
  protected void loadSettingsFrom(final NodeSettingsRO settings,
      final DataTableSpec[] specs) throws NotConfigurableException {
    assert settings != null && specs != null;

    _settings = settings;

    // Invalid stored settings fall back to an empty GlideGridTableSettings instead of aborting the
    // load.
    try {
      m_frSettings = new GlideGridTableSettings(settings);
    } catch (InvalidSettingsException ice) {
      m_frSettings= new GlideGridTableSettings();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    // Clean-up the table from any previous entries
    while (m_fileTableModel.getRowCount() > 0) {
      m_fileTableModel.removeRow(0);
    }
    List<URL> locations = m_frSettings.getDataFileLocations();
    int numUrls = locations.size();
    boolean[] saveGridArr = ((GlideGridTableSettings)m_frSettings).getSaveGridArray();    
    // Rows are restored only when there is exactly one flag per URL; with 3 URLs and 2 flags, the
    // table stays empty.
    if (saveGridArr != null && saveGridArr.length == numUrls) {
      for (int i = 0; i < numUrls; ++i) {
        m_fileTableModel.addRow(new Object[]{ locations.get(i).toString(), new Boolean(saveGridArr[i]) });
      }
    }

    m_addOriginColumn.loadSettingsFrom(settings, (PortObjectSpec[]) specs);
    // Stays "" when no variable name was saved, and an empty name is neither selected nor
    // reported.
    String flow_var = "";
    try {
      flow_var = settings.getString("variable_name");
    } catch (InvalidSettingsException e) {
    }
    // Refilled on every load, so the list always matches the variables currently available.
    this.m_flowVariableCB.removeAllItems();
    Map<String, FlowVariable> stack = this.getAvailableFlowVariables();
    for (String str : stack.keySet()) {
      this.m_flowVariableCB.addItem(str);
    }
    // A saved variable that is no longer available is reported, and the combo keeps its default
    // selection.
    if (stack.keySet().contains(flow_var)) {
      this.m_flowVariableCB.setSelectedItem(flow_var);
    } else if (!flow_var.isEmpty()) {
      logger.error("Selected flow variable (" + flow_var + "), not "
          + "available anymore. Select a different one.");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings)
      throws InvalidSettingsException {
    // Writing the old settings first lets the lines below overwrite only the keys the dialog owns.
    if (_settings != null) {
      _settings.copyTo(settings);
    }
    // Moves the table's flags into m_frSettings before it is written, so the saved saveGrid array
    // matches the rows.
    saveToReaderSettings((GlideGridTableSettings)m_frSettings);
    m_frSettings.saveToConfiguration(settings);
    m_addOriginColumn.saveSettingsTo(settings);
    settings.addString("variable_name", this.m_flowVariableCB
        .getSelectedItem().toString());
    GlideGridMultiReaderNodeModel.saveOldSettings(m_frSettings, settings);
  }

  /**
   * After the base-class step, reads the saveGRID cell of every row into an array of the same
   * length, where index i matches row i.
   */
  protected void saveToReaderSettings(GlideGridTableSettings settings) throws InvalidSettingsException {
    super.saveToReaderSettings(settings);
    int numRows = m_fileTableModel.getRowCount();
    String[] prefixArr = new String[numRows];
    boolean[] saveGridArr = new boolean[numRows];
    for (int i = 0; i < numRows; ++i) {
      saveGridArr[i] = ((Boolean)m_fileTableModel.getValueAt(i, GlideGridTable.SAVEGRID_COL)).booleanValue();
    }
    settings.setSaveGridArray(saveGridArr);    
  }
}
