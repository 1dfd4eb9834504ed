/*
 * Builds the KNIME settings dialog for a node that compares two inputs, shown as a single tab. The
 * tab holds two column pickers that offer only MaestroValue-compatible columns, an include-input
 * checkbox, criteria, field-name and mode combo boxes, and a uniqueness checkbox. loadSettingsFrom
 * fills the column pickers from input specs 0 and 1 and restores the saved values. It also builds
 * fieldsForSelecting, a map from each pair of column names to the sorted union of their
 * "ct_fields" column properties. The criteria and column listeners read that map to refill the
 * field-name list. saveSettingsTo first copies the settings kept by the last load, then writes the
 * current control values, so it relies on loadSettingsFrom having run before it.
 */
package com.draralin.knime.node.compareligands;

import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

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
 * <code>NodeDialog</code> for the "CompareLigandFiles" Node.
 * 
 */
public class CompareLigandFilesNodeDialog extends NodeDialogPane 
{
	private NodeDialogPane thisObj = this;
	
	/** Spaces between controls. */
	private static final int HORIZ_SPACE = 10;
	
	/** The default width for the panel to show the components. */
	private static final int PANEL_WIDTH = 500;
	/**
	 * Its listener restores the defaults: include input on, criteria "titles", field name empty,
	 * mode "firstonly", unique off.
	 */
	public JButton m_resetButton= new JButton("Reset to defaults");
	
	/**
	 * Keys are first-column name + "-" + second-column name, and values are the sorted field names
	 * of that pair. loadSettingsFrom clears and rebuilds the map, and the three combo listeners
	 * only read it.
	 */
	HashMap<String, TreeSet<String>> fieldsForSelecting=new HashMap<String, TreeSet<String>>();
	
	
	private JPanel m_columnName1_panel;
	private JLabel m_columnName1_label;
	private JComboBox m_columnName1_ComboBox;
	private JPanel m_columnName2_panel;
	private JLabel m_columnName2_label;
	private JComboBox m_columnName2_ComboBox;
	private JCheckBox m_includeInput;
	private JLabel includeInput_label;
	JPanel includeInput_panel;
	private JComboBox m_criteria_ComboBox;
	private JLabel m_criteria_lab;
	private JComboBox m_fieldName_ComboBox;
	private JLabel m_fieldName_lab; 
	private JComboBox m_mode_ComboBox;
	private JLabel m_mode_lab; 
	private JCheckBox m_unique;
	private JLabel unique_label;
	JPanel unique_panel;
	

	/** The top panel. */
	JPanel topPanel = null;

	/** The main panel to be displayed. */
	JPanel panel = null;
	
	/** Indicate whether this node needs to have a border on the bottom or not. Default is true. */
	boolean hasBorderOnBottom = true;
	
	/** Indicate whether this node needs to have a border on the top or not. Default is false. */
	boolean hasNoTopBorder = false;

	/** Indicate whether this node needs to have a border on the left and the right. Default is false. */
	boolean hasNoXBorder = false;
	
	/** New line constant. */
	String newline = System.getProperty("line.separator");
	/**
	 * The constructor, create the panel and add the components to it.
	 */
	protected CompareLigandFilesNodeDialog(String title) 
	{
		// topPanel holds panel in its BorderLayout centre, and its empty border is recomputed on
		// every resize to place panel inside the extra space.
		topPanel = new JPanel();		// The top panel 
		panel = new JPanel();			// The main panel in the top panel. This will hold everything.
		
		// Make the border adjust according to the size of the dialog.
		panel.addComponentListener(new ComponentAdapter()  {
			// Worked example: topPanel is 600x400 and panel prefers 400x200, so xdiff = 200 and
			// ydiff = 200. With div 2, all four insets are 100. With div 4, they are 50. Negative
			// differences are clamped to 0, so a panel larger than topPanel gets no border. This
			// listener is registered on panel but sizes against topPanel.
			public void componentResized(ComponentEvent e){
				
				Dimension ps = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;
				// When MAEFileUtils.isWindows is true, only a quarter of the spare space goes to
				// each side instead of half.
				int div = (MAEFileUtils.isWindows) ? 4 : 2;
				int botBorder = 0;
				if(hasBorderOnBottom)
					botBorder = Math.max(0, ydiff)/div;
					
				// The bottom inset has already been computed from ydiff, so hasNoTopBorder zeroes
				// only the top inset.
				if (hasNoTopBorder || ydiff < 0)
					ydiff = 0;
				if(xdiff < 0)
					xdiff = 0;
				
				if(hasNoXBorder)
					topPanel.setBorder(new EmptyBorder(ydiff/div,0, botBorder,0));
				else
					topPanel.setBorder(new EmptyBorder(ydiff/div,xdiff/div, botBorder,xdiff/div));
				
			}
		});
		// Layout.
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		topPanel.add("Center", panel);
		// loadSettingsFrom uses this tab title to look the tab up, add it back or remove it, so
		// the strings must match.
		super.addTab("CompareLigandFiles", topPanel);
		m_columnName1_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName1_label =  new JLabel("Column containing first input :");
			m_columnName1_ComboBox = new JComboBox();
			// The column combos hold DataColumnSpec objects drawn by this renderer, and every
			// listener and save path casts their selection back to DataColumnSpec.
			m_columnName1_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
			m_columnName1_ComboBox.setMinimumSize(new Dimension(100, 25));
			m_columnName1_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName1_panel.add(m_columnName1_label);
		m_columnName1_panel.add(m_columnName1_ComboBox);
		panel.add(m_columnName1_panel);m_columnName2_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName2_label =  new JLabel("Column containing second input :");
			m_columnName2_ComboBox = new JComboBox();
			m_columnName2_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
			m_columnName2_ComboBox.setMinimumSize(new Dimension(100, 25));
			m_columnName2_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName2_panel.add(m_columnName2_label);
		m_columnName2_panel.add(m_columnName2_ComboBox);panel.add(m_columnName2_panel);includeInput_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		includeInput_label =  new JLabel("Include Input");
		includeInput_panel.add(includeInput_label);
			m_includeInput = new JCheckBox();includeInput_panel.add(m_includeInput);
		panel.add(includeInput_panel);JPanel m_criteria_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_criteria_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),""));Box criteria_fileBox = Box.createHorizontalBox();
		// The criteria combo is created editable but made non-editable further down, so only its
		// listed items can be chosen and saveSettingsTo reads its selected item.
		m_criteria_ComboBox = new JComboBox();m_criteria_ComboBox.setEditable(true);m_criteria_ComboBox.setToolTipText("Enter a string or select from one");JPanel criteria_stringChooserLabelBox = new JPanel();
		criteria_stringChooserLabelBox.setLayout(new FlowLayout());JPanel criteria_fillP = new JPanel();
		criteria_stringChooserLabelBox.add(criteria_fillP);m_criteria_lab = new JLabel("Criteria:");
		// The combo's height is capped at the label's preferred height plus 6 pixels, and its
		// width at PANEL_WIDTH (500).
		int cbHeight_criteria =  m_criteria_lab.getPreferredSize().height + 6;m_criteria_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_criteria));
		criteria_stringChooserLabelBox.add(m_criteria_lab);JPanel criteria_flowBox = new JPanel(new FlowLayout());
		criteria_flowBox.add(criteria_stringChooserLabelBox);
		criteria_flowBox.add(m_criteria_ComboBox);
		criteria_fileBox.add(criteria_flowBox);
		m_criteria_panel.add(criteria_fileBox);m_criteria_ComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		
		
		Component editor_criteria = m_criteria_ComboBox.getEditor().getEditorComponent();
		if ( editor_criteria instanceof JTextComponent) 
		{
			Document d = ((JTextComponent)editor_criteria).
					getDocument();
			d.addDocumentListener(new DocumentListener()
			{
				@Override
				public void changedUpdate(DocumentEvent e) {}
		
				@Override
				public void insertUpdate(DocumentEvent e) {}
		
				@Override
				public void removeUpdate(DocumentEvent e) {}
			});
		}panel.add(m_criteria_panel);
		JPanel m_fieldName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_fieldName_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),""));Box fieldName_fileBox = Box.createHorizontalBox();
		// Unlike criteria and mode, the field-name combo stays editable. The user can type a field
		// that is not in the list, and saveSettingsTo saves the editor text.
		m_fieldName_ComboBox = new JComboBox();m_fieldName_ComboBox.setEditable(true);m_fieldName_ComboBox.setToolTipText("Enter a string or select from one");JPanel fieldName_stringChooserLabelBox = new JPanel();
		fieldName_stringChooserLabelBox.setLayout(new FlowLayout());JPanel fieldName_fillP = new JPanel();
		fieldName_stringChooserLabelBox.add(fieldName_fillP);m_fieldName_lab = new JLabel("Field name:");
		int cbHeight_fieldName =  m_fieldName_lab.getPreferredSize().height + 6;m_fieldName_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_fieldName));
		fieldName_stringChooserLabelBox.add(m_fieldName_lab);JPanel fieldName_flowBox = new JPanel(new FlowLayout());
		fieldName_flowBox.add(fieldName_stringChooserLabelBox);
		fieldName_flowBox.add(m_fieldName_ComboBox);
		fieldName_fileBox.add(fieldName_flowBox);
		m_fieldName_panel.add(fieldName_fileBox);m_fieldName_ComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		
		
		Component editor_fieldName = m_fieldName_ComboBox.getEditor().getEditorComponent();
		if ( editor_fieldName instanceof JTextComponent) 
		{
			Document d = ((JTextComponent)editor_fieldName).
					getDocument();
			d.addDocumentListener(new DocumentListener()
			{
				@Override
				public void changedUpdate(DocumentEvent e) {}
		
				@Override
				public void insertUpdate(DocumentEvent e) {}
		
				@Override
				public void removeUpdate(DocumentEvent e) {}
			});
		}panel.add(m_fieldName_panel);
		JPanel m_mode_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_mode_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),""));Box mode_fileBox = Box.createHorizontalBox();
		m_mode_ComboBox = new JComboBox();m_mode_ComboBox.setEditable(true);m_mode_ComboBox.setToolTipText("Enter a string or select from one");JPanel mode_stringChooserLabelBox = new JPanel();
		mode_stringChooserLabelBox.setLayout(new FlowLayout());JPanel mode_fillP = new JPanel();
		mode_stringChooserLabelBox.add(mode_fillP);m_mode_lab = new JLabel("Mode:");
		int cbHeight_mode =  m_mode_lab.getPreferredSize().height + 6;m_mode_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH,cbHeight_mode));
		mode_stringChooserLabelBox.add(m_mode_lab);JPanel mode_flowBox = new JPanel(new FlowLayout());
		mode_flowBox.add(mode_stringChooserLabelBox);
		mode_flowBox.add(m_mode_ComboBox);
		mode_fileBox.add(mode_flowBox);
		m_mode_panel.add(mode_fileBox);m_mode_ComboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		
		
		Component editor_mode = m_mode_ComboBox.getEditor().getEditorComponent();
		if ( editor_mode instanceof JTextComponent) 
		{
			Document d = ((JTextComponent)editor_mode).
					getDocument();
			d.addDocumentListener(new DocumentListener()
			{
				@Override
				public void changedUpdate(DocumentEvent e) {}
		
				@Override
				public void insertUpdate(DocumentEvent e) {}
		
				@Override
				public void removeUpdate(DocumentEvent e) {}
			});
		}panel.add(m_mode_panel);
		unique_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		unique_label =  new JLabel("Do not return multiple copies of each structure");
		unique_panel.add(unique_label);
			m_unique = new JCheckBox();unique_panel.add(m_unique);
		panel.add(unique_panel);
		// Mode and criteria become selection-only here. The field-name combo is the only one left
		// editable.
		m_mode_ComboBox.setEditable(false);
		m_criteria_ComboBox.setEditable(false);
		// Enables the field-name controls only when criteria equals "field name". It then refills
		// the field list for the currently selected column pair from fieldsForSelecting.
		m_criteria_ComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_fieldName_ComboBox.setEnabled(m_criteria_ComboBox.getSelectedItem().toString().equals("field name"));
				m_fieldName_lab.setEnabled(m_criteria_ComboBox.getSelectedItem().toString().equals("field name"));
				if (m_criteria_ComboBox.getSelectedItem().toString().equals("field name"))
	  			{
	  				// removeAllItems clears the selection, so the old value is kept here and put
	  				// back into the editor text afterwards. This keeps a typed or earlier name
	  				// across the refill.
	  				Object selObject = m_fieldName_ComboBox.getSelectedItem();
	  				m_fieldName_ComboBox.removeAllItems();
	  				
	  				// If either column combo has no selection, or the pair has no map entry, the
	  				// list stays empty.
	  				if(fieldsForSelecting!=null && m_columnName1_ComboBox.getSelectedItem()!=null && m_columnName2_ComboBox.getSelectedItem()!=null)
	  				{
	  					TreeSet<String> allProps=fieldsForSelecting.get(((DataColumnSpec)m_columnName1_ComboBox.getSelectedItem()).getName() + "-" + ((DataColumnSpec)m_columnName2_ComboBox.getSelectedItem()).getName());
	  					if(allProps!=null)
	  					{
	  						for(Iterator it=allProps.iterator();it.hasNext();)
	  							m_fieldName_ComboBox.addItem(it.next());	
	  					}
	  				}
	  				if (selObject != null)
		  			{
	  					m_fieldName_ComboBox.getEditor().setItem(selObject);
		  			}
	  			}
	  		}
	  	});
	
		// Refills the field list whenever the first column changes, whatever the criteria is. The
		// list is emptied first so fields of the previous pair never linger. It stays empty when
		// either column is unselected or the pair has no map entry.
		m_columnName1_ComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				 m_fieldName_ComboBox.removeAllItems();
  				if(fieldsForSelecting==null || m_columnName1_ComboBox.getSelectedItem()==null || m_columnName2_ComboBox.getSelectedItem()==null)
					return;
  				
  				TreeSet<String> allProps=fieldsForSelecting.get(((DataColumnSpec)m_columnName1_ComboBox.getSelectedItem()).getName() + "-" + ((DataColumnSpec)m_columnName2_ComboBox.getSelectedItem()).getName());
  				if(allProps==null)
  					return;
  				
  				for(Iterator it=allProps.iterator();it.hasNext();)
  					m_fieldName_ComboBox.addItem(it.next());	                
			}
		});

		// Same refill as the first column's listener. A change to either column selects a
		// different map key.
		m_columnName2_ComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_fieldName_ComboBox.removeAllItems();
  				if(fieldsForSelecting==null || m_columnName1_ComboBox.getSelectedItem()==null || m_columnName2_ComboBox.getSelectedItem()==null)
					return;

  				TreeSet<String> allProps=fieldsForSelecting.get(((DataColumnSpec)m_columnName1_ComboBox.getSelectedItem()).getName() + "-" + ((DataColumnSpec)m_columnName2_ComboBox.getSelectedItem()).getName());
  				if(allProps==null)
  					return;
  				
  				for(Iterator it=allProps.iterator();it.hasNext();)
  					m_fieldName_ComboBox.addItem(it.next());	                
			}
		});
		// These literals are compared exactly against "field name" in the listeners and
		// loadSettingsFrom, so renaming an item changes which criteria enables the field-name
		// controls.
		m_criteria_ComboBox.addItem("titles");
		m_criteria_ComboBox.addItem("smiles");
		m_criteria_ComboBox.addItem("field name");
		m_mode_ComboBox.addItem("firstonly");
		m_mode_ComboBox.addItem("both");
		m_mode_ComboBox.addItem("either");
		
		// Because the field-name combo is editable, setSelectedItem("") leaves the field-name
		// editor empty.
		m_resetButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				m_includeInput.setSelected(true);
				m_criteria_ComboBox.setSelectedItem("titles");
				m_fieldName_ComboBox.setSelectedItem("");
				m_mode_ComboBox.setSelectedItem("firstonly");
				m_unique.setSelected(false);
			}
		});
	
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);			
	}
	
	/** Passed to loadSettingsFrom */
	private NodeSettingsRO _settings = null;
	/**
	 * _settings and _specs hold the arguments of the last loadSettingsFrom call. saveSettingsTo
	 * copies _settings first, so keys this dialog does not write still get saved.
	 */
	private DataTableSpec[] _specs = null;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) 
		throws NotConfigurableException 
	{
		_settings = settings;
		_specs = specs;
		
		try
		{
			// This placeholder is kept when the key is missing, and it matches no real column, so
			// the fallback choice below is used.
			String selColName_columnName1 = "** Unknown column **"; 
			try
			{
				selColName_columnName1 = settings.getString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_1);
			}
			catch(Exception ex)
			{
			}
			
		
			m_columnName1_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName1 = null;
			// The first picker lists columns of input 0 and the second those of input 1. When that
			// spec is absent the picker stays empty.
			DataTableSpec spec_columnName1 = (specs.length > 0) ? specs[0] : null; 
			// The filter holds only MaestroValue. A StringValue filter would need the column's
			// preferred value class to match exactly, and any other class only needs type
			// compatibility, so here the isCompatible branch decides.
			Class<? extends DataValue>[] m_filterClasses_columnName1 = new Class[1];
			m_filterClasses_columnName1[0]=MaestroValue.class;
			
			for (int c = 0; spec_columnName1 != null && c < spec_columnName1.getNumColumns(); c++) 
			{
				DataColumnSpec current = spec_columnName1.getColumnSpec(c);
				DataType type = current.getType();
				boolean isCompatibleCol = false;
				for(Class<? extends DataValue> cl : m_filterClasses_columnName1) 
				{
					if(cl.equals(StringValue.class)) 
					{
						if(type.getPreferredValueClass().equals(cl))
							isCompatibleCol = true;
					} 
					else 
					{
						if(type.isCompatible(cl)) 
							isCompatibleCol = true;
					}
					if(isCompatibleCol) 
					{
						// The break after the first matching filter class means each column is
						// added once even if several classes match.
						m_columnName1_ComboBox.addItem(current);
						if(current.getName().equals(selColName_columnName1)) 
						{
							selectMe_columnName1 = current;
						}
						break;
					}
				}
			}
			
			// Fallback example: compatible columns A, B, C and saved name "X" select C, the last
			// one. With no compatible columns nothing is selected and getSelectedItem stays null.
			if(selectMe_columnName1 != null) 
				m_columnName1_ComboBox.setSelectedItem(selectMe_columnName1);
			else 
			{
				int size = m_columnName1_ComboBox.getItemCount();
				if(size > 0) 
				{
					m_columnName1_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName1 = ((DataColumnSpec)m_columnName1_ComboBox.getItemAt(size - 1)).getName();
				}
			}
			String selColName_columnName2 = "** Unknown column **"; 
			try
			{
				selColName_columnName2 = settings.getString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_2);
			}
			catch(Exception ex)
			{
			}
			
		
			m_columnName2_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName2 = null;
			DataTableSpec spec_columnName2 = (specs.length > 1) ? specs[1] : null; 
			Class<? extends DataValue>[] m_filterClasses_columnName2 = new Class[1];
			m_filterClasses_columnName2[0]=MaestroValue.class;
			
			for (int c = 0; spec_columnName2 != null && c < spec_columnName2.getNumColumns(); c++) 
			{
				DataColumnSpec current = spec_columnName2.getColumnSpec(c);
				DataType type = current.getType();
				boolean isCompatibleCol = false;
				for(Class<? extends DataValue> cl : m_filterClasses_columnName2) 
				{
					if(cl.equals(StringValue.class)) 
					{
						if(type.getPreferredValueClass().equals(cl))
							isCompatibleCol = true;
					} 
					else 
					{
						if(type.isCompatible(cl)) 
							isCompatibleCol = true;
					}
					if(isCompatibleCol) 
					{
						m_columnName2_ComboBox.addItem(current);
						if(current.getName().equals(selColName_columnName2)) 
						{
							selectMe_columnName2 = current;
						}
						break;
					}
				}
			}
			
			if(selectMe_columnName2 != null) 
				m_columnName2_ComboBox.setSelectedItem(selectMe_columnName2);
			else 
			{
				int size = m_columnName2_ComboBox.getItemCount();
				if(size > 0) 
				{
					m_columnName2_ComboBox.setSelectedIndex(size - 1);
					selColName_columnName2 = ((DataColumnSpec)m_columnName2_ComboBox.getItemAt(size - 1)).getName();
				}
			}
			// getBoolean and getString here take no default, so a missing key throws
			// InvalidSettingsException. That exception ends the load and is rethrown as
			// NotConfigurableException below.
			m_includeInput.setSelected(settings.getBoolean(CompareLigandFilesNodeModel.CFG_INCLUDE_INPUT));
			// The criteria combo is not editable, so setSelectedItem with a value not among its
			// items leaves the selection unchanged. The editor text is set separately just after.
			m_criteria_ComboBox.setSelectedItem(settings.getString(CompareLigandFilesNodeModel.CFG_CRITERIA));
			if ( m_criteria_ComboBox.getEditor() != null )
			{
				m_criteria_ComboBox.getEditor().setItem(settings.getString(CompareLigandFilesNodeModel.CFG_CRITERIA));
			}
			// At this point the field list may not contain the saved name. The editable combo
			// still accepts it as its selected value.
			m_fieldName_ComboBox.setSelectedItem(settings.getString(CompareLigandFilesNodeModel.CFG_FIELD_NAME));
			if ( m_fieldName_ComboBox.getEditor() != null )
			{
				m_fieldName_ComboBox.getEditor().setItem(settings.getString(CompareLigandFilesNodeModel.CFG_FIELD_NAME));
			}
			m_mode_ComboBox.setSelectedItem(settings.getString(CompareLigandFilesNodeModel.CFG_MODE));
			if ( m_mode_ComboBox.getEditor() != null )
			{
				m_mode_ComboBox.getEditor().setItem(settings.getString(CompareLigandFilesNodeModel.CFG_MODE));
			}
			m_unique.setSelected(settings.getBoolean(CompareLigandFilesNodeModel.CFG_UNIQUE));
  				// Rebuilds the pair map for every combination of listed columns. Each column's
  				// "ct_fields" property is split on tabs, dropping "# atoms" and "# bonds".
  				// Example: first column "a\t# atoms\tb", second "b\tc", names L and R, gives key
  				// "L-R" → {a, b, c}. A missing property adds nothing for that column.
  				fieldsForSelecting.clear();
  				for(int z=0;z<m_columnName1_ComboBox.getItemCount();z++) 
  				{
      				DataColumnSpec dcs1=(DataColumnSpec)m_columnName1_ComboBox.getItemAt(z);
      				String allProps1=dcs1.getProperties().getProperty("ct_fields");
      				StringTokenizer st1=null;
      				if(allProps1!=null)
      					st1=new StringTokenizer(allProps1,"\t");
      				HashSet<String> allProps1HS=new HashSet<String>();
      				while(st1!=null && st1.hasMoreElements())
      				{
						String tok=st1.nextToken();
	  					if(tok.equals("# atoms") || tok.equals("# bonds"))
	  						continue;
						
	  					allProps1HS.add(tok);
      				}

      				for(int y=0;y<m_columnName2_ComboBox.getItemCount();y++) {

          				DataColumnSpec dcs2=(DataColumnSpec)m_columnName2_ComboBox.getItemAt(y);
              			String allProps2=dcs2.getProperties().getProperty("ct_fields");
              			StringTokenizer st2=null;
              			if(allProps2!=null)
              				st2=new StringTokenizer(allProps2,"\t");
              			
              			HashSet<String> allProps2HS=new HashSet<String>();
              			while(st2!=null && st2.hasMoreElements())
              			{
	    					String tok=st2.nextToken();
		      				if(tok.equals("# atoms") || tok.equals("# bonds"))
		      					continue;
	    					
		      				allProps2HS.add(tok);
              			}
              			// The TreeSet removes duplicates from the union and keeps the names
              			// sorted, which sets the order in the field-name list.
              			TreeSet<String> allPropsHS=new TreeSet<String>(allProps1HS);
              			allPropsHS.addAll(allProps2HS);
              			fieldsForSelecting.put(dcs1.getName() + "-" + dcs2.getName(), allPropsHS);
  				}
  			}
  			// With no criteria selected, the field-name controls are disabled. Otherwise they are
  			// enabled only for "field name".
  			if(m_criteria_ComboBox.getSelectedItem()==null)
  			{
  				m_fieldName_ComboBox.setEnabled(false);
  				m_fieldName_lab.setEnabled(false);
  				
  			}
  			else
  			{
  				m_fieldName_ComboBox.setEnabled(m_criteria_ComboBox.getSelectedItem().toString().equals("field name"));
  				m_fieldName_lab.setEnabled(m_criteria_ComboBox.getSelectedItem().toString().equals("field name"));
  				
  			}
			// The field list is refilled from the freshly built map for the selected pair. The
			// saved field name is then written back into the editor, because removeAllItems
			// cleared it.
			if (m_criteria_ComboBox.getSelectedItem()!=null && m_criteria_ComboBox.getSelectedItem().toString().equals("field name"))
  			{
				m_fieldName_ComboBox.removeAllItems();

				// Without a selected column on either input there is no field list to look up.
  				TreeSet<String> allProps=null;
  				if(m_columnName1_ComboBox.getSelectedItem()!=null && m_columnName2_ComboBox.getSelectedItem()!=null)
  					allProps=fieldsForSelecting.get(((DataColumnSpec)m_columnName1_ComboBox.getSelectedItem()).getName() + "-" + ((DataColumnSpec)m_columnName2_ComboBox.getSelectedItem()).getName());
  				if(allProps!=null)
  				{
  					for(Iterator it=allProps.iterator();it.hasNext();)
  						m_fieldName_ComboBox.addItem(it.next());	
  				}
  				if (m_fieldName_ComboBox.getEditor() != null )
  				{
					m_fieldName_ComboBox.getEditor().setItem(settings.getString(CompareLigandFilesNodeModel.CFG_FIELD_NAME));
  				}
  			}

		} catch (InvalidSettingsException ex) {
			// Settings errors from the reads above reach the framework as NotConfigurableException
			// with the same message.
			throw new NotConfigurableException(ex.getMessage());
		}
		
		// Let's only show the tab if our panel is shown, so that
		// nothing is shown if none of the components is visible.
		Component[] comp_panel = panel.getComponents();
		// The tab is shown when at least one direct child of panel is visible, and removed
		// otherwise.
		boolean shouldShowTab = false;
		for(int i = 0; i < comp_panel.length; i++){
			if(comp_panel[i].isVisible()){
				shouldShowTab = true;
				break;
			}
		}
		if(shouldShowTab){ 
			// The tab is re-added only when getTab finds none under this title, so it is not added
			// twice.
			if(getTab("CompareLigandFiles") == null)
				super.addTab("CompareLigandFiles", topPanel);
		} else {
			super.removeTab("CompareLigandFiles");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException 
	{
		// When no load has happened, only the keys written below are saved.
		if(_settings != null)
			_settings.copyTo(settings);
		
		// The column combos are never made editable, so the selected DataColumnSpec is saved by
		// name. If nothing is selected, toString throws, the exception is swallowed, and the key
		// keeps the value copied from _settings, if any.
		try
		{
			Object columnName1_setObject = null;
			if(m_columnName1_ComboBox.isEditable())
				columnName1_setObject = m_columnName1_ComboBox.getEditor().getItem();
			else
				columnName1_setObject = m_columnName1_ComboBox.getSelectedItem();

			if(columnName1_setObject instanceof DataColumnSpec)
				settings.addString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_1, ((DataColumnSpec)columnName1_setObject).getName());
			else
				settings.addString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_1, columnName1_setObject.toString());
		}
		catch(Exception ex)
		{
		}
		
		// The second column is saved the same way as the first, under its own key.
		try
		{
			Object columnName2_setObject = null;
			if(m_columnName2_ComboBox.isEditable())
				columnName2_setObject = m_columnName2_ComboBox.getEditor().getItem();
			else
				columnName2_setObject = m_columnName2_ComboBox.getSelectedItem();

			if(columnName2_setObject instanceof DataColumnSpec)
				settings.addString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_2, ((DataColumnSpec)columnName2_setObject).getName());
			else
				settings.addString(CompareLigandFilesNodeModel.CFG_COLUMN_NAME_2, columnName2_setObject.toString());
		}
		catch(Exception ex)
		{
		}
		// The checkbox state is written directly, since isSelected cannot fail.
		settings.addBoolean(CompareLigandFilesNodeModel.CFG_INCLUDE_INPUT, m_includeInput.isSelected());
		
		
		try
		{
			// Criteria is non-editable, so the selected item's text is saved. Any exception, such
			// as a null selection, stores an empty string instead.
			if(m_criteria_ComboBox.isEditable())				
			 	settings.addString(CompareLigandFilesNodeModel.CFG_CRITERIA, m_criteria_ComboBox.getEditor().getItem().toString());
			else
				settings.addString(CompareLigandFilesNodeModel.CFG_CRITERIA, m_criteria_ComboBox.getSelectedItem().toString());
		}
		catch(Exception ex)
		{
			settings.addString(CompareLigandFilesNodeModel.CFG_CRITERIA, "");
		}
		
		try
		{
			// Field name is editable, so the editor text is saved even when the control is
			// disabled because criteria is not "field name".
			if(m_fieldName_ComboBox.isEditable())				
			 	settings.addString(CompareLigandFilesNodeModel.CFG_FIELD_NAME, m_fieldName_ComboBox.getEditor().getItem().toString());
			else
				settings.addString(CompareLigandFilesNodeModel.CFG_FIELD_NAME, m_fieldName_ComboBox.getSelectedItem().toString());
		}
		catch(Exception ex)
		{
			settings.addString(CompareLigandFilesNodeModel.CFG_FIELD_NAME, "");
		}
		
		try
		{
			// Mode is non-editable, so its selected item is saved, with an empty string on
			// failure.
			if(m_mode_ComboBox.isEditable())				
			 	settings.addString(CompareLigandFilesNodeModel.CFG_MODE, m_mode_ComboBox.getEditor().getItem().toString());
			else
				settings.addString(CompareLigandFilesNodeModel.CFG_MODE, m_mode_ComboBox.getSelectedItem().toString());
		}
		catch(Exception ex)
		{
			settings.addString(CompareLigandFilesNodeModel.CFG_MODE, "");
		}
		// The unique checkbox is written last. Together with the copy from _settings, this
		// completes all keys the dialog controls.
		settings.addBoolean(CompareLigandFilesNodeModel.CFG_UNIQUE, m_unique.isSelected());
		
	}
}
