/*
 * Builds a grid preference page over the plug-in's preference store, covering local paths, job
 * hosts and their CPU counts, output and logging options, LiveDesign settings and a license status
 * editor. createFieldEditors creates and registers each editor in display order. Host combos are
 * filled from JobHostManager, and the LiveDesign combos from StringHistory lists. When the
 * LiveDesign host changes, loadLDProfile refills the Draralin, project and base folder editors
 * from that host's stored profile. performOk stores every editor, records new LiveDesign entries
 * in history and writes those three values back into the host's profile. The editor fields are
 * shared by these methods, so createFieldEditors must run before performOk or any listener.
 */
package com.draralin.workbench.ui.preferences;

import com.draralin.jface.preference.ListFieldEditor;
import com.draralin.knime.util.JobHost;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.LDProfile;
import com.draralin.knime.util.LiveDesignUtils;
import com.draralin.knime.util.MyDirectoryFieldEditor;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.util.StringHistory;

/***
 * Schr\u00f6dinger global preference page
 */
public class MainPreferencePage extends FieldEditorPreferencePage
                               implements IWorkbenchPreferencePage {

    /**
     * The plug-in's preference store, taken in the constructor and applied again in init.
     */
    IPreferenceStore store;

    private MyDirectoryFieldEditor m_tempDirEditor;
    private MyDirectoryFieldEditor m_draralinDirEditor;
    private FileFieldEditor m_pymolExecFileEditor;

    /**
     * LiveDesign editors; loadLDProfile and saveLDProfile move the Draralin, project and base
     * folder values between these editors and the per-host profile.
     */
    private ListFieldEditor m_LDhostListEditor;
    private ListFieldEditor m_LDSchrodListEditor;
    private StringFieldEditor m_LDProjectStringEditor;
    private ListFieldEditor m_LDBaseFolderListEditor;

    /**
     * Local job host editors; the primary and secondary lists are built from the same host array.
     */
    private ListFieldEditor m_hostListEditor;
    private ListFieldEditor m_priHostListEditor;
    private IntegerFieldEditor m_priHostCpuIntFieldEditor;
    private ListFieldEditor m_secHostListEditor;
    private IntegerFieldEditor m_secHostCpuIntFieldEditor;
    private BooleanFieldEditor m_delTempFilesBooleanFieldEditor;
    private IntegerFieldEditor m_numLinesIntFieldEditor;
    private StringFieldEditor m_ooCmdStringFieldEditor;
    private LicenseStatusFieldEditor m_licenseStatusFieldEditor;

    /**
     * Size passed to StringHistory.getInstance in getHistory, which caps each LiveDesign combo's
     * history list.
     */
    private static final int HISTORY_MAX_ENTRIES = 5;
    /**
     * History ids are the class name plus a suffix, e.g.
     * "com.draralin.workbench.ui.preferences.MainPreferencePage_ldhost". Renaming the class or
     * a suffix starts an empty history, and earlier entries are no longer read.
     */
    private static final String LD_HOST_HISTORY_ID = MainPreferencePage.class.getName() + "_ldhost";
    /**
     * Same naming scheme as the host history id.
     */
    private static final String LD_SCHROD_HISTORY_ID = MainPreferencePage.class.getName() + "_ldschrod";
    private static final String LD_BASEFOLDER_HISTORY_ID = MainPreferencePage.class.getName()+ "_ld_basefolder";
    /**
     * This is always the first choice in the LiveDesign Draralin combo, and performOk never
     * records it in the history.
     */
    private static final String SAME_AS_CURRENT_TEXT = "Same as current";

    final static NodeLogger LOGGER = NodeLogger.getLogger(MainPreferencePage.class);

    public MainPreferencePage() {
        // GRID places each editor's label and controls in columns; the separators, labels and
        // button added later span three of them.
        super(GRID);
        setDescription("Schr\u00f6dinger global preferences");
        store = DraralinUIPlugin.getDefault().getPreferenceStore();
        setPreferenceStore(store);
    }

    @Override
    public boolean performOk() {
        // Every registered editor writes its value to the store here, so the store already holds
        // the edited values when the steps below run.
        boolean result = super.performOk();

        // store preference values into system properties
        DraralinUIPlugin.setSystemProperties();

        // store non-empty LiveDesign host, draralin, and base folder values in history
        String ldHost = m_LDhostListEditor.getStringValue();
        // An empty host is stored as the preference but never added to the history.
        if (!ldHost.isEmpty()) {
            addToHistory(LD_HOST_HISTORY_ID, ldHost);
        }
        String ldDraralin = m_LDSchrodListEditor.getStringValue();
        // The placeholder is already the first combo entry, so adding it to history would list it
        // twice.
        if (!ldDraralin.isEmpty() && !SAME_AS_CURRENT_TEXT.equals(ldDraralin)) {
            addToHistory(LD_SCHROD_HISTORY_ID, ldDraralin);
        }
        String ldBaseFolder = m_LDBaseFolderListEditor.getStringValue();
        // The default folder is always listed first in the combo, so it is kept out of the history
        // to avoid a duplicate entry.
        if (!ldBaseFolder.isEmpty() && !ldBaseFolder.equals(PreferenceConstants.DEFAULT_LD_BASE_FOLDER)) {
            addToHistory(LD_BASEFOLDER_HISTORY_ID, ldBaseFolder);
        }

        // Runs after the history steps and uses the same editor values that super.performOk just
        // stored.
        saveLDProfile();


        // Only the result of super.performOk is returned; the history and profile steps never
        // change it.
        return result;
    }

    /**
     * A horizontal rule spanning three columns, the width of a directory editor row (label, text,
     * browse button).
     */
    private void addSeparator() {
        Label label = new Label(getFieldEditorParent(), SWT.SEPARATOR | SWT.HORIZONTAL);
        label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
    }

    /**
     * A left-aligned heading spanning the same three columns as addSeparator.
     */
    private void addLabel(String text) {
        Label label = new Label(getFieldEditorParent(), SWT.LEFT);
        label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
        label.setText(text);
    }

    @Override
    public void createFieldEditors() {
        Composite parent = getFieldEditorParent();

        m_tempDirEditor = new MyDirectoryFieldEditor(PreferenceConstants.P_TEMP_DIRECTORY,
                                                  "Directory for temporary files", parent);
        // An empty temp directory marks the page invalid.
        m_tempDirEditor.setEmptyStringAllowed(false);
        addField(m_tempDirEditor);
        // keyPressed fires before the keystroke edits the text and keyReleased after it, so
        // valueChanged runs once with the old text and once with the new.
        m_tempDirEditor.getTextControl(parent).addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
                m_tempDirEditor.valueChanged();
            }

            @Override
            public void keyReleased(KeyEvent e) {
                m_tempDirEditor.valueChanged();
            }
        });

        // the preference is disabled when the DRARALIN environment variable is set
        String draralin = System.getenv("DRARALIN");
        // A non-empty DRARALIN environment variable disables this editor. An empty variable
        // counts as unset.
        boolean enable_schro_pref = true;
        // Default hint appended to the label when the editor stays enabled.
        String msg = "\n(you should restart KNIME after changing this value)";
        if (draralin != null && !draralin.isEmpty()) {
            enable_schro_pref = false;
            msg = "\n(To enable this, restart KNIME after unsetting DRARALIN environment)";
        }
        m_draralinDirEditor = new MyDirectoryFieldEditor( PreferenceConstants.P_DRARALIN,
             "DRARALIN installation location" + msg,
             parent);
        m_draralinDirEditor.setEmptyStringAllowed(true);
        addField(m_draralinDirEditor);
        // Disabling affects only the widget; the field is still loaded and stored with the others.
        m_draralinDirEditor.setEnabled(enable_schro_pref, parent);
        m_draralinDirEditor.getTextControl(parent).addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
                m_draralinDirEditor.valueChanged();
            }

            @Override
            public void keyReleased(KeyEvent e) {
                m_draralinDirEditor.valueChanged();
            }
        });

        // the preference is disabled when the PYMOL4MAESTRO environment variable is set
        String pymol4maestro = System.getenv("PYMOL4MAESTRO");
        // Reset so the DRARALIN hint is not carried over into the PyMOL label.
        msg = "";
        boolean enable_pymol_pref = true;
        // As with DRARALIN, only a non-empty PYMOL4MAESTRO variable disables the PyMOL field.
        if (pymol4maestro != null && !pymol4maestro.isEmpty()) {
            enable_pymol_pref = false;
            msg = "\n(To enable this, restart KNIME after unsetting PYMOL4MAESTRO environment)";
        }
        // The boolean is FileFieldEditor's enforceAbsolute argument, so relative paths are
        // accepted; VALIDATE_ON_KEY_STROKE rechecks the value as it is typed.
        m_pymolExecFileEditor = new FileFieldEditor( PreferenceConstants.P_PYMOL4MAESTRO,
                "PyMOL executable" + msg,
                false /* check file exists */,
                FileFieldEditor.VALIDATE_ON_KEY_STROKE,
              parent);
        m_pymolExecFileEditor.setEmptyStringAllowed(true);
        addField(m_pymolExecFileEditor);
        m_pymolExecFileEditor.setEnabled(enable_pymol_pref, parent);

        // Default host for new nodes, taken from the stored preference
        m_hostListEditor = new ListFieldEditor(
                                         PreferenceConstants.P_DEFAULT_HOST,
                                         "Default Host for new nodes",
                                         35,
                                         SWT.NONE,
                                         parent,
                                         JobHostManager.getHostNames(true).toArray(new String[0]));
        m_hostListEditor.setEmptyStringAllowed(false);

        // Read from the store before addField loads the editor.
        String m_defaultHost = store.getString(PreferenceConstants.P_DEFAULT_HOST);

        if (m_defaultHost == null || m_defaultHost.isEmpty() ||
                !JobHostManager.hasHost(m_defaultHost)) {
            // Not found, so fall back to localhost, the default choice
            m_defaultHost = "localhost";
        }
        if (m_defaultHost != null) {
            // When JobHostManager knows the host, the combo shows the host's toString form, the
            // same form PreferenceInitializer stores as the default.
            Optional<JobHost> jHost = JobHostManager.getJobHost(m_defaultHost);
            if (jHost.isPresent()) {
                m_hostListEditor.setStringValue(jHost.get().toString());
            }
            else {
                // Unknown to JobHostManager, so the bare name is shown instead.
                m_hostListEditor.setStringValue(m_defaultHost);
            }
        }
        addField(m_hostListEditor);


        //Primary host
        List<String> hosts = JobHostManager.getHostNames(false);
        // Removing PRIMARY_HOST and SECONDARY_HOST keeps the primary and secondary choices from
        // naming themselves; remove does nothing if a name is absent.
        hosts.remove("PRIMARY_HOST");
        hosts.remove("SECONDARY_HOST");
        m_priHostListEditor = new ListFieldEditor(
                                         PreferenceConstants.P_PRIMARY_HOST,
                                         "Primary Host",
                                         35,
                                         SWT.NONE,
                                         parent,
                                         hosts.toArray(new String[0]));
        m_priHostListEditor.setEmptyStringAllowed(false);

        String priHost = store.getString(PreferenceConstants.P_PRIMARY_HOST);

        if (priHost == null || priHost.isEmpty() ||
                !JobHostManager.hasHost(priHost)) {
            // Not found, so fall back to localhost, the default choice
            priHost = "localhost";
        }
        // Unlike the default host, the primary host is shown as the bare name.
        m_priHostListEditor.setStringValue(priHost);

        addField(m_priHostListEditor);

        // The last argument limits the text to 5 characters, and IntegerFieldEditor's default
        // range is 0 upward, so 0 to 99999 can be entered.
        m_priHostCpuIntFieldEditor = new IntegerFieldEditor(PreferenceConstants.P_PRIMARY_HOST_CPUS,
                                                            "Primary Host CPUs",
                                                            parent, 5);
        addField(m_priHostCpuIntFieldEditor);

        //Secondary host
        m_secHostListEditor = new ListFieldEditor(
                                         PreferenceConstants.P_SECONDARY_HOST,
                                         "Secondary Host",
                                         35,
                                         SWT.NONE,
                                         parent,
                                         hosts.toArray(new String[0]));
        m_secHostListEditor.setEmptyStringAllowed(false);

        String secHost = store.getString(PreferenceConstants.P_SECONDARY_HOST);

        if (secHost == null || secHost.isEmpty() ||
                !JobHostManager.hasHost(secHost)) {
            // Not found, so fall back to localhost, the default choice
            secHost = "localhost";
        }
        m_secHostListEditor.setStringValue(secHost);

        addField(m_secHostListEditor);

        m_secHostCpuIntFieldEditor = new IntegerFieldEditor(PreferenceConstants.P_SECONDARY_HOST_CPUS,
                                                            "Secondary Host CPUs",
                                                            parent, 5);
        addField(m_secHostCpuIntFieldEditor);

        // Three radio buttons in three columns; the stored value is each pair's second string,
        // equal here to its label.
        RadioGroupFieldEditor outputColumnStructure =
                new RadioGroupFieldEditor(PreferenceConstants.P_OUTPUT_COLUMN_STRUCTURE,
                        "Output Column Structure: (applicable for some nodes only)", 3,
                        new String[][]{{"Input plus Output", PreferenceConstants.P_OUTPUT_INCLUDE},
                                {"Output replaces Input", PreferenceConstants.P_OUTPUT_UPDATE},
                                {"Output only", PreferenceConstants.P_OUTPUT_NOTHING}}, parent);
        addField(outputColumnStructure);

        m_delTempFilesBooleanFieldEditor =
                new BooleanFieldEditor(PreferenceConstants.P_DELETE_TEMP_FILES_AFTER_SUCCESSFUL,
                                       "Delete temporary files after a node successfully executes",
                                                   parent);
        addField(m_delTempFilesBooleanFieldEditor);

        // Same 5-character limit as the CPU fields.
        m_numLinesIntFieldEditor =
                new IntegerFieldEditor(PreferenceConstants.P_NUMBER_OF_LINES_SHOWN_WHEN_FAILURE,
                                       "Number of log lines shown when a node fails", parent, 5);
        addField(m_numLinesIntFieldEditor);

        m_ooCmdStringFieldEditor = new
                StringFieldEditor(PreferenceConstants.P_OPEN_OFFICE_CALC_CMD_LINE,
                                       "Open Office Spreadsheet Command Line", parent);
        addField(m_ooCmdStringFieldEditor);


        addSeparator();

        addLabel("LiveDesign preferences");

        // The combo lists at most HISTORY_MAX_ENTRIES earlier hosts, and setEditable lets a new
        // host be typed in.
        m_LDhostListEditor = new ListFieldEditor(PreferenceConstants.P_LD_HOST,
                                                 "LiveDesign host",
                                                 35, 1, parent, getHistory(LD_HOST_HISTORY_ID));
        m_LDhostListEditor.setEditable(true);
        m_LDhostListEditor.setEmptyStringAllowed(true);
        addField(m_LDhostListEditor);

        // Reload the LiveDesign profile whenever the host is changed or selected
        final CCombo hostCombo = m_LDhostListEditor.getComboControl(parent);
        // The text is remembered on focus gain. On focus loss the profile reloads only if the text
        // changed, so tabbing through the field does not overwrite LiveDesign values edited below.
        hostCombo.addFocusListener(new FocusAdapter() {
            private String origText = "";
            @Override
            public void focusGained(FocusEvent e) {
                origText = m_LDhostListEditor.getStringValue();
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (origText.equals(m_LDhostListEditor.getStringValue())) {
                    return;
                }
                loadLDProfile();
            }
        });

        // Picking a host from the list reloads at once, with no wait for focus loss.
        hostCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                loadLDProfile();
            }
        });

        // button to delete all tokens
        Button deleteAllTokens = new Button(getFieldEditorParent(), SWT.CENTER);
        deleteAllTokens.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 3, 1));
        deleteAllTokens.setText("Delete all tokens");
        deleteAllTokens.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Tokens are deleted only when the user confirms.
                if (!MessageDialog.openQuestion(getShell(), "Delete all tokens", "Do you want to delete all SSO tokens?")) {
                    return;
                }
                LOGGER.info("Deleting all tokens...");
                LiveDesignUtils.deleteAllTokens();
            }
        });


        // The list is the placeholder followed by at most HISTORY_MAX_ENTRIES stored
        // installations.
        List<String> schrodHistory = new ArrayList<String>();
        schrodHistory.add(SAME_AS_CURRENT_TEXT);
        schrodHistory.addAll(Arrays.asList(getHistory(LD_SCHROD_HISTORY_ID)));
        m_LDSchrodListEditor = new ListFieldEditor(PreferenceConstants.P_LD_DRARALIN,
                                                 "Draralin installation on the LiveDesign host",
                                                 35, 1, parent, schrodHistory.toArray(new String[0]));
        m_LDSchrodListEditor.setEditable(true);
        m_LDSchrodListEditor.setEmptyStringAllowed(true);
        addField(m_LDSchrodListEditor);

        String projectHelpMsg = "\n(if not found, fallback is 'KNIME' and then 'Global')";
        m_LDProjectStringEditor = new StringFieldEditor(PreferenceConstants.P_LD_PROJECT,
                                                 "LiveDesign Project\n" + "(if not found, fallback is 'KNIME' and then 'Global')",
                                                 parent);
        addField(m_LDProjectStringEditor);

        // The default folder comes first, then the stored folders.
        List<String> baseFolderHistory = new ArrayList<String>();
        baseFolderHistory.add(PreferenceConstants.DEFAULT_LD_BASE_FOLDER);
        baseFolderHistory.addAll(Arrays.asList(getHistory(LD_BASEFOLDER_HISTORY_ID)));
        m_LDBaseFolderListEditor = new ListFieldEditor(PreferenceConstants.P_LD_BASE_FOLDER,
                                                 "LiveDesign Base Folder for Models",
                                                 35, 1, parent, baseFolderHistory.toArray(new String[0]));
        m_LDBaseFolderListEditor.setEditable(true);
        m_LDBaseFolderListEditor.setEmptyStringAllowed(true);
        addField(m_LDBaseFolderListEditor);

        addSeparator();

        // Added last, after the separator, below the LiveDesign group.
        m_licenseStatusFieldEditor = new LicenseStatusFieldEditor(parent);
        addField(m_licenseStatusFieldEditor);
    }

    /**
     * Fills the Draralin, project and base folder editors from the stored profile of the
     * current host. If no profile is stored, a new LDProfile(host) supplies the values. If reading
     * fails with InvalidSettingsException, the editors are left as they are.
     */
    private void loadLDProfile() {
        String host = m_LDhostListEditor.getStringValue();
        Optional<LDProfile> profileOpt = Optional.empty();
        try {
            profileOpt = LDProfile.getFromPreference(host);
        } catch (InvalidSettingsException ex) {
            // Do nothing
            return;
        }
        LOGGER.debugWithFormat("Loading LD profile from preferences for %s", host);
        // A missing profile yields a fresh LDProfile, so a new host replaces all three editor
        // values instead of keeping the previous host's.
        LDProfile profile = profileOpt.isPresent() ? profileOpt.get() : new LDProfile(host);

        // These values stay only in the editors until performOk stores them.
        m_LDSchrodListEditor.setStringValue(profile.draralin());
        m_LDProjectStringEditor.setStringValue(profile.project());
        m_LDBaseFolderListEditor.setStringValue(profile.modelBaseFolder());
    }

    /**
     * Fetches the host's stored profile or creates a new one, overwrites its Draralin, project and
     * base folder values from the editors, and saves it. If reading the profile throws
     * InvalidSettingsException, nothing is saved and no message is shown.
     */
    private void saveLDProfile() {
        String host = m_LDhostListEditor.getStringValue();
        Optional<LDProfile> profileOpt = Optional.empty();
        try {
            profileOpt = LDProfile.getFromPreference(host);
        } catch (InvalidSettingsException ex) {
            // Do nothing
            return;
        }
        LOGGER.debugWithFormat("Saving LD profile to preferences for %s", host);
        LDProfile profile = profileOpt.isPresent() ? profileOpt.get() : new LDProfile(host);

        profile.setDraralin(m_LDSchrodListEditor.getStringValue());
        profile.setProject(m_LDProjectStringEditor.getStringValue());
        profile.setModelBaseFolder(m_LDBaseFolderListEditor.getStringValue());
        profile.saveToPreference();
    }

    /** Add an entry to the history field with a non-empty name.
     * @param historyId the identifier used to store and retrieve a history of strings
     * @param entry the string to add to the list
     */
    private void addToHistory(String historyId, String entry){
        // Every caller passes one of the non-empty history id constants.
        if(historyId.isEmpty()) {
            return;
        }
        StringHistory.getInstance(historyId).add(entry);
    }

    /** Retrieve the history of values added to a field with the identifier historyId
     * @param historyId the identifier of the history list.
     * @return the stored history entries
     */
    private String[] getHistory(String historyId) {
        // Returns the history with its size limited to HISTORY_MAX_ENTRIES; the combos built from
        // it are filled only once, in createFieldEditors.
        return StringHistory.getInstance(historyId, HISTORY_MAX_ENTRIES).getHistory();
    }


    /**
     * The constructor has already set this same store; the call sets it once more.
     */
    @Override
    public void init(IWorkbench workbench) {
        setPreferenceStore(store);
    }
}
