/*
 * Builds the settings dialog for the hierarchical clustering node as one tab with three groups of
 * controls: an input-column chooser, a fixed list of linkage types, and a three-way choice of how
 * clusters are reported (a count from a spinner, the Kelley criterion, or a merging distance typed
 * as text). loadSettingsFrom fills these controls from stored settings and the input table spec,
 * and keeps the settings object it was given. saveSettingsTo first copies that kept object into
 * the output and then writes the keys this dialog owns, so a load must come before a save for
 * other keys to carry over. The radio buttons enable only the input that their mode reads.
 */
package com.draralin.knime.node.hierarchcluster;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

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
 * <code>NodeDialog</code> for the "HierarchicalClustering" Node.
 */
public class HierarchicalClusteringNodeDialog extends NodeDialogPane {
    private static final int HORIZ_SPACE = 10;
    /**
     * Caps the linkage combo box's width; its height comes from the label font instead.
     */
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    public JButton m_resetButton = new JButton("Reset to defaults");
    private JPanel m_columnName_panel; // panel contains components for input
    // column name
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;

    private JComboBox m_linkageType_ComboBox;
    private JLabel m_linkageType_lab;

    private JSpinner m_numberOfClusters;
    private JLabel numberOfClusters_label;

    JPanel numberOfClusters_panel;

    private JRadioButton m_useNumClusters;
    private JRadioButton m_useDistance;
    private JRadioButton m_useKelley;

    private JTextField m_distance;

    /**
     * topPanel is the tab's root and only ever gets a padding border; panel holds the stacked
     * controls and is placed inside it by that border.
     */
    JPanel topPanel = null;
    JPanel panel = null;

    /**
     * Read by the resize listener: bottom padding is on, side padding is kept, and top padding is
     * kept.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    /**
     * Creates the dialog components.
     */
    @SuppressWarnings("unchecked")
    protected HierarchicalClusteringNodeDialog(String title) {

        ////////////////////////////////////////////////////////////////
        /////////////////HierarchicalClustering AnalysisTab//////////////
        ////////////////////////////////////////////////////////////////

        topPanel = new JPanel();
        panel = new JPanel();

        // This is so if the user makes the window super big,
        // we'll just stick the panel in the middle of that big window
        // When windows shrinks to small, windows starts adding the
        // scrollbars.
        panel.addComponentListener(new ComponentAdapter() {
            // Recomputes the padding on each resize so panel sits near the middle of a larger
            // topPanel; when topPanel is smaller than panel's preferred size, the differences
            // clamp to zero and no padding is added.
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                // Leftover space is divided by 4 on Windows and by 2 elsewhere; e.g. topPanel 700
                // wide and panel preferring 500 gives xdiff 200, so 50 px a side on Windows and
                // 100 px elsewhere.
                int div = (MAEFileUtils.isWindows) ? 4 : 2;
                int botBorder = 0;

                if (hasBorderOnBottom) {
                    // Bottom padding is taken before ydiff is clamped, so max keeps it from going
                    // negative.
                    botBorder = Math.max(ydiff, 0) / div;
                }

                if (hasNoTopBorder || ydiff < 0) {
                    ydiff = 0;
                }
                if (xdiff < 0) {
                    xdiff = 0;
                }
                if (hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
                } else {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
                }
            }
        });
        // No padding until the first resize event computes it.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add("Center", panel);
        // The tab is registered under a fixed title; loadSettingsFrom may later remove it or add
        // it again under that same title.
        super.addTab("HierarchicalClustering", topPanel);

        // initialize components
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        m_columnName_label = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();
        // Items are DataColumnSpec objects, and this renderer draws them as columns rather than
        // through toString.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());

        // Height is fixed at 25 px, and width may range from 100 to 200 px.
        int height = 25;
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, height));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, height));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);

        panel.add(m_columnName_panel);

        JPanel m_linkageType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        m_linkageType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
        Box linkageType_fileBox = Box.createHorizontalBox();
        m_linkageType_ComboBox = new JComboBox();
        // Editable only while the editor listeners are attached; it is set back to non-editable
        // before the items are added, so saveSettingsTo reads the selected item.
        m_linkageType_ComboBox.setEditable(true);
        m_linkageType_ComboBox.setToolTipText("Enter a string or select from one");
        JPanel linkageType_stringChooserLabelBox = new JPanel();
        linkageType_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel linkageType_fillP = new JPanel();
        linkageType_stringChooserLabelBox.add(linkageType_fillP);
        m_linkageType_lab = new JLabel("Linkage Type:");

        // Height is the label's preferred height plus 6 px, and width is capped at PANEL_WIDTH.
        int cbHeight_linkageType = m_linkageType_lab.getPreferredSize().height + 6;
        m_linkageType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_linkageType));
        linkageType_stringChooserLabelBox.add(m_linkageType_lab);
        JPanel linkageType_flowBox = new JPanel(new FlowLayout());
        linkageType_flowBox.add(linkageType_stringChooserLabelBox);
        linkageType_flowBox.add(m_linkageType_ComboBox);
        linkageType_fileBox.add(linkageType_flowBox);

        m_linkageType_panel.add(linkageType_fileBox);
        m_linkageType_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_linkageType = m_linkageType_ComboBox.getEditor().getEditorComponent();
        if (editor_linkageType instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_linkageType).getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        panel.add(m_linkageType_panel);

        // this is the panel that lets the user choose how clusters are reported
        m_useNumClusters = new JRadioButton("Number of Clusters:");
        m_useKelley = new JRadioButton("Use Kelley criterion:");
        m_useDistance = new JRadioButton("Merging Distance:");
        // The group makes the three reporting modes mutually exclusive; none is selected until
        // settings are loaded or reset is pressed.
        ButtonGroup bg_cluster = new ButtonGroup();
        bg_cluster.add(m_useNumClusters);
        bg_cluster.add(m_useKelley);
        bg_cluster.add(m_useDistance);

        JPanel outputCluster_panel = new JPanel();
        outputCluster_panel.setLayout(new BoxLayout(outputCluster_panel, BoxLayout.Y_AXIS));
        outputCluster_panel.setBorder(BorderFactory.createTitledBorder("Cluster reporting"));
        numberOfClusters_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        numberOfClusters_panel.add(m_useNumClusters);
        // Default 5, range 1 to 100, step 1.
        final SpinnerNumberModel spin_model = new SpinnerNumberModel(5, 1, 100, 1);
        m_numberOfClusters = new JSpinner(spin_model);
        numberOfClusters_panel.add(m_numberOfClusters);
        outputCluster_panel.add(numberOfClusters_panel);

        JPanel kelley_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        kelley_panel.add(m_useKelley);
        outputCluster_panel.add(kelley_panel);

        JPanel distance_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        distance_panel.add(m_useDistance);
        // The distance is free text eight columns wide; it is saved as typed, with no parsing in
        // this dialog.
        m_distance = new JTextField(8);
        distance_panel.add(m_distance);
        outputCluster_panel.add(distance_panel);

        panel.add(outputCluster_panel);

        // Action listeners, only for the radio button functionality
        m_useNumClusters.addActionListener(new ActionListener() {
            // Each of the three listeners enables only the input its mode uses: the spinner for
            // count, nothing for Kelley, and the text field for distance.
            public void actionPerformed(ActionEvent e) {
                m_numberOfClusters.setEnabled(true);
                m_distance.setEnabled(false);
            }
        });

        m_useKelley.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_numberOfClusters.setEnabled(false);
                m_distance.setEnabled(false);
            }
        });

        m_useDistance.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_numberOfClusters.setEnabled(false);
                m_distance.setEnabled(true);
            }
        });

        // Non-editable, so setSelectedItem with a name that is not in the list below leaves the
        // selection unchanged; the items appear in the order they are added.
        m_linkageType_ComboBox.setEditable(false);
        // Populate combo box
        m_linkageType_ComboBox.addItem("single");
        m_linkageType_ComboBox.addItem("complete");
        m_linkageType_ComboBox.addItem("average");
        m_linkageType_ComboBox.addItem("centroid");
        m_linkageType_ComboBox.addItem("mcquitty");
        m_linkageType_ComboBox.addItem("ward");
        m_linkageType_ComboBox.addItem("weightedcentroid");
        m_linkageType_ComboBox.addItem("flexiblebeta");
        m_linkageType_ComboBox.addItem("draralin");

        // The reset button restores the default settings
        m_resetButton.addActionListener(new ActionListener() {
            // Restores linkage average, 5 clusters and Kelley mode; the distance text is left as
            // it is.
            public void actionPerformed(ActionEvent e) {
                m_linkageType_ComboBox.setSelectedItem("average");
                m_numberOfClusters.setValue(5);
                m_useKelley.setSelected(true);
            }
        });
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);

    } // constructor

    /**
     * Kept by loadSettingsFrom so saveSettingsTo can copy every stored key, including ones this
     * dialog never edits.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        _settings = settings;
        _specs = specs;
        // Matches no real column, so when column_name is absent the fallback below picks a column.
        String selColName_columnName = "** Unknown column **";
        try {
            try {
                // A missing or unreadable column_name key is ignored and the placeholder stays.
                selColName_columnName = settings.getString("column_name");
            } catch (Exception e) {
            }

            // Rebuilt on every load so columns from an earlier input spec do not linger.
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // With no input spec the loop never runs and the combo box stays empty.
            DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;

            // Go through the table of canvas matrices, checking their type
            Class<? extends DataValue>[] m_filterClasses_columnName = new Class[] {
                    com.draralin.knime.type.canvasmatrix.CanvasMatrixValue.class, };
            boolean isCompatibleCol;
            // A column is offered if its type matches any filter class; the break after the first
            // match adds each column only once.
            for (int c = 0; (spec_columnName != null) && (c < spec_columnName.getNumColumns()); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    isCompatibleCol = false;

                    /* match exact class for String values */
                    if (cl.equals(StringValue.class)) {
                        // For StringValue only an exact preferred value class counts, while other
                        // filter classes go through isCompatible.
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
                        break;
                    }
                }
            }
            // When the stored name was not found, the last compatible column is chosen; e.g.
            // compatible columns A, B, C with stored name X selects C.
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // Unlike column_name, a missing linkage key throws InvalidSettingsException, which is
            // rethrown below as NotConfigurableException.
            m_linkageType_ComboBox.setSelectedItem(settings.getString(HierarchicalClusteringNodeModel.CFG_LINKAGE_TYPE));
            
            if (m_linkageType_ComboBox.getEditor() != null) {
                m_linkageType_ComboBox.getEditor().setItem(
                        settings.getString(HierarchicalClusteringNodeModel.CFG_LINKAGE_TYPE));
            }

            // The count is stored as a string; text that does not parse leaves it at 5.
            int clusters = 5;
            try {
                clusters = Integer.parseInt(settings.getString(HierarchicalClusteringNodeModel.CFG_NUMBER_OF_CLUSTERS));
            } catch (NumberFormatException e) {
                // O well the default should do fine then
            }
            m_numberOfClusters.setValue(clusters);
            
            // Applied one after another, so within the button group a later true deselects an
            // earlier one.
            m_useNumClusters.setSelected(settings.getBoolean(HierarchicalClusteringNodeModel.CFG_USE_NUM_CLUSTERS));
            m_useKelley.setSelected(settings.getBoolean(HierarchicalClusteringNodeModel.CFG_USE_KELLEY));
            m_useDistance.setSelected(settings.getBoolean(HierarchicalClusteringNodeModel.CFG_USE_DISTANCE));
            m_distance.setText(settings.getString(HierarchicalClusteringNodeModel.CFG_DISTANCE));

            // Enabled state is derived here from the loaded selection, since setSelected fires no
            // action event to the radio listeners.
            m_numberOfClusters.setEnabled(m_useNumClusters.isSelected());
            m_distance.setEnabled(m_useDistance.isSelected());
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }

        // The tab is kept only if at least one direct child of panel is visible, and otherwise it
        // is removed; a later load adds topPanel again if getTab finds no tab with that title.
        Component[] comp_panel = panel.getComponents();

        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }

        if (shouldShowTab) {
            if (this.getTab("HierarchicalClustering") == null) {
                super.addTab("HierarchicalClustering", topPanel);
            }
        } else {
            super.removeTab("HierarchicalClustering");
        }
    }

    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        // Copying the kept settings first keeps keys this dialog never writes, and the calls below
        // then set its own keys.
        if (_settings != null) {
            _settings.copyTo(settings);
        }
        try {
            Object columnName_setObject = null;
            // An editable box is read through its editor, and any other box through its selection.
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }

            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString("column_name",
                        ((DataColumnSpec) columnName_setObject).getName());
            } else {
                // A DataColumnSpec is saved by its name and anything else by toString; with no
                // selection this call throws, the catch swallows it, and column_name is not
                // written here.
                settings.addString("column_name", columnName_setObject.toString());
            }
        } catch (Exception e) {
        }

        try {
            if (m_linkageType_ComboBox.isEditable()) {
                settings.addString(HierarchicalClusteringNodeModel.CFG_LINKAGE_TYPE, m_linkageType_ComboBox.getEditor()
                        .getItem().toString());
            } else {
                settings.addString(HierarchicalClusteringNodeModel.CFG_LINKAGE_TYPE, m_linkageType_ComboBox.getSelectedItem()
                        .toString());
            }
        } catch (Exception ex) {
            // If neither the editor nor a selection gives a value, an empty linkage name is saved.
            settings.addString(HierarchicalClusteringNodeModel.CFG_LINKAGE_TYPE, "");
        }

        // Saved as text, which matches the Integer.parseInt of the string in loadSettingsFrom.
        settings.addString(HierarchicalClusteringNodeModel.CFG_NUMBER_OF_CLUSTERS, m_numberOfClusters.getValue()
                .toString());

        settings.addBoolean(HierarchicalClusteringNodeModel.CFG_USE_NUM_CLUSTERS, m_useNumClusters.isSelected());
        settings.addBoolean(HierarchicalClusteringNodeModel.CFG_USE_KELLEY, m_useKelley.isSelected());
        settings.addBoolean(HierarchicalClusteringNodeModel.CFG_USE_DISTANCE, m_useDistance.isSelected());
        // The distance is stored exactly as typed, even while the field is disabled.
        settings.addString(HierarchicalClusteringNodeModel.CFG_DISTANCE, m_distance.getText());
    }
}
