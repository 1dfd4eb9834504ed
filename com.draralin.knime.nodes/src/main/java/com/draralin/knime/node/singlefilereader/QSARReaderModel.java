/*
 * Reads one QSAR model file into a table with one row and one column. The base execute sets m_exec
 * and calls populateOutputTable. It cleans up temp files afterwards. This class only turns the
 * file URL into the single cell.
 */
package com.draralin.knime.node.singlefilereader;

import com.draralin.knime.type.qsarmodel.QSARModelCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeCreationContext;

public class QSARReaderModel extends SingleFileReaderModel {

    static final String NODE_NAME = "QSARModelReader";
    static final NodeUtils.TypeEnum TYPE_ENUM = NodeUtils.TypeEnum.QSARMODEL;
    static final DataType DATA_TYPE = QSARModelCell.TYPE;

    public QSARReaderModel() {
        super(NODE_NAME, TYPE_ENUM, DATA_TYPE);
    }

    public QSARReaderModel(NodeCreationContext context) {
        super(NODE_NAME, TYPE_ENUM, DATA_TYPE);
        m_fileName = context.getUrl();
    }

    @Override
    protected BufferedDataTable[] populateOutputTable() {
        // m_exec is set by the base execute before this runs. The spec is the one column built
        // from TYPE_ENUM and DATA_TYPE.
        BufferedDataContainer bdc = m_exec.createDataContainer(createDataTableSpec()[0]);
        DataCell[] cells = new DataCell[] {MAEFileUtils.createQSARModelInstance(m_fileName, true)};
        // A file always gives exactly one row, so a fixed row key is enough.
        DataRow row = new DefaultRow(new RowKey("Row0"), cells);
        bdc.addRowToTable(row);
        bdc.close();
        // NUM_OUTPORTS is 1, so this array holds only the one table.
        BufferedDataTable[] outputBT = new BufferedDataTable[NUM_OUTPORTS];
        outputBT[0] = bdc.getTable();
        return outputBT;
    }
}
