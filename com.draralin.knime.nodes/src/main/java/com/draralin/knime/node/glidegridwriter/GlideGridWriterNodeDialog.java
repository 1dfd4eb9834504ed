/*
 * Builds the settings dialog for a node that writes grid values to files. The user picks an input
 * column compatible with GlideGridValue and chooses where output goes: either a string column
 * naming each output (optionally with a destination directory), or one fixed .zip file, plus an
 * overwrite flag. The constructor lays out one tab of rows and wires listeners that keep the rows'
 * enabled state in step with the two radio buttons. loadSettingsFrom fills the boxes from the
 * first input table spec and from two StringHistory lists, then clicks the stored mode's radio
 * button. saveSettingsTo starts from a copy of the loaded settings and overwrites each key with
 * the current control values.
 */
package com.draralin.knime.node.glidegridwriter;

import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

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
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;
import org.knime.core.node.util.StringHistory;

/**
 * The Settings dialog for the GlideGridWriter node.
 */
public class GlideGridWriterNodeDialog extends NodeDialogPane 
{
    private static final int HORIZ_SPACE = 10;
    /**
     * Maximum width of the two editable path boxes; their minimum and preferred width is 250.
     */
    private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;
    
    /* Inputs to Default buttons */
    public JButton m_resetButton = new JButton("Reset to defaults");
    
    /**
     * Items are DataColumnSpec objects, limited in loadSettingsFrom to columns whose type is
     * compatible with GlideGridValue.
     */
    private JComboBox m_columnName_ComboBox;
    /**
     * Items are DataColumnSpec objects whose type's preferred value class is exactly StringValue,
     * so other types that merely convert to strings are left out.
     */
    private JComboBox m_outputFileColumnName_ComboBox;
    private JCheckBox m_useDestPath;
    /**
     * Editable box of plain path strings, filled from the "GlideGridWriter_destPath" history; its
     * editor text is what gets saved.
     */
    private JComboBox m_destinationPath_ComboBox;
    /**
     * Editable box of plain path strings, filled from the "GlideGridWriter_outputfilename"
     * history; its editor text is what gets saved.
     */
    private JComboBox m_outputFileName_ComboBox;
    /**
     * The column-mode and file-mode radio buttons carry no text of their own; the label next to
     * each describes it.
     */
    private JRadioButton m_outputFromColumn;
    private JRadioButton m_outputFromFile;
    /**
     * Grouping makes the two modes exclusive; neither is selected until loadSettingsFrom clicks
     * one.
     */
    private final ButtonGroup m_outputFrom_bg = new ButtonGroup();
    private JCheckBox m_overwriteOK;
    
    public static NodeLogger logger = NodeLogger.getLogger(GlideGridWriterNodeDialog.class);

    /* Optional file filter for the output file chooser */
    private FileFilter m_outputFileName_FileFilter = null;
    
    /* Returns the stored history entries, turning file URLs into plain paths */
    static String[] getFileHistory(String instanceId)
    {
        StringHistory history = StringHistory.getInstance(instanceId);
        Vector<String> validLoc = new Vector<String>();
        for (int l=0; l<history.getHistory().length; l++) {
            String loc = history.getHistory()[l];
            // Check first if it's a URL (i.e file://...)
            URL url = null;
            try {
                url = new URL(loc);
                if(url.getProtocol().equalsIgnoreCase("FILE")) {
                    new File(url.getPath());
                    validLoc.add(url.getFile());
                }
                else {
                    /* If it doesn't start with FILE (maybe it starts with ftp, http, https, etc., let's pass it through anyway */
                    validLoc.add(loc);
                }
            }
            catch(MalformedURLException mue) {
                // If the URL doesn't parse, then we'll assume it is not a URL
                // try again, reading it as a file path
                try {
                    url = new URL("file", null, loc);
                    if(url.getProtocol().equalsIgnoreCase("FILE")) {
                        new File(url.getPath());
                        validLoc.add(url.getFile());
                    }
                    else {
                        /* If it doesn't start with FILE (maybe it starts with ftp, http, https, etc., let's pass it through anyway */
                        validLoc.add(loc);
                    }
                }
                catch(MalformedURLException mue2) {
                    /* This string cannot be a URL, it would appear.  We don't pass this back then */
                }
            }
        }
        // Entries keep the history's order; the array is empty when the history is empty or every
        // entry was dropped.
        return validLoc.toArray(new String[0]);
    }
    
    /**
     * topPanel holds panel in its centre and gets the padding computed by the resize listener;
     * panel stacks the setting rows vertically.
     */
    JPanel topPanel = null;
    JPanel panel = null;
    /**
     * Flags read by the resize listener. As set here, bottom padding is added and the top and side
     * padding are kept.
     */
    boolean hasBorderOnBottom = true;
    boolean hasNoXBorder = false;
    boolean hasNoTopBorder = false;
    String newline = System.getProperty("line.separator");
    
    /**
     * Constructor for the dialogue panel. Creates all user interface components necessary to setup
     * the dialog.
     */
    protected GlideGridWriterNodeDialog(String title)
    {
        topPanel = new JPanel();
        panel = new JPanel();
        // Pads topPanel so the rows sit roughly centred in the spare space. For example, with
        // topPanel at 600x400 and panel preferring 500x300, xdiff and ydiff are both 100. On
        // Windows (div 4) every side gets 25; elsewhere (div 2) every side gets 50. Negative
        // differences are clamped to 0 so EmptyBorder never gets negative insets.
        panel.addComponentListener(new ComponentAdapter() {
            
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension ps = panel.getPreferredSize();
                Dimension tps = topPanel.getSize();
                int xdiff = tps.width - ps.width;
                int ydiff = tps.height - ps.height;
                
                int div = MAEFileUtils.isWindows ? 4 : 2;
                
                int botBorder = 0;
                if(hasBorderOnBottom) {
                    // The bottom padding is computed before the top-border flag can zero ydiff, so
                    // turning off the top padding does not remove the bottom padding.
                    botBorder = Math.max(ydiff, 0) / div;
                }
                
                if(hasNoTopBorder) {
                    ydiff = 0;
                }
                else if(ydiff < 0)
                    ydiff = 0;
                
                if(xdiff < 0)
                    xdiff = 0;
                
                if(hasNoXBorder) {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
                }
                else {
                    topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
                }
            }
        });
        // Zero padding until the first resize event supplies real sizes.
        topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        topPanel.setLayout(new BorderLayout());
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        topPanel.add(BorderLayout.CENTER, panel);
        
        // The tab title must match the name used by getTab and removeTab at the end of
        // loadSettingsFrom.
        super.addTab("GlideGridWriter", topPanel);
        
        JPanel columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel columnName_label = new JLabel("Column containing GlideGrid input:");
        m_columnName_ComboBox = new JComboBox();
        // The renderer is needed because the items are DataColumnSpec objects rather than strings.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100,25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200,25));
        columnName_panel.add(columnName_label);
        columnName_panel.add(m_columnName_ComboBox);
        panel.add(columnName_panel);
        
        JPanel outputFileColumn_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_outputFromColumn = new JRadioButton();
        JLabel outputFileColumn_label = new JLabel("Column containing output filename/grid prefix:");
        m_outputFileColumnName_ComboBox = new JComboBox();
        m_outputFileColumnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_outputFileColumnName_ComboBox.setMinimumSize(new Dimension(100,25));
        m_outputFileColumnName_ComboBox.setMaximumSize(new Dimension(200,25));
        outputFileColumn_panel.add(m_outputFromColumn);
        outputFileColumn_panel.add(outputFileColumn_label);
        outputFileColumn_panel.add(m_outputFileColumnName_ComboBox);
        panel.add(outputFileColumn_panel);
        
        JPanel destinationPath_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_useDestPath = new JCheckBox("Use destination path");
        m_destinationPath_ComboBox = new JComboBox();
        m_destinationPath_ComboBox.setEditable(true);
        m_destinationPath_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, 25));
        m_destinationPath_ComboBox.setMinimumSize(new Dimension(250, 25));
        m_destinationPath_ComboBox.setPreferredSize(new Dimension(250, 25));
        JButton browse_destPath = new JButton("Browse...");
        // The capped strut indents the destination-path row under the column row it belongs to.
        Component destpath_strut = Box.createHorizontalStrut(15); destpath_strut.setMaximumSize(new Dimension(20,20));
        destinationPath_panel.add(destpath_strut);
        destinationPath_panel.add(m_useDestPath);
        destinationPath_panel.add(m_destinationPath_ComboBox);
        destinationPath_panel.add(browse_destPath);
        panel.add(destinationPath_panel);
        
        JPanel outputFileName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_outputFromFile = new JRadioButton();
        JLabel outputFileName_label = new JLabel("Output File (.zip):");
        m_outputFileName_ComboBox = new JComboBox();
        m_outputFileName_ComboBox.setEditable(true);
        m_outputFileName_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, 25));
        m_outputFileName_ComboBox.setMinimumSize(new Dimension(250, 25));
        m_outputFileName_ComboBox.setPreferredSize(new Dimension(250, 25));
        JButton browse_outputFileName = new JButton("Browse...");
        
        outputFileName_panel.add(m_outputFromFile);
        outputFileName_panel.add(outputFileName_label);
        outputFileName_panel.add(m_outputFileName_ComboBox);
        outputFileName_panel.add(browse_outputFileName);
        panel.add(outputFileName_panel);
        
        // Buttons are grouped only after both exist; their listeners below then switch which rows
        // are enabled.
        m_outputFrom_bg.add(m_outputFromColumn);
        m_outputFrom_bg.add(m_outputFromFile);
        
        JPanel overwritePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_overwriteOK = new JCheckBox("Overwrite existing files");
        overwritePanel.add(m_overwriteOK);
        panel.add(overwritePanel);
        
        /* ComboBox-changers update setSelectedItem's so they always get put at top of list: */
        m_outputFileName_ComboBox.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
            // Reads the editor text rather than the selected item, so a typed path is picked up.
            // It is moved to the front of the list and recorded in the shared history, unless it
            // is empty.
            String path = m_outputFileName_ComboBox.getEditor().getItem().toString();
            MAEFileUtils.addItemAtBeginning(m_outputFileName_ComboBox, path);
            m_outputFileName_ComboBox.setSelectedItem(path);
            if(!path.isEmpty()) StringHistory.getInstance("GlideGridWriter_outputfilename").add(path);
        }});
        
        browse_outputFileName.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
            // Scrape current box setting
            String newFile = "";
            if (m_outputFileName_ComboBox.isEditable()) {
                newFile = m_outputFileName_ComboBox.getEditor().getItem().toString();
            } else {
                newFile = m_outputFileName_ComboBox.getSelectedItem().toString();
            }
            
            // Get history, and find if first entry is parent directory - set box to that directory if it is
            String[] hist = StringHistory.getInstance("GlideGridWriter_outputfilename").getHistory();
            // getParent is null for an empty string or a bare name like "out.zip", and then the
            // chooser opens at its default directory.
            String absPath = (new File(newFile)).getParent();
            JFileChooser chooser;
            if(absPath != null) {
                // Starts at the current text if its parent folder exists. Otherwise it falls back
                // to the newest history entry, using that entry's parent folder when the entry is
                // a file or no longer exists. For example, a missing "/new/out.zip" with history
                // "/old/a.zip" opens at "/old".
                if (newFile != null && newFile.length() > 0 && (new File(new File(newFile).getParent())).exists()) {
                    chooser = new JFileChooser(newFile);
                }
                else if(hist.length > 0) {
                    absPath = new File(hist[0]).getParent();
                    newFile = hist[0];
                    File histFile = new File(hist[0]);
                    if((!histFile.exists() || histFile.isFile()) && absPath != null && (new File(absPath)).exists()) newFile = absPath;
                    chooser = new JFileChooser(newFile);
                }
                else chooser = new JFileChooser(newFile);
            }
            else chooser = new JFileChooser();
            // The filter is applied only when one has been set; otherwise the chooser shows all
            // files.
            if(m_outputFileName_FileFilter != null) chooser.setFileFilter(m_outputFileName_FileFilter);
            int returnVal = -1;
            // Owned by the dialog's parent window so the chooser appears over the settings dialog.
            returnVal = chooser.showSaveDialog(getPanel().getParent());
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String path = null;
                try {   
                    path = chooser.getSelectedFile().getAbsolutePath();
                }
                catch(Exception e2) {
                    // Any failure while reading the selection yields this placeholder text, which
                    // then goes through the same steps as a real path.
                    path = "<Error: Couldn't get filename from chooser>";
                }
                if (path != null) {
                    MAEFileUtils.addItemAtBeginning(m_outputFileName_ComboBox, path);
                    m_outputFileName_ComboBox.setSelectedItem(path);
                    if(!path.isEmpty()) StringHistory.getInstance("GlideGridWriter_outputfilename").add(path);
                }
            }
            // Kept editable because both the Browse handler and saveSettingsTo read the editor
            // text.
            m_outputFileName_ComboBox.setEditable(true);
        }});
        
        // keep the destination path controls in sync with the "Use destination path" check box
        m_useDestPath.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent arg0) {
            // Both the path box and its Browse button follow the check box; the column-mode
            // listener also consults it.
            m_destinationPath_ComboBox.setEnabled(m_useDestPath.isSelected());
            browse_destPath.setEnabled(m_useDestPath.isSelected());
        }});
        
        m_destinationPath_ComboBox.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
            String path = m_destinationPath_ComboBox.getEditor().getItem().toString();
            MAEFileUtils.addItemAtBeginning(m_destinationPath_ComboBox, path);
            m_destinationPath_ComboBox.setSelectedItem(path);
            // Destination paths use a history key separate from output file names, so the two
            // boxes suggest different lists.
            if(!path.isEmpty()) StringHistory.getInstance("GlideGridWriter_destPath").add(path);
        }});
        browse_destPath.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
            // Scrape current box setting
            String newFile = "";
            if (m_destinationPath_ComboBox.isEditable()) {
                newFile = m_destinationPath_ComboBox.getEditor().getItem().toString();
            } else {
                newFile = m_destinationPath_ComboBox.getSelectedItem().toString();
            }
            
            // Get history, and find if first entry is parent directory - set box to that directory if it is
            String[] hist = StringHistory.getInstance("GlideGridWriter_destPath").getHistory();
            String absPath = (new File(newFile)).getParent();
            JFileChooser chooser;
            if(absPath != null) {
                if (newFile != null && newFile.length() > 0 && (new File(new File(newFile).getParent())).exists()) {
                    chooser = new JFileChooser(newFile);
                }
                else if(hist.length > 0) {
                    absPath = new File(hist[0]).getParent();
                    newFile = hist[0];
                    File histFile = new File(hist[0]);
                    if((!histFile.exists() || histFile.isFile()) && absPath != null && (new File(absPath)).exists()) newFile = absPath;
                    chooser = new JFileChooser(newFile);
                }
                else chooser = new JFileChooser(newFile);
            }
            else chooser = new JFileChooser();
            
            // Only folders can be picked, since this box holds a directory to combine with the
            // per-row names from the column.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int returnVal = -1;
            returnVal = chooser.showSaveDialog(getPanel().getParent());
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String path = null;
                try {
                    path = chooser.getSelectedFile().getAbsolutePath();
                }
                catch(Exception e2) {
                    path = "<Error: Couldn't get path from chooser>";
                }
                if (path != null) {
                    MAEFileUtils.addItemAtBeginning(m_destinationPath_ComboBox, path);
                    m_destinationPath_ComboBox.setSelectedItem(path);
                    if(!path.isEmpty()) StringHistory.getInstance("GlideGridWriter_destPath").add(path);
                }
            }
            m_destinationPath_ComboBox.setEditable(true);
        }});
        
        // make sure these two radio buttons are synced correctly (that is, when the files column is selected, we can
        // either use the current name or use a destination path)
        m_outputFromColumn.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent arg0) {
            // Column mode enables the column box and the destination check box. The path box and
            // its Browse button then follow the check box, while the fixed-file row is disabled;
            // leaving column mode disables all the column-side controls.
            boolean state = m_outputFromColumn.isSelected();
            outputFileColumn_label.setEnabled(state);
            m_outputFileColumnName_ComboBox.setEnabled(state);
            m_useDestPath.setEnabled(state);
            if(state) {
                m_destinationPath_ComboBox.setEnabled(m_useDestPath.isSelected());
                browse_destPath.setEnabled(m_useDestPath.isSelected());
            }
            else {
                m_destinationPath_ComboBox.setEnabled(state);
                browse_destPath.setEnabled(state);
            }
            outputFileName_label.setEnabled(!state);
            m_outputFileName_ComboBox.setEnabled(!state);
            browse_outputFileName.setEnabled(!state);
        }});
        
        m_outputFromFile.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent arg0) {
            // File mode disables the whole column side, including the destination path regardless
            // of its check box, and enables the fixed-file row.
            boolean state = m_outputFromFile.isSelected();
            outputFileColumn_label.setEnabled(!state);
            m_outputFileColumnName_ComboBox.setEnabled(!state);
            m_useDestPath.setEnabled(!state);
            m_destinationPath_ComboBox.setEnabled(!state);
            browse_destPath.setEnabled(!state);
            outputFileName_label.setEnabled(state);
            m_outputFileName_ComboBox.setEnabled(state);
            browse_outputFileName.setEnabled(state);
        }});        
    }
    
    /**
     * Captured on each load: saveSettingsTo copies _settings to keep keys the dialog doesn't show,
     * and reads _specs[0] to check for columns.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;
    
    /** {@inheritDoc} */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        
        _settings = settings;
        _specs = specs;
        
        // The placeholder stays when the key is missing or unreadable, so no real column matches
        // and the fallback below picks one.
        String selColName_columnName = "** Unknown column **";
        try {
            try {
                selColName_columnName = settings.getString(GlideGridWriterNodeModel.CFG_INPUT_COLUMN_NAME);
            }
            catch(Exception e) {
            }

            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // Only the first input port's spec is used; with no specs the box stays empty.
            DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
            
            // With GlideGridValue as the filter, the isCompatible branch below decides; the
            // exact-class branch applies only to StringValue.
            Class[] m_filterClasses_columnName = new Class[] { GlideGridValue.class };

            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();
                boolean isCompatibleCol = false;
                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                            break;
                        }
                    } else {
                        if (type.isCompatible(cl)) {
                            isCompatibleCol = true;
                            break;
                        }
                    }
                }
                if (!isCompatibleCol) {
                    continue;
                }
                m_columnName_ComboBox.addItem(current);
                if (current.getName().equals(selColName_columnName))
                    selectMe_columnName = current;
            }
            // If the stored column is absent, the last compatible column is chosen. For example,
            // with grid columns G1 and G2 and a stored "G3", G2 is selected; with no compatible
            // columns nothing is selected.
            if (selectMe_columnName != null)
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            else
            {
                // last column
                int size = m_columnName_ComboBox.getItemCount();
                if(size > 0)
                {
                    m_columnName_ComboBox.setSelectedIndex(size-1);
                    selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).getName();
                }
            }
            
                        
            /* m_outputFromColumn */
            m_outputFromColumn.setSelected(settings.getBoolean(GlideGridWriterNodeModel.CFG_OUTPUT_FROM_COLUMN));

            
            String selColName_outputFile = "** Unknown column **";
            try {
                selColName_outputFile = settings.getString(GlideGridWriterNodeModel.CFG_OUTPUT_FILE_COLUMN);
            }
            catch(Exception e) {
            }

            m_outputFileColumnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_outputFile = null;
            DataTableSpec spec_outputFile = specs.length > 0 ? specs[0] : null;
            // StringValue triggers the exact preferred-class test, so only columns whose preferred
            // value class is StringValue are listed.
            Class[] m_filterClasses_outputFile = new Class[] { StringValue.class };
            
            for (int c = 0; spec_outputFile != null && c < spec_outputFile.getNumColumns(); c++) {
                DataColumnSpec current = spec_outputFile.getColumnSpec(c);
                DataType type = current.getType();
                boolean isCompatibleCol = false;
                for (Class<? extends DataValue> cl : m_filterClasses_outputFile) {
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                            break;
                        }
                    } else {
                        if (type.isCompatible(cl)) {
                            isCompatibleCol = true;
                            break;
                        }
                    }
                }
                if (!isCompatibleCol) {
                    continue;
                }
                m_outputFileColumnName_ComboBox.addItem(current);
                if (current.getName().equals(selColName_outputFile))
                    selectMe_outputFile = current;
            }
            if (selectMe_outputFile != null)
                m_outputFileColumnName_ComboBox.setSelectedItem(selectMe_outputFile);
            else
            {
                // last column
                int size = m_outputFileColumnName_ComboBox.getItemCount();
                if(size > 0)
                {
                    m_outputFileColumnName_ComboBox.setSelectedIndex(size-1);
                    selColName_outputFile = ((DataColumnSpec)m_outputFileColumnName_ComboBox.getItemAt(size-1)).getName();
                }
            }
            


            /* m_useDestPath and destination path history */
            m_useDestPath.setSelected(settings.getBoolean(GlideGridWriterNodeModel.CFG_USE_DEST_PATH));
            // Rebuilt from the shared history on every load, so paths added in any dialog of this
            // node type appear here.
            String[] history_destpath = getFileHistory("GlideGridWriter_destPath");
            m_destinationPath_ComboBox.removeAllItems();
            for (String str : history_destpath) {
                m_destinationPath_ComboBox.addItem(str);
            }
            // Clears the default first-item selection so the box shows the stored path, or
            // nothing, rather than an arbitrary history entry.
            m_destinationPath_ComboBox.setSelectedIndex(-1);
            // Unlike the output file name, this key is read without a containsKey check, so a
            // missing key aborts loading through the catch below.
            String dest_path = settings.getString(GlideGridWriterNodeModel.CFG_DEST_PATH);
            if(dest_path != null && dest_path.trim().length() > 0) {
                // An editable box accepts a selected value that is not in its list, so a stored
                // path shows even when it is absent from the history.
                m_destinationPath_ComboBox.setSelectedItem(dest_path);
            }
            // No stored path: clear the selection and the editor text
            else if(m_destinationPath_ComboBox.getItemCount() > 0) {
                m_destinationPath_ComboBox.setSelectedItem("");
                m_destinationPath_ComboBox.getEditor().setItem("");
            }
            
            
            /* m_outputFromFile */
            m_outputFromFile.setSelected(settings.getBoolean(GlideGridWriterNodeModel.CFG_OUTPUT_FROM_FILE));
            String[] history_outputFileName = getFileHistory("GlideGridWriter_outputfilename");
            m_outputFileName_ComboBox.removeAllItems();
            for (String str : history_outputFileName) {
                m_outputFileName_ComboBox.addItem(str);
            }
            m_outputFileName_ComboBox.setSelectedIndex(-1);
            // The key is optional here: missing, null or blank values fall to the clearing branch
            // instead of failing the load.
            if(settings.containsKey(GlideGridWriterNodeModel.CFG_OUTPUT_FILE_NAME) && 
               settings.getString(GlideGridWriterNodeModel.CFG_OUTPUT_FILE_NAME) != null && 
               settings.getString(GlideGridWriterNodeModel.CFG_OUTPUT_FILE_NAME).toString().trim().length() > 0)
            {
                // Passing through File normalises the stored path string before it is shown.
                File outputFileName_file = new File(settings.getString(GlideGridWriterNodeModel.CFG_OUTPUT_FILE_NAME));
                m_outputFileName_ComboBox.setSelectedItem(outputFileName_file.toString());
            }
            // No stored file name: clear the selection and the editor text
            else if(m_outputFileName_ComboBox.getItemCount() > 0) {
                m_outputFileName_ComboBox.setSelectedItem("");
                m_outputFileName_ComboBox.getEditor().setItem("");
            }
            
            /* m_overwriteOK */
            m_overwriteOK.setSelected(settings.getBoolean(GlideGridWriterNodeModel.CFG_OVERWRITE_OK));
            // doClick fires the radio listeners so the enabled state of every row matches the
            // loaded mode. If neither flag is true, column mode is chosen; if both are true, the
            // later setSelected on the file button has already won within the group.
            if(m_outputFromFile.isSelected()) {
                m_outputFromFile.doClick();
            }
            else {
                m_outputFromColumn.doClick();
            }
        }
        catch (InvalidSettingsException ex) {
            // Settings errors surface as NotConfigurableException, which the method signature
            // allows.
            throw new NotConfigurableException(ex.getMessage());
        }
        
        /* Remove panel view if not relevant */
        Component[] comp_panel = panel.getComponents();
        boolean shouldShowTab = false;
        for(int i=0; i<comp_panel.length; i++) {
            if(comp_panel[i].isVisible()) {
                shouldShowTab = true;
                break;
            }
        }
        if(shouldShowTab) {
            if(getTab("GlideGridWriter") == null) {
                super.addTab("GlideGridWriter", topPanel);
            }
        }
        else {
            super.removeTab("GlideGridWriter");
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

        // Copy the previously loaded settings, so that settings not shown in the dialog are kept
        if(_settings != null) _settings.copyTo(settings);
        
        try {
            // If nothing is selected, getSelectedItem is null and toString throws. The catch then
            // leaves the value copied from _settings in place.
            Object columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            if(columnName_setObject instanceof DataColumnSpec)
                settings.addString(GlideGridWriterNodeModel.CFG_INPUT_COLUMN_NAME,
                                   ((DataColumnSpec)columnName_setObject).getName());
            else
                settings.addString(GlideGridWriterNodeModel.CFG_INPUT_COLUMN_NAME,
                                   columnName_setObject.toString());
        }
        catch(Exception e) {
        }
        // Saving fails when the first input table has columns but none is compatible; a table with
        // no columns is allowed through.
        if (m_columnName_ComboBox.getItemCount() == 0 && _specs[0].getNumColumns() > 0)
            throw new InvalidSettingsException("No GlideGrid input columns.");

        /* m_outputFromColumn */
        settings.addBoolean(GlideGridWriterNodeModel.CFG_OUTPUT_FROM_COLUMN, m_outputFromColumn.isSelected());

        
        try {
            // Same pattern as the input column: on failure the copied value is kept.
            Object outputFile_setObject = m_outputFileColumnName_ComboBox.getSelectedItem();
            if(outputFile_setObject instanceof DataColumnSpec)
                settings.addString(GlideGridWriterNodeModel.CFG_OUTPUT_FILE_COLUMN, ((DataColumnSpec)outputFile_setObject).getName());
            else
                settings.addString(GlideGridWriterNodeModel.CFG_OUTPUT_FILE_COLUMN, outputFile_setObject.toString());
        }
        catch(Exception e) {
        }


        /* m_useDestPath */
        settings.addBoolean(GlideGridWriterNodeModel.CFG_USE_DEST_PATH, m_useDestPath.isSelected());
        
        String destPath = "";
        try {
            // The editor text is saved rather than the selected item, so a typed but uncommitted
            // path is kept. An empty string is saved if reading fails.
            destPath = m_destinationPath_ComboBox.getEditor().getItem().toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        settings.addString(GlideGridWriterNodeModel.CFG_DEST_PATH, destPath);
        
        
        /* m_outputFromFile */
        settings.addBoolean(GlideGridWriterNodeModel.CFG_OUTPUT_FROM_FILE, m_outputFromFile.isSelected());
        String outputFilename = "";
        try {
            // As with the destination path, the typed editor text is what gets stored, falling
            // back to an empty string.
            outputFilename = m_outputFileName_ComboBox.getEditor().getItem().toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        settings.addString(GlideGridWriterNodeModel.CFG_OUTPUT_FILE_NAME, outputFilename);
        
        /* m_overwriteOK */
        settings.addBoolean(GlideGridWriterNodeModel.CFG_OVERWRITE_OK, m_overwriteOK.isSelected());
    }
}
