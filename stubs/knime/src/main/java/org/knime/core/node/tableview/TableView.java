// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node.tableview;

import javax.swing.JScrollPane;

import org.knime.core.data.DataTable;

/** A scrollable {@link TableContentView}. */
public class TableView extends JScrollPane {

    private static final long serialVersionUID = 1L;

    private final TableContentView m_contentView;

    /** Shows the given table. */
    public TableView(final DataTable table) {
        this(new TableContentView());
        setDataTable(table);
    }

    /** Shows tables in the given content view. */
    public TableView(final TableContentView contentView) {
        super(contentView);
        m_contentView = contentView;
    }

    /** Shows the given table, or nothing for null. */
    public void setDataTable(final DataTable table) {
        m_contentView.setDataTable(table);
    }
}
