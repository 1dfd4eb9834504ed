/*
 * Extends the file table with four per-file import columns whose editability and look depend on
 * the flags in the same row. Import-all on locks start, End and total; End on locks only total.
 * isCellEditable and both renderers apply this same rule, so for these columns the
 * disabled-looking cells are the ones that refuse edits. editingStopped keeps non-numeric and
 * non-positive numbers out of the model.
 */
package com.draralin.knime.readers;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Table class used for storing struture files.
 * 
 * 
 */
public class StructureTable extends FileTable {

	private static final long serialVersionUID = 4930947815053956395L;

	/**
	 * One renderer instance of each kind serves every cell of its columns.
	 */
	BooleanRenderer booleanRenderer = new BooleanRenderer();
	IntegerRenderer integerRenderer = new IntegerRenderer();
	
	static final String IMPORT_ALL = "Import all structures";
	static final String START = "Start";
	static final String END = "End";
	static final String TOTAL = "Total";
	
	/**
	 * Model positions of the columns added in the constructor, after the path column at index 0.
	 */
	public static final int IMPORTALL_COL = 1;
	public static final int START_COL = 2;
	public static final int END_COL = 3;
	public static final int TOTAL_COL = 4;
	
	public StructureTable() {
		super();

		model.addColumn(IMPORT_ALL);
		model.addColumn(START);
		model.addColumn(END);
		model.addColumn(TOTAL);
	}

	/**
	 * 
	 * {@inheritDoc} 
	 */
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		switch(column) {
		case IMPORTALL_COL:
			return booleanRenderer;
		case START_COL:
			return integerRenderer;
		case END_COL:
			return booleanRenderer;
		case TOTAL_COL:
			return integerRenderer;
		default:
			return super.getCellRenderer(row, column);
		}
	}

	@Override
	public void editingStopped(ChangeEvent e) {
		int row = getEditingRow();
		int col = getEditingColumn();
		// A negative row means no edit is in progress, so nothing is validated or committed.
		if (row < 0) {
			return;
		}
		
		String editingValue = getCellEditor(row, col).getCellEditorValue().toString();
		
		// Start and total must parse to an integer of at least 1. On failure the method returns
		// before super.editingStopped, so a value such as "-2" never reaches the model and the
		// editor is not removed.
		if (col == START_COL || col == TOTAL_COL) {
			boolean isValidNumber = true;
	        try {
	        	int newVal = Integer.valueOf(editingValue);
	        	if (newVal < 1) {
	        		isValidNumber = false;
	        	}
	        } catch (NumberFormatException nfEx) {
	            isValidNumber = false;
	        }
	        if (!isValidNumber) {
	        	JOptionPane.showMessageDialog(this, "Please enter a positive integer", "Alert!", JOptionPane.ERROR_MESSAGE);
	        	return;
	        }
		}
		super.editingStopped(e);
		
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		if (column == IMPORTALL_COL) {
			return true;
		}
		// Example: import-all false with End true leaves start and End editable but total locked;
		// import-all true locks all three.
		boolean importAllStructs = (Boolean) getValueAt(row, IMPORTALL_COL);
		if (column == START_COL || column == END_COL) {
			return !importAllStructs;
		} else if(column == TOTAL_COL) {
			boolean end = (Boolean) getValueAt(row, END_COL);
			return !(importAllStructs || end);
		} else {
			return super.isCellEditable(row, column);
		}
	}
	
	private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	/**
	 * Centers numbers and greys them out by the isCellEditable rule; any other column it is asked
	 * to draw stays disabled.
	 */
	class IntegerRenderer extends DefaultTableCellRenderer.UIResource {

		private static final long serialVersionUID = 8213038650517873208L;

		public IntegerRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			boolean isEnabled = false;
			boolean importAllStructs = (Boolean) table.getValueAt(row, IMPORTALL_COL);
			if(importAllStructs == false) {
				if (column == START_COL) {
					isEnabled = true;	
				} else if (column == TOTAL_COL) {
					boolean end = (Boolean) table.getModel().getValueAt(row, END_COL);
					isEnabled = !end;
				}
			}
			setEnabled(isEnabled);
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
						column);
		}
	}

	/**
	 * A single checkbox restamped for each cell: import-all is always enabled, End only while
	 * import-all is false.
	 */
	class BooleanRenderer extends JCheckBox implements TableCellRenderer, javax.swing.plaf.UIResource {

		private static final long serialVersionUID = -7987858467371040183L;

		public BooleanRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			boolean isEnabled = false;
			if (column == IMPORTALL_COL) {
				isEnabled = true;
			} else if (column == END_COL) {
				boolean importAllStructs = (Boolean) table.getValueAt(row, IMPORTALL_COL);
				isEnabled = !importAllStructs;
			} 
			setEnabled(isEnabled);
				if (isSelected) {
					setForeground(table.getSelectionForeground());
					super.setBackground(table.getSelectionBackground());
				} else {
					setForeground(table.getForeground());
					setBackground(table.getBackground());
				}
				// A null value shows unchecked, the same as false.
				setSelected((value != null && ((Boolean) value).booleanValue()));

				if (hasFocus) {
					setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
				} else {
					setBorder(noFocusBorder);
				}
				
				return this;
		}
	}
}
