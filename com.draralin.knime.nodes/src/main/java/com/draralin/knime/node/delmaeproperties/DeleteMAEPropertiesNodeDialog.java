/*
 * Dialog tab for a KNIME node that lets the user pick one input column whose type is compatible
 * with MaestroValue and mark, row by row, which property names are to be deleted. loadSettingsFrom
 * fills the column combo box from the first input spec. It also fills a two-column table (delete
 * flag, property name) from three saved arrays: the saved names, the names found in the current
 * input, and one flag per saved name. The family list, the bulk buttons and the rescan button all
 * work on that same table model. saveSettingsTo writes the table rows back as the name and flag
 * arrays. m_propertyList_current is assigned only in loadSettingsFrom, so loading must happen
 * before a rescan or a save.
 */
package com.draralin.knime.node.delmaeproperties;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyColumnFilterPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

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
 * Holds the whole dialog state in Swing models; the arrays below are refreshed from the table
 * model only on load, rescan and save.
 */
public class DeleteMAEPropertiesNodeDialog extends NodeDialogPane {

    // vertical/horizontal space in pixels between component columns
    private static final int HORIZ_SPACE = 10;
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    /**
     * Reset to default values.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");
    
    /**
     * The combo box items are DataColumnSpec objects rather than names; the renderer shows them,
     * and saveSettingsTo turns the selected one back into its column name.
     */
    private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;

    /**
     * Parallel arrays: m_propertyList_bits[r] is the delete flag of m_propertyList[r], so both
     * must have the same length. m_propertyList_current holds the names seen in the current input
     * and is only read by the rescan and written back unchanged.
     */
    String[] m_propertyList;
    String[] m_propertyList_current;
    boolean[] m_propertyList_bits;

    private JTable propertyList_table;
    private DefaultTableModel propertyList_tableModel;
    private JScrollPane propertyList_scrollPane;
    private JButton propertyList_rescan_button, propertyList_delete_all, propertyList_unset_all;
    private JTextField propertyList_ud_field;
    private JButton propertyList_ud_add_prop;
    
    /**
     * propertyList_familyList_lastSel holds the family indices selected after the previous
     * selection event, or null right after a load, so the family listener can tell which families
     * actually flipped.
     */
    public JList propertyList_familyList;
    public DefaultListModel propertyList_familyListModel;
    public JScrollPane propertyList_familyList_scroll;
    public int[] propertyList_familyList_lastSel = null;
    
    /**
     * topPanel wraps panel and gets an empty border that centres panel. The three flags choose
     * which sides of that border the resize listener fills.
     */
    JPanel topPanel = null;
    JPanel panel = null;
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;
    
    String newline = System.getProperty("line.separator");

    /**
     * Create dialog pane.
     */
    protected DeleteMAEPropertiesNodeDialog(String title) {
        // initialize the components
        topPanel = new JPanel();
        panel = new JPanel();
        // Pads topPanel so that panel sits roughly centred. Example on a non-Windows system:
        // topPanel 800x600 with a 500x400 preferred panel gives xdiff 300 and ydiff 200, and with
        // div 2 the borders are top 100, left 150, bottom 100, right 150; on Windows (div 4) they
        // are 50, 75, 50, 75.
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                // centering differs on Windows
                int div = MAEFileUtils.isWindows ? 4 : 2;
                int botBorder = 0;
                if (hasBorderOnBottom) {
                    botBorder = Math.max(0, ydiff) / div; // keep some spare space below
                }

                // Negative differences (the panel is larger than the space) are clamped so no
                // border goes below zero. hasNoTopBorder removes only the top padding, because
                // botBorder was already computed from the unclamped ydiff.
                if (hasNoTopBorder || ydiff < 0)
                    ydiff = 0;
                if (xdiff < 0)
                    xdiff = 0;

                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0,
                            botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div,
                            botBorder, xdiff / div));
                }
            }
        });

        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add(BorderLayout.CENTER, panel);

        // The tab is registered once here; loadSettingsFrom may remove it and add it again
        // depending on visible content.
        super.addTab("DeleteMAEProperties", topPanel);

        // =====================================
        // column containing input
        // =====================================        
        FlowLayout alignLeading = new FlowLayout(FlowLayout.LEADING);
        m_columnName_panel = new JPanel(alignLeading);
        m_columnName_label = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        
        panel.add(m_columnName_panel);
        
        // =====================================
        // property list
        // =====================================

        JPanel propertyList_panel = new JPanel(new BorderLayout());

        // Tooltips are looked up by model column index, so they follow the columns even if the
        // user drags them into another order.
        final String []columnToolTips =  {"Delete", "Property"};

        // The column class is taken from the first row's value, so the Boolean flags in column 0
        // render as check boxes and the names as text.
        propertyList_tableModel = new DefaultTableModel() {

            @Override
            public Class getColumnClass(int c) {
                return getValueAt(0,c).getClass();
            }
        };

        propertyList_tableModel.addColumn("Delete");
        propertyList_tableModel.addColumn("Property");

        propertyList_table = new JTable(propertyList_tableModel) {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {
                    @Override
                    public String getToolTipText(MouseEvent e) {
                        String tip = null;
                        java.awt.Point p = e.getPoint();
                        int index = columnModel.getColumnIndexAtX(p.x);
                        // Turns the view column under the mouse into its model index before
                        // looking up the tooltip.
                        int realIndex = columnModel.getColumn(index).getModelIndex();
                        return columnToolTips[realIndex];
                    }
                };
            }

            @Override
            public boolean isCellEditable(int row, int column) {           
                // Only the flag column can be edited; property names are changed only through
                // rescan or the add field.
                if(column==0) {
                    return true;  // The delete/keep col is the only one which is editable
                } else {
                    return false;               
                }
            }
        }; 

        // selected rows are immediately deselected again
        propertyList_table.getSelectionModel().addListSelectionListener(new ListSelectionListener () {
            // Clears every selected row, so rows never stay highlighted while clicks on the check
            // boxes still edit column 0. The removal fires this listener again, and that nested
            // call finds nothing selected and stops.
            public void valueChanged(ListSelectionEvent e) {   
                for (int i=0;i<propertyList_table.getRowCount();i++){
                    if (propertyList_table.getSelectionModel().isSelectedIndex(i)) {
                        propertyList_table.getSelectionModel().removeSelectionInterval(i, i);
                    }
                }
            } 
        });
        propertyList_table.setCellSelectionEnabled(false);
        propertyList_table.setColumnSelectionAllowed(false); // disable selection
        propertyList_table.setRowSelectionAllowed(true); // enable selection
        propertyList_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        propertyList_scrollPane = new JScrollPane(propertyList_table); 
        // The minimum height is 5*31 = 155 pixels, so a few rows stay visible when space is tight.
        propertyList_scrollPane.setMinimumSize(new Dimension(120, 5*31));
        TitledBorder m_propBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100),2), " Properties ");

        propertyList_panel.setBorder(m_propBorder);
        propertyList_panel.add(propertyList_scrollPane, BorderLayout.CENTER);

        propertyList_rescan_button = new JButton("Rescan input");
        propertyList_delete_all = new JButton("Delete all");
        propertyList_unset_all = new JButton("Unset all");

        // One constraints object with REMAINDER width is shared by the button row and the family
        // row, so each takes a full grid row and they stack vertically above the table.
        GridBagConstraints propertyList_c = new GridBagConstraints();
        GridBagLayout propertyList_gridbag = new GridBagLayout();

        JPanel propertyList_rfpanel = new JPanel();
        propertyList_rfpanel.setLayout(propertyList_gridbag);

        propertyList_panel.add(propertyList_rfpanel, BorderLayout.NORTH);

        JPanel propertyList_rpanel = new JPanel(new FlowLayout());
        propertyList_rpanel.add(propertyList_rescan_button);
        propertyList_rpanel.add(propertyList_delete_all);
        propertyList_rpanel.add(propertyList_unset_all);
        propertyList_rfpanel.add(propertyList_rpanel);
        propertyList_c.fill = GridBagConstraints.BOTH;
        propertyList_c.weightx = 1;
        propertyList_c.gridwidth = GridBagConstraints.REMAINDER;
        propertyList_gridbag.setConstraints(propertyList_rpanel, propertyList_c);

        JPanel propertyList_fpanel = new JPanel(new FlowLayout());
        propertyList_fpanel.add(new JLabel("Families:"));

        propertyList_familyListModel = new DefaultListModel();
        propertyList_familyList = new JList(propertyList_familyListModel);
        propertyList_familyList.setVisibleRowCount(5);
        propertyList_familyList_scroll = new JScrollPane(propertyList_familyList);
        propertyList_fpanel.add(propertyList_familyList_scroll);
        propertyList_rfpanel.add(propertyList_fpanel);
        propertyList_gridbag.setConstraints(propertyList_fpanel, propertyList_c);

        // (un)selecting a family sets the delete flag of all its properties
        propertyList_familyList.addListSelectionListener(new ListSelectionListener() {
            // The event reports the range of indices whose selection may have changed. Each family
            // in that range is compared with its state in lastSel, and only families that flipped
            // push their new state into the flags of their properties. Example: with families A
            // (index 0) selected and B (index 1) not, a plain click on B gives range 0..1; A flips
            // off and its properties are unflagged, and B flips on and its properties are flagged.
            public void valueChanged(ListSelectionEvent lse) {             
                int row = lse.getFirstIndex();
                int lrow = lse.getLastIndex();

                HashSet lastSelHS = new HashSet();
                if (propertyList_familyList_lastSel!=null) {
                    for (int i=0;i<propertyList_familyList_lastSel.length;i++) {
                        lastSelHS.add(new Integer(propertyList_familyList_lastSel[i]));
                    }
                }

                for (int r=row;r <= lrow;r++) {
                    if(r >= 0 && r<propertyList_familyListModel.getSize()) {
                        Object item =  propertyList_familyListModel.get(r);
                        // Empty or blank family entries are skipped.
                        if (item!=null && item.toString().trim().length()!=0) {
                            String fam = item.toString();
                            boolean famIsSelected = propertyList_familyList.isSelectedIndex(r);
                            boolean famWasSelectedPrev = lastSelHS.contains(new Integer(r));
                            if (famIsSelected!=famWasSelectedPrev) {
                                for (int i=0;i<propertyList_tableModel.getRowCount();i++) {
                                    String prop = propertyList_tableModel.getValueAt(i, 1).toString();
                                    // A row belongs to the family when the family returned for its
                                    // property name equals the list entry.
                                    String ifam = MyColumnFilterPanel.getFamily(prop);
                                    if (ifam!=null && ifam.equals(fam)) {
                                        propertyList_tableModel.setValueAt(new Boolean(famIsSelected), i, 0);
                                    }
                                }
                            }
                        }
                    }
                }
                // Saved after every event, including intermediate ones while the selection is
                // adjusting, so a repeated event for the same state finds no flips.
                propertyList_familyList_lastSel = propertyList_familyList.getSelectedIndices();
            }
        });

        // Replaces the table contents with the names found in the current input. A new row starts
        // flagged only if a row with the same name was flagged before, so flags carry over by
        // name. Example: old rows a (flagged) and b (flagged), current input [b, c]: the result is
        // b flagged and c unflagged, and a disappears along with any added names absent from the
        // input.
        propertyList_rescan_button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                HashSet<String> allOldWithChecked = new HashSet<String>();
                for (int i=0;i<propertyList_tableModel.getRowCount();i++) {
                    // Only cells holding Boolean.TRUE count as flagged.
                    if (Boolean.TRUE.equals(propertyList_tableModel.getValueAt(i, 0))) {
                        allOldWithChecked.add(propertyList_tableModel.getValueAt(i, 1).toString());
                    }
                }

                // From here on, the rescanned names become the list that saveSettingsTo will
                // rebuild from the table.
                m_propertyList = m_propertyList_current;
                m_propertyList_bits = new boolean[m_propertyList.length];

                while(propertyList_tableModel.getRowCount()>0) {
                    propertyList_tableModel.removeRow(0);
                }
                for (int r=0;r<m_propertyList.length;r++) {
                    if(allOldWithChecked.contains(m_propertyList[r])) {
                        m_propertyList_bits[r] = true;
                    }                   
                    Boolean bool = m_propertyList_bits[r];
                    propertyList_tableModel.addRow(new Object[] {bool, m_propertyList[r]});
                }


                while(propertyList_tableModel.getRowCount()>0) {
                    propertyList_tableModel.removeRow(0);
                }
                // Families come from the rescanned names, trimmed, with blanks dropped; the set
                // removes duplicates.
                HashSet<String> propertyList_allFamilies = new HashSet<String>();
                for (int r=0;r<m_propertyList.length;r++) {
                    Boolean bool = m_propertyList_bits[r];
                    String fam = MyColumnFilterPanel.getFamily(m_propertyList[r]);
                    if (fam!=null && fam.trim().length()>0) {
                        propertyList_allFamilies.add(fam.trim());
                    }
                    propertyList_tableModel.addRow(new Object[] {bool, m_propertyList[r]});
                }
                propertyList_familyListModel.removeAllElements();
                // The family list follows HashSet iteration order, so its order is not sorted or
                // stable.
                for (Iterator it = propertyList_allFamilies.iterator();it.hasNext();) {
                    propertyList_familyListModel.addElement(it.next());
                }
                // The table now matches the current input, so rescanning is offered again only
                // after the next loadSettingsFrom finds a difference.
                propertyList_rescan_button.setEnabled(false);
            }
        });

        // Flags every row, including rows added by hand. The family list selection is left as it
        // is.
        propertyList_delete_all.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                for (int i=0;i<propertyList_tableModel.getRowCount();i++){
                    propertyList_tableModel.setValueAt(new Boolean(true),i, 0);
                }
            }
        });

        // Clears every flag; the family list selection is again left untouched.
        propertyList_unset_all.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                for (int i=0;i<propertyList_tableModel.getRowCount();i++){
                    propertyList_tableModel.setValueAt(new Boolean(false),i, 0);
                }
            }
        });

        // user defined property

        JPanel propertyList_udpanel = new JPanel(new FlowLayout());
        propertyList_udpanel.add(new JLabel("Add Property"));     
        propertyList_ud_field = new JTextField(15);    
        propertyList_udpanel.add(propertyList_ud_field);
        propertyList_ud_add_prop = new JButton ("Add Property");
        propertyList_ud_add_prop.setEnabled(false);


        // Any caret move or edit re-checks the text, so the add button is enabled exactly while
        // the field is non-empty; whitespace alone counts as non-empty.
        propertyList_ud_field.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent ce) {
                propertyList_ud_add_prop.setEnabled(propertyList_ud_field.getText().length()>0);
            }       
        });


        // The typed name is appended unflagged and as typed, even if the table already holds it.
        // Clearing the field also fires a caret update that keeps the button disabled.
        propertyList_ud_add_prop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                propertyList_tableModel.addRow(new Object[] {new Boolean(false), propertyList_ud_field.getText()});
                propertyList_ud_field.setText("");
                propertyList_ud_add_prop.setEnabled(false);
            }
        });
        propertyList_udpanel.add(propertyList_ud_add_prop);


        panel.add(propertyList_panel);
        panel.add(propertyList_udpanel);



        // =====================================
        // === reset Button ===
        // =====================================
        m_resetButton.addActionListener(new ActionListener() {
            @SuppressWarnings("unused")
			public void actionPerformed(ActionEvent e) {
            }
        });
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }

    /**
     * _settings keeps the loaded settings so saveSettingsTo can copy over every key first,
     * including keys this dialog never edits.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    /**
     * Set components to values from settings object.
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec specs[]) throws NotConfigurableException {

        this._settings = settings;
        this._specs = specs;

        // Placeholder used when no column name is stored; unless a column has this name, the
        // selection falls back to the last compatible column.
        String selColName_columnName = "** Unknown column **";

        try {
            // A missing or unreadable column key is ignored, and the placeholder stays.
            try {
                selColName_columnName = settings.getString(DeleteMAEPropertiesNodeModel.CFG_COLUMN_NAME);                
            } catch (Exception e) {
            }
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // Only the first input port is considered; with no spec the combo box stays empty.
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            final Class[] m_filterClasses_columnName = {MaestroValue.class};

            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                boolean isCompatibleCol = false;
                DataType type = current.getType();
                // For StringValue a column must prefer exactly that value class; for any other
                // filter class, type compatibility is enough. The break adds each column at most
                // once, even if several filter classes match.
                for (Class<? extends DataValue> cl:m_filterClasses_columnName) {
                    isCompatibleCol = false;
                    if (cl.equals(StringValue.class)) {
                        if ((current.getType()).getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else {
                        if (type.isCompatible(cl))  {                       
                            isCompatibleCol = true;
                        }
                    }
                    if (isCompatibleCol) {
                        m_columnName_ComboBox.addItem(current);
                        if (current.getName().equals(selColName_columnName)) {
                            selectMe_columnName = current;
                        }
                        break;
                    }
                }
            }

            // If the stored name is not among the compatible columns, the last one is selected.
            // Example: compatible X and Y with Z stored selects Y.
            if (selectMe_columnName != null) { 
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);    
            } else {
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                	 m_columnName_ComboBox.setSelectedIndex(size-1);
                     selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).getName();
                }
            }

            // getStringArray and getBooleanArray throw InvalidSettingsException when a key is
            // absent, and the outer catch turns that into NotConfigurableException, so the dialog
            // opens only when all three arrays are stored.
            m_propertyList = settings.getStringArray(DeleteMAEPropertiesNodeModel.CFG_PROPERTY_LIST);
            m_propertyList_current = settings.getStringArray(DeleteMAEPropertiesNodeModel.CFG_PROPERTY_LIST_current);
            m_propertyList_bits = settings.getBooleanArray(DeleteMAEPropertiesNodeModel.CFG_PROPERTY_LIST_bits);

            while(propertyList_tableModel.getRowCount()>0) {
                propertyList_tableModel.removeRow(0);
            }
            HashSet<String> propertyList_allFamilies = new HashSet<String>();
            for (int r=0;r<m_propertyList.length;r++) {
                // Flags are read by the same index as names, so the stored flag array must be at
                // least as long as the name list; each flag is boxed into a Boolean for the check
                // box column.
                Boolean bool = m_propertyList_bits[r];
                String fam = MyColumnFilterPanel.getFamily(m_propertyList[r]);
                if (fam!=null && fam.trim().length()>0) {
                    propertyList_allFamilies.add(fam.trim());
                }
                propertyList_tableModel.addRow(new Object[] {bool, m_propertyList[r]});
            }
            
            propertyList_familyListModel.removeAllElements();
            for (Iterator it = propertyList_allFamilies.iterator();it.hasNext();) {
                propertyList_familyListModel.addElement(it.next());
            }
            // rescan is only offered when the current input has other properties
            boolean currentIsSame = true;
            // The lists count as the same when they have equal length and every current name
            // appears among the saved names. Example: saved [a, b] with current [b, a] is the
            // same; current [a, c] differs and enables rescan.
            if (m_propertyList.length == m_propertyList_current.length) {
                HashSet<String> propertyList_hs = new HashSet<String>();
                for (int r=0;r<m_propertyList.length;r++) {
                    propertyList_hs.add(m_propertyList[r]);
                }
                for (int r=0;r<m_propertyList_current.length;r++) {
                    if(!propertyList_hs.contains(m_propertyList_current[r])) {
                        currentIsSame = false;
                        break;
                    }
                }
            } else {
                currentIsSame = false;
            }
            propertyList_rescan_button.setEnabled(!currentIsSame);
            // The family list was just rebuilt with nothing selected, so the previous selection no
            // longer applies.
            propertyList_familyList_lastSel = null;           

        } catch (InvalidSettingsException ex) {
            // Missing or invalid stored arrays stop the dialog from opening, with the settings
            // error message.
            throw new NotConfigurableException(ex.getMessage());
        }

        // show the tab only if any of its components is visible
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            if (getTab("DeleteMAEProperties") == null) {
                super.addTab("DeleteMAEProperties", topPanel);
            }
        } else {
            super.removeTab("DeleteMAEProperties");
        }
    }

    /**
     * Write values from components into settings object.
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

        // Copying the loaded settings first keeps every key this method does not write; the keys
        // written below then replace the copied values.
        if(_settings != null) {
            _settings.copyTo(settings);
        }
        // An editable combo box is read through its editor, otherwise the selected item is used.
        // With nothing selected, toString on null throws, the empty catch swallows it, and the
        // column key keeps only what was copied from _settings.
        try {
            Object columnName_setObject = null;
            if (m_columnName_ComboBox.isEditable()) {
            	columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
            	columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }
            if (columnName_setObject instanceof DataColumnSpec) {
            	settings.addString(DeleteMAEPropertiesNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
            } else {
            	settings.addString(DeleteMAEPropertiesNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
            }
        } catch (Exception e) {
        }

        // Rebuilds both arrays from the table in row order, so names added by hand and the current
        // flags are saved together. The casts rely on column 0 holding Booleans and column 1
        // holding Strings.
        m_propertyList = new String[propertyList_tableModel.getRowCount()];
        m_propertyList_bits = new boolean[propertyList_tableModel.getRowCount()];
        for (int i = 0; i < propertyList_tableModel.getRowCount(); i++) {
            Boolean del = (Boolean) propertyList_tableModel.getValueAt(i, 0);
            String cons = (String) propertyList_tableModel.getValueAt(i, 1);           
            m_propertyList[i] = cons; 
            m_propertyList_bits[i] = del;
        }
        settings.addStringArray(DeleteMAEPropertiesNodeModel.CFG_PROPERTY_LIST, m_propertyList);
        // The current-input list is written back unchanged so that the next load can compare it
        // with the saved names again.
        settings.addStringArray(DeleteMAEPropertiesNodeModel.CFG_PROPERTY_LIST_current, m_propertyList_current);
        settings.addBooleanArray(DeleteMAEPropertiesNodeModel.CFG_PROPERTY_LIST_bits, m_propertyList_bits);
    }
}
