package com.draralin.knime.node.fragmentmolecule;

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
 * Settings dialog for the FragmentMolecule node: one tab with an input-column chooser, two numeric
 * text fields and two check boxes. All keys come from FragmentMoleculeNodeModel.
 */
public class FragmentMoleculeNodeDialog extends NodeDialogPane { // begin class
	
	private final static int HORIZ_SPACE = 10;
	private final static int PANEL_WIDTH = 500;
	private NodeDialogPane thisObj = this;
	// buttons
	public JButton m_resetButton = new JButton("Reset to defaults");
	// Column containing input:
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	//Maximum number of open bonds allowed in a fragment
	private JTextField m_maxNumOpenBonds;
	private JLabel maxNumOpenBonds_label;
	JPanel maxNumOpenBonds_panel;
	//Minimum number of non-hydrogen atoms
	private JTextField m_minOutSize;
	private JLabel minOutSize_label;
	JPanel minOutSize_panel;
	//Remove duplicate fragments
	private JCheckBox m_repair;
	private JLabel repair_label;
	JPanel repair_panel;
	//Cut bonds between ring-carbon and hetero atoms:
	private JCheckBox m_cutHetero;
	private JLabel cutHetero_label;
	JPanel cutHetero_panel;
	
	// *****************************************************************
	// Layout notes
	//    The outermost container is a JPanel with a border that is
	//       recomputed whenever the inner panel is resized.
	//    An inner panel goes inside it, to hold everything else.
	// *****************************************************************
	
	JPanel topPanel = null;
	JPanel panel = null;
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	
	String newline = System.getProperty("line.separator");
	
	protected FragmentMoleculeNodeDialog( String title )
	{
		topPanel = new JPanel();
		panel = new JPanel();
		
		// add component listener to panel:
		
		panel.addComponentListener( new ComponentAdapter()
		{
			@Override
            public void componentResized(final ComponentEvent e) 
			{
				Dimension ps  = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();

				// Spare space is the outer panel's current size minus what the inner panel wants.
				// Example: outer 600x400 and preferred 500x300 give xdiff 100 and ydiff 100.
				int xdiff = tps.width - ps.width;
				int ydiff = tps.height - ps.height;

				// Spare space is split by this divisor. Off Windows, the example above gives
				// insets of 50 on the top, left, right and bottom.
				int div = (MAEFileUtils.isWindows ? 4 : 2);
				int botBorder = 0;

				if (hasBorderOnBottom)
					botBorder = Math.max( ydiff, 0 ) / div;

				// When the inner panel does not fit, no spare space is left to hand out, so the
				// top inset becomes 0.
				if (hasNoTopBorder || ydiff < 0)
					ydiff = 0;

				if (xdiff < 0)
					xdiff = 0;

				if (hasNoXBorder)
					topPanel.setBorder( new EmptyBorder( ydiff / div, 0, botBorder, 0 ));
				else
					topPanel.setBorder( new EmptyBorder( ydiff / div, xdiff / div, botBorder, xdiff / div ));
			}
		});
		
		// Starts with no border; the resize listener replaces it once the inner panel has a size.
		topPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ));
		topPanel.setLayout( new BorderLayout() );
		
		// inside the composite panel, lay out the components from top to bottom:
		
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ));
		// Center, so the inner panel takes whatever the border leaves.
		topPanel.add( "Center", panel );
		
		// add the top panel as the main component of the tab:
		
		super.addTab( "FragmentMolecule", topPanel );

		// *********************************************************
		// Now lay out the individual parts.
		// The settings are displayed in the order in which they appear
		// in the dialog box.
		// *********************************************************

		// ********************************************
		//    Column containing input:
		// ********************************************
		m_columnName_panel = new JPanel( new FlowLayout( FlowLayout.LEADING ) );
	    m_columnName_label = new JLabel( "Column containing input :" );
	    m_columnName_ComboBox = new JComboBox();

		
		// The combo holds DataColumnSpec objects, not names. This renderer draws them, and
		// saveSettingsTo relies on that item type.
		m_columnName_ComboBox.setRenderer( new DataColumnSpecListCellRenderer() );
		m_columnName_ComboBox.setMinimumSize( new Dimension( 100, 25 ) );
		m_columnName_ComboBox.setMaximumSize( new Dimension( 200, 25 ) );
		m_columnName_panel.add( m_columnName_label );
		m_columnName_panel.add( m_columnName_ComboBox );
		panel.add( m_columnName_panel );

		// ************************************************************
		//MaxNumOpenBonds
		// ************************************************************
		maxNumOpenBonds_panel = new JPanel( new FlowLayout(FlowLayout.LEADING ));
		maxNumOpenBonds_label = new JLabel( "Maximum number of open bonds allowed in a fragment");
		maxNumOpenBonds_panel.add( maxNumOpenBonds_label );
		m_maxNumOpenBonds = new JTextField( 15 );
		maxNumOpenBonds_panel.add( m_maxNumOpenBonds );
		panel.add( maxNumOpenBonds_panel );
		// ************************************************************
		//minOutSize
		// ************************************************************
		minOutSize_panel = new JPanel( new FlowLayout(FlowLayout.LEADING ));
		minOutSize_label = new JLabel( "Minimum number of non-hydrogen atoms");
		minOutSize_panel.add( minOutSize_label );
		m_minOutSize = new JTextField( 15 );
		minOutSize_panel.add( m_minOutSize );
		panel.add( minOutSize_panel );
		//Remove duplicate fragments
		// ************************************************************
		repair_panel = new JPanel( new FlowLayout(FlowLayout.LEADING ));
		repair_label = new JLabel( "Remove duplicate fragments");
		repair_panel.add( repair_label );
		m_repair = new JCheckBox( );
		repair_panel.add( m_repair );
		panel.add( repair_panel );
		//Cut bonds between ring-carbon and hetero atoms:
		// ************************************************************
		cutHetero_panel = new JPanel( new FlowLayout(FlowLayout.LEADING ));
		cutHetero_label = new JLabel( "Cut bonds between ring-carbon and hetero atoms");
		cutHetero_panel.add( cutHetero_label );
		m_cutHetero = new JCheckBox( );
		cutHetero_panel.add( m_cutHetero );
		panel.add( cutHetero_panel );


		// Overrides the width of 15 given when the field was created.
		m_maxNumOpenBonds.setColumns(6);
		
		m_minOutSize.setColumns(6);
		
		// ***********************
		// reset button:
		// ***********************
		
		m_resetButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// Reset values: 100 open bonds, 2 heavy atoms, both boxes cleared. The column
				// choice is left as it is.
				m_maxNumOpenBonds.setText( "100" );
				m_minOutSize.setText( "2" );
				m_repair.setSelected( false );
				m_cutHetero.setSelected( false );
			}
		});
		
		JPanel resetButtonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		resetButtonPanel.add( m_resetButton );
		
		
	} // end constructor
	
	/**
	 * Kept so saveSettingsTo can pass on keys that this dialog does not edit.
	 */
	private NodeSettingsRO _settings = null;
    private DataTableSpec[] _specs = null;
    
	/**
	 * Fills the combo with MaestroValue-compatible columns of the first input table and selects
	 * the saved column. A missing column key is tolerated. If any of the other four keys is
	 * missing, the InvalidSettingsException becomes a NotConfigurableException, and the dialog
	 * cannot open.
	 */
	protected void loadSettingsFrom( final NodeSettingsRO settings,
									 final DataTableSpec[] specs 
                                   ) throws NotConfigurableException
	{
		_settings = settings;
        _specs = specs;
		
		int c;
		
		// Column containing input: (CFG_COLUMN_NAME)
		// (MaestroValue.class)
		String selColName_columnName = "** Unknown column **";
		
		try 
		{
			try
			{
				// On failure the placeholder name stays. No real column matches it, so the
				// fallback below picks a column.
				selColName_columnName = settings.getString( 
				        FragmentMoleculeNodeModel.CFG_COLUMN_NAME
                );
			}
			catch( Exception ee )
			{
				// bury it -- just don't do anything.
			}

			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null ;
			
			// An empty specs array leaves this null. The loop then does not run, and the combo
			// stays empty.
			DataTableSpec spec_columnName = (specs.length > 0) ? specs[ 0 ] : null ;			
			
			// Columns are offered only if they match one of these classes; currently that is only
			// MaestroValue.
			Class<? extends DataValue> [] m_filterClasses_columnName =
			    (Class<? extends DataValue> [])
                    new Class[] { MaestroValue.class }; 
			
			// this for loop is only checking for compatible columns
			for (c = 0; 
			     spec_columnName != null && 
                      c < spec_columnName.getNumColumns(); 
                 c++) 
			{
				DataColumnSpec current = 
                    spec_columnName.getColumnSpec(c);
				
				DataType type = current.getType();
                
                for( Class<? extends DataValue> cl : 
                        m_filterClasses_columnName )
                {
                    boolean isCompatibleCol = false;
                   
                    // StringValue only matches when it is the preferred
                    // value class of the column type.
                    if( cl.equals( StringValue.class ) )
                    {
                        if( type.getPreferredValueClass().equals( cl ) )
                            isCompatibleCol = true;
                    }
                        
                    else if( type.isCompatible( cl ) )
                    {
                        isCompatibleCol = true;
                    }
                        
                    if( isCompatibleCol )
                    {
                        m_columnName_ComboBox.addItem( current );
                
                        if( current.getName().equals( selColName_columnName ) )
                            selectMe_columnName = current ;
                            
                        // Stops after the first matching class, so a column is added once even if
                        // several filters accept it.
                        break; // from for loop
                    }                    
                 } // end for loop over filter classes                    
		         	
			} // end for loop over input columns
			
			if ( selectMe_columnName != null )
				m_columnName_ComboBox.setSelectedItem( selectMe_columnName ); 
			else
			{
				// With no saved match, the last compatible column is chosen. For example, with 3
				// compatible columns index 2 is selected.
				int size = m_columnName_ComboBox.getItemCount();

				if( size > 0 )
				{
					m_columnName_ComboBox.setSelectedIndex( size - 1 );
					selColName_columnName = ((DataColumnSpec)
					        m_columnName_ComboBox.getItemAt( size - 1 )).getName();
				}
			}
			//MaxNumOpenBonds (CFG_MAX_NUM_OPEN_BONDS)
			m_maxNumOpenBonds.setText(settings.getString(FragmentMoleculeNodeModel.CFG_MAX_NUM_OPEN_BONDS));
			//minOutSize (CFG_MIN_OUT_SIZE)
			m_minOutSize.setText(settings.getString(FragmentMoleculeNodeModel.CFG_MIN_OUT_SIZE));			
			//Remove duplicate fragments (CFG_REPAIR_REJECTED)
			m_repair.setSelected(settings.getBoolean(FragmentMoleculeNodeModel.CFG_REPAIR_REJECTED));
			//Cut bonds between ring-carbon and hetero atoms: (CFG_CARBON_HETERO)
			m_cutHetero.setSelected(settings.getBoolean(FragmentMoleculeNodeModel.CFG_CARBON_HETERO));

		}
		catch( InvalidSettingsException ex )
		{
			throw new NotConfigurableException( ex.getMessage() );
		}
		
		// *********************************************************
		// If no components at all are visible in a tab, remove that
		// tab. The tab is referenced by key in the constructor as
		// well, so these must be kept in sync.
		// *********************************************************

		Component[] comp_panel = this.panel.getComponents();
		// The tab is shown if any row panel is visible. Every row is visible when built, so
		// normally it stays.
		boolean shouldShowTab = false;
		
		for( int i = 0; i < comp_panel.length; i++ )
		{
			if( comp_panel[ i ].isVisible() )
			{
				shouldShowTab = true;
				break;
			}
		}
		
		if( shouldShowTab )
		{
		    // Re-added only when absent, so the tab is never added twice.
		    if( getTab( "FragmentMolecule" ) == null )
		        super.addTab( "FragmentMolecule", topPanel );
		}
		else
		{
            super.removeTab( "FragmentMolecule" );
		}
	}	//	end loadSettingsFrom()
	
	/**
	 * Copies the last loaded settings first, then writes the dialog's own keys after that copy.
	 * Text fields are stored as typed, with no parsing here.
	 */
	protected void saveSettingsTo( final NodeSettingsWO settings )
	throws InvalidSettingsException
	{
		// This copy takes care of settings
		// that are NOT the result of interacting
		// with the dialog.
		
		if( _settings != null )
			_settings.copyTo( settings );

		// Column containing input:
		
		try 
		{
			// If nothing is selected this stays null, and toString throws. The exception is
			// swallowed, so the column key keeps only the copied value, if any.
			Object columnName_setObject = null;
			
			// The combo is never made editable in this class, so the selected item is normally
			// used.
			if( m_columnName_ComboBox.isEditable() )
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			else
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			
			if( columnName_setObject instanceof DataColumnSpec )
				settings.addString(
                        FragmentMoleculeNodeModel.CFG_COLUMN_NAME,
				        ((DataColumnSpec)columnName_setObject).getName()
                );
			else
				settings.addString(
				        FragmentMoleculeNodeModel.CFG_COLUMN_NAME,
				        columnName_setObject.toString()
                );
		}
		catch( Exception e ) { /* do nothing */ }


		// Max Num Open Bonds:
		
		settings.addString(
		        FragmentMoleculeNodeModel.CFG_MAX_NUM_OPEN_BONDS,
				m_maxNumOpenBonds.getText()
		);
		
		// Min Out Size:
		
		settings.addString(
		        FragmentMoleculeNodeModel.CFG_MIN_OUT_SIZE,
				m_minOutSize.getText()
		);
		
		// Cb Repair:
		
		settings.addBoolean(
		        FragmentMoleculeNodeModel.CFG_REPAIR_REJECTED,
				m_repair.isSelected()
		);
		
		// Cb Cut Hetero:
		
		settings.addBoolean(
		        FragmentMoleculeNodeModel.CFG_CARBON_HETERO,
				m_cutHetero.isSelected()
		);
		
	} // end saveSettingsTo()
	
} // end class
