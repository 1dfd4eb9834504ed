/*
 * Builds the settings dialog for a structure preparation node and moves its options between Swing
 * widgets and KNIME node settings. The constructor lays out three titled option panels and a
 * subjob-count row on the job control tab. It then wires listeners that enable or disable
 * dependent widgets to match the checkboxes that govern them. loadSettingsFrom fills every widget
 * and repeats that enable logic, because setSelected fires no action events. saveSettingsTo starts
 * from a copy of the last loaded settings and then overwrites it with the widget values, so keys
 * this dialog does not write carry over only if a load came first.
 */
package com.draralin.knime.node.prepwizard;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the "PrepWizard" node.
 *
 */
public class PrepWizardNodeDialog extends SchrodNodeDialogPane {

        public JButton m_resetButton = new JButton("Reset to defaults");

	/**
	 * New dialog pane for configuring the node. The dialog created here will show up when double clicking on an
	 * unconfigured node in the workflow view.
	 */
	protected PrepWizardNodeDialog(final String tabName) {
            // The allowed input and output column types come from the model's static fields, so
            // the dialog and the model read the same lists.
            super(tabName,PrepWizardNodeModel.m_allowedInputTypes,PrepWizardNodeModel.m_allowedOutputTypes);
	    logger = NodeLogger.getLogger(PrepWizardNodeDialog.class);

            addInputColumn();
            addOutputColumnStructure();

            // Each titled section stacks its rows vertically with a Y-axis BoxLayout, and each row
            // is a leading-aligned FlowLayout, so the widgets in a row sit left to right.
            JPanel analyzePanel = new JPanel(); 
            analyzePanel.setLayout(new BoxLayout(analyzePanel,BoxLayout.Y_AXIS));
            analyzePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Analyze structure options")); 
            this.panel.add(analyzePanel);

            JPanel hPanel1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
            analyzePanel.add(hPanel1);
            m_bondOrders = new JCheckBox("Assign bond orders   ");
            m_HTreat = new JCheckBox("Add hydrogens ");
            m_metalTreat = new JCheckBox("Treat Metals");
            hPanel1.add(m_bondOrders);
            hPanel1.add(m_HTreat);
            hPanel1.add(m_metalTreat);

            JPanel hPanel2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
            analyzePanel.add(hPanel2);
            m_mse = new JCheckBox("Selenomethionines    ");
            m_treatDisulfides = new JCheckBox("Treat disulfides");
            hPanel2.add(m_mse);
            hPanel2.add(m_treatDisulfides);

            JPanel hPanel3 = new JPanel(new FlowLayout(FlowLayout.LEADING));
            analyzePanel.add(hPanel3);
            m_deleteFarWater = new JCheckBox("Delete waters ");
            // The distance is kept as free text two columns wide; nothing here checks that it is a
            // number before it is saved as a string.
            m_waterDistance = new JTextField(2);
            m_waterDistanceLabel = new JLabel("A");
            m_fillLoops = new JCheckBox("Fill loops     ");
            m_capTermini = new JCheckBox("Cap termini");
            hPanel3.add(m_deleteFarWater);
            hPanel3.add(m_waterDistance);
            hPanel3.add(m_waterDistanceLabel);
            hPanel3.add(m_fillLoops);
            hPanel3.add(m_capTermini);

            // The checkboxes in this section are not mutually exclusive widgets; their coupling
            // comes only from the m_protAssign listener below.
            JPanel hbondPanel = new JPanel(); 
            hbondPanel.setLayout(new BoxLayout(hbondPanel,BoxLayout.Y_AXIS));
            hbondPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "H-bond assignment")); 
            this.panel.add(hbondPanel);
            JPanel sampleWaterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            m_sampleWater = new JCheckBox("Sample water orientations");
            sampleWaterPanel.add(m_sampleWater);
            hbondPanel.add(sampleWaterPanel);
            JPanel protAssignPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            m_protAssign = new JCheckBox("Use PROPKA, pH=7");
            protAssignPanel.add(m_protAssign);
            hbondPanel.add(protAssignPanel);
            JPanel simplifiedRulesPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            m_useSimplifiedRules = new JCheckBox("Use simplified rules, neutral");
            simplifiedRulesPanel.add(m_useSimplifiedRules);
            hbondPanel.add(simplifiedRulesPanel);

            // The RMSD field and the hydrogens-only box in this section are usable only while
            // Minimize is checked, as enforced by the m_useImpref listener and by
            // loadSettingsFrom.
            JPanel imprefPanel = new JPanel(); 
            imprefPanel.setLayout(new BoxLayout(imprefPanel,BoxLayout.Y_AXIS));
            imprefPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Impref minimization")); 
            this.panel.add(imprefPanel);

            JPanel minimizePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            imprefPanel.add(minimizePanel);
            m_useImpref = new JCheckBox("Minimize");
            m_rmsdLabel = new JLabel("to RMSD (A) ");
            m_rmsd = new JTextField(4);
            minimizePanel.add(m_useImpref);
            minimizePanel.add(m_rmsdLabel);
            minimizePanel.add(m_rmsd);

            JPanel hydOnlyPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            imprefPanel.add(hydOnlyPanel);
            m_fixImpref = new JCheckBox("Hydrogens only");
            hydOnlyPanel.add(m_fixImpref);

          JPanel njobsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            // This box has no text of its own. When it is checked the user types the subjob count;
            // when it is unchecked the count follows the host chooser.
            m_njobsHasBeenSet = new JCheckBox();
            m_njobs = new JTextField(15);
            // setColumns(5) replaces the 15 columns given to the constructor, so the field is five
            // columns wide.
            m_njobs.setColumns(5);
            // The label is final so the anonymous listener on m_njobsHasBeenSet can capture it and
            // grey it out.
            final JLabel njobsLabel = new JLabel("Number of subjobs:");
            JPanel hostChooserPanel = addJobControlTab(SchrodDialogComponents.HostChooser.TABLE);
            // The string argument is a layout constraint name passed to the panel returned by
            // addJobControlTab.
            hostChooserPanel.add("North",njobsPanel);

            // The distance field and its label are usable only while water deletion is checked.
            m_deleteFarWater.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent ae) {
                    boolean waterEnabled = m_deleteFarWater.isSelected();
                    m_waterDistance.setEnabled(waterEnabled);
                    m_waterDistanceLabel.setEnabled(waterEnabled);
                  }
            });

            // Checking PROPKA greys out the simplified-rules box but keeps its checked state.
            // Unchecking PROPKA re-enables the box and forces it checked, so simplified rules end
            // up selected after that change.
            m_protAssign.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    boolean protAssignSelected = m_protAssign.isSelected();
                    if(protAssignSelected) {
                        m_useSimplifiedRules.setEnabled(false);
                    } else {
                        m_useSimplifiedRules.setEnabled(true);
		    	m_useSimplifiedRules.setSelected(true);
                    }
                }
            });

            // The RMSD field, its label and hydrogens-only follow the Minimize box together.
            m_useImpref.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    boolean imprefSelected = m_useImpref.isSelected();
                    m_rmsd.setEnabled(imprefSelected);
                    m_rmsdLabel.setEnabled(imprefSelected);
                    m_fixImpref.setEnabled(imprefSelected);
                }
            });

	// The subjob field is enabled only when the chosen column's type equals the MaestroCell type;
	// any other type disables it. A null selection leaves the field as it was. The cast assumes
	// the combo box holds DataColumnSpec items.
	components.m_inputColumn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (components.m_inputColumn.getSelectedItem() != null) {
					DataType dataType =
					 ((DataColumnSpec)components.m_inputColumn.getSelectedItem()).getType();
					boolean val = dataType.equals(DataType.getType(MaestroCell.class));
                                        m_njobs.setEnabled(val);
				}
			}
	});

            // While the user has not taken over the count, each change in the host chooser's job
            // count is copied into the field.
            components.m_hostMultiChooserPanel.addNumberOfJobsChanged(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                      if (!m_njobsHasBeenSet.isSelected()) {
                          m_njobs.setText(String.valueOf(components.m_hostMultiChooserPanel.getNumberOfJobsNE()));
                      }
                }
            });

            // setEditable rather than setEnabled keeps the field visible but read-only while the
            // box is unchecked. Unchecking resets the text to the host chooser's count. Checking
            // keeps the current text, unless it is blank, in which case the host count is filled
            // in so there is a number to edit.
            m_njobsHasBeenSet.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                      boolean isSelected = m_njobsHasBeenSet.isSelected();
                      m_njobs.setEditable(isSelected);
                      njobsLabel.setEnabled(isSelected);
                      if (!isSelected) {
                          m_njobs.setText(String.valueOf(components.m_hostMultiChooserPanel.getNumberOfJobsNE()));
                      } else if (m_njobs.getText().trim().isEmpty()) {
                          m_njobs.setText(String.valueOf(components.m_hostMultiChooserPanel.getNumberOfJobsNE()));
                      }
                }
            });

	}
	private JCheckBox m_bondOrders;
	private JCheckBox m_HTreat;
	private JCheckBox m_capTermini;
	private JCheckBox m_deleteFarWater;
	private JTextField m_waterDistance;
	private JLabel m_waterDistanceLabel;
	private JCheckBox m_metalTreat;
	private JCheckBox m_treatDisulfides;
	private JCheckBox m_mse;
        private JCheckBox m_fillLoops;
	private JCheckBox m_sampleWater; 
	private JCheckBox m_protAssign; 
	private JCheckBox m_useSimplifiedRules; 
	private JCheckBox m_useImpref;
	private JTextField m_rmsd;
	private JLabel m_rmsdLabel;
	private JCheckBox m_fixImpref;
	private JTextField m_njobs;
	private JCheckBox m_njobsHasBeenSet;


	/**
	 * Holds the settings from the last load so saveSettingsTo can start from them; it stays null
	 * until the dialog has been loaded once.
	 */
	private NodeSettingsRO _settings = null;

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {

		// The settings are kept before anything is read, so they are retained even if a key below
		// is missing and loading fails.
		_settings = settings;

		try {
			super.loadSettingsFrom(settings,specs);

			// Each getBoolean or getString call throws InvalidSettingsException when its key is
			// missing; the catch at the end turns that into NotConfigurableException, so the
			// dialog will not open with incomplete settings.
			m_bondOrders.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_BOND_ORDERS));
			m_HTreat.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_H_TREAT));
			m_capTermini.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_CAP_TERMINI));
			m_deleteFarWater.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_DELETE_FAR_WATER));
			m_waterDistance.setText(settings.getString(PrepWizardNodeModel.CFG_WATER_DISTANCE));
			m_metalTreat.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_METAL_TREAT));
			m_treatDisulfides.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_TREAT_DISULFIDES));
			m_mse.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_MSE));
			m_fillLoops.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_FILL_LOOPS));

			m_protAssign.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_PROT_ASSIGN));
			m_useSimplifiedRules.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_USE_SIMPLIFIED_RULES));
			m_sampleWater.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_SAMPLE_WATER));

			m_useImpref.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_USE_IMPREF));
			m_rmsd.setText(settings.getString(PrepWizardNodeModel.CFG_RMSD));
			m_fixImpref.setSelected(settings.getBoolean(PrepWizardNodeModel.CFG_FIX_IMPREF));

                            // The count is set before the override box is clicked below, because
                            // that box's listener may overwrite this text.
                            m_njobs.setText(Integer.toString(settings.getInt(PrepWizardNodeModel.CFG_NJOBS)));
                            // doClick flips the box and runs its listener. If the box already
                            // matches the saved flag, two clicks leave the state unchanged but
                            // still run the listener. Otherwise one click reaches the saved state.
                            // For example, with the saved flag false, the box ends unchecked and
                            // the listener replaces the loaded count with the host chooser's
                            // count. With the flag true, the loaded count stays and becomes
                            // editable.
                            if (m_njobsHasBeenSet.isSelected() == settings.getBoolean(PrepWizardNodeModel.CFG_NJOBS_HAS_BEEN_SET)) {
                                m_njobsHasBeenSet.doClick();
                                m_njobsHasBeenSet.doClick();
                            } else m_njobsHasBeenSet.doClick();

                    // setSelected above fired no action events, so the enable rules from the
                    // constructor's listeners are applied here by hand.
                    boolean waterEnabled = m_deleteFarWater.isSelected();
                    m_waterDistance.setEnabled(waterEnabled);
                    m_waterDistanceLabel.setEnabled(waterEnabled);

    	            // Unlike the listener, this branch does not force the simplified-rules box
    	            // checked, so the loaded value survives.
    	            boolean protAssignSelected = m_protAssign.isSelected();
                    if(protAssignSelected) { 
                        m_useSimplifiedRules.setEnabled(false);
                    } else {
                        m_useSimplifiedRules.setEnabled(true);
                    }
    	            boolean imprefSelected = m_useImpref.isSelected();
                        m_rmsd.setEnabled(imprefSelected);
                        m_rmsdLabel.setEnabled(imprefSelected);
                        m_fixImpref.setEnabled(imprefSelected);

		} catch (InvalidSettingsException ex) {

			// Only the message is kept; the original exception is not attached as a cause.
			throw new NotConfigurableException(ex.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {

		// Copying the previous settings first preserves every key that the calls below do not
		// write. On a dialog never loaded, _settings is null and only the written keys are saved.
		if (_settings != null) {
		    _settings.copyTo(settings);
		}

		// Transfer values to Dialog Settings
		super.saveSettingsTo(settings);

		// The text fields are written as raw strings without validation; only the subjob count is
		// parsed before saving.
		settings.addBoolean(PrepWizardNodeModel.CFG_BOND_ORDERS, m_bondOrders.isSelected());
		settings.addBoolean(PrepWizardNodeModel.CFG_H_TREAT, m_HTreat.isSelected());
		settings.addBoolean(PrepWizardNodeModel.CFG_CAP_TERMINI, m_capTermini.isSelected());
		settings.addBoolean(PrepWizardNodeModel.CFG_DELETE_FAR_WATER, m_deleteFarWater.isSelected());
		settings.addString(PrepWizardNodeModel.CFG_WATER_DISTANCE, m_waterDistance.getText());
		settings.addBoolean(PrepWizardNodeModel.CFG_METAL_TREAT, m_metalTreat.isSelected());
		settings.addBoolean(PrepWizardNodeModel.CFG_TREAT_DISULFIDES, m_treatDisulfides.isSelected());
		settings.addBoolean(PrepWizardNodeModel.CFG_MSE, m_mse.isSelected());
		settings.addBoolean(PrepWizardNodeModel.CFG_FILL_LOOPS, m_fillLoops.isSelected());
		settings.addBoolean(PrepWizardNodeModel.CFG_PROT_ASSIGN, m_protAssign.isSelected());
		settings.addBoolean(PrepWizardNodeModel.CFG_USE_SIMPLIFIED_RULES, m_useSimplifiedRules.isSelected());
		settings.addBoolean(PrepWizardNodeModel.CFG_SAMPLE_WATER, m_sampleWater.isSelected());
		settings.addBoolean(PrepWizardNodeModel.CFG_USE_IMPREF, m_useImpref.isSelected());
		settings.addString(PrepWizardNodeModel.CFG_RMSD, m_rmsd.getText());
		settings.addBoolean(PrepWizardNodeModel.CFG_FIX_IMPREF, m_fixImpref.isSelected());

		// The initial 1 is never saved: parsing either replaces it or throws. For example, "4"
		// saves 4. Blank text or " 4" throws, because parseInt does not trim, and the dialog
		// refuses to save.
		int numjobs = 1;
		try {
                	numjobs = Integer.parseInt(m_njobs.getText());
                } catch (NumberFormatException e) {
                        throw new InvalidSettingsException("Number of subjobs is not a valid integer.");
                }
                settings.addInt(PrepWizardNodeModel.CFG_NJOBS, numjobs);
                // The flag is saved so loadSettingsFrom can decide, through its doClick logic,
                // whether the stored count or the host chooser's count is shown.
                settings.addBoolean(PrepWizardNodeModel.CFG_NJOBS_HAS_BEEN_SET, m_njobsHasBeenSet.isSelected());
	}
}
