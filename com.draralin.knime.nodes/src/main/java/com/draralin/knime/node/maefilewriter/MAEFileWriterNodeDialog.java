/*
 * Builds and drives the settings dialog of a node that writes molecules from a Maestro-compatible
 * column to files: either one output path (typed, browsed or picked from history) or a file name
 * taken per row from a string column. The constructor lays out the Swing controls on one tab and
 * wires listeners that keep enable and selection states consistent. loadSettingsFrom fills the
 * combo boxes from the input spec, stored settings and the shared file history, then applies the
 * same enable rules. saveSettingsTo copies the last loaded settings forward, overwrites them with
 * control values and rejects an unset or unsupported output extension.
 */
package com.draralin.knime.node.maefilewriter;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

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
 * <code>NodeDialog</code> for the "MAEFileWriter" Node.
 * Write a Maestro (maegz, mae.gz) file.
 *
 */
public class MAEFileWriterNodeDialog extends NodeDialogPane {
  /**
   * Width in pixels of the horizontal struts that separate the radio button, label box, path combo
   * box and browse button in the output file row.
   */
  private static final int HORIZ_SPACE = 10;
  /**
   * Maximum width of the output path combo box; its minimum and preferred widths are fixed at 350,
   * and its height follows the browse button's preferred height.
   */
  private static final int PANEL_WIDTH = 500;

  private NodeDialogPane thisObj = this;

  /**
   * static NodeLogger for util classes
   */
  public static NodeLogger logger = NodeLogger.getLogger(MAEFileWriterNodeDialog.class);

  /**
   * Its listener restores the defaults: file mode, all molecules to the end, start and total both
   * "1", one file for all rows and no overwriting.
   */
  public JButton m_resetButton = new JButton("Reset to defaults");

/* m_columnName_... --> (with s=StringValue and x="*" where "*" is a value from MaestroValue.class m_filterClasses_columnName=... */
  private JPanel m_columnName_panel;
  private JLabel m_columnName_label;
  /**
   * Lists only input columns compatible with MaestroValue, drawn by their column spec; filled in
   * loadSettingsFrom.
   */
  private JComboBox m_columnName_ComboBox;

/* m_outputFile_... --> (with s=StringValue) */
  private JPanel m_outputFile_panel;
  private JLabel m_outputFile_label;
  /**
   * Lists string columns whose per-row value names the output file; enabled only while
   * m_outputFromColumn is selected.
   */
  private JComboBox m_outputFile_ComboBox;

/* m_outputFileName_... --> (with s=File dialog) */
  private JComboBox m_outputFileName_ComboBox;
  private JLabel outputFileName_lab; 
  JButton browse_outputFileName;
  /**
   * Applied to the browse chooser only when non-null.
   */
  private  javax.swing.filechooser.FileFilter m_outputFileName_FileFilter=null;

  /**
   * The two radio buttons share one ButtonGroup, so at most one output mode is selected: a file
   * name per row from a column, or the single path in m_outputFileName_ComboBox.
   */
  private JRadioButton m_outputFromColumn;
  private JRadioButton m_outputIsFile;

/* m_writeAll_... --> (with s=Boolean dialog) */
  private JCheckBox m_writeAll;
  private JLabel writeAll_label;
  JPanel writeAll_panel; 

/* m_toEnd_... --> (with s=Boolean dialog) */
  private JCheckBox m_toEnd;
  private JLabel toEnd_label;
  JPanel toEnd_panel;

/* m_start_... --> (with s=String dialog) */
  private JTextField m_start;
  private JLabel start_label;
  JPanel start_panel;

/* m_total_... --> (with s=String dialog) */
  private JTextField m_total;
  private JLabel total_label;
  JPanel total_panel;

/* m_writeToMultipleFiles_... --> (with s=Boolean dialog) */
  private JCheckBox m_writeToMultipleFiles;
  private JLabel writeToMultipleFiles_label;
  JPanel writeToMultipleFiles_panel;

/* m_overwriteOK_... --> (with s=Boolean dialog) */
  private JCheckBox m_overwriteOK;
  private JLabel overwriteOK_label;
  JPanel overwriteOK_panel;

  
  /**
   * Reads the history stored under the key also used by the browse and combo box listeners and
   * turns each entry into a plain path where possible. An entry that parses as a URL keeps only
   * its file part if the protocol is file, so file:/data/a.mae becomes /data/a.mae; other URLs are
   * kept verbatim. An entry that is not a URL is retried with a file: prefix, so /data/a.mae also
   * yields /data/a.mae. Entries failing both parses are dropped, so the result can be shorter than
   * the history, but it keeps the history's order.
   */
  static String[] getFileHistory_outputFileName() {
    StringHistory h = StringHistory.getInstance("maefilewriter_outputFileName_file");
    Vector<String> validLoc = new Vector<String>();
    for (int l=0; l < h.getHistory().length; l++) {
      String loc = h.getHistory()[l];
      URL url = null;
      try {
        url = new URL(loc);
        if (url.getProtocol().equalsIgnoreCase("FILE")) {
          File file = new File(url.getPath());
          validLoc.add(url.getFile());
        } else {
          validLoc.add(loc);
        }
      } catch (MalformedURLException mue) {
        try {
          url = new URL("file:" + loc);
          if (url.getProtocol().equalsIgnoreCase("FILE")) {
            File file = new File(url.getPath());
            validLoc.add(url.getFile());
          } else {
            validLoc.add(loc);
          }
        } catch (MalformedURLException mue1) {
          // nothing to do
        }
      }
    }
    // The zero-length array only supplies the element type; toArray allocates a String array of
    // the right size.
    return validLoc.toArray(new String[0]);
  }

  /**
   * Root component of the tab, kept so loadSettingsFrom can add the tab again after it was
   * removed.
   */
  JPanel topPanel = null;
  /**
   * Vertical box that stacks the settings rows in the order they are added; loadSettingsFrom
   * checks the visibility of its children to decide whether the tab is shown.
   */
  JPanel panel = null;
  String newline = System.getProperty("line.separator");

  /**
   * New dialog pane for configuring the node. The dialog created here
   * will show up when double clicking on a node in KNIME Workbench.
   */
  protected MAEFileWriterNodeDialog(final String title) {
    topPanel = new JPanel();
    panel    = new JPanel();

    topPanel.setBorder(new EmptyBorder(0,0,0,0));
    topPanel.setLayout(new BorderLayout());
    panel.setLayout   (new BoxLayout(panel, BoxLayout.Y_AXIS));

    topPanel.add(BorderLayout.CENTER, panel);
    super.addTab("MAEFileWriter", topPanel);

    m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_columnName_label = new JLabel("Column containing input :");
    m_columnName_ComboBox = new JComboBox();
    m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
    m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25)); //len,hei
    m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25)); //len,hei
    m_columnName_panel.add(m_columnName_label);
    m_columnName_panel.add(m_columnName_ComboBox);
    panel.add(m_columnName_panel);

    m_outputFile_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_outputFile_label = new JLabel("Column containing output file name:");
    m_outputFile_ComboBox = new JComboBox();
    m_outputFile_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
    m_outputFile_ComboBox.setMinimumSize(new Dimension(100, 25)); //len,hei
    m_outputFile_ComboBox.setMaximumSize(new Dimension(200, 25)); //len,hei
    m_outputFile_panel.add(m_outputFile_label);
    m_outputFile_panel.add(m_outputFile_ComboBox);
    panel.add(m_outputFile_panel);

    JPanel m_outputFileName_panel = new JPanel();
    m_outputFileName_panel.setLayout   (new BoxLayout(m_outputFileName_panel, BoxLayout.Y_AXIS));
    m_outputFileName_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));
    JPanel outputFileName_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));
    browse_outputFileName = new JButton("Browse...");
    // The combo box height is taken from the browse button's preferred height so both sit level in
    // the same row.
    int buttonHeight_outputFileName = browse_outputFileName.getPreferredSize().height;
    m_outputFileName_ComboBox=new JComboBox();
    m_outputFileName_ComboBox.setEditable(true);
    m_outputFileName_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, buttonHeight_outputFileName));
    m_outputFileName_ComboBox.setMinimumSize(new Dimension(350, buttonHeight_outputFileName));
    m_outputFileName_ComboBox.setPreferredSize(new Dimension(350, buttonHeight_outputFileName));
    m_outputFileName_ComboBox.setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");

    // For better alignment all labels are put into a panel
    outputFileName_fileBox.add(Box.createHorizontalGlue());
    JPanel outputFileName_fileLabelBox = new JPanel();
    GridBagLayout       outputFileName_fileLabelBox_gridbag = new GridBagLayout();
    GridBagConstraints  outputFileName_c                    = new GridBagConstraints();
    outputFileName_fileLabelBox.setLayout(outputFileName_fileLabelBox_gridbag);
    // In the label box grid, a filler panel with weight 1 takes the first cell and the label,
    // ending the row with weight 0, takes the second, which pushes the label to the right edge of
    // its box.
    outputFileName_c.gridwidth = GridBagConstraints.RELATIVE;
    outputFileName_c.weightx=1.0;
    JPanel outputFileName_fillP = new JPanel();
    outputFileName_fileLabelBox_gridbag.setConstraints(outputFileName_fillP,outputFileName_c);
    outputFileName_fileLabelBox.add(outputFileName_fillP);
    outputFileName_lab = new JLabel("Output File (supports .mae, .maegz, .mae.gz, .sdf, .smi, .mol2, .pdb):");
    outputFileName_c.weightx = 0.0;
    outputFileName_c.gridwidth = GridBagConstraints.REMAINDER;
    outputFileName_fileLabelBox_gridbag.setConstraints(outputFileName_lab,outputFileName_c);
    outputFileName_fileLabelBox.add(outputFileName_lab);

    outputFileName_fileBox.add(outputFileName_fileLabelBox);
    outputFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
    outputFileName_fileBox.add(m_outputFileName_ComboBox);
    outputFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
    outputFileName_fileBox.add(browse_outputFileName);
    outputFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
    m_outputFileName_panel.add(outputFileName_fileBox);
    m_outputFileName_ComboBox.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusLost(java.awt.event.FocusEvent e) {
      }
    });
    // The editor of an editable combo box is normally a text component; its document listener,
    // like the focus listener above, has empty bodies, so typing alone changes no other control.
    java.awt.Component editor_outputFileName = m_outputFileName_ComboBox.getEditor().getEditorComponent();
    if (editor_outputFileName instanceof javax.swing.text.JTextComponent) {
      javax.swing.text.Document d =
      ((javax.swing.text.JTextComponent)editor_outputFileName).getDocument();
      d.addDocumentListener(new DocumentListener() {
        public void changedUpdate(DocumentEvent e) {}
        public void insertUpdate(DocumentEvent e) {}
        public void removeUpdate(DocumentEvent e) {}
      });
    }
    browse_outputFileName.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String newFile = "";
        // The editable branch reads the typed text, which may differ from the selected list entry.
        if (m_outputFileName_ComboBox.isEditable()) {
          newFile = m_outputFileName_ComboBox.getEditor().getItem().toString();
        } else {
          newFile = m_outputFileName_ComboBox.getSelectedItem().toString();
        }

        String[] hist = StringHistory.getInstance("maefilewriter_outputFileName_file").getHistory();

        JFileChooser chooser;
        // The chooser's starting location depends on the parent directory of the current path.
        // With no parent, as for an empty entry or a bare name like out.mae, a default chooser is
        // created.
        String absPath = new File(newFile).getParent();
        if (absPath != null) {
        // look for the filename from editor; if not empty use it for chooser
          if (newFile != null && newFile.length() > 0 && new File(new File(newFile).getParent()).exists()) {
            chooser = new JFileChooser(newFile);
        // else get the very recent used file from history for chooser (if it points at a directory or existing file)
          } else if (hist.length > 0) {
            absPath = new File(hist[0]).getParent();
            newFile = hist[0];
            File histFile = new File(hist[0]);
            if (!histFile.exists() || histFile.isFile()) {
                if (absPath != null && new File(absPath).exists()) {
                 newFile = absPath;
                }
            }
            chooser = new JFileChooser(newFile);
          } else {
            // With no history, the typed path is passed as it is.
            chooser = new JFileChooser(newFile);
          }
        // else just create a chooser with an empty initial file path
        } else {
          chooser = new JFileChooser();
        }
        if (m_outputFileName_FileFilter!=null) { chooser.setFileFilter(m_outputFileName_FileFilter); }

        // A save dialog is used because the path names a file to be written, which need not exist
        // yet; it is placed relative to the parent of the dialog's panel.
        int returnVal = chooser.showSaveDialog(getPanel().getParent());
        if(returnVal == JFileChooser.APPROVE_OPTION) {
          String path;
          try {
            // Any exception here yields a placeholder text, which is non-null and therefore
            // handled below like a real path.
            path = chooser.getSelectedFile().getAbsolutePath();
          } catch (Exception e2) {
              path = "<Error: Couldn't get filename from chooser>";
          }
          if (path != null) {
            // The chosen path moves to the top of the list, becomes the selection and is stored in
            // the shared history, so getFileHistory_outputFileName offers it again the next time
            // settings are loaded.
            MAEFileUtils.addItemAtBeginning(m_outputFileName_ComboBox,path);
            m_outputFileName_ComboBox.setSelectedItem(path);
            StringHistory.getInstance("maefilewriter_outputFileName_file").add(path);
          }
        }
        // Keeps the combo box editable after browsing, as saveSettingsTo reads the editor text.
        m_outputFileName_ComboBox.setEditable(true);
      }
    });
    // Records each non-empty confirmed entry, typed or picked, in the shared history; the editor
    // text comes first and the selected item is the fallback when the editor is empty.
    m_outputFileName_ComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String str = m_outputFileName_ComboBox.getEditor().getItem().toString();
        if ((str==null || str.length()==0) && m_outputFileName_ComboBox.getSelectedItem() != null) {
          str = m_outputFileName_ComboBox.getSelectedItem().toString();
        }
        if (str != null && str.length() > 0) {
          StringHistory.getInstance("maefilewriter_outputFileName_file").add(str);
        }
      }
    });

    panel.add(m_outputFileName_panel);

    // Both radio buttons have empty captions; they are inserted at the start of the column row and
    // the file row, whose labels describe them.
    m_outputFromColumn = new JRadioButton("");
    m_outputIsFile     = new JRadioButton("");

    writeAll_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    writeAll_label = new JLabel("Write all molecules");
    writeAll_panel.add(writeAll_label);
    m_writeAll = new JCheckBox();
    writeAll_panel.add(m_writeAll);

    toEnd_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    toEnd_label = new JLabel("End");
    toEnd_panel.add(toEnd_label);
    m_toEnd = new JCheckBox();
    toEnd_panel.add(m_toEnd);

    start_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    start_label = new JLabel("Start");
    start_panel.add(start_label);
    m_start = new JTextField(15);
    start_panel.add(m_start);

    total_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    total_label = new JLabel("Total");
    total_panel.add(total_label);
    m_total = new JTextField(15);
    total_panel.add(m_total);

    writeToMultipleFiles_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    writeToMultipleFiles_label = new JLabel("Write a file for each row");
    writeToMultipleFiles_panel.add(writeToMultipleFiles_label);
    m_writeToMultipleFiles = new JCheckBox();
    writeToMultipleFiles_panel.add(m_writeToMultipleFiles);
    // The writeAll, toEnd, start and total panels are not added here but into the Basic Settings
    // grid below.
    panel.add(writeToMultipleFiles_panel);

    overwriteOK_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    overwriteOK_label = new JLabel("Overwrite existing files");
    overwriteOK_panel.add(overwriteOK_label);
    m_overwriteOK = new JCheckBox();
    overwriteOK_panel.add(m_overwriteOK);
    panel.add(overwriteOK_panel);

    // Ties the one-file-per-row checkbox to the output path: a path ending in .pdb, in any letter
    // case, forces the checkbox on and locks it. Example: a.PDB checks and disables it; changing
    // to a.sdf then finds it disabled while enable is true, so it is unchecked before being
    // enabled again instead of staying forced on.
    ActionListener m_outputFileName_ComboBox_AL = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // In column mode the radio listener owns the checkbox state, so this listener leaves it
        // unchanged.
        if (m_outputFromColumn.isSelected()) {
          return;
        }
        String str = m_outputFileName_ComboBox.getEditor().getItem().toString();
        if ((str==null || str.length()==0) && m_outputFileName_ComboBox.getSelectedItem() != null) {
          str = m_outputFileName_ComboBox.getSelectedItem().toString();
        }
        boolean enable = true;
        if (str != null && str.length() > 0 && str.toLowerCase().endsWith(".pdb")) {
          enable = false;
          m_writeToMultipleFiles.setSelected(true);
        }

        if (! m_writeToMultipleFiles.isEnabled() && enable) {
          m_writeToMultipleFiles.setSelected(false);
        }
        writeToMultipleFiles_label.setEnabled(enable);
        m_writeToMultipleFiles.setEnabled(enable);
      }
    };

    m_outputFileName_ComboBox.addActionListener(m_outputFileName_ComboBox_AL);
    // Called once directly so the checkbox state matches the editor text before any user event;
    // the event argument is not read.
    m_outputFileName_ComboBox_AL.actionPerformed(null);

    // Two grid rows: write all, a spacer and start, then a spacer, end and total. Each row is
    // closed by a REMAINDER filler with weight 1 that absorbs extra width and keeps the controls
    // packed to the left.
    JPanel bsPanel = new JPanel();
    GridBagLayout gridbag =  new GridBagLayout();
    bsPanel.setLayout (gridbag);
    GridBagConstraints c = new GridBagConstraints();
    bsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Basic Settings"));
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    gridbag.setConstraints(writeAll_panel,c);
    bsPanel.add(writeAll_panel);
    JLabel dummyLabel = new JLabel("");
    gridbag.setConstraints(dummyLabel,c);
    bsPanel.add(dummyLabel);
    gridbag.setConstraints(start_panel,c);
    bsPanel.add(start_panel);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    dummyLabel = new JLabel("");
    gridbag.setConstraints(dummyLabel,c);
    bsPanel.add(dummyLabel);
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 1;
    c.weightx = 0.0;
    dummyLabel = new JLabel("");
    gridbag.setConstraints(dummyLabel,c);
    bsPanel.add(dummyLabel);
    gridbag.setConstraints(toEnd_panel,c);
    bsPanel.add(toEnd_panel);
    gridbag.setConstraints(total_panel,c);
    bsPanel.add(total_panel);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    dummyLabel = new JLabel("");
    gridbag.setConstraints(dummyLabel,c);
    bsPanel.add(dummyLabel);
    panel.add(bsPanel);

    // Write all disables start and end, and total is enabled only when neither write all nor end
    // is checked. Example: write all off and end on leaves start and end usable but total
    // disabled.
    m_writeAll.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_start.setEnabled(! m_writeAll.isSelected());
        m_toEnd.setEnabled(! m_writeAll.isSelected());
        boolean enable = ! m_toEnd.isSelected() && ! m_writeAll.isSelected();
        m_total.setEnabled(enable);
      }
    });
    // Uses the same rule for total as the write-all listener, so the two must be changed together.
    m_toEnd.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean enable = ! m_toEnd.isSelected() && ! m_writeAll.isSelected();
        m_total.setEnabled(enable);
      }
    });
    // Overrides the 15 columns given at construction, narrowing both fields.
    m_start.setColumns(5);
    m_total.setColumns(5);

    // Inserting at index 0 puts each radio button left of its label; the strut at index 1 spaces
    // the file button from its label box.
    m_outputFile_panel.add(m_outputFromColumn, 0);
    outputFileName_fileBox.add(m_outputIsFile, 0);
    outputFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE), 1);

    // Column mode enables only the column chooser, forces one file per row and disables that
    // checkbox and every range control. File mode enables the path controls, unlocks the checkbox
    // unchecked, and restores range controls by the same rules as the write-all and end listeners.
    // loadSettingsFrom repeats this logic, so a change here must be made there too.
    ActionListener radioBtnChanged = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        boolean fromColumn = m_outputFromColumn.isSelected();
        m_outputFile_label.setEnabled(fromColumn);
        m_outputFile_ComboBox.setEnabled(fromColumn);
        outputFileName_lab.setEnabled(!fromColumn); 
        m_outputFileName_ComboBox.setEnabled(!fromColumn);
        browse_outputFileName.setEnabled(!fromColumn);
        m_writeToMultipleFiles.setSelected(fromColumn);
        writeToMultipleFiles_label.setEnabled(!fromColumn);
        m_writeToMultipleFiles.setEnabled(!fromColumn);
        if (!fromColumn) {
          bsPanel.setEnabled(true);
          writeAll_label.setEnabled(true);
          m_writeAll.setEnabled(true);
          m_start.setEnabled(! m_writeAll.isSelected());
          toEnd_label.setEnabled(true);
          start_label.setEnabled(true);
          total_label.setEnabled(true);
          m_toEnd.setEnabled(! m_writeAll.isSelected());
          boolean enable = ! m_toEnd.isSelected() && ! m_writeAll.isSelected();
          m_total.setEnabled(enable);
        } else {
          bsPanel.setEnabled(false);
          writeAll_label.setEnabled(false);
          m_writeAll.setEnabled(false);
          toEnd_label.setEnabled(false);
          m_toEnd.setEnabled(false);
          start_label.setEnabled(false);
          m_start.setEnabled(false);
          total_label.setEnabled(false);
          m_total.setEnabled(false);
        }
      }
    };
    // Selecting one button in the group deselects the other; each button's action listener then
    // reapplies the mode.
    ButtonGroup bg = new ButtonGroup();
    bg.add(m_outputFromColumn);
    bg.add(m_outputIsFile);

    m_outputFromColumn.addActionListener(radioBtnChanged);
    m_outputIsFile.addActionListener(radioBtnChanged);

    m_resetButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_outputFromColumn.setSelected(false);
        m_outputIsFile.setSelected(true);
        m_writeAll.setSelected(true);
        m_toEnd.setSelected(true);
        m_start.setText("1");
        m_total.setText("1");
        m_writeToMultipleFiles.setSelected(false);
        m_overwriteOK.setSelected(false);
      }
    });

    JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    resetButtonPanel.add(m_resetButton);
  }

  /**
   * Settings and specs from the last loadSettingsFrom call; saveSettingsTo copies the former
   * forward and reads the first spec of the latter.
   */
  private NodeSettingsRO _settings = null;
  private DataTableSpec[] _specs   = null;

  /**
   * Fills the controls from the stored settings and the first input spec, then applies the
   * mode-dependent enable rules. A missing boolean, start or total key makes getBoolean or
   * getString throw InvalidSettingsException, which is rethrown as NotConfigurableException so the
   * dialog cannot open; the two column keys fall back to a placeholder name instead.
   */
  protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
    _settings = settings;
    _specs = specs;
    try {
      // The placeholder matches no column unless one bears exactly that name, so a missing key
      // leads to the default selection below.
      String selColName_columnName = "** Unknown column **";
      try {
        selColName_columnName = settings.getString("column_name");
      } catch (Exception e) {
        selColName_columnName = "** Unknown column **";
      }
      m_columnName_ComboBox.removeAllItems();
      DataColumnSpec selectMe_columnName = null;
      DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
      // Only MaestroValue is in this filter, so columns pass through isCompatible and the
      // StringValue branch below does not apply to this combo box.
      Class<? extends DataValue>[] m_filterClasses_columnName = new Class[]{MaestroValue.class};
      // With no input spec the loop does not run and the combo box stays empty.
      for(int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++){
        DataColumnSpec current = spec_columnName.getColumnSpec(c);
        DataType type = current.getType();
        for(Class<? extends DataValue> cl : m_filterClasses_columnName){
          boolean isCompatibleCol = false;
          // A StringValue filter accepts only columns whose preferred value class is StringValue
          // itself, not every type that can also be read as a string.
          if(cl.equals(StringValue.class)){
          // select StringValue than preferred value that is String
            if (type.getPreferredValueClass().equals(cl)) {
              isCompatibleCol = true;
            }
          } else if(type.isCompatible(cl)){
            isCompatibleCol = true;
          }
          if(isCompatibleCol){
            m_columnName_ComboBox.addItem(current);
            if(current.getName().equals(selColName_columnName)){
              selectMe_columnName = current;
            }
            // Stops at the first matching filter class so a column is added at most once.
            break;
          }
        }
      }
      // If the saved column is absent, the last compatible column is selected; example: compatible
      // columns A, B and C with saved name X selects C.
      if(selectMe_columnName != null){
        m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
      } else{
        int size = m_columnName_ComboBox.getItemCount();
        if(size > 0){
          m_columnName_ComboBox.setSelectedIndex(size - 1);
          selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
        }
      }

      String selColName_outputFile = "** Unknown column **";
      try {
        selColName_outputFile = settings.getString(MAEFileWriterNodeModel.CFG_OUTPUT_FILE);
      } catch (Exception e) {
        selColName_outputFile = "** Unknown column **";
      }
      m_outputFile_ComboBox.removeAllItems();
      DataColumnSpec selectMe_outputFile = null;
      DataTableSpec spec_outputFile = specs.length > 0 ? specs[0] : null;
      // The output name column uses the StringValue rule, so only columns whose preferred value is
      // a string are listed.
      Class<? extends DataValue>[] m_filterClasses_outputFile = new Class[]{StringValue.class};
      for(int c = 0; spec_outputFile != null && c < spec_outputFile.getNumColumns(); c++){
        DataColumnSpec current = spec_outputFile.getColumnSpec(c);
        DataType type = current.getType();
        for(Class<? extends DataValue> cl : m_filterClasses_outputFile){
          boolean isCompatibleCol = false;
          if(cl.equals(StringValue.class)){
          // select StringValue than preferred value that is String
            if (type.getPreferredValueClass().equals(cl)) {
              isCompatibleCol = true;
            }
          } else if(type.isCompatible(cl)){
            isCompatibleCol = true;
          }
          if(isCompatibleCol){
            m_outputFile_ComboBox.addItem(current);
            if(current.getName().equals(selColName_outputFile)){
              selectMe_outputFile = current;
            }
            break;
          }
        }
      }
      // Same fallback as above: the last listed string column when the saved one is missing.
      if(selectMe_outputFile != null){
        m_outputFile_ComboBox.setSelectedItem(selectMe_outputFile);
      } else{
        int size = m_outputFile_ComboBox.getItemCount();
        if(size > 0){
          m_outputFile_ComboBox.setSelectedIndex(size - 1);
          selColName_outputFile = ((DataColumnSpec) m_outputFile_ComboBox.getItemAt(size - 1)).getName();
        }
      }

      // Rebuilds the path list from history on each load, then clears the selection before
      // applying the saved path.
      String[] history_outputFileName = getFileHistory_outputFileName();
      m_outputFileName_ComboBox.removeAllItems();
      for (String str : history_outputFileName) {
        m_outputFileName_ComboBox.addItem(str);
      }
      m_outputFileName_ComboBox.setSelectedIndex(-1);
      // A saved non-blank path is selected even when it is not among the history entries, since
      // the combo box is editable; otherwise the editor text is blanked explicitly.
      if (settings.containsKey(MAEFileWriterNodeModel.CFG_OUTPUT_FILE_NAME) &&
          settings.getString   (MAEFileWriterNodeModel.CFG_OUTPUT_FILE_NAME) != null &&
          settings.getString   (MAEFileWriterNodeModel.CFG_OUTPUT_FILE_NAME).toString().trim().length() > 0) {
        m_outputFileName_ComboBox.setSelectedItem(settings.getString(MAEFileWriterNodeModel.CFG_OUTPUT_FILE_NAME));
      } else if (m_outputFileName_ComboBox.getItemCount() > 0) {
        m_outputFileName_ComboBox.setSelectedItem("");
        m_outputFileName_ComboBox.getEditor().setItem("");
      }

      // Each mode flag is restored on its own; within the ButtonGroup, selecting one button
      // deselects the other.
      m_outputFromColumn.setSelected(settings.getBoolean(MAEFileWriterNodeModel.CFG_OUTPUT_FROM_COLUMN));
      m_outputIsFile.setSelected(settings.getBoolean    (MAEFileWriterNodeModel.CFG_OUTPUT_IS_FILE));
      m_writeAll.setSelected(settings.getBoolean        (MAEFileWriterNodeModel.CFG_WRITE_ALL));
      m_toEnd.setSelected(settings.getBoolean           (MAEFileWriterNodeModel.CFG_TO_END));
      m_start.setText(settings.getString(MAEFileWriterNodeModel.CFG_START));
      m_total.setText(settings.getString(MAEFileWriterNodeModel.CFG_TOTAL));
      m_writeToMultipleFiles.setSelected(settings.getBoolean(MAEFileWriterNodeModel.CFG_WRITE_TO_MULTIPLE_FILES));
      m_overwriteOK.setSelected(settings.getBoolean(MAEFileWriterNodeModel.CFG_OVERWRITE_OK));

      m_outputFileName_ComboBox.actionPerformed(null);

      // Repeats the radio listener's enable logic, because setSelected on the radio buttons fires
      // no action event.
      boolean fromColumn = m_outputFromColumn.isSelected();
      m_outputFile_label.setEnabled(fromColumn);
      m_outputFile_ComboBox.setEnabled(fromColumn);
      outputFileName_lab.setEnabled(!fromColumn); 
      m_outputFileName_ComboBox.setEnabled(!fromColumn);
      browse_outputFileName.setEnabled(!fromColumn);

      // In file mode the one-file-per-row checkbox keeps its loaded value, and its enabled state
      // is left as earlier listener calls set it.
      if (!fromColumn) {
        writeAll_label.setEnabled(true);
        m_writeAll.setEnabled(true);
        m_start.setEnabled(! m_writeAll.isSelected());
        toEnd_label.setEnabled(true);
        start_label.setEnabled(true);
        total_label.setEnabled(true);
        m_toEnd.setEnabled(! m_writeAll.isSelected());
        boolean enable = ! m_toEnd.isSelected() && ! m_writeAll.isSelected();
        m_total.setEnabled(enable);
      } else {
        // Column mode forces one file per row, matching the radio listener.
        m_writeToMultipleFiles.setSelected(fromColumn);
        writeToMultipleFiles_label.setEnabled(!fromColumn);
        m_writeToMultipleFiles.setEnabled(!fromColumn);
        writeAll_label.setEnabled(false);
        m_writeAll.setEnabled(false);
        toEnd_label.setEnabled(false);
        m_toEnd.setEnabled(false);
        start_label.setEnabled(false);
        m_start.setEnabled(false);
        total_label.setEnabled(false);
        m_total.setEnabled(false);
      }
    } catch (InvalidSettingsException ex) {
      throw new NotConfigurableException(ex.getMessage());
    }

    // The tab is shown only while at least one child row of panel is visible; getTab guards
    // against adding it twice, and the tab is removed when none are visible.
    final Component[] comp_panel = panel.getComponents();
      boolean shouldShowTab = false;
  // if any one of the components on panel is visible, then show the tab
      for (int i=0; i < comp_panel.length; i++) {
        if (comp_panel[i].isVisible()) {
          shouldShowTab = true;
          break;
        }
      }

      if (shouldShowTab) {
        if (getTab("MAEFileWriter") == null)
          super.addTab("MAEFileWriter", topPanel);
      } else {
        super.removeTab("MAEFileWriter");
        }
  }

  /**
   * Copies the last loaded settings first so any key this method does not write keeps its loaded
   * value, then writes every control. All values are written before the checks at the end, and a
   * thrown InvalidSettingsException rejects the save.
   */
  protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
      if (_settings != null) {
          _settings.copyTo(settings);
      }

      try {
      Object columnName_setObject = null;
      // For a non-editable combo box the selection is saved by column name; when nothing is
      // selected toString throws and the catch leaves the copied value in place.
      if(m_columnName_ComboBox.isEditable()){
        columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
      }else{
        columnName_setObject = m_columnName_ComboBox.getSelectedItem();
      }
      if(columnName_setObject instanceof DataColumnSpec){
        settings.addString("column_name", ((DataColumnSpec) columnName_setObject).getName());
      }else{
        settings.addString("column_name", columnName_setObject.toString());
      }
      } catch (Exception e) {
       // nothing to do
      }
    // Rejects an input table that has columns but none compatible with MaestroValue; an input with
    // no columns passes.
    if (m_columnName_ComboBox.getItemCount() == 0 && _specs[0].getNumColumns() > 0 ) {
        throw new InvalidSettingsException("No Maestro compatible input columns.");
    }

      try {
      Object outputFile_setObject = null;
      if(m_outputFile_ComboBox.isEditable()){
        outputFile_setObject = m_outputFile_ComboBox.getEditor().getItem();
      }else{
        outputFile_setObject = m_outputFile_ComboBox.getSelectedItem();
      }
      if(outputFile_setObject instanceof DataColumnSpec){
        settings.addString(MAEFileWriterNodeModel.CFG_OUTPUT_FILE, ((DataColumnSpec) outputFile_setObject).getName());
      }else{
        settings.addString(MAEFileWriterNodeModel.CFG_OUTPUT_FILE, outputFile_setObject.toString());
      }
      } catch (Exception e) {
       // nothing to do
       }
    // The trimmed editor text is saved rather than the selected item, so a typed path that was
    // never confirmed is still stored.
    String outputFileName_dataURL_String = m_outputFileName_ComboBox.getEditor().getItem().toString().trim();
    settings.addString(MAEFileWriterNodeModel.CFG_OUTPUT_FILE_NAME, outputFileName_dataURL_String);
    settings.addBoolean(MAEFileWriterNodeModel.CFG_OUTPUT_FROM_COLUMN, m_outputFromColumn.isSelected());
    settings.addBoolean(MAEFileWriterNodeModel.CFG_OUTPUT_IS_FILE, m_outputIsFile.isSelected());
    settings.addBoolean(MAEFileWriterNodeModel.CFG_WRITE_ALL, m_writeAll.isSelected());
    settings.addBoolean(MAEFileWriterNodeModel.CFG_TO_END, m_toEnd.isSelected());
    settings.addString(MAEFileWriterNodeModel.CFG_START, m_start.getText());
    settings.addString(MAEFileWriterNodeModel.CFG_TOTAL, m_total.getText());
    settings.addBoolean(MAEFileWriterNodeModel.CFG_WRITE_TO_MULTIPLE_FILES, m_writeToMultipleFiles.isSelected());
    settings.addBoolean(MAEFileWriterNodeModel.CFG_OVERWRITE_OK, m_overwriteOK.isSelected());

    String outputFileName_dataURL_StringLC = outputFileName_dataURL_String.toLowerCase();
    String outputFileName_dataURL_StringEXT = "";
    // The extension check applies only in file mode; in column mode any path text is saved.
    if (m_outputIsFile.isSelected()) {
      // The extension is everything from the last dot, lower-cased. Example: out.Mae.GZ gives .gz,
      // which passes only through the endsWith mae.gz test, while data.SDF gives .sdf and passes
      // directly.
      if(outputFileName_dataURL_StringLC.lastIndexOf(".") >= 0) { 
        outputFileName_dataURL_StringEXT = outputFileName_dataURL_StringLC.substring(outputFileName_dataURL_StringLC.lastIndexOf("."));
      }
      if(!(outputFileName_dataURL_StringLC.endsWith(".maegz") || 
           outputFileName_dataURL_StringLC.endsWith("mae.gz") || 
           outputFileName_dataURL_StringEXT.equals(".mae") ||
           outputFileName_dataURL_StringEXT.equals(".sdf") ||
           outputFileName_dataURL_StringEXT.equals(".smi") ||
           outputFileName_dataURL_StringEXT.equals(".mol2") ||
           outputFileName_dataURL_StringEXT.equals(".pdb"))) {
        // A blank path gets its own message; any other failing name, such as out.txt, or a name
        // with no dot and so an empty extension, reports the extension found.
        if(outputFileName_dataURL_String == null || outputFileName_dataURL_String.trim().length() == 0) { 
          throw new InvalidSettingsException("I/O Error Output File is not set");
        } else {
          throw new InvalidSettingsException("I/O Error extension is not .maegz, .mae.gz, mae, sdf, smi, mol2, or pdb: extension='" + outputFileName_dataURL_StringEXT + "' for file: '" + outputFileName_dataURL_String +"'.");
        }
      }
    }
  }
}
