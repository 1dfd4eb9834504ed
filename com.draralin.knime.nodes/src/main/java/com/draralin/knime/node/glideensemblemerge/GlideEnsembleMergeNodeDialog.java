/*
 * Builds a two-tab node dialog and moves its values between the node settings and the widgets. The
 * first tab holds two column pickers and a max-poses field; the second holds a host chooser.
 * loadSettingsFrom fills each picker with the MaestroValue-compatible columns of one input port,
 * then sets the text fields and host from the settings. It also keeps the stored settings, because
 * saveSettingsTo first copies them and then overwrites the keys the dialog owns. For that copy to
 * carry anything over, loadSettingsFrom must run before saveSettingsTo.
 */
package com.draralin.knime.node.glideensemblemerge;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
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
 * GUI for the GlideEnsembleMergeNode
 *
 */
public class GlideEnsembleMergeNodeDialog extends NodeDialogPane
{
	// constants
	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;

	// options for TabPanel
	private NodeDialogPane thisObj = this;
	public JButton m_resetButton = new JButton("Reset to defaults");
	// columnName1
	private JPanel m_columnName1_panel;
	private JLabel m_columnName1_label;
	private JComboBox m_columnName1_ComboBox;
	// columnName2
	private JPanel m_columnName2_panel;
	private JLabel m_columnName2_label;
	private JComboBox m_columnName2_ComboBox;
	// maxPosesPerLigand
	private JTextField m_maxPosesPerLigand;
	private JLabel maxPosesPerLigand_label;
	JPanel maxPosesPerLigand_panel;	
	// job name
	private JTextField m_jobname;
	private JLabel jobname_label;
	JPanel jobname_panel;
	private MyHostChooserPanel m_hostname_multiChooserPanel;
	JPanel topPanel = null;
    JPanel panel = null;
	// for borders for topPanel
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false; //determines if there should be no border on x-axis
	boolean hasNoTopBorder = false; //determines if there should be no border on top
	//String line separator
	String newline = System.getProperty("line.separator");

	/**
	 * Builds both tabs once. The text fields stay empty until loadSettingsFrom fills them from the
	 * settings.
	 */
	protected GlideEnsembleMergeNodeDialog(String title)
	{
		topPanel = new JPanel();
        panel = new JPanel();
		// center the content panel inside topPanel by adjusting the border on resize
		panel.addComponentListener(new ComponentAdapter()
		{
		   // Gives part of topPanel's spare room as insets, which keeps panel near the middle.
		   // Example: topPanel 600x400 and preferred size 400x300 give xdiff 200 and ydiff 100.
		   // With div 2 that is top 50, left and right 100, bottom 50; with div 4 it is 25, 50 and
		   // 25.
		   public void componentResized(ComponentEvent e) 
		   {
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
        	   	
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;

				// On Windows only a quarter of the spare room becomes an inset; on other systems
				// it is half.
				int div = MAEFileUtils.isWindows == true ? 4 : 2;

				int botBorder = 0;
				if(hasBorderOnBottom)
					botBorder = Math.max(ydiff, 0)/div;

				// The top and side insets are clamped at zero when panel is larger than topPanel.
				// The bottom inset is taken before this clamp, floored at zero.
				if(hasNoTopBorder || ydiff < 0)
					ydiff = 0;
				if(xdiff < 0)
					xdiff = 0;

				//apply the border settings
				if(hasNoXBorder)
				{
					// With hasNoXBorder set, the side insets are dropped and only the top and
					// bottom ones are kept.
					topPanel.setBorder(new EmptyBorder(ydiff/div, 0, botBorder, 0));
				}
				else
				{
					topPanel.setBorder(new EmptyBorder(ydiff/div, xdiff/div, botBorder, xdiff/div));
				}
			}
		});
		// The border starts at zero until the first resize event sets real insets.
		topPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// Uses the string-constraint form of add, which BorderLayout reads as the center region.
		topPanel.add("Center", panel);

		// loadSettingsFrom may later remove this tab or add it back, depending on whether any
		// child of panel is visible.
		super.addTab("GlideEnsembleMerge", topPanel);

		////////////////////////////////////////////////////////////////////////////////
		// create ui elements

		// options for TabPanel: column_name1
		m_columnName1_panel     = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName1_label     = new JLabel("Column containing input 1 :");
		m_columnName1_ComboBox  = new JComboBox();
		// Items in this box are DataColumnSpec objects, and this renderer draws them as columns
		// rather than calling toString.
		m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName1_ComboBox.setMinimumSize(new Dimension(100,25));
		// The maximum size keeps the box from growing across the row when the layout stretches.
		m_columnName1_ComboBox.setMaximumSize(new Dimension(200,25));

		m_columnName1_panel.add(m_columnName1_label);
		m_columnName1_panel.add(m_columnName1_ComboBox);
		panel.add(m_columnName1_panel);

		// options for TabPanel: column_name2
		m_columnName2_panel     = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName2_label     = new JLabel("Column containing input 2 :");
		m_columnName2_ComboBox  = new JComboBox();
		m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName2_ComboBox.setMinimumSize(new Dimension(100,25));
		m_columnName2_ComboBox.setMaximumSize(new Dimension(200,25));

		m_columnName2_panel.add(m_columnName2_label);
		m_columnName2_panel.add(m_columnName2_ComboBox);
		panel.add(m_columnName2_panel);

		// options for TabPanel: maxPosesPerLigand
		maxPosesPerLigand_panel   = new JPanel(new FlowLayout(FlowLayout.LEADING));
		maxPosesPerLigand_label   = new JLabel("Maximum poses per ligand");
		maxPosesPerLigand_panel.add(maxPosesPerLigand_label);
		
		m_maxPosesPerLigand   = new JTextField(15);
		maxPosesPerLigand_panel.add(m_maxPosesPerLigand);

		panel.add(maxPosesPerLigand_panel);

		// options for TabPanel: jobname
		jobname_panel   = new JPanel(new FlowLayout(FlowLayout.LEADING));
		jobname_label   = new JLabel("Job Name");
		jobname_panel.add(jobname_label);

		m_jobname   = new JTextField(15);
		jobname_panel.add(m_jobname);

		m_hostname_multiChooserPanel = new MyHostChooserPanel();
		// Starts from the default host; loadSettingsFrom replaces it with the saved "hostname"
		// string.
		m_hostname_multiChooserPanel.updateToDefaultHost();

		// "Job control" tab
		JPanel hostname_panel = new JPanel(new BorderLayout());
		hostname_panel.add("Center", m_hostname_multiChooserPanel);
		super.addTab("Job control", hostname_panel);			

		// Overrides the width of 15 given at construction, so the field's preferred width is 4
		// columns.
		m_maxPosesPerLigand.setColumns(4);
		

		// add listener to reset to default settings
		m_resetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The default max poses is "1" and the default job name is empty; the host choice
				// is left as it is.
				m_maxPosesPerLigand.setText("1");				
				m_jobname.setText("");
			}
		});

		// reset button panel (not added to the dialog)
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
		
		
	}

	private NodeSettingsRO _settings  = null;
	private DataTableSpec[] _specs = null;

	/**
	 * Stores settings and specs for saveSettingsTo, rebuilds both column boxes from input ports 0
	 * and 1, then loads the other fields. Throws NotConfigurableException when a required key is
	 * missing.
	 */
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException
	{
		_settings = settings;
		_specs = specs;

		// ComboBox stuff for CFG_COLUMN_NAME_1, what to choose as default if not available in settings
		String selColName_columnName1 = "** Unknown column **";
		// Any read failure, such as a missing key, is swallowed and the placeholder name is kept,
		// so the selection below usually falls back to the last compatible column.
		try { selColName_columnName1 = settings.getString(GlideEnsembleMergeNodeModel.CFG_COLUMN_NAME_1); } catch (Exception e) {}
		m_columnName1_ComboBox.removeAllItems();
		DataColumnSpec selectMe_columnName1 = null;
		//
		DataTableSpec spec_columnName1;
		//
		spec_columnName1 = specs.length > 0 ? specs[0] : null;

		// Only one filter type is listed, so a column is offered only if its type is compatible
		// with MaestroValue.
		Class<? extends DataValue>[] m_filterClasses_columnName1 = (Class<? extends DataValue>[])new Class<?>[] {
								MaestroValue.class
							};

		// When there is no spec for port 0, the loop does not run and the box stays empty.
		for (int c = 0; spec_columnName1 != null && c < spec_columnName1.getNumColumns(); c++)
		{
				DataColumnSpec current = spec_columnName1.getColumnSpec(c);
				DataType type = current.getType();

				for (Class<? extends DataValue> filterClass : m_filterClasses_columnName1)
				{
						boolean isCompatibleCol = false;
						// StringValue filters need an exact preferred value class; every other
						// filter accepts any compatible type.
						if (filterClass.equals(StringValue.class))
						{
								if (type.getPreferredValueClass().equals(filterClass))
								{
										isCompatibleCol = true;
								}
						}
						else
						{
								if (type.isCompatible(filterClass))
								{
										isCompatibleCol = true;
								}
						}
						if (isCompatibleCol)
						{
								m_columnName1_ComboBox.addItem(current);
								if (current.getName().equals(selColName_columnName1))
								{
										selectMe_columnName1 = current;
								}
								// Stops at the first matching filter, so each column is added at
								// most once.
								break;
						}
				}
		}
		//
		if (selectMe_columnName1 != null)
		{
				m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
		}
		else
		{//do NOT select the first in the list just because it's the first in the list.
				int size = m_columnName1_ComboBox.getItemCount();
				if (size > 0)
				{
						// Example: the compatible columns are A, B and C and the saved name "X"
						// matches none of them, so C is selected.
						m_columnName1_ComboBox.setSelectedIndex(size-1); // ...but do select the LAST, if nothing else matches!
						selColName_columnName1 = ((DataColumnSpec)m_columnName1_ComboBox.getItemAt(size-1)).getName();
				}
		}
		//
		// ComboBox stuff for CFG_COLUMN_NAME_2, what to choose as default if not available in settings
		String selColName_columnName2 = "** Unknown column **";
		try { selColName_columnName2 = settings.getString(GlideEnsembleMergeNodeModel.CFG_COLUMN_NAME_2); } catch (Exception e) {}
		m_columnName2_ComboBox.removeAllItems();
		DataColumnSpec selectMe_columnName2 = null;
		//
		DataTableSpec spec_columnName2;
		//
		spec_columnName2 = specs.length > 1 ? specs[1] : null;

		// Same filtering as the first box, but it reads input port 1.
		Class<? extends DataValue>[] m_filterClasses_columnName2 = (Class<? extends DataValue>[])new Class<?>[] {
								MaestroValue.class
							};

		// When there is no spec for port 1, the loop does not run and the second box stays empty.
		for (int c = 0; spec_columnName2 != null && c < spec_columnName2.getNumColumns(); c++)
		{
				DataColumnSpec current = spec_columnName2.getColumnSpec(c);
				DataType type = current.getType();

				for (Class<? extends DataValue> filterClass : m_filterClasses_columnName2)
				{
						boolean isCompatibleCol = false;
						if (filterClass.equals(StringValue.class))
						{
								if (type.getPreferredValueClass().equals(filterClass))
								{
										isCompatibleCol = true;
								}
						}
						else
						{
								if (type.isCompatible(filterClass))
								{
										isCompatibleCol = true;
								}
						}
						if (isCompatibleCol)
						{
								m_columnName2_ComboBox.addItem(current);
								if (current.getName().equals(selColName_columnName2))
								{
										selectMe_columnName2 = current;
								}
								break;
						}
				}
		}
		//
		if (selectMe_columnName2 != null)
		{
				m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
		}
		else
		{//do NOT select the first in the list just because it's the first in the list.
				int size = m_columnName2_ComboBox.getItemCount();
				if (size > 0)
				{
						// Falls back to the last compatible column of port 1 when the saved name
						// matches none.
						m_columnName2_ComboBox.setSelectedIndex(size-1); // ...but do select the LAST, if nothing else matches!
						selColName_columnName2 = ((DataColumnSpec)m_columnName2_ComboBox.getItemAt(size-1)).getName();
				}
		}

		// set values from settings
		try
		{
			// Unlike the column keys, these four keys have no default. If any is missing, the
			// InvalidSettingsException becomes a NotConfigurableException and the dialog cannot
			// open.
			m_maxPosesPerLigand.setText(settings.getString(GlideEnsembleMergeNodeModel.CFG_MAX_POSES_PER_LIGAND));
			m_jobname.setText(settings.getString(GlideEnsembleMergeNodeModel.CFG_JOB_NAME));
			m_hostname_multiChooserPanel.setFromHostString(settings.getString("hostname"),
														GlideEnsembleMergeNodeModel.logger);
			// Notifies the chooser's listeners after the host string has been applied.
			m_hostname_multiChooserPanel.fireNumberOfJobsChangedListeners();
		}
		catch(InvalidSettingsException ex)
		{
			throw new NotConfigurableException(ex.getMessage());
		}

		// show/hide the whole tab-pane if necessary (ie if _everything_ in the tab-pane is hidden)
		Component[] comp_panel = panel.getComponents();
		// Shows the first tab only while at least one child of panel is visible. The three child
		// panels are never hidden here, so the tab normally stays.
		boolean shouldShowTab = false;
		for (int i=0; i<comp_panel.length; i++)
		{
			if (comp_panel[i].isVisible())
			{
				shouldShowTab = true;
				break;
			}
		}
		if (shouldShowTab)
		{
			// getTab returns null when the tab was removed by an earlier load; in that case it is
			// added back.
			if (getTab("GlideEnsembleMerge") == null)
			{
				super.addTab("GlideEnsembleMerge", topPanel);
			}
		}
		else
		{
			super.removeTab("GlideEnsembleMerge");
		}


	}

		/**
	 * {@inheritDoc}
	 */
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
	{
		// Copies the settings from the last load, so keys this dialog does not write are kept.
		// Before any load, nothing is copied.
		if (_settings != null) _settings.copyTo(settings);

// columnName1
			try
			{

					Object columnName1_setObject = null;
					// An editable box reports the typed text from its editor; otherwise the
					// selected item is used.
					if (m_columnName1_ComboBox.isEditable()) {
							columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
					}
					else {
							columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();
					}
					if (columnName1_setObject instanceof DataColumnSpec) {
							settings.addString(GlideEnsembleMergeNodeModel.CFG_COLUMN_NAME_1, ((DataColumnSpec)columnName1_setObject).getName());
					}
					else {
							// Any other object is stored by its toString. An empty box yields
							// null, which throws here; the catch then leaves the key with its
							// copied value, or absent.
							settings.addString(GlideEnsembleMergeNodeModel.CFG_COLUMN_NAME_1, columnName1_setObject.toString());
					}

			}
			catch (Exception e)
			{
				// ignored: the column setting is left unset
			}

// columnName2
			try
			{

					Object columnName2_setObject = null;
					if (m_columnName2_ComboBox.isEditable()) {
							columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
					}
					else {
							columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();
					}
					if (columnName2_setObject instanceof DataColumnSpec) {
							settings.addString(GlideEnsembleMergeNodeModel.CFG_COLUMN_NAME_2, ((DataColumnSpec)columnName2_setObject).getName());
					}
					else {
							// The same fallback applies to the second column key.
							settings.addString(GlideEnsembleMergeNodeModel.CFG_COLUMN_NAME_2, columnName2_setObject.toString());
					}

			}
			catch (Exception e)
			{
				// ignored: the column setting is left unset
			}
		// The text is stored as typed, without checking that it is a number.
		settings.addString(GlideEnsembleMergeNodeModel.CFG_MAX_POSES_PER_LIGAND, m_maxPosesPerLigand.getText());
		settings.addString(GlideEnsembleMergeNodeModel.CFG_JOB_NAME, m_jobname.getText());		
		// This "hostname" key must match the literal that loadSettingsFrom reads.
		settings.addString("hostname", m_hostname_multiChooserPanel.getHostString());
	}

}
