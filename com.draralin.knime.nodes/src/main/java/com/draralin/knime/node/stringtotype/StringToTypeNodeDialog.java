/*
 * Builds a table with one row per string column of the first input spec, where the second cell of
 * each row picks an output type from a combo box, and moves that choice to and from node settings.
 * loadSettingsFrom reads two parallel arrays, one of column names and one of type names, then
 * clears the table and refills it from the spec. Each row is prefilled from the saved pairs.
 * saveSettingsTo first copies the last-loaded settings, then overwrites both arrays with only the
 * rows that have a real type chosen. Index i of one array gives the type for index i of the other,
 * so the two arrays must stay aligned.
 */
package com.draralin.knime.node.stringtotype;

import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * Dialog for the StringToType node: lets the user pick an output type for each string column.
 */
public class StringToTypeNodeDialog extends SchrodNodeDialogPane {
	
	/**
	 * Parallel arrays of column names and their output type names. loadSettingsFrom fills them
	 * from settings, and saveSettingsTo rebuilds them from the table rows.
	 */
	String[] m_columnsToConvert;
	String[] m_columnsToConvert_type;

	private JTable          columnsToConvert_table;
	private DefaultTableModel  columnsToConvert_tableModel;
	private JScrollPane     columnsToConvert_scrollPane;
	
	protected StringToTypeNodeDialog(String tabName) {
		super(tabName);
		
		JPanel columnsToConvert_panel = new JPanel(new BorderLayout());
		
		// Indexed by model column index, so a header tooltip still matches its column after
		// columns are dragged into a new order.
		String[] columnToolTips = {"Column", "Output Type"};
		
		columnsToConvert_tableModel=new DefaultTableModel() {
		    @Override
		    public Class getColumnClass(int c) {
		        // The column class comes from row 0's value, so column 0 reports DataColumnSpec
		        // and column 1 reports String once rows exist.
		        return getValueAt(0, c).getClass();
		    }
		};
		columnsToConvert_tableModel.addColumn("Column");
		columnsToConvert_tableModel.addColumn("Output Type");

	        columnsToConvert_table=new JTable(columnsToConvert_tableModel) {
			@Override
			protected JTableHeader createDefaultTableHeader() {
			    return new JTableHeader(columnModel) {
				@Override
				public String getToolTipText(MouseEvent e) {
				    Point p = e.getPoint();
				    int index = columnModel.getColumnIndexAtX(p.x);
				    // getColumnIndexAtX gives a view index, which is converted to the model index
				    // before the tooltip lookup.
				    int realIndex = columnModel.getColumn(index).getModelIndex();
					return columnToolTips[realIndex];
				}
			    };
			}
			@Override
			public boolean isCellEditable(int row, int column) {
			    // Only the type column can be edited; column 0 holds the DataColumnSpec that
			    // saveSettingsTo later casts back.
			    if(column==1) {
					   return true;
				    } 
				    return false;
			}
		};
		
		columnsToConvert_table.setRowHeight(20);
		
		TableColumnModel tcm = columnsToConvert_table.getColumnModel();

		TableColumn tc = tcm.getColumn(0);
	        // Column 0 cells hold DataColumnSpec objects rather than strings, so this column gets
	        // a spec-aware renderer.
	        tc.setCellRenderer(new DataColumnSpecTableCellRenderer());

		tc = tcm.getColumn(1);
	        tc.setCellRenderer(new DataTypeTableCellRenderer());

		JComboBox<String> cb = new JComboBox<>();

		// The placeholder is the first item, so a column can be set back to no conversion;
		// saveSettingsTo skips such rows.
		cb.addItem(StringToTypeNodeModel.NO_TYPE_SELECTED);

		// stringToDataType is a LinkedHashMap, so the items follow its insertion order, from
		// Alignment through Text.
		StringToTypeNodeModel.stringToDataType.forEach((name, dataType) -> cb.addItem(name));

		// The editor writes the selected name string into column 1, which is what saveSettingsTo
		// reads.
		tc.setCellEditor(new DefaultCellEditor(cb));

		columnsToConvert_table.setCellSelectionEnabled(false);
		columnsToConvert_table.setColumnSelectionAllowed(false);
		columnsToConvert_table.setRowSelectionAllowed(false);
		// Mode 2 is ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, but row, column and cell
		// selection are all turned off just above.
		columnsToConvert_table.setSelectionMode(2);
	
		columnsToConvert_scrollPane = new JScrollPane(columnsToConvert_table);
		columnsToConvert_scrollPane.setMinimumSize(new Dimension(120, 155));
		
		TitledBorder m_propBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100,100,100),2),
				" Constraints ");
		
		columnsToConvert_panel.setBorder(m_propBorder);
		columnsToConvert_panel.add(columnsToConvert_scrollPane, BorderLayout.CENTER);
		
		JPanel columnsToConvert_rpanel = new JPanel(new FlowLayout());
		
		columnsToConvert_panel.add(columnsToConvert_rpanel, BorderLayout.NORTH);
		
		// panel is inherited from SchrodNodeDialogPane.
		panel.add(columnsToConvert_panel);
	}
		
	/**
	 * Holds the last settings loaded, so saveSettingsTo can carry over keys this dialog does not
	 * edit.
	 */
	private NodeSettingsRO _settings = null;
	
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
		
		_settings = settings;

		try {
			m_columnsToConvert = settings.getStringArray(StringToTypeNodeModel.CFG_COLUMNS_TO_CONVERT);
			m_columnsToConvert_type = settings.getStringArray(StringToTypeNodeModel.CFG_COLUMNS_TO_CONVERT_TYPE);
		} catch (InvalidSettingsException ex) {
			// Missing or unreadable keys become NotConfigurableException, which keeps the dialog
			// from opening.
			throw new NotConfigurableException(ex.getMessage());
		}
		
		//column names and the new column type in one-to-one correspondence
		
		while(columnsToConvert_tableModel.getRowCount()>0) {
			// Removing row 0 until none are left clears the rows left from an earlier opening of
			// the dialog.
			columnsToConvert_tableModel.removeRow(0);
		}
		// Maps each name to its type and skips placeholder entries; if a name repeats, the later
		// entry wins. For example, names {a,b} with types {Sdf,<no type selected>} give {a=Sdf}.
		HashMap<String, String> colNameToType = new HashMap<String, String>();
		
		// The type array is read with the same index i, so it must be at least as long as the name
		// array.
		for(int i = 0; i < m_columnsToConvert.length; i++) {
			if(!m_columnsToConvert_type[i].equals(StringToTypeNodeModel.NO_TYPE_SELECTED)) {
				colNameToType.put(m_columnsToConvert[i], m_columnsToConvert_type[i]);
			}
		}
		
		// Only the first input port is used; with no spec the table stays empty.
		DataTableSpec spec_columnsToConvert = specs.length > 0 ? specs[0] : null;
	    int rowNum=0;
	    
		final Class<? extends DataValue>[] m_filterClasses_columnsToConvert = new Class[]{StringValue.class};

	    for (int c=0; spec_columnsToConvert!=null && c<spec_columnsToConvert.getNumColumns(); c++) {
	        DataColumnSpec current = spec_columnsToConvert.getColumnSpec(c);
	        DataType type = current.getType();
	        boolean isCompatibleCol = false;

	        for(Class<? extends DataValue> cl : m_filterClasses_columnsToConvert) {
	        	isCompatibleCol=false;
	        	// This is exact equality with the preferred value class, so a column is listed
	        	// only when its preferred value is StringValue itself, not merely when it is
	        	// compatible with it.
	        	if(type.getPreferredValueClass (). equals(cl))
	        		isCompatibleCol=true;

	        	if(isCompatibleCol){
	        		String colName = current.getName();
	        		if(colNameToType.get(colName)!=null){
	        			columnsToConvert_tableModel.addRow(new Object[]{current, colNameToType.get(colName)});
	        			// rowNum counts the rows added so far, so it is the index of the row just
	        			// added; this writes the same saved type into it again.
	        			columnsToConvert_tableModel.setValueAt(colNameToType.get(colName), rowNum, 1);
	        		} else {
	        			// A saved name that is not in the current spec gets no row here, so it is
	        			// dropped at the next save.
	        			columnsToConvert_tableModel.addRow(new Object[]{current, StringToTypeNodeModel.NO_TYPE_SELECTED});
	        		}
	        		rowNum++;
	        	}
	        }
	    }
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
		throws InvalidSettingsException {
		
		if(_settings!=null){
			// Copying first lets the two addStringArray calls below overwrite just the two arrays
			// this dialog owns.
			_settings.copyTo(settings);
		}

		Vector<String> cols=new Vector<String>();
		Vector<String> colTypes=new Vector<String>();
		
		for(int i=0; i< columnsToConvert_tableModel.getRowCount(); i++){
			// Both casts depend on column 0 holding a DataColumnSpec and column 1 holding a
			// String.
			DataColumnSpec dcs = (DataColumnSpec)columnsToConvert_tableModel.getValueAt(i, 0);
			String colType = (String)(columnsToConvert_tableModel.getValueAt(i, 1));
			
			// Rows that are null or set to the placeholder are skipped. For example, rows
			// (a,Smiles),(b,placeholder) save names {a} and types {Smiles}.
			if(colType!=null && !colType.equals(StringToTypeNodeModel.NO_TYPE_SELECTED)){
				cols.add(dcs.getName());
				colTypes.add(colType);
			} 
		}
		// Both arrays are filled in table order from the same index, so the name and type pairs
		// stay aligned.
		m_columnsToConvert = new String[cols.size()];
		m_columnsToConvert_type = new String[cols.size()];

		for(int qp=0; qp<cols.size(); qp++){
			m_columnsToConvert[qp]=cols.elementAt(qp);
			m_columnsToConvert_type[qp]=colTypes.elementAt(qp);
		}
		
		settings.addStringArray(StringToTypeNodeModel.CFG_COLUMNS_TO_CONVERT, m_columnsToConvert);
		settings.addStringArray(StringToTypeNodeModel.CFG_COLUMNS_TO_CONVERT_TYPE, m_columnsToConvert_type);
	}

}
