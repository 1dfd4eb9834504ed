/*
 * Renders a pose filter criterion type cell as a combo box holding the same criterion types as its
 * editor, with the cell's value selected.
 */
package com.draralin.knime.util;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a pose filter criterion type as the combo box its editor offers.
 */
public class PoseCriteriaTypeCellRenderer extends JComboBox<String> implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    public PoseCriteriaTypeCellRenderer() {
        // The editor's array is shared, so the rendered choices always match the choices offered
        // when editing.
        super(PoseCriteriaTypeCellEditor.CRITERIA_TYPES);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {
        setSelectedItem(value);
        // One combo box serves every cell and only shows the value set by the latest call;
        // selection and focus are not shown.
        return this;
    }
}
