/*
 * Configures the complexes-to-pose-viewer node with one tab holding an input-column combo box, an
 * include-input checkbox and three mutually exclusive split options. loadSettingsFrom fills the
 * combo with columns of the first input spec that are compatible with MaestroValue, then restores
 * the selections from the settings. saveSettingsTo first copies the settings last loaded, then
 * overwrites column_name and four boolean keys. The boolean keys are the
 * ComplexestoPoseViewerNodeModel constants, so the dialog and the model read and write the same
 * entries.
 */
package com.draralin.knime.node.complexestopv;

import com.draralin.knime.type.maestro.MaestroValue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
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
 * <code>NodeDialog</code> for the "ComplexestoPoseViewer" Node.
 * 
 *
 * This node dialog derives directly from
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class ComplexestoPoseViewerNodeDialog extends NodeDialogPane {

  private static final int HORIZ_SPACE = 10;

  private static final int PANEL_WIDTH = 500;
  
  private NodeDialogPane  thisObj = this;

  public JButton m_resetButton = new JButton( "Reset to defaults" );

  private JPanel         m_columnName_panel;

  private JLabel         m_columnName_label;

  private JComboBox      m_columnName_ComboBox;

  private JCheckBox      m_includeInput;

  private JLabel         includeInput_label;
  
  JPanel             includeInput_panel;
  
  private JRadioButton   m_splitPV;
  
  private JRadioButton   m_splitLigand;
  
  private JRadioButton   m_splitReceptor;

  JPanel topPanel = null;

  JPanel panel = null;

  boolean hasBorderOnBottom = true;

  boolean hasNoXBorder = false;

  boolean hasNoTopBorder = false;

  String newline = System.getProperty("line.separator");

	/**
	 * New pane for configuring the node.
	 */
	protected ComplexestoPoseViewerNodeDialog( final String title ) {

		topPanel = new JPanel();
		panel = new JPanel();

		topPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		topPanel.setLayout( new BorderLayout() );
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );

		topPanel.add( "Center", panel );
		// All controls live in a vertical BoxLayout panel inside this single tab.
		super.addTab( "ComplexestoPoseViewer", topPanel );

		// "column_name" field
		m_columnName_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ) );
		m_columnName_label = new JLabel( "Column containing input :" );
		m_columnName_ComboBox = new JComboBox();
		// The combo items are DataColumnSpec objects, so this renderer is needed to display them,
		// and saveSettingsTo reads the column name back from the spec.
		m_columnName_ComboBox.setRenderer( new DataColumnSpecListCellRenderer() );
		m_columnName_ComboBox.setMinimumSize( new Dimension( 100, 25 ) );
		m_columnName_ComboBox.setMaximumSize( new Dimension( 200, 25 ) );
		m_columnName_panel.add( m_columnName_label );
		m_columnName_panel.add( m_columnName_ComboBox );

		panel.add( m_columnName_panel );
		
		this.includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		
		this.includeInput_label = new JLabel("Include Input");
		this.includeInput_panel.add(this.includeInput_label);

		
		m_includeInput = new JCheckBox();
		this.includeInput_panel.add(m_includeInput);
		
		panel.add(this.includeInput_panel);
		
		m_splitPV = new JRadioButton("Extract receptor and ligand");
		m_splitLigand = new JRadioButton("Extract ligand");
		m_splitReceptor = new JRadioButton("Extract receptor");
		
		// The group lets at most one split option be selected, and none is selected when all three
		// stored values are false.
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_splitPV);
		bg.add(m_splitLigand);
		bg.add(m_splitReceptor);
		
		panel.add(m_splitPV);
		panel.add(m_splitLigand);
		panel.add(m_splitReceptor);

	}

	/**
	 * Kept from the last loadSettingsFrom so saveSettingsTo can copy over every key, including
	 * ones this dialog does not edit.
	 */
	private NodeSettingsRO _settings = null;

	private DataTableSpec[] _specs = null;

	/**
	 * Retrieves the values of the components in the panel from the
	 * <code>NodeSettings</code> object.
	 * 
	 * @see org.knime.core.node.NodeDialogPane#loadSettingsFrom(org.knime.core.node.NodeSettingsRO,
	 *      org.knime.core.data.DataTableSpec[])
	 */
	@Override
	protected void loadSettingsFrom( final NodeSettingsRO settings, final DataTableSpec[] specs )
			throws NotConfigurableException {

		_settings = settings;
		_specs = specs;

		// Placeholder used when column_name is missing, since the exception is swallowed. It
		// matches no real column, so the fallback selection below applies.
		String selColName_columnName = "** Unknown column **";

		try {
			selColName_columnName = settings.getString( "column_name" );
		} catch (Exception e) {
			;
		}
		// Cleared first so that repeated loads do not pile up duplicate columns.
		m_columnName_ComboBox.removeAllItems();

		DataColumnSpec selectMe_columnName = null;

		// An empty specs array leaves the spec null, and the loop then adds no columns.
		DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;

		// A StringValue filter would need the exact preferred value class, while any other filter
		// accepts any compatible type. With only MaestroValue listed, the isCompatible test
		// decides.
		Class[] m_filterClasses_columnName = {MaestroValue.class};
		// Fill dialog only with column compatible to filter
		// ...that is of the correct instance and of the correct value class.
		for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
			DataColumnSpec current = spec_columnName.getColumnSpec( c );
			DataType type = current.getType();

			for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
				boolean isCompatibleCol = false;

				if (cl.equals( StringValue.class )) {
					if (type.getPreferredValueClass().equals( cl )) {
						isCompatibleCol = true;
					}
				} else {
					if (type.isCompatible( cl )) {
						isCompatibleCol = true;
					}
				}

				if (isCompatibleCol == true) {
					m_columnName_ComboBox.addItem( current );

					if (current.getName().equals( selColName_columnName )) {
						selectMe_columnName = current;
					}

					// Stops after the first matching filter so a column is added only once, even
					// if several filters match it.
					break;
				}
			}
		}

		// The stored column is selected when it is still present. Otherwise the last compatible
		// column is selected; with three compatible columns and the saved name absent, index 2 is
		// chosen.
		if (selectMe_columnName != null) {
			m_columnName_ComboBox.setSelectedItem( selectMe_columnName );
		} else {
			int size = m_columnName_ComboBox.getItemCount();

			if (size > 0) {
				m_columnName_ComboBox.setSelectedIndex( size - 1 );
				selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt( size - 1 )).getName();
			}
		}
		// All four boolean keys must be present. A missing key raises InvalidSettingsException,
		// which becomes NotConfigurableException, and the dialog cannot be opened.
		try {
			m_includeInput.setSelected(settings.getBoolean(
					ComplexestoPoseViewerNodeModel.CFG_INCLUDE_INPUT));
			m_splitPV.setSelected(settings.getBoolean(
					ComplexestoPoseViewerNodeModel.CFG_SPLIT_PV));
			m_splitLigand.setSelected(settings.getBoolean(
					ComplexestoPoseViewerNodeModel.CFG_SPLIT_LIGAND));
			m_splitReceptor.setSelected(settings.getBoolean(
					ComplexestoPoseViewerNodeModel.CFG_SPLIT_RECEPTOR));
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}
		
		return;
	}

	/**
	 * Writes the current values of the components the dialog into the
	 * <code>NodeSettingsWO</code> object. This is either done when the OK
	 * or the Apply button has been pressed. The values must be put into the
	 * <code>NodeSettings</code> object with correct key such that it can be
	 * retrieved by the
	 * {@link org.knime.core.node.NodeModel#loadValidatedSettingsFrom}
	 * method of the node's model.
	 * 
	 * @see org.knime.core.node.NodeDialogPane#saveSettingsTo(org.knime.core.node.NodeSettingsWO)
	 */
	@Override
	protected void saveSettingsTo( final NodeSettingsWO settings ) throws InvalidSettingsException {

		if (_settings != null) {
			// By default, copy the settings from the the models settings.
			// This makes sure that all values (including the non-editable ones)
			// will be correctly set.
			_settings.copyTo( settings );
		}

		try {

			Object columnName_setObject = null;

			// An editable combo reports its typed text through the editor. Otherwise the selected
			// item is used.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}

			// A column spec is saved by its name, and any other object is saved through toString.
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString( "column_name",
						((DataColumnSpec)columnName_setObject).getName() );
			} else {
				settings.addString( "column_name", columnName_setObject.toString() );
			}
		} catch (Exception e) {
			;
		}
		
		// The booleans are always written, so the model finds all four keys after any save from
		// this dialog.
		settings.addBoolean(ComplexestoPoseViewerNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
		settings.addBoolean(ComplexestoPoseViewerNodeModel.CFG_SPLIT_PV, m_splitPV.isSelected());
		settings.addBoolean(ComplexestoPoseViewerNodeModel.CFG_SPLIT_LIGAND, m_splitLigand.isSelected());
		settings.addBoolean(ComplexestoPoseViewerNodeModel.CFG_SPLIT_RECEPTOR, m_splitReceptor.isSelected());
	}

}
