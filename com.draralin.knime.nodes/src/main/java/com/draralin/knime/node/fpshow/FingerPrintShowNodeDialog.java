/*
 * Builds the settings tab for the FingerPrintShow node and moves values between its Swing controls
 * and the node settings. The constructor stacks one row per option in a vertical panel. It wires
 * listeners that keep the threshold fields and checkboxes enabled consistently, and it recomputes
 * margins whenever the panel is resized. loadSettingsFrom must run before saveSettingsTo. It fills
 * the column list from the first input spec, shows the omit thresholds as percentages and keeps
 * the loaded settings. saveSettingsTo copies those settings forward, then writes the current
 * control values, with the thresholds divided back to fractions.
 */
package com.draralin.knime.node.fpshow;

import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.util.MAEFileUtils;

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
 * <code>NodeDialog</code> for the "FingerPrintShow" Node.
 */
public class FingerPrintShowNodeDialog extends NodeDialogPane {

	private static final int HORIZ_SPACE = 10;

	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	/**
	 * Its listener, added in the constructor, writes default values into every option control but
	 * leaves the column choice as it is.
	 */
	public JButton m_resetButton = new JButton("Reset to defaults");

	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;

	// FingerPrintShowNodeModel.CFG_OMIT_LESS
	private JTextField m_omitLess;
	private JLabel omitLess_label;
	JPanel omitLess_panel;

	// FingerPrintShowNodeModel.CFG_OMIT_MORE
	private JTextField m_omitMore;
	private JLabel omitMore_label;
	JPanel omitMore_panel;

	// FingerPrintShowNodeModel.CFG_OMIT_IN_SINGLE
	private JCheckBox m_omitInSingle;
	private JLabel omitInSingle_label;
	JPanel omitInSingle_panel;

	// FingerPrintShowNodeModel.CFG_OMIT_SET_IN_ALL
	private JCheckBox m_omitSetInAll;
	private JLabel omitSetInAll_label;
	JPanel omitSetInAll_panel;

	// FingerPrintShowNodeModel.CFG_FORCE_BINARY
	private JCheckBox m_forceBinary;
	private JLabel forceBinary_label;
	JPanel forceBinary_panel;

	// FingerPrintShowNodeModel.DENSE_FP
	private JCheckBox m_denseFP;
	private JLabel denseFP_label;
	JPanel denseFP_panel;

	JPanel includeData_panel;
	private JCheckBox m_includeData;
	private JLabel includeData_label;

	/**
	 * Outer panel registered as the tab; only its empty border changes after construction, which
	 * gives the inner panel margins.
	 */
	JPanel topPanel = null;

	/**
	 * Holds the option rows stacked top to bottom; loadSettingsFrom also scans its children to
	 * decide whether the tab is shown.
	 */
	JPanel panel = null;

	/**
	 * Read only by the resize listener; nothing in this class changes them, so by default there is
	 * a bottom margin, horizontal margins and a top margin.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	String newline = System.getProperty("line.separator");

	/**
	 * New pane for configuring FingerPrintShow node dialog.
	 */
	@SuppressWarnings("static-access")
	protected FingerPrintShowNodeDialog(
			String title) {

		topPanel = new JPanel();
		panel = new JPanel();
		panel.addComponentListener(new ComponentAdapter() {

			public void componentResized(ComponentEvent e) {

				// Margins are derived from the space left over between the outer panel's current
				// size and the rows' preferred size.
				Dimension ps = panel.getPreferredSize();

				Dimension tps = topPanel.getSize();

				// Example: outer 600x400, rows 500x300 gives xdiff 100 and ydiff 100, so each
				// border is 25 pixels with div 4 on Windows and 50 with div 2 elsewhere.
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;

				// share of the free space used as border on each side
				int div = MAEFileUtils.isWindows?4:2;

				// The bottom margin is taken before ydiff may be zeroed below, so hasNoTopBorder
				// removes only the top margin.
				int botBorder = 0;
				if (hasBorderOnBottom) {
					botBorder = Math.max(ydiff, 0) / div;
				}
				// Negative space means the rows do not fit; clamping to zero keeps EmptyBorder
				// insets from going negative.
				if (hasNoTopBorder || ydiff<0) {
					ydiff = 0;
				}
				if (xdiff<0) {
					xdiff = 0;
				}
				if (hasNoXBorder) {
					topPanel.setBorder(new EmptyBorder(ydiff/div,0,botBorder,0));
				}
				else {
					topPanel.setBorder(new EmptyBorder(ydiff/div,xdiff/div,
                            botBorder,xdiff/div));
				}
            } //componentResized

		}); //panel.addComponentListener

		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());

		panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));

		// The string "Center" is the BorderLayout.CENTER constraint, so the rows fill the outer
		// panel.
		topPanel.add("Center",panel);

        // The tab exists from construction on; loadSettingsFrom may later remove it or add it
        // back.
        super.addTab("FingerPrintShow", topPanel);

		//
		//column_name
        //
		m_columnName_panel = new JPanel
		( new FlowLayout(FlowLayout.LEADING) );
        m_columnName_label = new JLabel("Column containing input :");

        m_columnName_ComboBox= new JComboBox();
        // The combo box holds DataColumnSpec objects rather than names, and this renderer draws
        // them.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
    	m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);

        //
      	// report_molecule_data
         //
     	includeData_panel = new JPanel
     	( new FlowLayout(FlowLayout.LEADING) );
     	includeData_label = new JLabel("Include molecule data fields in output:");
         includeData_panel.add(includeData_label);
         m_includeData = new JCheckBox();
         includeData_panel.add(m_includeData);
         panel.add(includeData_panel);

        //
      	// omit_less
         //
     	omitLess_panel = new JPanel
     	( new FlowLayout(FlowLayout.LEADING) );
         omitLess_label = new JLabel("Omit bits that are set by less than fraction");
         omitLess_panel.add(omitLess_label);
         m_omitLess= new JTextField(15);
         omitLess_panel.add(m_omitLess);
         panel.add(omitLess_panel);

        //
        // omit_more
         //
     	omitMore_panel = new JPanel
     	( new FlowLayout(FlowLayout.LEADING) );
         omitMore_label = new JLabel("Omit bits that are set by more than fraction");
         omitMore_panel.add(omitMore_label);
         m_omitMore = new JTextField(15);
         omitMore_panel.add(m_omitMore);
         panel.add(omitMore_panel);
         
           //
         // omit_in_single
         //
     	omitInSingle_panel = new JPanel
     	( new FlowLayout(FlowLayout.LEADING) );
         omitInSingle_label = new JLabel("Omit bits only set in single molecule");
         omitInSingle_panel.add(omitInSingle_label);
         m_omitInSingle = new JCheckBox();
         omitInSingle_panel.add(m_omitInSingle);
         panel.add(omitInSingle_panel);
         
           //
         // set_in_all
         //
     	omitSetInAll_panel = new JPanel
     	( new FlowLayout(FlowLayout.LEADING) );
         omitSetInAll_label = new JLabel("Omit bits set in all molecules");
         omitSetInAll_panel.add(omitSetInAll_label);
         m_omitSetInAll = new JCheckBox();
         omitSetInAll_panel.add(m_omitSetInAll);
         panel.add(omitSetInAll_panel);
         
           //
         // force_binary
         //
     	forceBinary_panel = new JPanel
     	( new FlowLayout(FlowLayout.LEADING) );
         forceBinary_label = new JLabel("Force Binary Representation");
         forceBinary_panel.add(forceBinary_label);
         m_forceBinary = new JCheckBox();
         forceBinary_panel.add(m_forceBinary);
         panel.add(forceBinary_panel);
         
           //
         // dense_fp
         //
     	denseFP_panel = new JPanel
     	( new FlowLayout(FlowLayout.LEADING) );
         denseFP_label = new JLabel("Include bits that are unset in all molecules");
         denseFP_panel.add(denseFP_label);
         m_denseFP = new JCheckBox();
         denseFP_panel.add(m_denseFP);
         panel.add(denseFP_panel);

         // /// BUTTONS
         m_omitLess.setColumns(5);
         m_omitMore.setColumns(5);
         omitLess_panel.add(new JLabel("%"));
         omitMore_panel.add(new JLabel("%"));
         // Checking "only set in single molecule" disables the lower threshold field, which is
         // also disabled while dense output is on.
         m_omitInSingle.addActionListener(new ActionListener() {
 			public void actionPerformed(ActionEvent e) {
 				m_omitLess.setEnabled(
 						!m_omitInSingle.isSelected() && !(m_denseFP.isSelected()));
         	};
 		});
         m_omitSetInAll.addActionListener(new ActionListener() {
 			public void actionPerformed(ActionEvent e) {
 				m_omitMore.setEnabled(
 						!m_omitSetInAll.isSelected() && !(m_denseFP.isSelected()));
         	};
 		});
         // Dense output turns off all four omit controls; each field is re-enabled only if its own
         // checkbox is also unchecked.
         m_denseFP.addActionListener(new ActionListener() {
 			public void actionPerformed(ActionEvent e) {
 				m_omitLess.setEnabled(
 						!m_omitInSingle.isSelected() && !(m_denseFP.isSelected()));
 				m_omitMore.setEnabled(
 						!m_omitSetInAll.isSelected() && !(m_denseFP.isSelected()));
 				m_omitInSingle.setEnabled(!m_denseFP.isSelected());
 				m_omitSetInAll.setEnabled(!m_denseFP.isSelected());

         	};
 		});
         // Sets the starting enable state with the same rules the listeners use; every checkbox
         // starts unchecked here, so all four controls start enabled.
         m_omitLess.setEnabled(
       			!m_omitInSingle.isSelected() && !(m_denseFP.isSelected()));
       				m_omitMore.setEnabled(
       						!m_omitSetInAll.isSelected() && !(m_denseFP.isSelected()));
       		m_omitInSingle.setEnabled(!m_denseFP.isSelected());
  			m_omitSetInAll.setEnabled(!m_denseFP.isSelected());

         m_resetButton.addActionListener(new ActionListener() {
 			public void actionPerformed(ActionEvent e) {
 				m_includeData.setSelected(false);
 				// Defaults are written as percentages; saveSettingsTo stores them as 0.01 and
 				// 0.99.
 				m_omitLess.setText("1.0");
 				m_omitMore.setText("99.0");
 				m_omitInSingle.setSelected(false);
 				m_omitSetInAll.setSelected(false);
 				m_forceBinary.setSelected(false);
 				m_denseFP.setSelected(false);
         	};
 		});

         JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
         resetButtonPanel.add(m_resetButton);

     } //ctor


	/**
	 * Kept from the last load so saveSettingsTo can carry forward keys it does not write itself.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

    /** 初始化控件数据.{@inheritDoc} */
	protected void loadSettingsFrom
	(final NodeSettingsRO settings, final DataTableSpec[] specs) 
	throws NotConfigurableException 
	{

		_settings = settings;
		_specs = specs;

		String selColName_columnName = "** Unknown column **";

		try 
		{

			//
			// set columnName_ComboBox values
			//
			try 
			{
				// A missing key is swallowed, and the placeholder name then matches no column, so
				// the last compatible column is chosen below.
				selColName_columnName =
					settings.getString( FingerPrintShowNodeModel.CFG_COLUMN_NAME );
			} catch (Exception e) {
				// do nothing, will still default to <Unknown column>
			}

			m_columnName_ComboBox.removeAllItems();

			DataColumnSpec selectMe_columnName = null;
			// Only the first input port is used; with no spec the loop does not run and the list
			// stays empty.
			DataTableSpec spec_columnName = specs.length>0 ? specs[0] : null;
			Class<? extends DataValue>[] m_filterClasses_columnName =
				new Class[]{FingerPrintValue.class};
						
			for (int c=0;
			spec_columnName!=null && c<spec_columnName.getNumColumns();
			c++) 
			{
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();

				boolean isCompatibleCol = false;
				// The filter list holds only FingerPrintValue, so DataType.isCompatible decides
				// which columns are offered.
				for (Class<? extends DataValue> cl : m_filterClasses_columnName)
				{
					//special case for StringValue filtering. DataType.isCompatible
					//is too "relaxed" and might allow custom data types with
					//string values - we don't want that!
					if (cl.equals(StringValue.class))
					{
						if (type.getPreferredValueClass().equals(cl))
						{
							isCompatibleCol = true;
						}
					}
					else if (type.isCompatible(cl))
					{
						isCompatibleCol = true;
					}
					if (isCompatibleCol)
					{
						break;
					}
				}
				if (!isCompatibleCol)
				{
					continue;
				}
				m_columnName_ComboBox.addItem(current);

				if (current.getName().equals(selColName_columnName))
				{
					selectMe_columnName = current;
				}
			}
			if (selectMe_columnName!=null) 
			{
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);

			} else {
				//set default selection to be last item
				int size = m_columnName_ComboBox.getItemCount();
				// Without a saved match, the last compatible column is selected; with no
				// compatible column nothing is selected.
				if (size>0) 
				{
					m_columnName_ComboBox.setSelectedIndex(size-1);

					Object curObj = m_columnName_ComboBox.getItemAt(size-1);
					String curDef =  ((DataColumnSpec)curObj).getName();
					selColName_columnName = curDef;
				}
			}//else-selectMe_columnName
			
			//
			// set two text fields
			//
			m_omitLess.setText(settings.getString(FingerPrintShowNodeModel.CFG_OMIT_LESS));
			m_omitMore.setText(settings.getString(FingerPrintShowNodeModel.CFG_OMIT_MORE));
			//
			// set the checkboxes
			//
			m_omitInSingle.setSelected(settings.getBoolean(FingerPrintShowNodeModel.CFG_OMIT_IN_SINGLE));
			m_omitSetInAll.setSelected(settings.getBoolean(FingerPrintShowNodeModel.CFG_OMIT_SET_IN_ALL));
	        m_forceBinary.setSelected(settings.getBoolean(FingerPrintShowNodeModel.CFG_FORCE_BINARY));
			m_denseFP.setSelected(settings.getBoolean(FingerPrintShowNodeModel.DENSE_FP));			
 
			//
			// report data config
			//
			m_includeData.setSelected(
				settings.getBoolean(FingerPrintShowNodeModel.CFG_INCLUDE_DATA));
			// The enable state is recomputed here because setSelected does not fire the
			// checkboxes' ActionListeners.
			m_omitLess.setEnabled(!m_omitInSingle.isSelected() && !(m_denseFP.isSelected()));
			m_omitMore.setEnabled(!m_omitSetInAll.isSelected() && !(m_denseFP.isSelected()));
			m_omitInSingle.setEnabled(!m_denseFP.isSelected());
			m_omitSetInAll.setEnabled(!m_denseFP.isSelected());
            
			//
			// multiply the omit values by 100
			//
			double oL = Double.valueOf(settings.getString(FingerPrintShowNodeModel.CFG_OMIT_LESS))*100;
			m_omitLess.setText(String.valueOf(oL));
			
			double oM = Double.valueOf(settings.getString(FingerPrintShowNodeModel.CFG_OMIT_MORE))*100;
			m_omitMore.setText(String.valueOf(oM));
			

		} catch (InvalidSettingsException ex) {
			// Any missing option key surfaces as NotConfigurableException, and the dialog then
			// cannot open.
			throw new NotConfigurableException(ex.getMessage());
		}

		//
		// show the tab only if any of its components is visible
		//
		Component[] comp_panel = panel.getComponents();

		// The tab stays while at least one row is visible; nothing here hides a row, so it is
		// normally kept.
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
			// A null tab means an earlier load removed it, so it is added back under the same
			// title.
			if (getTab("FingerPrintShow")==null)
			{
	    		super.addTab("FingerPrintShow", topPanel);
			}
		}
		else
		{
			super.removeTab("FingerPrintShow");
		}

	} //loadSettingsFrom

	/**
	 * Turns a threshold typed in the dialog into a number and reports non-numeric text as an
	 * invalid setting.
	 */
	private static double parseOmitValue(String text) throws InvalidSettingsException {
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			throw new InvalidSettingsException("Omit value is not a number: " + text);
		}
	}

	/** {@inheritDoc} */
	protected void saveSettingsTo(final NodeSettingsWO settings)
	throws InvalidSettingsException 
	{

		// Copying first means keys that are not written below keep their loaded values, for
		// example the column when nothing is selected.
		if (_settings != null) {
			_settings.copyTo(settings);
		}

		try {
			Object columnName_setObject = null;
			if (m_columnName_ComboBox.isEditable()) 
			{
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			}
			else 
			{
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			// A non-editable box yields a DataColumnSpec or null. For null, toString throws, the
			// empty catch absorbs it, and the copied column name stays.
			if (columnName_setObject instanceof DataColumnSpec) 
			{
				settings.addString( FingerPrintShowNodeModel.CFG_COLUMN_NAME,
								((DataColumnSpec)columnName_setObject).getName() );
			} else 
			{
				settings.addString ( FingerPrintShowNodeModel.CFG_COLUMN_NAME,
								columnName_setObject.toString() );
			}
		} catch (Exception e) {

		}
		//
		// two JTextField
		//
		settings.addString(FingerPrintShowNodeModel.CFG_OMIT_LESS, m_omitLess.getText());
		settings.addString(FingerPrintShowNodeModel.CFG_OMIT_MORE, m_omitMore.getText());
		
				
		//
		// four JCheckbox
		//
		settings.addBoolean(FingerPrintShowNodeModel.CFG_OMIT_IN_SINGLE,
				m_omitInSingle.isSelected());
		settings.addBoolean(FingerPrintShowNodeModel.CFG_OMIT_SET_IN_ALL,
				m_omitSetInAll.isSelected());
		settings.addBoolean(FingerPrintShowNodeModel.CFG_FORCE_BINARY,
				m_forceBinary.isSelected());
		settings.addBoolean(FingerPrintShowNodeModel.DENSE_FP,
				m_denseFP.isSelected());

		//
		// report data config
		//
		settings.addBoolean(FingerPrintShowNodeModel.CFG_INCLUDE_DATA,
				m_includeData.isSelected());
		
		//
		// divide the omit values by 100
		//
		double oL = parseOmitValue(m_omitLess.getText())/100;
		// Converts the displayed percentage back to a fraction, so 5 becomes 0.05. Non-numeric
		// text throws InvalidSettingsException.
		settings.addString(FingerPrintShowNodeModel.CFG_OMIT_LESS, String.valueOf(oL));		

		// Same conversion for the upper bound: the default 99.0 gives 0.99.
		double oM = parseOmitValue(m_omitMore.getText())/100;
		settings.addString(FingerPrintShowNodeModel.CFG_OMIT_MORE, String.valueOf(oM));		



	}

	}
