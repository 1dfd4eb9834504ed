package com.draralin.knime.node.similarity;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.SchrodDialogComponents;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * The controls are kept in fields so that the constructor's listeners, loadSettingsFrom and
 * saveSettingsTo all work on the same instances. Most rows pair one control with a label in a
 * left-aligned FlowLayout panel, and the rows are added to the inherited panel top to bottom in
 * the order they are built.
 */
public class SimilarityMatrixNodeDialog extends SchrodNodeDialogPane {

    // Dimensions for the dialog
    private static final int PANEL_WIDTH = 500;

    // Column containing input 1 panel
    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    /**
     * Holds DataColumnSpec objects rather than names. loadSettingsFrom fills it from the first
     * input table with columns of the accepted molecule types, and saveSettingsTo stores the
     * selected spec's name.
     */
    private JComboBox m_columnName_ComboBox;

    // Column containing input 2 panel
    private JPanel m_columnName2_panel;
    private JLabel m_columnName2_label;
    /**
     * Same role as the first picker, but filled from the second input table and stored under
     * CFG_COLUMN_NAME_2 instead of a literal key.
     */
    private JComboBox m_columnName2_ComboBox;

    // Include Molecule panel
    private JCheckBox m_includeMolecule;
    private JLabel includeMolecule_label;
    JPanel includeMolecule_panel;

    // Include Input panel
    private JCheckBox m_includeInput;
    private JLabel includeInput_label;
    JPanel includeInput_panel;

    // Fingerprint Type Panel
    private JComboBox m_fingerprintType_ComboBox;
    /**
     * Holds the eight fingerprint names added at the end of the constructor. Its action listener
     * moves the atom-type selection to a default code for most of these names.
     */
    private JLabel m_fingerprintType_lab;

    // Precision Value Panel
    private JComboBox m_precisionValue_ComboBox;
    /**
     * Saved and loaded by selected index, not by text, so the item order set at the end of the
     * constructor is part of the stored format. Index 0 is 1024, 3 is 32-bit and 4 is 64-bit.
     */
    private JLabel m_precisionValue_lab;

    // Atom Type Panel
    private JList m_fpAtomType_list;
    private JLabel m_fpAtomType_lab;
    /**
     * Each of these strings is both the text shown in the atom-type list and the key that
     * getAtomType and setAtomType compare to translate a selection to or from the codes "1" to
     * "10" and "E". Changing one string changes both at once, and the strings must stay distinct
     * for the mapping to hold.
     */
    private final String m_atomType_1 = "All atoms & bonds equivalent";
    private final String m_atomType_2 = "Atoms distinguished by HB acceptor/donor; all bonds equivalent.";
    private final String m_atomType_3 = "Atoms distinguished by hybridization state; all bonds equivalent";
    private final String m_atomType_4 = "Atoms distinguished by functional type: {H}, {C}, {F,Cl}, {Br,I}, {N,0}, {S}, {other}; bonds by hybridization";
    private final String m_atomType_5 = "Mol2 atom types; all bonds equivalent";
    private final String m_atomType_6 = "Atoms distinguished by whether terminal, halogen, HB acceptor/donor; bonds distinguished by bond order";
    private final String m_atomType_7 = "Atomic number and bond order";
    private final String m_atomType_8 = "Atoms distinguished by ring size, aromaticity, HB acceptor/donor, ionization potential, whether terminal, whether halogen; bonds distinguished by bond order";
    private final String m_atomType_9 = "Carhart atom types (atom-pairs approach); all bonds equivalent";
    private final String m_atomType_10 = "Daylight invariant atom types; bonds distinguished by bond order";
    private final String m_atomType_E = "Estate atom types";

    // Omit Less panel
    private JTextField m_omitLess;
    private JLabel omitLess_label;
    JPanel omitLess_panel;

    // Omit More panel
    private JTextField m_omitMore;
    private JLabel omitMore_label;
    JPanel omitMore_panel;

    // Omit In Single panel
    private JCheckBox m_omitInSingle;
    private JLabel omitInSingle_label;
    JPanel omitInSingle_panel;

    // Omit Set In All panel
    private JCheckBox m_omitSetInAll;
    private JLabel omitSetInAll_label;
    JPanel omitSetInAll_panel;

    // Should Reduce Precision panel
    private JCheckBox m_shouldReducePrecision;
    private JLabel shouldReducePrecision_label;
    JPanel shouldReducePrecision_panel;

    // Precision To Reduce Panel
    private JTextField m_precisionToReduce;
    private JLabel precisionToReduce_label;
    JPanel precisionToReduce_panel;

    // Scaling Option panel
    private JList m_scalingOption_list;
    /**
     * Scaling is saved as the selected list index, so this order, entry 0 through entry 13, is the
     * stored value itself. Inserting or reordering an entry would change the meaning of every
     * previously saved setting.
     */
    private final String m_scalingOption_0 = "No scaling";
    private final String m_scalingOption_1 = "Scale counts by feature size to unity";
    private final String m_scalingOption_2 = "Scale counts by feature size to feature size";
    private final String m_scalingOption_3 = "Scale counts by feature size to molecule size";
    private final String m_scalingOption_4 = "Scale log of counts by feature size to unity";
    private final String m_scalingOption_5 = "Scale log of counts by feature size to feature size";
    private final String m_scalingOption_6 = "Scale log of counts by feature size to molecule size";
    private final String m_scalingOption_7 = "Scale square roots of counts by feature size to unity";
    private final String m_scalingOption_8 = "Scale square roots of counts by feature size to feature size";
    private final String m_scalingOption_9 = "Scale square roots of counts by feature size to molecule size";
    private final String m_scalingOption_10 = "Use raw feature counts";
    private final String m_scalingOption_11 = "Use log of raw feature counts";
    private final String m_scalingOption_12 = "Use square roots of raw feature counts";
    private final String m_scalingOption_13 = "Use constant value of one";

    // Metric Type panel
    private JComboBox m_metricType_ComboBox;
    /**
     * Choosing "tversky" here enables the two Tversky parameter fields. Any other metric disables
     * them.
     */
    private JLabel m_metricType_lab;

    // Block Size panel
    private JTextField m_blockSize;
    private JLabel blockSize_label;
    JPanel blockSize_panel;

    // Force Binary panel
    private JCheckBox m_forceBinary;
    private JLabel forceBinary_label;
    JPanel forceBinary_panel;

    // Tversky Alpha panel
    private JTextField m_tverskyAlpha;
    private JLabel tverskyAlpha_label;
    JPanel tverskyAlpha_panel;

    // Tversky Beta panel
    private JTextField m_tverskyBeta;
    private JLabel tverskyBeta_label;
    JPanel tverskyBeta_panel;

    // Flatten panel
    private JCheckBox m_flatten;
    private JLabel flatten_label;
    JPanel flatten_panel;

    // Gaussian Parameter panel
    private JTextField m_gaussianParameter;
    private JLabel gaussianParameter_label;
    JPanel gaussianParameter_panel;

    /**
     * Builds all rows, wires the dependency listeners, adds the job control tab and only then
     * fills the three combo boxes. That last order matters: adding the first item to an empty
     * combo selects it and fires its action listeners, so listeners registered earlier set the
     * initial atom typing, the reduce-precision state and the Tversky field state.
     */
    protected SimilarityMatrixNodeDialog(String title) {
        super("SimilarityMatrix");

        // Column containing input 1
        m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName_label = new JLabel("Column containing input 1 :");
        m_columnName_ComboBox = new JComboBox<DataColumnSpec>();
        // Without this renderer the combo would show each DataColumnSpec's toString. The renderer
        // shows the column name instead.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);

        // Column containing input 2
        m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_columnName2_label = new JLabel("Column containing input 2 :");
        m_columnName2_ComboBox = new JComboBox<DataColumnSpec>();
        m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName2_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName2_ComboBox.setMaximumSize(new Dimension(200, 25));
        m_columnName2_panel.add(m_columnName2_label);
        m_columnName2_panel.add(m_columnName2_ComboBox);
        panel.add(m_columnName2_panel);

        // Include Molecule
        includeMolecule_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeMolecule_label = new JLabel("Include Molecule");
        includeMolecule_panel.add(includeMolecule_label);
        m_includeMolecule = new JCheckBox();
        includeMolecule_panel.add(m_includeMolecule);
        panel.add(includeMolecule_panel);

        // Include Input
        includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        includeInput_label = new JLabel("Include Input");
        includeInput_panel.add(includeInput_label);
        m_includeInput = new JCheckBox();
        includeInput_panel.add(m_includeInput);
        panel.add(includeInput_panel);

        // Fingerprint Type panel
        JPanel m_fingerprintType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // An etched border with an empty title frames this row like the titled atom-type and
        // scaling groups.
        m_fingerprintType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
        Box fingerprintType_fileBox = Box.createHorizontalBox();
        m_fingerprintType_ComboBox = new JComboBox();
        // Editable at first so that the editor component below is a text component the document
        // listener can attach to. It is switched to non-editable after the listeners are wired.
        m_fingerprintType_ComboBox.setEditable(true);
        m_fingerprintType_ComboBox.setToolTipText("Enter a string or select from one");
        JPanel fingerprintType_stringChooserLabelBox = new JPanel();
        fingerprintType_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel fingerprintType_fillP = new JPanel();
        fingerprintType_stringChooserLabelBox.add(fingerprintType_fillP);
        m_fingerprintType_lab = new JLabel("Fingerprint Type:");
        // Caps the combo's height at the label's preferred height plus 6 pixels, and its width at
        // PANEL_WIDTH. This keeps the horizontal Box from stretching the combo taller than one
        // line of text.
        int cbHeight_fingerprintType = m_fingerprintType_lab.getPreferredSize().height + 6;
        m_fingerprintType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_fingerprintType));
        fingerprintType_stringChooserLabelBox.add(m_fingerprintType_lab);
        JPanel fingerprintType_flowBox = new JPanel(new FlowLayout());
        fingerprintType_flowBox.add(fingerprintType_stringChooserLabelBox);
        fingerprintType_flowBox.add(m_fingerprintType_ComboBox);
        fingerprintType_fileBox.add(fingerprintType_flowBox);
        m_fingerprintType_panel.add(fingerprintType_fileBox);
        m_fingerprintType_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        // The instanceof check attaches the document listener only when the editor is backed by a
        // text component, as the default editor is. A custom editor simply gets no listener.
        Component editor_fingerprintType = m_fingerprintType_ComboBox.getEditor().getEditorComponent();
        if (editor_fingerprintType instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_fingerprintType).getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        panel.add(m_fingerprintType_panel);

        // Precision Value panel
        JPanel m_precisionValue_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_precisionValue_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
        Box precisionValue_fileBox = Box.createHorizontalBox();
        m_precisionValue_ComboBox = new JComboBox();
        // Editable for the same reason as the fingerprint combo, but unlike that one it is never
        // switched back. The user can therefore type text, yet only the selected index is ever
        // saved.
        m_precisionValue_ComboBox.setEditable(true);
        m_precisionValue_ComboBox.setToolTipText("Select precision value");
        JPanel precisionValue_stringChooserLabelBox = new JPanel();
        precisionValue_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel precisionValue_fillP = new JPanel();
        precisionValue_stringChooserLabelBox.add(precisionValue_fillP);
        m_precisionValue_lab = new JLabel("Precision:");
        int cbHeight_precisionValue = m_precisionValue_lab.getPreferredSize().height + 6;
        m_precisionValue_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_precisionValue));
        precisionValue_stringChooserLabelBox.add(m_precisionValue_lab);
        JPanel precisionValue_flowBox = new JPanel(new FlowLayout());
        precisionValue_flowBox.add(precisionValue_stringChooserLabelBox);
        precisionValue_flowBox.add(m_precisionValue_ComboBox);
        precisionValue_fileBox.add(precisionValue_flowBox);
        m_precisionValue_panel.add(precisionValue_fileBox);
        m_precisionValue_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_precisionValue = m_precisionValue_ComboBox.getEditor().getEditorComponent();
        if (editor_precisionValue instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_precisionValue).getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        panel.add(m_precisionValue_panel);

        // Atom Type panel
        JPanel m_fpAtomType_panel = new JPanel();
        m_fpAtomType_panel.setLayout(new BoxLayout(m_fpAtomType_panel, BoxLayout.Y_AXIS));
        m_fpAtomType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Atom/bond typing"));
        // The array order sets the list order, codes 1 through 10 followed by E. getAtomType maps
        // by string and not by index, so this order affects only what the user sees.
        String[] m_atomType_Array = { m_atomType_1, m_atomType_2, m_atomType_3, m_atomType_4, m_atomType_5,
                m_atomType_6, m_atomType_7, m_atomType_8, m_atomType_9, m_atomType_10, m_atomType_E };
        m_fpAtomType_list = new JList(m_atomType_Array);
        // Single selection lets getAtomType read exactly one value through getSelectedValue.
        m_fpAtomType_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_fpAtomType_list.setVisibleRowCount(5);
        m_fpAtomType_lab = new JLabel("Select atom type:");
        // Estimates one list row as the label height plus 6 pixels and makes the scroller five
        // such rows tall, matching setVisibleRowCount(5). For example, a 16-pixel label gives
        // 22-pixel rows and a scroller 110 pixels tall.
        int cbHeight_fpAtomType = m_fpAtomType_lab.getPreferredSize().height + 6;
        JScrollPane fpAtomType_listScroller = new JScrollPane(m_fpAtomType_list);
        fpAtomType_listScroller.setPreferredSize(new Dimension(PANEL_WIDTH, cbHeight_fpAtomType * 5));
        m_fpAtomType_panel.add(fpAtomType_listScroller);
        panel.add(m_fpAtomType_panel);

        // Omit Less
        omitLess_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        omitLess_label = new JLabel("Omit bits that are set by less than percentage");
        omitLess_panel.add(omitLess_label);
        m_omitLess = new JTextField(15);
        omitLess_panel.add(m_omitLess);
        panel.add(omitLess_panel);

        // Omit More
        omitMore_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        omitMore_label = new JLabel("Omit bits that are set by more than percentage");
        omitMore_panel.add(omitMore_label);
        m_omitMore = new JTextField(15);
        omitMore_panel.add(m_omitMore);
        panel.add(omitMore_panel);

        // Omit In Single
        omitInSingle_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        omitInSingle_label = new JLabel("Omit bits only set in single molecule");
        omitInSingle_panel.add(omitInSingle_label);
        m_omitInSingle = new JCheckBox();
        omitInSingle_panel.add(m_omitInSingle);
        panel.add(omitInSingle_panel);

        // Omit Set In All
        omitSetInAll_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        omitSetInAll_label = new JLabel("Omit bits set in all molecules");
        omitSetInAll_panel.add(omitSetInAll_label);
        m_omitSetInAll = new JCheckBox();
        omitSetInAll_panel.add(m_omitSetInAll);
        panel.add(omitSetInAll_panel);

        // Should Reduce Precision
        shouldReducePrecision_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        shouldReducePrecision_label = new JLabel("Reduce precision of fingerprints by specified number of bits");
        shouldReducePrecision_panel.add(shouldReducePrecision_label);
        m_shouldReducePrecision = new JCheckBox();
        shouldReducePrecision_panel.add(m_shouldReducePrecision);
        panel.add(shouldReducePrecision_panel);

        // Precision To Reduce
        precisionToReduce_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        precisionToReduce_label = new JLabel("Number of bits");
        precisionToReduce_panel.add(precisionToReduce_label);
        m_precisionToReduce = new JTextField(15);
        precisionToReduce_panel.add(m_precisionToReduce);

        // Modify the precision_to_reduce field according precision_value
        m_precisionValue_ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Index 3 is "32-bit", the only precision that allows reducing precision. For any
                // other index the checkbox is unticked first, the number field is disabled from
                // that unticked state, and then the checkbox itself is disabled. Switching away
                // from 32-bit therefore always leaves both off. Switching back re-enables the
                // checkbox but leaves it unticked, so the number field stays disabled until the
                // user ticks it.
                int precision_val = m_precisionValue_ComboBox.getSelectedIndex();
                if (precision_val == 3) {
                    m_shouldReducePrecision.setEnabled(true);
                    m_precisionToReduce.setEnabled(m_shouldReducePrecision.isSelected());
                } else {
                    m_shouldReducePrecision.setSelected(false);
                    m_precisionToReduce.setEnabled(m_shouldReducePrecision.isSelected());
                    m_shouldReducePrecision.setEnabled(false);
                }
            }
        });

        // Scaling Option panel
        JPanel m_scalingOption_panel = new JPanel();
        m_scalingOption_panel.setLayout(new BoxLayout(m_scalingOption_panel, BoxLayout.Y_AXIS));
        m_scalingOption_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Scaling"));
        String[] m_scalingOption_Array = { m_scalingOption_0, m_scalingOption_1, m_scalingOption_2, m_scalingOption_3,
                m_scalingOption_4, m_scalingOption_5, m_scalingOption_6, m_scalingOption_7, m_scalingOption_8,
                m_scalingOption_9, m_scalingOption_10, m_scalingOption_11, m_scalingOption_12, m_scalingOption_13 };
        m_scalingOption_list = new JList(m_scalingOption_Array);
        m_scalingOption_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_scalingOption_list.setVisibleRowCount(5);
        JScrollPane scalingOption_listScroller = new JScrollPane(m_scalingOption_list);
        // Reuses the atom-type row estimate to size the scaling list at four rows plus 6 pixels.
        // With 22-pixel rows this gives a 94-pixel scroller over fourteen entries.
        scalingOption_listScroller.setPreferredSize(new Dimension(PANEL_WIDTH, cbHeight_fpAtomType * 4 + 6));
        m_scalingOption_panel.add(scalingOption_listScroller);
        panel.add(m_scalingOption_panel);

        // Metric Type panel
        JPanel m_metricType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_metricType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
        Box metricType_fileBox = Box.createHorizontalBox();
        m_metricType_ComboBox = new JComboBox();
        // Editable only while the editor document listener is attached. It is set to non-editable
        // further down, so saveSettingsTo takes the selected-item branch.
        m_metricType_ComboBox.setEditable(true);
        m_metricType_ComboBox.setToolTipText("Enter a string or select from one");
        JPanel metricType_stringChooserLabelBox = new JPanel();
        metricType_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel metricType_fillP = new JPanel();
        metricType_stringChooserLabelBox.add(metricType_fillP);
        m_metricType_lab = new JLabel("Metric Type:");
        int cbHeight_metricType = m_metricType_lab.getPreferredSize().height + 6;
        m_metricType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_metricType));
        metricType_stringChooserLabelBox.add(m_metricType_lab);
        JPanel metricType_flowBox = new JPanel(new FlowLayout());
        metricType_flowBox.add(metricType_stringChooserLabelBox);
        metricType_flowBox.add(m_metricType_ComboBox);
        metricType_fileBox.add(metricType_flowBox);
        m_metricType_panel.add(metricType_fileBox);
        m_metricType_ComboBox.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });
        Component editor_metricType = m_metricType_ComboBox.getEditor().getEditorComponent();
        if (editor_metricType instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_metricType).getDocument();
            d.addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        panel.add(m_metricType_panel);

        // Block Size panel
        blockSize_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Stored as raw text. No number check happens in this dialog, so any string the user
        // enters is saved unchanged.
        blockSize_label = new JLabel("Maximum number of fingerprints to load in memory at a time");
        blockSize_panel.add(blockSize_label);
        m_blockSize = new JTextField(15);
        blockSize_panel.add(m_blockSize);
        panel.add(blockSize_panel);

        // Force Binary panel
        forceBinary_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        forceBinary_label = new JLabel("Ignore any scaled fp values");
        forceBinary_panel.add(forceBinary_label);
        m_forceBinary = new JCheckBox();
        forceBinary_panel.add(m_forceBinary);
        panel.add(forceBinary_panel);

        // Tversky Alpha panel
        tverskyAlpha_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        tverskyAlpha_label = new JLabel("Tversky alpha parameter");
        tverskyAlpha_panel.add(tverskyAlpha_label);
        m_tverskyAlpha = new JTextField(15);
        tverskyAlpha_panel.add(m_tverskyAlpha);
        panel.add(tverskyAlpha_panel);

        // Tversky Beta panel
        tverskyBeta_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        tverskyBeta_label = new JLabel("Tversky beta parameter");
        tverskyBeta_panel.add(tverskyBeta_label);
        m_tverskyBeta = new JTextField(15);
        tverskyBeta_panel.add(m_tverskyBeta);
        panel.add(tverskyBeta_panel);

        // Flatten panel
        flatten_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // The label is a single space, so this row shows only the checkbox. The "Flatten: Gaussian
        // parameter" row is nested into this panel further down, next to the checkbox that enables
        // it.
        flatten_label = new JLabel(" ");
        flatten_panel.add(flatten_label);
        m_flatten = new JCheckBox();
        flatten_panel.add(m_flatten);
        panel.add(flatten_panel);

        // Gaussian Parameter panel
        gaussianParameter_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        gaussianParameter_label = new JLabel("Flatten: Gaussian parameter");
        gaussianParameter_panel.add(gaussianParameter_label);
        m_gaussianParameter = new JTextField(15);
        gaussianParameter_panel.add(m_gaussianParameter);

        // Adjust various panel properties
        m_fingerprintType_ComboBox.setEditable(false);
        // Makes the two include options mutually exclusive through clicks. Ticking Include Input
        // clears Include Molecule, and the listener below does the reverse. Unticking either
        // leaves the other as it is, so both may be off. Programmatic setSelected calls in
        // loadSettingsFrom fire no action events and bypass this rule.
        m_includeInput.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (m_includeInput.isSelected()) {
                    m_includeMolecule.setSelected(false);
                }
            }
        });
        m_includeMolecule.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (m_includeMolecule.isSelected()) {
                    m_includeInput.setSelected(false);
                }
            }
        });

        m_fingerprintType_ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Maps the chosen fingerprint type to a default atom-typing code. For example,
                // "radial" selects code "4" (functional types), "pairwise" selects "9" (Carhart)
                // and "molprint2D" selects "5" (Mol2). Linear, torsion, triplet and dendritic all
                // select "10". "maccs" matches no branch and leaves the current atom typing
                // unchanged.
                String fpType = m_fingerprintType_ComboBox.getSelectedItem().toString();
                if (fpType != null) {
                    if (fpType.equals("linear"))
                        setAtomType("10");
                    else if (fpType.equals("radial"))
                        setAtomType("4");
                    else if (fpType.equals("torsion"))
                        setAtomType("10");
                    else if (fpType.equals("pairwise"))
                        setAtomType("9");
                    else if (fpType.equals("triplet"))
                        setAtomType("10");
                    else if (fpType.equals("molprint2D"))
                        setAtomType("5");
                    else if (fpType.equals("dendritic"))
                        setAtomType("10");
                }
            }
        });

        // Narrows the fields created with 15 columns to 5, so the short numeric entries fit on one
        // row with their labels.
        m_omitLess.setColumns(5);
        m_omitMore.setColumns(5);
        m_precisionToReduce.setColumns(5);
        // The trailing "%" labels show that these fields hold percentages. loadSettingsFrom
        // multiplies the stored fractions by 100, and saveSettingsTo divides by 100.
        omitLess_panel.add(new JLabel("%"));
        omitMore_panel.add(new JLabel("%"));
        m_omitInSingle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ticking "omit bits only set in single molecule" disables the lower percentage
                // field. The field keeps its text, and that text is still saved and must still
                // parse as a number.
                m_omitLess.setEnabled(!m_omitInSingle.isSelected());
            }
        });
        m_omitSetInAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ticking "omit bits set in all molecules" disables the upper percentage field in
                // the same way. Its text is likewise still saved and parsed.
                m_omitMore.setEnabled(!m_omitSetInAll.isSelected());
            }
        });

        // A Swing component has only one parent, so adding the field here removes it from
        // precisionToReduce_panel. It then appears in the reduce-precision row, followed by a
        // "bits" label.
        shouldReducePrecision_panel.add(m_precisionToReduce);
        shouldReducePrecision_panel.add(new JLabel("bits"));
        m_shouldReducePrecision.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The bit-count field follows the checkbox. The precision listener keeps the
                // checkbox itself disabled unless 32-bit is selected.
                m_precisionToReduce.setEnabled(m_shouldReducePrecision.isSelected());
            }
        });
        m_metricType_ComboBox.setEditable(false);
        m_blockSize.setColumns(7);
        m_tverskyAlpha.setColumns(5);
        m_tverskyBeta.setColumns(5);
        m_metricType_ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Enables the alpha and beta fields only for the exact name "tversky". Their text
                // is saved whether or not they are enabled.
                String mtType = m_metricType_ComboBox.getSelectedItem().toString();
                if (mtType != null) {
                    m_tverskyAlpha.setEnabled(mtType.equals("tversky"));
                    m_tverskyBeta.setEnabled(mtType.equals("tversky"));
                }
            }
        });
        m_flatten.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The Gaussian parameter can be edited only while flatten is ticked. Its text is
                // saved in either state.
                m_gaussianParameter.setEnabled(m_flatten.isSelected());
            }
        });
        // Nests the Gaussian row inside the flatten row, so the field sits beside the
        // blank-labelled checkbox instead of on its own line.
        flatten_panel.add(gaussianParameter_panel);
        m_gaussianParameter.setColumns(5);
        // Adds the job control tab, whose settings are handled by the super calls at the start of
        // loadSettingsFrom and saveSettingsTo. The HostChooser value selects the combobox form of
        // its host chooser.
        addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);

        // Add items to the combobox
        // Fingerprint type combobox fields
        m_fingerprintType_ComboBox.addItem("linear");
        m_fingerprintType_ComboBox.addItem("maccs");
        m_fingerprintType_ComboBox.addItem("radial");
        m_fingerprintType_ComboBox.addItem("molprint2D");
        m_fingerprintType_ComboBox.addItem("torsion");
        m_fingerprintType_ComboBox.addItem("pairwise");
        m_fingerprintType_ComboBox.addItem("triplet");
        m_fingerprintType_ComboBox.addItem("dendritic");

        // Precision combobox list
        m_precisionValue_ComboBox.addItem("1024 (10-bit)");
        m_precisionValue_ComboBox.addItem("2048 (11-bit)");
        m_precisionValue_ComboBox.addItem("4096 (12-bit)");
        m_precisionValue_ComboBox.addItem("32-bit");
        m_precisionValue_ComboBox.addItem("64-bit");

        // Metric type combobox list
        m_metricType_ComboBox.addItem("buser");
        m_metricType_ComboBox.addItem("cosine");
        m_metricType_ComboBox.addItem("dice");
        m_metricType_ComboBox.addItem("dixon");
        m_metricType_ComboBox.addItem("euclidean");
        m_metricType_ComboBox.addItem("hamann");
        m_metricType_ComboBox.addItem("hamming");
        m_metricType_ComboBox.addItem("kulczynski");
        m_metricType_ComboBox.addItem("matching");
        m_metricType_ComboBox.addItem("mcConnaughey");
        m_metricType_ComboBox.addItem("minmax");
        m_metricType_ComboBox.addItem("patternDifference");
        m_metricType_ComboBox.addItem("pearson");
        m_metricType_ComboBox.addItem("petke");
        m_metricType_ComboBox.addItem("rogersTanimoto");
        m_metricType_ComboBox.addItem("shape");
        m_metricType_ComboBox.addItem("simpson");
        m_metricType_ComboBox.addItem("size");
        m_metricType_ComboBox.addItem("soergel");
        m_metricType_ComboBox.addItem("tanimoto");
        m_metricType_ComboBox.addItem("tversky");
        m_metricType_ComboBox.addItem("variance");
        m_metricType_ComboBox.addItem("yule");
    }

    /*
     * Utility functions for Atom Type
     */
    protected String getAtomType() {
        // Finds the code by comparing the selected list text with each atom-type string. It
        // returns "1" to "10" or "E", and null when no row is selected. saveSettingsTo stores that
        // null as the atom-type value.
        String atom_type = (String) m_fpAtomType_list.getSelectedValue();
        if (atom_type != null) {
            if (atom_type.equals(m_atomType_1))
                return "1";
            else if (atom_type.equals(m_atomType_2))
                return "2";
            else if (atom_type.equals(m_atomType_3))
                return "3";
            else if (atom_type.equals(m_atomType_4))
                return "4";
            else if (atom_type.equals(m_atomType_5))
                return "5";
            else if (atom_type.equals(m_atomType_6))
                return "6";
            else if (atom_type.equals(m_atomType_7))
                return "7";
            else if (atom_type.equals(m_atomType_8))
                return "8";
            else if (atom_type.equals(m_atomType_9))
                return "9";
            else if (atom_type.equals(m_atomType_10))
                return "10";
            else if (atom_type.equals(m_atomType_E))
                return "E";
        }
        return null;
    }

    protected void setAtomType(String atom_type) {
        // A null or unknown code matches no branch and leaves the current selection as it is. The
        // separate ifs are safe because the codes are distinct, so at most one branch runs.
        // Passing true scrolls the list so the chosen row is visible; for example, "E" selects and
        // reveals the last entry.
        if (atom_type != null) {
            if (atom_type.equals("1"))
                m_fpAtomType_list.setSelectedValue(m_atomType_1, true);
            if (atom_type.equals("2"))
                m_fpAtomType_list.setSelectedValue(m_atomType_2, true);
            if (atom_type.equals("3"))
                m_fpAtomType_list.setSelectedValue(m_atomType_3, true);
            if (atom_type.equals("4"))
                m_fpAtomType_list.setSelectedValue(m_atomType_4, true);
            if (atom_type.equals("5"))
                m_fpAtomType_list.setSelectedValue(m_atomType_5, true);
            if (atom_type.equals("6"))
                m_fpAtomType_list.setSelectedValue(m_atomType_6, true);
            if (atom_type.equals("7"))
                m_fpAtomType_list.setSelectedValue(m_atomType_7, true);
            if (atom_type.equals("8"))
                m_fpAtomType_list.setSelectedValue(m_atomType_8, true);
            if (atom_type.equals("9"))
                m_fpAtomType_list.setSelectedValue(m_atomType_9, true);
            if (atom_type.equals("10"))
                m_fpAtomType_list.setSelectedValue(m_atomType_10, true);
            if (atom_type.equals("E"))
                m_fpAtomType_list.setSelectedValue(m_atomType_E, true);
        }
    }

    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
        try {
            // Loads the job control tab before anything else. An InvalidSettingsException raised
            // there is converted by the same outer catch.
            super.loadSettingsFrom(settings, specs); // load job control tab

            // load settings for the main tab
            String selColName_columnName = "** Unknown column **";

            try {
                // Read under the literal key "column_name", which saveSettingsTo also writes as a
                // literal. The second picker uses the CFG_COLUMN_NAME_2 constant instead.
                selColName_columnName = settings.getString("column_name");
            } catch (Exception ex) { // setting not yet saved - use default
            }

            // The combo is cleared so that reopening the dialog after the input table has changed
            // does not keep specs from the old table.
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // Without a first input spec this is null. The loop condition then stops at once and
            // the combo stays empty.
            DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;
            // Only columns whose type is compatible with one of these three value classes are
            // offered.
            Class<? extends DataValue>[] m_filterClasses_columnName = new Class[3];
            m_filterClasses_columnName[0] = MaestroValue.class;
            m_filterClasses_columnName[1] = SmilesValue.class;
            m_filterClasses_columnName[2] = SdfValue.class;

            for (int c = 0; spec_columnName != null && (c < spec_columnName.getNumColumns()); c++) {
                DataColumnSpec current = spec_columnName.getColumnSpec(c);
                DataType type = current.getType();

                // Tests each class in order. The first match adds the column and breaks out of the
                // loop, so a column compatible with several classes is listed once.
                for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
                    boolean isCompatibleCol = false;

                    // The StringValue branch would require the column's preferred value class to
                    // match exactly. None of the three classes in this array is StringValue, so
                    // every test here goes through isCompatible.
                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else {
                        if (type.isCompatible(cl)) {
                            isCompatibleCol = true;
                        }
                    }

                    if (isCompatibleCol) {
                        m_columnName_ComboBox.addItem(current);

                        if (current.getName().equals(selColName_columnName)) {
                            selectMe_columnName = current;
                        }

                        break;
                    }
                }
            }

            // If the saved name was found, that column is reselected. Otherwise the last
            // compatible column is chosen; for example, compatible columns A, B and C with saved
            // name X give C. An empty combo is left with no selection.
            if (selectMe_columnName != null) {
                m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
            } else {
                int size = m_columnName_ComboBox.getItemCount();

                if (size > 0) {
                    m_columnName_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // The second picker repeats the same steps for the second input table. It stays empty
            // when fewer than two specs are passed in.
            String selColName_columnName2 = "** Unknown column **";
            try {
                selColName_columnName2 = settings.getString(SimilarityMatrixNodeModel.CFG_COLUMN_NAME_2);
            } catch (Exception ex) { // setting not yet saved - use default
            }
            m_columnName2_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName2 = null;
            DataTableSpec spec_columnName2 = (specs.length > 1) ? specs[1] : null;
            Class<? extends DataValue>[] m_filterClasses_columnName2 = new Class[3];
            m_filterClasses_columnName2[0] = MaestroValue.class;
            m_filterClasses_columnName2[1] = SmilesValue.class;
            m_filterClasses_columnName2[2] = SdfValue.class;

            for (int c = 0; spec_columnName2 != null && (c < spec_columnName2.getNumColumns()); c++) {
                DataColumnSpec current = spec_columnName2.getColumnSpec(c);
                DataType type = current.getType();

                for (Class<? extends DataValue> cl : m_filterClasses_columnName2) {
                    boolean isCompatibleCol = false;

                    if (cl.equals(StringValue.class)) {
                        if (type.getPreferredValueClass().equals(cl)) {
                            isCompatibleCol = true;
                        }
                    } else {
                        if (type.isCompatible(cl)) {
                            isCompatibleCol = true;
                        }
                    }

                    if (isCompatibleCol) {
                        m_columnName2_ComboBox.addItem(current);

                        if (current.getName().equals(selColName_columnName2)) {
                            selectMe_columnName2 = current;
                        }

                        break;
                    }
                }
            }

            if (selectMe_columnName2 != null) {
                m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
            } else {
                int size = m_columnName2_ComboBox.getItemCount();

                if (size > 0) {
                    m_columnName2_ComboBox.setSelectedIndex(size - 1);
                    selColName_columnName2 = ((DataColumnSpec) m_columnName2_ComboBox.getItemAt(size - 1)).getName();
                }
            }

            // Load generics panel
            m_includeMolecule.setSelected(settings.getBoolean(SimilarityMatrixNodeModel.CFG_INCLUDE_MOLECULE));
            m_includeInput.setSelected(settings.getBoolean(SimilarityMatrixNodeModel.CFG_INCLUDE_INPUT));
            // setSelectedItem fires the fingerprint listener when the selection changes, and that
            // listener overwrites the atom typing with the type's default. The editor's setItem
            // keeps the editor text matching the stored name.
            m_fingerprintType_ComboBox.setSelectedItem(settings.getString(SimilarityMatrixNodeModel.CFG_FINGERPRINT_TYPE));
            if (m_fingerprintType_ComboBox.getEditor() != null) {
                m_fingerprintType_ComboBox.getEditor()
                        .setItem(settings.getString(SimilarityMatrixNodeModel.CFG_FINGERPRINT_TYPE));
            }
            // Setting the index fires the precision listener. For any value other than 3 it
            // unticks and disables the reduce-precision checkbox before the stored checkbox value
            // is applied a few steps later. A stored index outside 0 to 4 makes setSelectedIndex
            // throw IllegalArgumentException, which this method does not convert.
            m_precisionValue_ComboBox.setSelectedIndex(settings.getInt(SimilarityMatrixNodeModel.CFG_PRECISION_VALUE));
            // Applied after the fingerprint type, so the stored code replaces the default that the
            // fingerprint listener just selected. A stored null or unknown code keeps that
            // default.
            setAtomType(settings.getString(SimilarityMatrixNodeModel.CFG_ATOM_TYPE));
            // The omit fields first receive the stored fraction text. The percentage conversion
            // below then replaces it.
            m_omitLess.setText(settings.getString(SimilarityMatrixNodeModel.CFG_OMIT_LESS));
            m_omitMore.setText(settings.getString(SimilarityMatrixNodeModel.CFG_OMIT_MORE));
            m_omitInSingle.setSelected(settings.getBoolean(SimilarityMatrixNodeModel.CFG_OMIT_IN_SINGLE));
            m_omitSetInAll.setSelected(settings.getBoolean(SimilarityMatrixNodeModel.CFG_OMIT_SET_IN_ALL));
            m_shouldReducePrecision.setSelected(settings.getBoolean(SimilarityMatrixNodeModel.CFG_SHOULD_REDUCE_PRECISION));
            m_precisionToReduce.setText(settings.getString(SimilarityMatrixNodeModel.CFG_PRECISION_TO_REDUCE));
            // JList ignores an index at or beyond the list size, so an out-of-range stored index
            // leaves the previous scaling selection in place.
            m_scalingOption_list.setSelectedIndex(settings.getInt(SimilarityMatrixNodeModel.CFG_SCALING_OPTION));

            // Load metrics panel
            m_metricType_ComboBox.setSelectedItem(settings.getString(SimilarityMatrixNodeModel.CFG_METRIC_TYPE));
            if (m_metricType_ComboBox.getEditor() != null) {
                m_metricType_ComboBox.getEditor().setItem(settings.getString(SimilarityMatrixNodeModel.CFG_METRIC_TYPE));
            }
            m_blockSize.setText(settings.getString(SimilarityMatrixNodeModel.CFG_BLOCK_SIZE));
            m_forceBinary.setSelected(settings.getBoolean(SimilarityMatrixNodeModel.CFG_FORCE_BINARY));
            m_tverskyAlpha.setText(settings.getString(SimilarityMatrixNodeModel.CFG_TVERSKY_ALPHA));
            m_tverskyBeta.setText(settings.getString(SimilarityMatrixNodeModel.CFG_TVERSKY_BETA));
            m_flatten.setSelected(settings.getBoolean(SimilarityMatrixNodeModel.CFG_FLATTEN));
            m_gaussianParameter.setText(settings.getString(SimilarityMatrixNodeModel.CFG_GAUSSIAN_PARAMETER));

            // Load percentage text boxes
            double oL = Double.valueOf(settings.getString(SimilarityMatrixNodeModel.CFG_OMIT_LESS)) * 100;
            m_omitLess.setText(String.valueOf(oL));
            double oM = Double.valueOf(settings.getString(SimilarityMatrixNodeModel.CFG_OMIT_MORE)) * 100;
            m_omitMore.setText(String.valueOf(oM));

            // Update dependent UI elements
            m_omitLess.setEnabled(!m_omitInSingle.isSelected());
            m_omitMore.setEnabled(!m_omitSetInAll.isSelected());
            m_precisionToReduce.setEnabled(m_shouldReducePrecision.isSelected());
            String mtType = m_metricType_ComboBox.getSelectedItem().toString();
            if (mtType != null) {
                m_tverskyAlpha.setEnabled(mtType.equals("tversky"));
                m_tverskyBeta.setEnabled(mtType.equals("tversky"));
            }
            m_gaussianParameter.setEnabled(m_flatten.isSelected());

            String fpType = m_fingerprintType_ComboBox.getSelectedItem().toString();
        } catch (InvalidSettingsException ex) {
            throw new NotConfigurableException(ex.getMessage());
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        super.saveSettingsTo(settings);

        // save settings for the main tab
        try {
            Object columnName_setObject = null;

            // Neither picker is ever made editable, so the selected DataColumnSpec is used and its
            // name is stored. When the combo is empty the selected item is null, toString throws,
            // and the catch leaves the key unwritten. The next load then falls back to the
            // placeholder and picks the last compatible column.
            if (m_columnName_ComboBox.isEditable()) {
                columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
            } else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }

            if (columnName_setObject instanceof DataColumnSpec) {
                settings.addString("column_name", ((DataColumnSpec) columnName_setObject).getName());
            } else {
                settings.addString("column_name", columnName_setObject.toString());
            }
        } catch (Exception e) {
        }

        try {
            Object columnName2_setObject = null;

            // Same steps for the second picker. Its key is also left unwritten when the second
            // table offered no compatible column.
            if (m_columnName2_ComboBox.isEditable()) {
                columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
            } else {
                columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
            }

            if (columnName2_setObject instanceof DataColumnSpec) {
                settings.addString(SimilarityMatrixNodeModel.CFG_COLUMN_NAME_2,
                        ((DataColumnSpec) columnName2_setObject).getName());
            } else {
                settings.addString(SimilarityMatrixNodeModel.CFG_COLUMN_NAME_2, columnName2_setObject.toString());
            }
        } catch (Exception e) {
        }

        // save settings for the main tab
        settings.addBoolean(SimilarityMatrixNodeModel.CFG_INCLUDE_MOLECULE, m_includeMolecule.isSelected());
        settings.addBoolean(SimilarityMatrixNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());

        try {
            // Once the combo is non-editable, the selected item's text is stored. If reading it
            // throws, an empty string is written so the key still exists for loadSettingsFrom.
            if (m_fingerprintType_ComboBox.isEditable()) {
                settings.addString(SimilarityMatrixNodeModel.CFG_FINGERPRINT_TYPE,
                        m_fingerprintType_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(SimilarityMatrixNodeModel.CFG_FINGERPRINT_TYPE,
                        m_fingerprintType_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(SimilarityMatrixNodeModel.CFG_FINGERPRINT_TYPE, "");
        }

        // getSelectedIndex returns -1 when nothing is selected, and -1 is stored as it is.
        settings.addInt(SimilarityMatrixNodeModel.CFG_PRECISION_VALUE, m_precisionValue_ComboBox.getSelectedIndex());

        try {
            // getAtomType returns null when no atom-type row is selected. The catch writes an
            // empty string only when this call throws.
            settings.addString(SimilarityMatrixNodeModel.CFG_ATOM_TYPE, getAtomType());
        } catch (Exception ex) {
            settings.addString(SimilarityMatrixNodeModel.CFG_ATOM_TYPE, "");
        }

        settings.addString(SimilarityMatrixNodeModel.CFG_OMIT_LESS, m_omitLess.getText());
        settings.addString(SimilarityMatrixNodeModel.CFG_OMIT_MORE, m_omitMore.getText());
        settings.addBoolean(SimilarityMatrixNodeModel.CFG_OMIT_IN_SINGLE, m_omitInSingle.isSelected());
        settings.addBoolean(SimilarityMatrixNodeModel.CFG_OMIT_SET_IN_ALL, m_omitSetInAll.isSelected());
        settings.addBoolean(SimilarityMatrixNodeModel.CFG_SHOULD_REDUCE_PRECISION, m_shouldReducePrecision.isSelected());
        // Disabled fields are saved with their current text. Unticking a checkbox therefore keeps
        // the number it controls for the next time it is ticked.
        settings.addString(SimilarityMatrixNodeModel.CFG_PRECISION_TO_REDUCE, m_precisionToReduce.getText());
        // Stores -1 when no scaling row is selected. On load, JList.setSelectedIndex with -1
        // leaves the selection unchanged.
        settings.addInt(SimilarityMatrixNodeModel.CFG_SCALING_OPTION, m_scalingOption_list.getSelectedIndex());

        // save settings for the metrics panel
        try {
            // The metric combo is non-editable once the constructor finishes, so the selected name
            // such as "tanimoto" is stored. A failure writes an empty string instead.
            if (m_metricType_ComboBox.isEditable()) {
                settings.addString(SimilarityMatrixNodeModel.CFG_METRIC_TYPE,
                        m_metricType_ComboBox.getEditor().getItem().toString());
            } else {
                settings.addString(SimilarityMatrixNodeModel.CFG_METRIC_TYPE,
                        m_metricType_ComboBox.getSelectedItem().toString());
            }
        } catch (Exception ex) {
            settings.addString(SimilarityMatrixNodeModel.CFG_METRIC_TYPE, "");
        }

        // Block size, the Tversky parameters and the Gaussian parameter are stored as raw field
        // text with no number check in this dialog.
        settings.addString(SimilarityMatrixNodeModel.CFG_BLOCK_SIZE, m_blockSize.getText());
        settings.addBoolean(SimilarityMatrixNodeModel.CFG_FORCE_BINARY, m_forceBinary.isSelected());
        settings.addString(SimilarityMatrixNodeModel.CFG_TVERSKY_ALPHA, m_tverskyAlpha.getText());
        settings.addString(SimilarityMatrixNodeModel.CFG_TVERSKY_BETA, m_tverskyBeta.getText());
        settings.addBoolean(SimilarityMatrixNodeModel.CFG_FLATTEN, m_flatten.isSelected());
        settings.addString(SimilarityMatrixNodeModel.CFG_GAUSSIAN_PARAMETER, m_gaussianParameter.getText());

        // Save percentage text boxes as fractions
        try {
        // Double.valueOf ignores leading and trailing whitespace, so " 5 " is accepted and stored
        // as 0.05. This block runs after every other key has been added.
        double oL = Double.valueOf(m_omitLess.getText()) / 100;
        // The text fields hold percentages, but the settings hold fractions. For example, "5" is
        // written as 0.05, matching the load side, which multiplies by 100. These keys were
        // already written with the raw text at 894/895 and are written again here. Empty or
        // non-numeric text gives an InvalidSettingsException.
        settings.addString(SimilarityMatrixNodeModel.CFG_OMIT_LESS, String.valueOf(oL));
        double oM = Double.valueOf(m_omitMore.getText()) / 100;
        settings.addString(SimilarityMatrixNodeModel.CFG_OMIT_MORE, String.valueOf(oM));
        } catch (NumberFormatException e) {
            // The parse failure is rethrown as InvalidSettingsException, so the framework reports
            // an invalid setting with this message instead of an unexpected NumberFormatException.
            throw new InvalidSettingsException("Omit value is not a number: " + e.getMessage());
        }
    }
}
