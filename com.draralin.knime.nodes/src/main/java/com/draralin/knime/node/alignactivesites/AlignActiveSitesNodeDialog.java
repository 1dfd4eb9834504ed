/*
 * Builds and syncs the settings dialog for the AlignActiveSites node. It has one tab holding an
 * input-column chooser, a shared output-column panel, two distance fields, an optional residue
 * list and a pre-aligned flag. loadSettingsFrom fills the chooser with the first input table's
 * columns that fit the model's allowed input types, restores the earlier choice or falls back to
 * the last match, and copies stored values into the widgets. saveSettingsTo first copies the
 * settings captured by the last load, then overwrites the keys the dialog shows. Load must
 * therefore come before save for unseen keys to survive.
 */
package com.draralin.knime.node.alignactivesites;

import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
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
 * <code>NodeDialog</code> for the "AlignActiveSites" Node.
 */
public class AlignActiveSitesNodeDialog extends NodeDialogPane {
	 private JComboBox m_inputColumn_ComboBox;
	 private OutputColumnStructPanel m_outputColumnPanel;
	 private JTextField m_cutoff;
	 private JTextField m_distance;
	 private JTextField m_residues;
	 private JCheckBox m_prealigned;

	 
	 /**
	  * topPanel is kept as a field so loadSettingsFrom can re-add the same tab after removing it;
	  * panel holds one row per parameter and is scanned for visible rows.
	  */
	 JPanel topPanel=null, panel = null;
	 String newline = System.getProperty("line.separator");

	 protected AlignActiveSitesNodeDialog(String title) {

		 super();

		 topPanel = new JPanel();
		 panel= new JPanel();
		 topPanel.setBorder( new EmptyBorder(0, 0, 0, 0));
		 topPanel.setLayout( new BorderLayout());
		 panel.setLayout( new BoxLayout(panel, BoxLayout.Y_AXIS));
		 topPanel.add( "Center", panel);
		 super.addTab( "AlignActiveSites", topPanel);

		 JLabel inputColumn_label = new JLabel("Column containing input :");
		 m_inputColumn_ComboBox = new JComboBox();
		 m_inputColumn_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());		
		 JPanel input_Panel = new JPanel( new FlowLayout( FlowLayout.LEADING));
		 input_Panel.add( inputColumn_label);
		 input_Panel.add( m_inputColumn_ComboBox);
		 panel.add( input_Panel);

		 // The output panel is built from the model's allowed output types; both settings methods
		 // read and write its combo boxes, checkbox and name field directly.
		 m_outputColumnPanel = new OutputColumnStructPanel( AlignActiveSitesNodeModel.m_allowedOutputTypes);
		 panel.add( m_outputColumnPanel);

		 //cutoff distance parameter
		 JPanel cutoff_panel = new JPanel( new FlowLayout( FlowLayout.LEADING));
		 JLabel cutoff_label = new JLabel( "Active site cutoff distance");
		 cutoff_panel.add(cutoff_label);
		 m_cutoff = new JTextField(15);
		 cutoff_panel.add( m_cutoff);
		 panel.add(cutoff_panel);
		 //matching atom distance parameter
		 JPanel distance_panel = new JPanel( new FlowLayout( FlowLayout.LEADING));
		 JLabel distance_label = new JLabel( "Distance to consider matching atoms");
		 distance_panel.add(distance_label);
		 m_distance = new JTextField(15);
		 distance_panel.add( m_distance);
		 panel.add(distance_panel);
		 //list of residues for aligning; may be empty
		 JPanel residues_panel = new JPanel( new FlowLayout( FlowLayout.LEADING));
		 JLabel residues_label = new JLabel( "Residues for the alignment (optional)");
		 residues_panel.add(residues_label);
		 m_residues = new JTextField(15);
		 residues_panel.add( m_residues);
		 panel.add(residues_panel);
		 //pre-aligned flag
		 JPanel prealigned_panel = new JPanel( new FlowLayout( FlowLayout.LEADING));
		 m_prealigned = new JCheckBox("Structures are pre_aligned");
		 prealigned_panel.add(m_prealigned);
		 panel.add(prealigned_panel);

		 // These calls replace the width of 15 given at construction, so the three text fields lay
		 // out six columns wide.
		 m_cutoff.setColumns(6);
		 m_distance.setColumns(6);
		 m_residues.setColumns(6);
	 }

	 /**
	  * Holds the settings passed to the last load; saveSettingsTo copies from it, so nothing is
	  * carried over until the dialog has been loaded once.
	  */
	 private NodeSettingsRO _settings = null;
	 private DataTableSpec[] _specs = null;

	 protected void loadSettingsFrom( NodeSettingsRO settings, final DataTableSpec[] specs)
	 throws NotConfigurableException {
		 _settings = settings;
		 _specs = specs;

		 // Unless a column has exactly this name, nothing matches it and the last-item fallback
		 // below applies.
		 String selectedColumnName = "** Unknown column **";
		 try {
			 // A missing column name setting is tolerated; the default name is kept.
			 try {

				 selectedColumnName = settings.getString( AlignActiveSitesNodeModel.CFG_COLUMN_NAME);
			 }
			 catch( Exception ex) {
			 }

			 m_inputColumn_ComboBox.removeAllItems();
			 DataColumnSpec selectedColumn = null;
			 // With no input specs the loop below never runs, the combo box stays empty and
			 // nothing is selected, yet the remaining settings are still restored.
			 DataTableSpec spec = specs.length > 0 ? specs[0] : null;

			 // Only columns compatible with one of the allowed input types are offered.
			 Class[] filterClasses = new Class[AlignActiveSitesNodeModel.m_allowedInputTypes.length];
			 // The array is passed to be filled from the model's allowed input type names, in the
			 // same order.
			 NodeUtils.convertStringToValueClassArray( AlignActiveSitesNodeModel.m_allowedInputTypes, filterClasses);

			 for( int columnIndex = 0; spec != null && columnIndex < spec.getNumColumns(); columnIndex++) {
				 DataColumnSpec current = spec.getColumnSpec( columnIndex);
				 DataType type = current.getType();

				 boolean isCompatibleCol = false;

				 // Filters are tried in order and the first match adds the column, so each column
				 // appears at most once even when several types accept it.
				 for( Class<? extends DataValue> filterClass : filterClasses) {
					 isCompatibleCol = false;

					 // String values must match the preferred value class exactly.
					 if( filterClass.equals( StringValue.class)) {
						 // For the string filter the column must prefer StringValue itself; a
						 // column that can only be read as a string but prefers another value
						 // class is not offered through this filter.
						 if( type.getPreferredValueClass().equals( filterClass)) {
							 isCompatibleCol = true;
						 }
					 } else if( type.isCompatible( filterClass)) {

						 isCompatibleCol = true;
					 }

					 if( isCompatibleCol) {

						 m_inputColumn_ComboBox.addItem( current);

						 if( current.getName().equals( selectedColumnName)) {

							 selectedColumn = current;
						 }

						 break;
					 }
				 }
			 }

			 // Select the previously chosen column if it is still available,
			 //     otherwise select the last item in the combo box.

			 if( selectedColumn != null) {
				 m_inputColumn_ComboBox.setSelectedItem( selectedColumn);
			 } else {
				 int size = m_inputColumn_ComboBox.getItemCount();
				 if( size > 0) {
					 // Example: if the stored name is gone and the compatible columns are A, B, C,
					 // then C is selected and its name replaces selectedColumnName.
					 m_inputColumn_ComboBox.setSelectedIndex( size - 1);
					 selectedColumnName = ((DataColumnSpec)m_inputColumn_ComboBox.getItemAt( size - 1)).getName();
				 }
			 }
			 // These keys are read without defaults, so a missing entry raises
			 // InvalidSettingsException, which the catch below turns into
			 // NotConfigurableException.
			 m_outputColumnPanel.m_outputColStruct_ComboBox.setSelectedItem( settings.getString( "output_column_struct"));
			 String output_type = settings.getString( "output_type");
			 m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem( output_type);
			 boolean use_name = settings.getBoolean( "use_output_column_name");
			 m_outputColumnPanel.m_useOutput_ColumnName.setSelected( use_name);
			 m_outputColumnPanel.m_output_ColumnName.setText( settings.getString( "output_column_name"));
			 m_outputColumnPanel.m_output_ColumnName.setEnabled( use_name);
			 // When the custom name is off, the stored name is replaced by the default name of the
			 // chosen output type and the field is disabled, showing the name that applies.
			 if( !use_name){ 
				 TypeObject obj = TypeObject.get( output_type);
				 m_outputColumnPanel.m_output_ColumnName.setText( obj.getDefaultColumnName());
			 }

			 // Fill in stored values to all the GUI elements.
			 m_cutoff.setText( settings.getString( AlignActiveSitesNodeModel.CFG_CUTOFF)); 
			 m_distance.setText( settings.getString( AlignActiveSitesNodeModel.CFG_DISTANCE)); 
			 m_residues.setText( settings.getString( AlignActiveSitesNodeModel.CFG_RESIDUES)); 
			 m_prealigned.setSelected( settings.getBoolean( AlignActiveSitesNodeModel.CFG_PREALIGNED)); 

		 } catch( InvalidSettingsException ex) { 
			 throw new NotConfigurableException( ex.getMessage());
		 }
		 // If no components are visible then remove this tab all together.
		 Component components[] = panel.getComponents();
		 boolean shouldShowTab=false;
		 // The tab stays when at least one row is visible; rows are visible as built, so the tab
		 // is removed only after every row has been hidden.
		 for (int i = 0; i < components.length; i++){
			 if ( components[i].isVisible()) {
				 shouldShowTab = true;
				 break;
			 }
		 }
		 if (shouldShowTab) {
			 // The tab is found by the same title the constructor used, so the two strings must
			 // change together.
			 if (getTab( "AlignActiveSites")==null) {
				 super.addTab( "AlignActiveSites", topPanel);
			 }
		 } else {
			 super.removeTab( "AlignActiveSites");
		 }

	 }

	 protected void saveSettingsTo( NodeSettingsWO settings) throws InvalidSettingsException {

		 // If we already had a reference to this, then copy all previous settings first as the
		 //     same dialog is used for different inputs and we need to maintain previous settings
		 //     which are not seen in the dialog itself.

		 if( _settings != null) {
			 // The adds below then overwrite the copied keys that the dialog shows, leaving the
			 // others as they were loaded.
			 _settings.copyTo( settings);
		 }

		 // Following may fail just in case there is no selection at all.
		 try {
			 Object selectedItem = null;
			 selectedItem = m_inputColumn_ComboBox.getSelectedItem(); 
			 if ( selectedItem instanceof DataColumnSpec){
				 settings.addString( AlignActiveSitesNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)selectedItem).getName());
			 } else {
				 // With no selection selectedItem is null, toString throws, and the catch leaves
				 // the column key as copied above, or absent when nothing was loaded.
				 settings.addString( AlignActiveSitesNodeModel.CFG_COLUMN_NAME, selectedItem.toString());	    
			 }
		 }
		 catch( Exception ex) {
		 }

		 // These literal keys must match the ones read in loadSettingsFrom.
		 settings.addString( "output_column_struct", 
				 m_outputColumnPanel.m_outputColStruct_ComboBox.getSelectedItem().toString());
		 settings.addString( "output_type", 
				 m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem().toString());
		 settings.addBoolean( "use_output_column_name", 
				 m_outputColumnPanel.m_useOutput_ColumnName.isSelected());
		 settings.addString( "output_column_name", 
				 m_outputColumnPanel.m_output_ColumnName.getText());
		 // Save the node specific parameters.

		 settings.addString( AlignActiveSitesNodeModel.CFG_CUTOFF, m_cutoff.getText());
		 settings.addString( AlignActiveSitesNodeModel.CFG_DISTANCE, m_distance.getText());
		 settings.addString( AlignActiveSitesNodeModel.CFG_RESIDUES, m_residues.getText());
		settings.addBoolean( AlignActiveSitesNodeModel.CFG_PREALIGNED, m_prealigned.isSelected());

	 }

}
