/*
 * Runs each energy converter node, once per CSV case, on a two-row table built through
 * NodeTestSupport. Each case checks the converted column's new name and Double type, the converted
 * value in row "a" within a small tolerance, that the title cell is untouched, and that row "b"'s
 * missing cell stays missing.
 */
package com.draralin.knime.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.Node;
import org.knime.core.node.port.PortObject;

/**
 * The kJ/kcal and Hartree/kcal converters on a numeric column: the column is replaced in place by a
 * Double column whose unit suffix names the target unit, missing values stay missing.
 */
class EnergyConverterNodesTest {

    /**
     * Factory class names are compile-time constants, which lets them be joined into the CsvSource
     * strings of the annotation.
     */
    private static final String KJ = "com.draralin.knime.node.kjkcalconverter.kJkcalConverterNodeFactory";

    private static final String HARTREE = "com.draralin.knime.node.hartreekcalconverter.HartreekcalConverterNodeFactory";

    @BeforeAll
    static void startHost() throws Exception {
        // The node host is started once, before all cases.
        NodeTestSupport.start();
    }

    @ParameterizedTest
    @CsvSource({
        // Fields: factory, conversion, input column, input value, expected output column, expected
        // value. The values fit 4.184 kJ per kcal (41.84 / 4.184 = 10.0) and 627.51 kcal/mol per
        // Hartree (2 × 627.51 = 1255.02). The unit suffix is replaced, or added when missing
        // ("Energy" becomes "Energy (kJ/mol)").
        KJ + ",kJ/mol -> kcal/mol,Energy (kJ/mol),41.84,Energy (kcal/mol),10.0",
        KJ + ",kcal/mol -> kJ/mol,Energy,10,Energy (kJ/mol),41.84",
        HARTREE + ",Hartree -> kcal/mol,E (hartree),2,E (kcal/mol),1255.02",
        HARTREE + ",kcal/mol -> Hartree,E (kcal/mol),627.51,E (Hartree),1.0"})
    void convertsTheColumnInPlace(final String factory, final String conversion, final String column,
        final double value, final String outColumn, final double expected) throws Exception {
        // whole numbers come in an Integer column, the others in a Double column
        boolean whole = value == Math.rint(value);
        // 10 and 2 are whole and go in as IntCell; 41.84 and 627.51 go in as DoubleCell, so both
        // numeric input types are converted.
        DataTableSpec spec = new DataTableSpec(new String[]{"Title", column},
            new DataType[]{StringCell.TYPE, whole ? IntCell.TYPE : DoubleCell.TYPE});
        BufferedDataTable in = NodeTestSupport.table(spec,
            new DataCell[]{new StringCell("a"), whole ? new IntCell((int)value) : new DoubleCell(value)},
            new DataCell[]{new StringCell("b"), DataType.getMissingCell()});
        Node n = NodeTestSupport.node(factory, s -> {
            s.addString("column_name", column);
            s.addString("conversion_type", conversion);
        });

        PortObject[] out = NodeTestSupport.run(n, in);

        DataTableSpec outSpec = ((BufferedDataTable)out[0]).getDataTableSpec();
        assertEquals(outColumn, outSpec.getColumnSpec(1).getName());
        // The output column must be Double even when the input was an Integer column.
        assertEquals(DoubleCell.TYPE, outSpec.getColumnSpec(1).getType());
        List<DataRow> rows = NodeTestSupport.rows(out[0]);
        assertEquals(expected, ((DoubleValue)rows.get(0).getCell(1)).getDoubleValue(), 1e-9);
        assertEquals("a", rows.get(0).getCell(0).toString());
        // Row "b" was built with a missing cell, which must come through without a converted
        // value.
        assertTrue(rows.get(1).getCell(1).isMissing());
    }
}
