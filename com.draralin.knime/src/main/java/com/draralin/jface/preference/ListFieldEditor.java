package com.draralin.jface.preference;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * A string preference chosen from a list of items in a combo box, which can be made editable so
 * that other text may be typed in.
 */
public class ListFieldEditor extends FieldEditor {

	private CCombo m_combo;

	private final int m_widthInChars;

	private final int m_style;

	private final String[] m_items;

	private boolean m_emptyStringAllowed = true;

	private boolean m_isValid = true;

	private String m_oldValue = "";

	/**
	 * @param name the preference key
	 * @param labelText the label in front of the combo
	 * @param width width of the combo in characters
	 * @param style SWT style bits for the combo
	 * @param parent the parent of the controls, which are made here
	 * @param items the choices
	 */
	public ListFieldEditor(String name, String labelText, int width, int style, Composite parent, String[] items) {
		m_widthInChars = width;
		m_style = style;
		m_items = items;
		init(name, labelText);
		createControl(parent);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) m_combo.getLayoutData()).horizontalSpan = numColumns - 1;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		getLabelControl(parent);
		CCombo combo = getComboControl(parent);
		GridData gd = new GridData();
		gd.horizontalSpan = numColumns - 1;
		gd.widthHint = convertHorizontalDLUsToPixels(combo, m_widthInChars * 4);
		combo.setLayoutData(gd);
	}

	/**
	 * Keeps a value that the page has already put in with setStringValue; else shows the stored
	 * one.
	 */
	@Override
	protected void doLoad() {
		if (m_combo.getText().isEmpty()) {
			m_combo.setText(getPreferenceStore().getString(getPreferenceName()));
		}
		m_oldValue = m_combo.getText();
		refreshValidState();
	}

	@Override
	protected void doLoadDefault() {
		m_combo.setText(getPreferenceStore().getDefaultString(getPreferenceName()));
		valueChanged();
	}

	@Override
	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), m_combo.getText());
	}

	@Override
	public int getNumberOfControls() {
		return 2;
	}

	public CCombo getComboControl(Composite parent) {
		if (m_combo == null) {
			m_combo = new CCombo(parent, SWT.BORDER | m_style);
			m_combo.setItems(m_items);
			m_combo.setEditable(false);
			m_combo.addModifyListener(e -> valueChanged());
			m_combo.addDisposeListener(e -> m_combo = null);
		} else {
			checkParent(m_combo, parent);
		}
		return m_combo;
	}

	public void setEditable(boolean editable) {
		m_combo.setEditable(editable);
	}

	public void setEmptyStringAllowed(boolean allowed) {
		m_emptyStringAllowed = allowed;
	}

	public String getStringValue() {
		return m_combo != null ? m_combo.getText() : getPreferenceStore().getString(getPreferenceName());
	}

	public void setStringValue(String value) {
		if (m_combo != null) {
			m_combo.setText(value == null ? "" : value);
			valueChanged();
		}
	}

	@Override
	public boolean isValid() {
		return m_isValid;
	}

	@Override
	protected void refreshValidState() {
		m_isValid = m_emptyStringAllowed || !m_combo.getText().isEmpty();
		if (m_isValid) {
			clearErrorMessage();
		} else {
			showErrorMessage(getLabelText() + ": the value must not be empty");
		}
	}

	private void valueChanged() {
		setPresentsDefaultValue(false);
		boolean oldState = m_isValid;
		refreshValidState();
		if (m_isValid != oldState) {
			fireStateChanged(IS_VALID, oldState, m_isValid);
		}
		String newValue = m_combo.getText();
		if (!newValue.equals(m_oldValue)) {
			fireValueChanged(VALUE, m_oldValue, newValue);
			m_oldValue = newValue;
		}
	}

	@Override
	public void setFocus() {
		if (m_combo != null) {
			m_combo.setFocus();
		}
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		super.setEnabled(enabled, parent);
		getComboControl(parent).setEnabled(enabled);
	}
}
