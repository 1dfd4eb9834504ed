/*
 * Builds the settings dialog for the RRHO entropy script node. It holds an include-ligands
 * checkbox, a force-field combo box filled from the model's allowed force fields, and text fields
 * for radius and maximum processor count, alongside the input column and job control parts set up
 * through the SchrodNodeDialogPane base class. loadSettingsFrom fills the widgets from stored
 * settings under the model's CFG_ keys and keeps that settings object. saveSettingsTo first copies
 * the kept object, then calls the base class, then writes the widget values, so keys present at
 * load time that this dialog does not manage are carried through on save.
 */
package com.draralin.knime.node.rrhoentropy;

import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class ScriptRRHOEntropyNodeDialog extends SchrodNodeDialogPane {

    /**
     * Maximum width of the force-field combo box; its height comes from the label size.
     */
    private static final int PANEL_WIDTH = 500;
    private JCheckBox m_includeInput;
    private JLabel includeInput_label;
    JPanel includeInput_panel;

    private JComboBox m_forceField_ComboBox;
    private JLabel m_forceField_lab;


    private JTextField m_radius;
    private JLabel radius_label;
    JPanel radius_panel;

    private JTextField m_maxNumProcs;
    private JLabel maxNumProcs_label;
    JPanel maxNumProcs_panel;

    protected ScriptRRHOEntropyNodeDialog(final String title) {
        super("ScriptRRHOEntropy");

        logger = NodeLogger.getLogger(ScriptRRHOEntropyNodeDialog.class);

        // Passes the model's list of accepted input types to the base class for its input column
        // part.
        addInputColumn(ScriptRRHOEntropyNodeModel.m_allowedInputTypes);

         addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);

         includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
         includeInput_label = new JLabel("Include ligands in output");
         includeInput_panel.add(includeInput_label);
         m_includeInput = new JCheckBox();
         includeInput_panel.add(m_includeInput);
         this.panel.add(includeInput_panel);

        JPanel m_forceField_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_forceField_panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), ""));
        Box forceField_fileBox = Box.createHorizontalBox();

        // Choices come from the model's m_allowedFFLDs collection, in that collection's iteration
        // order.
        m_forceField_ComboBox = new JComboBox<>(
                ScriptRRHOEntropyNodeModel.m_allowedFFLDs
                        .toArray());
        JPanel forceField_stringChooserLabelBox = new JPanel();
        forceField_stringChooserLabelBox.setLayout(new FlowLayout());
        {
            JPanel forceField_fillP = new JPanel();
            forceField_stringChooserLabelBox.add(forceField_fillP);
            m_forceField_lab = new JLabel("Force Field:");
            // Height is the label's preferred height plus 6 pixels. With a 16-pixel label, the
            // combo is capped at 500 x 22 and cannot grow taller inside the box.
            int cbHeight_forceField = m_forceField_lab
                    .getPreferredSize().height + 6;

            Dimension cbSize = new Dimension(PANEL_WIDTH,
                            cbHeight_forceField);
            m_forceField_ComboBox.setMaximumSize(cbSize);
            forceField_stringChooserLabelBox.add(m_forceField_lab);
            JPanel forceField_flowBox = new JPanel(new FlowLayout());
            forceField_flowBox.add(forceField_stringChooserLabelBox);
            {
                forceField_flowBox
                    .add(m_forceField_ComboBox);
            }
            forceField_fileBox.add(forceField_flowBox);
        }
        m_forceField_panel.add(forceField_fileBox);

        m_forceField_ComboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {

            }
        });

        Component editor_forceField = m_forceField_ComboBox.getEditor().getEditorComponent();
        if (editor_forceField instanceof JTextComponent) {
            Document d = ((JTextComponent)editor_forceField).getDocument();
            d.addDocumentListener(new DocumentListener() {

                @Override
                public void changedUpdate(DocumentEvent e) {
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                }
            });
        }

        this.panel.add(m_forceField_panel);


        radius_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        radius_label = new JLabel("Radius");
        radius_panel.add(radius_label);
        // The width of 15 given here is replaced by the later setColumns(5) calls on both text
        // fields.
        m_radius = new JTextField(15);
        radius_panel.add(m_radius);

        this.panel.add(radius_panel);

        maxNumProcs_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        maxNumProcs_label = new JLabel("Maxiumum Number Of Processors");
        maxNumProcs_panel.add(maxNumProcs_label);
        m_maxNumProcs = new JTextField(15);
        maxNumProcs_panel.add(m_maxNumProcs);

        m_radius.setColumns(5);

        m_maxNumProcs.setColumns(5);

    }

    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {

        // Kept so saveSettingsTo can copy every stored key before writing this dialog's own
        // values.
        _settings = settings;
        _specs = specs;

        try {
            // The base class loads its part first. If any of the four keys below is absent,
            // getBoolean or getString throws InvalidSettingsException.
            super.loadSettingsFrom(settings, specs);

            m_includeInput.setSelected(settings
                    .getBoolean(ScriptRRHOEntropyNodeModel.CFG_INCLUDE_INPUT));

            m_forceField_ComboBox.setSelectedItem(settings
                    .getString(ScriptRRHOEntropyNodeModel.CFG_FORCE_FIELD));

            m_radius.setText(settings.getString(
                    ScriptRRHOEntropyNodeModel.CFG_RADIUS));

            m_maxNumProcs.setText(settings.getString(
                    ScriptRRHOEntropyNodeModel.CFG_MAX_NUM_PROCS));

        } catch (InvalidSettingsException ex) {
            // The framework treats NotConfigurableException as "dialog cannot be opened"; the
            // original message is kept.
            throw new NotConfigurableException(ex.getMessage());

        }

    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {

        // Null if the dialog never loaded settings; then only the keys written below reach the
        // output.
        if (_settings != null) {
            _settings.copyTo(settings);
        }
        // Runs after the copy, so values written by the base class replace copied ones under the
        // same keys.
        super.saveSettingsTo(settings);
        settings.addBoolean(ScriptRRHOEntropyNodeModel.CFG_INCLUDE_INPUT,
                m_includeInput.isSelected());
        try {
            // An editable combo may hold typed text that is not in the list, so its editor item is
            // read; otherwise the selected item is used. Any exception, such as a null selection,
            // falls back to an empty string so the save still completes.
            if (this.m_forceField_ComboBox.isEditable()) {
                settings.addString(ScriptRRHOEntropyNodeModel.CFG_FORCE_FIELD,
                        this.m_forceField_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(ScriptRRHOEntropyNodeModel.CFG_FORCE_FIELD,
                        this.m_forceField_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(ScriptRRHOEntropyNodeModel.CFG_FORCE_FIELD, "");
        }
        // Radius and processor count are stored as the raw field text; no number check happens
        // here.
        settings.addString(ScriptRRHOEntropyNodeModel.CFG_RADIUS,
                m_radius.getText());

        settings.addString(ScriptRRHOEntropyNodeModel.CFG_MAX_NUM_PROCS,
               m_maxNumProcs.getText());

    }

}
