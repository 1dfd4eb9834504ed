/*
 * Builds the shared Swing dialog for LiveDesign upload nodes and moves its values to and from
 * KNIME node settings. loadSettingsFrom reads the connection port or stored credentials into one
 * ConnectionInformation and fills the host, project, folder, suite, column and option widgets.
 * saveSettingsTo writes those values back under the same keys. The project list is rebuilt by
 * populateProjects, which can query the host through a Python helper; host changes and the refresh
 * buttons call it, and the m_doUpdate flag lets loading suppress those calls. Subclasses add their
 * own controls to m_protocolPanel and may hide the folder row.
 */
package com.draralin.knime.node.uploadtold;

import com.draralin.knime.components.SScrollTextArea;
import com.draralin.knime.icons.IconProvider;
import com.draralin.knime.port.connection.ConnectionInformation;
import com.draralin.knime.port.connection.ConnectionInformationPortObjectSpec;
import com.draralin.knime.service.LDItems;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.LiveDesignUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SComboBox;
import com.draralin.knime.util.SchrodNodeDialogPane;
import com.draralin.knime.util.ScriptLoader;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Base dialog used by all nodes that upload molecular data to LiveDesign.
 */
public class UploadToLDBaseNodeDialog extends SchrodNodeDialogPane {

    // LD host
    private JPanel m_ldhostPanel;
    /**
     * Editable combo whose typed text, not only its selected item, is read as the host in
     * getConnectionInformation and saveSettingsTo.
     */
    private SComboBox<String> m_LDhost;

    // Draralin Suite (To KNIME preferences)
    private SComboBox<String> m_schrodSuite;

    // LiveDesign project (From KNIME preferences)
    private SComboBox<String> m_projectCB;

    // LiveDesign Folder (From KNIME preferences)
    private SComboBox<String> m_modelFolder;
    /**
     * Row wrapper kept so setFolderVisibility can hide the label, icon and combo together.
     */
    private JPanel m_folderPanel;

    // Upload Protocol (From Preferences)
    protected JPanel m_protocolPanel;

    // Corporate ID Column
    private JComboBox<String> m_corpIdColumn;

    // 3D column type
    private JLabel m_3DColumnTypeLabel;
    /**
     * Kept with its label so both can be enabled only when the input table has a MaestroCell
     * column.
     */
    private JComboBox<String> m_3DColumnTypeCB;

    // Command Type
    private JComboBox<String> m_commandTypeCB;

    // Overwrite Model
    protected JCheckBox m_overwriteModel;

    // Preserve Model Data
    protected JCheckBox m_preserveModelData;

    // Pymol scripts
    protected SScrollTextArea m_textArea;
    static final int NUM_VISIBLE_ROWS = 4;
    static final int NUM_VISIBLE_COLUMNS = 40;

    // Connection Information where LD host is from Port or Credential
    private ConnectionInformation m_connectionInformation;
    /**
     * True when input port 1 supplies the connection; then the host typed in the dialog is not
     * used and the host row is hidden.
     */
    private boolean m_connectionPortAvailable = false;

    /** Name of the job. */
    protected String m_jobname;

    // Constants
    public static final String FROM_PREFERENCE_TEXT = "From the Preferences";
    /**
     * The protocol node model compares its template setting with this text to decide whether to
     * use the current template protocol path.
     */
    public static final String SAME_AS_CURRENT_TEXT = "Same as current";
    /**
     * Gate for updateDialog; loadSettingsFrom clears it while filling the host combo so selection
     * events do not start a project fetch.
     */
    protected boolean m_doUpdate = true;
    /**
     * Placeholder first entry of the Corporate ID combo; saveSettingsTo stores it as an empty
     * string.
     */
    public static final String CHOOSE_CORPID_TEXT = "Choose a Corporate ID column";

    // LD history identifiers
    private static final String LD_HOST_HISTORY_ID =
            UploadToLDBaseNodeDialog.class.getName() + "_ldhost";
    private static final String LD_SCHROD_HISTORY_ID =
            UploadToLDBaseNodeDialog.class.getName() + "_ldschrod";
    private static final String LD_FOLDER_HISTORY_ID =
            UploadToLDBaseNodeDialog.class.getName() + "_ldfolder";

    /**
     * Shared by every dialog instance; its script is registered once here, and loadAll runs before
     * each project query in populateProjects.
     */
    static final ScriptLoader KNIME_SCRIPTS_LOADER;
    static {
        KNIME_SCRIPTS_LOADER = new ScriptLoader();
        KNIME_SCRIPTS_LOADER.addScript("knime_ld_utils.py", PythonService.location);
    }

    /**
     * Constructor for the dialog.
     */
    protected UploadToLDBaseNodeDialog(final String tabName) {
        super(tabName);
        logger = NodeLogger.getLogger(UploadToLDBaseNodeDialog.class);

        // LD host
        m_ldhostPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row at 30 pixels high while leaving its width effectively unlimited.
        m_ldhostPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JLabel hostLabel = new JLabel("LiveDesign host");
        m_LDhost = new SComboBox<String>(LD_HOST_HISTORY_ID);
        // Scales the edit icon to a square the size of the label's font, e.g. 12 by 12 for a 12
        // point font, so it lines up with the text; the same icon is reused on the suite and
        // folder rows.
        ImageIcon editIcon = new ImageIcon(IconProvider.getImageIcon("edit.png")
                .getImage().getScaledInstance(hostLabel.getFont().getSize(),
                        hostLabel.getFont().getSize(), Image.SCALE_DEFAULT));
        JLabel hostEditLabel = new JLabel(editIcon);
        hostEditLabel.setToolTipText("Select or edit LiveDesign host");
        JButton refreshBtn = new JButton("", IconProvider.getImageIcon("refresh.png"));
        refreshBtn.setToolTipText("Update protocols and projects");
        m_ldhostPanel.add(hostLabel);
        m_ldhostPanel.add(hostEditLabel);
        m_ldhostPanel.add(m_LDhost);
        m_ldhostPanel.add(refreshBtn);
        panel.add(m_ldhostPanel);

        m_LDhost.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one; reacting only to SELECTED refreshes once per change.
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    updateDialog();
                }
            }
        });

        refreshBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Goes through updateDialog, so it does nothing while updates are disabled.
                updateDialog();
            }
        });

        // Suite Selection
        JPanel suitePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        suitePanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JLabel schrodLabel = new JLabel("Draralin Suite");
        JLabel schrodEditLabel = new JLabel(editIcon);
        schrodEditLabel.setToolTipText("Select or edit LiveDesign DRARALIN path");
        m_schrodSuite = new SComboBox<String>(LD_SCHROD_HISTORY_ID);
        suitePanel.add(schrodLabel);
        suitePanel.add(schrodEditLabel);
        suitePanel.add(m_schrodSuite);
        panel.add(suitePanel);

        // Project Selection
        JPanel projPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel projLabel = new JLabel("LiveDesign project:");
        m_projectCB = new SComboBox<String>();
        // Gives the combo a selected item before the first populateProjects call, which reads the
        // current selection.
        m_projectCB.addItem(FROM_PREFERENCE_TEXT);
        projPanel.add(projLabel);
        projPanel.add(m_projectCB);
        panel.add(projPanel);
        JButton refreshProjectsBtn = new JButton("", IconProvider.getImageIcon("refresh.png"));
        refreshProjectsBtn.setToolTipText("Fetch projects from LiveDesign");
        projPanel.add(refreshProjectsBtn);
        refreshProjectsBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                boolean fetchFromHost = true;
                // Calls populateProjects directly, so unlike the host refresh button it ignores
                // m_doUpdate.
                populateProjects(fetchFromHost);
            }
        });

        // model folder
        m_folderPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_folderPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        m_modelFolder = new SComboBox<String>(LD_FOLDER_HISTORY_ID);
        m_modelFolder.addItem(FROM_PREFERENCE_TEXT);
        m_folderPanel.add(new JLabel("Folder"));
        JLabel folderEditLabel = new JLabel(editIcon);
        folderEditLabel.setToolTipText("Select or edit LiveDesign folder");
        m_folderPanel.add(folderEditLabel);
        m_folderPanel.add(m_modelFolder);
        panel.add(m_folderPanel);

        // Protocol
        m_protocolPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Left empty here; subclasses add their protocol controls to it.
        panel.add(m_protocolPanel);

        // Choose Corporate ID Column
        JPanel colsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel corpIdLabel = new JLabel("Corporate ID column:");
        m_corpIdColumn = new JComboBox<String>();
        m_corpIdColumn.addItem(CHOOSE_CORPID_TEXT);
        colsPanel.add(corpIdLabel);
        colsPanel.add(m_corpIdColumn);
        panel.add(colsPanel);

        // 3D column type
        JPanel entryTypePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_3DColumnTypeLabel = new JLabel("3D column type:");
        // Offers the values of EntryType.ALLOWED_TYPES; the saved entry_type is selected in
        // loadSettingsFrom.
        m_3DColumnTypeCB = new JComboBox<>(EntryType.ALLOWED_TYPES.toArray(new String[0]));
        entryTypePanel.add(m_3DColumnTypeLabel);
        entryTypePanel.add(m_3DColumnTypeCB);
        panel.add(entryTypePanel);

        // Command type
        JPanel cmdTypePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel cmdTypeLabel = new JLabel("Command type:");
        // The choices are the keys of the model's COMMAND_TYPES map, in that map's iteration
        // order.
        m_commandTypeCB = new JComboBox<>(UploadToLDBaseNodeModel.COMMAND_TYPES.keySet().toArray(new String[0]));
        cmdTypePanel.add(cmdTypeLabel);
        cmdTypePanel.add(m_commandTypeCB);
        panel.add(cmdTypePanel);

        JPanel overwritePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_overwriteModel = new JCheckBox("Overwrite Model");
        m_preserveModelData = new JCheckBox("Preserve Model Data");
        overwritePanel.add(m_overwriteModel);
        overwritePanel.add(m_preserveModelData);
        panel.add(overwritePanel);

        m_overwriteModel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                // Preserve Model Data can only be changed while Overwrite Model is ticked; its
                // checked state is kept while it is disabled.
                m_preserveModelData.setEnabled(m_overwriteModel.isSelected());
            }
        });

        // Shows 4 rows by 40 columns; its text is saved under pymol_script.
        m_textArea = new SScrollTextArea("PyMOL script:", "", NUM_VISIBLE_ROWS, NUM_VISIBLE_COLUMNS);
        panel.add(m_textArea);
    }

    /**
     * Hiding the row does not stop the folder value from being saved by saveSettingsTo.
     */
    protected void setFolderVisibility(final boolean visibility) {
        m_folderPanel.setVisible(visibility);
    }

    protected void enableUpdate() {
        logger.debug("Enabling updates...");
        m_doUpdate = true;
    }

    protected void disableUpdate() {
        logger.debug("Disabling updates...");
        m_doUpdate = false;
    }

    /**
     * Refreshes the project list from the LiveDesign host unless updates are disabled.
     */
    protected void updateDialog() {
        // Loading turns this off so that programmatic selections do not start host queries.
        if (!m_doUpdate) {
            logger.debug("Updating dialog is disabled.");
            return;
        }

        boolean fetchFromHost = true;
        populateProjects(fetchFromHost);
    }

    /**
     * Rebuilds the list as the two fixed entries, then, if fetchFromHost, appends the host's
     * sorted project names. It returns false when no connection or project list can be obtained,
     * leaving only the fixed entries, and true after a rebuild without fetching or a successful
     * fetch.
     */
    protected boolean populateProjects(boolean fetchFromHost) {
        // Captured before the list is cleared so the user's choice can be restored if the host
        // still offers that project.
        String lastSelectedProject = m_projectCB.getSelectedItem().toString();
        m_projectCB.removeAllItems();
        m_projectCB.addItem(FROM_PREFERENCE_TEXT);
        m_projectCB.addItem("Global");

        // This method adds overhead since requires to fetch the project list via connection.
        if (!fetchFromHost) {
            // Without a fetch the earlier selection is not restored; loadSettingsFrom selects the
            // saved project itself afterwards.
            return true;
        }

        ConnectionInformation cInfo = getConnectionInformation();

        if (cInfo == null) {
            logger.warn("Could not get LiveDesign Projects");
            return false;
        }

        // The Python helper script has to be in place before the project query runs.
        KNIME_SCRIPTS_LOADER.loadAll();
        LDItems ldProjects = PythonUtils.getLDProjects(cInfo);

        if (ldProjects == null) {
            logger.warn("Error in getting LiveDesign Projects");
            return false;
        }
        List<String> projectNames = ldProjects.sortedNames();
        projectNames.forEach(pname -> {
            // Global was already added as a fixed entry, so it is skipped here to avoid listing it
            // twice.
            if (!pname.equals("Global")) {
                m_projectCB.addItem(pname);
            }
        });
        if (m_projectCB.contains(lastSelectedProject)) {
            m_projectCB.setSelectedItem(lastSelectedProject);
        } else {
            logger.warnWithFormat("Previously selected project '%s' is not available.", lastSelectedProject);
        }
        return true;
    }

    protected ConnectionInformation getConnectionInformation() {
        // With neither a connection port nor stored credentials there is nothing to connect with,
        // so null is returned and callers treat it as failure.
        if (m_connectionInformation == null) {
            return m_connectionInformation;
        }
        if (!m_connectionPortAvailable) {
            // This code is needed when the dialog is updated by the user.
            String host = m_LDhost.getEditor().getItem().toString();
            try {
                // A host that cannot be resolved is logged and yields null, which populateProjects
                // reports as a failed fetch.
                host = LiveDesignUtils.getActualHost(host);
            } catch (InvalidSettingsException iex) {
                logger.warn(iex.getMessage());
                return null;
            }
            // Writes the host into the shared object, so each call carries the most recent entry.
            m_connectionInformation.setHost(host);
        }
        return m_connectionInformation;
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {

        // Reset on every load so a connection from an earlier opening does not carry over.
        m_connectionInformation = null;
        // Input port 1 is the optional connection port; port 0 is the data table read further
        // down.
        int cPort = 1;
        if (specs[cPort] != null) {
            // Get the host from the connections port and make LD
            // host not editable.
            ConnectionInformationPortObjectSpec pos = (ConnectionInformationPortObjectSpec) specs[cPort];
            m_connectionInformation = pos.getConnectionInformation();
            // The connection supplies the host, so the host row is hidden rather than left
            // editable.
            m_ldhostPanel.setVisible(false);
            m_connectionPortAvailable = true;
        } else {
            // It's OK to not getting credentials here but
            // user has to enter the login and password.
            m_ldhostPanel.setVisible(true);

            Map.Entry<String, String> credentials = null;
            try {
                // A credentials error is logged, not thrown, so the dialog still opens, but
                // projects cannot be fetched without a connection.
                credentials = LiveDesignUtils.getCredentials(getCredentialsProvider());
            } catch (IllegalArgumentException iaEx) {
                logger.warn(iaEx.getMessage());
            }
            if (credentials != null) {
                m_connectionInformation = new ConnectionInformation();
                m_connectionInformation.setLoginMode("credentials");
                m_connectionInformation.setUser(credentials.getKey());
                m_connectionInformation.setPassword(credentials.getValue());
            } else {
                m_connectionInformation = null;
            }
            m_connectionPortAvailable = false;

            // Filling and selecting in the host combo fires its item listener; turning updates off
            // keeps that from fetching projects before the saved settings are applied.
            disableUpdate();
            // Load LD Host
            m_LDhost.loadFromHistory();
            // The placeholder is inserted ahead of the history entries so it is the first choice.
            m_LDhost.insertItemAt(FROM_PREFERENCE_TEXT, 0);
            String host = "";
            try {
                host = settings.getString("ldhost");
            } catch (InvalidSettingsException e) {
                // Pass
            }
            // A saved host missing from the history is added so that it can be selected.
            if (!host.isEmpty() && !m_LDhost.contains(host)) {
                m_LDhost.addItem(host);
            }
            m_LDhost.setSelectedItem(host);
            enableUpdate();
        }

        // Get the job name
        m_jobname = UploadToLDBaseNodeModel.getJobName(UploadToLDNodeModel.nodeName + "_");

        // Fetch LD projects from the host only when a specific project is saved in the settings.
        String projectName = "";
        try {
            projectName = settings.getString("ldproject");
        } catch (InvalidSettingsException e) {
            // pass
        }
        boolean fetchFromHost;
        // The blank, preference and Global values exist after a rebuild without fetching, so the
        // host is queried only for a named project. Example: saved "Global" gives fetchFromHost
        // false and is selected from the fixed entries, while saved "ProjA" triggers a fetch.
        if (projectName.isBlank() || projectName.equals(FROM_PREFERENCE_TEXT) || projectName.equals("Global")) {
            fetchFromHost = false;
        } else {
            fetchFromHost = true;
        }
        boolean status = populateProjects(fetchFromHost);

        // Load LD Project
        if (status) {
            if (m_projectCB.contains(projectName)) {
                m_projectCB.setSelectedItem(projectName);
            } else {
                logger.warnWithFormat("The project '%s' is not found in the host.", projectName);
            }
        } else if (!projectName.isBlank()) {
            // The host could not be reached, so the saved project is kept as it is.
            m_projectCB.addItem(projectName);
            m_projectCB.setSelectedItem(projectName);
        }

        // Load model folder
        m_modelFolder.loadFromHistory();
        // Inserted after loading the history so the placeholder sits at index 0.
        m_modelFolder.insertItemAt(FROM_PREFERENCE_TEXT, 0);
        String modelFolder = "";
        try {
            modelFolder = settings.getString("folder");
        } catch (InvalidSettingsException e) {
            // Pass
        }
        if (!modelFolder.isEmpty() && !m_modelFolder.contains(modelFolder)) {
            m_modelFolder.addItem(modelFolder);
        }
        m_modelFolder.setSelectedItem(modelFolder);

        m_schrodSuite.loadFromHistory();
        m_schrodSuite.insertItemAt(SAME_AS_CURRENT_TEXT, 0);
        // Both inserts go to index 0, so the list ends up as From the Preferences, then Same as
        // current, then the history entries.
        m_schrodSuite.insertItemAt(FROM_PREFERENCE_TEXT, 0);
        String schrodSuite = "";
        try {
            schrodSuite = settings.getString("schrod_suite");
        } catch (InvalidSettingsException e) {
            // pass
        }
        if (!schrodSuite.isEmpty() && !m_schrodSuite.contains(schrodSuite)) {
            m_schrodSuite.addItem(schrodSuite);
        }
        m_schrodSuite.setSelectedItem(schrodSuite);

        try {
            m_overwriteModel.setSelected(settings.getBoolean("overwrite_model"));
        } catch (InvalidSettingsException e) {
            // pass
        }
        try {
            m_preserveModelData.setSelected(settings.getBoolean("preserve_model_data"));
        } catch (InvalidSettingsException e) {
            // pass
        }
        // Two clicks leave the loaded checked state as it was but fire the action listener, so
        // Preserve Model Data is enabled or disabled to match the loaded Overwrite Model value.
        m_overwriteModel.doClick();
        m_overwriteModel.doClick();

        // Corporate ID column
        DataTableSpec inSpecs = (DataTableSpec) specs[0];
        m_corpIdColumn.removeAllItems();
        m_corpIdColumn.addItem(CHOOSE_CORPID_TEXT);
        // Only string-typed columns of the input table are offered as Corporate ID candidates.
        inSpecs.forEach(colSpec -> {
            if (colSpec.getType().equals(StringCell.TYPE)) {
                m_corpIdColumn.addItem(colSpec.getName());
            }
        });
        String corpCol = "";
        try {
            corpCol = settings.getString("corp_id_column");
            // A blank value is what saveSettingsTo writes when the placeholder was chosen; if the
            // fallback is blank as well, the uneditable combo keeps the placeholder selected.
            if (corpCol.isBlank()) {
                // Fall back to the first String column when none is selected.
                corpCol = UploadToLDBaseNodeModel.getDefaultCorporateIdColumn(inSpecs);
                if (corpCol.isBlank()) {
                    logger.warn("No String column available in input for Corporate ID column.");
                } else {
                    logger.warnWithFormat("No Corporate ID column selected. Choosing the first String column '%s' as default.", corpCol);
                }
            }
            m_corpIdColumn.setSelectedItem(corpCol);
        } catch (InvalidSettingsException isex) {
            logger.warnWithFormat("The column '%s' is not found in input table.", corpCol);
        }

        try {
            m_3DColumnTypeCB.setSelectedItem(settings.getString("entry_type"));
        } catch (InvalidSettingsException isex) {
            isex.printStackTrace();
        }
        // Enable 3D column type only when MaestroCell columns are in the input.
        boolean has3DColumn = false;
        // Stops at the first MaestroCell column, since one is enough to enable the choice.
        for (DataColumnSpec colSpec : inSpecs) {
            if (colSpec.getType().equals(MaestroCell.TYPE)) {
                has3DColumn = true;
                break;
            }
        }
        m_3DColumnTypeCB.setEnabled(has3DColumn);
        m_3DColumnTypeLabel.setEnabled(has3DColumn);

        try {
            m_commandTypeCB.setSelectedItem(settings.getString("command_type"));
        } catch (InvalidSettingsException isex) {
            isex.printStackTrace();
        }

        try {
            m_textArea.setText(settings.getString("pymol_script"));
        } catch (InvalidSettingsException isex) {
            isex.printStackTrace();
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

        // LD host
        String currentHost = m_LDhost.getEditor().getItem().toString();
        // Placeholder values are saved but not added to the history, where they would duplicate
        // the entry inserted on load.
        if (!currentHost.equals(FROM_PREFERENCE_TEXT)) {
            m_LDhost.addToHistory();
        }
        // Saves the editor text so a typed host is kept even if it was not chosen from the list.
        settings.addString("ldhost", currentHost);

        // Project
        settings.addString("ldproject", m_projectCB.getSelectedItem().toString());

        // Model folder url
        String modelFolder = m_modelFolder.getEditor().getItem().toString();
        if (!modelFolder.equals(FROM_PREFERENCE_TEXT)) {
            m_modelFolder.addToHistory();
        }
        settings.addString("folder", modelFolder);

        // DRARALIN
        String draralin = m_schrodSuite.getEditor().getItem().toString();
        // Both suite placeholders are kept out of the history for the same reason as the host
        // placeholder.
        if (!draralin.equals(FROM_PREFERENCE_TEXT) && !draralin.equals(SAME_AS_CURRENT_TEXT)) {
            m_schrodSuite.addToHistory();
        }
        settings.addString("schrod_suite", draralin);

        // Overwrite Model
        settings.addBoolean("overwrite_model", m_overwriteModel.isSelected());

        // Preserve model data
        settings.addBoolean("preserve_model_data", m_preserveModelData.isSelected());

        // Corporate ID Column
        String corpCol = m_corpIdColumn.getSelectedItem().toString();
        if (CHOOSE_CORPID_TEXT.equals(corpCol)) {
            // Saved as an empty string, so the next load falls back to the default Corporate ID
            // column.
            corpCol = "";
            logger.error("No column selected for Corporate ID column");
        }
        settings.addString("corp_id_column", corpCol);

        // Saved even when the combo is disabled because the input has no 3D column.
        settings.addString("entry_type", m_3DColumnTypeCB.getSelectedItem().toString());

        // Command Type
        settings.addString("command_type", m_commandTypeCB.getSelectedItem().toString());

        // PyMOL scripts
        settings.addString("pymol_script", m_textArea.getText());
    }
}
