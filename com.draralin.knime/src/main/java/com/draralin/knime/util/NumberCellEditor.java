package com.draralin.knime.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * Text field editor for number cells. The value is the text as typed (a String); subclasses check
 * it in stopCellEditing and mark a bad value with a red border, which is reset when editing starts
 * again.
 */
public class NumberCellEditor extends DefaultCellEditor {

	public NumberCellEditor() {
		super(new JTextField());
		((JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			int column) {
		((JTextField) getComponent()).setBorder(new LineBorder(Color.black));
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
