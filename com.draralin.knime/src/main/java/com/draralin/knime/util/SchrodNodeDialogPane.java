package com.draralin.knime.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * 
 * Abstract base class for creating GUIs for a KNIME node dialog.
 *
 */
public abstract class SchrodNodeDialogPane extends NodeDialogPane {

	/**
	 * Group component panels and functions here
	 */
	protected SchrodDialogComponents components;
	
	/**
	 * Index of the input port whose table spec feeds the input column selectors. loadSettingsFrom
	 * reads specs at this index, so it must be below the node's port count.
	 */
	protected final static int DEFAULT_IN_PORT = 0;
	private int m_inport = DEFAULT_IN_PORT;
	
	protected NodeLogger logger;
	protected JPanel panel = null;
	
	/**
	 * Components that were already disabled when the last tab-wide disable ran. A later enable
	 * leaves these disabled.
	 */
	List<Component> m_disabledComponents = new ArrayList<Component>(); 
	
	/**
	 * Name of the tab that the last tab-wide disable ran on, or null once it is enabled again.
	 */
	private String m_disabledTab = null;
	
	/**
	 * Components must exist before initPanels, because initPanels hands them the vertical panel.
	 */
	protected SchrodNodeDialogPane(String tabName, String[] allowedInTypes, String[] allowedOutTypes) {
		components = new SchrodDialogComponents(allowedInTypes, allowedOutTypes);
		initPanels(tabName);
	}
	
	protected SchrodNodeDialogPane(String tabName) {
		 components = new SchrodDialogComponents();
		 initPanels(tabName);
	}
	
	/**
	 * Wraps a vertical BoxLayout panel in the centre of a BorderLayout panel. It is registered
	 * with components before any add helper can run, so selectors stack top to bottom in this tab.
	 */
	private void initPanels(String tabName) {
		// Create dialog panel
		JPanel _p1 = new JPanel();
		panel = new JPanel();
		components.panel = panel;
		_p1.setBorder(new EmptyBorder(0, 0, 0, 0));
		_p1.setLayout(new BorderLayout());
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		_p1.add(BorderLayout.CENTER, panel);
		super.addTab(tabName, _p1);
	}
	
	
	// ----------------------- HELPFUL METHODS TO CREATE DIFFERENT GUI ELEMENTS -----------------------

	
	/**
	 * Create a column selector in the dialog panel.
	 * 
	 * @return the JComboBox column selector.
	 */
	protected JComboBox addInputColumn() {
		return components.addInputColumn();
	}
	
	/**
	 * Create a column selector in the dialog panel.
	 * 
	 * @param   selectorLabel (text string to label the this input)
	 * @return  the JComboBox column selector.
	 */
	protected JComboBox addInputColumn(String selectorLabel) {
		return components.addInputColumn(selectorLabel);
	}
	
	/**
	 * Create a filtered column selector in the dialog panel.
	 * 
	 * @param   allowedInTypes (array class names of acceptable column types)
	 * @return  the JComboBox column selector.
	 */
	protected JComboBox addInputColumn(String[] allowedInTypes) {
		return components.addInputColumn(allowedInTypes);
	}
	
	/**
	 * Create a filtered column selector in the dialog panel.
	 * 
	 * @param   allowedInTypes (array class names of acceptable column types)
	 * @param   labelText (text string to label the this input)
	 * @return  the JComboBox column selector.
	 */
	protected JComboBox addInputColumn(String[] allowedInTypes, String labelText) {
		return components.addInputColumn(allowedInTypes, labelText);
		
	}
	
	/**
	 * Set the input port whose table spec is used for the input selectors.
	 * 
	 * @param inport
	 */
	protected void setInport(int inport) {
		m_inport = inport;
	}
	
	/**
	 * Create a panel to organize building blocks for a column structure.
	 * 
	 * @return OutputColumnStructPanel (panel object)
	 * @see OutputColumnStructPanel
	 */
	protected OutputColumnStructPanel addOutputColumnStructure() {
		return components.addOutputColumnStructure();
	}
	
	/**
	 * Create a panel to organize building blocks for a column structure.
	 * 
	 * @param allowedOutTypes (array class names of acceptable column types)
	 * @return OutputColumnStructPanel (panel object)
	 * @see OutputColumnStructPanel
	 */
	protected OutputColumnStructPanel addOutputColumnStructure(String[] allowedOutTypes) {
		return components.addOutputColumnStructure(allowedOutTypes);
	}
	
	/**
	 * Create standard "Job control" tab for controlling KNIME jobs.
	 *  
	 * @param guiComp host chooser to place on the tab
	 * @return JPanel (panel object)
	 */
	protected JPanel addJobControlTab(SchrodDialogComponents.HostChooser guiComp) {
		return addJobControlTab(guiComp, -1);
	}
	
	protected JPanel addJobControlTab(SchrodDialogComponents.HostChooser guiComp, int alignment) {
		JPanel hostChooserPanel = components.addJobControlTab(guiComp, alignment);
		super.addTab("Job control", hostChooserPanel);
		return hostChooserPanel;
	}

	// ----------------------- METHODS INHERITED FROM NODEDIALOGPANE -----------------------
	
	// PortObjectSpec = base abstract class for port spec
	// DataTableSpec = describes structure of a data table
	protected void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] portSpecs) throws NotConfigurableException {
		// A port whose spec is not a DataTableSpec, or is null, leaves a null entry. Indices
		// therefore still match port numbers, including m_inport.
		int numInPorts = portSpecs.length;
		DataTableSpec[] dts = new DataTableSpec[numInPorts];
		for (int i=0; i<numInPorts; i++) {
			if (portSpecs[i] instanceof DataTableSpec) {
				dts[i] = portSpecs[i] != null ? (DataTableSpec)portSpecs[i] : null;
			}
		}
		loadSettingsFrom(settings, dts);
	}
	
	/**
	 * Settings from the last load. saveSettingsTo copies them so that keys the components do not
	 * manage survive a save.
	 */
	private NodeSettingsRO _settings = null;
	
	// DataTable = main interface to data inside a KNIME table
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
		// store settings (for later call to copyTo(settings))
		_settings = settings;
		try {
			// The three loads run in order, and an exception in one skips the ones after it.
			components.loadInputSelectorSettings(settings, specs[m_inport]);
			components.loadOutputSelectorSettings(settings);
			components.loadJobControlSettings(settings);
		}
		catch (InvalidSettingsException isex) {
			// An invalid setting keeps the dialog from opening. Any other exception is only
			// logged, and the dialog opens with whatever was loaded.
			throw new NotConfigurableException(isex.getMessage());
		}
		catch (Exception ex) {
			if (logger != null) {
				logger.warn(ex.getMessage());
			} else {
				ex.printStackTrace();
			}
		}	
	}
	
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		// Copy first so that loaded keys the components do not write are still saved.
		if (_settings != null) {
			_settings.copyTo(settings);
		}
		try {
			components.saveInputColumnSettings(settings);
			components.saveOutputColumnSettings(settings);
			components.saveJobControlSettings(settings);
		}
		catch (InvalidSettingsException isEx) {
			// Rethrown so KNIME rejects the settings. Other exceptions are logged and also
			// rethrown as invalid settings.
			throw isEx;
		}
		catch (Exception ex) {
			if (logger != null) {
				logger.warn(ex.getMessage());
			} else {
				ex.printStackTrace();
			}
			throw new InvalidSettingsException(ex.getMessage());
		}
	}
	
	/*
	 * Enable or disable all components of a tab. Components that were already disabled
	 * when disabling stay disabled when the tab is enabled again.
	 */
	public void setEnabled(String tabName, boolean enable) {
		// Only a disable of a tab not already disabled resets the list. An enable reuses the
		// list from the last disable.
		if (!enable) {
			if (tabName.equals(m_disabledTab)) {
				return;
			}
			m_disabledComponents.clear();
			m_disabledTab = tabName;
		} else if (tabName.equals(m_disabledTab)) {
			m_disabledTab = null;
		}
		// tabName must name a tab of this dialog.
		setEnabled((Container)getTab(tabName), enable);
	}

	/**
	 * Recursively enable or disable the components of a container.
	 * 
	 * @param container
	 * @param enable
	 */
	private void setEnabled(Container container, boolean enable) {
		// This local shadows the components field and holds the Swing children.
		Component[] components = container.getComponents();
		for (Component component : components) {
			if (enable) {
				if (!m_disabledComponents.contains(component)) {
					component.setEnabled(enable);
				}
			} else {
				// Recorded before disabling, so a later enable respects the state from before this
				// call.
				if (!component.isEnabled()) {
					m_disabledComponents.add(component);
				}
				component.setEnabled(enable);
			}
			// Recurses even into a component that is kept disabled, so its children still follow
			// enable.
			if (component instanceof Container) {
				setEnabled((Container)component, enable);
			}
		}
	}

}
