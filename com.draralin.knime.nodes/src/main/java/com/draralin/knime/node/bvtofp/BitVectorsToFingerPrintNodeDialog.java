/*
 * Builds and runs the configuration dialog for the bit-vector-to-fingerprint node. One tab holds a
 * combo box of input columns compatible with BitVectorValue and a combo box for the title source,
 * which is either RowID or a plain string column. The constructor lays out the widgets and adds a
 * resize listener that centres the content. loadSettingsFrom must run before saveSettingsTo: it
 * fills both combo boxes from the input table spec and keeps the loaded settings, which
 * saveSettingsTo copies forward before writing the two keys it owns. Both keys are CFG_ constants
 * of BitVectorsToFingerPrintNodeModel.
 */
package com.draralin.knime.node.bvtofp;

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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.vector.bitvector.BitVectorValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class BitVectorsToFingerPrintNodeDialog extends NodeDialogPane  {

    private static final int HORIZ_SPACE = 10;
    /**
     * Maximum width of the title-source combo box; its height is derived from the label in the
     * constructor.
     */
    private static final int PANEL_WIDTH = 500;
    private NodeDialogPane thisObj = this;
    public JButton m_resetButton = new JButton("Reset to defaults");
    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;

    private JComboBox m_titleSource_ComboBox;
    private JLabel m_titleSource_lab;

    /**
     * Outer tab panel with a BorderLayout. Its empty border is recomputed on every resize of panel
     * so the content sits near the middle.
     */
    JPanel topPanel = null;
    /**
     * Vertical stack of option rows. The visibility of its children decides in loadSettingsFrom
     * whether the tab is shown at all.
     */
    JPanel panel = null;
    /**
     * Layout flags read by the resize listener: hasBorderOnBottom adds bottom padding,
     * hasNoXBorder drops left and right padding, and hasNoTopBorder drops top padding.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;
    String newline = System.getProperty("line.separator");
    protected BitVectorsToFingerPrintNodeDialog(String title) {

        topPanel = new JPanel();
        panel = new JPanel();


        // Pads topPanel so that panel sits near its centre. The spare space is divided by div,
        // which is 4 when MAEFileUtils.isWindows is true and 2 otherwise. For example, on Windows
        // a 600x400 topPanel with panel preferring 400x200 gives xdiff 200 and ydiff 200, so the
        // top, left, right and bottom borders are 50 each.
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension ps = BitVectorsToFingerPrintNodeDialog.this.panel.getPreferredSize();
                Dimension tps = BitVectorsToFingerPrintNodeDialog.this.topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                int div = MAEFileUtils.isWindows ? 4 : 2;
                int botBorder = 0; 
                if (BitVectorsToFingerPrintNodeDialog.this.hasBorderOnBottom) {
                    botBorder = Math.max(ydiff, 0)/div;
                }
                // Negative spare space is clamped to 0 so that a cramped panel never gets a
                // negative inset; botBorder is already non-negative through Math.max.
                if (BitVectorsToFingerPrintNodeDialog.this.hasNoTopBorder || ydiff < 0) {
                    ydiff = 0;
                }
                if (xdiff < 0) {
                    xdiff = 0;
                } 
                if (BitVectorsToFingerPrintNodeDialog.this.hasNoXBorder) {
                    BitVectorsToFingerPrintNodeDialog.this.topPanel.
                    setBorder(new EmptyBorder(ydiff/div, 0, botBorder, 0));
                } else
                    BitVectorsToFingerPrintNodeDialog.this.topPanel.
                    setBorder(new EmptyBorder(ydiff/div, xdiff/div, 
                            botBorder, xdiff/div));
            }
        });

        // Starts with no padding; the resize listener supplies it once real sizes are known.
        topPanel.setBorder(new EmptyBorder(0,0,0,0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        topPanel.add("Center", panel);
        // This tab title must match the name used by getTab and removeTab in loadSettingsFrom.
        super.addTab("BitVectorsToFingerPrint", topPanel);
        m_columnName_panel =  new JPanel( new FlowLayout( FlowLayout.LEADING ) );
        m_columnName_label = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();
        // Items are DataColumnSpec objects, so a spec-aware renderer shows them by column name.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100,25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200,25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);


        // The title-source row sits inside an etched border with an empty title.
        JPanel m_titleSource_panel = new JPanel(new FlowLayout(FlowLayout.LEADING)); 
        m_titleSource_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),""));
        Box titleSource_fileBox = Box.createHorizontalBox();

        m_titleSource_ComboBox = new JComboBox();
        m_titleSource_ComboBox.setEditable(true);
        m_titleSource_ComboBox.setToolTipText("Enter a string or select from one");
        JPanel titleSource_stringChooserLabelBox = new JPanel();
        titleSource_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel titleSource_fillP = new JPanel();
        titleSource_stringChooserLabelBox.add(titleSource_fillP);
        m_titleSource_lab = new JLabel("Title source (Column or RowID):");


        // Combo height follows the label font: the label's preferred height plus 6 pixels, so 16
        // becomes 22.
        int cbHeight_titleSource = m_titleSource_lab.getPreferredSize().height + 6; 
        m_titleSource_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_titleSource));
        titleSource_stringChooserLabelBox.add(m_titleSource_lab);

        JPanel titleSource_flowBox = new JPanel(new FlowLayout());
        titleSource_flowBox.add(titleSource_stringChooserLabelBox);
        titleSource_flowBox.add(m_titleSource_ComboBox);
        titleSource_fileBox.add(titleSource_flowBox);
        m_titleSource_panel.add(titleSource_fileBox);

        m_titleSource_ComboBox.addFocusListener(new FocusAdapter(){
            
            @Override
            public void focusLost(FocusEvent e) {
            }
            
        });

        Component editor_titleSource = m_titleSource_ComboBox.getEditor().getEditorComponent();

        if (editor_titleSource instanceof javax.swing.text.JTextComponent) {
            Document d = ((javax.swing.text.JTextComponent)editor_titleSource).getDocument();
            d.addDocumentListener(new DocumentListener() {

                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }
                public void removeUpdate(DocumentEvent e) {
                }
            }); 
        }



        panel.add(m_titleSource_panel);

        // The combo ends up non-editable, so saveSettingsTo takes its value from getSelectedItem
        // rather than from the editor text.
        m_titleSource_ComboBox.setEditable(false);
        m_titleSource_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        // RowID is a starting item; loadSettingsFrom rebuilds the list with RowID first.
        m_titleSource_ComboBox.addItem("RowID");
        m_resetButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                m_titleSource_ComboBox.setSelectedItem(" ");
            }
        });
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }

    /**
     * Settings last passed to loadSettingsFrom. saveSettingsTo copies them so that keys this
     * dialog does not edit survive a save.
     */
    private org.knime.core.node.NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
    throws NotConfigurableException {
        _settings = settings;
        _specs = specs;

        // This placeholder is kept when the column key is missing or unreadable, which makes the
        // fallback below choose a column.
        String selColName_columnName = "** Unknown column **";
        try {
            try {
                selColName_columnName = settings.getString(BitVectorsToFingerPrintNodeModel.CFG_COLUMN_NAME);
            } catch (Exception ex){ }
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;

            // With no input spec, the column list stays empty and nothing is selected.
            DataTableSpec spec_columnName = specs.length>0 ? specs[0] : null;
            // Only columns whose type is compatible with BitVectorValue are offered as input.
            Class[] m_filterClasses_columnName = new Class[] { BitVectorValue.class };
            for (int c=0; spec_columnName!=null && c<spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType(); 
                // check if this column type is compatible with the filter
                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    boolean isCompatibleCol = false;
                    // A StringValue filter requires the preferred value class to be exactly
                    // StringValue; any other filter class accepts every type compatible with it.
                    if (cl.equals(StringValue.class)) { // if preferred type is desired type
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }
                    if (!isCompatibleCol) {
                        continue;
                    }
                    // offer the compatible column and remember it if it is the configured one
                    m_columnName_ComboBox.addItem(current);
                    if (current.getName().equals(selColName_columnName)) {
                        selectMe_columnName = current;
                    }
                    // One matching filter class is enough, and break keeps the same column from
                    // being added twice.
                    break;
                }
            }
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                // When the configured column is not found, the last compatible column is selected.
                // For example, bit vector columns A and C with a saved name X select C.
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).getName();
                }
            }

            // getString throws InvalidSettingsException when the key is absent, and the catch
            // below turns that into NotConfigurableException.
            m_titleSource_ComboBox.setSelectedItem(
                    settings.getString(BitVectorsToFingerPrintNodeModel.CFG_TITLE_SOURCE));
            if (m_titleSource_ComboBox.getEditor() != null) {
                m_titleSource_ComboBox.getEditor().setItem(
                        settings.getString(BitVectorsToFingerPrintNodeModel.CFG_TITLE_SOURCE));
            }
            // Clearing and re-adding resets the selection: RowID, the first item added, becomes
            // selected and stays so unless a column is chosen below.
            m_titleSource_ComboBox.removeAllItems();
            m_titleSource_ComboBox.addItem("RowID");
            DataColumnSpec firstDCS = null; 
            for (int i=0; i<specs[0].getNumColumns(); i++) {
                DataColumnSpec dcs = specs[0].getColumnSpec(i);
                if (!dcs.getType().isCompatible(StringValue.class)) {
                    continue;
                }
                // Chemistry and structure types are string compatible but are excluded as title
                // sources.
                if (dcs.getType().isCompatible(SmilesValue.class) || 
                        dcs.getType().isCompatible(SdfValue.class) || 
                        dcs.getType().isCompatible(PdbValue.class) || 
                        dcs.getType().isCompatible(MaestroValue.class)) {
                    continue;
                }
                m_titleSource_ComboBox.addItem(dcs);
                if (firstDCS == null) {
                    firstDCS = dcs; 
                }
            }

            String titleSource = settings.getString(BitVectorsToFingerPrintNodeModel.CFG_TITLE_SOURCE);
            // A blank saved value picks the first eligible string column. A saved name that is not
            // in the spec, including RowID itself, leaves RowID selected.
            if (titleSource == null || titleSource.trim().length() == 0) {
                if (firstDCS != null) {
                    m_titleSource_ComboBox.setSelectedItem(firstDCS);
                }
            } else {
                if (specs[0].getColumnSpec(titleSource ) != null) {
                    m_titleSource_ComboBox.setSelectedItem(specs[0].getColumnSpec(titleSource ));
                }
            }          

        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }


        //remove panel if no options will be visible to the user
        Component[] comp_panel = panel.getComponents();
        // The tab is kept only while at least one option row is visible, and it is added back if
        // an earlier load removed it.
        boolean shouldShowTab = false;
        for (int i = 0 ; i < comp_panel.length ; i++) {
            if(comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            if(getTab("BitVectorsToFingerPrint") == null) {
                super.addTab("BitVectorsToFingerPrint", topPanel);
            }
        } else {
            super.removeTab("BitVectorsToFingerPrint");
        }

    }

    protected void saveSettingsTo(final NodeSettingsWO settings)
    throws InvalidSettingsException {
        // The copy comes first so that the addString calls below replace the copied values for the
        // keys this dialog owns.
        if (_settings != null) {
            _settings.copyTo(settings); 
        }

        try {
            Object columnName_setObject = null;
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }          
            // A DataColumnSpec is stored by its name and any other item by its text. With no
            // selection the toString call throws, the exception is swallowed, and the key keeps
            // whatever value was copied.
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.
                addString(BitVectorsToFingerPrintNodeModel.CFG_COLUMN_NAME, 
                        ((DataColumnSpec)columnName_setObject).getName());
            } else {
                settings.
                addString(BitVectorsToFingerPrintNodeModel.CFG_COLUMN_NAME, 
                        columnName_setObject.toString());     
            }
        } catch (Exception ex) {
        }


        try {
            // If reading the selection throws, for example when nothing is selected, the catch
            // stores an empty title source instead.
            if (m_titleSource_ComboBox.isEditable()) {
                settings.
                addString(BitVectorsToFingerPrintNodeModel.CFG_TITLE_SOURCE, 
                        m_titleSource_ComboBox.getEditor().getItem().toString());
            } else {
                settings.
                addString(BitVectorsToFingerPrintNodeModel.CFG_TITLE_SOURCE, 
                        m_titleSource_ComboBox.getSelectedItem().toString());    
            }
        } catch (Exception ex) {
            settings.
            addString(BitVectorsToFingerPrintNodeModel.CFG_TITLE_SOURCE, "");
        }


        // Writes the key again, as the column name when a column spec is selected or as the item
        // text, such as RowID, for the string entry.
        if (m_titleSource_ComboBox.getSelectedItem() instanceof DataColumnSpec) {
            settings.
            addString(BitVectorsToFingerPrintNodeModel.CFG_TITLE_SOURCE, 
                    ((DataColumnSpec)m_titleSource_ComboBox.getSelectedItem()).getName()); 
        } else {
            settings.
            addString(BitVectorsToFingerPrintNodeModel.CFG_TITLE_SOURCE, 
                    m_titleSource_ComboBox.getSelectedItem().toString());
        }
    }

}
