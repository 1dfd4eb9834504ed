/*
 * Builds a one-tab settings dialog with two choices: an input column, limited to columns whose
 * type is compatible with CanvasMatrixValue, and a linkage method picked from a fixed list.
 * loadSettingsFrom fills the column list from the first input spec, restores both selections and
 * keeps the incoming settings object. saveSettingsTo copies that kept object into the output and
 * then overwrites the column and linkage keys. A resize listener on the inner panel recomputes an
 * empty border on the outer panel so the form sits padded inside the tab. Keys other than these
 * two carry over only if loadSettingsFrom ran first.
 */
package com.draralin.knime.node.fullhierarchcluster;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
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
 * <code>NodeDialog</code> for the "FullHierarchicalClustering" Node.
 * 
 * This node calculates hierarchical clustering of a CM.
 *
 */
public class FullHierarchicalClusteringNodeDialog extends NodeDialogPane {
/////////////////////////////////////////////////////////
// private static fields.
/////////////////////////////////////////////////////////
    private static final int HORIZ_SPACE = 10;
    
    
    /**
     * Caps the width of the linkage combo box. Its height is capped separately in the constructor.
     */
    private static final int PANEL_WIDTH = 500;
    private NodeDialogPane thisObj  = this;
    
    // reset button.
    public JButton m_resetButton = new JButton("Reset to defaults");
    
    private JPanel  m_columnName_panel;
    private JLabel m_columnName_label;
    private JComboBox m_columnName_ComboBox;
    private JComboBox m_linkageType_ComboBox;
    private JLabel m_linkageType_lab;

    /**
     * New dialog pane for configuring the node. The dialog created here
     * will show up when double clicking on a node in KNIME Workbench.
     */
    
    JPanel topPanel = null;
    JPanel panel = null;
    
    /**
     * When true, the resize listener gives the outer panel bottom padding equal to the height
     * difference divided by the platform divisor.
     */
    boolean hasBorderOnBottom = true;
    
    // Window options
    boolean hasNoXBorder = false;
    /**
     * hasNoTopBorder forces the top padding to zero. hasNoXBorder drops the left and right
     * padding.
     */
    boolean hasNoTopBorder = false;
    
    String newline = System.getProperty("line.separator");
    
	/**
	 * Puts a vertical BoxLayout panel in the centre of a BorderLayout panel and registers the
	 * outer one as the single tab. It then stacks the column row and the linkage row in that
	 * order.
	 */
	protected FullHierarchicalClusteringNodeDialog(String title) {
		super();
	               
	        
		topPanel = new JPanel();
		panel    = new JPanel();
	
		// Pads the outer panel by a share of the free space. Example: outer size 600x400 and inner
		// preferred size 400x200, off Windows: div=2, so the top, left, right and bottom padding
		// are each 100. On Windows div=4 gives 50.
		panel.addComponentListener(new ComponentAdapter() {
	    	public void componentResized(ComponentEvent e) {
	    		Dimension ps   = panel.getPreferredSize();
	    		Dimension tps  = topPanel.getSize();
	    			    		
	    		int xdiff = tps.width - ps.width;
	    		int ydiff = tps.height - ps.height;
	    		
	    		int div = (MAEFileUtils.isWindows) ? 4 : 2;
	    		int botBorder = 0;
	    		
	    		if (hasBorderOnBottom) {
	    			// Taken from ydiff before the clamp below, so hasNoTopBorder does not change
	    			// the bottom padding.
	    			botBorder = ydiff / div;
	    		}
	    		
	    		// A negative difference means the form is larger than the tab, so the top padding
	    		// drops to zero instead of going negative.
	    		if (hasNoTopBorder || (ydiff < 0)) { ydiff = 0; }
	    		
	    		// Same clamp for the sides, which keeps the left and right padding non-negative.
	    		if (xdiff < 0) { xdiff = 0; }
	    		
	    		if (hasNoXBorder) {
	    			topPanel.setBorder(new EmptyBorder((ydiff/div),0,botBorder,0));
	    		} else {
	    			topPanel.setBorder(new EmptyBorder((ydiff/div),(xdiff/div),botBorder,(xdiff/div)));
	    		}
	    	}
	    });
		
		// Starts with no padding until the first resize event sets it.
		topPanel.setBorder(new EmptyBorder(0,0,0,0));
		topPanel.setLayout(new BorderLayout());
		panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
		// "Center" matches BorderLayout.CENTER, so the inner panel takes all the space left inside
		// the padding.
		topPanel.add("Center",panel);

		// Make this a tab
		super.addTab("FullHierarchicalClustering", topPanel);
		
        m_columnName_panel  = new JPanel(new FlowLayout(FlowLayout.LEADING));

        m_columnName_label  = new JLabel("Column containing input :");
        m_columnName_ComboBox = new JComboBox();

        // The items added later are DataColumnSpec objects, and this renderer draws them as
        // columns rather than with their toString.
        m_columnName_ComboBox.setRenderer(new DataColumnSpecListCellRenderer());
        m_columnName_ComboBox.setMinimumSize(new Dimension(100,25));
        m_columnName_ComboBox.setMaximumSize(new Dimension(200,25));
        m_columnName_panel.add(m_columnName_label);
        m_columnName_panel.add(m_columnName_ComboBox);
        panel.add(m_columnName_panel);
        
        //
        // linkage type
        //
        JPanel m_linkageType_panel  = new JPanel(new FlowLayout(FlowLayout.LEADING));
        
        m_linkageType_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),""));
        
        Box linkageType_fileBox  = Box.createHorizontalBox();
        
        m_linkageType_ComboBox = new JComboBox();
        m_linkageType_ComboBox.setEditable(true);
        m_linkageType_ComboBox.setToolTipText("Enter a string or select from one");
        JPanel linkageType_stringChooserLabelBox = new JPanel();   // label panel
        linkageType_stringChooserLabelBox.setLayout(new FlowLayout());
        JPanel linkageType_fillP = new JPanel();                                   // Filler panel to move label to top
        linkageType_stringChooserLabelBox.add(linkageType_fillP);
        m_linkageType_lab = new JLabel("Linkage Type:");
        // The label height plus 6 px becomes the combo box's maximum height, so BoxLayout cannot
        // stretch it vertically.
        int cbHeight_linkageType = m_linkageType_lab.getPreferredSize().height + 6;    /// sort of a hack to force label to be not too tall.
        m_linkageType_ComboBox.setMaximumSize(new Dimension(PANEL_WIDTH, cbHeight_linkageType));
        
        linkageType_stringChooserLabelBox.add(m_linkageType_lab);               // add label to label panel
        JPanel linkageType_flowBox = new JPanel(new FlowLayout());               // set to flow panel so that label is same as text field
        linkageType_flowBox.add(linkageType_stringChooserLabelBox);
        linkageType_flowBox.add(m_linkageType_ComboBox);
        linkageType_fileBox.add(linkageType_flowBox);
        m_linkageType_panel.add(linkageType_fileBox);

        m_linkageType_ComboBox.addFocusListener (new FocusAdapter () {
            @Override
            public void focusLost (FocusEvent e) {
            }
        }
        );
        // add document listener, detecting any change to the select string
        Component editor_linkageType = m_linkageType_ComboBox.getEditor().getEditorComponent();
        if (editor_linkageType instanceof JTextComponent) {
            Document d = ((JTextComponent) editor_linkageType).getDocument();
            d.addDocumentListener(new DocumentListener() {

                @Override
                public void removeUpdate(DocumentEvent e)  {}

                @Override
                public void insertUpdate(DocumentEvent e)  {}

                @Override
                public void changedUpdate(DocumentEvent e) {}
            });
        }
        panel.add(m_linkageType_panel);

        // Editing is switched off after the editor listener is attached. saveSettingsTo therefore
        // reads getSelectedItem, not the editor text.
        m_linkageType_ComboBox.setEditable(false);
        // These strings are stored verbatim under CFG_LINKAGE_TYPE when the dialog saves.
        m_linkageType_ComboBox.addItem  ("single");
        m_linkageType_ComboBox.addItem  ("complete");
        m_linkageType_ComboBox.addItem  ("average");
        m_linkageType_ComboBox.addItem  ("centroid");
        m_linkageType_ComboBox.addItem  ("mcquitty");
        m_linkageType_ComboBox.addItem  ("ward");
        m_linkageType_ComboBox.addItem  ("weightedcentroid");
        m_linkageType_ComboBox.addItem  ("flexiblebeta");
        m_linkageType_ComboBox.addItem  ("draralin");

        // Resets only the linkage choice, to "average". The column choice is left as it is.
        m_resetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                m_linkageType_ComboBox.setSelectedItem("average");
            }
        }
        );
        JPanel resetButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        resetButtonPanel.add(m_resetButton);
    }
    
    private NodeSettingsRO _settings     = null;
    private DataTableSpec[] _specs = null;
    
   /**
    * {@inheritDoc}
    */
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {
    	
        // remember settings
        _settings = settings;
        // Kept so that saveSettingsTo can copy every loaded key into the output, not just the two
        // this dialog edits.
        _specs    = specs;

        // Placeholder name used when no column_name key exists. No real column should match it, so
        // the fallback further down picks the last compatible column.
        String selColName_columnName = "** Unknown column **";

        try {
            try {
            	// A missing or unreadable column_name key is ignored, and the placeholder stays in
            	// place.
            	selColName_columnName = settings.getString("column_name");
            } catch (Exception e) { }
            m_columnName_ComboBox.removeAllItems();
            DataColumnSpec selectMe_columnName = null;
            // Only the first input port is read. With no specs, or a null first spec, the loop
            // never runs and the list stays empty.
            DataTableSpec spec_columnName = (specs.length > 0) ? specs[0] : null;
            
            // Add the compatible column names to the drop down list.
            for (int c = 0; spec_columnName != null && c < spec_columnName.getNumColumns(); c++) {
            	
            	DataColumnSpec current = spec_columnName.getColumnSpec(c);
            	DataType type = current.getType();
                Class[] m_filterClasses_columnName = { CanvasMatrixValue.class };
                
				// StringValue filters require an exact preferred value class, and all other
				// filters use isCompatible. The only filter here is CanvasMatrixValue, so the
				// isCompatible test decides. The break adds each column at most once.
				for (Class<? extends DataValue> cl : m_filterClasses_columnName) {
					boolean isCompatibleCol = false;
					if (cl.equals(StringValue.class)) {
						if (type.getPreferredValueClass().equals(cl)) {
							isCompatibleCol = true;
						}
					} else if (type.isCompatible(cl)) {
						isCompatibleCol = true;
					}

					if (isCompatibleCol) {
						m_columnName_ComboBox.addItem(current);
						if (current.getName().equals(selColName_columnName)) {
							selectMe_columnName = current;
						}
						break;
					}
				}                	
            }
            // If the saved name is not in the list, the last compatible column is chosen. Example:
            // matrix columns A and C, string column B, saved name "X": the list is A, C and C gets
            // selected.
            if (selectMe_columnName != null) {
            	m_columnName_ComboBox.setSelectedItem(selectMe_columnName);
          } else {
            	int size = m_columnName_ComboBox.getItemCount();
                if (size > 0) {
                	m_columnName_ComboBox.setSelectedIndex(size - 1);
                	selColName_columnName = ((DataColumnSpec) m_columnName_ComboBox.getItemAt(size -1)).getName();
                }
          }
            // getString without a default throws InvalidSettingsException when the key is absent.
            // That becomes NotConfigurableException, which stops the dialog from opening.
            m_linkageType_ComboBox.setSelectedItem(settings.getString(FullHierarchicalClusteringNodeModel.CFG_LINKAGE_TYPE));
            if (m_linkageType_ComboBox.getEditor() != null) {
            	// The editor item is also set to the stored string, so the editor shows the saved
            	// value even when it is not one of the listed items.
            	m_linkageType_ComboBox.getEditor().setItem(settings.getString(FullHierarchicalClusteringNodeModel.CFG_LINKAGE_TYPE));
            }

        } catch (InvalidSettingsException ex) {
            // Only the message of the settings error is passed on.
            throw new NotConfigurableException(ex.getMessage());
        }
        
        Component[] comp_panel = panel.getComponents();
    	
        boolean shouldShowTab = false;
        // The tab is kept only if at least one row in the inner panel is visible. Both rows are
        // visible as built, so the tab stays.
        for (int i=0;i <  comp_panel.length; i++) {
        	if (comp_panel[i].isVisible()) {
        		shouldShowTab = true;
        		break;
        	}
        }
        if (shouldShowTab) {
        	// If the tab is not yet shown, set it.
        	if (getTab("FullHierarchicalClustering") == null) {
        		// Re-adds the tab in case an earlier load had removed it.
        		super.addTab("FullHierarchicalClustering", topPanel);
        	}
        } else {
        	// Otherwise, if the tab is shown, remove it.
        	super.removeTab("FullHierarchicalClustering");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {
	        // Carry over the previously loaded settings.
    	if (_settings != null) {
    		// Copying first lets keys that this dialog does not edit survive. The addString calls
    		// below then replace column_name and the linkage key.
    		_settings.copyTo(settings);
    	}
		try {
			// beware of possible null pointer exception
            Object columnName_setObject = null;
            
			// The column combo is never made editable here, so the selected item is read.
			if (m_columnName_ComboBox.isEditable()) {
				columnName_setObject = m_columnName_ComboBox.getEditor().getItem();
			} else {
                columnName_setObject = m_columnName_ComboBox.getSelectedItem();
            }
			
			// Stores the column name, not the spec. With nothing selected the item is null,
			// toString throws, the empty catch swallows it, and column_name keeps whatever was
			// copied from the loaded settings.
			if (columnName_setObject instanceof DataColumnSpec) {
				settings.addString("column_name",((DataColumnSpec)columnName_setObject).getName());
			} else {
			    settings.addString("column_name",columnName_setObject.toString());
			}
            
                   } catch (Exception ex) { }
           
            try {
				if (m_linkageType_ComboBox.isEditable()) {
					// If reading the choice fails, for example with no selection, the catch below
					// stores an empty string for the linkage key.
					settings.addString(FullHierarchicalClusteringNodeModel.CFG_LINKAGE_TYPE,m_linkageType_ComboBox.getEditor().getItem().toString());
				} else {
					settings.addString(FullHierarchicalClusteringNodeModel.CFG_LINKAGE_TYPE,m_linkageType_ComboBox.getSelectedItem().toString());
				}
            } catch (Exception ex) {
                settings.addString(FullHierarchicalClusteringNodeModel.CFG_LINKAGE_TYPE,"");
            }

    }
}
