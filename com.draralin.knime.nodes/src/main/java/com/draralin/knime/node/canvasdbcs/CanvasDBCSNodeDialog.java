/*
 * Builds the Swing configuration tab for a KNIME node and moves its values to and from the node
 * settings. The constructor lays out one column of option rows and wires listeners that enable or
 * disable options based on the chosen input column, selection method and initialization method.
 * loadSettingsFrom fills the column list from the first input table spec, restores every stored
 * value and then repeats the same enabling rules, because programmatic selection alone does not
 * leave the controls in a consistent state. saveSettingsTo starts from a copy of the last loaded
 * settings and then overwrites each key with the current contents of the controls.
 */
package com.draralin.knime.node.canvasdbcs;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * Dialog for the CanvasDBCS node; every option is stored as a string or boolean under a key
 * defined on CanvasDBCSNodeModel.
 */
public class CanvasDBCSNodeDialog extends NodeDialogPane {

	private static final int HORIZ_SPACE = 10;
	/**
	 * Upper bound on the width of each option combo box; its height bound is computed separately
	 * from the label height.
	 */
	private static final int PANEL_WIDTH = 500;

    private NodeDialogPane thisObj = this;
	public JButton m_resetButton = new JButton("Reset to defaults");

    private JPanel m_columnName_panel;
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;

    private JCheckBox m_inputIsMatrix;
    private JLabel inputIsMatrix_label;
    JPanel inputIsMatrix_panel;

    private JCheckBox m_inputIsFingerPrint;
    private JLabel inputIsFingerPrint_label;
    JPanel inputIsFingerPrint_panel;

    private JTextField m_numberOfSubsets;
    private JLabel numberOfSubsets_label;
    JPanel numberOfSubsets_panel;

    private JTextField m_distanceThreshold;
    private JLabel distanceThreshold_label;
    JPanel distanceThreshold_panel;

    private JComboBox m_selectionMethod_ComboBox;
    private JLabel m_selectionMethod_lab;

    private JComboBox m_linkageType_ComboBox;
    private JLabel m_linkageType_lab;

    private JComboBox m_metricType_ComboBox;
    private JLabel m_metricType_lab;

    private JCheckBox m_forceBinary;
    private JLabel forceBinary_label;
    JPanel forceBinary_panel;

    private JComboBox m_initType_ComboBox;
    private JLabel m_initType_lab;

    private JTextField m_randomSeed;
    private JLabel randomSeed_label;
    JPanel randomSeed_panel;

	// topPanel is the content of the tab and holds the options panel.
	JPanel topPanel = null;
	/**
	 * Laid out top to bottom with BoxLayout, so each option row is added below the previous one in
	 * the order of the panel.add calls.
	 */
	JPanel panel = null;   // A panel inside topPanel for standard options.

	/**
	 * These three flags shape the border that the resize listener puts around the options panel to
	 * centre it inside topPanel.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;


	String newline = System.getProperty("line.separator");

	/**
     * New pane for configuring the CanvasDBCS node dialog.
     */
	@SuppressWarnings("unchecked")
	protected CanvasDBCSNodeDialog(String title) {

		super();

		// The topPanel is what is added to the tab
		topPanel = new JPanel();
		panel = new JPanel();

		// Centres the options panel by turning the spare space in topPanel into an empty border
		// each time the panel is resized.
		panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {

				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();

				// Example: topPanel 600x400 and preferred panel size 500x300 give xdiff 100 and
				// ydiff 100, so the border is 50 on each side with div 2, or 25 with div 4.
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;

				// The spare space is divided more finely on Windows, so the border there is half
				// as thick.
				int div = MAEFileUtils.isWindows ? 4 : 2;

				// botBorder is taken from ydiff, floored at zero, before hasNoTopBorder can zero
				// ydiff. hasNoTopBorder zeroes only the top inset.
				int botBorder=0;
				if (hasBorderOnBottom) botBorder = Math.max(ydiff, 0)/div;
				if (hasNoTopBorder || (ydiff < 0)) {
					ydiff = 0;
				}
				if (xdiff < 0) {
					xdiff = 0;
				}

				// With hasNoXBorder the panel keeps the full width and only the top and bottom
				// insets are applied.
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff/div, 0, botBorder, 0));
				} else {
					topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder, xdiff/div));
				}
			}
		});

		// Start with no padding; the resize listener supplies the real border once sizes are
		// known.
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		topPanel.add("Center", panel);

		// The tab is registered here, and loadSettingsFrom later adds or removes it under the same
		// "CanvasDBCS" title.
		super.addTab("CanvasDBCS", topPanel);

		// column with matrix or fingerprint input

		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		// Items in this combo are DataColumnSpec objects rather than strings, so the renderer is
		// needed to display them; later code casts the selection back to DataColumnSpec.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));

		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);

		// Does Input have Matrix
		inputIsMatrix_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		inputIsMatrix_label = new JLabel("Input is Matrix");
		inputIsMatrix_panel.add(inputIsMatrix_label);
		m_inputIsMatrix = new JCheckBox();
		inputIsMatrix_panel.add(m_inputIsMatrix);


		// Does Input have FingerPrint
		inputIsFingerPrint_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		inputIsFingerPrint_label = new JLabel("Input is FingerPrint");
		inputIsFingerPrint_panel.add(inputIsFingerPrint_label);
		m_inputIsFingerPrint = new JCheckBox();
		inputIsFingerPrint_panel.add(m_inputIsFingerPrint);

		 // number of subsets
        numberOfSubsets_panel=new JPanel(new FlowLayout(FlowLayout.LEADING));
        numberOfSubsets_label=new JLabel("Number of Subsets:");
        numberOfSubsets_panel.add(numberOfSubsets_label);
        m_numberOfSubsets=new JTextField(15);
        numberOfSubsets_panel.add(m_numberOfSubsets);
        panel.add(numberOfSubsets_panel);

        // threshold distance
        distanceThreshold_panel=new JPanel(new FlowLayout(FlowLayout.LEADING));
        distanceThreshold_label=new JLabel("Distance Threshold:");
        distanceThreshold_panel.add(distanceThreshold_label);
        m_distanceThreshold=new JTextField(15);
        distanceThreshold_panel.add(m_distanceThreshold);
        panel.add(distanceThreshold_panel);

// selection method
		JPanel m_selectionMethod_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_selectionMethod_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box selectionMethod_fileBox = Box.createHorizontalBox();
		m_selectionMethod_ComboBox = new javax.swing.JComboBox();
		m_selectionMethod_ComboBox.setEditable(true);
		m_selectionMethod_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel selectionMethod_stringChooserLabelBox = new JPanel();
		selectionMethod_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel selectionMethod_fillP = new JPanel();
		selectionMethod_stringChooserLabelBox.add(selectionMethod_fillP);
		m_selectionMethod_lab = new JLabel("Selection Method Type:");
		// Caps the combo height at the label's preferred height plus 6 pixels, so a 16-pixel label
		// allows at most 22 pixels.
		int cbHeight_selectionMethod = m_selectionMethod_lab.getPreferredSize().height + 6;
		m_selectionMethod_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_selectionMethod));
		selectionMethod_stringChooserLabelBox.add(m_selectionMethod_lab);
		JPanel selectionMethod_flowBox = new JPanel(new FlowLayout());
		selectionMethod_flowBox.add(selectionMethod_stringChooserLabelBox);
		selectionMethod_flowBox.add(m_selectionMethod_ComboBox);
		selectionMethod_fileBox.add(selectionMethod_flowBox);

		m_selectionMethod_panel.add(selectionMethod_fileBox);

		m_selectionMethod_ComboBox.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
			}
		});

		Component editor_selectionMethod = m_selectionMethod_ComboBox.getEditor().getEditorComponent();
		if (editor_selectionMethod instanceof javax.swing.text.JTextComponent) {
					javax.swing.text.Document d = ((javax.swing.text.JTextComponent)editor_selectionMethod).getDocument();
			d.addDocumentListener(new javax.swing.event.DocumentListener() {
					public void changedUpdate(javax.swing.event.DocumentEvent e) {
			}
			public void insertUpdate(javax.swing.event.DocumentEvent e) {}
			public void removeUpdate(javax.swing.event.DocumentEvent e) {}
			});
		}

		panel.add(m_selectionMethod_panel);

		// linkage type
		JPanel m_linkageType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_linkageType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box linkageType_fileBox = Box.createHorizontalBox();
		m_linkageType_ComboBox = new javax.swing.JComboBox();
		m_linkageType_ComboBox.setEditable(true);
		m_linkageType_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel linkageType_stringChooserLabelBox = new JPanel();
		linkageType_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel linkageType_fillP = new JPanel();
		linkageType_stringChooserLabelBox.add(linkageType_fillP);
		m_linkageType_lab = new JLabel("Linkage Type:");
		int cbHeight_linkageType = m_linkageType_lab.getPreferredSize().height + 6;
		m_linkageType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_linkageType));
		linkageType_stringChooserLabelBox.add(m_linkageType_lab);
		JPanel linkageType_flowBox = new JPanel(new FlowLayout());
		linkageType_flowBox.add(linkageType_stringChooserLabelBox);
		linkageType_flowBox.add(m_linkageType_ComboBox);
		linkageType_fileBox.add(linkageType_flowBox);

		m_linkageType_panel.add(linkageType_fileBox);

		m_linkageType_ComboBox.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
			}
		});

		Component editor_linkageType = m_linkageType_ComboBox.getEditor().getEditorComponent();
		if (editor_linkageType instanceof javax.swing.text.JTextComponent) {
					javax.swing.text.Document d = ((javax.swing.text.JTextComponent)editor_linkageType).getDocument();
			d.addDocumentListener(new javax.swing.event.DocumentListener() {
					public void changedUpdate(javax.swing.event.DocumentEvent e) {
			}
			public void insertUpdate(javax.swing.event.DocumentEvent e) {}
			public void removeUpdate(javax.swing.event.DocumentEvent e) {}
			});
		}
		// metric type
		JPanel m_metricType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_metricType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box metricType_fileBox = Box.createHorizontalBox();
		m_metricType_ComboBox = new javax.swing.JComboBox();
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
		if (editor_metricType instanceof javax.swing.text.JTextComponent) {
					javax.swing.text.Document d = ((javax.swing.text.JTextComponent)editor_metricType).getDocument();
			d.addDocumentListener(new javax.swing.event.DocumentListener() {
					public void changedUpdate(javax.swing.event.DocumentEvent e) {
			}
			public void insertUpdate(javax.swing.event.DocumentEvent e) {}
			public void removeUpdate(javax.swing.event.DocumentEvent e) {}
			});
		}

		panel.add(m_metricType_panel);

		// ignore scaled fingerprint values
		forceBinary_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		forceBinary_label = new JLabel("Ignore any scaled Finger Print values");
		forceBinary_panel.add(forceBinary_label);
		m_forceBinary = new JCheckBox();
		forceBinary_panel.add(m_forceBinary);
		panel.add(forceBinary_panel);

		// initialization method
		JPanel m_initType_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_initType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ""));
		Box initType_fileBox = Box.createHorizontalBox();
		m_initType_ComboBox = new javax.swing.JComboBox();
		m_initType_ComboBox.setEditable(true);


		m_initType_ComboBox.setToolTipText("Enter a string or select from one");
		JPanel initType_stringChooserLabelBox = new JPanel();
		initType_stringChooserLabelBox.setLayout(new FlowLayout());
		JPanel initType_fillP = new JPanel();
		initType_stringChooserLabelBox.add(initType_fillP);
		m_initType_lab = new JLabel("Initialization Method:");
		int cbHeight_initType = m_initType_lab.getPreferredSize().height + 6;
		m_initType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_initType));
		initType_stringChooserLabelBox.add(m_initType_lab);
		JPanel initType_flowBox = new JPanel(new FlowLayout());
		initType_flowBox.add(initType_stringChooserLabelBox);
		initType_flowBox.add(m_initType_ComboBox);
		initType_fileBox.add(initType_flowBox);

		m_initType_panel.add(initType_fileBox);

		m_initType_ComboBox.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
			}
		});

		Component editor_initType = m_initType_ComboBox.getEditor().getEditorComponent();
		if (editor_initType instanceof javax.swing.text.JTextComponent) {
					javax.swing.text.Document d = ((javax.swing.text.JTextComponent)editor_initType).getDocument();
			d.addDocumentListener(new javax.swing.event.DocumentListener() {
					public void changedUpdate(javax.swing.event.DocumentEvent e) {
			}
			public void insertUpdate(javax.swing.event.DocumentEvent e) {}
			public void removeUpdate(javax.swing.event.DocumentEvent e) {}
			});
		}

		panel.add(m_initType_panel);



		 // random seed
        randomSeed_panel=new JPanel(new FlowLayout(FlowLayout.LEADING));
        randomSeed_label=new JLabel("Seed for random Number generation");
        randomSeed_panel.add(randomSeed_label);
        m_randomSeed=new JTextField(15);
        randomSeed_panel.add(m_randomSeed);
        panel.add(randomSeed_panel);







		m_numberOfSubsets.setColumns(5);
		m_distanceThreshold.setColumns(6);
		m_randomSeed.setColumns(10);


		// All four combos are made non-editable after construction, so only listed items can be
		// chosen and saveSettingsTo reads getSelectedItem rather than the editor text.
		m_metricType_ComboBox.setEditable(false);
		m_linkageType_ComboBox.setEditable(false);
		m_initType_ComboBox.setEditable(false);
		m_selectionMethod_ComboBox.setEditable(false);



				// method Selection Box
		m_selectionMethod_ComboBox.addActionListener(new ActionListener() {
			// Keeps dependent options in step with the selection method. The listener also fires
			// when items are added or removed and the selection moves, such as when "sphere" is
			// first added below.
			public void actionPerformed(ActionEvent e) {

				String selItem;
				selItem = m_selectionMethod_ComboBox.getSelectedItem().toString();

				// The distance threshold is used only by "sphere" and "dise", so the field is
				// greyed out for "maxsum" and "maxmin".
				boolean sphereOrDise = (selItem.equals("sphere") || selItem.equals("dise"));

				m_distanceThreshold.setEnabled(sphereOrDise);

				// Choosing "dise" disables the initialization method combo; any other method
				// enables it again.
				m_initType_ComboBox.setEnabled(!selItem.equals("dise"));
			}
		});


				// initial value Selection Box
		m_initType_ComboBox.addActionListener(new ActionListener() {
			// Reacts to a change of initialization method by toggling the seed field and adjusting
			// which selection methods are offered.
			public void actionPerformed(ActionEvent e) {
				String initType = m_initType_ComboBox.getSelectedItem().toString();
				if (initType != null) {

					// The seed field is editable only for "random"; with "first", "representative"
					// or "dissimilar" it is disabled.
					m_randomSeed.setEnabled(initType.equals("random"));

					// "sphere" and "dise" are not offered with these initialization methods
					if (initType.equals("representative") || initType.equals("dissimilar")) {

						m_selectionMethod_ComboBox.removeItem("sphere");
						m_selectionMethod_ComboBox.removeItem("dise");
					} else {
						// Looks only for "sphere" to decide whether the pair was removed, since
						// "sphere" and "dise" are always removed and added together.
						boolean alreadyHas = false;
		                for (int it=0; it < m_selectionMethod_ComboBox.getItemCount(); it++) {
		                    if ( m_selectionMethod_ComboBox.getItemAt(it).toString().equals("sphere")) alreadyHas = true;
		                }

		                // Re-added items go to the end of the list, so after a round trip through
		                // "representative" the order becomes maxsum, maxmin, sphere, dise.
		                if (!alreadyHas) {
			                m_selectionMethod_ComboBox.addItem("sphere");
							m_selectionMethod_ComboBox.addItem("dise");
		                }
					}
					m_selectionMethod_ComboBox.setSelectedItem(initType);
				}
			}
		});


		// Sets both type checkboxes from the chosen column's type, then enables the metric combo
		// and the scaled-value option only for fingerprint input. Adding the first column in
		// loadSettingsFrom triggers this as well.
		m_columnName_ComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				DataColumnSpec selectMe_columnName = (DataColumnSpec)(m_columnName_ComboBox.getSelectedItem());

				if (selectMe_columnName != null) {
					// A column may be compatible with both value classes, in which case both boxes
					// end up checked.
					m_inputIsMatrix.setSelected(selectMe_columnName.getType().isCompatible(CanvasMatrixValue.class));
					m_inputIsFingerPrint.setSelected(selectMe_columnName.getType().isCompatible(FingerPrintValue.class));
				}
				//inputMetricType
				m_metricType_ComboBox.setEnabled(m_inputIsFingerPrint.isSelected());


				//inputForceBinary
				m_forceBinary.setEnabled(m_inputIsFingerPrint.isSelected());
				// The label is dimmed along with the checkbox so the whole row reads as disabled.
				forceBinary_label.setEnabled(m_inputIsFingerPrint.isSelected());
			}
		});



		// fill the combo boxes

		m_selectionMethod_ComboBox.addItem("sphere");
		// The listeners are registered before the lists are filled, so adding the first item to
		// each empty combo selects it and fires its listener, which sets the initial enabled state
		// of the dependent fields.
		m_selectionMethod_ComboBox.addItem("dise");
		m_selectionMethod_ComboBox.addItem("maxsum");
		m_selectionMethod_ComboBox.addItem("maxmin");

		m_linkageType_ComboBox.addItem("groupAverage");

		m_linkageType_ComboBox.addItem("single");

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
		m_metricType_ComboBox.addItem("modifiedTanimoto");
		m_metricType_ComboBox.addItem("patternDifference");
		m_metricType_ComboBox.addItem("pearson");
		m_metricType_ComboBox.addItem("petke");
		m_metricType_ComboBox.addItem("rogersTanimoto");
		m_metricType_ComboBox.addItem("shape");
		m_metricType_ComboBox.addItem("simpson");
		m_metricType_ComboBox.addItem("size");
		m_metricType_ComboBox.addItem("soergel");
		m_metricType_ComboBox.addItem("tanimoto");
		m_metricType_ComboBox.addItem("variance");
		m_metricType_ComboBox.addItem("yule");


		// Adding "random" first selects it, which enables the seed field and leaves "sphere" and
		// "dise" in the selection list.
		m_initType_ComboBox.addItem("random");
		m_initType_ComboBox.addItem("first");
		m_initType_ComboBox.addItem("representative");
		m_initType_ComboBox.addItem("dissimilar");


		// reset button
		m_resetButton.addActionListener(new ActionListener() {
			// Restores default values: one subset, threshold 0.85, sphere selection, group-average
			// linkage, soergel metric and random initialization with an empty seed. Each
			// setSelectedItem fires the matching combo listener, so the enabled states follow the
			// defaults.
			public void actionPerformed(ActionEvent e) {
				m_inputIsMatrix.setSelected(false);
				m_inputIsFingerPrint.setSelected(false);
				m_numberOfSubsets.setText("1");
				m_distanceThreshold.setText("0.85");
				m_selectionMethod_ComboBox.setSelectedItem("sphere");
				m_linkageType_ComboBox.setSelectedItem("groupAverage");
				m_metricType_ComboBox.setSelectedItem("soergel");
				m_forceBinary.setSelected(false);
				m_initType_ComboBox.setSelectedItem("random");
				m_randomSeed.setText("");

			}
		});


		// Puts the reset button in a right-aligned row of its own.
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);

	}


   	/**
   	 * The settings from the last load; saveSettingsTo copies them first so that keys this dialog
   	 * does not write keep their values.
   	 */
   	private NodeSettingsRO _settings    = null;
 	private DataTableSpec[] _specs      = null;

    /**
     * Fills the column combo from the first input spec and restores each stored value. Every key
     * except the column name must be present, otherwise getString or getBoolean throws
     * InvalidSettingsException, which becomes NotConfigurableException and the dialog cannot open.
     */
    protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
            throws NotConfigurableException {

    	_settings = settings;
    	_specs 	  = specs;
    	String selColName_columnName = "** Unknown column **";

        try {

            //	use try/catch to make it robust to the input changing
            try {
            	// A missing column key is tolerated: the placeholder name then matches no real
            	// column, and the last compatible column is chosen below.
            	selColName_columnName = settings.getString(CanvasDBCSNodeModel.CFG_COLUMN_NAME);
			} catch (Exception ex) {}
				// Clearing and refilling the list on each load keeps it in step with the current
				// input table, which may have changed since the last load.
				m_columnName_ComboBox.removeAllItems();
				DataColumnSpec selectMe_columnName = null;
				// With no input ports the spec is null, the loop adds nothing and the combo stays
				// empty.
				DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;
				Class<? extends DataValue>[] m_filterClasses_columnName =
					new Class[] {CanvasMatrixValue.class, FingerPrintValue.class};
				// Each column is added at most once, as soon as it matches either filter class; a
				// column compatible with both is still listed only once, thanks to the break.
				for (int c = 0; (spec_columnName != null) && (c < spec_columnName.getNumColumns()); c++) {
					DataColumnSpec current = spec_columnName.getColumnSpec(c);
					DataType type = current.getType();
					for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
						boolean isCompatibleCol = false;
						if (cl.equals(StringValue.class)) {
							// Special case to key off output values only, not all Strings.

							if (type.getPreferredValueClass().equals(cl)) {
								isCompatibleCol = true;
							}
						} else  {
							if (type.isCompatible(cl)) {
								isCompatibleCol = true;
							}
						}

						if (isCompatibleCol) {
							m_columnName_ComboBox.addItem(current);
							if (current.getName().equals(selColName_columnName)) {
								selectMe_columnName = current;
							}
							// Stops at the first matching filter class so the same column is not
							// added twice.
							break;
						}
					}
				}

				if (selectMe_columnName != null) {
					m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
				} else {
					// Select the last compatible column in the table spec by default.

					int size = m_columnName_ComboBox.getItemCount();
					// Example: with three compatible columns and no saved name found, index 2 is
					// selected and its name becomes the working column name.
					if (size > 0) {
						m_columnName_ComboBox.setSelectedIndex(size - 1);
						selColName_columnName = ((DataColumnSpec)(m_columnName_ComboBox.getItemAt(size - 1))).getName();
					}
				}

				// The stored checkbox values are applied here but replaced further down whenever a
				// column is selected, so the column type takes precedence over what was saved.
				m_inputIsMatrix.setSelected(settings.getBoolean(CanvasDBCSNodeModel.CFG_INPUT_IS_MATRIX));

				m_inputIsFingerPrint.setSelected(settings.getBoolean(CanvasDBCSNodeModel.CFG_INPUT_IS_FINGERPRINT));

				m_numberOfSubsets.setText(settings.getString(CanvasDBCSNodeModel.CFG_NUMBER_OF_SUBSETS));

				m_distanceThreshold.setText(settings.getString(CanvasDBCSNodeModel.CFG_THRESHOLD_DISTANCE));

				m_selectionMethod_ComboBox.setSelectedItem(settings.getString(CanvasDBCSNodeModel.CFG_SELECTION_METHOD));

				// Also pushes the stored text into each combo's editor, which matters only if the
				// combo is editable.
				if (m_selectionMethod_ComboBox.getEditor() != null) {
					m_selectionMethod_ComboBox.getEditor().setItem(settings.getString(CanvasDBCSNodeModel.CFG_SELECTION_METHOD));
				}

				m_linkageType_ComboBox.setSelectedItem(settings.getString(CanvasDBCSNodeModel.CFG_LINKAGE_TYPE));

				if (m_linkageType_ComboBox.getEditor() != null) {
					m_linkageType_ComboBox.getEditor().setItem(settings.getString(CanvasDBCSNodeModel.CFG_LINKAGE_TYPE));
				}

				m_metricType_ComboBox.setSelectedItem(settings.getString(CanvasDBCSNodeModel.CFG_METRIC_METHOD));

				if (m_metricType_ComboBox.getEditor() != null) {
					m_metricType_ComboBox.getEditor().setItem(settings.getString(CanvasDBCSNodeModel.CFG_METRIC_METHOD));
				}

				m_forceBinary.setSelected(settings.getBoolean(CanvasDBCSNodeModel.CFG_FORCE_BINARY));

				m_initType_ComboBox.setSelectedItem(settings.getString(CanvasDBCSNodeModel.CFG_INIT_METHOD));

				if (m_initType_ComboBox.getEditor() != null) {
					m_initType_ComboBox.getEditor().setItem(settings.getString(CanvasDBCSNodeModel.CFG_INIT_METHOD));
				}

				// The seed is kept as raw text; an empty string is a valid stored value, as the
				// reset button shows.
				m_randomSeed.setText(settings.getString(CanvasDBCSNodeModel.CFG_RANDOM_SEED));

				// Recomputes the type checkboxes from the column actually selected, because the
				// column listener ran during filling, before the stored booleans were applied.
				selectMe_columnName	= (DataColumnSpec)(m_columnName_ComboBox.getSelectedItem());
				boolean inputIsMatrix = false;
				boolean inputIsFingerPrint = false;

				if (selectMe_columnName != null) {
					inputIsMatrix = selectMe_columnName.getType().isCompatible(CanvasMatrixValue.class);
					m_inputIsMatrix.setSelected(inputIsMatrix);
					inputIsFingerPrint = selectMe_columnName.getType().isCompatible(FingerPrintValue.class);
					m_inputIsFingerPrint.setSelected(inputIsFingerPrint);

				}



				///method threshold distance enable
				String selItem = m_selectionMethod_ComboBox.getSelectedItem().toString();
				// Both values are captured before the list is rebuilt, because removing the
				// selected item moves the selection to another entry.
				String initType = m_initType_ComboBox.getSelectedItem().toString();


				// Applies the same rule as the initialization listener: "representative" and
				// "dissimilar" do not offer "sphere" and "dise", and any other method restores
				// them.
				if (initType.equals("representative") || initType.equals("dissimilar")) {

					m_selectionMethod_ComboBox.removeItem("sphere");
					m_selectionMethod_ComboBox.removeItem("dise");
				} else {
					boolean alreadyHas = false;
	                for (int it=0; it < m_selectionMethod_ComboBox.getItemCount(); it++) {
	                    if ( m_selectionMethod_ComboBox.getItemAt(it).toString().equals("sphere")) alreadyHas = true;
	                }

	                if (!alreadyHas) {
		                m_selectionMethod_ComboBox.addItem("sphere");
						m_selectionMethod_ComboBox.addItem("dise");
	                }
				}
				// Restores the saved choices after the list may have been changed; a non-editable
				// combo ignores an item that is no longer in its list.
				m_selectionMethod_ComboBox.setSelectedItem(selItem);
				m_initType_ComboBox.setSelectedItem(initType);

				// The enabling rules from the listeners are applied again here using the captured
				// values, so the result does not depend on which events fired during loading.
				boolean sphereOrDise = (selItem.equals("sphere") || selItem.equals("dise"));

				m_distanceThreshold.setEnabled(sphereOrDise);


				m_metricType_ComboBox.setEnabled(m_inputIsFingerPrint.isSelected());


				m_forceBinary.setEnabled(m_inputIsFingerPrint.isSelected());
				forceBinary_label.setEnabled(m_inputIsFingerPrint.isSelected());


				if (initType != null) {
					m_randomSeed.setEnabled(initType.equals("random"));
				}

				m_initType_ComboBox.setEnabled(!selItem.equals("dise"));

		} catch (InvalidSettingsException ex) {

			throw new NotConfigurableException(ex.getMessage());
		}

		// The tab is shown if at least one option row is visible and removed otherwise; it is
		// added back only if it is not already present.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for (int i=0; i < comp_panel.length; i++) {
			if (comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if (shouldShowTab) {
			if (getTab("CanvasDBCS") == null) {
				super.addTab("CanvasDBCS", topPanel);
			}
		} else {
			super.removeTab("CanvasDBCS");
		}


    }

    /**
     * Writes the current control values into the settings object the node model reads. Numeric
     * fields are stored as plain text, and combo values fall back to an empty string if they
     * cannot be read.
     */
    @SuppressWarnings("unchecked")
	protected void saveSettingsTo(NodeSettingsWO settings)
            throws InvalidSettingsException {

    	// Copying first means keys never written below still carry their loaded values, including
    	// the column name when it cannot be determined.
    	if (_settings != null) {
    		_settings.copyTo(settings);
    	}
    	// Set the column
    	try {
    		// Prevent any exceptions from propagating if there are no columns to choose from
			Object columnName_setObject = null;
			// The column combo is not editable, so in practice the selected DataColumnSpec is used
			// and only its name is stored.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString(CanvasDBCSNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
			} else {
				// When nothing is selected, calling toString on null throws, the exception is
				// swallowed and the column key keeps the value copied from the loaded settings.
				settings.addString(CanvasDBCSNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
		} catch (Exception ex) {

		}
   	    //	Now set everything else

   	    settings.addBoolean(CanvasDBCSNodeModel.CFG_INPUT_IS_MATRIX, m_inputIsMatrix.isSelected());

   	    settings.addBoolean(CanvasDBCSNodeModel.CFG_INPUT_IS_FINGERPRINT, m_inputIsFingerPrint.isSelected());

		// Stored as entered, without any range or format check; an empty or non-numeric entry is
		// saved as it is.
		settings.addString(CanvasDBCSNodeModel.CFG_NUMBER_OF_SUBSETS, m_numberOfSubsets.getText());

		settings.addString(CanvasDBCSNodeModel.CFG_THRESHOLD_DISTANCE, m_distanceThreshold.getText());
		// Each combo gets its own try block so that a failure reading one value does not prevent
		// the later keys from being written.
		try {
			if (m_selectionMethod_ComboBox.isEditable()) {
				settings.addString(CanvasDBCSNodeModel.CFG_SELECTION_METHOD, m_selectionMethod_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(CanvasDBCSNodeModel.CFG_SELECTION_METHOD, m_selectionMethod_ComboBox.getSelectedItem().toString());
			}
		} catch(Exception ex) {
			// If there is no selection, an empty string is stored instead of dropping the key.
			settings.addString(CanvasDBCSNodeModel.CFG_SELECTION_METHOD, "");
		}
		try {
			if (m_linkageType_ComboBox.isEditable()) {
				settings.addString(CanvasDBCSNodeModel.CFG_LINKAGE_TYPE, m_linkageType_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(CanvasDBCSNodeModel.CFG_LINKAGE_TYPE, m_linkageType_ComboBox.getSelectedItem().toString());
			}
		} catch(Exception ex) {
			settings.addString(CanvasDBCSNodeModel.CFG_LINKAGE_TYPE, "");
		}
		try {
			if (m_metricType_ComboBox.isEditable()) {
				settings.addString(CanvasDBCSNodeModel.CFG_METRIC_METHOD, m_metricType_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(CanvasDBCSNodeModel.CFG_METRIC_METHOD, m_metricType_ComboBox.getSelectedItem().toString());
			}
		} catch(Exception ex) {
			settings.addString(CanvasDBCSNodeModel.CFG_METRIC_METHOD, "");
		}
		settings.addBoolean(CanvasDBCSNodeModel.CFG_FORCE_BINARY, m_forceBinary.isSelected());

		try {
			if (m_initType_ComboBox.isEditable()) {
				settings.addString(CanvasDBCSNodeModel.CFG_INIT_METHOD, m_initType_ComboBox.getEditor().getItem().toString());
			} else {
				settings.addString(CanvasDBCSNodeModel.CFG_INIT_METHOD, m_initType_ComboBox.getSelectedItem().toString());
			}
		} catch(Exception ex) {
			settings.addString(CanvasDBCSNodeModel.CFG_INIT_METHOD, "");
		}
		// The seed text is saved even when the field is disabled because the initialization method
		// is not "random".
		settings.addString(CanvasDBCSNodeModel.CFG_RANDOM_SEED, m_randomSeed.getText());





	}
}
