/*
 * Checks that PythonUtils.writeTableToXML turns a one-row table with two string columns into XML
 * from which a standard DOM parser gets each cell's text back unchanged. The text holds <, >, &
 * and double quotes, which would break the markup if written raw.
 */
package com.draralin.knime.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.StringCell;
import org.w3c.dom.NodeList;

import com.draralin.knime.node.python.PythonUtils;

/** The table file the Python script nodes hand to the script is XML that keeps each cell's text. */
class PythonUtilsTest {

    @Test
    void tableFileKeepsAngleBracketsAndQuotesInsideTheirCell() throws Exception {
        // start supplies the directory that holds in.xml, and the same directory is passed as the
        // writer's directory argument.
        File dir = NodeTestSupport.start();
        DataTableSpec spec = new DataTableSpec(new String[] {"name", "note"},
            new org.knime.core.data.DataType[] {StringCell.TYPE, StringCell.TYPE});
        File xml = new File(dir, "in.xml");
        PythonUtils.writeTableToXML(NodeTestSupport.table(spec,
            new DataCell[] {new StringCell("IC50 <10 nM & \"potent\""), new StringCell("a>b")}),
            xml.getPath(), new Vector<>(), dir, "t");

        // Parsing with the JDK DOM builder throws if the special characters were written
        // unescaped, so reaching getElementsByTagName already shows well-formed XML. The DataCell
        // elements come back in column order, name then note.
        NodeList cells = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
            .getElementsByTagName("DataCell");
        assertEquals(2, cells.getLength());
        assertEquals("IC50 <10 nM & \"potent\"", cells.item(0).getTextContent());
        assertEquals("a>b", cells.item(1).getTextContent());
    }
}
