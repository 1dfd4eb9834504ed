package com.draralin.knime.util;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Directory preference with a browse button, whose validity check can be run from outside
 * (e.g. on each key stroke).
 */
public class MyDirectoryFieldEditor extends DirectoryFieldEditor {

	public MyDirectoryFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	@Override
	public void valueChanged() {
		super.valueChanged();
	}
}
