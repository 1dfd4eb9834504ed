/*
 * Holds an ordered list of elements and exposes it both as a one-column Swing table model and in
 * list-model style, firing table events on each mutation so attached views refresh.
 */
package com.draralin.knime.util.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

public class NameFilterTableModel<E> extends AbstractTableModel implements Iterable<E> {

	private ArrayList<E> m_delegate = new ArrayList<>();

	public boolean isEmpty() {
		return m_delegate.isEmpty();
	}

	public boolean contains(final Object obj) {
		return m_delegate.contains(obj);
	}

	public boolean remove(final Object obj) {
		boolean rv = m_delegate.remove(obj);
		// Fires a full data-changed event even when nothing was removed, since the removed row's
		// index is not known here.
		this.fireTableDataChanged();
		return rv;
	}

	E remove(final int index) {
		E rv = m_delegate.remove(index);
		this.fireTableRowsDeleted(index, index);
		return rv;
	}

	public void clear() {
		int size = this.getSize();
		m_delegate.clear();
		// Skipped for an empty list because a deleted range of 0 to -1 would be invalid; the size
		// is read before clearing for the same reason.
		if (size > 0) {
			this.fireTableRowsDeleted(0, size - 1);
		}
	}

	boolean removeAll(final Collection<E> c) {
		m_delegate.removeAll(c);
		this.fireTableDataChanged();
		return true;
	}

	public void add(final E element) {
		// The new row lands at the old size, e.g. adding to a 3-row model fires insertion of row
		// 3.
		int index = this.getSize();
		m_delegate.add(element);
		this.fireTableRowsInserted(index, index);
	}

	void addAll(final Collection<E> c) {
		if (c.isEmpty()) {
			return;
		}

		int index = this.getSize();
		m_delegate.addAll(c);
		this.fireTableRowsInserted(index, index + c.size() - 1);
	}

	// ListModel-style methods
	public int getSize() {
		return getRowCount();
	}

	public Object getElementAt(final int index) {
		return getValueAt(index, 0);
	}

	// TableModel methods
	@Override
	public int getRowCount() {
		return m_delegate.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		// The column index is ignored because the model has exactly one column.
		return m_delegate.get(rowIndex);
	}
	
	@Override
	public String getColumnName(final int column) {
		return "column";
	}

	@Override
	public Iterator<E> iterator() {
		return m_delegate.iterator();
	}
}
