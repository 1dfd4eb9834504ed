/*
 * Builds the settings dialog for a Bayes model builder node: the user picks numeric x columns, one
 * fingerprint column, a y column, and whether y is numeric or categorical, and sets bin, smoothing
 * and fingerprint cutoff options. loadSettingsFrom keeps the incoming settings and input specs,
 * restores the plain option fields, and rebuilds the x list, fingerprint list and y combo from the
 * column types. The Bins and Advanced buttons open modal dialogs that edit only those plain
 * fields. saveSettingsTo writes the fields back together with the current list selections, after
 * checking the model name and the x/y choices. The y-type radio buttons refill the y combo from
 * the stored specs, so they rely on loadSettingsFrom having run first.
 */
package com.draralin.knime.node.bayesmodelbuilder;

import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the "BayesModel" <tt>Node</tt>. A Node to combine
 * and format data to construct a Data Classification model using a BayesModel.
 *
 */
public class BayesModelBuilderNodeDialog extends SchrodNodeDialogPane {
  public JButton m_resetButton = new JButton("Reset to defaults");

  /**
   * Written to CFG_INCLUDE_INPUT on save; the dialog only passes the flag through.
   */
  private JCheckBox m_includeInput;
  private JTextField m_modelName;
  // the list of x input columns
  private DefaultListModel m_xCols_listModel;
  /**
   * Lists every column of the first input spec that is int- or double-compatible; its selection
   * model makes each click toggle a row.
   */
  private JList m_xCols_list;
  // the combo box to choose the y variable
  private JComboBox m_yColumn;
  // list of fingerprint x variables
  private DefaultListModel m_xFP_listModel;
  /**
   * Lists fingerprint-compatible columns of the third input spec; its selection model allows at
   * most one selected row.
   */
  private JList m_xFP_list;
  /**
   * Both y radio buttons share one ButtonGroup; the numeric choice picks the int/double filter for
   * the y combo and enables the Bins button, and the categorical choice picks the int/string
   * filter.
   */
  private JRadioButton m_yNumeric;
  private JRadioButton m_yCategoric;
  private JButton m_bins;

  /**
   * Only copied from the y combo when the Bins dialog opens, so that dialog can show it read-only;
   * it is never saved.
   */
  private String m_yVariable;
  /**
   * Bin settings are loaded from the node settings, changed only by the Bins dialog's Ok button,
   * and written back unchanged by saveSettingsTo.
   */
  private int m_numBins;
  private boolean m_equalWidths;
  private boolean m_equalPop;

  private JButton m_advance;

  /**
   * Advanced options follow the same cycle as the bin fields: loaded, edited only by the Advanced
   * dialog's Ok button, then saved.
   */
  private double m_smoothingCoeff;
  private boolean m_useSmooth;
  private boolean m_keepBits;
  private boolean m_applyDistance;
  private int m_bitsInTop;
  private boolean m_positiveCutoff;
  private boolean m_negativeCutoff;
  private double m_positiveVal;
  private double m_negativeVal;

  /**
   * True when the loaded settings named at least one fingerprint column; it enables the
   * fingerprint part of the Advanced dialog and decides whether that dialog's Ok copies those
   * values.
   */
  private boolean m_useFP;

  String newline = System.getProperty("line.separator");

  /**
   * New pane for configuring BayesModel node. This method creates all the UI
   * elements of the configuration window
   */
  protected BayesModelBuilderNodeDialog(String title) {
    super("BayesModelBuilder");
    // Assigns the logger field, which this class does not declare.
    logger = NodeLogger.getLogger(BayesModelBuilderNodeDialog.class);
    // **** Create Components of the UI *****
    // column holding the structure titles
    addInputColumn(BayesModelBuilderNodeModel.m_allowedInputTypes,
                   "Column containing structure titles:");
    // ************ Include the structure column in the output?
    JPanel includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_includeInput = new JCheckBox();
    includeInput_panel.add(m_includeInput);
    includeInput_panel.add(new JLabel("Include input columns in output data"));
    panel.add(includeInput_panel);
    // ************ Specify output model name
    JPanel modelname_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    modelname_panel.add(new JLabel("Output Bayes model name:"));
    m_modelName = new JTextField(15);
    modelname_panel.add(m_modelName);
    panel.add(modelname_panel);
    // *********** Choose variables
    JPanel variable_panel = new JPanel();
    variable_panel.setLayout(new BoxLayout(variable_panel, BoxLayout.Y_AXIS));
    variable_panel.setBorder(BorderFactory.createEtchedBorder());
    // ************ x variable list
    JPanel panel1 = new JPanel();
    panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
    panel1.add(new JLabel("X variables:"));
    panel1.add(new JLabel("Numerical"));
    m_xCols_listModel = new DefaultListModel<>();
    m_xCols_list = new JList<>(m_xCols_listModel);
    // Multiple-interval mode lets shift-click ranges through; the selection model set next decides
    // how single clicks behave.
    m_xCols_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Replaces the selection model so that single-row clicks and ctrl-clicks toggle rows instead
    // of replacing or extending the selection.
    m_xCols_list.setSelectionModel(new DefaultListSelectionModel() {
      @Override
      public void setSelectionInterval(int index0, int index1) {
        // A plain click on a row that is already selected arrives as a one-row interval, so it
        // clears that row; any other interval, such as a shift-click range, selects normally.
        if ((index0 == index1) && isSelectedIndex(index0)) {
          removeSelectionInterval(index0, index0);
        } else {
          super.setSelectionInterval(index0, index1);
        }
      }

      @Override
      public void addSelectionInterval(int index0, int index1) {
        // Only one-row additions are handled, each flipping that row; additions spanning several
        // rows are ignored. JList.setSelectedIndices clears the selection and then adds each index
        // one at a time, so restoring a saved selection goes through this path and selects each
        // row.
        if (index0 == index1) {
          if (isSelectedIndex(index0)) {
            removeSelectionInterval(index0, index0);
          } else {
            super.addSelectionInterval(index0, index1);
          }
        }
      }
    });
    m_xCols_list.setLayoutOrientation(JList.VERTICAL);
    m_xCols_list.setVisibleRowCount(10);
    JScrollPane xCols_listScroller = new JScrollPane(m_xCols_list);
    panel1.add(xCols_listScroller);
    // ******************* m_xFP_list **********************************
    JPanel panel2 = new JPanel();
    panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));
    panel2.add(new JLabel(" "));
    panel2.add(new JLabel("Canvas Fingerprint"));
    m_xFP_listModel = new DefaultListModel<>();
    m_xFP_list = new JList<>(m_xFP_listModel);
    // Same toggle behaviour as the x list, but every selection first switches to single-selection
    // mode, so choosing a fingerprint drops any other.
    m_xFP_list.setSelectionModel(new DefaultListSelectionModel() {
      @Override
      public void setSelectionInterval(int index0, int index1) {
        if ((index0 == index1) && isSelectedIndex(index0)) {
          removeSelectionInterval(index0, index0);
        } else {
          // In single-selection mode, DefaultListSelectionModel selects only index1, so a drag or
          // shift-click range still leaves one row selected.
          super.setSelectionMode(SINGLE_SELECTION);
          super.setSelectionInterval(index0, index1);
        }
      }

      @Override
      public void addSelectionInterval(int index0, int index1) {
        if (index0 == index1) {
          if (isSelectedIndex(index0)) {
            removeSelectionInterval(index0, index0);
          } else {
            super.setSelectionMode(SINGLE_SELECTION);
            // Under single selection an add replaces the current row. When setSelectedIndices
            // restores several saved fingerprints, only the last matching one stays selected.
            super.addSelectionInterval(index0, index1);
          }
        }
      }
    });
    m_xFP_list.setLayoutOrientation(JList.VERTICAL);
    m_xFP_list.setVisibleRowCount(10);
    JScrollPane xFP_listScroller = new JScrollPane(m_xFP_list);
    panel2.add(xFP_listScroller);
    JPanel all_panel = new JPanel();
    // GroupLayout puts the numeric and fingerprint lists side by side in one row.
    GroupLayout layout = new GroupLayout(all_panel);
    all_panel.setLayout(layout);
    layout.setHorizontalGroup(
                              layout.createSequentialGroup()
                                  .addComponent(panel1)
                                  .addComponent(panel2));

    layout.setVerticalGroup(
                            layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                              .addComponent(panel1)
                                              .addComponent(panel2)));
    variable_panel.add(all_panel);
    JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.LEADING));
    panel3.add(new JLabel("Y variable"));
    variable_panel.add(panel3);

    // ************** y variable combo box
    m_yColumn = new JComboBox<>();
    JPanel panel4 = new JPanel(new FlowLayout(FlowLayout.LEADING));
    panel4.add(m_yColumn);
    variable_panel.add(panel4);

    panel.add(variable_panel);
    // *********** Y Variable settings
    JPanel settings_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    settings_panel.setBorder(BorderFactory.createEtchedBorder());
    m_yNumeric = new JRadioButton("Y is numeric ");
    m_yCategoric = new JRadioButton("Y is categorical ");
    ButtonGroup bg = new ButtonGroup();
    bg.add(m_yNumeric);
    bg.add(m_yCategoric);
    settings_panel.add(m_yNumeric);
    m_bins = new JButton("Bins...");
    settings_panel.add(m_bins);
    settings_panel.add(m_yCategoric);
    // ************ Advanced options dialog
    m_advance = new JButton("Advanced_Options...");
    settings_panel.add(m_advance);
    panel.add(settings_panel);

    /*
     * ************************************************
     * ****************************************** Button actions
     */
    // ********************** Bins Options **************************
    m_bins.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Dialog for bin options
        Frame f = null;
        // Walks up the containers from the dialog panel to the first Frame so the modal dialog has
        // an owner; if none is found, f stays null and the JDialog is created without an owner.
        for (Container co = getPanel().getParent(); co != null && f == null; co = co.getParent()) {
          if (co instanceof Frame) {
            f = (Frame) co;
            break;
          }
        }
        // Modal: setVisible(true) below blocks until the Ok or Cancel handler hides the dialog.
        JDialog dialog = new JDialog(f, "Bayes Classification - Bins", true);
        dialog.setAlwaysOnTop(true);
        JPanel aspanel = new JPanel();
        aspanel.setLayout(new BoxLayout(aspanel, BoxLayout.Y_AXIS));
        JPanel y_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        y_panel.add(new JLabel("Y variable:"));
        JTextField y_var = new JTextField(20);
        // Reads the y combo at the moment the button is pressed; the value may be null if the
        // combo is empty.
        m_yVariable = (String) m_yColumn.getSelectedItem();
        y_var.setText(m_yVariable);
        y_var.setEditable(false);
        y_panel.add(y_var);
        aspanel.add(y_panel);
        JPanel bins_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        bins_panel.add(new JLabel("Number of bins:"));
        // The spinner allows at least 2 bins, in steps of 1; the next call shows the stored bin
        // count instead of the default.
        SpinnerModel model = new SpinnerNumberModel(2, 2, 99999999, 1);
        final JSpinner bin_spinner = new JSpinner(model);
        bins_panel.add(bin_spinner);
        bin_spinner.setValue(m_numBins);
        final JRadioButton widths = new JRadioButton("Equal widths");
        JRadioButton pops = new JRadioButton("Equal populations");
        final ButtonGroup bg2 = new ButtonGroup();
        bg2.add(widths);
        bg2.add(pops);
        bins_panel.add(widths);
        aspanel.add(bins_panel);
        JPanel bins_panel2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        bins_panel2.add(new JLabel("                                                           "));
        bins_panel2.add(pops);
        aspanel.add(bins_panel2);
        // Equal widths and equal populations share a ButtonGroup, so at most one can be on; if
        // both stored flags are false, neither is selected.
        widths.setSelected(m_equalWidths);
        pops.setSelected(m_equalPop);
        // Ok/Cancel buttons
        JPanel ok_panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        JButton okButton = new JButton("Ok");
        ok_panel.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        okButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Only Ok copies the spinner and radio values into the fields; Cancel hides the dialog
            // and leaves the fields unchanged.
            m_numBins = (Integer) bin_spinner.getValue();
            m_equalWidths = widths.isSelected();
            m_equalPop = pops.isSelected();
            dialog.setVisible(false);
          }
        });
        cancelButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            dialog.setVisible(false);
          }
        });
        ok_panel.add(cancelButton);
        aspanel.add(ok_panel);
        dialog.setContentPane(aspanel);
        // Pads the packed preferred size by 40 pixels in each direction.
        Dimension d = dialog.getPreferredSize();
        dialog.setSize(d.width + 40, d.height + 40);
        dialog.setVisible(true);
        // Runs after the modal dialog has been hidden; the dialog is rebuilt on every button
        // press, so it is released each time.
        dialog.dispose();
      }// End of m_bins action
    });

    // ********************** Advanced Options *************************
    m_advance.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Dialog for advanced options
        Frame f = null;
        for (Container co = getPanel().getParent(); co != null && f == null; co = co.getParent()) {
          if (co instanceof Frame) {
            f = (Frame) co;
            break;
          }
        }
        JDialog dialog = new JDialog(f, "Bayes Classification - Advanced Options", true);
        dialog.setAlwaysOnTop(true);
        JPanel aspanel = new JPanel();
        aspanel.setLayout(new BoxLayout(aspanel, BoxLayout.Y_AXIS));
        JPanel smoothing_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        final JCheckBox use_smooth = new JCheckBox();
        smoothing_panel.add(use_smooth);
        final JLabel smooth_label = new JLabel("Smoothing Coefficient:");
        smoothing_panel.add(smooth_label);
        final JTextField smooth_var = new JTextField(20);
        smooth_var.setText(Double.toString(m_smoothingCoeff));
        smooth_var.setEditable(true);
        smoothing_panel.add(smooth_var);
        aspanel.add(smoothing_panel);
        // Greys out the coefficient label and field while smoothing is unticked.
        use_smooth.addItemListener(new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent ie) {
            // A state change of 1 is ItemEvent.SELECTED.
            if (ie.getStateChange() == 1) {
              smooth_label.setEnabled(true);
              smooth_var.setEnabled(true);
            } else {
              smooth_label.setEnabled(false);
              smooth_var.setEnabled(false);
            }
          }
        });
        // Enable/disable on entry
        use_smooth.setSelected(m_useSmooth);
        // Set explicitly because setSelected fires no item event when the state does not change;
        // for example, with m_useSmooth false the box stays unticked and the listener would never
        // disable the field.
        smooth_label.setEnabled(m_useSmooth);
        smooth_var.setEnabled(m_useSmooth);
        // Fingerprint Options
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel title = new JLabel("Kullback-Leibler acceptance criteria"
                                  + " (fingerprints data only)");
        // The heading is only greyed out, while the controls below are disabled, whenever the
        // loaded settings had no fingerprint columns.
        if (!m_useFP) {
          title.setForeground(Color.gray);
        }
        p.add(title);
        aspanel.add(p);
        final JRadioButton keepbits = new JRadioButton("Keep bits in top ");
        final JRadioButton applyDist = new JRadioButton("Apply distance cutoffs ");
        ButtonGroup bg3 = new ButtonGroup();
        bg3.add(keepbits);
        bg3.add(applyDist);
        // fp bits
        JPanel bits_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        bits_panel.add(keepbits);
        keepbits.setSelected(m_keepBits);
        // Percentage of bits to keep, limited to 1 to 100 in steps of 1.
        SpinnerModel model = new SpinnerNumberModel(1, 1, 100, 1);
        JSpinner bits_spinner = new JSpinner(model);
        bits_panel.add(bits_spinner);
        bits_spinner.setValue(m_bitsInTop);
        final JLabel lab1 = new JLabel("%");
        bits_panel.add(lab1);
        // distance cutoffs
        JPanel dist_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        dist_panel.add(applyDist);
        applyDist.setSelected(m_applyDistance);
        final JCheckBox posCutoff = new JCheckBox();
        final JCheckBox negCutoff = new JCheckBox();
        final JLabel pos_lab = new JLabel("Positive cutoff: +");
        final JLabel neg_lab = new JLabel("Negative cutoff: -");
        final JTextField posVal = new JTextField(10);
        final JTextField negVal = new JTextField(10);
        dist_panel.add(posCutoff);
        posCutoff.setSelected(m_positiveCutoff);
        dist_panel.add(pos_lab);
        dist_panel.add(posVal);
        posVal.setText(Double.toString(m_positiveVal));
        aspanel.add(dist_panel);
        JPanel dist_panel2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        dist_panel2.add(new JLabel("                                          "));
        dist_panel2.add(negCutoff);
        negCutoff.setSelected(m_negativeCutoff);
        dist_panel2.add(neg_lab);
        dist_panel2.add(negVal);
        negVal.setText(Double.toString(m_negativeVal));
        aspanel.add(dist_panel2);
        // Enable/disable on entry
        keepbits.setEnabled(m_useFP);
        // Every fingerprint control follows m_useFP, which is fixed when the settings load;
        // selecting a fingerprint in the list while the main dialog is open does not enable them.
        bits_spinner.setEnabled(m_useFP);
        lab1.setEnabled(m_useFP);
        applyDist.setEnabled(m_useFP);
        posCutoff.setEnabled(m_useFP);
        negCutoff.setEnabled(m_useFP);
        pos_lab.setEnabled(m_useFP);
        neg_lab.setEnabled(m_useFP);
        posVal.setEnabled(m_useFP);
        negVal.setEnabled(m_useFP);
        // Ok/Cancel buttons
        JPanel ok_panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        JButton okButton = new JButton("Ok");
        ok_panel.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        okButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            try {
              // If the coefficient text does not parse, the exception skips the next line too, so
              // both the coefficient and the smoothing flag keep their old values; for example,
              // the text "abc" leaves smoothing exactly as before.
              m_smoothingCoeff = Double.parseDouble(smooth_var.getText());
              m_useSmooth = use_smooth.isSelected();
            } catch (NumberFormatException nfe) {
              // keep the previous values
            }
            // Fingerprint options are copied only when they were enabled; otherwise the loaded
            // values pass through to save untouched.
            if (m_useFP) {
              m_keepBits = keepbits.isSelected();
              m_bitsInTop = (Integer) bits_spinner.getValue();
              m_applyDistance = applyDist.isSelected();
              m_positiveCutoff = posCutoff.isSelected();
              m_negativeCutoff = negCutoff.isSelected();
              try {
                // Parsed in order: if the positive text fails, neither value changes; if only the
                // negative text fails, the positive value is already stored and the negative keeps
                // its old value.
                m_positiveVal = Double.parseDouble(posVal.getText());
                m_negativeVal = Double.parseDouble(negVal.getText());
              } catch (NumberFormatException nfe) {
                // keep the previous values
              }
            }
            dialog.setVisible(false);
          }
        });// end okButton action
        cancelButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            dialog.setVisible(false);
          }
        });
        ok_panel.add(cancelButton);
        aspanel.add(ok_panel);
        dialog.setContentPane(aspanel);
        Dimension d = dialog.getPreferredSize();
        dialog.setSize(d.width + 40, d.height + 40);
        dialog.setVisible(true);
        dialog.dispose();
      }// end of the m_advance action
    });

    // Include int and string columns if y is categorical
    m_yCategoric.addActionListener(new ActionListener() {
      @Override
      @SuppressWarnings("unchecked")
      public void actionPerformed(ActionEvent e) {
        // Categorical y has no bins. The combo is then refilled with int- or string-compatible
        // columns.
        m_bins.setEnabled(false);
        m_yColumn.removeAllItems();
        // Uses the specs stored by loadSettingsFrom and only the first input port.
        DataTableSpec spec_columnName = (_specs.length > 0) ? _specs[0] : null;
        final Class[] m_filterClasses_columnName = new Class[] { IntValue.class,
                                                                 StringValue.class };
        // Each column is tested against the filter classes in turn.
        for (int c = 0; ((spec_columnName != null)) && (c < spec_columnName.getNumColumns()); c++) {
          DataColumnSpec current = spec_columnName.getColumnSpec(c);
          DataType type = current.getType();
          for (final Class<? extends DataValue> cl : m_filterClasses_columnName) {
            boolean isCompatibleCol = false;
            if (type.isCompatible(cl)) {
              isCompatibleCol = true;
            }
            if (isCompatibleCol) {
              final String name = current.getName();
              m_yColumn.addItem(name);
              // Stops at the first matching class, so a column that is compatible with both
              // classes is added only once.
              break;
            }
          }
        }
        // The previous y choice is not kept; the first candidate is selected, or nothing if no
        // column matches.
        if (m_yColumn.getItemCount() != 0) {
          m_yColumn.setSelectedIndex(0);
        }
      }
    });

    // Y is numeric
    m_yNumeric.addActionListener(new ActionListener() {
      @Override
      @SuppressWarnings("unchecked")
      public void actionPerformed(ActionEvent e) {
        // Numeric y re-enables Bins and offers int- or double-compatible columns instead.
        m_bins.setEnabled(true);
        m_yColumn.removeAllItems();
        DataTableSpec spec_columnName = (_specs.length > 0) ? _specs[0] : null;
        final Class[] m_filterClasses_columnName = new Class[] { IntValue.class,
                                                                 DoubleValue.class };
        for (int c = 0; ((spec_columnName != null)) && (c < spec_columnName.getNumColumns()); c++) {
          DataColumnSpec current = spec_columnName.getColumnSpec(c);
          DataType type = current.getType();
          for (final Class<? extends DataValue> cl : m_filterClasses_columnName) {
            boolean isCompatibleCol = false;
            if (type.isCompatible(cl)) {
              isCompatibleCol = true;
            }
            if (isCompatibleCol) {
              final String name = current.getName();
              m_yColumn.addItem(name);
              break;
            }
          }
        }
        if (m_yColumn.getItemCount() != 0) {
          m_yColumn.setSelectedIndex(0);
        }
      }
    });

    addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
  }// Dialog constructor

  private NodeSettingsRO _settings = null;
  private DataTableSpec[] _specs = null;

  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("unchecked")
  protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
      throws NotConfigurableException {
    // Kept for the y radio listeners and for saveSettingsTo, which copies these settings forward.
    _settings = settings;
    _specs = specs;
    try {

      // The superclass loads its own keys first; any missing key here or below throws
      // InvalidSettingsException, which is turned into NotConfigurableException at the end.
      super.loadSettingsFrom(settings, specs);

      m_includeInput.setSelected(settings.getBoolean(BayesModelBuilderNodeModel.CFG_INCLUDE_INPUT));

      m_modelName.setText(settings.getString(BayesModelBuilderNodeModel.CFG_MODEL_NAME));

      m_yNumeric.setSelected(settings.getBoolean(BayesModelBuilderNodeModel.CFG_Y_NUMERIC));

      // Captured now to pick the y-combo filter further down.
      boolean isNumeric = m_yNumeric.isSelected();

      // The two radio states come from separate keys; because the buttons share a ButtonGroup, the
      // later setSelected(true) wins if both keys are true, and neither is selected if both are
      // false.
      m_yCategoric.setSelected(settings.getBoolean(BayesModelBuilderNodeModel.CFG_Y_CATEGORICAL));

      m_numBins = settings.getInt(BayesModelBuilderNodeModel.CFG_NUM_BINS);

      m_equalWidths = settings.getBoolean(BayesModelBuilderNodeModel.CFG_EQUAL_BIN_WIDTH);

      m_equalPop = settings.getBoolean(BayesModelBuilderNodeModel.CFG_EQUAl_BIN_POP);

      m_smoothingCoeff = settings.getDouble(BayesModelBuilderNodeModel.CFG_SMOOTHING_COEFF);
      m_useSmooth = settings.getBoolean(BayesModelBuilderNodeModel.CFG_USE_SMOOTH);
      m_keepBits = settings.getBoolean(BayesModelBuilderNodeModel.CFG_KEEP_BITS);
      m_bitsInTop = settings.getInt(BayesModelBuilderNodeModel.CFG_FRACTION_BITS);

      m_applyDistance = settings.getBoolean(BayesModelBuilderNodeModel.CFG_APPLY_DISTANCE_CUTOFFS);
      m_positiveCutoff = settings.getBoolean(BayesModelBuilderNodeModel.CFG_POSITIVE_CUTOFF);
      m_positiveVal = settings.getDouble(BayesModelBuilderNodeModel.CFG_POSITIVE_VALUE);
      m_negativeCutoff = settings.getBoolean(BayesModelBuilderNodeModel.CFG_NEGATIVE_CUTOFF);
      m_negativeVal = settings.getDouble(BayesModelBuilderNodeModel.CFG_NEGATIVE_VALUE);

      // An absent or empty array leaves an empty selection list.
      String[] x_array = settings.getStringArray(BayesModelBuilderNodeModel.CFG_X_COLUMNS);
      Vector<String> selectedX = new Vector<>();
      if (x_array != null && x_array.length != 0) {
        selectedX = new Vector<>(Arrays.asList(x_array));
      }

      String[] fp_array = settings.getStringArray(BayesModelBuilderNodeModel.CFG_FP_COLUMNS);
      Vector<String> selectedFP = new Vector<>();
      if (fp_array != null && fp_array.length != 0) {
        selectedFP = new Vector<>(Arrays.asList(fp_array));
      }

      String selectedY = settings.getString(BayesModelBuilderNodeModel.CFG_Y_COLUMN);

      boolean hasY = false;
      // Sized for the worst case where every saved x name is still present; ind_pos counts the
      // actual matches.
      int[] ind = new int[selectedX.size()];
      int ind_pos = 0;
      // Get the X and Y choices from the settings every time the dialog opens
      // remove everything in the x list
      m_xCols_listModel.removeAllElements();
      // remove everything in the y combo list
      m_yColumn.removeAllItems();
      // X and y candidates come from the first input port only.
      DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;
      Class[] m_filterClasses_columnName = new Class[] { IntValue.class, DoubleValue.class };
      // Populate the x and y variable list subject to the defined datatype
      // filter
      for (int c = 0; (spec_columnName != null) && (c < spec_columnName.getNumColumns()); c++) {
        DataColumnSpec current = spec_columnName.getColumnSpec(c);
        DataType type = current.getType();
        for (final Class<? extends DataValue> cl : m_filterClasses_columnName) {
          boolean isCompatibleCol = false;
          if (type.isCompatible(cl)) {
            isCompatibleCol = true;
          }
          if (isCompatibleCol) {
            final String name = current.getName();
            m_xCols_listModel.addElement(name);
            if (selectedX.contains(name)) {
              // Records the row just added if it was saved as selected. Example: saved x = [a, c],
              // spec columns a (double), b (string), c (int) gives rows [a, c] and ind = [0, 1].
              ind[ind_pos] = m_xCols_listModel.getSize() - 1;
              ind_pos++;
            }
            break;// goto next column
          }
        }
      }
      // The y filter depends on the saved y type: int/double for numeric y, otherwise int/string.
      // It repeats the filter the radio listeners use.
      if (isNumeric) {
        final Class[] m_filterClasses_columnName2 = new Class[] {
            IntValue.class, DoubleValue.class};
        m_filterClasses_columnName = m_filterClasses_columnName2;
      } else {
        final Class[] m_filterClasses_columnName2 = new Class[] {
            IntValue.class, StringValue.class};
        m_filterClasses_columnName = m_filterClasses_columnName2;
      }
      for (int c = 0; ((spec_columnName != null)) && (c < spec_columnName.getNumColumns()); c++) {
        DataColumnSpec current = spec_columnName.getColumnSpec(c);
        DataType type = current.getType();
        for (final Class<? extends DataValue> cl : m_filterClasses_columnName) {
          boolean isCompatibleCol = false;
          if (type.isCompatible(cl)) {
            isCompatibleCol = true;
          }
          if (isCompatibleCol) {
            final String name = current.getName();
            m_yColumn.addItem(name);
            // Marks that the saved y column is still among the candidates; an empty saved name
            // never matches.
            if (!hasY && !selectedY.equals("") && selectedY.equals(name)) {
              hasY = true;
            }
            break;// goto next column
          }
        }
      }
      // Trims ind to the names that were found, so saved names missing from the spec are dropped
      // silently.
      m_xCols_list.setSelectedIndices(Arrays.copyOf(ind, ind_pos));
      // Restores the saved y if it still exists; otherwise it falls back to the first candidate.
      if (hasY) {
        m_yColumn.setSelectedItem(selectedY);
      } else if (m_yColumn.getItemCount() != 0) {
        m_yColumn.setSelectedIndex(0);
      }
      // Fingerprint x variable list
      m_xFP_listModel.removeAllElements();
      // are there any selected fingerprints?
      m_useFP = (selectedFP.size() > 0);
      // For use with the selected indices
      int[] ind_fp = new int[selectedFP.size()];
      // Counts saved fingerprint names found in the spec. m_useFP was set above from the saved
      // list, not from what is found here.
      int ind_pos_fp = 0;
      // Fingerprint columns come from the third input port (index 2), unlike x and y, which use
      // index 0.
      spec_columnName = (specs.length > 0) ? specs[2] : null;
      final Class[] m_filterClasses_columnName2 = new Class[] {
          FingerPrintValue.class};
      m_filterClasses_columnName = m_filterClasses_columnName2;
      // Populate fingerprint x variable list with all fingerprints.
      for (int c = 0; ((spec_columnName != null)) && (c < spec_columnName.getNumColumns()); c++) {
        DataColumnSpec current = spec_columnName.getColumnSpec(c);
        DataType type = current.getType();
        for (final Class<? extends DataValue> cl : m_filterClasses_columnName) {
          boolean isCompatibleCol = false;
          if (type.isCompatible(cl)) {
            isCompatibleCol = true;
          }
          if (isCompatibleCol) {
            final String name = current.getName();
            m_xFP_listModel.addElement(name);
            if (selectedFP.contains(name)) {
              ind_fp[ind_pos_fp] = m_xFP_listModel.getSize() - 1;
              ind_pos_fp++;
            }
            break;// goto next column
          }
        }
      }
      // Goes through the single-selection override, so several matches end with only the last one
      // selected.
      m_xFP_list.setSelectedIndices(Arrays.copyOf(ind_fp, ind_pos_fp));
      // Disable bins button?
      m_bins.setEnabled(m_yNumeric.isSelected());
    } // try-catch
    catch (InvalidSettingsException ex) {
      // Only the message is kept; the original exception is not passed on as a cause.
      throw new NotConfigurableException(ex.getMessage());
    }
  } // loadSettings

  // This method saves the values of all the UI elements put on the dialog
  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("deprecation")
  protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
    // Copies the settings received at load time first, so keys this method does not write are
    // carried forward; the writes below then set the dialog's own keys.
    if (_settings != null) {
      _settings.copyTo(settings);
    }
    // The superclass writes its own keys before this node's options.
    super.saveSettingsTo(settings);

    settings.addBoolean(BayesModelBuilderNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
    String name = m_modelName.getText();
    // A name made only of whitespace is rejected, but a name that passes is stored untrimmed.
    if (name.trim().equals("")) {
      throw new InvalidSettingsException("Please enter " + "a valid name for the output Bayes model.");
    }
    settings.addString(BayesModelBuilderNodeModel.CFG_MODEL_NAME, name);
    // Returns the selected values in list order; the deprecated call is why the deprecation
    // warning is suppressed.
    Object[] xcolsObj = m_xCols_list.getSelectedValues();
    String[] xcols = new String[xcolsObj.length];
    String ycol = null;
    try {
      // An empty combo returns null, and toString then throws; the catch turns that into a null y
      // column.
      ycol = m_yColumn.getSelectedItem().toString();
    } catch (Exception e) {
      ycol = null;// no selection, ignore it
    }
    for (int i = 0; i < xcolsObj.length; i++) {
      // Fails as soon as any selected x equals the y column; for example, x = [logP, MW] with y =
      // MW is rejected.
      if (xcolsObj[i].toString().equals(ycol)) {
        throw new InvalidSettingsException("The x and y " + "variable lists must"
                                           + " be distinct.");
      }
      xcols[i] = xcolsObj[i].toString();
    }

    Object[] fpcolsObj = m_xFP_list.getSelectedValues();
    String[] fpcols = new String[fpcolsObj.length];

    // Needs at least one numeric or fingerprint x, but only when a y column exists; with an empty
    // y combo and no x, saving continues and stores a null y.
    if ((ycol != null) && (xcolsObj.length == 0) && fpcolsObj.length == 0) {
      throw new InvalidSettingsException("Please choose at least one x"
                                         + " variable - either numerical of" + " fingerprint.\n"
                                         + "This option is required to build a model.");
    }

    for (int i = 0; i < fpcolsObj.length; i++) {
      fpcols[i] = fpcolsObj[i].toString();
    }
    // The arrays may be empty; an empty fingerprint array makes m_useFP false on the next load.
    settings.addStringArray(BayesModelBuilderNodeModel.CFG_X_COLUMNS, xcols);
    settings.addString(BayesModelBuilderNodeModel.CFG_Y_COLUMN, ycol);
    settings.addStringArray(BayesModelBuilderNodeModel.CFG_FP_COLUMNS, fpcols);
    settings.addBoolean(BayesModelBuilderNodeModel.CFG_Y_NUMERIC, m_yNumeric.isSelected());
    settings.addBoolean(BayesModelBuilderNodeModel.CFG_Y_CATEGORICAL, m_yCategoric.isSelected());
    // Bin and advanced values are saved as they stand in the fields, whether or not y is numeric
    // or fingerprints are used.
    settings.addInt(BayesModelBuilderNodeModel.CFG_NUM_BINS, m_numBins);
    settings.addBoolean(BayesModelBuilderNodeModel.CFG_EQUAL_BIN_WIDTH, m_equalWidths);
    settings.addBoolean(BayesModelBuilderNodeModel.CFG_EQUAl_BIN_POP, m_equalPop);

    // Advanced options
    settings.addDouble(BayesModelBuilderNodeModel.CFG_SMOOTHING_COEFF, m_smoothingCoeff);
    settings.addBoolean(BayesModelBuilderNodeModel.CFG_USE_SMOOTH, m_useSmooth);
    settings.addBoolean(BayesModelBuilderNodeModel.CFG_KEEP_BITS, m_keepBits);
    settings.addInt(BayesModelBuilderNodeModel.CFG_FRACTION_BITS, m_bitsInTop);

    // Fingerprint options
    settings.addBoolean(BayesModelBuilderNodeModel.CFG_APPLY_DISTANCE_CUTOFFS, m_applyDistance);
    settings.addBoolean(BayesModelBuilderNodeModel.CFG_POSITIVE_CUTOFF, m_positiveCutoff);
    settings.addDouble(BayesModelBuilderNodeModel.CFG_POSITIVE_VALUE, m_positiveVal);
    settings.addBoolean(BayesModelBuilderNodeModel.CFG_NEGATIVE_CUTOFF, m_negativeCutoff);
    settings.addDouble(BayesModelBuilderNodeModel.CFG_NEGATIVE_VALUE, m_negativeVal);
  } // saveSettings
} // NodeDialog
