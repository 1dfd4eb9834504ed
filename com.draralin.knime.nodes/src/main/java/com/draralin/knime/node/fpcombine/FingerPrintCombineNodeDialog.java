/*
 * Builds a dialog tab with two column pickers and a strict-input checkbox for the node's settings.
 * loadSettingsFrom fills picker 1 from specs[0] and picker 2 from specs[1] with their
 * fingerprint-compatible columns. Each picker preselects the saved column name, or else the last
 * compatible column. It also keeps the settings object it received. saveSettingsTo copies those
 * kept settings first and then overwrites the two column names and the checkbox flag. A resize
 * listener on the inner form panel pads the outer panel with an empty border so the form sits near
 * the middle. The tab is shown only while some child of the form panel is visible.
 */
package com.draralin.knime.node.fpcombine;

import com.draralin.knime.type.fingerprint.FingerPrintValue;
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
import javax.swing.JCheckBox;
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
 * Node dialog pane for the FingerPrintCombine node.
 *
 */
public class FingerPrintCombineNodeDialog extends NodeDialogPane {


    private static final int HORIZ_SPACE = 10;

    private static final int PANEL_WIDTH = 500;

    // dialog own reference
    private NodeDialogPane thisObj = this;

    /**
     * Button which allows to reset settings to default values.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");

    private JPanel m_columnName1_panel;
    private JLabel m_columnName1_label;
    
    private JComboBox m_columnName1_ComboBox;
    private JPanel m_columnName2_panel;
    private JLabel m_columnName2_label;
    
    private JComboBox m_columnName2_ComboBox;
    private JCheckBox m_strictInput;
    private JLabel strictInput_label;
    
    JPanel strictInput_panel;

    JPanel topPanel = null;
    JPanel panel = null;
    /**
     * These three flags steer the border set by the resize listener. hasBorderOnBottom allows
     * bottom padding, hasNoXBorder drops left and right padding, and hasNoTopBorder drops top
     * padding.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    /**
     * New pane for configuring the FingerPrintCombine node.
     */
    @SuppressWarnings("serial")
    protected FingerPrintCombineNodeDialog(String title) {
        super();


        topPanel = new JPanel();
        panel = new JPanel();
        
        // Recomputes the outer padding from the gap between the outer panel's size and the form's
        // preferred size. The gap is split by a platform-dependent divisor.
        panel.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                // Example: the outer panel is 600x400 and the form prefers 500x300, so xdiff = 100
                // and ydiff = 100. On Windows div is 4, giving 25 px on every side. Elsewhere div
                // is 2, giving 50 px on every side.
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                int div = (MAEFileUtils.isWindows) ? 4 : 2;
                int botBorder = 0;
                // The bottom inset is taken before ydiff is clamped. hasNoTopBorder therefore
                // removes only the top inset, and the bottom keeps its share of a positive gap.
                if (hasBorderOnBottom && (ydiff > 0)) botBorder = ydiff/div;

                // Negative gaps, where the form is larger than the panel, are clamped to zero so
                // EmptyBorder never gets negative insets.
                if (hasNoTopBorder || (ydiff < 0)) ydiff = 0;
                if (xdiff < 0) xdiff = 0;

                if (hasNoXBorder) topPanel.setBorder(new EmptyBorder(ydiff/div,0,botBorder,0));
                else topPanel.setBorder(new EmptyBorder(ydiff/div,xdiff/div,botBorder,xdiff/div));
            }
        });
        
        topPanel.setBorder(new EmptyBorder(0,0,0,0));
        topPanel.setLayout(new BorderLayout());

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add("Center", panel);
        // The tab is added here once. loadSettingsFrom may later remove it and add it again
        // depending on component visibility.
        super.addTab("FingerPrintCombine", topPanel);

        m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName1_label = new JLabel("Column 1 containing input :");
        
        m_columnName1_ComboBox =  new JComboBox();
        
        m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName1_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName1_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName1_panel.add(m_columnName1_label);
        m_columnName1_panel.add(m_columnName1_ComboBox);
        panel.add(m_columnName1_panel);
        m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName2_label = new JLabel("Column 2 containing input :");
        
        m_columnName2_ComboBox =  new JComboBox();
        
        m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName2_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName2_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName2_panel.add(m_columnName2_label);
        m_columnName2_panel.add(m_columnName2_ComboBox);
        panel.add(m_columnName2_panel);
        strictInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        strictInput_label = new JLabel("Input files must have the same molecule IDs in the same order");
        strictInput_panel.add(strictInput_label);
        
        m_strictInput = new JCheckBox();
        strictInput_panel.add(m_strictInput);
        panel.add(strictInput_panel);
                
      // Reset clears only the checkbox. The column pickers keep their current selection.
      m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				m_strictInput.setSelected(false);

			}
		});
      
      
      JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

      resetButtonPanel.add(m_resetButton);

    }

    /**
     * These hold the last loaded settings and specs. saveSettingsTo copies _settings forward so
     * that keys this dialog does not edit survive a save.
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

        try {
            // columnName1 combo box
            String selColName_columnName1 = "** Unknown column **";
            // If the key is missing, the placeholder name stays. It matches no real column, so the
            // last-compatible-column fallback below takes effect.
            try {
                selColName_columnName1 = settings.getString(
                		FingerPrintCombineNodeModel.CFG_COLUMN_NAME_1);
            } catch (Exception e) { /* backward comp.: ignore. */}

            // clear combo box content
            m_columnName1_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName1 = null;

            // Picker 1 reads the first input port and picker 2 the second. If the specs array is
            // too short, the spec is null, the loop does not run, and the picker stays empty.
            DataTableSpec spec_columnName1 = (specs.length > 0 ? specs[0] : null);
            Class[] m_filterClasses_columnName1 = new Class[]{FingerPrintValue.class};

            for (int c = 0; spec_columnName1 != null && c < spec_columnName1.getNumColumns(); c++) {
                final DataColumnSpec current = spec_columnName1.getColumnSpec(c);
                final DataType type = current.getType();
                // Tests each filter class in turn. The break after the first match keeps a column
                // from being added twice.
                for (Class<? extends DataValue> cl : m_filterClasses_columnName1) {
                    // StringValue must match the preferred value class exactly,
                    // any other filter class only needs to be compatible.

                    boolean isCompatibleCol=false;
                    // StringValue needs an exact preferred-value-class match, which excludes types
                    // that are merely convertible to strings. Other classes such as
                    // FingerPrintValue only need isCompatible.
                    if (cl.equals(StringValue.class)){
                        if (type.getPreferredValueClass().equals(cl)){
                            isCompatibleCol=true;
                        }
                    }
                    else {
                        if (type.isCompatible(cl)){
                            isCompatibleCol=true;
                        }
                    }
                    if (!isCompatibleCol) continue;
                    // add to combo box
                    m_columnName1_ComboBox.addItem(current);

                    // if the name matches the setting, pre-select this column
                    if (current.getName().equals(selColName_columnName1)) {
                        selectMe_columnName1 = current;
                    }
                    break;
                }
            }
            // now pre-select the column specified in the node settings member.
            if (selectMe_columnName1 != null) {
                m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
            } else {
                // No saved name matched. The last compatible column is chosen, so with columns A
                // and B, B is selected. With no compatible columns nothing is selected.
                int size = m_columnName1_ComboBox.getItemCount();
                if (size > 0){
                    // preselect last compatible column (if not empty)
                    m_columnName1_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName1 = ((DataColumnSpec)m_columnName1_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // columnName2 combo box
            String selColName_columnName2 = "** Unknown column **";
            try {
                selColName_columnName2 = settings.getString(
                		FingerPrintCombineNodeModel.CFG_COLUMN_NAME_2);
            } catch (Exception e) { /* backward comp.: ignore. */}

            // clear combo box content
            m_columnName2_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName2 = null;

            DataTableSpec spec_columnName2 = (specs.length > 1 ? specs[1] : null);
            Class[] m_filterClasses_columnName2 = new Class[]{FingerPrintValue.class};

            for (int c = 0; spec_columnName2 != null && c < spec_columnName2.getNumColumns(); c++) {
                final DataColumnSpec current = spec_columnName2.getColumnSpec(c);
                final DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName2) {
                    // StringValue must match the preferred value class exactly,
                    // any other filter class only needs to be compatible.

                    boolean isCompatibleCol=false;
                    if (cl.equals(StringValue.class)){
                        if (type.getPreferredValueClass().equals(cl)){
                            isCompatibleCol=true;
                        }
                    }
                    else {
                        if (type.isCompatible(cl)){
                            isCompatibleCol=true;
                        }
                    }
                    if (!isCompatibleCol) continue;
                    // add to combo box
                    m_columnName2_ComboBox.addItem(current);

                    // if the name matches the setting, pre-select this column
                    if (current.getName().equals(selColName_columnName2)) {
                        selectMe_columnName2 = current;
                    }
                    break;
                }
            }
            // now pre-select the column specified in the node settings member.
            if (selectMe_columnName2 != null) {
                m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
            } else {
                int size = m_columnName2_ComboBox.getItemCount();
                if (size > 0){
                    // preselect last compatible column (if not empty)
                    m_columnName2_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName2 = ((DataColumnSpec)m_columnName2_ComboBox.getItemAt(size - 1)).getName();
                }
            }
            // getBoolean without a default throws InvalidSettingsException when the key is absent.
            // The catch below turns that into NotConfigurableException, and the dialog does not
            // open.
            m_strictInput.setSelected(settings.getBoolean(FingerPrintCombineNodeModel.CFG_STRICT_INPUT));

        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }

        // The tab is kept if any child of the form panel is visible, and removed if none are.
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            // getTab returns null after an earlier removeTab, so the tab is added back only when
            // it is missing.
            if (getTab("FingerPrintCombine") == null) {
                super.addTab("FingerPrintCombine", topPanel);
            }
        }
        else {
            super.removeTab("FingerPrintCombine");

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
    throws InvalidSettingsException {

        // Copy the previous settings first so that any key not written below still appears in the
        // output. The column and strict-input keys are overwritten afterwards.
        if (_settings != null) _settings.copyTo(settings);
        
        try {
            // save columnName1 combobox value.
            Object columnName1_setObject = null;
            // An editable picker is read from its editor text. A non-editable one is read from its
            // selection.
            if (m_columnName1_ComboBox.isEditable()) {
                columnName1_setObject =
                    m_columnName1_ComboBox.getEditor().getItem();
            } else {
                columnName1_setObject =
                    m_columnName1_ComboBox.getSelectedItem();
            }
            // A DataColumnSpec is saved by its column name. Any other object is saved by its
            // toString text.
            if (columnName1_setObject instanceof DataColumnSpec) {
                settings.addString(FingerPrintCombineNodeModel.CFG_COLUMN_NAME_1,
                        ((DataColumnSpec)columnName1_setObject).getName());
            } else {
                // With nothing selected, the value is null and toString throws
                // NullPointerException. The catch then leaves the value copied from _settings
                // unchanged.
                settings.addString(FingerPrintCombineNodeModel.CFG_COLUMN_NAME_1,
                        columnName1_setObject.toString());
            }
        } catch (Exception e) { /* nothing selected: keep the copied value */}

        try {
            // save columnName2 combobox value.
            Object columnName2_setObject = null;
            if (m_columnName2_ComboBox.isEditable()) {
                columnName2_setObject =
                    m_columnName2_ComboBox.getEditor().getItem();
            } else {
                columnName2_setObject =
                    m_columnName2_ComboBox.getSelectedItem();
            }
            if (columnName2_setObject instanceof DataColumnSpec) {
                settings.addString(FingerPrintCombineNodeModel.CFG_COLUMN_NAME_2,
                        ((DataColumnSpec)columnName2_setObject).getName());
            } else {
                settings.addString(FingerPrintCombineNodeModel.CFG_COLUMN_NAME_2,
                        columnName2_setObject.toString());
            }
        } catch (Exception e) { /* nothing selected: keep the copied value */}
            // The checkbox state is written on every save, regardless of what happened with the
            // column pickers.
            settings.addBoolean(FingerPrintCombineNodeModel.CFG_STRICT_INPUT,
                m_strictInput.isSelected());
    }
}
