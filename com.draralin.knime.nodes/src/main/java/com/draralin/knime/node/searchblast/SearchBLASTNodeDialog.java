/*
 * Builds the settings dialog for the BLAST search node and moves its five options between Swing
 * controls and the node settings. The constructor lays out rows for the input column, database,
 * run location, hit count, query filtering and hit expansion, then adds a job control tab.
 * loadSettingsFrom and saveSettingsTo share the keys database, location, filter_query, num_hits
 * and expand_hits, so renaming a key on only one side breaks the round trip. Both methods call the
 * parent class first, so its shared settings are handled before these node-specific ones.
 */
package com.draralin.knime.node.searchblast;

import com.draralin.knime.node.jobcontrol.JobcontrolNodeDialog;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/*
 * Node dialog for the BLAST search node, derived from 'SchrodNodeDialogPane'.
 */
public class SearchBLASTNodeDialog extends SchrodNodeDialogPane {

	private JComboBox<String> m_database;
	private JCheckBox m_filterQuery;
	private JTextField m_numHits;
	private JCheckBox m_expandHits;
	private JRadioButton m_local;
	private JRadioButton m_remote;
	
	/**
	 * Preset entries for the database combo box; because the box is editable, a saved name need
	 * not be one of these.
	 */
	private final String[] DATABASE_LIST = {
			"pdb",
			"nr"
	};
	
    /**
     * New SearchBLAST dialog with database, location, hit and filter options.
     */
    protected SearchBLASTNodeDialog(final String tabName) {        
        // The parent receives the model's allowed input and output types; every row below is added
        // to the inherited panel.
        super(tabName, SearchBLASTNodeModel.m_allowedInputTypes, SearchBLASTNodeModel.m_allowedOutputTypes);
        logger = NodeLogger.getLogger(JobcontrolNodeDialog.class);

	    addInputColumn(); // Add drop-down choice of Input column
        
	    /* Build the panel: single components are added to panel directly, groups of components
	     * are put into a labeled sub-panel */

        JPanel dbPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_database = new JComboBox<String>(DATABASE_LIST);
        // Editable so any database name can be typed; load and save go through the editor's item
        // rather than the selected index, so typed text is kept.
        m_database.setEditable(true);
        dbPanel.add(new JLabel("Database:"));
        dbPanel.add(m_database);
			// Add a drop-down list of choices to the panel
        panel.add(dbPanel);
        
        JPanel locPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel label = new JLabel("Location to run BLAST: ");
        // Grouping the two buttons keeps exactly one location selected; Remote stays the default
        // until settings are loaded.
        ButtonGroup rbg = new ButtonGroup();
        m_local = new JRadioButton("Local");
        m_remote = new JRadioButton("Remote");
        rbg.add(m_local);
        rbg.add(m_remote);
        locPanel.add(label);
        locPanel.add(m_local);
        locPanel.add(m_remote);
        m_remote.setSelected(true);
        panel.add(locPanel);

        JPanel numHitsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Plain text, checked only in saveSettingsTo, where it must parse as an int.
        m_numHits = new JTextField(10);
        numHitsPanel.add(new JLabel("Maximum number of hits for remote search: "));
        numHitsPanel.add(m_numHits);
        panel.add(numHitsPanel);

        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_filterQuery = new JCheckBox("Filter query sequence");
        filterPanel.add(m_filterQuery);
        panel.add(filterPanel);

        JPanel expandHitsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_expandHits = new JCheckBox("Expand non-redundant hits");
        expandHitsPanel.add(m_expandHits);
        panel.add(expandHitsPanel);
        // Added last, once all option rows are in the panel.
        addJobControlTab(SchrodDialogComponents.HostChooser.TABLE);
    }

    /**
     * Load dialog settings from the passed-in settings object
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
            throws NotConfigurableException {
        super.loadSettingsFrom(settings, specs);

        // Each key is read in its own try block; a missing or wrong-typed key aborts loading with
        // NotConfigurableException carrying the settings message, while controls set by earlier
        // blocks keep their new values.
        try {
            String database = settings.getString("database");
            m_database.getEditor().setItem(database);
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }

        try {
            // Only the exact string "local" picks the Local button; any other value, such as
            // "Local" or "", selects Remote.
            String location = settings.getString("location");
            (location.equals("local") ? m_local : m_remote).setSelected(true);
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }

        try {
            boolean filterQuery = settings.getBoolean("filter_query");
            m_filterQuery.setSelected(filterQuery);
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }

        try {
            // The stored int is shown as decimal text, e.g. 50 becomes "50", which saveSettingsTo
            // parses back.
            int numHits = settings.getInt("num_hits");
            m_numHits.setText(Integer.toString(numHits));
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }

        try {
            boolean expandHits = settings.getBoolean("expand_hits");
            m_expandHits.setSelected(expandHits);
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        super.saveSettingsTo(settings);
        // Stores whatever text is in the combo's editor, so a typed name is saved as is.
        settings.addString("database", m_database.getEditor().getItem().toString());
        settings.addString("location", (m_local.isSelected() ? "local" : "remote"));
        settings.addBoolean("filter_query", m_filterQuery.isSelected());
        // Empty or non-integer text, such as "" or "10.5", is reported as an
        // InvalidSettingsException.
        try {
            // Values such as "-5" or "0" parse and are saved unchanged; only a parse failure is
            // rejected.
            settings.addInt("num_hits", Integer.parseInt(m_numHits.getText()));
        } catch (NumberFormatException nfex) {
            throw new InvalidSettingsException("Maximum number of hits must be an integer: " + m_numHits.getText());
        }
        // Written after num_hits, so a bad hit count stops the save before this key is added.
        settings.addBoolean("expand_hits", m_expandHits.isSelected());
    }

}
