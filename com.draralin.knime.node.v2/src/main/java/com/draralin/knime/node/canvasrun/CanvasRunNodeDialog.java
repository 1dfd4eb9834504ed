/*
 * Builds the settings pane, adding to the base pane an input column chooser and a row with a
 * checkbox, an editable path box and a Browse button for picking an existing project directory.
 * The checkbox turns the path box and button on and off through onUseExistingProjectClicked.
 * loadSettingsFrom also calls that method after restoring the checkbox, so the controls match the
 * saved state. saveSettingsTo writes the checkbox and the trimmed path text under the model's
 * config keys, and refuses to save when the checkbox is on and the path is empty or does not
 * exist.
 */
package com.draralin.knime.node.canvasrun;

import com.draralin.knime.util.SKFileFilter;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 *	Dialog for CanvasRunNode
 *
 */
public class CanvasRunNodeDialog extends SchrodNodeDialogPane
{
	/**
	 * When selected, the run appends to the project at the path in m_projectURL instead of
	 * creating a new one; this box also decides whether the other two controls are enabled.
	 */
	private JCheckBox m_useExistingProj;
	/**
	 * Editable so a path can be typed; both the Browse handler and saveSettingsTo read the editor
	 * text rather than the selected item, so typed text that was never committed is still used.
	 */
	private JComboBox<String> m_projectURL;
	private JButton m_browse;

	/**
     * New pane for configuring the node dialog.
     */
    protected CanvasRunNodeDialog(String tabName)
    {
        // Hands the model's allowed input and output type lists to the base pane, which also
        // provides the inherited panel and logger fields used below.
        super(tabName, CanvasRunNodeModel.m_allowedInputTypes, CanvasRunNodeModel.m_allowedOutputTypes);
        logger = NodeLogger.getLogger(CanvasRunNodeDialog.class);
        addInputColumn();

        m_useExistingProj = new JCheckBox("Use existing Canvas project:");
        m_projectURL  = new JComboBox<>();
        m_projectURL.setEditable(true);
        m_browse = new JButton("Browse...");

        JPanel projPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Caps the row at 30 pixels high while allowing any width, so the row does not grow taller
        // when the parent layout has spare space.
        projPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
        projPanel.add(m_useExistingProj);
        projPanel.add(m_projectURL);
        projPanel.add(Box.createHorizontalStrut(5));
        projPanel.add(m_browse);
        panel.add(projPanel);

        m_browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Seeds the chooser with the typed path; blank text falls back to the JVM's
                // working directory.
                String currentFile = m_projectURL.getEditor().getItem().toString();
                if (currentFile.trim().isEmpty()) {
                    currentFile = System.getProperties().getProperty("user.dir");
                }
                JFileChooser chooser = new JFileChooser(currentFile);
                // The filter's display name and the cnv extension only shape what the chooser
                // lists; the directories-only mode below is what limits the selection.
                SKFileFilter cnvFilter = new SKFileFilter(new String[] {"cnv"}, "Canvas Project");
                chooser.setFileFilter(cnvFilter);
                // Canvas projects are directories
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Modal, anchored to the button; cancelling leaves the path box unchanged.
                int returnVal = chooser.showOpenDialog(m_browse);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    String selectedFile = chooser.getSelectedFile().getAbsolutePath();
                    // Setting the selected item also updates the editor text that saveSettingsTo
                    // reads.
                    m_projectURL.setSelectedItem(selectedFile);
                }
            }
        });

        m_useExistingProj.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onUseExistingProjectClicked();
            }
        });
    }

    /**
     * Enables the path box and button exactly when the checkbox is selected. It is called both
     * from the checkbox listener and after loading, because setSelected does not fire
     * ActionListeners.
     */
    protected void onUseExistingProjectClicked()
    {
        m_projectURL.setEnabled(m_useExistingProj.isSelected());
        m_browse.setEnabled(m_useExistingProj.isSelected());
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
        super.loadSettingsFrom(settings, specs);
        // A missing key makes getBoolean or getString throw InvalidSettingsException, which is
        // turned into NotConfigurableException so the dialog will not open with incomplete
        // settings.
        try {
            m_useExistingProj.setSelected(settings.getBoolean(CanvasRunNodeModel.CFG_USE_EXISTING_PROJ));
             onUseExistingProjectClicked();
            m_projectURL.setSelectedItem(settings.getString(CanvasRunNodeModel.CFG_PROJECT_URL));
        } catch (InvalidSettingsException isex) {
            throw new NotConfigurableException(isex.getMessage());
        }
    }
   
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        super.saveSettingsTo(settings);
   
        
       // With the checkbox off, the path text is still saved without validation, so it survives
       // toggling the box.
       settings.addBoolean(CanvasRunNodeModel.CFG_USE_EXISTING_PROJ, m_useExistingProj.isSelected());
    String projPath = m_projectURL.getEditor().getItem().toString().trim();
       
        // Any existing file or directory passes. For example, blank text gives the first message,
        // and a path such as /tmp/a.cnv that is absent gives the second.
        if (m_useExistingProj.isSelected()) {
            if (projPath.isEmpty())
                throw new InvalidSettingsException("An existing Canvas project must be selected first.");
            else if (!new File(projPath).exists())
                throw new InvalidSettingsException("Canvas project entered does not exist.");
        }
       
        settings.addString(CanvasRunNodeModel.CFG_PROJECT_URL, projPath);
    }

}
