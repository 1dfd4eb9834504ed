/*
 * Runs nodes that change molecule columns on in-memory tables built with NodeTestSupport.
 * String-to-type and Set molecule title are run end to end, as is Canvas SD to Smiles with an SD
 * field that holds a comma. The Maestro connector and Unique Smiles nodes are only configured, to
 * check their output specs and stored settings. The two.mae and methane.sdf resources are read
 * once as UTF-8 text and shared by all tests.
 */
package com.draralin.knime.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.chem.types.SdfCell;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.port.PortObject;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.MAEFileUtils;

/** String-to-type and Set molecule title, the nodes that change molecule columns in place. */
class MoleculeColumnNodesTest {

    private static final String P = "com.draralin.knime.node.";

    /**
     * Filled in startHost and only read after that.
     */
    private static String s_mae;

    private static String s_sdf;

    @BeforeAll
    static void startHost() throws Exception {
        NodeTestSupport.start();
        // getResourceAsStream resolves a relative name against NodeTestSupport's package, so the
        // resources sit next to that class.
        s_mae = new String(NodeTestSupport.class.getResourceAsStream("two.mae").readAllBytes(), "UTF-8");
        s_sdf = new String(NodeTestSupport.class.getResourceAsStream("methane.sdf").readAllBytes(), "UTF-8");
    }

    @Test
    void stringToTypeConvertsTheChosenColumnsInPlace() throws Exception {
        DataTableSpec spec = new DataTableSpec(new String[]{"smi", "mae", "sdf", "note"},
            new DataType[]{StringCell.TYPE, StringCell.TYPE, StringCell.TYPE, StringCell.TYPE});
        BufferedDataTable in = NodeTestSupport.table(spec, new DataCell[]{new StringCell("CCO"),
            new StringCell(s_mae), new StringCell(s_sdf), new StringCell("kept")});

        PortObject[] out = NodeTestSupport.run(NodeTestSupport.node(P + "stringtotype.StringToTypeNodeFactory", s -> {
            s.addStringArray("columns_to_convert", "smi", "mae", "sdf");
            // This array runs parallel to columns_to_convert: smi becomes Smiles, mae becomes
            // Maestro and sdf becomes Sdf. "note" is not listed, so it must stay a String column,
            // as checked below.
            s.addStringArray("columns_to_convert_type", "Smiles", "Maestro", "Sdf");
        }), in);

        DataRow row = NodeTestSupport.rows(out[0]).get(0);
        assertEquals("CCO", ((SmilesValue)row.getCell(0)).getSmilesValue());
        assertTrue(((MaestroValue)row.getCell(1)).getMaestroValue().contains("methane"));
        // An SD file's first line is its title; as this assert expects, the methane.sdf resource's
        // title begins with "old title".
        assertTrue(((SdfValue)row.getCell(2)).getSdfValue().startsWith("old title"));
        assertEquals(StringCell.TYPE, ((BufferedDataTable)out[0]).getDataTableSpec().getColumnSpec(3).getType());
    }

    @Test
    void setMoleculeTitleTakesTheTitleFromTheStringColumn() throws Exception {
        DataTableSpec spec = new DataTableSpec(new String[]{"mol", "sd", "name"},
            new DataType[]{MaestroCell.TYPE, SdfCell.TYPE, StringCell.TYPE});
        BufferedDataTable in = NodeTestSupport.table(spec,
            new DataCell[]{new MaestroCell(s_mae), SdfCellFactory.create(s_sdf), new StringCell("renamed")});

        // The same input table is run once per molecule column; each run takes the title from the
        // "name" column.
        for (String column : new String[]{"mol", "sd"}) {
            PortObject[] out = NodeTestSupport.run(NodeTestSupport.node(
                P + "setmoleculetitle.SetMoleculeTitleNodeFactory", s -> {
                    s.addString("column_name", column);
                    s.addString("molecule_title_column", "name");
                }), in);
            List<DataRow> rows = NodeTestSupport.rows(out[0]);
            if (column.equals("mol")) {
                String mae = ((MaestroValue)rows.get(0).getCell(0)).getMaestroValue();
                assertEquals("renamed", MAEFileUtils.getPropertyFromMAEString("s_m_title", mae));
                // The old titles "ethanol" and "methane" from two.mae must not remain anywhere in
                // the Maestro text.
                assertTrue(!mae.contains("ethanol") && !mae.contains("methane"), mae);
            } else {
                String sdf = ((SdfValue)rows.get(0).getCell(1)).getSdfValue();
                // The new title must be the SD file's first line, and the V2000 connection table
                // must still follow it.
                assertTrue(sdf.startsWith("renamed\n") && sdf.contains("V2000"), sdf);
            }
        }
    }

    @Test
    void maestroConnectorKeepsReplaceInputAfterAConfigureWithoutInput() throws Exception {
        org.knime.core.node.Node n = NodeTestSupport.node(P + "knimemaestroconnector.KnimeMaestroNodeFactory", s -> { });
        DataTableSpec spec = new DataTableSpec(new String[]{"mol", "name"}, new DataType[]{MaestroCell.TYPE, StringCell.TYPE});
        // The first configure has no input spec. The second, with a spec, must still give the
        // input's two columns and keep the stored "Output replaces Input" choice.
        n.configure(new org.knime.core.node.port.PortObjectSpec[]{null});
        DataTableSpec out = (DataTableSpec)n.configure(new org.knime.core.node.port.PortObjectSpec[]{spec})[0];

        assertEquals(2, out.getNumColumns());
        assertEquals("Output replaces Input", n.getSettings().getString("output_column_struct"));
    }

    @Test
    void canvasSDtoSmilesKeepsAFieldThatHoldsAComma() throws Exception {
        // Adds a data field "note" before the record end "$$$$" in SD layout: a "> <note>" header,
        // a value line, then a blank line.
        String sdf = s_sdf.replace("$$$$", "> <note>\nsmall, flat\n\n$$$$");
        DataTableSpec spec = new DataTableSpec(new String[]{"sd"}, new DataType[]{SdfCell.TYPE});
        BufferedDataTable in = NodeTestSupport.table(spec, new DataCell[]{SdfCellFactory.create(sdf)});

        PortObject[] out = NodeTestSupport.run(NodeTestSupport.node(
            P + "canvassdtosmiles.CanvasSDtoSmilesNodeFactory", s -> {
                s.addString("column_name", "sd");
                s.addString("field_as_name", "note");
            }), in);

        DataRow row = NodeTestSupport.rows(out[0]).get(0);
        // The field value comes out in the last cell and must keep its comma rather than being
        // split at it.
        assertEquals("small, flat", row.getCell(row.getNumCells() - 1).toString());
    }

    @Test
    void uniqueSmilesKeepsTheInputPropertyListOnTheDuplicatesColumn() throws Exception {
        org.knime.core.data.DataColumnSpecCreator mol = new org.knime.core.data.DataColumnSpecCreator("mol", MaestroCell.TYPE);
        // The ct_fields column property holds a tab-separated list of property names.
        mol.setProperties(new org.knime.core.data.DataColumnProperties(
            java.util.Collections.singletonMap("ct_fields", "s_m_title\tr_m_energy")));
        DataTableSpec spec = new DataTableSpec(mol.createSpec(),
            new org.knime.core.data.DataColumnSpecCreator("name", StringCell.TYPE).createSpec());
        org.knime.core.node.Node n = NodeTestSupport.node(P + "uniquesmiles.UniqueSmilesNodeFactory",
            s -> s.addString("column_name", "mol"));
        // Only configure runs. Port 1 is the duplicates table, whose "CT" column must carry the
        // input's ct_fields list unchanged.
        org.knime.core.node.port.PortObjectSpec[] out = n.configure(new org.knime.core.node.port.PortObjectSpec[]{spec});

        DataTableSpec dupes = (DataTableSpec)out[1];
        assertEquals("s_m_title\tr_m_energy", dupes.getColumnSpec("CT").getProperties().getProperty("ct_fields"));
    }
}
