/*
 * Dialog panel that lets a user type a location or pick one with a file browser, and moves that
 * string into and out of node settings under one config key. The browse button opens a
 * JFileChooser seeded with the panel's selection mode, its filters and the current text, and
 * writes the chosen absolute path back into the editable combo box. Reading always goes through
 * getSelectedFile, which takes the editor's text while the box is editable. saveSettingsTo writes
 * the location first and only then rejects an empty one. When a history ID has been set, it also
 * records the location in that shared history, and setHistoryId uses the same history to fill the
 * box.
 */
package com.draralin.knime.components;

import com.draralin.knime.util.SKFileFilter;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.StringHistory;

/**
 * A labelled file selector: an editable combo box holding the location (with the entries of its
 * history) and a "Browse..." button. The location is stored as a string under the config key
 * given to the constructor.
 */
public class SFileChooser extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JPanel m_parent;

    private final String m_configKey;

    private final JLabel m_label = new JLabel("Select file:");

    private final JComboBox<String> m_fileCombo = new JComboBox<>();

    private final JButton m_browseButton = new JButton("Browse...");

    private final List<FileFilter> m_filters = new ArrayList<>();

    private int m_selectionMode = JFileChooser.FILES_ONLY;

    /**
     * Null until setHistoryId is called. While it is null, saving records nothing in any history.
     */
    private String m_historyId = null;

    public SFileChooser(final JPanel parent, final String configKey) {
        super(new FlowLayout(FlowLayout.LEADING));
        m_parent = parent;
        m_configKey = configKey;
        m_fileCombo.setEditable(true);
        // The prototype fixes the box's preferred width to that string's width, so long history
        // entries do not widen the panel.
        m_fileCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        add(m_label);
        add(m_fileCombo);
        add(m_browseButton);
        m_browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                browse();
            }
        });
    }

    /**
     * Builds a new chooser on each press, so filters and the mode set since the last press take
     * effect. If the dialog is cancelled, the combo box is left as it was.
     */
    private void browse() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(m_selectionMode);
        for (FileFilter filter : m_filters) {
            chooser.addChoosableFileFilter(filter);
        }
        if (!m_filters.isEmpty()) {
            // The first filter added is the one preselected when there are any.
            chooser.setFileFilter(m_filters.get(0));
        }
        String current = getSelectedFile();
        // An empty location leaves the chooser at its default directory instead of selecting a
        // file named "".
        if (!current.isEmpty()) {
            chooser.setSelectedFile(new File(current));
        }
        if (chooser.showOpenDialog(m_parent) == JFileChooser.APPROVE_OPTION) {
            m_fileCombo.setSelectedItem(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    public void setLabel(final String label) {
        m_label.setText(label);
    }

    public void addFileFilter(final SKFileFilter filter) {
        m_filters.add(filter);
    }

    /**
     * Adds one filter that accepts what any of the given filters accepts.
     */
    public void addFileFilters(final List<SKFileFilter> filters) {
        // The list is copied, so later changes to the caller's list do not change this filter.
        final List<SKFileFilter> all = new ArrayList<>(filters);
        m_filters.add(new FileFilter() {
            @Override
            public boolean accept(final File f) {
                return all.stream().anyMatch(filter -> filter.accept(f));
            }

            @Override
            public String getDescription() {
                StringBuilder desc = new StringBuilder();
                // Descriptions are joined with ", " and nothing before the first, so filters
                // described "A" and "B" give "A, B".
                all.forEach(filter -> desc.append(desc.length() == 0 ? "" : ", ").append(filter.getDescription()));
                return desc.toString();
            }
        });
    }

    public void setFileSelectionMode(final int mode) {
        m_selectionMode = mode;
    }

    /**
     * Fills the combo box with the locations remembered under this ID.
     */
    public void setHistoryId(final String historyId) {
        m_historyId = historyId;
        // The current item is saved first because removeAllItems clears the selection, and it is
        // put back after the refill.
        Object selected = m_fileCombo.getSelectedItem();
        m_fileCombo.removeAllItems();
        for (String entry : StringHistory.getInstance(historyId).getHistory()) {
            m_fileCombo.addItem(entry);
        }
        m_fileCombo.setSelectedItem(selected);
    }

    /**
     * @return the location typed or chosen, trimmed; empty if there is none
     */
    public String getSelectedFile() {
        // In an editable box the editor holds typed text that may not be committed as the
        // selection yet, so it is read directly.
        Object item = m_fileCombo.isEditable() ? m_fileCombo.getEditor().getItem() : m_fileCombo.getSelectedItem();
        return item == null ? "" : item.toString().trim();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Disabling a JPanel does not disable its children, so each child is switched as well.
        super.setEnabled(enabled);
        m_label.setEnabled(enabled);
        m_fileCombo.setEnabled(enabled);
        m_browseButton.setEnabled(enabled);
    }

    public void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        // A missing key gives "". Both the selection and the editor are set, since getSelectedFile
        // reads the editor.
        String location = settings.getString(m_configKey, "");
        m_fileCombo.setSelectedItem(location);
        m_fileCombo.getEditor().setItem(location);
    }

    /**
     * Stores the location and remembers it in the history.
     *
     * @throws InvalidSettingsException if no location is given
     */
    public void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        String location = getSelectedFile();
        // The location is written before the emptiness check, so an empty string reaches the
        // settings even though the exception follows.
        settings.addString(m_configKey, location);
        if (location.isEmpty()) {
            throw new InvalidSettingsException("No file selected.");
        }
        if (m_historyId != null) {
            StringHistory.getInstance(m_historyId).add(location);
        }
    }
}
