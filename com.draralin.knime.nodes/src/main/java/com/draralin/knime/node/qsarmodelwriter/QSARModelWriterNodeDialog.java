/*
 * Builds the configuration dialog for the model writer. It combines the inherited input-column
 * choice with an editable combo box for a destination directory, filled either by typing or
 * through a directory chooser. loadSettingsFrom puts the saved directory at the top of the combo
 * box and selects it. saveSettingsTo reads back whatever text is in the box's editor and rejects
 * blank input. The setting key is the one the node model uses, so both sides read and write the
 * same value.
 */
package com.draralin.knime.node.qsarmodelwriter;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class QSARModelWriterNodeDialog extends SchrodNodeDialogPane
{
    private JComboBox m_destDirectory_ComboBox;

    protected QSARModelWriterNodeDialog(String tabName)
    {
        // Passes the model's accepted input types and an empty second array to the shared dialog
        // base.
        super(tabName, QSARModelWriterNodeModel.m_allowedInputTypes, new String[0]);

        addInputColumn();

        JPanel browsePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        panel.add(browsePanel);
        browsePanel.add(new JLabel("Choose destination directory:"));

        m_destDirectory_ComboBox = new JComboBox();
        // Editable so a path can be typed directly; saveSettingsTo reads the editor text, not only
        // list entries.
        m_destDirectory_ComboBox.setEditable(true);

        browsePanel.add(m_destDirectory_ComboBox);

        JButton browse = new JButton("Browse...");
        browsePanel.add(browse);

        browse.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                // Set up file chooser context and show file chooser
                JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
                // Restricted to directories, matching the node model's check that the destination
                // is an existing directory.
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Parented to the dialog panel's container so the chooser opens relative to the
                // dialog.
                int returnVal = chooser.showSaveDialog(getPanel().getParent());

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // If user doesn't hit cancel, add the directory
                    String selFile = chooser.getSelectedFile().getAbsolutePath();

                    // The chosen path goes to the front of the list and is selected, so it is what
                    // saveSettingsTo reads next.
                    MAEFileUtils.addItemAtBeginning(m_destDirectory_ComboBox, selFile);
                    m_destDirectory_ComboBox.setSelectedItem(selFile);
                }

            }

        });

        JPanel helpTextPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        final JLabel helpText = new JLabel("Choose an existing directory location to write the QSAR model files");
        helpTextPanel.add(helpText);
        panel.add(helpTextPanel);

    }

    /** {@inheritDoc} */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException
    {
        try {
            // The base class loads its own settings first; a missing directory key then throws,
            // and the catch below turns that into NotConfigurableException, which keeps the dialog
            // from opening.
            super.loadSettingsFrom(settings, specs);

            final String destDir = settings.getString(QSARModelWriterNodeModel.CFG_DEST_DIRECTORY);

            // The stored directory becomes the first, selected entry, so reopening shows the last
            // saved value.
            MAEFileUtils.addItemAtBeginning(m_destDirectory_ComboBox, destDir);
            m_destDirectory_ComboBox.setSelectedItem(destDir);

        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
    {
        super.saveSettingsTo(settings);

        // Reading the editor instead of the selected item picks up text typed but not yet
        // committed; surrounding whitespace is dropped, so a value like "   " becomes empty and
        // fails the save.
        final String destDir = m_destDirectory_ComboBox.getEditor().getItem().toString().trim();
        if (destDir.isEmpty()) {
            throw new InvalidSettingsException("Need to set destination directory");
        }

        settings.addString(QSARModelWriterNodeModel.CFG_DEST_DIRECTORY, destDir);

    }
}
