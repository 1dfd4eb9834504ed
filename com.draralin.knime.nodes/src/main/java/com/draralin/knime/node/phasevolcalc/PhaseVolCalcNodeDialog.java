/*
 * Builds and drives the settings panel for a volume calculation node: two column pickers, an
 * include-input checkbox, a grid spacing field and two option checkboxes, stacked as rows on one
 * tab. loadSettingsFrom fills the column pickers with the MaestroValue-compatible columns of input
 * ports 0 and 1, restores the saved values and keeps the loaded settings object. saveSettingsTo
 * copies that kept object into its output before writing the dialog's own keys, so other keys
 * survive only after a prior load. A missing boolean or grid spacing key makes loading fail with
 * NotConfigurableException.
 */
package com.draralin.knime.node.phasevolcalc;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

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
 * <code> PhaseVolCalcNodeDialog</code> for the <code>PhaseVolCalc</code> Node.
 */
public class PhaseVolCalcNodeDialog extends NodeDialogPane {

	private static final int HORIZ_SPACE = 10;

	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

    public JButton m_resetButton = new JButton("Reset to defaults");


	//
    // columnName1
    // column for input 1
    //

    private JPanel m_columnName1_panel;
    private JLabel m_columnName1_label;
    private JComboBox m_columnName1_ComboBox;

    //
    // columnName2
    // column for input 2
    //

    private JPanel m_columnName2_panel;
    private JLabel m_columnName2_label;
    private JComboBox m_columnName2_ComboBox;


    //
    // includeInput
    // include the first input
    //

    private JCheckBox m_includeInput;
    private JLabel includeInput_label;

    JPanel includeInput_panel;


    //
    // gridSpacing
    // grid spacing
    //

    private JTextField m_gridSpacing;
    private JLabel gridSpacing_label;

    JPanel gridSpacing_panel;


    //
    // computeOverlappingVolumes
    // compute overlapping volumes only between atoms of the same MacroModel type
    //

    private JCheckBox m_computeOverlappingVolumes;
    private JLabel computeOverlappingVolumes_label;

    JPanel computeOverlappingVolumes_panel;


    //
    // computeVolumeScores
    // compute volume scores
    //

    private JCheckBox m_computeVolumeScores;
    private JLabel computeVolumeScores_label;

    JPanel computeVolumeScores_panel;

    JPanel topPanel = null;
    JPanel panel = null;

	/**
	 * When true, the resize listener pads the bottom of topPanel with a share of the spare height.
	 */
	boolean hasBorderOnBottom = true;

	/**
	 * When true, the resize listener leaves the left and right padding at zero.
	 */
	boolean hasNoXBorder = false;

	/**
	 * When true, the top padding is zero; the bottom padding is worked out before this flag is
	 * checked, so this flag does not change it.
	 */
	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");


    /** New dialog pane for configuring the node. The dialog created here
     * will show up when double clicking on a node. */
	@SuppressWarnings("rawtypes")
	protected PhaseVolCalcNodeDialog(String title)
		{


		// topPanel is the tab content and panel is the vertical stack of option rows placed in its
		// centre; the listener below sets padding on topPanel so that panel sits away from the
		// edges.
		topPanel = new JPanel();
		panel = new JPanel();


		// Runs each time panel is resized and rebuilds topPanel's empty border from the gap
		// between topPanel's current size and panel's preferred size.
		panel.addComponentListener (new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {

	            Dimension ps = panel.getPreferredSize();
	            Dimension tps = topPanel.getSize();

	            // Example: topPanel at 600x400 with panel preferring 500x300 gives xdiff 100 and
	            // ydiff 100; with div 2 every side gets 50, and with div 4 on Windows every side
	            // gets 25.
	            int xdiff = tps.width - ps.width;
	            int ydiff = tps.height - ps.height;

	            // Pad the panel with a share of the spare space; the share is smaller on Windows
	            int div = MAEFileUtils.isWindows ? 4 : 2;

	            int botBorder = 0;
	            if (hasBorderOnBottom) {
	            	// Math.max is needed here because ydiff is only clamped to zero further down.
	            	botBorder = Math.max(ydiff, 0) / div;
	            }

	            // When panel is larger than its container, the top and side padding become zero
	            // instead of negative.
	            if (hasNoTopBorder || ydiff < 0) {
	            	ydiff = 0;
	            }
	            if (xdiff < 0) {
	            	xdiff = 0;
	            }

	            if (hasNoXBorder) {
	            	topPanel.setBorder(new EmptyBorder(ydiff/div,0,botBorder,0));
	            }
	            else {
	            	topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder, xdiff/div));
	            }
        	}
        } );

		// Start with no padding; the listener replaces this border on the first resize.
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		topPanel.add("Center", panel);

		// The tab is added once here; loadSettingsFrom may later remove it or add it back under
		// the same title.
		super.addTab("PhaseVolCalc", topPanel);

        //
        // columnName1
        // column for input 1
        //

        m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		m_columnName1_label = new JLabel("Column containing input 1 :");
        m_columnName1_ComboBox = new JComboBox();
        // The combo holds DataColumnSpec objects rather than names, so this renderer draws each
        // entry as a column; saveSettingsTo reads the name back from the selected spec.
        m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
    	// The combo's width is held between 100 and 200 pixels, at a fixed height of 25.
    	m_columnName1_ComboBox.setMinimumSize(new Dimension(100, 25));
    	m_columnName1_ComboBox.setMaximumSize(new Dimension(200, 25));

    	m_columnName1_panel.add(m_columnName1_label);
    	m_columnName1_panel.add(m_columnName1_ComboBox);

        panel.add(m_columnName1_panel);

        //
        // columnName2
        // column for input 2
        //

        m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

		m_columnName2_label = new JLabel("Column containing input 2 :");
        m_columnName2_ComboBox = new JComboBox();
        m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
    	m_columnName2_ComboBox.setMinimumSize(new Dimension(100, 25));
    	m_columnName2_ComboBox.setMaximumSize(new Dimension(200, 25));

    	m_columnName2_panel.add(m_columnName2_label);
    	m_columnName2_panel.add(m_columnName2_ComboBox);

        panel.add(m_columnName2_panel);

        //
        // includeInput
        // include the first input
        //


        includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        includeInput_label = new JLabel("Include first input");

        includeInput_panel.add(includeInput_label);

        m_includeInput = new JCheckBox();

        includeInput_panel.add(m_includeInput);

        panel.add(includeInput_panel);

        //
        // gridSpacing
        // grid spacing
        //


        gridSpacing_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
   		gridSpacing_label = new JLabel("Grid spacing");
        gridSpacing_panel.add(gridSpacing_label);

        m_gridSpacing = new JTextField(15);

        gridSpacing_panel.add(m_gridSpacing);

        panel.add(gridSpacing_panel);

        //
        // computeOverlappingVolumes
        // compute overlapping volumes only between atoms of the same MacroModel type
        //


        computeOverlappingVolumes_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        computeOverlappingVolumes_label = new JLabel("Compute overlapping volumes only between atoms of the same MacroModel type");

        computeOverlappingVolumes_panel.add(computeOverlappingVolumes_label);

        m_computeOverlappingVolumes = new JCheckBox();

        computeOverlappingVolumes_panel.add(m_computeOverlappingVolumes);

        panel.add(computeOverlappingVolumes_panel);

        //
        // computeVolumeScores
        // compute volume scores
        //

        computeVolumeScores_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        computeVolumeScores_label = new JLabel("Compute volume scores");

        computeVolumeScores_panel.add(computeVolumeScores_label);

        m_computeVolumeScores = new JCheckBox();

        computeVolumeScores_panel.add(m_computeVolumeScores);

        panel.add(computeVolumeScores_panel);


		// The field was created 15 columns wide and is narrowed to 6 here, after all the rows are
		// built.
		m_gridSpacing.setColumns(6);

		// Restores the non-column options to their defaults: include input on, grid spacing 1.0,
		// and both compute options off. Both column pickers keep their current selection.
		m_resetButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(final ActionEvent ae)
				{

				m_includeInput.setSelected(true);
				m_gridSpacing.setText("1.0");
				m_computeOverlappingVolumes.setSelected(false);
				m_computeVolumeScores.setSelected(false);


				} // actionPerformed()
			});

		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);

		}
    /**
     * Holds the settings from the last loadSettingsFrom call so that saveSettingsTo can copy them
     * forward; before any load it is null and nothing is copied.
     */
    private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;
    @SuppressWarnings("unchecked")
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException
    {
            _settings = settings;
            _specs = specs;

            // This placeholder is kept when the saved settings lack the key, because the lookup's
            // exception is swallowed. It matches no column unless one has exactly this name, so
            // the fallback below then picks a column.
            String selColName_columnName1 = "** Unknown column **";
        try {
    	    try
    	    {
		        selColName_columnName1 = settings.getString(PhaseVolCalcNodeModel.CFG_COLUMN_NAME_1);

			} catch (Exception e) {
            }

            m_columnName1_ComboBox.removeAllItems();

            DataColumnSpec selectMe_columnName1 = null;
            // Input 1 lists columns from port 0; when that port has no spec, the loop never runs
            // and the combo stays empty.
            DataTableSpec spec_columnName1  = specs.length > 0 ? specs[0] : null;
            // The filter holds only MaestroValue, so for this combo the isCompatible branch below
            // is the one taken.
            Class<? extends DataValue>[] m_filterClasses_columnName1 = new Class[]{MaestroValue.class};
			for (int c=0; (spec_columnName1!=null) && (c< spec_columnName1.getNumColumns()); c++) {
            	DataColumnSpec current = spec_columnName1.getColumnSpec(c);

            	DataType type = current.getType();

            	for (Class<? extends DataValue> cl : m_filterClasses_columnName1) {


            		boolean isCompatibleCol = false;

            		// String filters match only columns whose preferred value class is StringValue
            		if (cl.equals(StringValue.class)) {
            			// A String filter requires the exact preferred value class, so a type that
            			// is only convertible to StringValue is not listed.
            			if (type.getPreferredValueClass().equals(cl)) {
            				isCompatibleCol = true;
            			}
            		}
            		else {
            			if (type.isCompatible(cl)) {
            				isCompatibleCol = true;
            			}
            		}

            		if (isCompatibleCol) {
            			m_columnName1_ComboBox.addItem(current);
            			if (current.getName().equals(selColName_columnName1)) {
            				selectMe_columnName1 = current;
            			}
            			// Stopping at the first matching filter adds each column only once, even
            			// if several filters accept it.
            			break;
            		}
            	}
            }


            // If the saved column is present it is selected; otherwise the last compatible column
            // is selected. For example, compatible columns A, B and C with a saved name D select
            // C.
            if (selectMe_columnName1 != null) {
           		m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
           	}
           	else {
               	int size = m_columnName1_ComboBox.getItemCount();
               	if (size > 0) {
               		m_columnName1_ComboBox.setSelectedIndex(size-1);
               		selColName_columnName1 = ((DataColumnSpec)m_columnName1_ComboBox.getItemAt(size-1)).getName();
               	}
           	}

            String selColName_columnName2 = "** Unknown column **";
    	    try
    	    {
		        selColName_columnName2 = settings.getString(PhaseVolCalcNodeModel.CFG_COLUMN_NAME_2);

			} catch (Exception e) {
            }

            m_columnName2_ComboBox.removeAllItems();

            DataColumnSpec selectMe_columnName2 = null;
            // Input 2 lists columns from port 1, with the same filtering and fallback as input 1.
            DataTableSpec spec_columnName2  = specs.length > 1 ? specs[1] : null;
            Class<? extends DataValue>[] m_filterClasses_columnName2 = new Class[]{MaestroValue.class};
			for (int c=0; (spec_columnName2!=null) && (c< spec_columnName2.getNumColumns()); c++) {
            	DataColumnSpec current = spec_columnName2.getColumnSpec(c);

            	DataType type = current.getType();

            	for (Class<? extends DataValue> cl : m_filterClasses_columnName2) {


            		boolean isCompatibleCol = false;

            		// String filters match only columns whose preferred value class is StringValue
            		if (cl.equals(StringValue.class)) {
            			if (type.getPreferredValueClass().equals(cl)) {
            				isCompatibleCol = true;
            			}
            		}
            		else {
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
           	}
           	else {
               	int size = m_columnName2_ComboBox.getItemCount();
               	if (size > 0) {
               		m_columnName2_ComboBox.setSelectedIndex(size-1);
               		selColName_columnName2 = ((DataColumnSpec)m_columnName2_ComboBox.getItemAt(size-1)).getName();
               	}
           	}

            // Unlike the column names, these four reads throw InvalidSettingsException when a key
            // is missing; the catch below turns that into NotConfigurableException, so the dialog
            // does not open.
            m_includeInput.setSelected(settings.getBoolean(PhaseVolCalcNodeModel.CFG_INCLUDE_INPUT));

            m_gridSpacing.setText(settings.getString(PhaseVolCalcNodeModel.CFG_GRID_SPACING));

			m_computeOverlappingVolumes.setSelected(settings.getBoolean(PhaseVolCalcNodeModel.CFG_COMPUTE_OVERLAPPING_VOLUMES));

			m_computeVolumeScores.setSelected(settings.getBoolean(PhaseVolCalcNodeModel.CFG_COMPUTE_VOLUME_SCORE));

            } catch (InvalidSettingsException ex) {
            	throw new NotConfigurableException(ex.getMessage());
        }
        // The tab is kept while at least one row in panel is visible and removed otherwise; a
        // later load adds it back once a row is visible again.
        Component[] comp_panel = panel.getComponents();

        boolean shouldShowTab = false;

        for (int i=0;i<comp_panel.length;i++) {
        	if (comp_panel[i].isVisible()) {
        		shouldShowTab = true;
        		break;
        	}
        }

        if (shouldShowTab) {

            // This check keeps the tab from being added a second time.
            if (getTab("PhaseVolCalc") == null) {
            	super.addTab("PhaseVolCalc", topPanel);
            }
        }
        else {
            super.removeTab("PhaseVolCalc");

        }
    }

    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
    {
            // The loaded settings are copied in first, and the addString and addBoolean calls
            // below then replace the dialog's own keys.
            if (_settings != null) {
            	_settings.copyTo(settings);
			}

        try {
    		// If the combo is empty, the chosen object is null and toString throws; the catch then
    		// leaves this key as it was copied from the loaded settings, if there were any.
    		Object columnName1_setObject = null;

    		// An editable combo reports typed text through its editor rather than through the
    		// selected item, so each case is read from its own source.
    		if (m_columnName1_ComboBox.isEditable()) {
    			columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
    		}
    		else {
    			columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
    		}

    		// A selected column spec is saved by its name, and any other object is saved as its
    		// text.
    		if (columnName1_setObject instanceof DataColumnSpec) {
            	settings.addString(PhaseVolCalcNodeModel.CFG_COLUMN_NAME_1,((DataColumnSpec)columnName1_setObject).getName());
    		}
    		else {
            	settings.addString(PhaseVolCalcNodeModel.CFG_COLUMN_NAME_1,columnName1_setObject.toString());
    		}
        } catch (Exception e) {
            }

        try {
    		Object columnName2_setObject = null;

    		if (m_columnName2_ComboBox.isEditable()) {
    			columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
    		}
    		else {
    			columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
    		}

    		if (columnName2_setObject instanceof DataColumnSpec) {
            	settings.addString(PhaseVolCalcNodeModel.CFG_COLUMN_NAME_2,((DataColumnSpec)columnName2_setObject).getName());
    		}
    		else {
            	settings.addString(PhaseVolCalcNodeModel.CFG_COLUMN_NAME_2,columnName2_setObject.toString());
    		}
        } catch (Exception e) {
            }

        settings.addBoolean(PhaseVolCalcNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());

    	// Grid spacing is saved as the raw text of the field, with no check here that it is a
    	// number.
    	settings.addString(PhaseVolCalcNodeModel.CFG_GRID_SPACING, m_gridSpacing.getText());

		settings.addBoolean(PhaseVolCalcNodeModel.CFG_COMPUTE_OVERLAPPING_VOLUMES, m_computeOverlappingVolumes.isSelected());

		settings.addBoolean(PhaseVolCalcNodeModel.CFG_COMPUTE_VOLUME_SCORE, m_computeVolumeScores.isSelected());


    }




}
