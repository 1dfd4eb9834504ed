package com.draralin.workbench.ui.preferences;

import com.draralin.workbench.ui.DraralinUIPlugin;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.knime.core.node.NodeLogger;

/**
 * Field editor showing a button to recheck the Draralin license.
 * The button is only enabled while no license is checked out.
 */
public class LicenseStatusFieldEditor extends FieldEditor {

	/**
	 * Create the LicenseStatusFieldEditor.
	 * 
	 * @param parent
	 *            the parent of the field editor's control
	 */
	public LicenseStatusFieldEditor(final Composite parent) {
		// The field initializer setting button to null has already run here, so the button created
		// by this call is kept.
		super();
		// Add 'Recheck license' button
		getChangeControl(parent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.FieldEditor#adjustForNumColumns(int)
	 */
	@Override
	protected void adjustForNumColumns(int numColumns) {
		// Layout data exists only after doFillIntoGrid, hence the null check.
		GridData gd = (GridData )button.getLayoutData();
		if (gd != null) {
			gd.horizontalSpan = numColumns;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.FieldEditor#doFillIntoGrid(org.eclipse.swt.widgets.Composite,
	 *      int)
	 */
	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		GridData gd = new GridData();
		gd.horizontalSpan = numColumns;
		button.setLayoutData(gd);
		button.setEnabled(!DraralinUIPlugin.getHasLicense());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.FieldEditor#doLoad()
	 */
	@Override
	protected void doLoad() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.FieldEditor#doLoadDefault()
	 */

	@Override
	protected void doLoadDefault() {
		// This editor stores nothing, so it never claims to show a default.
		setPresentsDefaultValue(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.FieldEditor#doStore()
	 */
	@Override
	protected void doStore() {
		// Nothing to do
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.FieldEditor#getNumberOfControls()
	 */
	public int getNumberOfControls() {
		return 2;
	}

	/** The recheck license button */
	Button button = null;
	/**
	 * Helper to create the recheck license button.
	 * 
	 * @param parent
	 *            the parent control
	 * @return the recheck license button
	 */
	protected Button getChangeControl(Composite parent) {
		if (button == null) {
			button = new Button(parent, SWT.CENTER);
			button.setFont(parent.getFont());
			button.setText("Recheck license");
			button.addSelectionListener(new SelectionAdapter() {
				
				public void widgetSelected(SelectionEvent e) {
					NodeLogger logger = NodeLogger.getLogger( com.draralin.workbench.ui.DraralinUIPlugin.class );
					logger.info( "Rechecking license" );
					DraralinUIPlugin.getDefault().checkLicense();
					// The button is disabled once a license is held. Listeners fire only after a
					// successful checkout.
					button.setEnabled(!DraralinUIPlugin.getHasLicense());
					if (DraralinUIPlugin.getHasLicense()) {
						DraralinUIPlugin.fireLicenseListeners();
					}
				}
			});
			button.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent event) {
					// Clearing the field lets a later call build a fresh button.
					button = null;
				}
			});
		}
		else {
			// An existing button must belong to the same parent.
			checkParent(button, parent);
		}
		button.setEnabled(!DraralinUIPlugin.getHasLicense());
		return button;
	}

	@Override
	public void setEnabled(boolean en, Composite parent) {
		// The requested state is ignored; enablement always follows the license status.
		button.setEnabled(!DraralinUIPlugin.getHasLicense());
	}
}
