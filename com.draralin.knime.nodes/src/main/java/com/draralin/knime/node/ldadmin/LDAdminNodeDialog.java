/*
 * Builds the settings dialog for every LiveDesign admin node variant, laying out rows from the
 * Command it receives. Host, input column and extra arguments always appear; the second column,
 * protocol, folder, projects, suite and PyMOL rows are created only when the matching flag is set.
 * loadSettingsFrom fills the widgets from stored settings and the first input spec, and
 * saveSettingsTo writes them back under the same keys. Optional widget fields stay null unless
 * created, so each access is guarded by the constructor's flag test, and those tests must stay in
 * step.
 */
package com.draralin.knime.node.ldadmin;

import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.SComboBox;
import com.draralin.knime.util.SchrodNodeDialogPane;
import com.draralin.knime.util.ScriptLoader;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the "LDAdmin" Node.
 * Python-based LiveDesign node
 */
public class LDAdminNodeDialog extends SchrodNodeDialogPane
{

    /**
     * Fixed at construction. Its flags decide which of the optional widget fields below are
     * created; the rest stay null.
     */
    private Command m_command;

    private SComboBox<String> m_LDhost;

    private JTextField m_protocol;

    private JComboBox<String> m_folderColumn;

    private JTextField m_modelFolder;

    private JTextField m_projects;

    private SComboBox<String> m_schrodSuite;

    private JTextField m_pymol;

    private JComboBox<String> m_inputColumn2;

    private JTextField m_extraArgs;

    public static final String CHOOSE_NEW_NAME_TEXT =
        "Choose New name column";

    /**
     * Separate history keys keep the host list and the suite list from mixing.
     */
    private static final String LD_HOST_HISTORY_ID =
            LDAdminNodeDialog.class.getName() + "_ldhost";

    private static final String LD_SCHROD_HISTORY_ID =
            LDAdminNodeDialog.class.getName() + "_ldschrod";


    /**
     * Load script used in node model
     */
    final static ScriptLoader KNIME_SCRIPTS_LOADER = new ScriptLoader();

    /**
     * Register the LiveDesign helper script
     */
    static {
        // Runs once when the class loads, registering the helper script with the shared loader
        // before any dialog is built.
        KNIME_SCRIPTS_LOADER.addScript("knime_ld_utils.py", PythonService.location);
    }

    protected LDAdminNodeDialog(String tabName, Command command)
    {
        super(tabName);
        logger = NodeLogger.getLogger(LDAdminNodeDialog.class);
        m_command = command;

        JPanel ldhostPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row height at 30 pixels while allowing any width.
        ldhostPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        JLabel label = new JLabel("LiveDesign host:");
        m_LDhost = new SComboBox<String>(LD_HOST_HISTORY_ID);
        ldhostPanel.add(label);
        ldhostPanel.add(m_LDhost);
        panel.add(ldhostPanel);

        // Builds the first column label. List mode gives parent id. Otherwise it is the type
        // (blank for generic) plus filepath for upload, id for generic, or name. For example, a
        // model download gives Column containing model name:.
        String labelText1 = "";
        if (m_command.isList()) {
            labelText1 = "parent id";
        } else {
            String itemType = m_command.type().equals(Command.GENERIC) ? "" : m_command.type();
            String subLabel = "name";
            if (command.isUpload()) {
                subLabel = "filepath";
            } else if (m_command.isGeneric()) {
                subLabel = "id";
            }
            labelText1 = String.format("%s %s",itemType, subLabel);
        }
        addInputColumn(String.format("Column containing %s:", labelText1));

        // One combo box serves both roles; when both flags are set, the new-name role wins for the
        // label and the placeholder.
        if (m_command.hasNewName() || m_command.hasReference()) {
            JPanel colsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));

            m_inputColumn2 = new JComboBox<String>();
            String labelText2 = "";
            if (m_command.hasNewName()) {
                labelText2 = "Column containing New name (optional):";
                // The placeholder entry lets the new name stay unset; saveSettingsTo turns it back
                // into an empty string.
                m_inputColumn2.addItem(CHOOSE_NEW_NAME_TEXT);
            } else {
                labelText2 = String.format("Column containing reference %s file:", m_command.type());
            }
            colsPanel.add(new JLabel(labelText2));
            colsPanel.add(m_inputColumn2);

            panel.add(colsPanel);
        }

        if (m_command.hasProtocol()) {
            JPanel protPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            protPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
            m_protocol = new JTextField(30);
            protPanel.add(new JLabel("LiveDesign Protocol:"));
            protPanel.add(m_protocol);

            panel.add(protPanel);
        }

        if (m_command.hasFolder()) {
            JPanel folderColumnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            m_folderColumn = new JComboBox<String>();
            // Sentinel first entry; string columns are appended in loadSettingsFrom once the input
            // spec is known.
            m_folderColumn.addItem("Use Default Folder");
            folderColumnPanel.add(new JLabel("Column containing folder name"));
            folderColumnPanel.add(m_folderColumn);
            panel.add(folderColumnPanel);

            JPanel folderPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            folderPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
            m_modelFolder = new JTextField(30);
            folderPanel.add(new JLabel("Default Folder:"));
            folderPanel.add(m_modelFolder);

            panel.add(folderPanel);
        }

        if (m_command.hasProjects()) {
            JPanel projectsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            m_projects = new JTextField(30);
            m_projects.setToolTipText("Comma separated list of Project names");
            projectsPanel.add(new JLabel("Projects:"));
            projectsPanel.add(m_projects);
            panel.add(projectsPanel);
        }

        if (m_command.hasDraralin()) {
            JPanel suitePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            suitePanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
            JLabel label2 = new JLabel("Draralin Suite:");
            m_schrodSuite = new SComboBox<String>(LD_SCHROD_HISTORY_ID);
            suitePanel.add(label2);
            suitePanel.add(m_schrodSuite);
            panel.add(suitePanel);
        }

        if (m_command.hasPymol()) {
            JPanel pymolPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            pymolPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
            m_pymol = new JTextField(30);
            pymolPanel.add(new JLabel("PyMOL Location:"));
            pymolPanel.add(m_pymol);

            panel.add(pymolPanel);
        }

        // Extra arguments are offered for every command, so they are loaded and saved without a
        // flag check.
        JPanel extraArgsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        extraArgsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        m_extraArgs = new JTextField(30);
        extraArgsPanel.add(new JLabel("Extra arguments:"));
        extraArgsPanel.add(m_extraArgs);

        panel.add(extraArgsPanel);
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        super.loadSettingsFrom(settings, specs);

        /*
         * Fill the host combo box from its history and the saved setting
         */
        m_LDhost.loadFromHistory();
        // Inserted at index 0 after the history is read, so the preference choice comes first.
        m_LDhost.insertItemAt("From the Preferences", 0);
        String host = "";
        // A missing key leaves host empty. A saved host absent from the history is added so it can
        // be selected, but an empty one is never added.
        try {
            host = settings.getString("ldhost");
        } catch (InvalidSettingsException e) {
            // Old settings are fine
        }
        if (!host.isEmpty() && !m_LDhost.contains(host)) {
            m_LDhost.addItem(host);
        }
        m_LDhost.setSelectedItem(host);

        if (m_command.hasProtocol()) {
            try {
                m_protocol.setText(settings.getString("ldprotocol"));
            } catch (InvalidSettingsException e) {
                // Old settings are fine
             }
        }

        if (m_command.hasFolder()) {
            // The list is rebuilt on each load because the input table may have changed. The
            // sentinel is re-added first, then only the string-typed columns of the first input
            // spec.
            m_folderColumn.removeAllItems();
            m_folderColumn.addItem("Use Default Folder");
            specs[0].forEach(colSpec -> {
                if (colSpec.getType().equals(StringCell.TYPE)) {
                    m_folderColumn.addItem(colSpec.getName());
                }
            });
            String folderColumn = "";
            try {
                // The saved selection is applied only when the key exists. Otherwise Use Default
                // Folder stays selected, because the first item added to an emptied combo box
                // becomes its selection.
                folderColumn = settings.getString("folder_column");
                m_folderColumn.setSelectedItem(folderColumn);
            } catch (InvalidSettingsException e) {
                // Old settings are fine
            }
            try {
                m_modelFolder.setText(settings.getString("default_folder"));
            } catch (InvalidSettingsException e) {
                // Old settings are fine
             }
        }

        if (m_command.hasProjects()) {
            try {
                m_projects.setText(settings.getString("projects"));
            } catch (InvalidSettingsException e) {
                // Old settings are fine
              }
        }

        if (m_command.hasDraralin()) {
            m_schrodSuite.loadFromHistory();
            // Two inserts at index 0 leave From the Preferences first and Same as current second,
            // followed by the history entries.
            m_schrodSuite.insertItemAt("Same as current", 0);
            m_schrodSuite.insertItemAt("From the Preferences", 0);
            String schrodSuite = "";
            try {
                schrodSuite = settings.getString("schrod_suite");
            } catch (InvalidSettingsException e) {
                // Old settings are fine
            }
            // A saved suite outside the history is added, matching the host handling, so it can be
            // selected.
            if (!schrodSuite.isEmpty() && !m_schrodSuite.contains(schrodSuite)) {
                m_schrodSuite.addItem(schrodSuite);
            }
            m_schrodSuite.setSelectedItem(schrodSuite);
        }

        if (m_command.hasPymol()) {
            try {
                m_pymol.setText(settings.getString("pymol_path"));
            } catch (InvalidSettingsException e) {
                // Old settings are fine
             }
        }

        // Rebuilt like the folder list. The placeholder is re-added only for the new-name role, so
        // the reference role offers string columns only.
        if (m_command.hasNewName() || m_command.hasReference()) {
            m_inputColumn2.removeAllItems();
            if (m_command.hasNewName()) {
                m_inputColumn2.addItem(CHOOSE_NEW_NAME_TEXT);
            }
            specs[0].forEach(colSpec -> {
                if (colSpec.getType().equals(StringCell.TYPE)) {
                    m_inputColumn2.addItem(colSpec.getName());
                }
            });
            String newNameCol = "";
            try {
                newNameCol = settings.getString("column_name_2");
                m_inputColumn2.setSelectedItem(newNameCol);
            } catch (InvalidSettingsException e) {
                // Old settings are fine
            }
        }

        try {
            m_extraArgs.setText(settings.getString("extra_args"));
        } catch (InvalidSettingsException e) {
            // old settings are fine
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        super.saveSettingsTo(settings);

        // Skipped when the box has no selection, for example in the reference role with no string
        // columns in the input; column_name_2 is then not written.
        if ((m_command.hasNewName() || m_command.hasReference()) && (m_inputColumn2.getSelectedItem() != null)) {
            String input2 = m_inputColumn2.getSelectedItem().toString();
            if (CHOOSE_NEW_NAME_TEXT.equals(input2)) {
                input2 = "";
            }
            settings.addString("column_name_2", input2);
        }

        /*
         * Write into settings and add item to the list
         */
        String currentHost = m_LDhost.getEditor().getItem().toString();
        // The preference sentinel is saved as a setting but kept out of the history.
        if (!currentHost.equals("From the Preferences")) {
            m_LDhost.addToHistory();
        }
        settings.addString("ldhost", currentHost);

        if (m_command.hasProtocol()) {
            settings.addString("ldprotocol", m_protocol.getText());
        }

        if (m_command.hasFolder()) {
            // Unlike the new-name placeholder, the folder sentinel is stored as its literal text.
            String folderColumn = m_folderColumn.getSelectedItem().toString();
            settings.addString("folder_column", folderColumn);
            settings.addString("default_folder", m_modelFolder.getText());
        }

        if (m_command.hasProjects()) {
            settings.addString("projects", m_projects.getText());
        }

        if (m_command.hasDraralin()) {
            String draralin = m_schrodSuite.getEditor().getItem().toString();
            // Both sentinel entries are written to settings but not added to the suite history.
            if (!draralin.equals("From the Preferences")
                    && !draralin.equals("Same as current")) {
                m_schrodSuite.addToHistory();
            }
            settings.addString("schrod_suite", draralin);
        }

        if (m_command.hasPymol()) {
            settings.addString("pymol_path", m_pymol.getText());
        }

        settings.addString("extra_args", m_extraArgs.getText());
    }

}
