/*
 * Lets the user pick structure files as table rows, each row holding a path, an import-all flag, a
 * start index, an import-to-end flag and a total count. Loading clears the table and refills it
 * from the StructureTableSettings arrays. Saving reads every row back into those arrays before the
 * settings are written out. A mouse listener flips the two flag columns on click, and a pending
 * numeric edit is checked before any save.
 */
package com.draralin.knime.readers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;

import javax.swing.table.TableColumnModel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * Base <code>NodeDialog</code> for reader nodes that import structure files.
 * 
 * 
 */
public abstract class MultiStructureReaderDialog extends MultiFileReaderDialog{
	
	/**
	 * Replaced as a whole on each load and filled from the table on each save.
	 */
	private StructureTableSettings m_frSettings;
	
	protected static final int IMPORTALL_WIDTH = 121;
	protected static final int START_WIDTH = 54;
	protected static final int END_WIDTH = 45;
	protected static final int TOTAL_WIDTH = 62;

	protected MultiStructureReaderDialog() {
		super();
		
		logger = NodeLogger.getLogger(MultiStructureReaderDialog.class);
		
		// A click on a flag cell inverts its Boolean, e.g. End true becomes false. A click on End
		// is ignored while that row's import-all flag is true, which matches the End checkbox
		// StructureTable draws disabled then.
		m_fileTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int col = m_fileTable.columnAtPoint(e.getPoint());
				if (col == StructureTable.IMPORTALL_COL || col == StructureTable.END_COL) {
					int row = m_fileTable.rowAtPoint(e.getPoint());
					if (col == StructureTable.END_COL) {
						Object impallval = m_fileTableModel.getValueAt(row, StructureTable.IMPORTALL_COL);
						if (impallval instanceof Boolean) {
							boolean bVal = (Boolean) impallval;
							if (bVal) {
								return;
							}
						}
					}
					Object val = m_fileTableModel.getValueAt(row, col);
					if(val instanceof Boolean) {
						boolean v = ((Boolean)val).booleanValue();
						m_fileTableModel.setValueAt(new Boolean(!v), row, col);
					}
					m_fileTable.repaint();
				}
			}
		});
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void createSettings() {
		m_frSettings = new StructureTableSettings();
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void createTable() {
		// Column 0 holds the file path; the other four are reached through StructureTable's index
		// constants.
		m_fileTable = new StructureTable();
		
		TableColumnModel columnModel = m_fileTable.getColumnModel();
		columnModel.getColumn(0).setPreferredWidth(232);
		columnModel.getColumn(StructureTable.IMPORTALL_COL).setPreferredWidth(IMPORTALL_WIDTH);
		columnModel.getColumn(StructureTable.START_COL).setPreferredWidth(START_WIDTH);
		columnModel.getColumn(StructureTable.END_COL).setPreferredWidth(END_WIDTH);
		columnModel.getColumn(StructureTable.TOTAL_COL).setPreferredWidth(TOTAL_WIDTH);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void addBrowsedFile(String path) {
		// New rows default to reading the whole file: import-all and End true, start and total 1,
		// the same values StructureTableSettings fills in for missing arrays.
		m_fileTableModel.addRow(new Object[] {path, new Boolean(true), 
				new Integer(1), new Boolean(true), new Integer(1), });

	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @throws NotConfigurableException 
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, 
			final DataTableSpec[] specs) throws NotConfigurableException {
		
		// A malformed configuration falls back to settings whose arrays stay null, and any other
		// exception is only printed.
		try{
			m_frSettings = new StructureTableSettings(settings);
		} catch (InvalidSettingsException ice) {
			m_frSettings = new StructureTableSettings();
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		// Rows are cleared before any check, so each early return below leaves the table empty, as
		// with the null arrays of the fallback settings or a URL count that differs from the flag
		// or start array lengths.
		while (m_fileTableModel.getRowCount() > 0 ) {
			m_fileTableModel.removeRow(0);
		}

		List<URL> locations = m_frSettings.getDataFileLocations();
		int numUrls = locations.size();
		boolean[] importAllStructures = m_frSettings.getImportAllArray();
		boolean[] importToEnd = m_frSettings.getEndArray();
		int[] startLigand = m_frSettings.getStartArray();
		int[] totalLigand = m_frSettings.getTotalArray();
		if (importAllStructures == null || importToEnd == null || startLigand == null
				|| totalLigand == null) {
			return;
		}
		if (importAllStructures.length != numUrls || importToEnd.length != numUrls
				|| startLigand.length != numUrls) {
			return;
		}
		
		// Start and total go in as strings here but as Integers from addBrowsedFile;
		// saveToReaderSettings parses both through toString.
		for (int i = 0; i < numUrls; i++) {
			m_fileTableModel.addRow(new Object[] { locations.get(i).toString(), new Boolean(importAllStructures[i]),
					new Integer(startLigand[i]).toString(), new Boolean(importToEnd[i]), 
					new Integer(totalLigand[i]).toString()  });
		}

	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// The table is copied into m_frSettings first, so the written configuration reflects the
		// rows as shown.
		saveToReaderSettings(m_frSettings);
		m_frSettings.saveToConfiguration(settings);
	}
	
	/**
	 * 
	 * @param settings
	 * @throws InvalidSettingsException 
	 */
	protected void saveToReaderSettings(StructureTableSettings settings) 
			throws InvalidSettingsException {
		super.saveToReaderSettings(settings);
		// A cell still being edited has not reached the model, so its pending text is checked
		// here: start or total must parse to at least 1, and "0" or "abc" throws and aborts the
		// save.
		if (m_fileTable.isEditing()) {
			String editingValue = m_fileTable.getCellEditor().getCellEditorValue().toString();
			int column = m_fileTable.getEditingColumn();
			if (column == StructureTable.START_COL || column == StructureTable.TOTAL_COL) {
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
		        	throw new InvalidSettingsException("Bad value in numerical fields");
		        }
			}
		}
		// One slot per table row, in table order; flag cells are cast to Boolean and number cells
		// parsed from their text.
		int numRows = m_fileTableModel.getRowCount();
		boolean[] importAll = new boolean[numRows];
		int[] start = new int[numRows];
		boolean[] end = new boolean[numRows];
		int[] total = new int[numRows];
		
		for (int i = 0; i < numRows; i++) {
			importAll[i] = (Boolean) m_fileTableModel.getValueAt(i, StructureTable.IMPORTALL_COL);
			start[i] = Integer.valueOf(m_fileTableModel.getValueAt(i, StructureTable.START_COL).toString());
			end[i] = (Boolean) m_fileTableModel.getValueAt(i, StructureTable.END_COL);
			total[i] = Integer.valueOf(m_fileTableModel.getValueAt(i, StructureTable.TOTAL_COL).toString());
			
		}
		
		settings.setImportAllArray(importAll);
		settings.setStartArray(start);
		settings.setEndArray(end);
		settings.setTotalArray(total);
		
	}
	
}
