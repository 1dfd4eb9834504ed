/*
 * Builds the settings dialog for a node that computes charges. It takes one input column plus
 * method options and writes them as node settings. The constructor lays out Swing controls on the
 * inherited panel and adds a CPU-count field to a job-control tab. loadSettingsFrom fills the
 * controls from stored settings and from the first input table spec, listing only columns
 * compatible with MaestroValue. It also keeps that settings object. saveSettingsTo copies the kept
 * settings into the output before overwriting each key the dialog owns, so keys it does not write
 * survive a load/save round trip. Key names come from the JaguarChargesNodeModel constants, except
 * the literal "num_procs", which both methods share.
 */
package com.draralin.knime.node.jagcharges;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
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
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * <code>NodeDialog</code> for the "JaguarCharges" Node.
 */
public class JaguarChargesNodeDialog extends SchrodNodeDialogPane {

  /**
   * Maximum width in pixels of every option combo box; each box's maximum height comes from its
   * label's preferred height.
   */
  private static final int PANEL_WIDTH = 500;

  /**
   * Saved under CFG_HAS_ERRORS and restored from it on load, like the other checkboxes.
   */
  private JCheckBox m_hasErrors;

  private JLabel hasErrors_label;

  JPanel hasErrors_panel;

  private JPanel m_columnName_panel;

  private JLabel m_columnName_label;

  /**
   * Holds DataColumnSpec objects rather than strings; saveSettingsTo stores only the selected
   * spec's column name.
   */
  private JComboBox m_columnName_ComboBox;

  private JCheckBox m_includeLog;

  private JLabel includeLog_label;

  JPanel includeLog_panel;

  private JCheckBox m_includeJagOut;

  private JLabel includeJagOut_label;

  JPanel includeJagOut_panel;

  /**
   * Offers "HF" and "DFT"; the first item added becomes the default selection until settings are
   * loaded.
   */
  private JComboBox m_theory_ComboBox;

  private JLabel m_theory_lab;

  private JComboBox m_setbasis_ComboBox;

  private JLabel m_setbasis_lab;

  /**
   * Its selection decides whether m_solvent_ComboBox is enabled: "none" disables it, anything else
   * enables it.
   */
  private JComboBox m_solventModel_ComboBox;

  private JLabel m_solventModel_lab;

  private JComboBox m_solvent_ComboBox;

  private JLabel m_solvent_lab;

  /**
   * Free text saved as a string with no numeric check in this dialog; the same holds for
   * m_spinMult.
   */
  private JTextField m_molCharge;

  private JLabel molCharge_label;

  JPanel molCharge_panel;

  private JTextField m_spinMult;

  private JLabel spinMult_label;

  JPanel spinMult_panel;

  private JComboBox m_constraints_ComboBox;

  private JLabel m_constraints_lab;

  /**
   * Lives on the job-control tab rather than the main panel; its text must parse as an int when
   * settings are saved.
   */
  private JTextField m_numProcs;

  /**
   * New pane for configuring the JaguarCharges node.
   */
  protected JaguarChargesNodeDialog(String tabName) {
    // The superclass constructor must run first because it provides the panel every block below
    // adds to.
    super(tabName);

    // Label and checkbox share a left-aligned flow row.
    hasErrors_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    hasErrors_label = new JLabel("Has Errors");
    hasErrors_panel.add(hasErrors_label);
    m_hasErrors = new JCheckBox();
    hasErrors_panel.add(m_hasErrors);

    m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_columnName_label = new JLabel("Column containing input :");
    m_columnName_ComboBox = new JComboBox();
    // The renderer draws DataColumnSpec items by column name instead of their toString form.
    m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
    // Bounds the combo between 100 and 200 pixels wide and fixes it at 25 pixels high where the
    // layout honours min and max sizes.
    m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
    m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
    m_columnName_panel.add(m_columnName_label);
    m_columnName_panel.add(m_columnName_ComboBox);
    // Rows are added to the inherited panel in the order they are built here, so reordering these
    // calls reorders the dialog.
    panel.add(m_columnName_panel);

    includeLog_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    includeLog_label = new JLabel("Include Log in Output");
    includeLog_panel.add(includeLog_label);
    m_includeLog = new JCheckBox();
    includeLog_panel.add(m_includeLog);
    panel.add(includeLog_panel);
    
    includeJagOut_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    includeJagOut_label = new JLabel("Include Jaguar Output");
    includeJagOut_panel.add(includeJagOut_label);
    m_includeJagOut = new JCheckBox();
    includeJagOut_panel.add(m_includeJagOut);
    panel.add(includeJagOut_panel);
    
    // panel for theory
    JPanel m_theory_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    // The titled border has an empty title, so only the etched outline is visible around the row.
    m_theory_panel.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(), ""));
    Box theory_fileBox = Box.createHorizontalBox();
    m_theory_ComboBox = new JComboBox();
    // Editable here but reset to non-editable in the defaults block below; that later call is the
    // one that decides which branch saveSettingsTo takes.
    m_theory_ComboBox.setEditable(true);
    m_theory_ComboBox.setToolTipText("Enter a string or select from one");

    // An empty filler panel sits before the label inside its own flow panel; this pattern is
    // repeated for each option row.
    JPanel theory_stringChooserLabelBox = new JPanel();
    theory_stringChooserLabelBox.setLayout(new FlowLayout());
    JPanel theory_fillP = new JPanel();
    theory_stringChooserLabelBox.add(theory_fillP);
    m_theory_lab = new JLabel("Theory:");
    // Maximum combo height is the label's preferred height plus 6 pixels; for a 16-pixel label the
    // combo is capped at 500 by 22.
    int cbHeight_theory = m_theory_lab.getPreferredSize().height + 6;
    m_theory_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_theory));
    theory_stringChooserLabelBox.add(m_theory_lab);

    JPanel theory_flowBox = new JPanel(new FlowLayout());
    theory_flowBox.add(theory_stringChooserLabelBox);
    theory_flowBox.add(m_theory_ComboBox);

    theory_fileBox.add(theory_flowBox);
    m_theory_panel.add(theory_fileBox);
  
    m_theory_ComboBox.addFocusListener(new FocusAdapter() {
      /**
       * {@inheritDoc}
       */
      @Override
      public void focusLost(FocusEvent e) {
      }
    });

    // The editor component is checked with instanceof so the cast to JTextComponent cannot fail if
    // an editor is not text-based.
    Component editor_theory = m_theory_ComboBox.getEditor().getEditorComponent();
    if (editor_theory instanceof JTextComponent) {
      Document d = ((JTextComponent) editor_theory).getDocument();
      d.addDocumentListener(new DocumentListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void insertUpdate(DocumentEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeUpdate(DocumentEvent e) {
        }
      });
    }

    panel.add(m_theory_panel);
    
    // panel for basis set
    JPanel m_setbasis_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_setbasis_panel.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(), ""));
    Box setbasis_fileBox = Box.createHorizontalBox();
    m_setbasis_ComboBox = new JComboBox();
    m_setbasis_ComboBox.setEditable(true);
    m_setbasis_ComboBox.setToolTipText("Enter a string or select from one");

    JPanel setbasis_stringChooserLabelBox = new JPanel();
    setbasis_stringChooserLabelBox.setLayout(new FlowLayout());
    JPanel setbasis_fillP = new JPanel();
    setbasis_stringChooserLabelBox.add(setbasis_fillP);
    m_setbasis_lab = new JLabel("Basis Set:");
    // Same sizing rule as the theory row: label height plus 6 pixels, width capped at PANEL_WIDTH.
    int cbHeight_setbasis = m_setbasis_lab.getPreferredSize().height + 6;
    m_setbasis_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
        cbHeight_setbasis));
    setbasis_stringChooserLabelBox.add(m_setbasis_lab);

    JPanel setbasis_flowBox = new JPanel(new FlowLayout());
    setbasis_flowBox.add(setbasis_stringChooserLabelBox);
    setbasis_flowBox.add(m_setbasis_ComboBox);

    setbasis_fileBox.add(setbasis_flowBox);
    m_setbasis_panel.add(setbasis_fileBox);

    m_setbasis_ComboBox.addFocusListener(new FocusAdapter() {
      /**
       * {@inheritDoc}
       */
      @Override
      public void focusLost(FocusEvent e) {
      }
    });

    Component editor_setbasis = m_setbasis_ComboBox.getEditor().getEditorComponent();
    if (editor_setbasis instanceof JTextComponent) {
      Document d = ((JTextComponent) editor_setbasis).getDocument();
      d.addDocumentListener(new DocumentListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void insertUpdate(DocumentEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeUpdate(DocumentEvent e) {
        }
      });
    }

    panel.add(m_setbasis_panel);
    
    // panel for solvent model
    JPanel m_solventModel_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_solventModel_panel.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(), ""));
    Box solventModel_fileBox = Box.createHorizontalBox();
    m_solventModel_ComboBox = new JComboBox();
    m_solventModel_ComboBox.setEditable(true);
    m_solventModel_ComboBox.setToolTipText("Enter a string or select from one");

    JPanel solventModel_stringChooserLabelBox = new JPanel();
    solventModel_stringChooserLabelBox.setLayout(new FlowLayout());
    JPanel solventModel_fillP = new JPanel();
    solventModel_stringChooserLabelBox.add(solventModel_fillP);
    m_solventModel_lab = new JLabel("Solvent Model:");
    // Same height rule as the other option rows.
    int cbHeight_solventModel = m_solventModel_lab.getPreferredSize().height + 6;
    m_solventModel_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
        cbHeight_solventModel));
    solventModel_stringChooserLabelBox.add(m_solventModel_lab);

    JPanel solventModel_flowBox = new JPanel(new FlowLayout());
    solventModel_flowBox.add(solventModel_stringChooserLabelBox);
    solventModel_flowBox.add(m_solventModel_ComboBox);

    solventModel_fileBox.add(solventModel_flowBox);
    m_solventModel_panel.add(solventModel_fileBox);

    m_solventModel_ComboBox.addFocusListener(new FocusAdapter() {
      /**
       * {@inheritDoc}
       */
      @Override
      public void focusLost(FocusEvent e) {
      }
    });

    Component editor_solventModel = m_solventModel_ComboBox.getEditor().getEditorComponent();
    if (editor_solventModel instanceof JTextComponent) {
      Document d = ((JTextComponent) editor_solventModel).getDocument();
      d.addDocumentListener(new DocumentListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void insertUpdate(DocumentEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeUpdate(DocumentEvent e) {
        }
      });
    }

    panel.add(m_solventModel_panel);
    
    // panel for solvent
    JPanel m_solvent_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_solvent_panel.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(), ""));
    Box solvent_fileBox = Box.createHorizontalBox();
    m_solvent_ComboBox = new JComboBox();
    m_solvent_ComboBox.setEditable(true);
    m_solvent_ComboBox.setToolTipText("Enter a string or select from one");

    JPanel solvent_stringChooserLabelBox = new JPanel();
    solvent_stringChooserLabelBox.setLayout(new FlowLayout());
    JPanel solvent_fillP = new JPanel();
    solvent_stringChooserLabelBox.add(solvent_fillP);
    m_solvent_lab = new JLabel("Solvent:");
    // Same height rule as the other option rows.
    int cbHeight_solvent = m_solvent_lab.getPreferredSize().height + 6;
    m_solvent_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
        cbHeight_solvent));
    solvent_stringChooserLabelBox.add(m_solvent_lab);

    JPanel solvent_flowBox = new JPanel(new FlowLayout());
    solvent_flowBox.add(solvent_stringChooserLabelBox);
    solvent_flowBox.add(m_solvent_ComboBox);

    solvent_fileBox.add(solvent_flowBox);
    m_solvent_panel.add(solvent_fileBox);

    m_solvent_ComboBox.addFocusListener(new FocusAdapter() {
      /**
       * {@inheritDoc}
       */
      @Override
      public void focusLost(FocusEvent e) {
      }
    });

    Component editor_solvent = m_solvent_ComboBox.getEditor().getEditorComponent();
    if (editor_solvent instanceof JTextComponent) {
      Document d = ((JTextComponent) editor_solvent).getDocument();
      d.addDocumentListener(new DocumentListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void insertUpdate(DocumentEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeUpdate(DocumentEvent e) {
        }
      });
    }

    panel.add(m_solvent_panel);
    
    // textbox for charge
    molCharge_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    molCharge_label = new JLabel("Molecular charge");
    molCharge_panel.add(molCharge_label);
    // Created with 15 columns, but the defaults block later sets 5, which determines the field's
    // preferred width.
    m_molCharge = new JTextField(15);
    molCharge_panel.add(m_molCharge);
    panel.add(molCharge_panel);

    // textbox for spin mult
    spinMult_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    // Like the charge field, the spin value is kept and saved as raw text.
    spinMult_label = new JLabel("Spin multiplicity (2S+1)");
    spinMult_panel.add(spinMult_label);
    m_spinMult = new JTextField(15);
    spinMult_panel.add(m_spinMult);
    panel.add(spinMult_panel);
    
    
    // panel for constraints
    JPanel m_constraints_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    m_constraints_panel.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(), ""));
    Box constraints_fileBox = Box.createHorizontalBox();
    m_constraints_ComboBox = new JComboBox();
    m_constraints_ComboBox.setEditable(true);
    m_constraints_ComboBox.setToolTipText("Enter a string or select from one");

    JPanel constraints_stringChooserLabelBox = new JPanel();
    constraints_stringChooserLabelBox.setLayout(new FlowLayout());
    JPanel constraints_fillP = new JPanel();
    constraints_stringChooserLabelBox.add(constraints_fillP);
    m_constraints_lab = new JLabel("Constraints:");
    // Same height rule as the other option rows.
    int cbHeight_constraints = m_constraints_lab.getPreferredSize().height + 6;
    m_constraints_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,
        cbHeight_constraints));
    constraints_stringChooserLabelBox.add(m_constraints_lab);

    JPanel constraints_flowBox = new JPanel(new FlowLayout());
    constraints_flowBox.add(constraints_stringChooserLabelBox);
    constraints_flowBox.add(m_constraints_ComboBox);

    constraints_fileBox.add(constraints_flowBox);
    m_constraints_panel.add(constraints_fileBox);

    m_constraints_ComboBox.addFocusListener(new FocusAdapter() {
      /**
       * {@inheritDoc}
       */
      @Override
      public void focusLost(FocusEvent e) {
      }
    });

    Component editor_constraints = m_constraints_ComboBox.getEditor().getEditorComponent();
    if (editor_constraints instanceof JTextComponent) {
      Document d = ((JTextComponent) editor_constraints).getDocument();
      d.addDocumentListener(new DocumentListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void insertUpdate(DocumentEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeUpdate(DocumentEvent e) {
        }
      });
    }

    panel.add(m_constraints_panel);
    
    
    // Set default values etc

    m_theory_ComboBox.setEditable(false);

    // Overrides the 15 columns set at construction; the same applies to m_spinMult below.
    m_molCharge.setColumns(5);

    m_spinMult.setColumns(5);

    m_solventModel_ComboBox.setEditable(false);
    m_solvent_ComboBox.setEditable(false);
    // Runs on every selection change of the solvent model, including changes made by
    // setSelectedItem in loadSettingsFrom. The solvent combo's enabled state therefore follows
    // loaded values as well as user clicks.
    m_solventModel_ComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The null check covers an empty model, where there is no selection to compare against
        // "none".
        if (m_solventModel_ComboBox.getSelectedItem() != null)
          m_solvent_ComboBox.setEnabled(! m_solventModel_ComboBox.getSelectedItem().toString().equals("none"));
      }
    });
    // At this point no items have been added yet, so the selection is null and this block does
    // nothing. The enabled state is instead set by the listener when "none" is added below and
    // becomes the selection.
    if (m_solventModel_ComboBox.getSelectedItem() != null)
      m_solvent_ComboBox.setEnabled(! m_solventModel_ComboBox.getSelectedItem().toString().equals("none"));

    m_constraints_ComboBox.setEditable(false);

    // With the standard combo model, the first item added to an empty combo becomes selected.
    // Defaults are therefore HF, lacvp**, none, water and Total charge only until loadSettingsFrom
    // runs.
    m_theory_ComboBox.addItem("HF");
    m_theory_ComboBox.addItem("DFT");

    m_setbasis_ComboBox.addItem("lacvp**");
    m_setbasis_ComboBox.addItem("6-31G**");

    // Adding "none" first selects it, which fires the listener above and disables the solvent
    // combo by default.
    m_solventModel_ComboBox.addItem("none");
    m_solventModel_ComboBox.addItem("PBF");
    
    m_solvent_ComboBox.addItem("water");
    m_solvent_ComboBox.addItem("cyclohexane");
    m_solvent_ComboBox.addItem("carbon tetrachloride");
    m_solvent_ComboBox.addItem("benzene");
    m_solvent_ComboBox.addItem("chlorobenzene");
    m_solvent_ComboBox.addItem("1,2-dichloroethane");
    m_solvent_ComboBox.addItem("nitrobenzene");
    m_solvent_ComboBox.addItem("dmso");
    m_solvent_ComboBox.addItem("tetrahydrofuran");
    m_solvent_ComboBox.addItem("chloroform");
    m_solvent_ComboBox.addItem("dichloromethane");
    m_solvent_ComboBox.addItem("dimethylformamide");

    m_constraints_ComboBox.addItem("Total charge only");
    m_constraints_ComboBox.addItem("Charge and dipole moment");

    // addJobControlTab returns the panel holding the host chooser; the CPU-count label, field and
    // unit label are appended after it in reading order.
    JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
    m_numProcs = new JTextField(5);
    hostChooserPanel.add(new JLabel("Distribute subjobs across"));
    hostChooserPanel.add(m_numProcs);
    hostChooserPanel.add(new JLabel("CPUs"));

  }

  /**
   * Settings from the most recent load. saveSettingsTo copies them into its output first; while
   * this is null nothing is copied.
   */
  private NodeSettingsRO _settings = null;

  private DataTableSpec[] _specs = null;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) 
      throws NotConfigurableException {
    // Stored before anything can throw, so even a failed load leaves these references pointing at
    // the new arguments.
    _settings = settings;
    _specs = specs;

    // Settings are read in a fixed order. A missing required key throws InvalidSettingsException,
    // which is rethrown as NotConfigurableException with the same message. Controls after the
    // failing key keep whatever values they already had.
    try {
      // job control settings
      super.loadSettingsFrom(settings, specs);
      // settings on tab 1
      m_hasErrors.setSelected(settings.getBoolean(JaguarChargesNodeModel.CFG_HAS_ERRORS));

      // Placeholder used when no column name is stored. It matches no real column, so the fallback
      // below picks the last listed column.
      String selColName_columnName = "** Unknown column **";

      // A missing or unreadable column key is absorbed here, so it does not abort loading the
      // remaining settings.
      try {
        selColName_columnName = settings.getString(
            JaguarChargesNodeModel.CFG_COLUMN_NAME);
      } catch (Exception e) {
      }

      // The list is rebuilt on every load so that reopening the dialog does not duplicate entries
      // or keep columns from an older input.
      m_columnName_ComboBox.removeAllItems();
      DataColumnSpec selectMe_columnName = null;
      // Only the first input port is searched; an empty specs array yields null and the loop below
      // never runs.
      DataTableSpec spec_columnName =
          specs.length > 0 ? specs[0] : null;

      // Only MaestroValue columns are offered
      Class<? extends DataValue>[] m_filterClasses_columnName =
          new Class[] { MaestroValue.class};
      // Each column is tested against the filter classes in order. The break after the first match
      // adds a column only once, even if it matched several classes.
      for (int c = 0; spec_columnName != null
          && c < spec_columnName.getNumColumns(); c++) {
        DataColumnSpec current = spec_columnName.getColumnSpec(c);
        DataType type = current.getType();
        for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
          // For StringValue the preferred value class must match exactly;
          // for any other class the column type only has to be compatible.
          boolean isCompatibleCol = false;
          // With MaestroValue as the only filter class, the StringValue branch is never taken and
          // every column goes through isCompatible.
          if (cl.equals(StringValue.class)) {
            if (type.getPreferredValueClass().equals(cl))
              isCompatibleCol = true;
          } else {
            if (type.isCompatible(cl))
              isCompatibleCol = true;
          }
          if (isCompatibleCol) {
            m_columnName_ComboBox.addItem(current);
            // Comparison is by exact column name, so a renamed upstream column no longer matches
            // the stored name.
            if (current.getName().equals(selColName_columnName))
              selectMe_columnName = current;
            break;
          }
        }
      }
      // Fallback example: with compatible columns A and C and a stored name "X", neither matches,
      // so the last one, C, is selected. With no compatible columns the combo stays empty and
      // nothing is selected.
      if (selectMe_columnName != null) {
        m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
      } else {
        int size = m_columnName_ComboBox.getItemCount();
        if(size > 0) {
          m_columnName_ComboBox.setSelectedIndex(size-1);
          selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size-1)).getName();
        }
      }
   
      m_includeLog.setSelected(settings.getBoolean(JaguarChargesNodeModel.CFG_INCLUDE_LOG));

      m_includeJagOut.setSelected(settings.
          getBoolean(JaguarChargesNodeModel.CFG_INCLUDE_JAG_OUT));
      
      // On a non-editable combo, setSelectedItem only selects a value that equals an existing
      // item. An unknown stored string therefore leaves the previous or default selection in
      // place.
      m_theory_ComboBox.setSelectedItem(settings.getString(JaguarChargesNodeModel.CFG_THEORY));

      // This puts the stored text into the editor, but because the combo is not editable,
      // saveSettingsTo reads the selection rather than this text.
      if (m_theory_ComboBox.getEditor() != null)
        m_theory_ComboBox.getEditor().setItem(
            settings.getString(JaguarChargesNodeModel.CFG_THEORY));

      m_setbasis_ComboBox.setSelectedItem(settings.getString(JaguarChargesNodeModel.CFG_BASISSET));

      if (m_setbasis_ComboBox.getEditor() != null)
        m_setbasis_ComboBox.getEditor().setItem(
            settings.getString(JaguarChargesNodeModel.CFG_BASISSET));

      // A change of selection here fires the solvent-model listener, so the solvent combo is
      // enabled or disabled to match the loaded value.
      m_solventModel_ComboBox.setSelectedItem(settings.
          getString(JaguarChargesNodeModel.CFG_SOLVENT_MODEL));
      
      if (m_solventModel_ComboBox.getEditor() != null)
        m_solventModel_ComboBox.getEditor().setItem(
            settings.getString(JaguarChargesNodeModel.CFG_SOLVENT_MODEL));
      
      m_solvent_ComboBox.setSelectedItem(settings.
          getString(JaguarChargesNodeModel.CFG_SOLVENT));
      
      if (m_solvent_ComboBox.getEditor() != null)
        m_solvent_ComboBox.getEditor().setItem(
            settings.getString(JaguarChargesNodeModel.CFG_SOLVENT));
      
      // Charge and spin multiplicity are loaded as strings exactly as stored, with no parsing or
      // range check.
      m_molCharge.setText(settings.getString(JaguarChargesNodeModel.CFG_MOL_CHARGE));

      m_spinMult.setText(settings.getString(JaguarChargesNodeModel.CFG_SPIN_MULT));
      
      m_constraints_ComboBox.setSelectedItem(settings.
          getString(JaguarChargesNodeModel.CFG_CONSTRAINTS));

      if (m_constraints_ComboBox.getEditor() != null)
        m_constraints_ComboBox.getEditor().setItem(
            settings.getString(JaguarChargesNodeModel.CFG_CONSTRAINTS));

      // Reads the key written by saveSettingsTo. If the key is absent, getInt throws and the whole
      // load fails through the catch below.
      int numProcs = settings.getInt("num_procs");
      m_numProcs.setText(Integer.toString(numProcs));

    } catch (InvalidSettingsException ex) {
      throw new NotConfigurableException(ex.getMessage());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveSettingsTo(NodeSettingsWO settings)
      throws InvalidSettingsException {
    // job control settings
    if (_settings != null)
      _settings.copyTo(settings);
    // Order matters here: the last loaded settings are copied first, then the superclass writes
    // its job-control keys, then each key below overwrites its copied value. Keys the dialog never
    // writes keep their loaded values.
    super.saveSettingsTo(settings);
    // settings on tab 1
    settings.addBoolean(JaguarChargesNodeModel.CFG_HAS_ERRORS,
        m_hasErrors.isSelected());
    // The column combo is never made editable, so its selected item is used. If the combo is empty
    // the selection is null, toString throws, and the catch leaves CFG_COLUMN_NAME at whatever was
    // copied from the loaded settings.
    try {
      Object columnName_setObject = null;
      if (m_columnName_ComboBox.isEditable())
        columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
      else
        columnName_setObject = m_columnName_ComboBox.getSelectedItem();

      // Items are DataColumnSpec objects, so the column name is stored rather than the spec's full
      // string form.
      if (columnName_setObject instanceof DataColumnSpec)
        settings.addString(JaguarChargesNodeModel.CFG_COLUMN_NAME,
            ((DataColumnSpec) columnName_setObject).getName());
      else
        settings.addString(JaguarChargesNodeModel.CFG_COLUMN_NAME,
            columnName_setObject.toString());

    } catch (Exception e) {
    }

    settings.addBoolean(JaguarChargesNodeModel.CFG_INCLUDE_LOG, m_includeLog.isSelected());
    settings.addBoolean(JaguarChargesNodeModel.CFG_INCLUDE_JAG_OUT,
        m_includeJagOut.isSelected());
            
    try {
      // The combo was made non-editable in the constructor, so the selected item is used. A null
      // selection throws inside this try and the catch stores an empty string instead.
      if (m_theory_ComboBox.isEditable()) {
        settings.addString(JaguarChargesNodeModel.CFG_THEORY,
            m_theory_ComboBox.getEditor().getItem().toString());
      } else {
        settings.addString(JaguarChargesNodeModel.CFG_THEORY,
            m_theory_ComboBox.getSelectedItem().toString());
      }

    } catch (Exception ex) {
      settings.addString(JaguarChargesNodeModel.CFG_THEORY, "");
    }
    
    // Same pattern as theory: the selected item is stored, or "" when there is no selection.
    try {
      if (m_setbasis_ComboBox.isEditable()) {
        settings.addString(JaguarChargesNodeModel.CFG_BASISSET,
            m_setbasis_ComboBox.getEditor().getItem().toString());
      } else {
        settings.addString(JaguarChargesNodeModel.CFG_BASISSET,
            m_setbasis_ComboBox.getSelectedItem().toString());
      }

    } catch (Exception ex) {
      settings.addString(JaguarChargesNodeModel.CFG_BASISSET, "");
    }
    
    // Same pattern; the saved value is what loadSettingsFrom later compares to drive the solvent
    // combo's enabled state.
    try {
      if (m_solventModel_ComboBox.isEditable()) {
        settings.addString(JaguarChargesNodeModel.CFG_SOLVENT_MODEL,
            m_solventModel_ComboBox.getEditor().getItem().toString());
      } else {
        settings.addString(JaguarChargesNodeModel.CFG_SOLVENT_MODEL,
            m_solventModel_ComboBox.getSelectedItem().toString());
      }

    } catch (Exception ex) {
      settings.addString(JaguarChargesNodeModel.CFG_SOLVENT_MODEL, "");
    }
    
    // The solvent is stored even while its combo is disabled by a "none" solvent model, so the
    // last chosen solvent is kept.
    try {
      if (m_solvent_ComboBox.isEditable()) {
        settings.addString(JaguarChargesNodeModel.CFG_SOLVENT,
            m_solvent_ComboBox.getEditor().getItem().toString());
      } else {
        settings.addString(JaguarChargesNodeModel.CFG_SOLVENT,
            m_solvent_ComboBox.getSelectedItem().toString());
      }

    } catch (Exception ex) {
      settings.addString(JaguarChargesNodeModel.CFG_SOLVENT, "");
    }

    // Raw field text is stored unchanged; an empty field yields an empty string under
    // CFG_MOL_CHARGE.
    settings.addString(JaguarChargesNodeModel.CFG_MOL_CHARGE, m_molCharge.getText());
    
    settings.addString(JaguarChargesNodeModel.CFG_SPIN_MULT, m_spinMult.getText());
    
    // Same pattern as the other option combos: the selected item is stored, or "" when there is
    // none.
    try {
      if (m_constraints_ComboBox.isEditable()) {
        settings.addString(JaguarChargesNodeModel.CFG_CONSTRAINTS,
            m_constraints_ComboBox.getEditor().getItem().toString());
      } else {
        settings.addString(JaguarChargesNodeModel.CFG_CONSTRAINTS,
            m_constraints_ComboBox.getSelectedItem().toString());
      }

    } catch (Exception ex) {
      settings.addString(JaguarChargesNodeModel.CFG_CONSTRAINTS, "");
    }

    // Empty or non-numeric text makes Integer.parseInt throw NumberFormatException, which is
    // reported as InvalidSettingsException. The key "num_procs" must match the one read in
    // loadSettingsFrom.
    try {
      // Integer.parseInt does not trim its input. For example, "4" stores 4, while " 4" or "4 "
      // fails with the CPU error message just like empty text does.
      settings.addInt("num_procs", Integer.parseInt(m_numProcs.getText()));
    } catch (NumberFormatException ex) {
      throw new InvalidSettingsException("Number of CPUs must be an integer");
    }

  }
}
