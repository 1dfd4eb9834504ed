/*
 * Builds the single-tab settings dialog for the trajectory node and moves its values to and from
 * the node settings. The constructor lays out a vertical stack of rows: the input column chooser,
 * the copy option with its target folder and new name, the delete-original checkbox, the delete
 * option and the archive checkbox. Radio-button listeners enable or disable the copy-only
 * controls, and loadSettingsFrom repeats that step after restoring values. loadSettingsFrom keeps
 * the incoming settings so that saveSettingsTo can copy them first and then overwrite the keys
 * this dialog owns. The copy and delete-original pair is stored as two exclusive flags, copy and
 * move.
 */
package com.draralin.knime.node.trajectorymanipulation;

import com.draralin.knime.type.desmondtrajectory.DesmondValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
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
import org.knime.core.node.util.StringHistory;

/**
 * <code>NodeDialog</code> for the trajectory manipulation node.
 */
public class TrajectoryManipulationNodeDialog extends NodeDialogPane {

    /**
     * Width in pixels of the horizontal struts that space the target-folder row.
     */
    private static final int HORIZ_SPACE = 10;

    /**
     * Maximum width of the target-folder text field; its minimum and preferred width are 350.
     */
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;

    /**
     * Reset to defaults button.
     */
    public JButton m_resetButton = new JButton("Reset to defaults");

    /* Column containing the trajectory input */
    private JPanel m_columnName_panel;

    private JLabel m_columnName_label;

    /**
     * Lists only columns whose type is compatible with DesmondValue; each item is a DataColumnSpec
     * drawn by the KNIME column renderer.
     */
    private JComboBox m_columnName_ComboBox;

    /* What to do with the trajectory */
    private JRadioButton m_copyTrajectory;

    private JRadioButton m_deleteTrajectory;

    /**
     * Only meaningful together with the copy option: when both are set, saveSettingsTo stores a
     * move instead of a copy.
     */
    private JCheckBox m_deleteOriginal;

    private JLabel deleteOriginal_label;

    private JPanel m_newDirectory_panel;

    private JTextField m_newDirectory;

    private JButton browse_newDirectory;

    private JLabel newDirectory_label;

    private JTextField m_newName;

    private JLabel newName_label;

    private JCheckBox m_createArchive;

    private JLabel createArchive_label;

    /**
     * Outer tab panel whose empty border is resized so the inner panel stays centred; it is the
     * component passed to addTab.
     */
    JPanel topPanel = null;

    JPanel panel = null;

    /**
     * These three flags shape the centring border in the resize listener; with the values set here
     * the bottom gets a border, and the sides and top keep theirs.
     */
    boolean hasBorderOnBottom = true;

    boolean hasNoXBorder = false;

    boolean hasNoTopBorder = false;

    String newline = System.getProperty("line.separator");

    /**
     * The title argument is not read; the tab name is always the fixed string used again in
     * loadSettingsFrom.
     */
    protected TrajectoryManipulationNodeDialog(String title) {
        topPanel = new JPanel();
        panel = new JPanel();
        // Keep the content panel centered by adjusting the outer border on resize
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Spare space is the outer size minus the inner preferred size. For example, outer
                // 600x400 and preferred 500x300 give xdiff 100 and ydiff 100.
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                // On Windows only a quarter of the spare space goes to each border, elsewhere
                // half; in the example that is 25 or 50 pixels per side.
                int div = MAEFileUtils.isWindows ? 4 : 2;
                int botBorder = 0;
                if (hasBorderOnBottom) {
                    // Taken before ydiff is clamped, so Math.max keeps a negative height
                    // difference from giving a negative bottom border.
                    botBorder = Math.max(ydiff, 0) / div;
                }
                // A negative difference means the inner panel does not fit; it is clamped to 0
                // because EmptyBorder cannot shrink the content.
                if ((hasNoTopBorder || (ydiff < 0))) {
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
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add("Center", panel);
        // Registers the tab once here; loadSettingsFrom may remove it and add it again later.
        super.addTab("TrajectoryManipulation", topPanel);

        // columnName JComboBox
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();
        // Items are DataColumnSpec objects, so the renderer shows the column name and type instead
        // of the spec's toString.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel); // Subpanel
        m_copyTrajectory = new JRadioButton("Copy trajectory");
        m_deleteTrajectory = new JRadioButton("Delete trajectory");
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_copyTrajectory);
        bg.add(m_deleteTrajectory);

        JPanel copyTrajectory_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        copyTrajectory_panel.add(m_copyTrajectory);

        // new directory field
        browse_newDirectory = new JButton("Browse...");
        // The text field takes the button's preferred height so both line up in the flow row.
        int buttonHeight_newDirectory = browse_newDirectory.getPreferredSize().height;
        m_newDirectory = new JTextField();
        m_newDirectory.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight_newDirectory));
        m_newDirectory.setMinimumSize(new Dimension(350, buttonHeight_newDirectory));
        m_newDirectory.setPreferredSize(new Dimension(350, buttonHeight_newDirectory));
        m_newDirectory_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_newDirectory_panel.add(Box.createHorizontalGlue());
        GridBagLayout newDirectory_fileLabelBox_gridbag = new GridBagLayout();
        GridBagConstraints newDirectory_c = new GridBagConstraints();
        newDirectory_c.gridwidth = GridBagConstraints.RELATIVE;
        newDirectory_c.weightx = 1.0;
        JPanel newDirectory_fillP = new JPanel();
        newDirectory_fileLabelBox_gridbag.setConstraints(newDirectory_fillP, newDirectory_c);
        newDirectory_c.weightx = 0.0;
        newDirectory_c.gridwidth = GridBagConstraints.REMAINDER;
        m_newDirectory_panel.add(Box.createHorizontalStrut(HORIZ_SPACE));
        newDirectory_label = new JLabel("New location:");
        m_newDirectory_panel.add(newDirectory_label);
        m_newDirectory_panel.add(m_newDirectory);
        m_newDirectory_panel.add(Box.createHorizontalStrut(HORIZ_SPACE));
        m_newDirectory_panel.add(browse_newDirectory);
        m_newDirectory_panel.add(Box.createHorizontalStrut(HORIZ_SPACE));
        // The folder row sits inside the copy row, so it appears to the right of the copy radio
        // button.
        copyTrajectory_panel.add(m_newDirectory_panel);
        panel.add(copyTrajectory_panel);

        /*
         * Listener definition for browse button.
         */
        browse_newDirectory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String newFile = "";
                if (m_newDirectory.isEditable()) {
                    newFile = m_newDirectory.getText();
                } else {
                    newFile = m_newDirectory.getText();
                }
                // getParent returns null when the text has no directory part, for example an empty
                // field or a bare name such as "out".
                String absPath = new File(newFile).getParent();
                final JFileChooser chooser;
                // When the typed path has a parent, the chooser opens at that path; otherwise it
                // opens at the JVM working directory from the user.dir property.
                if (absPath != null) {
                    if ((newFile == null) || (newFile.length() <= 0) || !(new File(new File(newFile).getParent()).exists())) {
                        chooser = new JFileChooser(newFile);
                    } else {
                        chooser = new JFileChooser(newFile);
                    }
                } else {
                    chooser =
                            new JFileChooser(System.getProperties().getProperty("user.dir"));
                }
                // Only folders can be chosen, although the save-style dialog is used.
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int returnVal = chooser.showSaveDialog(browse_newDirectory);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = chooser.getSelectedFile();
                    String abspath = selectedFile.getAbsolutePath();
                    // An approved folder is recorded in the KNIME string history under this key as
                    // well as written into the field; a cancel leaves the field as it was.
                    StringHistory.getInstance("MD_newDirectory_file").add(abspath);
                    m_newDirectory.setText(abspath);
                }
            }
        });

        /*
         * Listener definition for save field.
         */
        m_newDirectory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String str =
                        m_newDirectory.getText();
                if ((str == null) || ((str != null) && (str.length() == 0))) {
                    if ((m_newDirectory.getText() != null)) {
                        str = m_newDirectory.getText();
                    }
                }
            }
        });

        // new name field
        JPanel newName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        newName_panel.add(new JLabel("    "));
        newName_label = new JLabel("New name for trajectory:");
        newName_panel.add(newName_label);
        m_newName = new JTextField(25);
        newName_panel.add(m_newName);
        panel.add(newName_panel);

        // delete trajectory checkbox
        JPanel deleteOriginal_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        deleteOriginal_panel.add(new JLabel("   "));
        m_deleteOriginal = new JCheckBox();
        deleteOriginal_panel.add(m_deleteOriginal);
        deleteOriginal_label = new JLabel("Delete trajectory from original location");
        deleteOriginal_panel.add(deleteOriginal_label);
        panel.add(deleteOriginal_panel);

        // copy trajectory button listener
        m_copyTrajectory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Every control that only applies to copying follows the copy radio button; the
                // same list is repeated in the delete listener and at the end of loadSettingsFrom,
                // so a new copy-only control must be added in all three places.
                Boolean val = m_copyTrajectory.isSelected();
                m_newDirectory.setEnabled(val);
                newDirectory_label.setEnabled(val);
                browse_newDirectory.setEnabled(val);
                m_deleteOriginal.setEnabled(val);
                deleteOriginal_label.setEnabled(val);
                m_newName.setEnabled(val);
                newName_label.setEnabled(val);
                m_createArchive.setEnabled(val);
                createArchive_label.setEnabled(val);
            }
        });

        // delete trajectory button listener
        m_deleteTrajectory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reads the copy button, not the delete button: the button group has just cleared
                // copy, so val is false and the copy-only controls are disabled.
                Boolean val = m_copyTrajectory.isSelected();
                m_newDirectory.setEnabled(val);
                newDirectory_label.setEnabled(val);
                browse_newDirectory.setEnabled(val);
                m_deleteOriginal.setEnabled(val);
                deleteOriginal_label.setEnabled(val);
                m_newName.setEnabled(val);
                newName_label.setEnabled(val);
                m_createArchive.setEnabled(val);
                createArchive_label.setEnabled(val);
            }
        });

        JPanel deleteTrajectory_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        deleteTrajectory_panel.add(m_deleteTrajectory);
        panel.add(deleteTrajectory_panel);

        // create archive when copy checkbox
        JPanel createArchive_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Created after the listeners above that refer to it; this works because those listeners
        // only run on user clicks, after the constructor has finished.
        m_createArchive = new JCheckBox();
        createArchive_panel.add(m_createArchive);
        createArchive_label = new JLabel("Create archive");
        createArchive_panel.add(createArchive_label);
        panel.add(createArchive_panel);

        // Reset button panel
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }

    /**
     * Settings from the last load, kept so saveSettingsTo can carry over keys this dialog does not
     * edit; null until the first load.
     */
    private NodeSettingsRO _settings = null;

    private DataTableSpec[] _specs = null;

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        _settings = settings;
        _specs = specs;

        // Placeholder that matches no real column, used when the stored name is missing, so the
        // fallback selection below applies.
        String selColName_columnName = "** Unknown column **";
        try {
            // A missing or unreadable column key is ignored here; the other keys below throw and
            // end the load.
            try {
                selColName_columnName =
                        settings.getString(TrajectoryManipulationNodeModel.CFG_COLUMN_NAME);
            } catch (Exception e) {
            }
            m_columnName_ComboBox.removeAllItems();

            DataColumnSpec selectMe_columnName = null;
            // Get the default data table spec
            final DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            // This array contains data types for which we filter
            final Class<? extends DataValue>[] m_filterClasses_columnName =
                    new Class[] { DesmondValue.class };
            // The null check in the loop condition makes a call without input specs leave the list
            // empty.
            for (int c = 0; (spec_columnName != null) && (c < spec_columnName.getNumColumns()); c++) {
                final DataColumnSpec current =
                        spec_columnName.getColumnSpec(c);
                final DataType type = current.getType();
                for (final Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    boolean isCompatibleCol = false;
                    // StringValue is not compatible with
                    // StringCell$StringCellFactory -- use instead:
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else if (type.isCompatible(cl)) {
                        isCompatibleCol = true;
                    }
                    if (!isCompatibleCol) {
                        continue;
                    }
                    m_columnName_ComboBox.addItem(current);
                    if (current.getName().equals(selColName_columnName)) {
                        selectMe_columnName = current;
                    }
                    // only add each column once
                    break;
                }
            }
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                // if existing selected column not found
                // select last compatible column
                final int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName =
                            ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // Each getBoolean below throws InvalidSettingsException when its key is missing, which
            // the catch turns into NotConfigurableException and the dialog does not open.
            final boolean delete =
                    settings.getBoolean(TrajectoryManipulationNodeModel.CFG_DELETE_TRAJECTORY);
            final boolean copy =
                    settings.getBoolean(TrajectoryManipulationNodeModel.CFG_COPY_TRAJECTORY);
            final boolean move =
                    settings.getBoolean(TrajectoryManipulationNodeModel.CFG_MOVE_TRAJECTORY);

            m_deleteTrajectory.setSelected(delete);
            // Copy and move both select the copy radio; they differ only in the delete-original
            // checkbox, so copy=false and move=true give copy selected with the box ticked. If all
            // three flags are false, the radio buttons keep their previous state.
            if (copy) {
                m_copyTrajectory.setSelected(true);
                m_deleteOriginal.setSelected(false);
            } else if (move) {
                m_copyTrajectory.setSelected(true);
                m_deleteOriginal.setSelected(true);
            }

            m_newDirectory.setText(settings.getString(TrajectoryManipulationNodeModel.CFG_NEW_LOCATION));
            m_newName.setText(settings.getString(TrajectoryManipulationNodeModel.CFG_NEW_NAME));
            m_createArchive.setSelected(settings.getBoolean(TrajectoryManipulationNodeModel.CFG_CREATE_ARCHIVE));

            // Repeats the radio listeners' enable logic, because setSelected does not fire their
            // action events.
            boolean val = m_copyTrajectory.isSelected();
            m_newDirectory.setEnabled(val);
            newDirectory_label.setEnabled(val);
            browse_newDirectory.setEnabled(val);
            m_deleteOriginal.setEnabled(val);
            deleteOriginal_label.setEnabled(val);
            m_newName.setEnabled(val);
            newName_label.setEnabled(val);
            m_createArchive.setEnabled(val);
            createArchive_label.setEnabled(val);

        } catch (final InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }
        /**
         * Now deal with hiding/showing of the tab
         */
        Component comp_panel[] = panel.getComponents();
        boolean shouldShowTab = false;
        for (int i = 0; i < comp_panel.length; i++) {
            if (comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if (shouldShowTab) {
            if (super.getTab("TrajectoryManipulation") == null) {
                super.addTab("TrajectoryManipulation", topPanel);
            }
        } else {
            super.removeTab("TrajectoryManipulation");
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

        // Copying first means any key not written below keeps its loaded value in the saved
        // settings.
        if (_settings != null) {
            // copy the existing settings to preserve the settings for
            // those components that are not represented in the dialog
            _settings.copyTo(settings);
        }

        // Handle the columnName ComboBox
        try {
            Object columnName_setObject = null;
            // The combo box is not made editable here, so the selected DataColumnSpec is normally
            // what gets saved.
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject =
                        m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }

            // The column is saved by name, which is what loadSettingsFrom matches against when it
            // rebuilds the list.
            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString(TrajectoryManipulationNodeModel.CFG_COLUMN_NAME,
                        ((DataColumnSpec) (columnName_setObject)).getName());
            } else { // String value
                settings.addString(TrajectoryManipulationNodeModel.CFG_COLUMN_NAME,
                        columnName_setObject.toString());
            }
        } catch (final Exception e) {

        }

        // With the delete radio selected, copy is cleared by the group, so the flags saved are
        // delete=true, copy=false and move=false.
        settings.addBoolean(TrajectoryManipulationNodeModel.CFG_DELETE_TRAJECTORY,
                m_deleteTrajectory.isSelected());

        boolean move = false;
        boolean copy = false;
        // Copy selected with delete-original ticked saves move=true and copy=false; copy without
        // the tick saves copy=true and move=false, so the two are never both true.
        if (m_copyTrajectory.isSelected() && m_deleteOriginal.isSelected()) {
            move = true;
        }

        if (!move && m_copyTrajectory.isSelected()) {
            copy = true;
        }

        settings.addBoolean(TrajectoryManipulationNodeModel.CFG_COPY_TRAJECTORY, copy);
        settings.addBoolean(TrajectoryManipulationNodeModel.CFG_MOVE_TRAJECTORY, move);
        // The folder, new name and archive values are saved even when their controls are disabled,
        // so they are kept for later copies.
        settings.addString(TrajectoryManipulationNodeModel.CFG_NEW_LOCATION, m_newDirectory.getText());
        settings.addString(TrajectoryManipulationNodeModel.CFG_NEW_NAME, m_newName.getText());
        settings.addBoolean(TrajectoryManipulationNodeModel.CFG_CREATE_ARCHIVE, m_createArchive.isSelected());
    }
}
