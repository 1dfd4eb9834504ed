/*
 * Builds the configuration tab for the fragment join node and moves its values to and from the
 * node settings. The tab holds one combo box of input columns and five text fields for the number
 * of molecules to output, the angle, distance and center thresholds, and the number of rounds.
 * loadSettingsFrom keeps the incoming settings and specs, fills the combo with compatible columns
 * of the first input, picks a column and fills the fields. saveSettingsTo copies the settings kept
 * by the last load, then overwrites each key with the current column choice and field text. A
 * resize listener pads the tab so the rows stay centered.
 */
package com.draralin.knime.node.fragmentjoinnew;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class FragmentJoinNodeDialog extends NodeDialogPane {
  private static final int HORIZ_SPACE = 10;
  private static final int PANEL_WIDTH = 500;

  private NodeDialogPane thisObj = this;

  

  // Reset Button
  public JButton m_resetButton = new JButton("Reset to defaults");

  // Combo box of columns
  private JPanel   m_columnName_panel;
  private JLabel   m_columnName_label;
  /**
   * Holds DataColumnSpec objects, not plain names; saveSettingsTo turns the selected spec back
   * into its column name.
   */
  private JComboBox m_columnName_ComboBox;

  /**
   * Each of the five text fields is stored as raw text; the dialog never parses or range-checks
   * it, so saving writes exactly what was typed.
   */
  private JTextField m_saveNum;
  private JLabel saveNum_label;
  JPanel saveNum_panel;


  private JTextField m_angleThreshold;
  private JLabel angleThreshold_label;
  JPanel angleThreshold_panel;

  private JTextField m_distanceThreshold;
  private JLabel distanceThreshold_label;
  JPanel distanceThreshold_panel;

  private JTextField m_centerThreshold;
  private JLabel centerThreshold_label;
  JPanel centerThreshold_panel;

  private JTextField m_numIterations;
  private JLabel numIterations_label;
  JPanel numIterations_panel;

  JPanel topPanel = null;
  JPanel panel = null;

  /**
   * Read by the resize listener: with the values set here, borders are added on the bottom, left
   * and right, and the top gets padding too.
   */
  boolean hasBorderOnBottom = true;
  boolean hasNoXBorder = false;
  boolean hasNoTopBorder = false;
  String newline = System.getProperty("line.separator");

  protected FragmentJoinNodeDialog(final String title) {
    // Add the panel
    topPanel = new JPanel();
    panel = new JPanel();

    // Center the content panel by padding the top panel with empty borders
    panel.addComponentListener(new ComponentAdapter() {
      // Recomputes the padding each time the content panel is resized. Example: a 600x400 top
      // panel around a 500x300 preferred content size gives xdiff 100 and ydiff 100; with div 2
      // the border is 50 on top, left, right and bottom, and with div 4 it is 25 on each side.
      public void componentResized(ComponentEvent e) {
        Dimension ps = panel.getPreferredSize();
        Dimension tps = topPanel.getSize();
        int xdiff = tps.width - ps.width;
        int ydiff = tps.height - ps.height;
        // On Windows the free space is divided by 4 rather than 2, so the padding there is half as
        // large.
        int div = MAEFileUtils.isWindows ? 4 : 2;
        int botBorder = 0;
        if (hasBorderOnBottom) {
          // Bottom padding is taken before ydiff is clamped, so Math.max keeps it from going
          // negative when the content is taller than the tab.
          botBorder = Math.max(ydiff, 0)/div;
        }
        // Negative differences mean the content no longer fits; they are clamped to zero so
        // EmptyBorder never gets negative insets.
        if((hasNoTopBorder) || (ydiff < 0)) {
          ydiff = 0;
        }
        if(xdiff < 0) {
          xdiff = 0;
        }
        if(hasNoXBorder) {
          topPanel.setBorder(new EmptyBorder(ydiff/div,0,botBorder,0));
        } else {
          topPanel.setBorder(new EmptyBorder(ydiff/div,xdiff/div,botBorder,xdiff/div));
        }
      }
    });

    // Starts with no padding until the first resize event computes it.
    topPanel.setBorder(new EmptyBorder(0,0,0,0));

    topPanel.setLayout(new BorderLayout());
    // Set the layout manager for the panel to be vertically oriented relative to Y-axis
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); 
    
    // Putting the content in BorderLayout's center lets topPanel's border alone decide the space
    // around it.
    topPanel.add("Center", panel);
    // The tab title must stay the same as the one used by getTab and removeTab in
    // loadSettingsFrom.
    super.addTab("FragmentJoin", topPanel);

    // Combo Box for columns
    m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_columnName_label = new JLabel("Column containing input :");
    m_columnName_ComboBox = new javax.swing.JComboBox<Object>();
    m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
     
    m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
    m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

    m_columnName_panel.add(m_columnName_label);
    m_columnName_panel.add(m_columnName_ComboBox);
    panel.add(m_columnName_panel);
    // End - Combo Box for columns
    
    
    // Add input for number of molecules to save
    saveNum_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    saveNum_label = new JLabel("Number of molecules to output");
    saveNum_panel.add(saveNum_label);
    m_saveNum = new JTextField(15);
    saveNum_panel.add(m_saveNum);
    panel.add(saveNum_panel);
    // End - number of molecules to save

    angleThreshold_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    angleThreshold_label = new JLabel("Maximum angle deviation for new bond");
    angleThreshold_panel.add(angleThreshold_label);
    m_angleThreshold = new JTextField(15);
    angleThreshold_panel.add(m_angleThreshold);
    panel.add(angleThreshold_panel);

    distanceThreshold_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    distanceThreshold_label = new JLabel("Maximum distance deviation from optimal bond length");
    distanceThreshold_panel.add(distanceThreshold_label);
    m_distanceThreshold = new JTextField(15);
    distanceThreshold_panel.add(m_distanceThreshold);
    panel.add(distanceThreshold_panel);

    centerThreshold_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    centerThreshold_label = new JLabel("Distance threshold to skip fragments");
    centerThreshold_panel.add(centerThreshold_label);
    m_centerThreshold = new JTextField(15);
    centerThreshold_panel.add(m_centerThreshold);
    panel.add(centerThreshold_panel);

    numIterations_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    numIterations_label = new JLabel("Number of rounds");
    numIterations_panel.add(numIterations_label);
    m_numIterations = new JTextField(15);
    numIterations_panel.add(m_numIterations);
    panel.add(numIterations_panel);


    // Set column width for various inputs
    m_saveNum.setColumns(6);
    m_angleThreshold.setColumns(6);
    m_distanceThreshold.setColumns(6);
    m_centerThreshold.setColumns(6);
    m_numIterations.setColumns(6);

    // Only fills the fields with default text; nothing reaches the settings until saveSettingsTo
    // runs.
    m_resetButton.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        m_saveNum.setText("10");
        m_angleThreshold.setText("15");
        m_distanceThreshold.setText("0.5");
        m_centerThreshold.setText("4.0");
        m_numIterations.setText("1");
      }
    });
    
    JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    resetButtonPanel.add(m_resetButton);
    
}
  
  /**
   * Kept by loadSettingsFrom so saveSettingsTo can carry over every key it read, including keys
   * this dialog does not show.
   */
  private NodeSettingsRO _settings = null;
  private DataTableSpec[] _specs   = null;
  
  /**
   * Fills the dialog from stored settings for the given input specs; an InvalidSettingsException
   * becomes a NotConfigurableException, which stops the dialog from opening.
   */
  protected void loadSettingsFrom(final NodeSettingsRO settings,
      final DataTableSpec[] specs) throws NotConfigurableException {
    _settings = settings;
    _specs = specs;
    // Matches no real column, so if the stored name cannot be read the last compatible column is
    // chosen instead.
    String selColName_columnName = "** Unknown column **";
    try {
      // First, set the columnName from the settings.
      try {
      // A failure here is caught and ignored, so the placeholder name stays.
      selColName_columnName = settings.getString(FragmentJoinNodeModel.CFG_COLUMN_NAME);
      } catch (Exception e) { }
      // And fill the possible column names.
      m_columnName_ComboBox.removeAllItems();
      DataColumnSpec selectMe_columnName = null;
      // Only the first input port is searched; with no specs, or a null first spec, the combo
      // stays empty.
      DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
      // The filter holds only MaestroValue, so each column is tested with isCompatible in the else
      // branch.
      Class<? extends DataValue>[] m_filterClasses_columnName =  new Class[] {MaestroValue.class}; 
      for (int c = 0; ((spec_columnName != null) && (c < spec_columnName.getNumColumns())); c++) {
        DataColumnSpec current = spec_columnName.getColumnSpec(c);
        DataType type = current.getType();
        for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
          boolean isCompatibleCol = false;
          // StringValue filters would need an exact preferred value class; other filters accept
          // any compatible type.
          if (cl.equals(StringValue.class)) {
            if (type.getPreferredValueClass().equals(cl)) {
              isCompatibleCol = true;
            }
          } else {
            if (type.isCompatible(cl)) {
              isCompatibleCol = true;
            }
          }
          if (isCompatibleCol) {
            m_columnName_ComboBox.addItem(current);
            if (current.getName().equals(selColName_columnName)) {
              selectMe_columnName = current;
            }
            // Stops after the first matching filter class so a column is never added twice.
            break;
          }
        } // for (all classes of the filter)
      } // for (all columns)
      if (selectMe_columnName != null) {
        m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
      }
      else {
        // With no stored match, the last compatible column is selected; with none at all, nothing
        // is selected.
        int size = m_columnName_ComboBox.getItemCount();
        if (size > 0) {
            m_columnName_ComboBox.setSelectedIndex(size-1);
            selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size-1)).getName();
        }
      }
      // getString throws InvalidSettingsException when a key is missing, so any of these five
      // missing keys sends control to the catch below.
      m_saveNum.setText(settings.getString(FragmentJoinNodeModel.CFG_SAVE_NUM));
      m_angleThreshold.setText(settings.getString(FragmentJoinNodeModel.CFG_ANGLE_THRESHOLD));
      m_distanceThreshold.setText(settings.getString(FragmentJoinNodeModel.CFG_DISTANCE_TRHESHOLD));
      m_centerThreshold.setText(settings.getString(FragmentJoinNodeModel.CFG_CENTER_THRESHOLD));
      m_numIterations.setText(settings.getString(FragmentJoinNodeModel.CFG_NUM_ITERATIONS));
    } catch (InvalidSettingsException ex) {
      throw new NotConfigurableException(ex.getMessage());
    }
    // The tab is shown if at least one row panel is visible. It is re-added only when getTab finds
    // it missing, and removed otherwise.
    Component[] comp_panel = panel.getComponents();
    boolean shouldShowTab = false;
    for (int i = 0; i < comp_panel.length; i++) {
      if (comp_panel[i].isVisible()) {
        shouldShowTab = true;
        break;
      }
    }
    if (shouldShowTab) {
      if (getTab("FragmentJoin") == null) {
        super.addTab("FragmentJoin", topPanel);
      }
    } else {
      super.removeTab("FragmentJoin");
    }

  }

  /**
   * Writes the dialog state into settings for the node model to read through its CFG_ keys.
   */
  protected void saveSettingsTo(final NodeSettingsWO settings)
      throws InvalidSettingsException {
    
    
    if (_settings != null) {
      // Copying first means keys this dialog does not set still reach the model; the addString
      // calls below overwrite the ones it does set.
      _settings.copyTo(settings);
    }

    try {
      Object columnName_setObject = null;
      // An editable combo may hold typed text, so its editor is read instead of the selected item.
      if (m_columnName_ComboBox.isEditable()) {
        columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
      }
      else {
        columnName_setObject = m_columnName_ComboBox.getSelectedItem();
      }
      if (columnName_setObject instanceof DataColumnSpec) {
        settings.addString(FragmentJoinNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
      }
      else {
        // With no selection the object is null and toString throws; the catch below swallows it,
        // so the column key keeps only what the copy carried over, if anything.
        settings.addString(FragmentJoinNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
      }
    } catch (Exception e) {
    }

    // Text is stored as typed, including empty strings.
    settings.addString(FragmentJoinNodeModel.CFG_SAVE_NUM, m_saveNum.getText());
    settings.addString(FragmentJoinNodeModel.CFG_ANGLE_THRESHOLD, m_angleThreshold.getText());
    settings.addString(FragmentJoinNodeModel.CFG_DISTANCE_TRHESHOLD, m_distanceThreshold.getText());
    settings.addString(FragmentJoinNodeModel.CFG_CENTER_THRESHOLD, m_centerThreshold.getText());
    settings.addString(FragmentJoinNodeModel.CFG_NUM_ITERATIONS, m_numIterations.getText());
  }

}
