/*
 * Shows a column of buttons that act on a table's selected rows: delete, move up or down one step,
 * or move to the top or bottom. Every action goes through the table's DefaultTableModel, so the
 * constructor needs a table backed by one. Each move clears the selection and reselects the rows
 * at their new positions, so repeated clicks keep moving the same rows. Delete starts disabled
 * until enableDeleteButton turns it on.
 */
package com.draralin.knime.readers;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Panel used to select actions to be performed on the rows in a JTable such
 * as choosing/removing files from the panel, or moving them up or down.
 * 
 * 
 */
public class TableActionPanel extends JPanel {

	private static final long serialVersionUID = -2517690617856041803L;
	private JTable table;
	private DefaultTableModel model;

	private JButton delete;
	private JButton up;
	private JButton down;
	private JButton top;
	private JButton bottom;

	private static final String DELETE_TEXT = "Delete";
	private static final String UP_TEXT = "Up";
	private static final String DOWN_TEXT = "Down";
	private static final String TOP_TEXT = "Top";
	private static final String BOTTOM_TEXT = "Bottom";

	/**
	 * Construct an action panel around a table panel
	 */
	public TableActionPanel(JTable table) {
		this.table = table;
		// The model is cast once here; a table with another model type fails in the constructor.
		this.model = (DefaultTableModel) table.getModel();
		
		createActionsPanel();
	}
	
	private void createActionsPanel() {

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		TitledBorder actionsTableBorder = BorderFactory
				.createTitledBorder(BorderFactory.createLineBorder(new Color(
						100, 100, 100), 1), " Actions ");

		this.setBorder(actionsTableBorder);

		delete = new JButton(DELETE_TEXT);
		delete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An open editor is asked to stop first so its edit is not applied to a row index
				// that the removals shift.
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}
				if (table.getSelectedRowCount() < 1) {
					return;
				}

				int[] selRows = table.getSelectedRows();
				// Removing from the highest index down keeps the lower indices valid, e.g.
				// selection {1,3} removes 3 then 1.
				Arrays.sort(selRows);
				for (int i = selRows.length - 1; i >= 0; i--) {
					model.removeRow(selRows[i]);
				}
			}

		});
		delete.setAlignmentX(Component.CENTER_ALIGNMENT);
		this.add(delete);
		delete.setEnabled(false);

		up = new JButton(UP_TEXT);
		up.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Indices come in ascending order. A row already packed at the top (sr[i] equals
				// i) stays put and others move up one, e.g. {0,1,4} becomes {0,1,3} and {2,3}
				// becomes {1,2}.
				int[] sr = table.getSelectedRows();
				table.clearSelection();

				for (int i = 0; i < sr.length - 0; i++) {
					if (sr[i] > i) {
						model.moveRow(sr[i], sr[i], sr[i] - 1);
						table.addRowSelectionInterval(sr[i] - 1, sr[i] - 1);
					} else {
						table.addRowSelectionInterval(i, i);
					}
				}
			}
		});

		up.setAlignmentX(Component.CENTER_ALIGNMENT);
		this.add(up);

		down = new JButton(DOWN_TEXT);
		down.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Works from the last selected row; pl counts rows handled from the bottom, so a
				// row at rows - pl is already packed and stays. With 5 rows, {2,4} becomes {3,4}.
				int[] sr = table.getSelectedRows();
				int rows = table.getRowCount();
				table.clearSelection();
				int pl = 1;
				for (int i = sr.length - 1; i >= 0; i--) {
					if (sr[i] < rows - pl) {
						model.moveRow(sr[i], sr[i], sr[i] + 1);
						table.addRowSelectionInterval(sr[i] + 1, sr[i] + 1);
					} else {
						table.addRowSelectionInterval(rows - pl, rows - pl);
					}
					pl++;
				}
			}
		});

		down.setAlignmentX(Component.CENTER_ALIGNMENT);
		this.add(down);

		top = new JButton(TOP_TEXT);
		top.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Row sr[i] goes to index i; earlier moves only shift rows with smaller indices,
				// so later entries of sr stay valid and order is kept, e.g. {1,3} becomes {0,1}.
				int[] sr = table.getSelectedRows();
				table.clearSelection();

				for (int i = 0; i < sr.length; i++) {
					model.moveRow(sr[i], sr[i], i);
					table.addRowSelectionInterval(i, i);
				}
			}
		});

		top.setAlignmentX(Component.CENTER_ALIGNMENT);
		this.add(top);

		bottom = new JButton(BOTTOM_TEXT);
		bottom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// From the last selected row, each goes to rows - pl, e.g. with 5 rows {1,3} puts
				// 3 at 4 and then 1 at 3, keeping their order.
				int[] sr = table.getSelectedRows();
				int rows = table.getRowCount();
				table.clearSelection();
				int pl = 1;
				for (int i = sr.length - 1; i >= 0; i--) {
					int plc = rows - pl;
					model.moveRow(sr[i], sr[i], plc);
					table.addRowSelectionInterval(plc, plc);
					pl++;
				}
			}
		});

		bottom.setAlignmentX(Component.CENTER_ALIGNMENT);
		this.add(bottom);
	}
	
	/**
	 * Enable or disable the Delete button
	 * @param status if set to true, the delete button will be enabled,
	 * if set to false, the delete button will be disabled
	 */
	public void enableDeleteButton(boolean status) {
		delete.setEnabled(status);
	}
}
