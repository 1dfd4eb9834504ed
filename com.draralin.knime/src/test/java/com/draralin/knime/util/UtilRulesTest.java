/*
 * Checks rules in the util code that the nodes depend on: command paths built from the
 * installation directory, reading concatenated gzip data, newline unescaping in text cells, a
 * column filter under enforced inclusion, option parsing in SCommand, and the source ScriptLoader
 * copies from. Tests that change static fields restore them in a finally block, so later tests see
 * the original values.
 */
package com.draralin.knime.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.filter.NameFilterConfiguration.EnforceOption;
import com.draralin.knime.util.filter.column.DataColumnSpecFilterConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.NodeSettings;

/** Rules of this plug-in's util code that the nodes rest on. */
class UtilRulesTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the plug-in the same way, under the same preference-directory rule.
        MAEFileUtilsTest.start();
    }

    @Test
    void backendCommandRunsFromTheDraralinInstallation() {
        String old = MAEFileUtils.draralin;
        try {
            MAEFileUtils.draralin = "/opt/draralin";
            // A relative command is prefixed with the installation directory, which here is an
            // example path.
            assertEquals("/opt/draralin/utilities/prog -in a.mae",
                SchrodCommandUtils.updateDraralinInCommand("utilities/prog -in a.mae"));
            assertEquals("/opt/draralin/run x.py",
                SchrodCommandUtils.updateDraralinInCommand("${DRARALIN}/run x.py"));
        } finally {
            MAEFileUtils.draralin = old;
        }
    }

    @Test
    void zippedDataOfSeveralMembersReadsWhole() throws Exception {
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(MAEFileUtils.convertStringToZippedByteArray("first\n"));
        both.write(MAEFileUtils.convertStringToZippedByteArray("second\n"));
        // Two gzip members written one after the other are read back as one string, so reading
        // goes on past the first member.
        assertEquals("first\nsecond\n", MAEFileUtils.convertZippedByteArrayToString(both.toByteArray()));
    }

    @Test
    void textCellUnescapesNewlines() {
        // The input holds a backslash followed by n, and the value holds a real newline.
        assertEquals("a\nb", new TextFileCell("a\\nb").getStringValue());
    }

    @Test
    void propertyFilterIncludesOnlyChosenNamesUnderEnforceInclusion() throws Exception {
        DataColumnSpecFilterConfiguration conf = new DataColumnSpecFilterConfiguration("extract_properties");
        // s_m_title is included and r_a excluded, under enforced inclusion.
        conf.loadDefaults(new String[] {"s_m_title"}, new String[] {"r_a"}, EnforceOption.EnforceInclusion);
        NodeSettings settings = new NodeSettings("model");
        conf.saveConfiguration(settings);

        DataColumnSpecFilterConfiguration read = new DataColumnSpecFilterConfiguration("extract_properties");
        // The filter is read back from saved settings, so the save and load round trip is also
        // covered.
        read.loadConfigurationInModel(settings);
        DataTableSpec spec = new DataTableSpec(new String[] {"r_a", "s_m_title", "r_new"},
            new DataType[] {StringCell.TYPE, StringCell.TYPE, StringCell.TYPE});
        assertArrayEquals(new String[] {"s_m_title"}, read.applyTo(spec).getIncludes());
        // r_new, a name not known when the filter was saved, goes to the excludes. The order
        // follows the table spec.
        assertArrayEquals(new String[] {"r_a", "r_new"}, read.applyTo(spec).getExcludes());
    }

    @Test
    void optionWithoutValueReadsAsEmpty() {
        // Both a flag with no value and "-title=" with nothing after it give "", while "-in=a.mae"
        // gives "a.mae".
        assertEquals("", new SCommand("prog -in a.mae -verbose").getOption("-verbose"));
        assertEquals("", new SCommand("prog -title= -in a.mae").getOption("-title", "="));
        assertEquals("a.mae", new SCommand("prog -in=a.mae").getOption("-in", "="));
    }

    @Test
    void scriptLoadKeepsTheFirstSourceOnLaterLoads(@TempDir Path dir) throws Exception {
        Path first = Files.createDirectories(dir.resolve("appdata").resolve("scriptsx"));
        Path second = Files.createDirectories(dir.resolve("mmshare").resolve("python").resolve("scripts"));
        Files.writeString(first.resolve("s.py"), "first\n");
        // The same script name is placed in two folders with different contents.
        Files.writeString(second.resolve("s.py"), "second\n");
        File dest = Files.createDirectories(dir.resolve("dest")).toFile();
        String oldAppdata = PythonUtils.appdataReleaseDir;
        String oldMmshare = PythonUtils.mmshareExecDir;
        try {
            PythonUtils.appdataReleaseDir = dir.resolve("appdata").toString();
            // Both static folders are pointed into the temporary tree.
            PythonUtils.mmshareExecDir = dir.resolve("mmshare").resolve("bin").resolve("arch").toString();
            ScriptLoader.load("s.py", false, dest);
            ScriptLoader.load("s.py", false, dest);
            // After two loads, the destination holds the text of the appdata copy.
            assertEquals("first\n", Files.readString(new File(dest, "s.py").toPath()));
        } finally {
            PythonUtils.appdataReleaseDir = oldAppdata;
            PythonUtils.mmshareExecDir = oldMmshare;
        }
    }
}
