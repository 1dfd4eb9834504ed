/*
 * Runs each node through the host's full life cycle. The cases come from nodes(), one per factory;
 * each gives a string of input codes, an optional settings editor and the message execute must
 * fail with. The parameterized test looks the factory up in the host and builds one input per
 * code: table() for data ports and a ConnectionInformation port object for 'L'. It then
 * round-trips the settings, opens the dialog and views, and calls configure before execute.
 * TestHost.start runs once before any case, because the host registry and the preference folder
 * must exist before Host.nodes() is read.
 */
package com.draralin.knime.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.Node;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.runner.Host;

import com.draralin.knime.port.connection.ConnectionInformation;
import com.draralin.knime.port.connection.ConnectionInformationPortObject;
import com.draralin.knime.port.connection.ConnectionInformationPortObjectSpec;
import com.draralin.knime.type.desmondcms.DesmondCMSCell;
import com.draralin.knime.type.glidegrid.GlideGridCell;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.MAEFileUtils;

/**
 * Every node of this plug-in as the host runs it: registered from plugin.xml, model created, settings
 * saved and loaded back unchanged, dialog opened on the input specs and applied, views created,
 * configured and executed on a small input. The licensed nodes stop at the licence check; the free readers read.
 */
class NodesV2Test {

    /**
     * The exact message that execute must throw for the nodes that reach their licence check.
     */
    static final String LICENCE = "License is not correctly set";

    /** A water molecule as a Maestro CT. */
    static final String WATER_CT = "f_m_ct {\n s_m_title\n :::\n water\n m_atom[3] {\n  i_m_mmod_type\n"
        + "  r_m_x_coord\n  r_m_y_coord\n  r_m_z_coord\n  i_m_atomic_number\n  :::\n"
        + "  1 16 0.000 0.000 0.117 8\n  2 42 0.000 0.757 -0.469 1\n  3 42 0.000 -0.757 -0.469 1\n  :::\n }\n"
        + " m_bond[2] {\n  i_m_from\n  i_m_to\n  i_m_order\n  :::\n  1 1 2 1\n  2 1 3 1\n  :::\n }\n}\n";

    /**
     * Inputs by port: M a Maestro structure, S a Maestro structure with a String ID, G an (empty) Glide grid column, C an
     * (empty) CMS column, I an int, L a LiveDesign connection.
     */
    static Stream<Arguments> nodes() {
        // The expected message depends on whether MAEFileUtils.draralin is set. If it is null, it
        // becomes "DRARALIN variable not set"; otherwise it is LICENCE.
        String beforeLicence = MAEFileUtils.draralin == null ? "DRARALIN variable not set" : LICENCE;
        // Each row holds four values. The first is the factory's class name below
        // com.draralin.knime.node. The second is one input code per port, in port order. The third
        // is a settings editor, or null to keep the defaults. The fourth is the expected execute
        // message, or null when execute must succeed. For example, canvasrun expects null when
        // draralin is set; when it is unset, it expects beforeLicence, which is then "DRARALIN
        // variable not set".
        return Stream.of(
            Arguments.of("canvasrun.CanvasRunNodeFactory", "M", null, MAEFileUtils.draralin == null ? beforeLicence : null),
            Arguments.of("combiglidelibraryenumeration.CombiGlideLibraryEnumerationNodeFactory", "MM", null, LICENCE),
            Arguments.of("confgenstandard.ConfgenStandardNodeFactory", "M", null, LICENCE),
            Arguments.of("csvmultifilereader.CSVMultiFileReaderNodeFactory", "", csvSettings(), null),
            Arguments.of("desalter.DesalterNodeFactory", "M", null, LICENCE),
            Arguments.of("desmondmd.DesmondMDNodeFactory", "C", null, LICENCE),
            Arguments.of("glidedocking.GlideDockingNodeFactory", "GM", null, LICENCE),
            Arguments.of("glideliganddockingnew.GlideLigandDockingNewNodeFactory", "GM", null, LICENCE),
            Arguments.of("glideligandmultidocking.GlideLigandMultiDockingNodeFactory", "GM", null, LICENCE),
            Arguments.of("ifd.IFDNodeFactory", "MM", null, LICENCE),
            Arguments.of("ionizer.IonizerNodeFactory", "M", null, LICENCE),
            Arguments.of("mmconfgen.MMConfgenNodeFactory", "M", null, LICENCE),
            Arguments.of("mol2reader.Mol2FileReaderNodeFactory", "", structureFileSettings("two.mol2"), null),
            Arguments.of("phaseshape.PhaseShapeNodeFactory", "MM", null, LICENCE),
            Arguments.of("pprep.PPREPNodeFactory", "M", null, LICENCE),
            Arguments.of("prepwizard.PrepWizardNodeFactory", "M", null, beforeLicence),
            Arguments.of("refinebindingsite.RefineBindingSiteNodeFactory", "M", null, LICENCE),
            Arguments.of("rowiteratorloopstartnew.RowIteratorLoopStartNodeFactory", "I", null, null),
            Arguments.of("rrhoentropy.ScriptRRHOEntropyNodeFactory", "M", null, LICENCE),
            Arguments.of("sdreader.SDFileReaderNodeFactory", "", structureFileSettings("water.sdf"), LICENCE),
            Arguments.of("sortfilter.SortFilterNodeFactory", "M", null, LICENCE),
            Arguments.of("systembuilder.SystemBuilderNodeFactory", "M", null, LICENCE),
            Arguments.of("tautomerizer.TautomerizerNodeFactory", "M", null, LICENCE),
            Arguments.of("trim.TRIMNodeFactory", "M", null, LICENCE),
            Arguments.of("uploadtold.UploadServerToLDNodeFactory", "SL", uploadSettings(), LICENCE));
    }

    /**
     * A name without a leading slash resolves against this class's package. A missing resource
     * makes getResource return null, so toURI then throws a NullPointerException.
     * URISyntaxException is wrapped unchecked so that the settings lambdas can call this method.
     */
    static File resource(final String name) {
        try {
            return new File(NodesV2Test.class.getResource(name).toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    static Consumer<NodeSettings> uploadSettings() {
        return s -> {
            // "ID" is the name of the String column that table('S') adds after the structure
            // column.
            s.addString("corp_id_column", "ID");
            // The workflow path is the folder that holds the test resources.
            s.addString("workflow_path", resource("energies1.csv").getParent());
        };
    }

    static Consumer<NodeSettings> csvSettings() {
        return s -> {
            // Every array holds one entry per file, and entry i of each array belongs to file i.
            // Here there are two files, so every array has two entries.
            s.addStringArray("DataURL", resource("energies1.csv").getPath(), resource("energies2.csv").getPath());
            s.addBooleanArray("readColumnHeaders", true, true);
            s.addBooleanArray("readRowIds", false, false);
            s.addStringArray("columnDelimiters", ",", ",");
            s.addBooleanArray("ignoreSpacesAndTabs", false, false);
        };
    }

    /** The settings of the SD and Mol2 readers: all structures of one file. */
    static Consumer<NodeSettings> structureFileSettings(final String file) {
        return s -> {
            // One-element arrays, matching the single file in DataURL.
            s.addStringArray("DataURL", resource(file).getPath());
            s.addBooleanArray("importAll", true);
            s.addBooleanArray("importToEnd", true);
            s.addIntArray("startLigand", 1);
            s.addIntArray("totalLigand", 1);
            s.addBoolean("load_into_one_cell", false);
            s.addBoolean("load_each_into_one_cell", false);
        };
    }

    /**
     * Other test classes call TestHost.start as well; its started flag makes the later calls
     * return at once.
     */
    @BeforeAll
    static void startHost() {
        TestHost.start();
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("nodes")
    void nodeRunsAsTheHostRunsIt(final String factory, final String inputs, final Consumer<NodeSettings> settings,
        final String expectedError) throws Exception {
        // The key is the factory's full class name. A null result means the host has no node
        // registered under that name.
        Host.RegisteredNode registered = Host.nodes().get("com.draralin.knime.node." + factory);
        assertNotNull(registered, factory + " is not registered");
        Node node = registered.createNode();

        NodeSettings given = node.getSettings();
        // The editor adds its keys on top of the node's default settings, so any key it leaves out
        // keeps its default value.
        if (settings != null) {
            settings.accept(given);
        }
        node.loadSettings(given);
        // the settings the node saves load into a new node (a saved workflow opened again) unchanged
        NodeSettings saved = node.getSettings();
        // A fresh node, as when a saved workflow is opened again. The two settings are compared
        // through toString, so a key that is saved but not loaded, or loaded with another value,
        // makes the strings differ.
        node = registered.createNode();
        node.loadSettings(saved);
        assertEquals(saved.toString(), node.getSettings().toString(), "settings do not load back as saved");

        // One context serves both for building the input tables and for execute.
        ExecutionContext exec = new ExecutionContext();
        // An empty input string, as the readers have, gives zero ports and empty arrays.
        PortObjectSpec[] specs = new PortObjectSpec[inputs.length()];
        PortObject[] data = new PortObject[inputs.length()];
        for (int i = 0; i < inputs.length(); i++) {
            if (inputs.charAt(i) == 'L') {
                // The spec and the port object are built from the same ConnectionInformation, so
                // configure and execute see the same connection.
                ConnectionInformation ci = new ConnectionInformation();
                ci.setHost("ld.invalid");
                ci.setLoginMode("credentials");
                ci.setUser("user");
                ci.setPassword("password");
                specs[i] = new ConnectionInformationPortObjectSpec(ci);
                data[i] = new ConnectionInformationPortObject((ConnectionInformationPortObjectSpec)specs[i]);
            } else {
                data[i] = table(inputs.charAt(i), exec);
                // The spec is taken from the table itself, so the dialog and configure see exactly
                // the spec of the data that execute later receives.
                specs[i] = ((BufferedDataTable)data[i]).getDataTableSpec();
            }
        }
        if (node.hasDialog()) {
            // The dialog is built on the current settings and the input specs, then applied; the
            // test only requires that neither step throws.
            node.applyDialog(node.createDialog(node.getSettings(), specs, null));
        }
        // the number of views is only the host's to ask
        Method nrViews = NodeFactory.class.getDeclaredMethod("getNrNodeViews");
        // getNrNodeViews is not accessible from here, so it is called through reflection. Every
        // index below the returned count must yield a non-null view for the node's model.
        nrViews.setAccessible(true);
        for (int i = 0; i < (Integer)nrViews.invoke(node.getFactory()); i++) {
            assertNotNull(node.getFactory().createNodeView(i, node.getModel()), "view " + i);
        }
        // configure runs before execute, in the same order the host uses.
        node.configure(specs);
        // node is reassigned above, so it is not effectively final; this final copy is what the
        // lambda captures.
        Node configured = node;
        if (expectedError != null) {
            // Any exception type is accepted, but its message must equal the expected text
            // exactly.
            Exception e = assertThrows(Exception.class, () -> configured.execute(data, exec));
            assertEquals(expectedError, e.getMessage());
        } else {
            node.execute(data, exec);
        }
    }

    /** An SD file whose path holds a space is still found after the dialog has saved it. */
    @Test
    void sdReaderFindsAFileWithASpaceAfterItsDialog(@TempDir final Path dir) throws Exception {
        // Copies the resource into a temporary folder under a name that contains a space.
        Path spaced = Files.copy(resource("water.sdf").toPath(), dir.resolve("my water.sdf"));
        Node node = Host.nodes().get("com.draralin.knime.node.sdreader.SDFileReaderNodeFactory").createNode();
        NodeSettings given = node.getSettings();
        structureFileSettings("water.sdf").accept(given);
        // DataURL is added again after the structure settings, this time with the spaced path, so
        // the node loads that path rather than water.sdf's.
        given.addStringArray("DataURL", spaced.toString());
        node.loadSettings(given);
        // The reader has no input ports, so both the dialog and configure get empty spec arrays.
        // The test passes when the stored path still resolves, that is, when neither call throws.
        node.applyDialog(node.createDialog(node.getSettings(), new PortObjectSpec[0], null));
        node.configure(new PortObjectSpec[0]);
    }

    /** A one-row table of a Maestro structure (and an ID) or an int, or an empty grid or CMS table. */
    static BufferedDataTable table(final char kind, final ExecutionContext exec) {
        // M and S map to MaestroCell, G to GlideGridCell, C to DesmondCMSCell, and any other code,
        // 'I' included, to IntCell.
        DataType type = kind == 'M' || kind == 'S' ? DataType.getType(MaestroCell.class)
            : kind == 'G' ? DataType.getType(GlideGridCell.class)
            : kind == 'C' ? DataType.getType(DesmondCMSCell.class) : IntCell.TYPE;
        DataTableSpec spec = new DataTableSpec(new DataColumnSpecCreator("Input", type).createSpec());
        if (kind == 'S') {
            // For S, a second column "ID" of type String follows the structure column.
            spec = new DataTableSpec(spec.getColumnSpec(0), new DataColumnSpecCreator("ID", StringCell.TYPE).createSpec());
        }
        BufferedDataContainer c = exec.createDataContainer(spec);
        // G and C add no row, so their tables are empty; every other kind gets a single row keyed
        // "Row0".
        if (kind == 'M') {
            c.addRowToTable(new DefaultRow("Row0", new MaestroCell(WATER_CT)));
        } else if (kind == 'S') {
            c.addRowToTable(new DefaultRow("Row0", new MaestroCell(WATER_CT), new StringCell("W-1")));
        } else if (kind == 'I') {
            c.addRowToTable(new DefaultRow("Row0", new IntCell(7)));
        }
        // The container must be closed before getTable can return the table.
        c.close();
        return c.getTable();
    }
}
