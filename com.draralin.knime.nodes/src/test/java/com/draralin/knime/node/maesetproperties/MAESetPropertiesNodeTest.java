/*
 * Checks that a column name containing a comma, "Ki, nM", survives a dialog save and reload
 * unchanged in property_list. It also checks that configure then lists the matching property in
 * the Structure column's ct_fields. The dialog is driven by selecting a table row and clicking a
 * button found by walking the component tree.
 */
package com.draralin.knime.node.maesetproperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.node.Node;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.runner.Host;

import com.draralin.knime.node.NodeTestSupport;
import com.draralin.knime.type.maestro.MaestroCell;

/**
 * The MAE set properties dialog and model on a property list whose names hold a comma.
 */
class MAESetPropertiesNodeTest {

    /**
     * Depth-first search for the first component of the given type. When text is not null, the
     * match is cast to AbstractButton to compare its text, so a text filter only works for button
     * types.
     */
    private static <T extends Component> T find(final Container c, final Class<T> type, final String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)
                && (text == null || text.equals(((AbstractButton)child).getText()))) {
                return type.cast(child);
            }
            T f = child instanceof Container ? find((Container)child, type, text) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** A column named "Ki, nM" keeps its property when the dialog is reopened, and configure declares it. */
    @Test
    void dialogReopenedKeepsThePropertyOfAColumnNameWithAComma() throws Exception {
        NodeTestSupport.start();
        DataTableSpec spec = new DataTableSpec(new String[]{"Structure", "Ki, nM"},
            new DataType[]{MaestroCell.TYPE, DoubleCell.TYPE});
        PortObjectSpec[] specs = {spec};
        Node n = Host.nodes().get("com.draralin.knime.node.maesetproperties.MAESetPropertiesNodeFactory")
            .createNode();
        NodeDialogPane pane = n.createDialog(n.getSettings(), specs, null);
        // Selects row 0 of the first JTable found before the button applies the column names to
        // the selected properties.
        find(pane.getPanel(), JTable.class, null).setRowSelectionInterval(0, 0);
        find(pane.getPanel(), AbstractButton.class, "Set selected properties to column names").doClick();
        NodeSettings saved = n.applyDialog(pane);

        // The saved settings are loaded back into the same pane and saved again. property_list
        // must come back identical, comma included.
        n.loadDialog(pane, saved, specs, null);
        assertEquals(saved.getString("property_list"), n.applyDialog(pane).getString("property_list"));

        // The assertion expects the space in "Ki, nM" to become an underscore with the comma kept,
        // under an r_user_ prefix: r_user_Ki,_nM.
        DataTableSpec out = (DataTableSpec)n.configure(specs)[0];
        String fields = out.getColumnSpec("Structure").getProperties().getProperty("ct_fields");
        assertTrue(fields.contains("r_user_Ki,_nM"), fields);
    }
}
