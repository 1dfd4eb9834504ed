/*
 * Builds a two-tab Swing settings dialog for the SiteMap node and moves its options between the
 * controls and the node settings. The constructor creates every control once. loadSettingsFrom
 * fills them from the saved settings and from the first input table spec, offering only input
 * columns whose types match the model's allowed input types. saveSettingsTo first copies the
 * settings remembered by the last load, then writes each control's current value under the same
 * keys. loadSettingsFrom therefore has to run before saveSettingsTo for keys this dialog does not
 * edit to carry over.
 */
package com.draralin.knime.node.sitemap;

import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.OutputColumnStructPanel;
import com.draralin.knime.util.TypeObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

/**
 * Control fields are shared by the constructor, which builds them, and by the load and save
 * methods, which read and write them under matching setting keys.
 */
public class SiteMapNodeDialog extends NodeDialogPane
{

	// Node level variables
	private JComboBox m_inputColumn_ComboBox;
	private OutputColumnStructPanel m_outputColumnPanel;
	private JTextField m_reportSize;
	private JTextField m_maxSites;
	private JComboBox m_modPhobic;
	private JComboBox m_resolution;
	private JTextField m_mapDistance;
	private JComboBox m_forceField;
	private JCheckBox m_keepLogs;
	private MyHostChooserPanel m_hostname_multiChooserPanel;
	/**
	 * topPanel holds panel in its center and is the component loadSettingsFrom re-adds as the
	 * "SiteMap" tab when that tab is missing.
	 */
	JPanel topPanel = null;
	JPanel panel = null;
	String newline = System.getProperty("line.separator"); // multiplatform
	// string for the newline character
	
	protected SiteMapNodeDialog(String title)
	{
		// Controls are left empty here; their values come only from loadSettingsFrom.
		topPanel = new JPanel();
		panel = new JPanel();

		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());

		// Y_AXIS BoxLayout stacks each option row vertically; the left alignment set on every row
		// keeps them flush with one another.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		topPanel.add(BorderLayout.CENTER, panel);

		// **************************************************
		// Site map options tab
		// **************************************************

		// Add the panel to the pane.
		super.addTab("SiteMap", panel);

		// ************** start column input
		// create label
		JLabel inputColumn_label = new JLabel("Column containing input :");

		// create combo box
		m_inputColumn_ComboBox = new JComboBox();
		// Items added later are DataColumnSpec objects, so this renderer shows the column itself
		// rather than its toString text.
		m_inputColumn_ComboBox
        .setRenderer(new DataColumnSpecListCellRenderer());

		// panel to hold label and combo box
		JPanel input_Panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		input_Panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The width of 32767 leaves rows free to widen, while the height of 30 stops BoxLayout
		// from stretching a row vertically to fill spare space.
		input_Panel.setMaximumSize(new Dimension(32767, 30));
		input_Panel.add(inputColumn_label);
		input_Panel.add(m_inputColumn_ComboBox);

		// add input panel to panel
		panel.add(input_Panel);
		// ************** end column input

		// *********************************************
		// outputColumnPanel

		// create the reusable panel
		m_outputColumnPanel = new OutputColumnStructPanel(
				SiteMapNodeModel.m_allowedOutputTypes);

		// add output panel to panel
		m_outputColumnPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_outputColumnPanel.setMaximumSize(new Dimension(32767, 30));
		panel.add(m_outputColumnPanel);

		// *********************************************
		// report size

		// panel
		JPanel reportSize_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		reportSize_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		reportSize_panel.setMaximumSize(new Dimension(32767, 30));

		// label containing report size options
		JLabel repostSize_label1 = new JLabel("Require at least ");
		JLabel repostSize_label2 = new JLabel(" site points per reported site");

		// text field
		m_reportSize = new JTextField(5);

		reportSize_panel.add(repostSize_label1);
		reportSize_panel.add(m_reportSize);
		reportSize_panel.add(repostSize_label2);

		// add everything to panel
		panel.add(reportSize_panel);

		// *********************************************
		// max sites

		// panel
		JPanel maxSites_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxSites_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		maxSites_panel.setMaximumSize(new Dimension(32767, 30));

		// label containing max sites options
		JLabel maxSites_label1 = new JLabel("Report up to ");
		JLabel maxSites_label2 = new JLabel(" sites (site-point groupings)");

		// text field
		m_maxSites = new JTextField(5);

		maxSites_panel.add(maxSites_label1);
		maxSites_panel.add(m_maxSites);
		maxSites_panel.add(maxSites_label2);

		// add everything to panel
		panel.add(maxSites_panel);

		// *********************************************
		// mod phobicity

		// panel 
		JPanel modPhobic_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		modPhobic_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		modPhobic_panel.setMaximumSize(new Dimension(32767, 30));

		// label containing hydrophobicity options
		JLabel modPhobic_label1 = new JLabel("Use ");
		JLabel modPhobic_label2 = new JLabel(" definition of hydrophobicity");

		// combo box
		m_modPhobic = new JComboBox(SiteMapNodeModel.m_modPhobicValues);

		modPhobic_panel.add(modPhobic_label1);
		modPhobic_panel.add(m_modPhobic);
		modPhobic_panel.add(modPhobic_label2);

		// add everything to panel
		panel.add(modPhobic_panel);

		// *********************************************
		// output resolution

		// panel
		JPanel resolution_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		resolution_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		resolution_panel.setMaximumSize(new Dimension(32767, 30));

		// label containing output values
		JLabel resolution_label1 = new JLabel("Use ");
		JLabel resolution_label2 = new JLabel(" grid");

		// combo box
		m_resolution = new JComboBox(SiteMapNodeModel.m_resolutionValues);

		resolution_panel.add(resolution_label1);
		resolution_panel.add(m_resolution);
		resolution_panel.add(resolution_label2);

		// add everything to panel
		panel.add(resolution_panel);

		// *********************************************
		// map distance

		// panel
		JPanel mapDist_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		mapDist_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mapDist_panel.setMaximumSize(new Dimension(32767, 30));

		// label containing map distance options
		JLabel mapDist_label1 = new JLabel("Crop site maps at ");
		JLabel mapDist_label2 = new JLabel(
				"<html>&Aring; from nearest site point</html>");

		// text field
		m_mapDistance = new JTextField(5);

		mapDist_panel.add(mapDist_label1);
		mapDist_panel.add(m_mapDistance);
		mapDist_panel.add(mapDist_label2);

		// add everything to panel
		panel.add(mapDist_panel);

		// *********************************************
		// forcefield

		// panel
		JPanel forcefield_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		forcefield_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		forcefield_panel.setMaximumSize(new Dimension(32767, 30));

		// label containing forcefield options
		JLabel forcefield_label1 = new JLabel("Use the ");
		JLabel forcefield_label2 = new JLabel(" force field");

		// combo box
		m_forceField = new JComboBox(SiteMapNodeModel.m_allowedFFLDs.toArray());

		forcefield_panel.add(forcefield_label1);
		forcefield_panel.add(m_forceField);
		forcefield_panel.add(forcefield_label2);

		// add everything to panel
		panel.add(forcefield_panel);

		// *********************************************
		// whether to keep log files

		// panel
		JPanel keeplogs_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		keeplogs_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		keeplogs_panel.setMaximumSize(new Dimension(32767, 30));

		// check box for the option
		m_keepLogs = new JCheckBox("Keep log files");

		keeplogs_panel.add(m_keepLogs);

		// add everything to panel
		panel.add(keeplogs_panel);

		// **************************************************
		// Job control tab
		// **************************************************

		// Panel to contain hostname selection
		m_hostname_multiChooserPanel = new MyHostChooserPanel();
		// Starts on the default host; loadSettingsFrom later replaces this with the saved host
		// string.
		m_hostname_multiChooserPanel.updateToDefaultHost();

		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add(BorderLayout.CENTER, m_hostname_multiChooserPanel);

		// Add the panel to the pane.
		super.addTab("Job control", hostname_panel);
	}

	/**
	 * Settings from the last load, kept so saveSettingsTo can copy every loaded key before
	 * overwriting the ones this dialog edits.
	 */
	private NodeSettingsRO _settings = null; 
	private DataTableSpec[] _specs = null; 

	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException
	{
		_settings = settings; 
		_specs = specs; 
		
		// Placeholder kept when the column setting cannot be read; the inner catch swallows any
		// exception, so a missing key leads to the fallback selection below instead of an error.
		String selColName_columnName = "** Unknown column **";
		try
		{
			try
			{
				selColName_columnName = settings
						.getString(SiteMapNodeModel.CFG_COLUMN_NAME);
			}
			catch (Exception e)
			{
			}

			// ******** input column selection ********
			m_inputColumn_ComboBox.removeAllItems();

			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is used; with no ports the spec is null, the loop body
			// never runs and the combo box stays empty.
			DataTableSpec spec_columnName = specs.length > 0 ? specs[0] : null;

			// create a Class[] to list simple class types
			Class[] m_filterClasses_columnName = new Class[SiteMapNodeModel.m_allowedInputTypes.length];
			NodeUtils.convertStringToValueClassArray(
					SiteMapNodeModel.m_allowedInputTypes,
					m_filterClasses_columnName);

			// Iterate over all the current columns in the input.
			for (int c = 0; spec_columnName != null
					&& c < spec_columnName.getNumColumns(); c++)
			{
				// Get pointers to the current DataColumnSpec and its DataType
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();

				// for each class in list
				boolean isCompatibleCol = false;
				// A column is kept if it matches any filter class; for StringValue the preferred
				// value class must be exactly StringValue, while other classes accept any
				// compatible type.
				for (Class<? extends DataValue> cl : m_filterClasses_columnName)
				{

					// see if the data value class is compatible with current
					// input
					if (cl.equals(StringValue.class))
					{
						if (type.getPreferredValueClass().equals(cl))
						{
							isCompatibleCol = true;
						}
					}
					else
					{
						if (type.isCompatible(cl))
						{
							isCompatibleCol = true;
						}
					}

					// if we have to add this column
					if (isCompatibleCol)
					{
						// then add item and exit
						m_inputColumn_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName))
						{
							selectMe_columnName = current;
						}
						// Stops after the first matching filter so a column that fits several
						// classes is added only once.
						break;
					}
				}
			}

			// Reselects the saved column if it is still offered; otherwise selects the last
			// compatible column, e.g. with compatible columns A and B and a saved name of X, B is
			// selected.
			if (selectMe_columnName != null)
			{
				m_inputColumn_ComboBox.setSelectedItem(selectMe_columnName);
			}
			else
			{
				int size = m_inputColumn_ComboBox.getItemCount();
				if (size > 0)
				{
					m_inputColumn_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName = ((DataColumnSpec) m_inputColumn_ComboBox
							.getItemAt(size - 1)).getName();
				}
			}

			// ***************** output panel options
			m_outputColumnPanel.m_outputColStruct_ComboBox
					.setSelectedItem(settings
							.getString("output_column_struct"));

			// These getString and getBoolean calls take no defaults, so a missing key throws
			// InvalidSettingsException, which is turned into NotConfigurableException below.
			String output_type = settings
					.getString("output_type");
			m_outputColumnPanel.m_outputType_ComboBox.setSelectedItem(output_type);

			boolean use_name = settings
					.getBoolean("use_output_column_name");
			m_outputColumnPanel.m_useOutput_ColumnName.setSelected(use_name);

			m_outputColumnPanel.m_output_ColumnName
					.setText(settings
							.getString("output_column_name"));

			// The name field is editable only when a custom name is used; otherwise its text is
			// replaced by the default column name of the selected output type.
			m_outputColumnPanel.m_output_ColumnName.setEnabled(use_name);
			if (!use_name)
			{
				m_outputColumnPanel.m_output_ColumnName.setText(TypeObject.get(output_type).getDefaultColumnName());
			}

			// *************** report size
			m_reportSize
					.setText(settings.getString("report_size"));

			// *************** max sites
			m_maxSites.setText(settings.getString("max_sites"));

			// *************** mod phobicity
			m_modPhobic.setSelectedItem(settings
					.getString("mod_phobic"));

			// **************** resolution
			m_resolution.setSelectedItem(settings
					.getString("resolution"));

			// **************** map distance
			m_mapDistance.setText(settings
					.getString("map_distance"));

			// *************** force field
			m_forceField.setSelectedItem(settings
					.getString("force_field"));

			// **************** keep log files
			m_keepLogs.setSelected(settings
					.getBoolean("keep_logs"));

			// ******** hostnames
			m_hostname_multiChooserPanel.setFromHostString(settings
					.getString("hostname"),
					SiteMapNodeModel.logger);
			// Fired after the host string is applied so that listeners see the loaded job count.
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
		}

		catch (InvalidSettingsException ex)
		{
			// Keeps only the message; the dialog then cannot be opened with these settings.
			throw new NotConfigurableException(ex.getMessage());
		}

		// DISABLE TAB IF ALL CONTROLS WITHIN ARE INVISIBLE
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;

		for (int i = 0; i < comp_panel.length; i++)
		{
			if (comp_panel[i].isVisible() == true)
			{
				shouldShowTab = true;
				break;
			}
		}

		// show/hide tab
		if (shouldShowTab == true)
		{
			if (super.getTab("SiteMap") == null)
			{
				super.addTab("SiteMap", topPanel);
			}
		}
		else
		{
			super.removeTab("SiteMap");
		}
	}

	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException
	{
		// Copying first means the add calls below replace the edited keys, while any other loaded
		// key survives unchanged.
		if (_settings != null) 
		{
			_settings.copyTo(settings); 
		}
		
		// With nothing selected, e.g. when the combo box is empty, toString on null throws and the
		// exception is swallowed, so the column key keeps only its copied value, if any.
		try
		{
			Object columnName_setObject = null;
			columnName_setObject = m_inputColumn_ComboBox.getSelectedItem();

			// get data
			if (columnName_setObject instanceof DataColumnSpec)
			{
				settings.addString(SiteMapNodeModel.CFG_COLUMN_NAME,
						((DataColumnSpec) columnName_setObject).getName());
			}
			else
			{
				settings.addString(SiteMapNodeModel.CFG_COLUMN_NAME,
						columnName_setObject.toString());
			}
		}
		catch (Exception e)
		{
		}

		// The combo selections of the output panel are saved as strings and matched back by
		// setSelectedItem on the next load.
		settings.addString("output_column_struct",
				m_outputColumnPanel.m_outputColStruct_ComboBox
						.getSelectedItem().toString());

		settings.addString("output_type",
				m_outputColumnPanel.m_outputType_ComboBox.getSelectedItem()
						.toString());

		// Saved even when unchecked, together with the name text, so the next load restores both.
		settings.addBoolean("use_output_column_name",
				m_outputColumnPanel.m_useOutput_ColumnName.isSelected());

		settings.addString("output_column_name",
				m_outputColumnPanel.m_output_ColumnName.getText());

		// report size
		settings.addString("report_size", m_reportSize.getText()
				.toString());

		// max sites
		settings.addString("max_sites", m_maxSites.getText()
				.toString());

		// mod phobicity
		settings.addString("mod_phobic", m_modPhobic
				.getSelectedItem().toString());

		// resolution
		settings.addString("resolution", m_resolution
				.getSelectedItem().toString());

		// map distance
		settings.addString("map_distance", m_mapDistance
				.getText().toString());

		// force field
		settings.addString("force_field", m_forceField
				.getSelectedItem().toString());

		// keep log files
		settings.addBoolean("keep_logs", m_keepLogs.isSelected());

		// ************************
		// ** JOB CONTROL OPTIONS*
		// ************************
		settings.addString("hostname",
				m_hostname_multiChooserPanel.getHostString());

	}
}
