/*
 * Builds one dialog tab with a column chooser limited to columns compatible with MaestroValue,
 * text fields for the maximum atoms and maximum tautomers, and a retain checkbox. loadSettingsFrom
 * caches the incoming settings and specs, fills the chooser from the first input spec and reads
 * the stored values. saveSettingsTo copies the cached settings and then overwrites the four keys
 * with the dialog's values, so keys this dialog does not edit survive only after a load. A resize
 * listener pads the tab so that the form stays centred. Both numbers are saved as the text typed
 * and are not parsed here.
 */
package com.draralin.knime.node.tautomerizer;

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
 * <code>NodeDialog</code> for the "Tautomerizer" Node.
 */
public class TautomerizerNodeDialog extends NodeDialogPane {
	private static final int HORIZ_SPACE = 10;
	private static final int PANEL_WIDTH = 500;
	private NodeDialogPane thisObj = this;
	/**
	 * Restores the defaults: 150 atoms, 8 tautomers and retain unchecked.
	 */
	public JButton m_resetButton = new JButton("Reset to defaults");

	
	/** m_columnName : Column containing input */
	private JPanel m_columnName_panel;
	private JLabel m_columnName_label;
	private JComboBox m_columnName_ComboBox;
	/** m_maxNumAtoms : Maximum number of atoms */
	private JTextField m_maxNumAtoms;
	private JLabel maxNumAtoms_label;
	JPanel maxNumAtoms_panel;
	/** m_maxNumTautomers : Maximum number of tautomers produced */
	private JTextField m_maxNumTautomers;
	private JLabel maxNumTautomers_label;
	JPanel maxNumTautomers_panel;
	/** m_retain : Ensure that the input structure is retained in the output */
	private JCheckBox m_retain;
	private JLabel retain_label;
	JPanel retain_panel;
	/**
	 * topPanel holds panel in its centre, and centring works by changing topPanel's empty border.
	 */
	JPanel topPanel = null;
	JPanel panel = null;
	/**
	 * These flags tune the resize padding: keep a bottom border, drop the left and right borders,
	 * drop the top border.
	 */
	boolean hasBorderOnBottom = true;
	boolean hasNoXBorder = false;
	boolean hasNoTopBorder = false;
	String newline = System.getProperty("line.separator");
	/**
	 * Constructor for a new node dialog
	 */
	protected TautomerizerNodeDialog(String title) {
		topPanel = new JPanel();
        panel = new JPanel();
		// keep the content centred by padding the top panel when it is resized
		panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
					// For example, with topPanel at 600x400 and panel preferring 500x300, xdiff
					// and ydiff are both 100. Off Windows, div is 2, giving 50 pixels on every
					// side; on Windows, div is 4, giving 25. A negative difference is floored to 0
					// padding.
					Dimension ps = panel.getPreferredSize();
					Dimension tps = topPanel.getSize();
					int xdiff = tps.width - ps.width;
					int ydiff = tps.height - ps.height;
					int div = MAEFileUtils.isWindows ? 4 : 2;
					int botBorder = 0;
					if(hasBorderOnBottom) {
						botBorder = Math.max(ydiff, 0) / div;

					}
					// The bottom border was taken from ydiff, floored at zero, so hasNoTopBorder
					// zeroes only the top border.
					if(hasNoTopBorder || ydiff < 0) {
						ydiff = 0;
					}
					if(xdiff < 0) {
						xdiff = 0;
					}
					if(hasNoXBorder) {
						topPanel.setBorder(new EmptyBorder(ydiff / div, 0, botBorder, 0));
					} else {
						topPanel.setBorder(new EmptyBorder(ydiff / div, xdiff / div, botBorder, xdiff / div));
					}
				
				}
			} );
        topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		topPanel.add("Center", panel);
		// The tab is added here, and loadSettingsFrom may later remove it or add it again.
		super.addTab("Tautomerizer", topPanel);
		
		m_columnName_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_columnName_label = new JLabel("Column containing input :");
		m_columnName_ComboBox = new JComboBox();
		// The items are DataColumnSpec objects drawn by the KNIME renderer, so saving must read
		// the name back from the spec.
		m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
		m_columnName_ComboBox.setMinimumSize(new Dimension(100, 25));
		m_columnName_ComboBox.setMaximumSize(new Dimension(200, 25));
		m_columnName_panel.add(m_columnName_label);
		m_columnName_panel.add(m_columnName_ComboBox);
		panel.add(m_columnName_panel);
		
		maxNumAtoms_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    	maxNumAtoms_label = new JLabel("Maximum number of atoms");
    	maxNumAtoms_panel.add(maxNumAtoms_label);
		m_maxNumAtoms = new JTextField(15);
		maxNumAtoms_panel.add(m_maxNumAtoms);
		panel.add(maxNumAtoms_panel);
		
		maxNumTautomers_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    	maxNumTautomers_label = new JLabel("Maximum number of tautomers produced");
    	maxNumTautomers_panel.add(maxNumTautomers_label);
		m_maxNumTautomers = new JTextField(15);
		maxNumTautomers_panel.add(m_maxNumTautomers);
		panel.add(maxNumTautomers_panel);
		
		retain_panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    	retain_label = new JLabel("Ensure that the input structure is retained in the output");
    	retain_panel.add(retain_label);
		m_retain = new JCheckBox();
		retain_panel.add(m_retain);
		panel.add(retain_panel);
        
        // Overrides the 15 columns given at construction, so both fields are four characters wide.
        m_maxNumAtoms.setColumns(4);
        m_maxNumTautomers.setColumns(4);
        
		m_resetButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				m_maxNumAtoms.setText("150");
				m_maxNumTautomers.setText("8");
				m_retain.setSelected(false);
			}
		});
		
		JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		resetButtonPanel.add(m_resetButton);
	}

	private NodeSettingsRO _settings = null;
	private DataTableSpec[] _specs = null;
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
		// Keep the incoming settings so that those not handled here are passed on when saving.
		_settings = settings;
		_specs = specs;

		// If the key is missing or unreadable, the inner catch keeps this placeholder. It matches
		// no column unless one has that name, so the fallback below picks the selection.
		String selColName_columnName = "** Unknown column **";
        
		try {
			try {
				selColName_columnName = settings.getString(TautomerizerNodeModel.CFG_COLUMN_NAME);
			} catch(Exception e) {
			}

			m_columnName_ComboBox.removeAllItems();
			DataColumnSpec selectMe_columnName = null;
			// With no input spec the loop does not run, and the chooser stays empty.
			DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;

			@SuppressWarnings("unchecked")
			Class<? extends DataValue>[] m_filterClasses_columnName = (Class<? extends DataValue>[])new Class[]{MaestroValue.class};
			for(int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
				DataColumnSpec current = spec_columnName.getColumnSpec(c);
				DataType type = current.getType();
				
				for(@SuppressWarnings("unchecked") Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
					// A StringValue filter needs that exact preferred value class, while other
					// filter classes accept any compatible type.
					if(cl.equals(StringValue.class)) {
						if(type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						}
					} else {
						if(type.isCompatible(cl)) {
							isCompatibleCol = true;
						}
					}
					if(isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if(current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						// Stops after the first matching filter class, so each column is added at
						// most once.
						break;
					}
				}
			}

			if(selectMe_columnName != null) {
				m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
			} else {
				int size = m_columnName_ComboBox.getItemCount();
				if(size > 0) {
					// The fallback selects the last compatible column. For example, with
					// compatible columns A, B and C and no saved match, C is chosen.
					m_columnName_ComboBox.setSelectedIndex(size-1);
					selColName_columnName = ((DataColumnSpec)m_columnName_ComboBox.getItemAt(size-1)).getName();
				}
			}

			// A missing key makes getString throw, which becomes a NotConfigurableException, so
			// the dialog cannot open.
			m_maxNumAtoms.setText(settings.getString(TautomerizerNodeModel.CFG_MAX_NUM_ATOMS));
			m_maxNumTautomers.setText(settings.getString(TautomerizerNodeModel.CFG_MAX_NUM_TAUTOMERS));
			m_retain.setSelected(settings.getBoolean(TautomerizerNodeModel.CFG_RETAIN));
		} catch (InvalidSettingsException ex) {
			throw new NotConfigurableException(ex.getMessage());
		}

		// The tab is kept only while at least one row panel is visible. It is re-added only if
		// absent, so it never appears twice.
		Component[] comp_panel = panel.getComponents();
		boolean shouldShowTab = false;
		for(int i=0;i<comp_panel.length;i++) {
			if(comp_panel[i].isVisible()) {
				shouldShowTab = true;
				break;
			}
		}
		if(shouldShowTab) {
			if(getTab("Tautomerizer") == null) {
				super.addTab("Tautomerizer", topPanel);
			}
		} else {
			super.removeTab("Tautomerizer");
		}
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Start from the cached settings, then write the values edited here.
		if(_settings != null)
			_settings.copyTo(settings);

		// Any exception is swallowed. For example, with no selection, toString on null throws, the
		// column key is not written here, and the cached value copied above remains.
		try {
			Object columnName_setObject = null;
			if(m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
				columnName_setObject = m_columnName_ComboBox.getSelectedItem();
			}
			// An editable combo box may hand back a plain String, which is stored through
			// toString.
			if(columnName_setObject instanceof DataColumnSpec) {
				settings.addString(TautomerizerNodeModel.CFG_COLUMN_NAME, ((DataColumnSpec)columnName_setObject).getName());
			} else {
				settings.addString(TautomerizerNodeModel.CFG_COLUMN_NAME, columnName_setObject.toString());
			}
		} catch(Exception e) {
		}


		// The text is stored as typed, even when empty or not a number.
		settings.addString(TautomerizerNodeModel.CFG_MAX_NUM_ATOMS, m_maxNumAtoms.getText());
		settings.addString(TautomerizerNodeModel.CFG_MAX_NUM_TAUTOMERS, m_maxNumTautomers.getText());
		settings.addBoolean(TautomerizerNodeModel.CFG_RETAIN, m_retain.isSelected());
	}



}
