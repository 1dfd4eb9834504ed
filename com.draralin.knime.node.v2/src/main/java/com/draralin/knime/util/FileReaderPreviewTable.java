/*
 * Wraps the rows of FileTable so that a FileReaderException, whether from opening the file or from
 * reading any row, ends the rows instead of escaping to the caller. When that happens the iterator
 * simply stops, and each registered change listener receives a ChangeEvent whose source is this
 * table. Listeners are called at the moment of the error, so a listener added after an error is
 * not told of it.
 */
package com.draralin.knime.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.node.ExecutionContext;

/**
 * A {@link FileTable} for a dialog's preview: a read error does not escape to the table view; the
 * rows end before the faulty line and the change listeners are told.
 */
public class FileReaderPreviewTable extends FileTable {

	private final List<ChangeListener> m_listeners = new ArrayList<ChangeListener>();

	public FileReaderPreviewTable(final DataTableSpec spec, final FileReaderNodeSettings settings,
			final ExecutionContext exec) {
		super(spec, settings, exec);
	}

	public void addChangeListener(final ChangeListener listener) {
		m_listeners.add(listener);
	}

	@Override
	public RowIterator iterator() {
		final RowIterator rows;
		try {
			rows = super.iterator();
		} catch (FileReaderException ex) {
			errorOccurred();
			return new RowIterator() {
				public boolean hasNext() {
					return false;
				}

				public DataRow next() {
					throw new java.util.NoSuchElementException();
				}
			};
		}
		return new RowIterator() {
			// The iterator reads one row ahead, and the first read happens when the iterator is
			// created. An error in the first data row therefore reaches the listeners before
			// hasNext is ever called.
			private DataRow m_next = fetch();

			private DataRow fetch() {
				try {
					return rows.hasNext() ? rows.next() : null;
				} catch (FileReaderException ex) {
					errorOccurred();
					return null;
				}
			}

			public boolean hasNext() {
				return m_next != null;
			}

			public DataRow next() {
				if (m_next == null) {
					throw new java.util.NoSuchElementException();
				}
				DataRow row = m_next;
				// Fetching the following row here means that an error in row n+1 ends the rows
				// only after row n has already been handed out.
				m_next = fetch();
				return row;
			}
		};
	}

	private void errorOccurred() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : m_listeners) {
			l.stateChanged(event);
		}
	}
}
