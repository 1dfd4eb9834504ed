/*
 * Builds a single-tab settings dialog with a combo of input columns, filtered by the model's
 * allowed input types, and an output-column panel. loadSettingsFrom keeps the incoming settings,
 * fills the combo from the first input spec and restores the stored column, falling back to the
 * last compatible column. It then restores the output widgets. saveSettingsTo first copies the
 * kept settings and then overwrites the keys this dialog edits, so keys it never touches survive a
 * save. A resize listener centres the content by recomputing empty padding around it.
 */
package com.draralin.knime.node.gensmarts;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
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

/**
 * <code>NodeDialog</code> for the "ScriptGenSmarts" Node.
 */
public class ScriptGenSmartsNodeDialog extends NodeDialogPane {

   /**
    * Holds DataColumnSpec items; saveSettingsTo stores the name of the selected spec, not the spec
    * itself.
    */
   private JComboBox m_inputColumn_ComboBox;

   private OutputColumnStructPanel m_outputColumnPanel;

   JPanel topPanel = null;
   JPanel panel = null;
   /**
    * Padding switches read by the resize listener; with these defaults the bottom, top and side
    * padding are all applied.
    */
   boolean hasBorderOnBottom = true;
   boolean hasNoXBorder = false;
   boolean hasNoTopBorder = false;

   String newline = System.getProperty("line.separator");

   protected ScriptGenSmartsNodeDialog(final String name) {
      topPanel = new JPanel();
      panel = new JPanel();

      // Spreads the space that topPanel has beyond panel's preferred size into an EmptyBorder. For
      // example, with topPanel at 600x400 and a preferred size of 400x300, xdiff is 200 and ydiff
      // is 100. With div 2 that gives 100 on the left and right and 50 on the top and bottom; on
      // Windows, where div is 4, it gives 50 and 25.
      panel.addComponentListener(new ComponentAdapter() {
         @Override
         public void componentResized(final ComponentEvent e) {
            Dimension ps = panel.getPreferredSize();
            Dimension tps = topPanel.getSize();
            int xdiff = tps.width - ps.width;
            int ydiff = tps.height - ps.height;

            int div = 2;
            if (MAEFileUtils.isWindows)
               div = 4;

            // Bottom padding is taken from ydiff clamped at zero before ydiff itself is changed,
            // so hasNoTopBorder zeroes only the top.
            int botBorder = 0;
            if (hasBorderOnBottom)
               botBorder = Math.max(ydiff, 0) / div;

            // A negative difference means the content is larger than the space available, and it
            // is clamped to zero so no negative inset is built.
            if (hasNoTopBorder || ydiff < 0)
               ydiff = 0;

            if (xdiff < 0)
               xdiff = 0;
            if (hasNoXBorder)
               topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder,
                     0));
            else
               topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div,
                     botBorder, xdiff / div));
         }
      });

      // The border starts empty; the listener replaces it on the first resize.
      topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      topPanel.setLayout(new BorderLayout());
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      topPanel.add(BorderLayout.CENTER, panel);

      // The tab is added here, and loadSettingsFrom may later remove it or add it again depending
      // on what is visible.
      super.addTab("ScriptGenSmarts", topPanel);

      /*-------------------------------
       * Input column combo selection panel
       *------------------------------*/
      JLabel inputColumn_label = new JLabel("Column containing input :");
      m_inputColumn_ComboBox = new JComboBox<DataColumnSpec>();
      m_inputColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());

      JPanel input_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
      input_Panel.add(inputColumn_label);
      input_Panel.add(m_inputColumn_ComboBox);
      panel.add(input_Panel);

      /*-------------------------------
       * Output type combo selection panel
       *------------------------------*/
      m_outputColumnPanel = new OutputColumnStructPanel(
            ScriptGenSmartsNodeModel.m_allowedOutputTypes);
      panel.add(m_outputColumnPanel);

   }

   /**
    * Copies of the last loaded settings and specs; saveSettingsTo relies on _settings to carry
    * over keys it does not write.
    */
   private NodeSettingsRO _settings = null;
   private DataTableSpec[] _specs = null;

   /**
    * {@inheritDoc}
    */
   @Override
   protected void loadSettingsFrom(final NodeSettingsRO settings,
         final DataTableSpec[] specs) throws NotConfigurableException {
      _settings = settings;
      _specs = specs;

      /*-------------------------------
       * Load input selection
       *------------------------------*/

      String selColName = "** Unknown column **";
      // Only the output keys can throw from inside this block. Their InvalidSettingsException
      // becomes a NotConfigurableException, while a missing column_name is absorbed and keeps the
      // placeholder name.
      try {
         /*-------------------------------
          * Get user-selected column name from settings
          *------------------------------*/
         try {
            selColName = settings.getString("column_name");
         } catch (Exception ex) {
         }

         m_inputColumn_ComboBox.removeAllItems();
         DataColumnSpec selectMe = null;

         // Only the first input port's spec is used; with no port the combo stays empty.
         DataTableSpec spec = (specs.length > 0) ? specs[0] : null;
         // One filter class per allowed input type name, filled in place by NodeUtils.
         Class<? extends DataValue>[] m_filterClasses_columnName = new Class[ScriptGenSmartsNodeModel.m_allowedInputTypes.length];
         NodeUtils.convertStringToValueClassArray(
               ScriptGenSmartsNodeModel.m_allowedInputTypes,
               m_filterClasses_columnName);

         for (int c = 0; (spec != null) && (c < spec.getNumColumns()); c++) {
            DataColumnSpec current = spec.getColumnSpec(c);
            DataType type = current.getType();
            for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
               boolean isCompatibleCol = false;
               // StringValue needs an exact match on the preferred value class, so a type that is
               // only compatible with StringValue is not listed; every other filter uses
               // isCompatible.
               if (cl.equals(StringValue.class)) {
                  if (type.getPreferredValueClass().equals(cl))
                     isCompatibleCol = true;
               } else if (type.isCompatible(cl))
                  isCompatibleCol = true;

               if (isCompatibleCol) {
                  m_inputColumn_ComboBox.addItem(current);
                  if (current.getName().equals(selColName)) {
                     selectMe = current;
                  }
                  // Stops at the first matching filter, so a column that matches several types is
                  // added once.
                  break;
               }
            }
         }
         // Restores the stored column if it is still listed. Otherwise the last compatible column
         // is selected, and with no compatible columns nothing is selected.
         if (selectMe != null)
            m_inputColumn_ComboBox.setSelectedItem(selectMe);
         else {
            int size = m_inputColumn_ComboBox.getItemCount();
            if (size > 0) {
               m_inputColumn_ComboBox.setSelectedIndex(size - 1);
               selColName = ((DataColumnSpec) (m_inputColumn_ComboBox
                     .getItemAt(size - 1))).getName();
            }
         }

         // These output keys are read without a default, so an absent key aborts loading through
         // the outer catch.
         m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem(settings.
               getString("output_column_struct"));
         String output_type = settings.getString("output_type");
         m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(output_type);
         boolean use_name = settings.getBoolean("use_output_column_name");
         m_outputColumnPanel.m_useOutput_ColumnName.setSelected(use_name);
         m_outputColumnPanel.m_output_ColumnName.setText(settings.
               getString("output_column_name"));
         // The name field is editable only when a custom name is in use.
         m_outputColumnPanel.m_output_ColumnName.setEnabled(use_name);
               
         // Without a custom name, the field shows the default column name of the chosen output
         // type instead of the stored text.
         if (!use_name) {
           m_outputColumnPanel.m_output_ColumnName.setText(TypeObject.get(
                           output_type).getDefaultColumnName());
         }

      } catch (InvalidSettingsException ex) {
         throw new NotConfigurableException(ex.getMessage());
      }
      // The tab is kept only while at least one child of panel is visible; getTab guards against
      // adding the tab twice.
      Component[] comp_panel = panel.getComponents();
      boolean shouldShowTab = false;
      for (int i = 0; i < comp_panel.length; i++) {
         if (comp_panel[i].isVisible()) {
            shouldShowTab = true;
            break;
         }
      }
      if (shouldShowTab) {
         if (getTab("ScriptGenSmarts") == null)
            super.addTab("ScriptGenSmarts", topPanel);
      } else {
         super.removeTab("ScriptGenSmarts");
      }
   }

   @Override
   protected void
         saveSettingsTo(final NodeSettingsWO settings)
               throws InvalidSettingsException {
      // Copying first keeps unknown keys, and the add calls below then overwrite the keys this
      // dialog edits.
      if (_settings != null) {
         _settings.copyTo(settings);
      }
      /*-------------------------------
       * Get selected column names and add to settings
       *------------------------------*/

      try {
         Object columnName_setObject = null;
         columnName_setObject = m_inputColumn_ComboBox.getSelectedItem();
         if (columnName_setObject instanceof DataColumnSpec) {
            settings.addString("column_name",
                  ((DataColumnSpec) columnName_setObject).getName());
         } else {
            // A non-spec item is stored as its string form. A null item throws and is absorbed by
            // the catch, which leaves column_name as it was in the copied settings, or absent.
            settings.addString("column_name",
                  columnName_setObject.toString());
         }
      } catch (Exception ex) { // Just in case node dialog is displayed and no columns have ever been selected
         // and apply or ok is pressed
      }      

      // Unlike column_name, these reads have no catch, so a save expects both output combos to
      // hold a selection.
      settings.addString("output_column_struct",
            m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().
                  toString());

      settings.addString("output_type",
            m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().
                  toString());

      settings.addBoolean(
            "use_output_column_name",
            m_outputColumnPanel.m_useOutput_ColumnName.isSelected());

      settings.addString(
            "output_column_name",
            m_outputColumnPanel.m_output_ColumnName.getText());
   }

}
