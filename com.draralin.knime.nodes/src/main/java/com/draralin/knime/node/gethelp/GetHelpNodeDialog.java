/*
 * Settings dialog for choosing a backend executable and the option passed to it to get help text.
 * The backend combo is editable and is filled from a shared StringHistory. The list is filtered to
 * paths that still exist, plus $DRARALIN-prefixed entries. Browsing, combo actions and saving each
 * add the current location to that history. Loading and saving call the superclass first and then
 * handle the backend and help-option keys defined by GetHelpNodeModel.
 */
package com.draralin.knime.node.gethelp;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.StringHistory;

/**
 * Dialog for the GetHelp node
 * 
 */
public class GetHelpNodeDialog extends SchrodNodeDialogPane {
    /**
     * History key shared by every instance of this dialog, so locations entered in one node are
     * offered in others.
     */
    public static final String HISTORY_INSTANCE = "GetHelp_Locations";

    JComboBox<String> m_backendLocation;
    JTextField m_helpOption;

    protected GetHelpNodeDialog(final String tabName) {
        super(tabName);
        logger = NodeLogger.getLogger(GetHelpNodeDialog.class);

        JLabel backendLabel = new JLabel("Backend location:");
        m_backendLocation = new JComboBox<String>();
        // Editable so that typed paths, including $DRARALIN-prefixed ones, are accepted; the code
        // reads the editor text rather than the selection.
        m_backendLocation.setEditable(true);
        final JButton m_browseButton = new JButton("Browse...");
        JPanel browsePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row height at 30 pixels while leaving its width effectively unbounded.
        browsePanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        browsePanel.add(backendLabel);
        browsePanel.add(m_backendLocation);
        browsePanel.add(Box.createHorizontalStrut(5));
        browsePanel.add(m_browseButton);
        panel.add(browsePanel);

        JPanel optionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel optionLabel = new JLabel("Help option:");
        m_helpOption = new JTextField(GetHelpNodeModel.DEFAULT_HELP_OPTION);
        m_helpOption.setColumns(10);
        optionPanel.add(optionLabel);
        optionPanel.add(m_helpOption);
        panel.add(optionPanel);

        m_browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Reads the editor text, so a path that has been typed but not yet committed still
                // decides where the chooser opens.
                String currentFile = m_backendLocation.getEditor().getItem()
                        .toString();
                JFileChooser chooser;

                // Opens at the current path if it exists; otherwise it opens at the location in
                // MAEFileUtils.draralin.
                if (new File(currentFile).exists()) {
                    chooser = new JFileChooser(currentFile);
                } else {
                    chooser = new JFileChooser(MAEFileUtils.draralin);
                }

                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                int returnVal = chooser.showOpenDialog(m_browseButton);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = chooser.getSelectedFile();
                    String abspath = selectedFile.getAbsolutePath();
                    // The chosen file goes into the history straight away and becomes the combo's
                    // current item.
                    StringHistory.getInstance(HISTORY_INSTANCE).add(abspath);
                    m_backendLocation.setSelectedItem(abspath);
                }
            }
        });

        // Each combo action, whether a selection or a committed edit, records the current text in
        // the history.
        m_backendLocation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                addCurrentBackendToHistory();
            }
        });
    }

    /**
     * Returns the editor text even when it is empty, but records only non-empty text.
     */
    private String addCurrentBackendToHistory() {
        String location = m_backendLocation.getEditor().getItem().toString();
        if (!location.isEmpty()) {
            StringHistory.getInstance(HISTORY_INSTANCE).add(location);
        }
        return location;
    }

    /**
     * Works for any history key and returns the kept entries in the order the history gives them.
     */
    public static ArrayList<String> getValidFileHistory(final String filename) {
        ArrayList<String> validLocations = new ArrayList<String>();
        for (String location : StringHistory.getInstance(filename)
                .getHistory()) {
            // Paths starting with $DRARALIN are kept without a file check, because the model
            // expands that prefix at run time. Other paths are dropped once the file no longer
            // exists.
            if ((location.startsWith("$DRARALIN"))
                    || (new File(location).exists())) {
                validLocations.add(location);
            }
        }
        return validLocations;
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
        super.loadSettingsFrom(settings, specs);
        try {
            ArrayList<String> historyFiles = getValidFileHistory(HISTORY_INSTANCE);
            // Clears the list before refilling it so that reopening the dialog does not duplicate
            // entries.
            m_backendLocation.removeAllItems();
            for (String str : historyFiles) {
                m_backendLocation.addItem(str);
            }
            // The stored backend is selected even if it was filtered out of the list; the editable
            // combo still shows it.
            m_backendLocation.setSelectedItem(settings
                    .getString(GetHelpNodeModel.CFG_BACKEND));
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }
        // Read separately so that a failure names the help-option key on its own.
        try {
            m_helpOption.setText(settings
                    .getString(GetHelpNodeModel.CFG_HELP_OPTION));
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        super.saveSettingsTo(settings);
        try {
            // Saving also records the backend in the history. Any exception is swallowed, so a
            // failure leaves the settings without the keys not yet added.
            String currentBackend = addCurrentBackendToHistory();
            settings.addString(GetHelpNodeModel.CFG_BACKEND, currentBackend);
            settings.addString(GetHelpNodeModel.CFG_HELP_OPTION,
                    m_helpOption.getText());
        } catch (Exception e) {
            // do nothing
        }
    }
}
