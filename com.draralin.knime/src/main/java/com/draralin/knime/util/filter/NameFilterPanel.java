/*
 * Keeps a set of entries split between an exclude table and an include table, lets the user move
 * rows between them, and converts the split to and from a NameFilterConfiguration.
 * loadConfiguration has the configuration split the names of the current input and then fills both
 * table models. saveConfiguration reads the names back through getNameForT, together with the
 * chosen radio button. Every move that changes something, and every load, notifies the registered
 * change listeners. Both tables share one renderer that shows each cell through
 * getDisplayNameForT.
 */
package com.draralin.knime.util.filter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;

import com.draralin.knime.util.filter.NameFilterConfiguration.EnforceOption;
import com.draralin.knime.util.filter.NameFilterConfiguration.FilterResult;

/**
 * Two lists, excluded on the left and included on the right, with buttons that move the selected
 * or all entries between them and a choice of which list new names join. Subclasses say how an
 * entry is named (for the configuration) and shown.
 *
 * @param <T> the type of the entries
 */
public abstract class NameFilterPanel<T> extends JPanel {

	private final NameFilterTableModel<T> m_inclMdl = new NameFilterTableModel<T>();

	private final NameFilterTableModel<T> m_exclMdl = new NameFilterTableModel<T>();

	private final JTable m_inclTable = new JTable(m_inclMdl);

	private final JTable m_exclTable = new JTable(m_exclMdl);

	/**
	 * Kept so that setEnabled can reach every move button.
	 */
	private final List<JButton> m_buttons = new ArrayList<JButton>();

	private final JRadioButton m_enforceInclusion = new JRadioButton("Enforce inclusion");

	private final JRadioButton m_enforceExclusion = new JRadioButton("Enforce exclusion", true);

	/**
	 * Copy-on-write, so a listener may register another listener while fireStateChanged iterates,
	 * without a ConcurrentModificationException.
	 */
	private final List<ChangeListener> m_listeners = new CopyOnWriteArrayList<ChangeListener>();

	protected NameFilterPanel() {
		super(new BorderLayout());
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
			@SuppressWarnings("unchecked")
			@Override
			protected void setValue(Object value) {
				// The models hold entries of type T, so this unchecked cast relies on only T
				// values being added to them; a null cell renders as blank.
				super.setValue(value == null ? null : getDisplayNameForT((T) value));
			}
		};
		JPanel lists = new JPanel(new BorderLayout());
		// Exclude sits on the left and include on the right, with the move buttons in the center
		// between them.
		lists.add(tablePanel(m_exclTable, renderer, " Exclude "), BorderLayout.WEST);
		lists.add(tablePanel(m_inclTable, renderer, " Include "), BorderLayout.EAST);

		JPanel buttonPan = new JPanel();
		buttonPan.setLayout(new BoxLayout(buttonPan, BoxLayout.Y_AXIS));
		buttonPan.add(Box.createVerticalStrut(20));
		// Each action moves entries from the first model to the second; the boolean takes every
		// row instead of only the selected ones.
		addButton(buttonPan, "add >>", () -> move(m_exclTable, m_exclMdl, m_inclMdl, false));
		addButton(buttonPan, "add all >>", () -> move(m_exclTable, m_exclMdl, m_inclMdl, true));
		addButton(buttonPan, "<< remove", () -> move(m_inclTable, m_inclMdl, m_exclMdl, false));
		addButton(buttonPan, "<< remove all", () -> move(m_inclTable, m_inclMdl, m_exclMdl, true));
		buttonPan.add(Box.createVerticalStrut(10));
		addFamilyList(buttonPan);
		lists.add(buttonPan, BorderLayout.CENTER);
		add(lists, BorderLayout.CENTER);

		ButtonGroup group = new ButtonGroup();
		group.add(m_enforceExclusion);
		group.add(m_enforceInclusion);
		JPanel enforcePan = new JPanel(new GridLayout(1, 2));
		enforcePan.add(m_enforceExclusion);
		enforcePan.add(m_enforceInclusion);
		add(enforcePan, BorderLayout.SOUTH);
	}

	private JScrollPane tablePanel(JTable table, DefaultTableCellRenderer renderer, String title) {
		// With no header, the shared renderer installed for Object makes cells show display names
		// rather than toString output.
		table.setTableHeader(null);
		table.setDefaultRenderer(Object.class, renderer);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setBorder(BorderFactory.createTitledBorder(title));
		scroll.setPreferredSize(new Dimension(220, 250));
		return scroll;
	}

	private void addButton(JPanel buttonPan, String text, Runnable action) {
		JButton button = new JButton(text);
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(125, 25));
		button.addActionListener(e -> action.run());
		buttonPan.add(button);
		buttonPan.add(Box.createVerticalStrut(5));
		m_buttons.add(button);
	}

	private void move(JTable fromTable, NameFilterTableModel<T> from, NameFilterTableModel<T> to, boolean all) {
		List<T> moved = new ArrayList<T>();
		// Rows are collected first and removed afterwards, because removing inside this index loop
		// would shift the later rows and skip some.
		for (int i = 0; i < from.getRowCount(); i++) {
			if (all || fromTable.isRowSelected(i)) {
				moved.add(elementAt(from, i));
			}
		}
		// When nothing was selected, nothing changes and listeners are not notified.
		if (moved.isEmpty()) {
			return;
		}
		from.removeAll(moved);
		to.addAll(moved);
		fireStateChanged();
	}

	@SuppressWarnings("unchecked")
	private T elementAt(NameFilterTableModel<T> mdl, int index) {
		return (T) mdl.getElementAt(index);
	}

	/**
	 * Hook for subclasses that add components below the buttons; called while the panel is built.
	 */
	protected void addFamilyList(final JPanel buttonPan) {
	}

	/**
	 * @return the name the configuration stores for the entry
	 */
	protected abstract String getNameForT(T t);

	/**
	 * @return the text the lists show for the entry
	 */
	protected abstract String getDisplayNameForT(T t);

	/**
	 * Fills the lists from the configuration; the entries are those of the current input, keyed
	 * by their configuration names.
	 */
	protected void loadConfiguration(NameFilterConfiguration config, Map<String, T> entries) {
		// The configuration splits only the names of the current input. For example, with a
		// included, b excluded and EnforceExclusion, input names a, b and c give includes a, c and
		// excludes b; EnforceInclusion sends c to the excluded list instead. Names that the
		// configuration lists but the input lacks reach neither table.
		FilterResult result = config.applyTo(entries.keySet().toArray(new String[0]));
		m_inclMdl.clear();
		m_exclMdl.clear();
		for (String name : result.getIncludes()) {
			m_inclMdl.add(entries.get(name));
		}
		for (String name : result.getExcludes()) {
			m_exclMdl.add(entries.get(name));
		}
		// The radio choice is restored after the lists are filled, and listeners are notified even
		// if the content did not change.
		setSelectedEnforceOption(config.getEnforceOption());
		fireStateChanged();
	}

	protected void saveConfiguration(NameFilterConfiguration config) {
		// Names are read in the current row order of each table; the option is inclusion only when
		// that radio is selected, otherwise exclusion.
		config.loadDefaults(names(m_inclMdl), names(m_exclMdl),
				m_enforceInclusion.isSelected() ? EnforceOption.EnforceInclusion : EnforceOption.EnforceExclusion);
	}

	private String[] names(NameFilterTableModel<T> mdl) {
		List<String> names = new ArrayList<String>();
		for (T t : mdl) {
			names.add(getNameForT(t));
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The button group deselects the other radio; any value other than EnforceInclusion, null
	 * included, selects exclusion.
	 */
	public void setSelectedEnforceOption(EnforceOption option) {
		(option == EnforceOption.EnforceInclusion ? m_enforceInclusion : m_enforceExclusion).setSelected(true);
	}

	@Override
	public void setEnabled(final boolean enabled) {
		// JPanel does not pass its enabled state on to its children, so each table, radio button
		// and move button is set here.
		super.setEnabled(enabled);
		m_inclTable.setEnabled(enabled);
		m_exclTable.setEnabled(enabled);
		m_enforceInclusion.setEnabled(enabled);
		m_enforceExclusion.setEnabled(enabled);
		for (JButton button : m_buttons) {
			button.setEnabled(enabled);
		}
	}

	public JTable getIncludeTable() {
		return m_inclTable;
	}

	public JTable getExcludeTable() {
		return m_exclTable;
	}

	public NameFilterTableModel<T> getIncludeTableModel() {
		return m_inclMdl;
	}

	public NameFilterTableModel<T> getExcludeTableModel() {
		return m_exclMdl;
	}

	/**
	 * The listener is told whenever entries move or new ones are loaded.
	 */
	public void addChangeListener(ChangeListener listener) {
		m_listeners.add(listener);
	}

	private void fireStateChanged() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : m_listeners) {
			listener.stateChanged(event);
		}
	}
}
