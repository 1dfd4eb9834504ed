/*
 * Builds the configuration dialog for the SDValidator node: a single tab holding a combo box of
 * input columns compatible with SdfValue. loadSettingsFrom keeps the incoming settings and table
 * specs, refills the combo and preselects the stored column. saveSettingsTo later writes those
 * kept settings back, with the chosen column name under SDValidatorNodeModel.CFG_COLUMN_NAME. A
 * resize listener on the inner panel pads the outer panel with empty borders to keep the content
 * centered.
 */
package com.draralin.knime.node.sdvalidator;

import com.draralin.knime.util.MAEFileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.knime.chem.types.SdfValue;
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

/** Node dialog */
public class SDValidatorNodeDialog extends NodeDialogPane {

	/** Horizontal space used in dialog */
	private static final int HORIZ_SPACE = 10;

	/** Panel width used for layout */
	@SuppressWarnings("unused")
	private static final int PANEL_WIDTH = 500;

	private NodeDialogPane thisObj = this;

	public JButton		m_resetButton	= new JButton( "Reset to defaults" );

	
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;

	private JComboBox m_columnName_ComboBox;

	// border/layout code
	JPanel topPanel = null;
	JPanel panel = null;

	/**
	 * Flags read by the resize listener: bottom padding is added only while hasBorderOnBottom
	 * holds, hasNoXBorder drops left and right padding, and hasNoTopBorder drops top padding.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;

	String newline = System.getProperty( "line.separator" );

	/**
	 * New dialog pane for configuring the node. The dialog created here will
	 * show up when double clicking on a node in KNIME Analytics Platform.
	 */
	protected SDValidatorNodeDialog(String title) {

		// border/layout code
		topPanel = new JPanel();
		panel = new JPanel();

		panel.addComponentListener( new ComponentAdapter() {
			public void componentResized( ComponentEvent e ) {
				Dimension ps  = panel.getPreferredSize();
				Dimension tps = topPanel.getSize();
				// Padding is the space left around panel's preferred size. For example, with div
				// 2, a 600x400 topPanel and a 500x300 preferred size give xdiff and ydiff of 100,
				// so every side gets 50; on Windows div is 4 and each side gets 25.
				int xdiff = tps.width  - ps.width;
				int ydiff = tps.height - ps.height;
				int div = (MAEFileUtils.isWindows ?  4 : 2);

				int botBorder = 0;

				if( hasBorderOnBottom ) {
					// Clamped before dividing, so a panel taller than topPanel gets no bottom
					// padding rather than a negative inset.
					botBorder = Math.max(ydiff, 0) / div;
				}

				// Check for negative diffs

				if(  hasNoTopBorder || ydiff < 0 ) {
					ydiff = 0;
				}

				if( xdiff < 0 ) {
					xdiff = 0;
				}					

				if( hasNoXBorder ) {
					topPanel.setBorder( new EmptyBorder( ydiff / div, 0, botBorder, 0 ));

				} else {
					topPanel.setBorder( new EmptyBorder( ydiff / div, xdiff / div, botBorder, xdiff / div ));
				}

			}
		});

		topPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ));
		topPanel.setLayout( new BorderLayout());

		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ));

		// panel sits in BorderLayout's center, so the borders set by the listener are what
		// position it.
		topPanel.add( "Center", panel );

		super.addTab( "SDValidator", topPanel );

		// end border/layout code	

		// column name panel

		m_columnName_panel = new JPanel( new FlowLayout( FlowLayout.LEADING  ));
		m_columnName_label = new JLabel( "Column containing input SD molecules :" );

		m_columnName_ComboBox = new JComboBox();
		// Items are DataColumnSpec objects, and this renderer shows them as columns instead of
		// their toString text.
		m_columnName_ComboBox.setRenderer( new DataColumnSpecListCellRenderer() );
		m_columnName_ComboBox.setMinimumSize( new Dimension( 100, 25 ));
		m_columnName_ComboBox.setMaximumSize( new Dimension( 200, 25 ));

		m_columnName_panel.add( m_columnName_label );
		m_columnName_panel.add( m_columnName_ComboBox );

		panel.add( m_columnName_panel );

		JPanel resetButtonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ));
		resetButtonPanel.add( m_resetButton );
	}

	/**
	 * Settings and specs from the last load; saveSettingsTo copies _settings forward so keys this
	 * dialog does not edit survive.
	 */
	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;

	/** {@inheritDoc} */
	@Override
	protected void loadSettingsFrom( final NodeSettingsRO settings, final DataTableSpec[] specs ) throws NotConfigurableException {
		_settings = settings;
		_specs = specs;

		String selectedColumnName = "** Unknown column **";


			// A missing or unreadable key is ignored and leaves the placeholder name, which
			// matches no column and so leads to the fallback below.
			try {
				selectedColumnName = settings.getString( SDValidatorNodeModel.CFG_COLUMN_NAME );

			} catch( Exception e ) { }

			m_columnName_ComboBox.removeAllItems();

			DataColumnSpec selectMe = null;

			// With no input specs the loop below does not run and the combo stays empty.
			DataTableSpec spec = (specs.length > 0 ? specs[ 0 ] : null );

			@SuppressWarnings("unchecked")
			Class<? extends DataValue>[] filterClasses = new Class[] { SdfValue.class };

			for( int c=0; spec != null && c<spec.getNumColumns(); c++ ) {

				DataColumnSpec current = spec.getColumnSpec(c);

				DataType type = current.getType();

				// A StringValue filter matches only an exact preferred value class, while other
				// filters accept any compatible type. The break adds each column at most once.
				for( Class<? extends DataValue> cl : filterClasses ) {
					boolean isCompatibleCol = false;

					if( cl.equals( StringValue.class)) {

						if( type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;								
						}

					} else {

						if( type.isCompatible( cl )) {
							isCompatibleCol = true;								
						}
					}

					if( isCompatibleCol ) {

						m_columnName_ComboBox.addItem( current );

						if( current.getName().equals( selectedColumnName )) {
							selectMe = current;
						}
						break;
					}
				}
			}

			if( selectMe != null ) {
				m_columnName_ComboBox.setSelectedItem( selectMe );
			} else {
				// fall back to the last compatible column
				int size = m_columnName_ComboBox.getItemCount();

				if( size > 0 ) {
					// For example, with three compatible columns and no stored match, index 2 is
					// selected.
					m_columnName_ComboBox.setSelectedIndex( size - 1 );
					selectedColumnName = (( DataColumnSpec) m_columnName_ComboBox.getItemAt( size - 1 )).getName() ;
				}
			}


		// The tab is kept only if some child of panel is visible, and it is re-added if an earlier
		// load removed it.
		Component[] panelComponents = panel.getComponents();

		boolean shouldShowTab = false;

		for(int i = 0; i < panelComponents.length; i++) {
			if(panelComponents[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}

		if(shouldShowTab) {
			if(getTab("SDValidator") == null) {
				super.addTab("SDValidator", topPanel);
			}
		} else {
			super.removeTab("SDValidator");
		}

	}

	/** {@inheritDoc} */
	@Override
	protected void saveSettingsTo( final NodeSettingsWO settings ) throws InvalidSettingsException {

		if( _settings != null ) {
			_settings.copyTo( settings );
		}

		try {

			Object columnNameValue = null;
			// An editable combo reports typed text through its editor, which may be a plain string
			// instead of a DataColumnSpec.
			if( m_columnName_ComboBox.isEditable() ) {
				columnNameValue = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnNameValue = m_columnName_ComboBox.getSelectedItem();
			}
			if( columnNameValue instanceof DataColumnSpec ) {
				settings.addString( SDValidatorNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnNameValue).getName() );
			} else {
				// With no selection columnNameValue is null and toString throws; the catch
				// swallows this, so the column name copied from _settings stays as it was.
				settings.addString( SDValidatorNodeModel.CFG_COLUMN_NAME, columnNameValue.toString() );
			}


		} catch( Exception e ) { }

	}
}
