/*
 * Builds the settings dialog for a KNIME node as one tab with a molecule column chooser, a title
 * column chooser, a violation limit field and two output-format choosers, one for matches and one
 * for non-matches. The constructor lays out the widgets and wires the listeners. loadSettingsFrom
 * fills both column lists from the first input spec, filtered by type, then restores the saved
 * values. saveSettingsTo writes the widget values back under the same REOSFilterNodeModel keys.
 * loadSettingsFrom keeps the received settings in a field that saveSettingsTo copies first, so
 * keys this dialog does not edit carry over only after a load.
 */
package com.draralin.knime.node.reosfilter;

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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * <code>NodeDialog</code> for the "REOSFilter" Node. 
 *
 */
public class REOSFilterNodeDialog extends NodeDialogPane {

    private static final int HORIZ_SPACE = 10;
    /**
     * Caps the width of both output-type combo boxes; their height is capped separately from the
     * label height.
     */
    private static final int PANEL_WIDTH = 500;
    private NodeDialogPane thisObj = this;

    /**
     * Public so other code can reach it; its listener resets only the violation limit and the two
     * output types, not the column choices.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");
    
    // column name 1
    private JPanel m_columnName1_panel;
    private JLabel m_columnName1_label;
    private JComboBox m_columnName1_ComboBox;

    // title for smiles
    private JPanel m_titleColumnName_panel;
    private JLabel m_titleColumnName_label;
    private JComboBox m_titleColumnName_ComboBox;

    // Number of rules that can be violated by a compound
    private JTextField m_maxViolations;
    
    private JLabel maxViolations_label;
    
    JPanel maxViolations_panel;

    // Match Dialog Options 
    private JComboBox m_matchOutputType_ComboBox;
    private JLabel m_matchOutputType_lab;

    // Non-Match Dialog Options 
    private JComboBox m_nonMatchOutputType_ComboBox;
    private JLabel m_nonMatchOutputType_lab;

    /**
     * topPanel wraps panel in a BorderLayout and gets a padding border from the resize listener;
     * the three flags below control which sides of that padding are applied.
     */
    JPanel topPanel = null;
    JPanel panel = null;
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    /**
     * The order of steps matters: the column listener is registered before the output-type items
     * exist, and the output types become non-editable before any settings are loaded.
     */
    protected REOSFilterNodeDialog(String title) {
        topPanel = new JPanel();
        panel = new JPanel();
        // Centres the content by giving topPanel an empty border sized from its spare space.
        // Example: topPanel 600x400 and panel preferred 500x300 give xdiff 100 and ydiff 100; with
        // div 2 every side gets 50, with div 4 every side gets 25.
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                int div = (MAEFileUtils.isWindows ? 4 : 2);
                int botBorder = 0;
                if (hasBorderOnBottom) {
                    // The bottom border is computed from ydiff before the next step can zero it,
                    // so hasNoTopBorder removes only the top padding.
                    botBorder = Math.max(ydiff, 0) / div;
                }
                // Negative differences occur when the panel wants more room than topPanel has;
                // clamping them to zero keeps the EmptyBorder insets from going negative.
                if (hasNoTopBorder || ydiff < 0) {
                    ydiff = 0;
                }
                if (xdiff < 0) {
                    xdiff = 0;
                }
                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
                } else {
                    topPanel
                            .setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
                }
            }
        });
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());


        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The "Center" constraint lets the BoxLayout panel take all of topPanel's space not used
        // by the border.
        topPanel.add("Center", panel);
        // loadSettingsFrom looks up, adds and removes the tab by this same title, so the strings
        // must stay identical.
        super.addTab("REOSFilter", topPanel);

        // set up the column 1 name widget components
        m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName1_label = new JLabel("Column in first input containing molecules :");
        m_columnName1_ComboBox = new JComboBox();
        // The items are DataColumnSpec objects rather than strings; this renderer displays them,
        // and saveSettingsTo turns the selection back into a column name.
        m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        // The minimum and maximum sizes only matter for layouts that honour them; the FlowLayout
        // parent uses the preferred size.
        m_columnName1_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName1_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName1_panel.add(m_columnName1_label);
        m_columnName1_panel.add(m_columnName1_ComboBox);
        panel.add(m_columnName1_panel);
        
        m_titleColumnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_titleColumnName_label = new JLabel("Column in first input containing title for smiles :");
        m_titleColumnName_ComboBox = new JComboBox();
        m_titleColumnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_titleColumnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_titleColumnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_titleColumnName_panel.add(m_titleColumnName_label);
        m_titleColumnName_panel.add(m_titleColumnName_ComboBox);
        panel.add(m_titleColumnName_panel);
        
        // set up the maxViolations widget components
        maxViolations_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        maxViolations_label = new JLabel("Maximum number of violations allowed:");
        maxViolations_panel.add(maxViolations_label);
        // The width of 15 columns set here is later lowered to 6.
        m_maxViolations = new JTextField(15);
        maxViolations_panel.add(m_maxViolations);
        panel.add(maxViolations_panel);

        
        // Match output Type
        final JPanel m_matchOutputType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // An etched border with an empty title only frames the group visually.
        m_matchOutputType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createEtchedBorder(), ""));
        Box matchOutputType_fileBox = Box.createHorizontalBox();
        m_matchOutputType_ComboBox = new JComboBox();
        m_matchOutputType_ComboBox.setEditable(true);
        m_matchOutputType_ComboBox.setToolTipText("Enter a string or select from one");
        {
            JPanel matchOutputType_stringChooserLabelBox = new JPanel();
            matchOutputType_stringChooserLabelBox.setLayout(new FlowLayout());

            JPanel matchOutputType_fillP = new JPanel();
            matchOutputType_stringChooserLabelBox.add(matchOutputType_fillP);

            m_matchOutputType_lab = new JLabel("Output type that contains matches:");

            // The combo box may not grow taller than the label text plus 6 pixels, which stops the
            // horizontal Box from stretching it vertically.
            int cbHeight_matchOutputType = m_matchOutputType_lab.getPreferredSize().height + 6;
            m_matchOutputType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_matchOutputType));

            matchOutputType_stringChooserLabelBox.add(m_matchOutputType_lab);

            JPanel matchOutputType_flowBox = new JPanel(new FlowLayout());
            matchOutputType_flowBox.add(matchOutputType_stringChooserLabelBox);
            matchOutputType_flowBox.add(m_matchOutputType_ComboBox);
            matchOutputType_fileBox.add(matchOutputType_flowBox);
        }
        m_matchOutputType_panel.add(matchOutputType_fileBox);
        
        m_matchOutputType_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }

        });

        Component editor_matchOutputType = m_matchOutputType_ComboBox.getEditor()
                .getEditorComponent();
        if (editor_matchOutputType instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_matchOutputType).getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        panel.add(m_matchOutputType_panel);

        // Non-Match output Type
        final JPanel m_nonMatchOutputType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_nonMatchOutputType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createEtchedBorder(), ""));
        Box nonMatchOutputType_fileBox = Box.createHorizontalBox();
        m_nonMatchOutputType_ComboBox = new JComboBox();
        m_nonMatchOutputType_ComboBox.setEditable(true);
        m_nonMatchOutputType_ComboBox.setToolTipText("Enter a string or select from one");
        {
            JPanel nonMatchOutputType_stringChooserLabelBox = new JPanel();
            nonMatchOutputType_stringChooserLabelBox.setLayout(new FlowLayout());

            JPanel nonMatchOutputType_fillP = new JPanel();
            nonMatchOutputType_stringChooserLabelBox.add(nonMatchOutputType_fillP);

            m_nonMatchOutputType_lab = new JLabel("Output type that contains non-matches:");

            int cbHeight_nonMatchOutputType = m_nonMatchOutputType_lab.getPreferredSize().height + 6;
            m_nonMatchOutputType_ComboBox
                    .setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_nonMatchOutputType));

            nonMatchOutputType_stringChooserLabelBox.add(m_nonMatchOutputType_lab);

            JPanel nonMatchOutputType_flowBox = new JPanel(new FlowLayout());
            nonMatchOutputType_flowBox.add(nonMatchOutputType_stringChooserLabelBox);
            nonMatchOutputType_flowBox.add(m_nonMatchOutputType_ComboBox);
            nonMatchOutputType_fileBox.add(nonMatchOutputType_flowBox);
        }
        m_nonMatchOutputType_panel.add(nonMatchOutputType_fileBox);
        
        m_nonMatchOutputType_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }

        });

        Component editor_nonMatchOutputType = m_nonMatchOutputType_ComboBox.getEditor()
                .getEditorComponent();
        if (editor_nonMatchOutputType instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_nonMatchOutputType).getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        panel.add(m_nonMatchOutputType_panel);

        m_maxViolations.setColumns(6);
        // With both boxes non-editable, saveSettingsTo always takes the getSelectedItem branch,
        // and setSelectedItem ignores any string that is not in the list.
        m_matchOutputType_ComboBox.setEditable(false);
        m_nonMatchOutputType_ComboBox.setEditable(false);

        // add listeners for the column 1 components
        m_columnName1_ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DataColumnSpec dcs = (DataColumnSpec) m_columnName1_ComboBox.getSelectedItem();
                if (dcs != null) {

                    // only enable the title column name if the column is a Smiles String
                    boolean isSmiles = dcs.getType().isCompatible(SmilesValue.class);
                    m_titleColumnName_ComboBox.setEnabled(isSmiles);
                    m_titleColumnName_label.setEnabled(isSmiles);
                    
                    
                    // Set the default writers depending on the type of IN column.
                    if (isSmiles) {
                        m_matchOutputType_ComboBox.setSelectedItem("Smiles");
                        m_nonMatchOutputType_ComboBox.setSelectedItem("Smiles");
                    } else if (dcs.getType().isCompatible(MaestroValue.class)) {
                        m_matchOutputType_ComboBox.setSelectedItem("Maestro");
                        m_nonMatchOutputType_ComboBox.setSelectedItem("Maestro");
                    } else if (dcs.getType().isCompatible(SdfValue.class)) {
                        m_matchOutputType_ComboBox.setSelectedItem("Sd");
                        m_nonMatchOutputType_ComboBox.setSelectedItem("Sd");
                    }
                }
            }
        });


        // Preset the match writer options
        m_matchOutputType_ComboBox.addItem("Smiles");
        m_matchOutputType_ComboBox.addItem("Sd");
        m_matchOutputType_ComboBox.addItem("Maestro");


        // Preset non-match writer options
        m_nonMatchOutputType_ComboBox.addItem("Smiles");
        m_nonMatchOutputType_ComboBox.addItem("Sd");
        m_nonMatchOutputType_ComboBox.addItem("Maestro");


        
        // registering reset on click listener
        m_resetButton.addActionListener(new ActionListener() {
            // Column choices are left untouched; the limit becomes the text "0" and both outputs
            // become Smiles.
            public void actionPerformed(ActionEvent e) {
                // reset max violations
                m_maxViolations.setText("0");

                // Default matches and non-matches to Smiles
                m_matchOutputType_ComboBox.setSelectedItem("Smiles");
                m_nonMatchOutputType_ComboBox.setSelectedItem("Smiles");
            }
        });
        
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        resetButtonPanel.add(m_resetButton);
        
    }

    /**
     * Set by loadSettingsFrom; saveSettingsTo copies _settings into the outgoing settings before
     * overwriting the dialog's own keys.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /** 
     * {@inheritDoc}
     */
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
            throws NotConfigurableException {

        _settings = settings;
        _specs = specs;

        // Mol column
        String selColName_columnName1 = "** Unknown column **";
        try {
            try {
                selColName_columnName1 = settings.getString(REOSFilterNodeModel.CFG_COLUMN_NAME_1);
            } catch (Exception ee) {

            }

            // only list the columns whose types are allowed for this ComboBox
            m_columnName1_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName1 = null;
            // Only the first input port is used; an empty specs array or a null first spec leaves
            // the list empty and nothing selected.
            DataTableSpec spec_columnName1 = specs.length > 0 ? specs[0] : null;
            // A column is listed if its type is compatible with any of these classes, and the
            // break adds it only once even when it matches several.
            Class[] m_filterClasses_columnName1 = { MaestroValue.class, SmilesValue.class,
                    SdfValue.class };
            for (int c = 0; spec_columnName1 != null && c < spec_columnName1.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName1.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName1) {
                    boolean isCompatibleCol = false;
                    // For StringValue the type's preferred value class must be StringValue itself,
                    // which is stricter than isCompatible; this branch applies to the title
                    // filter, not to this list.
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }

                    if (isCompatibleCol) {
                        m_columnName1_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName1)) {
                            selectMe_columnName1 = current;
                        }
                        break;
                    }
                }
            }

            // With no name match the last listed column is selected. Example: with compatible
            // columns A and B and a saved name matching neither, B is chosen.
            if (selectMe_columnName1 != null) {
                m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
            } else {
                int size = m_columnName1_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName1_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName1 = ((DataColumnSpec) m_columnName1_ComboBox.getItemAt(size - 1))
                            .getName();
                }
            }
            
            // now for the title column name
            String selColName_titleColumnName = "** Unknown column **";
            try {
                selColName_titleColumnName = settings.getString(REOSFilterNodeModel.CFG_TITLE_COLUMN_NAME);
            } catch (Exception ee) {

            }

            // only list the columns whose types are allowed for this ComboBox
            m_titleColumnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_titleColumnName = null;
            DataTableSpec spec_titleColumnName = specs.length > 0 ? specs[0] : null;
            // Keeps columns whose preferred value class is exactly StringValue, plus any column
            // compatible with IntValue.
            Class[] m_filterClasses_titleColumnName = {StringValue.class, IntValue.class};
            for (int c = 0; spec_titleColumnName != null && c < spec_titleColumnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_titleColumnName.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_titleColumnName) {
                    boolean isCompatibleCol = false;
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }

                    if (isCompatibleCol) {
                        m_titleColumnName_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_titleColumnName)) {
                            selectMe_titleColumnName = current;
                        }
                        break;
                    }
                }
            }

            if (selectMe_titleColumnName != null) {
                m_titleColumnName_ComboBox.setSelectedItem(selectMe_titleColumnName);
            } else {
                int size = m_titleColumnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_titleColumnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_titleColumnName = ((DataColumnSpec) m_titleColumnName_ComboBox.getItemAt(size - 1))
                            .getName();
                }
            }

            String selColName_columnName2 = "** Unknown column **";

            // Unlike the column keys, these three reads have no fallback, so a missing key raises
            // InvalidSettingsException, which becomes NotConfigurableException and blocks the
            // dialog.
            m_maxViolations.setText(settings.getString(REOSFilterNodeModel.CFG_MAX_VIOLATIONS));

            m_matchOutputType_ComboBox.setSelectedItem(settings.getString(REOSFilterNodeModel.CFG_MATCH_OUTPUT_TYPE));
            if (m_matchOutputType_ComboBox.getEditor() != null) {
                // Setting the editor item as well keeps the editor text the same as the selection
                // if the box is made editable.
                m_matchOutputType_ComboBox.getEditor().setItem(settings.getString(REOSFilterNodeModel.CFG_MATCH_OUTPUT_TYPE));
            }

            m_nonMatchOutputType_ComboBox.setSelectedItem(settings.getString(REOSFilterNodeModel.CFG_NON_MATCH_OUTPUT_TYPE));
            if (m_nonMatchOutputType_ComboBox.getEditor() != null) {
                m_nonMatchOutputType_ComboBox.getEditor().setItem(settings.getString(REOSFilterNodeModel.CFG_NON_MATCH_OUTPUT_TYPE));
            }

        } catch (InvalidSettingsException ex) {

            // Settings are invalid
            throw new NotConfigurableException(ex.getMessage());
        }

        /*
         * Unless there's one visible component on the panel don't show the tab
         */
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            if (getTab("REOSFilter") == null)
                super.addTab("REOSFilter", topPanel);
        } else {
            super.removeTab("REOSFilter");
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

        // Copying the loaded settings first keeps keys the dialog does not manage; the addString
        // calls below then replace the dialog's own keys.
        if (_settings != null) {
            _settings.copyTo(settings);
        }

        // With no selection, toString throws NullPointerException; the empty catch then skips the
        // key, leaving any value copied from _settings.
        try {
            Object columnName1_setObject = null;

            // In an editable box the editor item may be plain text rather than a DataColumnSpec,
            // which is why the type is checked below.
            if (m_columnName1_ComboBox.isEditable()) {
                columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
            } else {
                columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
            }

            // A selected DataColumnSpec is saved by its name; any other object is saved through
            // toString.
            if (columnName1_setObject instanceof DataColumnSpec) {
                settings.addString(REOSFilterNodeModel.CFG_COLUMN_NAME_1,
                        ((DataColumnSpec) columnName1_setObject).getName());
            } else {
                settings.addString(REOSFilterNodeModel.CFG_COLUMN_NAME_1, columnName1_setObject
                        .toString());
            }

        } catch (Exception e) {
        }
        
        try {
            Object titleColumnName_setObject = null;

            if (m_titleColumnName_ComboBox.isEditable()) {
                titleColumnName_setObject = m_titleColumnName_ComboBox.getEditor().getItem();
            } else {
                titleColumnName_setObject = m_titleColumnName_ComboBox.getSelectedItem();
            }

            if (titleColumnName_setObject instanceof DataColumnSpec) {
                settings.addString(REOSFilterNodeModel.CFG_TITLE_COLUMN_NAME,
                        ((DataColumnSpec) titleColumnName_setObject).getName());
            } else {
                settings.addString(REOSFilterNodeModel.CFG_TITLE_COLUMN_NAME, titleColumnName_setObject
                        .toString());
            }

        } catch (Exception e) {
        }
        

        String filterFile_dataURL_String = "";
        String filterFile_tmpURL_String = "";
        URL filterFile_dataURL = null;

        // The text is stored as typed, with no numeric check here.
        settings.addString(REOSFilterNodeModel.CFG_MAX_VIOLATIONS, m_maxViolations.getText());

        // Unlike the column blocks, a failure here stores an empty string, so the key is always
        // written; for example, no selection gives a null item, toString throws, and "" is saved.
        try {
            if (m_matchOutputType_ComboBox.isEditable()) {
                settings.addString(REOSFilterNodeModel.CFG_MATCH_OUTPUT_TYPE, m_matchOutputType_ComboBox
                        .getEditor().getItem().toString());
            } else {
                settings.addString(REOSFilterNodeModel.CFG_MATCH_OUTPUT_TYPE, m_matchOutputType_ComboBox
                        .getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(REOSFilterNodeModel.CFG_MATCH_OUTPUT_TYPE, "");
        }

        try {
            if (m_nonMatchOutputType_ComboBox.isEditable()) {
                settings.addString(REOSFilterNodeModel.CFG_NON_MATCH_OUTPUT_TYPE,
                        m_nonMatchOutputType_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(REOSFilterNodeModel.CFG_NON_MATCH_OUTPUT_TYPE,
                        m_nonMatchOutputType_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(REOSFilterNodeModel.CFG_NON_MATCH_OUTPUT_TYPE, "");
        }

    }
}
