/*
 * Builds the settings dialog for the command node on top of SchrodNodeDialogPane's input-column
 * and output-column controls. It adds a per-row checkbox, an extra command-line argument field, an
 * optional pre-processing script and the main command script. Each script area has its own
 * UndoManager bound to Ctrl+Z and Ctrl+Y, and its key listener re-lays out the panel as text is
 * typed. Changing the input column or the output type re-runs setRunForEachRow. loadSettingsFrom
 * fills the widgets and saveSettingsTo writes them back under the model's keys and two literal
 * keys.
 */
package com.draralin.knime.node.maestrocmd;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.knime.bio.types.PdbValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * <code>NodeDialog</code> for the "MaestroCmd" Node.
 */
public class MaestroCmdNodeDialog extends SchrodNodeDialogPane {

    /**
     * Saved under CFG_FOR_EACH_ROW. setRunForEachRow may force it on and lock it.
     */
    private JCheckBox m_forEachRow;

    private JTextField m_addToCmdLine;

    /**
     * Toggling this runs the listener below, which also sets the script area's colour and enabled
     * state.
     */
    private JCheckBox m_enablePreCmdScript;

    private JTextArea m_preCmdScript;

    private JTextArea m_cmdLine;

    /**
     * Initial size of the pre-processing script area, in text rows and columns.
     */
    final static int NUM_VISIBLE_ROWS = 4;

    final static int NUM_VISIBLE_COLUMNS = 40;

    /**
     * New pane for configuring the MaestroCmd node.
     */
    protected MaestroCmdNodeDialog(String tabName) {
        // The superclass receives the model's allowed input and output types, and its input column
        // and output type combo boxes are used by setRunForEachRow.
        super("MaestroCmd", MaestroCmdNodeModel.m_allowedInputTypes,
                MaestroCmdNodeModel.m_allowedOutputTypes);
        logger = NodeLogger.getLogger(MaestroCmdNodeDialog.class);

        // input column selection
        addInputColumn();

        // output column selection
        addOutputColumnStructure();

        this.m_forEachRow = new JCheckBox("Run command for each input row");
        JPanel forEachRowPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        forEachRowPanel.add(this.m_forEachRow);
        this.panel.add(forEachRowPanel);

        JPanel addToCmdLinePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel addToCmdLineLabel = new JLabel(
                "Additional String on Command Line");
        addToCmdLinePanel.add(addToCmdLineLabel);
        this.m_addToCmdLine = new JTextField(15);
        addToCmdLinePanel.add(this.m_addToCmdLine);
        this.panel.add(addToCmdLinePanel);

        JPanel enablePreCmdPanel = new JPanel(
                new FlowLayout(FlowLayout.LEADING));
        this.m_enablePreCmdScript = new JCheckBox(
                "Pre-processing Command Script:");
        enablePreCmdPanel.add(this.m_enablePreCmdScript);
        this.panel.add(enablePreCmdPanel);

        JPanel preCmdPanel = new JPanel(new BorderLayout());
        this.m_preCmdScript = new JTextArea("", NUM_VISIBLE_ROWS,
                NUM_VISIBLE_COLUMNS);
        // Gray is the text colour shown while the checkbox keeps the area disabled.
        this.m_preCmdScript.setDisabledTextColor(Color.GRAY);
        JScrollPane preCmdScrollPane = new JScrollPane(this.m_preCmdScript);
        preCmdPanel.add("Center", preCmdScrollPane);
        this.panel.add(preCmdPanel);

        // install the undo/redo support for the preCmdScript
        final UndoManager m_preCmdUndo = new UndoManager();
        final Document m_preCmdDoc = this.m_preCmdScript.getDocument();
        // Listen for undo and redo events
        m_preCmdDoc.addUndoableEditListener(new UndoableEditListener() {

            public void undoableEditHappened(UndoableEditEvent evt) {
                // Each edit is recorded here, so the Undo and Redo actions below step through the
                // typing history of this area only.
                m_preCmdUndo.addEdit(evt.getEdit());
            }
        });

        // Create an undo action and add it to the text component
        this.m_preCmdScript.getActionMap().put("Undo", new AbstractAction(
                "Undo") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    // canUndo is checked first, so pressing Ctrl+Z with an empty history does
                    // nothing. The catch also absorbs a refused undo.
                    if (m_preCmdUndo.canUndo()) {
                        m_preCmdUndo.undo();
                    }
                } catch (CannotUndoException e) {
                }
            }
        });

        // Bind the undo action to ctl-Z
        this.m_preCmdScript.getInputMap().put(
                KeyStroke.getKeyStroke("control Z"), "Undo");

        // Create a redo action and add it to the text component
        this.m_preCmdScript.getActionMap().put("Redo", new AbstractAction(
                "Redo") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (m_preCmdUndo.canRedo()) {
                        m_preCmdUndo.redo();
                    }
                } catch (CannotRedoException e) {
                }
            }
        });

        // Bind the redo action to ctl-Y
        this.m_preCmdScript.getInputMap().put(
                KeyStroke.getKeyStroke("control Y"), "Redo");

        // Listen for keypresses in the preCmd script and re-layout the panel
        this.m_preCmdScript.addKeyListener(new KeyAdapter() {
            // Re-lays out the whole dialog panel after each keystroke so the scroll pane can
            // resize.
            public void keyTyped(KeyEvent e) {
                getPanel().invalidate();
                getPanel().revalidate();
                getPanel().validate();
                getPanel().repaint();
            }
        });

        this.m_enablePreCmdScript.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Enabling the area overwrites its text with PREPROCESS_COMMANDS, but only when an
                // input column spec is selected. Disabling keeps the text and restores the panel
                // background.
                boolean status = m_enablePreCmdScript.isSelected();

                Color bgColor = panel.getBackground();
                if (status)
                {
                    Object inputCol = components.m_inputColumn
                            .getSelectedItem();
                    // Enabling with no input column leaves the current text in place.
                    if (inputCol != null && inputCol instanceof DataColumnSpec) {
                        // get the list of the commands to start with...
                        String preCmds = MaestroCmdNodeModel.PREPROCESS_COMMANDS;
                        m_preCmdScript.setText(preCmds);
                        m_preCmdScript.setCaretPosition(0);
                    }
                    bgColor = Color.WHITE;
                }
                m_preCmdScript.setBackground(bgColor);
                m_preCmdScript.setEnabled(status);
            }
        });

        JPanel cmdScriptPanel = new JPanel(new BorderLayout());
        JLabel cmdScriptLabel = new JLabel("Command script:");
        cmdScriptPanel.add("North", cmdScriptLabel);

        this.m_cmdLine = new JTextArea("", 5, 15);

        // Install the undo/redo support for the cmd line
        final UndoManager m_cmdLine_undo = new UndoManager();
        // The command script area gets a separate UndoManager from the pre-processing area, so
        // each keeps its own history.
        final Document m_cmdLine_doc = this.m_cmdLine.getDocument();
        // Listen for undo and redo events
        m_cmdLine_doc.addUndoableEditListener(new UndoableEditListener() {

            public void undoableEditHappened(UndoableEditEvent evt) {
                m_cmdLine_undo.addEdit(evt.getEdit());
            }
        });

        // Create an undo action and add it to the text component
        this.m_cmdLine.getActionMap().put("Undo", new AbstractAction(
                "Undo") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (m_cmdLine_undo.canUndo()) {
                        m_cmdLine_undo.undo();
                    }
                } catch (CannotUndoException e) {
                }
            }
        });

        // Bind the undo action to ctl-Z
        this.m_cmdLine.getInputMap().put(
                KeyStroke.getKeyStroke("control Z"), "Undo");

        // Create a redo action and add it to the text component
        this.m_cmdLine.getActionMap().put("Redo", new AbstractAction(
                "Redo") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (m_cmdLine_undo.canRedo()) {
                        m_cmdLine_undo.redo();
                    }
                } catch (CannotRedoException e) {
                }
            }
        });

        // Bind the redo action to ctl-Y
        this.m_cmdLine.getInputMap().put(
                KeyStroke.getKeyStroke("control Y"), "Redo");

        JScrollPane cmdLine_scrollPane = new JScrollPane(this.m_cmdLine);

        JPanel cmdLine_textfield_panel = new JPanel(new GridLayout(1, 1));
        cmdLine_textfield_panel.add(cmdLine_scrollPane);
        cmdScriptPanel.add("Center", cmdLine_textfield_panel);
        this.panel.add(cmdScriptPanel);
        // Starts at 40 columns and 10 rows. The key listener below then resizes it to between 3
        // and 10 rows.
        this.m_cmdLine.setColumns(40);
        this.m_cmdLine.setRows(10);

        this.m_cmdLine.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                // cnt ends as the number of newline strings plus one, which is the line count. For
                // example, text with two newline strings gives matches, matches, -1, so cnt is 3.
                // Empty text gives 1.
                String text = m_cmdLine.getText();
                int pl = -1;
                int cnt = 0;
                do {
                    pl = text.indexOf(MAEFileUtils.newline, pl + 1);
                    cnt++;
                } while (pl >= 0);
                // Rows are clamped to at least 3 and at most 10. For example, 1 line gives 3 rows,
                // 5 lines give 5, and 12 lines give 10.
                int numRows = 3;
                if (cnt > 10) {
                    numRows = 10;
                } else {
                    if (cnt > numRows) {
                        numRows = cnt;
                    }
                }
                m_cmdLine.setRows(numRows);
                getPanel().invalidate();
                getPanel().revalidate();
                getPanel().validate();
                getPanel().repaint();
            }
        });

        // Both the input column choice and the output type can force per-row execution, so each
        // change re-checks the checkbox.
        this.components.m_inputColumn
                .addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        setRunForEachRow();
                    }
                });
        this.components.m_outputColumnPanel.m_outputType_ComboBox
                .addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        setRunForEachRow();
                    }
                });
    }

    /**
     * PDB output, or an input column type compatible with PdbValue, forces the checkbox on and
     * disables it. Otherwise it is only re-enabled and the user's choice is kept. With no input
     * column selected, only the output type decides.
     */
    private void setRunForEachRow() {
        Object inputColumn = this.components.m_inputColumn.getSelectedItem();
        String outputType = this.components.m_outputColumnPanel.m_outputType_ComboBox
                .getSelectedItem().toString();
        if (inputColumn == null) {
            if (outputType.equals("Pdb")) {
                this.m_forEachRow.setSelected(true);
                this.m_forEachRow.setEnabled(false);
            } else {
                this.m_forEachRow.setEnabled(true);
            }
            return;
        }

        DataType inputType = ((DataColumnSpec) inputColumn).getType();
        if (inputType.isCompatible(PdbValue.class)
                || outputType.equals("Pdb")) {
            this.m_forEachRow.setSelected(true);
            this.m_forEachRow.setEnabled(false);
        } else {
            this.m_forEachRow.setEnabled(true);
        }
    }

    /**
     * Holds the last loaded settings so that saveSettingsTo can carry them over.
     */
    private NodeSettingsRO _settings = null;

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            DataTableSpec[] specs) throws NotConfigurableException {
        _settings = settings;

        try {
            // The superclass fills the column selectors first. setRunForEachRow below reads them,
            // so it can override the stored for-each-row value.
            super.loadSettingsFrom(settings, specs);
            this.m_forEachRow.setSelected(settings
                    .getBoolean(MaestroCmdNodeModel.CFG_FOR_EACH_ROW));
            // retest the "forEachRow" consistency
            setRunForEachRow();

            this.m_addToCmdLine.setText(settings
                    .getString(MaestroCmdNodeModel.CFG_EXTRA_ARGUMENT));
            final boolean selectState = settings
                    .getBoolean("enable_pre_cmd_script");
            // The click listener must run so that colour and enabled state match the saved value.
            // When the checkbox already has that value, two clicks fire the listener twice and end
            // unchanged. When it differs, one click sets it.
            if (selectState == this.m_enablePreCmdScript.isSelected()) {
                // click two times to revoke the action and get the behavior
                // expected
                this.m_enablePreCmdScript.doClick();
                this.m_enablePreCmdScript.doClick();
            } else {
                // selectState != isSelected()
                this.m_enablePreCmdScript.doClick();
            }
            // Set after the clicks because enabling may have replaced the text with
            // PREPROCESS_COMMANDS. This restores the saved script.
            final String preCmdScriptText = settings
                    .getString("pre_cmd_script");
            this.m_preCmdScript.setText(preCmdScriptText);
            this.m_preCmdScript.setCaretPosition(0);
            this.getPanel().invalidate();
            this.getPanel().revalidate();
            this.getPanel().validate();
            this.getPanel().repaint();

            this.m_cmdLine.setText(settings
                    .getString(MaestroCmdNodeModel.CFG_CMD_LINE));
            // Sizes the command area to the loaded script with the same 3-to-10-row rule the key
            // listener uses.
            String text = this.m_cmdLine.getText();
            int pl = -1;
            int cnt = 0;
            do {
                pl = text.indexOf(MAEFileUtils.newline, pl + 1);
                cnt++;
            } while (pl >= 0);
            int numRows = 3;
            if (cnt > 10) {
                numRows = 10;
            } else {
                if (cnt > numRows) {
                    numRows = cnt;
                }
            }
            this.m_cmdLine.setRows(numRows);
        } catch (InvalidSettingsException ex) {
            // A missing or ill-typed key is turned into NotConfigurableException, which aborts
            // opening the dialog.
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.knime.core.node.NodeDialogPane#saveSettingsTo(org.knime.core.node
     * .NodeSettingsWO)
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
        // Starts from a copy of the last loaded settings, so keys this dialog never writes are
        // carried over.
        if (_settings != null) {
            _settings.copyTo(settings);
        }

        // Superclass values are written before this dialog's own keys.
        super.saveSettingsTo(settings);
        settings.addBoolean(MaestroCmdNodeModel.CFG_FOR_EACH_ROW,
                this.m_forEachRow.isSelected());
        settings.addString(MaestroCmdNodeModel.CFG_EXTRA_ARGUMENT,
                this.m_addToCmdLine.getText());
        settings.addBoolean("enable_pre_cmd_script",
                this.m_enablePreCmdScript.isSelected());
        settings.addString("pre_cmd_script",
                this.m_preCmdScript.getText());
        settings.addString(MaestroCmdNodeModel.CFG_CMD_LINE, this.m_cmdLine
                .getText());
    }
}
