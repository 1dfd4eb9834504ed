package com.draralin.knime.util;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import org.knime.core.node.util.StringHistory;

/**
 * This class overrides JComboBox to allow selectively disabling some elements.
 */
public class SComboBox<E> extends JComboBox {
    /**
     * Keyed by each item's toString text, so items that print the same share one enabled flag.
     */
    public Map<String, Boolean> enabledItems; // Map to save status of each 'Option' is enabled as Boolean value
    public final int MAX_HISTORY_ENTRIES = 5;
    private StringHistory m_history;
    private int m_maxHistoryEntries = MAX_HISTORY_ENTRIES;
    
    public SComboBox() {
        super();
        initialize();
    }

    public SComboBox(String historyId) {
        super();
        initialize();
        setEditable(true);
        // Reuses the history stored under historyId, capped at m_maxHistoryEntries entries.
        m_history = StringHistory.getInstance(historyId, m_maxHistoryEntries);
        // History entries go through addItem, so every loaded entry starts enabled.
        loadFromHistory();
    }

    public SComboBox(ComboBoxModel model) {
        super(model);
        initialize();
    }

    public SComboBox(Object[] items) {
        super(items);
        initialize();
        for (int i=0; i<items.length; i++) {
            enabledItems.put(items[i].toString(), true);
        }
    }

    public SComboBox(Vector items) {
        super(items);
        initialize();
        for (int i=0; i<items.size(); i++) {
            enabledItems.put(items.get(i).toString(), true);
        }
    }

    public void initialize() {
        enabledItems = new HashMap<String, Boolean>();
        setRenderer(new ComboRenderer());
    }

    // Check whether the model holds the given item
    public boolean contains(Object item) {
        // Assumes the model is a DefaultComboBoxModel; with any other model type this cast throws
        // ClassCastException.
        if (((DefaultComboBoxModel) this.getModel()).getIndexOf(item) > -1)
            return true;
        return false;
    }

    @Override
    public void addItem(Object item) {
        super.addItem((E) item);
        enabledItems.put(item.toString(), true);
    }
    
    @Override
    public void insertItemAt(Object item, int index) {
        super.insertItemAt((E) item, index);
        enabledItems.put(item.toString(), true);
    }
    
    @Override
    public void setSelectedItem(Object item) { 
        // In editable mode, text that is not in the list is accepted as typed. A listed item is
        // selected only if enabled. The lookup uses the item's text as the key, matching how items
        // are stored.
        if ((isEditable() && !this.contains(item))  || isItemEnabled(item))
            super.setSelectedItem(item);
    }
    
    @Override
    public void setSelectedIndex(int index) {
        // isItemEnabled returns false for -1, so setSelectedIndex(-1) and disabled indexes leave
        // the selection unchanged.
        if (isItemEnabled(index))
            super.setSelectedIndex(index);
    }
    
    // Enable or disable an item in the ComboBox
    public void setItemEnable(int index, boolean enabled) {
        // Stored by text, so every item with the same text changes state together.
        enabledItems.put(super.getItemAt(index).toString(), enabled);
    }
    
    public void setItemEnable(String item, boolean enabled) {
        for (int n=0;n<this.getItemCount();n++) {
            // Only the first item with matching text is used; text matching no item changes
            // nothing.
            if (this.getItemAt(n).toString().equals(item)) {
                setItemEnable(n,enabled);
                break;
            }
        }
    }

    public boolean isItemEnabled(Object item) {
        return enabledItems.getOrDefault(item == null ? null : item.toString(),false).booleanValue();
    } 
    
    public boolean isItemEnabled(int index) {
        boolean is_enabled = false;
        if (index >= 0) {
            String item = super.getItemAt(index).toString();
            if (item != null)
                is_enabled = enabledItems.getOrDefault(item,false).booleanValue();
        }
        return is_enabled;
    }
    
    // Custom renderer
    // Renderer to display disable item 
    @SuppressWarnings("rawtypes")
	class ComboRenderer extends JLabel implements ListCellRenderer {

       public ComboRenderer() {
           setOpaque(true);
           setBorder(new EmptyBorder(1,1,1,1));
       }
       
       @Override 
       public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
           // A disabled row never gets selection colours, even when it is under the cursor.
           if (isSelected && isItemEnabled(index)) {
               setBackground(list.getSelectionBackground()); 
               setForeground(list.getSelectionForeground());
           }
           else {
               setBackground(list.getBackground());
               setForeground(list.getForeground());
           }
           if (index < 0) {
               // -1 is a special value that refers to the component rendering the 
               // actual selected item if the combo box's list is not visible.
               this.setEnabled(true);
               this.setFocusable(true);
           }
           else {
               if (isItemEnabled(index)) {
                   this.setEnabled(true);
                   this.setFocusable(true);
               }
               else {
                   this.setEnabled(false);
                   this.setFocusable(false);
               }
           }
           setFont(list.getFont());
           setText((value == null) ? "" : value.toString()); 
           return this;
       }
   }    

    // Method to add the current value in the editable text field to the history
    public void addToHistory() {
        // Needs the history-id constructor; the other constructors leave m_history null.
        m_history.add(this.getEditor().getItem().toString());            
    }

    public void loadFromHistory() {
        // Clearing first keeps repeated loads from duplicating entries.
        this.removeAllItems();
        for (String entry : m_history.getHistory()) {
            this.addItem(entry);
        }        
    }
}
