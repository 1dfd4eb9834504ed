/*
 * Builds the Swing settings dialog for a KNIME node that writes sequence cells to a file. The
 * dialog offers a column chooser limited to columns compatible with SequenceValue, an editable
 * output-path combo with a Browse button, an overwrite checkbox, and a start/end/total range
 * block. A StringHistory under the key "seqwriter_outputFileName_file" links the browse button,
 * the combo's own action listener and getFileHistory_outputFileName, so recent paths come back on
 * the next load. loadSettingsFrom keeps the incoming settings and fills the widgets;
 * saveSettingsTo copies those kept settings first, then writes the widget values over them and
 * rejects output files with unsupported extensions. The enable state of Start, End and Total
 * always follows the Write all and End checkboxes, both in their listeners and after a load.
 */
package com.draralin.knime.node.seqwriter;

import com.draralin.knime.type.sequence.SequenceValue;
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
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
import org.knime.core.node.util.StringHistory;

/**
 * Dialog pane with one tab, "SequenceWriter", whose widgets are built once in the constructor and
 * refilled on every loadSettingsFrom call.
 */
public class SequenceWriterNodeDialog extends NodeDialogPane {

   private static final int HORIZ_SPACE = 10;

   private static final int PANEL_WIDTH = 500;

   private NodeDialogPane thisObj = this;

   /**
    * Restores the widget defaults when pressed; its listener is attached in the constructor.
    */
   public JButton m_resetButton = new JButton("Reset to defaults");

   private JPanel m_columnName_panel;

   private JLabel m_columnName_label;	

   private JComboBox m_columnName_ComboBox;

   private JComboBox m_outputFileName_ComboBox;	
   private JLabel outputFileName_lab;
   JButton browse_outputFileName;
   private FileFilter m_outputFileName_FileFilter = null; 

   private JCheckBox m_writeToMultipleFiles;
   private JLabel writeToMultipleFiles_label;
   JPanel writeToMultipleFiles_panel;

   private JCheckBox m_overwriteOK;
   private JLabel overwriteOK_label;
   JPanel overwriteOK_panel;

   private JCheckBox m_writeAll;
   private JLabel writeAll_label;
   JPanel writeAll_panel;

   private JCheckBox m_toEnd;
   private JLabel toEnd_label;
   JPanel toEnd_panel;

   private JTextField m_start;
   private JLabel start_label;
   JPanel start_panel;

   private JTextField m_total;
   private JLabel total_label;
   JPanel total_panel;

   JPanel topPanel = null;
   JPanel panel = null;

   /**
    * These three flags steer the padding the resize listener puts around the content: keep a
    * bottom pad, drop the side pads, or drop the top pad.
    */
   boolean hasBorderOnBottom = true;
   boolean hasNoXBorder = false;
   boolean hasNoTopBorder = false;

   String newline = System.getProperty("line.separator");

   /**
    * New pane for configuring the node dialog.
    */
   @SuppressWarnings("unchecked")	
   protected SequenceWriterNodeDialog(String title) {

      topPanel = new JPanel();
      panel = new JPanel();
      // Centres the content inside topPanel by padding it with an empty border on every resize.
      // For example, topPanel at 600x400 and content preferring 500x300 gives xdiff = ydiff = 100.
      // Off Windows the divisor is 2, so each inset is 50; on Windows the divisor is 4, so each
      // inset is 25.
      panel.addComponentListener(new ComponentAdapter() {
         @Override
         public void componentResized(final ComponentEvent e) {
            Dimension ps = panel.getPreferredSize();
            Dimension tps = topPanel.getSize();

            int xdiff = tps.width - ps.width;
            int ydiff = tps.height - ps.height;

            int div = MAEFileUtils.isWindows ? 4 : 2;
            int botBorder = 0;
            // The bottom pad is taken from the unclamped ydiff, but only its positive part is
            // used. It is computed before hasNoTopBorder zeroes ydiff, so suppressing the top pad
            // leaves the bottom pad in place.
            if (hasBorderOnBottom) {
               botBorder = Math.max(ydiff, 0) / div;				
            }

            // Negative differences, which occur when the tab is smaller than the content wants,
            // are clamped to 0 so the empty border never gets negative insets.
            if (hasNoTopBorder || ydiff < 0) {
               ydiff = 0;
            }

            if (xdiff < 0) {
               xdiff = 0;
            }

            if (hasNoXBorder) {
               topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
            } else {
               topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder,
                     xdiff / div));
            }

         }
      });
      // The border starts at zero until the first resize event computes real padding.
      topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      topPanel.setLayout(new BorderLayout());
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      topPanel.add("Center", panel);
      // The tab title must match the name used by getTab and removeTab at the end of
      // loadSettingsFrom.
      super.addTab("SequenceWriter", topPanel);

      // this is where we place all the components from top to bottom;

      m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

      m_columnName_label = new JLabel("Column containing input :");
      m_columnName_ComboBox = new JComboBox();
      // The combo holds DataColumnSpec objects rather than strings. This renderer shows them by
      // column, and saveSettingsTo relies on those objects to read the column name.
      m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
      m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
      m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
      m_columnName_panel.add(m_columnName_label);
      m_columnName_panel.add(m_columnName_ComboBox);		
      panel.add(m_columnName_panel);

      JPanel m_outputFileName_panel = new JPanel();
      m_outputFileName_panel.setLayout(new BoxLayout(m_outputFileName_panel, BoxLayout.Y_AXIS));
      m_outputFileName_panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder()));

      JPanel outputFileName_fileBox = new JPanel(new FlowLayout(FlowLayout.LEADING));

      browse_outputFileName = new JButton("Browse...");
      // The Browse button's preferred height also sets the combo's height, so the label, combo and
      // button line up in one row.
      int buttonHeight_outputFileName = browse_outputFileName.getPreferredSize().height;

      m_outputFileName_ComboBox = new JComboBox();
      m_outputFileName_ComboBox.setEditable(true);

      m_outputFileName_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
            buttonHeight_outputFileName));
      m_outputFileName_ComboBox.setMinimumSize(new Dimension(350,
            buttonHeight_outputFileName));
      m_outputFileName_ComboBox.setPreferredSize(new Dimension(350,
            buttonHeight_outputFileName));

      m_outputFileName_ComboBox.setToolTipText("Enter an URL of an ASCII datafile, select from recent files, or browse");

      outputFileName_fileBox.add(Box.createHorizontalGlue());

      /**
       * A new panel is created to force bottom placement of
       * the button with respect to the text label and
       * combo box.
       */

      JPanel outputFileName_fileLabelBox = new JPanel();
      GridBagLayout 	outputFileName_fileLabelBox_gridbag = new GridBagLayout();	
      GridBagConstraints 	outputFileName_c = new GridBagConstraints();
      outputFileName_fileLabelBox.setLayout(outputFileName_fileLabelBox_gridbag);
      // The filler panel takes all spare width (weightx 1, RELATIVE), and the label ends the row
      // with weight 0, so the label is pushed against the combo box.
      outputFileName_c.gridwidth = GridBagConstraints.RELATIVE;
      outputFileName_c.weightx = 1.0;

      JPanel outputFileName_fillP = new JPanel();
      outputFileName_fileLabelBox_gridbag.setConstraints(outputFileName_fillP, outputFileName_c);
      outputFileName_fileLabelBox.add(outputFileName_fillP);

      outputFileName_lab = new JLabel("Output File (supports .mae, .mae.gz, .maegz and .fasta):");
      outputFileName_c.weightx = 0.0;
      outputFileName_c.gridwidth = GridBagConstraints.REMAINDER;
      outputFileName_fileLabelBox_gridbag.setConstraints(outputFileName_lab, outputFileName_c);
      outputFileName_fileLabelBox.add(outputFileName_lab);

      outputFileName_fileBox.add(outputFileName_fileLabelBox);

      outputFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
      outputFileName_fileBox.add(m_outputFileName_ComboBox);
      outputFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
      outputFileName_fileBox.add(browse_outputFileName);
      outputFileName_fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
      m_outputFileName_panel.add(outputFileName_fileBox);

      m_outputFileName_ComboBox.addFocusListener(new FocusAdapter() {
         @Override
         public void focusLost(final FocusEvent e) {						
         }
      });

      Component editor_outputFileName = m_outputFileName_ComboBox.getEditor().getEditorComponent();
      if (editor_outputFileName instanceof JTextComponent) {
         Document d = ((JTextComponent)editor_outputFileName).getDocument();
         d.addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(final DocumentEvent e) {
            }

            @Override
            public void insertUpdate(final DocumentEvent e) {
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
            }
         });
      }

      // SET FILE BROWSE ACTION LISTENER:

      browse_outputFileName.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent e) {

            // When the combo is editable, the typed text is read from the editor rather than the
            // selection, so an unconfirmed entry still seeds the chooser.
            String newFile = "";
            if (m_outputFileName_ComboBox.isEditable()) {
               newFile = m_outputFileName_ComboBox.getEditor().getItem().toString();
            } else {
               newFile = m_outputFileName_ComboBox.getSelectedItem().toString();
            }

            JFileChooser chooser;
            String[] hist = StringHistory.getInstance("seqwriter_outputFileName_file").getHistory();

            // avoid starting the Save dialog in a non-existent directory
            String absPath = new File(newFile).getParent();
            // getParent is null for an empty string or a bare file name such as "out.fasta". In
            // that case the chooser opens in its default directory.
            if (absPath != null) {
               // The typed path is used only if its parent directory exists. Otherwise the most
               // recent history entry is tried.
               if (newFile != null && newFile.length() > 0 && new File(new File(newFile).getParent()).exists()) { 
                  chooser = new JFileChooser(newFile);
               } else if (hist.length > 0) {
                  absPath = new File(hist[0]).getParent();
                  newFile = hist[0];						
                  File histFile = new File(hist[0]);

                  // If the newest history entry is missing or is a regular file, and its parent
                  // exists, the chooser starts in that parent. For example, an existing
                  // "/data/out.fasta" opens the chooser in "/data".
                  if ((!histFile.exists() || histFile.isFile()) && absPath != null && new File(absPath).exists())
                     newFile = absPath;

                  chooser = new JFileChooser(newFile);
               } else {
                  chooser = new JFileChooser(newFile);
               }
            } else {
               chooser = new JFileChooser();
            }

            if (m_outputFileName_FileFilter != null) {
               chooser.setFileFilter(m_outputFileName_FileFilter);
            }

            // The save dialog is parented to the container holding this pane, so it opens over the
            // node dialog.
            int returnVal = chooser.showSaveDialog(getPanel().getParent());
            if (returnVal == JFileChooser.APPROVE_OPTION) {
               String path;
               try {
                  path = chooser.getSelectedFile().getAbsolutePath();
               } catch (Exception excp) {
                  path = "<Error: Couldn't get filename from chooser>";
               }
               if (path != null) {
                  // An approved path is placed first in the combo, selected, and recorded in the
                  // history, so the next getFileHistory_outputFileName call lists it.
                  MAEFileUtils.addItemAtBeginning(m_outputFileName_ComboBox, path);
                  m_outputFileName_ComboBox.setSelectedItem(path);
                  StringHistory.getInstance("seqwriter_outputFileName_file").add(path);
               }
            }
            // The combo is made editable again after browsing, whatever the chooser returned, so
            // typing stays possible.
            m_outputFileName_ComboBox.setEditable(true);
         }

      });					

      // This listener fires on selection changes and on Enter in the editor. Empty text falls back
      // to the selected item, and an empty result is never added to the history.
      m_outputFileName_ComboBox.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            // record the entered (or else the selected) path in the file history
            String str = m_outputFileName_ComboBox.getEditor().getItem().toString();
            if (str == null || str.length() == 0) {
               if(m_outputFileName_ComboBox.getSelectedItem() != null) {
                  str = m_outputFileName_ComboBox.getSelectedItem().toString();
               }
            }

            if (str != null && str.length() > 0) {
               StringHistory.getInstance("seqwriter_outputFileName_file").add(str);
            }
         }
      });

      panel.add(m_outputFileName_panel); // visual break from file name for output and options
      // here's where components can be added to the panel to form options


      writeToMultipleFiles_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
      writeToMultipleFiles_label = new JLabel("Write a file for each row");
      writeToMultipleFiles_panel.add(writeToMultipleFiles_label);
      m_writeToMultipleFiles = new JCheckBox();
      writeToMultipleFiles_panel.add(m_writeToMultipleFiles);		


      overwriteOK_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
      overwriteOK_label = new JLabel("Overwrite existing files");
      overwriteOK_panel.add(overwriteOK_label);
      m_overwriteOK = new JCheckBox();
      overwriteOK_panel.add(m_overwriteOK);		
      // Only the overwrite row is added to the main panel here; the basic settings block is added
      // below as its own bordered grid.
      panel.add(overwriteOK_panel); 

      // adding basic settings panel:	   

      writeAll_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
      writeAll_label = new JLabel("Write all sequences");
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

      JPanel bsPanel = new JPanel();
      GridBagLayout gridbag = new GridBagLayout();			
      bsPanel.setLayout(gridbag);
      GridBagConstraints c = new GridBagConstraints();

      bsPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Basic Settings"));		

      // The grid has two rows of four cells. Row one holds Write all, an empty label, Start and a
      // stretching filler. Row two holds an empty label, End, Total and a filler. Start and Total
      // therefore share the third column.
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0.0;
      gridbag.setConstraints(writeAll_panel, c);
      bsPanel.add(writeAll_panel);
      JLabel dummyLabel; // added dummyLabel so that the column of start and end and the column of total will be aligned.
      dummyLabel = new JLabel(""); 
      gridbag.setConstraints(dummyLabel, c);
      bsPanel.add(dummyLabel);
      gridbag.setConstraints(start_panel, c);
      bsPanel.add(start_panel); 
      // REMAINDER ends row one, and the filler with weightx 1 and fill BOTH soaks up extra width
      // so the three real columns stay packed to the left.
      c.gridwidth = GridBagConstraints.REMAINDER; //end row
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;		
      // rigid area
      dummyLabel = new JLabel("");
      gridbag.setConstraints(dummyLabel, c);
      bsPanel.add(dummyLabel);
      c.fill = GridBagConstraints.NONE;
      // gridwidth must go back to 1 after REMAINDER; otherwise each following component would end
      // a row of its own.
      c.gridwidth = 1;
      c.weightx = 0.0;		
      // rigid area
      dummyLabel = new JLabel("");
      gridbag.setConstraints(dummyLabel, c);
      bsPanel.add(dummyLabel);		

      gridbag.setConstraints(toEnd_panel, c);
      bsPanel.add(toEnd_panel);
      gridbag.setConstraints(total_panel, c);
      bsPanel.add(total_panel);			
      c.gridwidth = GridBagConstraints.REMAINDER; //end row
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;		
      // rigid area
      dummyLabel = new JLabel("");
      gridbag.setConstraints(dummyLabel, c);
      bsPanel.add(dummyLabel);

      panel.add(bsPanel);
      // Selecting Write all disables Start, End and Total. With Write all off and End on, only
      // Total is disabled. With both off, all three are enabled.
      m_writeAll.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            m_start.setEnabled(!m_writeAll.isSelected());
            m_toEnd.setEnabled(!m_writeAll.isSelected());

            boolean enable = !m_toEnd.isSelected() && !m_writeAll.isSelected();
            m_total.setEnabled(enable);
         }

      });

      // End affects only Total; Start stays governed by Write all alone.
      m_toEnd.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            boolean enable = !m_toEnd.isSelected() && !m_writeAll.isSelected();
            m_total.setEnabled(enable);
         }

      });

      // These calls replace the 15 columns given at construction, so both fields ask for a width
      // of 5 characters.
      m_start.setColumns(5);
      m_total.setColumns(5);

      // end basic settings panel stuff	

      m_resetButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            // reset the components of the panel with default values

            m_writeToMultipleFiles.setSelected(false);
            m_overwriteOK.setSelected(false);

            m_writeAll.setSelected(true);
            m_toEnd.setSelected(true);
            m_start.setText("1");
            m_total.setText("1");			

         }
      });



      JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      resetButtonPanel.add(m_resetButton);
   }

   // settings from the latest loadSettingsFrom() call; copied into the saved settings
   private NodeSettingsRO _settings = null;

   // specs from the latest loadSettingsFrom() call
   private DataTableSpec[] _specs = null;



   /**
    * {@inheritDoc}
    */
   @Override
   protected void loadSettingsFrom(final NodeSettingsRO settings,
         final DataTableSpec[] specs) throws NotConfigurableException {

      // store a copy of this object for later
      _settings = settings;
      // The specs are kept alongside the settings from the same call.
      _specs = specs;
      // This placeholder stays the target name when no column name was stored. The fallback below
      // then picks a column unless one has exactly this name.
      String selColName_columnName = "** Unknown column **";
      try {

         // A missing "column_name" key makes getString throw. It is caught here so the rest of the
         // load proceeds with the placeholder.
         try {
            selColName_columnName = settings.getString("column_name");
         } catch (Exception ee) {
            // no stored column name: keep the default
         }

         // COMBO BOX FOR COLUMN NAMES			
         m_columnName_ComboBox.removeAllItems();
         DataColumnSpec selectMe_columnName = null;		
         // Only the first input spec is scanned. With no input ports the spec is null, the loop
         // adds nothing, and the column combo stays empty.
         DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
         Class<? extends DataValue>[] m_filterClasses_columnName;
         m_filterClasses_columnName = new Class[1];
         m_filterClasses_columnName[0] = SequenceValue.class;
         for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
            DataColumnSpec current = spec_columnName.getColumnSpec(c);
            DataType type = current.getType();
            boolean isCompatibleCol = false;
            for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
               // A StringValue filter accepts a column only when StringValue is its preferred
               // value class. Any other filter class uses isCompatible, which accepts every type
               // whose cells implement that value interface.
               if (cl.equals(StringValue.class)) {
                  // a column counts as StringValue only if
                  // that is its preferred value class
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
            if (isCompatibleCol) {
               m_columnName_ComboBox.addItem(current);
               if (current.getName().equals(selColName_columnName)) {
                  selectMe_columnName = current;
               }
            }
         }

         if (selectMe_columnName != null) {
            m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
         }else {
            // no stored column found: select the last compatible one
            int size = m_columnName_ComboBox.getItemCount();
            if(size>0) {
               m_columnName_ComboBox.setSelectedIndex(size-1);
               selColName_columnName = ((DataColumnSpec)(m_columnName_ComboBox.getItemAt(size-1))).getName();
            }
         }

         // COMBO BOX FOR OUTPUT FILE NAME					

         String[] history_outputFileName = getFileHistory_outputFileName();

         // The list is rebuilt from the filtered history in history order. Setting index -1
         // afterwards clears the selection, so no history entry is shown by default.
         m_outputFileName_ComboBox.removeAllItems();
         for (String str : history_outputFileName) {
            m_outputFileName_ComboBox.addItem(str);
         }
         m_outputFileName_ComboBox.setSelectedIndex(-1);

         // A stored file name is used only if the key exists and its value is non-blank. Because
         // the combo is editable, setSelectedItem shows the name even when it is not in the
         // history list.
         if (settings.containsKey(SequenceWriterNodeModel.CFG_OUTPUT_FILE_NAME)
               && settings.getString(SequenceWriterNodeModel.CFG_OUTPUT_FILE_NAME) != null
               && settings.getString(SequenceWriterNodeModel.CFG_OUTPUT_FILE_NAME).toString().trim().length() > 0) {
            File outputFileName_file = new File(settings.getString(SequenceWriterNodeModel.CFG_OUTPUT_FILE_NAME)); 
            m_outputFileName_ComboBox.setSelectedItem(outputFileName_file.toString());
         } else { // this else is to avoid having "/" be the default in the box
            if (m_outputFileName_ComboBox.getItemCount() > 0) {
               // The selection and the editor are both cleared, so neither shows a history entry
               // in place of the missing name.
               m_outputFileName_ComboBox.setSelectedItem("");
               m_outputFileName_ComboBox.getEditor().setItem("");
            }
         } 
         // END COMBO BOX FOR OUTPUT FILE NAME			
         m_writeToMultipleFiles.setSelected(settings.getBoolean(SequenceWriterNodeModel.CFG_WRITE_TO_MULTIPLE_FILES));
         // These getters take no default. A missing key throws InvalidSettingsException, which the
         // catch below turns into NotConfigurableException, so the dialog will not open on
         // incomplete settings.
         m_overwriteOK.setSelected(settings.getBoolean(SequenceWriterNodeModel.CFG_OVERWRITE_OK));
         m_writeAll.setSelected(settings.getBoolean(SequenceWriterNodeModel.CFG_WRITE_ALL));
         m_toEnd.setSelected(settings.getBoolean(SequenceWriterNodeModel.CFG_TO_END));
         m_start.setText(settings.getString(SequenceWriterNodeModel.CFG_START));
         m_total.setText(settings.getString(SequenceWriterNodeModel.CFG_TOTAL));

         // setSelected does not fire ActionListeners, so the enable rules from the Write all and
         // End listeners are applied again here by hand.
         m_start.setEnabled(!m_writeAll.isSelected());
         m_toEnd.setEnabled(!m_writeAll.isSelected());

         boolean enable = !m_toEnd.isSelected() && !m_writeAll.isSelected();
         m_total.setEnabled(enable);			
      } catch (InvalidSettingsException ex) {
         // Only the message is carried over into the NotConfigurableException.
         throw new NotConfigurableException(ex.getMessage());
      }

      /*
       * Set the visibility of the tab based on the visibility of its components.
       * 
       */
      Component comp_panel[] = panel.getComponents();
      // The tab is shown if any direct child of the content panel is visible.
      boolean shouldShowTab = false;
      for(int i=0;i<comp_panel.length;i++) {
         if(comp_panel[i].isVisible()) {
            shouldShowTab = true;
            break;
         }		
      }
      // The empty "else;" belongs to the inner if, so nothing happens when the tab already exists.
      // The outer else removes the tab when no child is visible.
      if(shouldShowTab)
         if(super.getTab("SequenceWriter")==null)
            super.addTab("SequenceWriter", topPanel);
         else;
      else
         super.removeTab("SequenceWriter");				

   }


   /**
    * {@inheritDoc}
    */
   @Override
   protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

      // Copying the loaded settings first keeps every key this dialog does not write itself. The
      // keys it does write are added after the copy.
      if (_settings != null) {
         _settings.copyTo(settings);
      }

      //remove possible trailing spaces
      if (m_outputFileName_ComboBox.isEditable()) {
         // The editor text is trimmed in place, so the reads below and the visible field both use
         // the trimmed path. For example, " /tmp/a.fasta " becomes "/tmp/a.fasta".
         if (m_outputFileName_ComboBox.getEditor().getItem().toString().trim().length() > 0) {
            String outputFileName_tmpURL_String = m_outputFileName_ComboBox.getEditor().getItem().toString();
            if (outputFileName_tmpURL_String != null) {
               m_outputFileName_ComboBox.getEditor().setItem(outputFileName_tmpURL_String.trim());
            }
         }
      } else {
         if (m_outputFileName_ComboBox.getSelectedItem().toString().trim().length() > 0) { 
            String outputFileName_tmpURL_String = m_outputFileName_ComboBox.getSelectedItem().toString();
            if (outputFileName_tmpURL_String != null) {
               m_outputFileName_ComboBox.setSelectedItem(outputFileName_tmpURL_String);
            }
         }
      }

      // COLUMN NAME:

      // col_name
      try {
         Object columnName_setObject = null;

         if (m_columnName_ComboBox.isEditable()) {
            columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
         } else {
            columnName_setObject = m_columnName_ComboBox.getSelectedItem();
         }						

         // A DataColumnSpec item is stored by its name, and any other object by its toString. With
         // nothing selected, toString on null throws, the catch skips the key, and only a value
         // copied from the loaded settings remains.
         if (columnName_setObject instanceof DataColumnSpec) {
            settings.addString("column_name", ((DataColumnSpec)columnName_setObject).getName());   					    		
         } else {
            settings.addString("column_name", columnName_setObject.toString());   					    		
         }
      } catch (Exception e) {
         // no column selected: leave the column name unset
      }
      // END COLUMN NAME:


      // OUTPUT FILE NAME:

      URL outputFileName_dataURL;

      String outputFileName_dataURL_String = "";	
      String outputFileName_tmpURL_String = "";

      outputFileName_dataURL = null;
      try {
         if (m_outputFileName_ComboBox.isEditable()) {
            if (m_outputFileName_ComboBox.getEditor().getItem().toString().trim().length() > 0) {
               outputFileName_tmpURL_String = m_outputFileName_ComboBox.getEditor().getItem().toString();
            }
         } else {
            if (m_outputFileName_ComboBox.getSelectedItem().toString().trim().length() > 0) {
               outputFileName_tmpURL_String = m_outputFileName_ComboBox.getSelectedItem().toString();
            }
         }					
         if (outputFileName_tmpURL_String != null && outputFileName_tmpURL_String.trim().length() > 0) {
            outputFileName_dataURL = new URL(outputFileName_tmpURL_String);
            outputFileName_dataURL_String = outputFileName_dataURL.getFile();
         }

      } catch (Exception e) {
         // maybe path was given instead of URL?
         outputFileName_tmpURL_String = "";
         outputFileName_dataURL_String = "";					

         // Fallback for plain paths. The text is rebuilt from the combo, because the failed try
         // may have stopped before it was read.
         File tmp = null;
         if (m_outputFileName_ComboBox.isEditable()) {
            if (m_outputFileName_ComboBox.getEditor().getItem().toString().trim().length() > 0) {
               outputFileName_tmpURL_String = m_outputFileName_ComboBox.getEditor().getItem().toString();						
            }
         } else {
            if (m_outputFileName_ComboBox.getSelectedItem().toString().trim().length() > 0) {
               outputFileName_tmpURL_String = m_outputFileName_ComboBox.getSelectedItem().toString();						
            }
         }

         try {
            if (outputFileName_tmpURL_String != null && outputFileName_tmpURL_String.trim().length() > 0) {
               tmp = new File(outputFileName_tmpURL_String);
               // Off Windows the stored string is the absolute path taken from the file URL, so a
               // relative "out.fasta" with working directory "/home/x" becomes
               // "/home/x/out.fasta". On Windows the path is kept exactly as typed.
               outputFileName_dataURL = tmp.getAbsoluteFile().toURL();
               if (MAEFileUtils.isWindows) {
                  outputFileName_dataURL_String = tmp.toString();
               } else {
                  outputFileName_dataURL_String = outputFileName_dataURL.getFile();
               }
            }
         } catch (MalformedURLException e1) {
            // still no dice ... giving up
         }
      }

      // An empty string is stored when nothing usable was entered; the check below then reports
      // that the output file is not set.
      settings.addString(SequenceWriterNodeModel.CFG_OUTPUT_FILE_NAME, outputFileName_dataURL_String);				

      // END OUTPUT FILE NAME

      settings.addBoolean(SequenceWriterNodeModel.CFG_WRITE_TO_MULTIPLE_FILES,
         m_writeToMultipleFiles.isSelected());
      settings.addBoolean(SequenceWriterNodeModel.CFG_OVERWRITE_OK,
         m_overwriteOK.isSelected());
      settings.addBoolean(SequenceWriterNodeModel.CFG_WRITE_ALL, m_writeAll.isSelected());
      settings.addBoolean(SequenceWriterNodeModel.CFG_TO_END, m_toEnd.isSelected());
      // Start and Total are stored as raw text; this dialog does not parse them as numbers.
      settings.addString(SequenceWriterNodeModel.CFG_START, m_start.getText());
      settings.addString(SequenceWriterNodeModel.CFG_TOTAL, m_total.getText());

      // reject unsupported file types and a missing output file

      String outputFileName_dataURL_StringLC = outputFileName_dataURL_String.toLowerCase();
      String outputFileName_dataURL_StringEXT = "";
      if(outputFileName_dataURL_StringLC.lastIndexOf(".") >= 0)
         outputFileName_dataURL_StringEXT =
         outputFileName_dataURL_StringLC.substring(
            outputFileName_dataURL_StringLC.lastIndexOf("."));

      // The exception is thrown after all keys have been added, but it still makes the whole save
      // fail.
      if (!( 
            outputFileName_dataURL_StringLC.endsWith(".maegz") ||
            outputFileName_dataURL_StringLC.endsWith("mae.gz") ||
            outputFileName_dataURL_StringEXT.equals(".mae") ||
            outputFileName_dataURL_StringEXT.equals(".fasta")
            ) ) {

         // A non-blank path with the wrong extension and a missing path get separate messages. The
         // first message quotes the extension and the path.
         if (outputFileName_dataURL_String != null && 
               outputFileName_dataURL_String.trim().length() != 0) {
            throw new InvalidSettingsException(
                  "I/O Error extension is not .mae, .mae.gz, .maegz, or .fasta: " 
                     + "extension='" + outputFileName_dataURL_StringEXT + "' for file: '" + 
                  outputFileName_dataURL_String + "'.");				           	        	
         } else {
            throw new InvalidSettingsException(
                  "I/O Error Output File is not set");	
         }
      }	
   }


   /**
    * Get file history consisting of a list of URL(String).
    * 
    * @return file history as String array
    */
   static String[] getFileHistory_outputFileName() {
      // Returns the stored history entries as paths, in the history's order, for the output-file
      // combo.
      StringHistory h = StringHistory.getInstance(
            "seqwriter_outputFileName_file");
      Vector<String> validLoc = new Vector<String>();
      for (int l = 0; l < h.getHistory().length; l++) {
         String loc = h.getHistory()[l];
         URL url = null;
         try {
            // A file URL is reduced to its file part, so "file:/tmp/a.fasta" becomes
            // "/tmp/a.fasta". An entry with any other protocol is kept exactly as stored.
            url = new URL(loc); 
            if (url.getProtocol().equalsIgnoreCase(
                  "FILE")) {
               new File(url.getPath());
               validLoc.add(url.getFile());
            } else {
               validLoc.add(loc);
            }
         } catch (MalformedURLException mue) {
            try {
               // A plain path such as "/tmp/a.fasta" fails the first parse and is retried with a
               // "file:" prefix. An entry that fails both parses is left out of the result.
               url = new URL("file:" + loc); 
               if (url.getProtocol().equalsIgnoreCase("FILE")) {
                  new File(url.getPath()); 
                  validLoc.add(url.getFile());
               } else {
                  validLoc.add(loc);
               }  
            } catch (MalformedURLException e) {
               // ignore this one
            }
         }
      }
      return validLoc.toArray(new String[0]);
   }

}
