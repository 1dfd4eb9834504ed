/*
 * Checks that every node factory named in the nodes bundle's plugin.xml is registered with the
 * runner's Host and survives a settings round trip, dialog creation and execution, and adds
 * targeted checks for single nodes. A one-row table with Maestro, SMILES, string, double and int
 * columns is built once in startHost and shared as input. factories() reads plugin.xml to feed the
 * parameterized test. Most other tests build a node through NodeTestSupport.node, which loads the
 * model defaults as changed by a lambda, and then configure it, execute it or pass it through
 * throughDialog or reloadedDialog. The Host has to be running before any node is created, which
 * startHost arranges.
 */
package com.draralin.knime.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.knime.bio.types.PdbCell;
import org.knime.bio.types.PdbCellFactory;
import org.knime.bio.types.PdbValue;
import org.knime.chem.types.SmilesCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.runner.Host;

import com.draralin.knime.node.covalentdocking.CovalentDockingNodeModel;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.SchroNodeModel;

/**
 * Every node factory this plug-in registers, as the runner joins it: it is registered, its model and dialog
 * are created, its settings survive a save and load, and executing it on a table of common columns stops
 * with the licence message where the model checks the licence, and not with it where the node is free.
 */
class NodeFactoriesTest {

    /** The nodes whose models do not check the licence. */
    private static final Set<String> FREE = new HashSet<>(Arrays.asList("alignreader.AlignmentReaderNodeFactory",
        "alignwriter.AlignmentWriterNodeFactory", "autoqsarbuild.AutoQSARBuildNodeFactory",
        "canvassdtosmiles.CanvasSDtoSmilesNodeFactory", "chemexttool.ChemExternalToolNodeFactory",
        "desmondtrajectoryreader.DesmondReaderNodeFactory", "fepreader.FEPReaderNodeFactory",
        "fpreader.FingerprintReaderNodeFactory", "fpwriter.FingerprintWriterNodeFactory",
        "gethelp.GetHelpNodeFactory", "glidegridmultireader.GlideGridMultiReaderNodeFactory",
        "glidegridwriter.GlideGridWriterNodeFactory", "hartreekcalconverter.HartreekcalConverterNodeFactory",
        "hypothesisreader.HypothesisReaderNodeFactory", "hypothesiswriter.HypothesisWriterNodeFactory",
        "jobmonitor.JobmonitorNodeFactory", "kjkcalconverter.kJkcalConverterNodeFactory",
        "knimemaestroconnector.KnimeMaestroNodeFactory", "mae2mol2.MAE2Mol2NodeFactory",
        "mae2pdb.MAE2PdbNodeFactory", "mae2sdf.MAE2SdfNodeFactory", "maefilewriter.MAEFileWriterNodeFactory",
        "maemultifilereader.MAEMultiFileReaderNodeFactory", "maeparser.MAEParserNodeFactory",
        "maestro.MaestroNodeFactory", "maestrocmd.MaestroCmdNodeFactory", "maetosmiles.MAEtoSmilesNodeFactory",
        "molecule2mae.Molecule2MAENodeFactory", "multiseqviewer.MultiSeqViewerNodeFactory",
        "pdbreader.PDBFileReaderNodeFactory", "pymolrun.RunPymolNodeFactory", "python01.Python01NodeFactory",
        "python10.Python10NodeFactory", "python11.Python11NodeFactory", "python12.Python12NodeFactory",
        "python21.Python21NodeFactory", "python22.Python22NodeFactory",
        "qsarmodelwriter.QSARModelWriterNodeFactory", "reactionbasedenum.ReactionBasedEnumNodeFactory",
        "seqreader.SequenceReaderNodeFactory", "seqwriter.SequenceWriterNodeFactory",
        "setmoleculetitle.SetMoleculeTitleNodeFactory", "setupdiagnosis.SetupDiagnosisNodeFactory",
        "singlefilereader.QSARReaderFactory", "smilesreader.SmilesFileReaderNodeFactory",
        "stringtotype.StringToTypeNodeFactory", "viewcsv.ViewCSVNodeFactory", "viztable.TableNodeFactory"));

    /**
     * Static because the BeforeAll method that fills it is static; every test needing the common
     * input reads this one table, whose single row has the key Row0.
     */
    private static BufferedDataTable s_input;

    /**
     * Runs once before any test of the class, so the parameterized cases and the single tests all
     * find the host started and s_input filled.
     */
    @BeforeAll
    static void startHost() throws Exception {
        // Started first so that later lookups through Host.nodes() find the registered factories;
        // the per-call folder it returns is not needed here.
        NodeTestSupport.start();
        // Names and types pair up by index, so column 0 is the Maestro column and column 1 the
        // SMILES column, which the canvas test relies on.
        DataTableSpec spec = new DataTableSpec(new String[]{"Maestro", "SMILES", "Title", "Energy", "Count"},
            new DataType[]{MaestroCell.TYPE, SmilesCell.TYPE, StringCell.TYPE, DoubleCell.TYPE, IntCell.TYPE});
        // Loaded relative to NodeTestSupport's package; a missing resource makes
        // getResourceAsStream return null and this line throw.
        String mae = new String(NodeTestSupport.class.getResourceAsStream("two.mae").readAllBytes(), "UTF-8");
        // The varargs take a single row array, so the table has exactly one row.
        s_input = NodeTestSupport.table(spec, new DataCell[]{new MaestroCell(mae), new SmilesCell("CCO"),
            new StringCell("ethanol"), new DoubleCell(1.5), new IntCell(2)});
    }

    /** The factories named in this part's plugin.xml (the one beside its MANIFEST.MF). */
    static List<String> factories() throws Exception {
        // The class path can hold several plugin.xml files, one per bundle root, so each is tested
        // against the manifest beside it.
        for (URL url : Collections.list(NodeFactoriesTest.class.getClassLoader().getResources("plugin.xml"))) {
            // Resolving relative to the plugin.xml URL replaces its last segment, so
            // .../bundle/plugin.xml becomes .../bundle/META-INF/MANIFEST.MF in the same root.
            URL manifest = new URL(url, "META-INF/MANIFEST.MF");
            String mf;
            try (InputStream in = manifest.openStream()) {
                mf = new String(in.readAllBytes(), "UTF-8");
            } catch (Exception e) {
                // A root with no readable manifest is skipped instead of failing the lookup.
                continue;
            }
            // A plain text match on the header, so trailing attributes after the name, such as a
            // singleton directive, do not stop the match.
            if (!mf.contains("Bundle-SymbolicName: com.draralin.knime.nodes")) {
                continue;
            }
            // Collects the whole file before the regex runs, since a match may lie anywhere in it.
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            try (InputStream in = url.openStream()) {
                in.transferTo(xml);
            }
            List<String> result = new ArrayList<>();
            // The group stops at the next double quote, so
            // factory-class="com.draralin.knime.node.gethelp.GetHelpNodeFactory" yields just the
            // class name; only double-quoted values are found, in document order, and duplicates
            // are kept.
            Matcher m = Pattern.compile("factory-class=\"([^\"]+)\"").matcher(xml.toString("UTF-8"));
            while (m.find()) {
                result.add(m.group(1));
            }
            // Returns at the first matching bundle, so any later plugin.xml with the same manifest
            // header is never read.
            return result;
        }
        // Reached when no plugin.xml on the class path has this bundle's manifest beside it.
        throw new IllegalStateException("plugin.xml of com.draralin.knime.nodes not on the class path");
    }

    /**
     * One case per class name from factories(), in plugin.xml order.
     */
    @ParameterizedTest
    @MethodSource("factories")
    void nodeIsReachableFromTheRunner(final String factory) throws Exception {
        // The map is keyed by the full factory class name; null here means the runner does not
        // know the factory.
        Host.RegisteredNode registered = Host.nodes().get(factory);
        assertNotNull(registered, factory + " is not registered");
        // Each case builds its own Node, so no settings or state carry over from another factory.
        Node node = registered.createNode();

        // defaults may be normalised by the first load (e.g. unset arrays become empty ones); after that
        // saving and loading must keep the settings as they are
        node.loadSettings(node.getSettings());
        // This second save is the reference, taken after the first load has normalised the
        // defaults.
        NodeSettings saved = node.getSettings();
        node.loadSettings(saved);
        // Comparing the string forms covers every key and value at once, so any key added, dropped
        // or altered by loadSettings fails the case.
        assertEquals(saved.toString(), node.getSettings().toString(), "settings changed by a save and load");

        // Both arrays are sized by in-port count; ports that do not carry tables stay null in
        // both.
        PortObjectSpec[] specs = new PortObjectSpec[node.getNrInPorts()];
        PortObject[] data = new PortObject[node.getNrInPorts()];
        for (int i = 0; i < specs.length; i++) {
            // Only ports whose object class is BufferedDataTable or a subclass get the shared
            // table; model or other port types are left null.
            if (BufferedDataTable.class.isAssignableFrom(node.getModel().getInPortType(i).getPortObjectClass())) {
                specs[i] = s_input.getDataTableSpec();
                data[i] = s_input;
            }
        }
        // The dialog gets the same specs and data that execution will use, and must not come back
        // null.
        if (node.hasDialog()) {
            assertNotNull(node.createDialog(node.getSettings(), specs, data));
        }

        // Stays null only if execute finishes without an exception.
        String error = null;
        try {
            node.configure(specs);
        } catch (Exception e) {
            // a node that cannot configure on this input still runs, as the licence check comes first
        }
        try {
            node.execute(data, new ExecutionContext());
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so an exception without a message
            // leaves error non-null but without the licence text.
            error = String.valueOf(e.getMessage());
        }
        // Strips the package prefix, e.g. com.draralin.knime.node.gethelp.GetHelpNodeFactory
        // becomes gethelp.GetHelpNodeFactory, the form stored in FREE.
        String name = factory.substring("com.draralin.knime.node.".length());
        // A free node may still fail for other reasons and only the licence message is ruled out;
        // a licensed node must fail, and with that message, so one that executes cleanly also
        // fails the case.
        if (FREE.contains(name)) {
            assertFalse(error != null && error.contains(NodeTestSupport.LICENSE_MESSAGE), factory + ": " + error);
        } else {
            assertTrue(error != null && error.contains(NodeTestSupport.LICENSE_MESSAGE), factory + ": " + error);
        }
    }

    /** Loads the settings into the node's dialog on the common input, applies edit to it and saves it. */
    private static NodeSettings throughDialog(final String factory,
        final java.util.function.Consumer<NodeSettings> settings,
        final java.util.function.Consumer<org.knime.core.node.NodeDialogPane> edit) throws Exception {
        // Settings reach the node first; the dialog then gets one spec, the shared table's,
        // whatever the node's port count, and no data.
        Node node = NodeTestSupport.node("com.draralin.knime.node." + factory, settings);
        org.knime.core.node.NodeDialogPane pane =
            node.createDialog(node.getSettings(), new PortObjectSpec[]{s_input.getDataTableSpec()}, null);
        // The edit changes dialog components before applyDialog reads them back, so it must finish
        // its changes here.
        edit.accept(pane);
        // Returns what the dialog saves; an InvalidSettingsException from saving reaches the
        // caller, which the Prime Energy test relies on.
        return node.applyDialog(pane);
    }

    /** Opens the node's dialog on the first settings, reloads that same dialog with the second and saves it. */
    private static NodeSettings reloadedDialog(final String factory,
        final java.util.function.Consumer<NodeSettings> first,
        final java.util.function.Consumer<NodeSettings> second) throws Exception {
        // The second settings come from a separate fresh node, so both sets start from the model
        // defaults.
        Node node = NodeTestSupport.node("com.draralin.knime.node." + factory, first);
        PortObjectSpec[] specs = new PortObjectSpec[node.getNrInPorts()];
        // Every in-port gets the shared table's spec, unlike throughDialog, which passes one spec.
        Arrays.fill(specs, s_input.getDataTableSpec());
        org.knime.core.node.NodeDialogPane pane = node.createDialog(node.getSettings(), specs, null);
        // Reloading the pane that already holds the first settings checks that the dialog resets
        // its state from the new ones instead of keeping what the first load set.
        node.loadDialog(pane, NodeTestSupport.node("com.draralin.knime.node." + factory, second).getSettings(),
            specs, null);
        return node.applyDialog(pane);
    }

    @Test
    void jobcontrolDialogReloadedWithoutAFlagDoesNotKeepItTicked() throws Exception {
        // First load ticks the force flag; the second has an empty flags array, so any flag still
        // in the saved array was kept from the first load.
        NodeSettings saved = reloadedDialog("jobcontrol.JobcontrolNodeFactory",
            s -> s.addStringArray("flags", "force"), s -> s.addStringArray("flags"));
        assertEquals(0, saved.getStringArray("flags").length);
    }

    @Test
    void mmCoordinateScanDialogReloadedWithUserInputLeavesColumnMode() throws Exception {
        // The first settings use a column for coordinate 1; the second switch to a typed list "1
        // 2", which the saved settings must reflect.
        NodeSettings saved = reloadedDialog("mmcoordinatescan.MMCoordinateScanNodeFactory",
            s -> s.addBoolean("use_column_coord_1", true), s -> {
                s.addBoolean("use_column_coord_1", false);
                s.addString("coordinate_list_1", "1 2");
            });
        assertFalse(saved.getBoolean("use_column_coord_1"));
    }

    @org.junit.jupiter.api.Test
    void fingerPrintGenDialogKeepsOmitPercentagesOnSaveAndLoad() throws Exception {
        // The percentages are stored as strings, and the pane is left untouched, so only the
        // dialog's load and save run.
        NodeSettings saved = throughDialog("fpgen.FingerPrintGenNodeFactory", s -> {
            s.addString("omit_less", "0.57");
            s.addString("omit_more", "0.29");
        }, pane -> { });
        // Parsed and compared within 1e-9, so a save of "0.570" passes as well as "0.57".
        assertEquals(0.57, Double.parseDouble(saved.getString("omit_less")), 1e-9);
        assertEquals(0.29, Double.parseDouble(saved.getString("omit_more")), 1e-9);
    }

    @Test
    void phaseScreeningDialogKeepsAPhaseDatabaseSourceWithoutAScreenTable() throws Exception {
        // With Phase Database as the screen source the second input table is not needed.
        Node node = NodeTestSupport.node("com.draralin.knime.node.phasescreening.PhaseScreeningNodeFactory",
            s -> s.addString("screen_source", "Phase Database"));
        // The first port gets a hypothesis column; the second port's spec is null, as for an
        // unconnected table.
        DataTableSpec hypotheses = new DataTableSpec(new String[]{"Hypothesis"},
            new DataType[]{com.draralin.knime.type.hypothesis.HypothesisCell.TYPE});
        NodeSettings saved = node.applyDialog(
            node.createDialog(node.getSettings(), new PortObjectSpec[]{hypotheses, null}, null));
        // The saved source must be the one loaded, even though the second port has no spec.
        assertEquals("Phase Database", saved.getString("screen_source"));
    }

    /** Include molecule and include input (its default) together give each input column once. */
    @ParameterizedTest
    @ValueSource(strings = {"canvasmds.CanvasMDSNodeFactory", "canvaspca.CanvasPCANodeFactory"})
    void canvasIncludeMoleculeWithInputConfigures(final String factory) throws Exception {
        // Include input is left at its default, so both molecule and input columns are requested.
        Node node = NodeTestSupport.node("com.draralin.knime.node." + factory,
            s -> s.addBoolean("include_molecule", true));
        // Only the first out-port's spec is checked; configure returns one spec per out-port.
        DataTableSpec out = (DataTableSpec)node.configure(new PortObjectSpec[]{s_input.getDataTableSpec()})[0];
        // Input columns come out with the _input suffix in input order, Maestro at 0 and SMILES at
        // 1; adding the molecule column twice would shift these indexes.
        assertEquals(0, out.findColumnIndex("Maestro_input"));
        assertEquals(1, out.findColumnIndex("SMILES_input"));
    }

    /** Canvas DBCS on a table without a matrix or fingerprint column reports the setting, not a crash. */
    @Test
    void canvasDBCSWithoutMatrixOrFingerprintColumnReportsTheSetting() throws Exception {
        // The empty edit keeps all defaults, and the shared input has neither a matrix nor a
        // fingerprint column.
        Node node = NodeTestSupport.node("com.draralin.knime.node.canvasdbcs.CanvasDBCSNodeFactory", s -> { });
        assertThrows(InvalidSettingsException.class,
            () -> node.configure(new PortObjectSpec[]{s_input.getDataTableSpec()}));
    }

    /** Canvas MCS takes a custom atom type file stored as a file URL whose path holds a space. */
    @Test
    void canvasMCSReadsAnAtomTypeFileUrlWithASpace() throws Exception {
        // start() returns a new folder on each call; the subfolder name holds a space.
        File types = new File(new File(NodeTestSupport.start(), "atom types"), "custom.typ");
        types.getParentFile().mkdirs();
        Files.write(types.toPath(), "1 C\n".getBytes("UTF-8"));
        Node node = NodeTestSupport.node("com.draralin.knime.node.canvasmcs.CanvasMCSNodeFactory", s -> {
            s.addString("atom_type", "C");
            // File.toURI percent-encodes the space as %20, so the node must decode the URL to
            // reach the file.
            s.addString("custom_atom_type_file", types.toURI().toString());
        });
        // Passing needs nothing more than configure returning without an exception.
        node.configure(new PortObjectSpec[]{s_input.getDataTableSpec()});
    }

    @Test
    void chemExternalToolRunsEachPdbRowWhenPerRowIsOff() throws Exception {
        // Two rows with the same PDB text, so each output row can be checked against one expected
        // record.
        String pdb = new String(NodeTestSupport.class.getResourceAsStream("gly.pdb").readAllBytes(), "UTF-8");
        DataTableSpec spec = new DataTableSpec(new String[]{"Pdb"}, new DataType[]{PdbCell.TYPE});
        BufferedDataTable in = NodeTestSupport.table(spec, new DataCell[]{PdbCellFactory.create(pdb)},
            new DataCell[]{PdbCellFactory.create(pdb)});
        Node n = NodeTestSupport.node("com.draralin.knime.node.chemexttool.ChemExternalToolNodeFactory", s -> {
            // Per-row mode is off; the command copies the first input file to the first output
            // file.
            s.addBoolean("for_each_row", false);
            s.addString("cmd_line", "cp %input_1% %output_1%");
            s.addStringArray("output_types", "Pdb", "Maestro", "Maestro");
        });
        // Three in-ports with only the first connected; the others get null specs and, below, null
        // data.
        n.configure(new PortObjectSpec[]{spec, null, null});
        PortObject[] out = n.execute(new PortObject[]{in, null, null}, new ExecutionContext());
        List<DataRow> rows = NodeTestSupport.rows(out[0]);
        // Two rows in must give two rows out, even with per-row mode off.
        assertEquals(2, rows.size());
        for (DataRow r : rows) {
            // Every output cell must hold an ATOM record from gly.pdb, so the copied content
            // reached each row.
            assertTrue(((PdbValue)r.getCell(0)).getPdbValue().contains("ATOM      2  CA  GLY A   1"));
        }
    }

    @Test
    void chemExternalToolFillsAnExtraOutputColumnWithBracketsInItsName() throws Exception {
        Node n = NodeTestSupport.node("com.draralin.knime.node.chemexttool.ChemExternalToolNodeFactory", s -> {
            // Only the first input port gets a column; the empty names leave the other ports
            // unused.
            s.addStringArray("input_column_names", "Maestro", "", "");
            // The second copy writes to an extra output column named Copy(1) of type Maestro, so
            // the brackets must survive into the column name.
            s.addString("cmd_line", "cp %input_1% %output_1%; cp %input_1% %output_1|Maestro|Copy(1)%");
        });
        n.configure(new PortObjectSpec[]{s_input.getDataTableSpec(), null, null});
        BufferedDataTable out = (BufferedDataTable)n.execute(new PortObject[]{s_input, null, null},
            new ExecutionContext())[0];
        // findColumnIndex gives -1 when the column is absent; the message prints the spec to show
        // which names were made.
        int copy = out.getDataTableSpec().findColumnIndex("Copy(1)");
        assertTrue(copy >= 0, out.getDataTableSpec().toString());
        for (DataRow r : NodeTestSupport.rows(out)) {
            // Each row must get a value in the extra column, not just the first.
            assertFalse(r.getCell(copy).isMissing());
        }
    }

    @Test
    void chemExternalToolReportsAnOutputItCannotReadAsAnErrorNotAsCanceled() throws Exception {
        Node n = NodeTestSupport.node("com.draralin.knime.node.chemexttool.ChemExternalToolNodeFactory", s -> {
            s.addStringArray("input_column_names", "Maestro", "", "");
            // Deleting the output and making a directory with its name leaves an output the node
            // cannot read as a file.
            s.addString("cmd_line", "rm %output_1%; mkdir %output_1%");
        });
        n.configure(new PortObjectSpec[]{s_input.getDataTableSpec(), null, null});
        Exception e = assertThrows(Exception.class,
            () -> n.execute(new PortObject[]{s_input, null, null}, new ExecutionContext()));
        // The failure must carry its own message, not "Canceled".
        assertFalse("Canceled".equals(e.getMessage()), e.toString());
        // The model's error flag must be set as well as the exception thrown.
        assertTrue(((SchroNodeModel)n.getModel()).m_isError);
    }

    @Test
    void canvasSearchConfiguresAsItExecutes() throws Exception {
        // The query table holds SMILES; the molecule table has the CT and Title columns named in
        // the settings below.
        DataTableSpec query = new DataTableSpec(new String[]{"SMILES"}, new DataType[]{SmilesCell.TYPE});
        DataTableSpec molecules = new DataTableSpec(new String[]{"CT", "Title"},
            new DataType[]{SmilesCell.TYPE, StringCell.TYPE});
        Node n = NodeTestSupport.node("com.draralin.knime.node.canvassearch.CanvasSearchNodeFactory", s -> {
            s.addString("column_name_1", "CT");
            s.addString("title_column_name", "Title");
            s.addString("column_name_2", "SMILES");
            // The spaces around 2 must be accepted at configure time, as they are at execute.
            s.addString("require_matches", " 2 ");
            s.addString("match_output_type", "Maestro");
        });
        // The first out-port spec is the matches table.
        DataTableSpec matches = (DataTableSpec)n.configure(new PortObjectSpec[]{query, molecules})[0];
        assertEquals(0, matches.findColumnIndex("CT"));
        // CT keeps its name at index 0 but takes a Maestro-compatible type because
        // match_output_type is Maestro.
        assertTrue(matches.getColumnSpec(0).getType().isCompatible(MaestroValue.class));
        // No CT_input column may be added next to the replaced one.
        assertEquals(-1, matches.findColumnIndex("CT_input"));
    }

    /** Induced fit docking takes the replaced ligand column's spec from the ligand table, not the receptor one. */
    @Test
    void inducedFitDockingConfiguresWithTheLigandColumnPastTheReceptorColumns() throws Exception {
        // The receptor table has one column while Ligand sits at index 1 of the ligand table, so
        // reading that index from the receptor spec would be out of range.
        DataTableSpec receptors = new DataTableSpec(new String[]{"Receptor"}, new DataType[]{MaestroCell.TYPE});
        DataTableSpec ligands = new DataTableSpec(new String[]{"Title", "Ligand"},
            new DataType[]{StringCell.TYPE, MaestroCell.TYPE});
        Node n = NodeTestSupport.node("com.draralin.knime.node.inducedfitdocking.InducedFitDockingNodeFactory", s -> {
            s.addString("column_name", "Receptor");
            s.addString("ligand_column_name", "Ligand");
        });
        DataTableSpec out = (DataTableSpec)n.configure(new PortObjectSpec[]{receptors, ligands})[0];
        // The output must hold exactly one column, of a Maestro-compatible type.
        assertEquals(1, out.getNumColumns());
        assertTrue(out.getColumnSpec(0).getType().isCompatible(MaestroValue.class));
    }

    @Test
    void covalentDockingRewritesAKeywordOnTheFirstLine() throws Exception {
        // A fresh folder so job.inp and the reference ligand file start absent.
        File dir = NodeTestSupport.start();
        File inp = new File(dir, "job.inp");
        File refLig = new File(dir, "job_reflig.maegz");
        // The REFERENCE_LIGAND keyword is on the first line, with two more lines after it.
        String text = "REFERENCE_LIGAND old_reflig.maegz\nREC_FILE rec.mae\nLIG_FILE lig.mae\n";
        // The input text goes in Base64-encoded; the bytes {1, 2, 3} are the reference ligand
        // content written to refLig.
        CovalentDockingNodeModel.prepareInpFile(inp, Base64.getEncoder().encodeToString(text.getBytes("UTF-8")),
            new File(dir, "rec.mae"), new File(dir, "lig.mae"), refLig, new byte[]{1, 2, 3}, new File(dir, "job.cons"),
            "", new File(dir, "job.cons_atoms"), "", NodeLogger.getLogger(NodeFactoriesTest.class));
        // The reference ligand file must have been written.
        assertTrue(refLig.exists());
        String written = new String(Files.readAllBytes(inp.toPath()), "UTF-8");
        // The first line must name refLig by absolute path in place of old_reflig.maegz.
        assertTrue(written.startsWith("REFERENCE_LIGAND " + refLig.getAbsolutePath() + "\n"), written);
    }

    @Test
    void complexesToPoseViewerKeepsTheAtomSelectionOnReload() throws Exception {
        Node n = NodeTestSupport.node("com.draralin.knime.node.complexestopv.ComplexestoPoseViewerNodeFactory",
            s -> s.addString("asl_expression", "res.ptype UNK"));
        // The ASL expression must still appear in the settings saved after loadSettings.
        assertTrue(n.getSettings().toString().contains("res.ptype UNK"));
    }

    /** Prime Energy's dialog reports a dielectric that is not a number as a setting, not a crash. */
    @Test
    void primeEnergyDialogReportsANonNumericDielectric() throws Exception {
        // The dialog opens on defaults; the field is found by its text 80.0 and given "eighty",
        // and saving must raise InvalidSettingsException.
        assertThrows(InvalidSettingsException.class, () -> throughDialog("primeenergy.PrimeEnergyNodeFactory",
            s -> { }, pane -> textField(pane.getPanel(), "80.0").setText("eighty")));
    }

    /**
     * Depth-first search in component order for the first JTextField whose text equals the given
     * one, or null when none does.
     */
    private static javax.swing.JTextField textField(final java.awt.Container c, final String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof javax.swing.JTextField && text.equals(((javax.swing.JTextField)child).getText())) {
                return (javax.swing.JTextField)child;
            }
            // A JTextField is itself a Container, so its children are searched too; nested panels
            // are walked recursively.
            javax.swing.JTextField f = child instanceof java.awt.Container ? textField((java.awt.Container)child, text) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Test
    void deleteMaePropertiesRejectsAnInputWithoutMaestroColumn() throws Exception {
        // The only column is a string, so configure must reject the table with a settings error.
        Node n = NodeTestSupport.node("com.draralin.knime.node.delmaeproperties.DeleteMAEPropertiesNodeFactory", s -> { });
        DataTableSpec spec = new DataTableSpec(new String[]{"Title"}, new DataType[]{StringCell.TYPE});
        assertThrows(InvalidSettingsException.class, () -> n.configure(new PortObjectSpec[]{spec}));
    }

    @Test
    void molecularDescriptorsRejectsAnInputWithoutMoleculeColumn() throws Exception {
        // The input has no molecule column, only a string column.
        Node n = NodeTestSupport.node("com.draralin.knime.node.moldesc.MolecularDescriptorsNodeFactory", s -> { });
        DataTableSpec spec = new DataTableSpec(new String[]{"Title"}, new DataType[]{StringCell.TYPE});
        assertThrows(InvalidSettingsException.class, () -> n.configure(new PortObjectSpec[]{spec}));
    }

    /** Per row, a script that quits Maestro before the last row's status still ends the progress watcher. */
    @Test
    void maestroCmdStopsItsProgressWatcherWhenMaestroQuitsEarly() throws Exception {
        // Runs per row on the shared table with a script that just quits.
        NodeTestSupport.run(NodeTestSupport.node("com.draralin.knime.node.maestrocmd.MaestroCmdNodeFactory", s -> {
            s.addBoolean("for_each_row", true);
            s.addString("cmd_line", "quit");
        }), s_input);
        // Allows up to 5000 ms, polling every 50 ms, since the watcher may end a little after
        // execute returns.
        long end = System.currentTimeMillis() + 5000;
        while (maestroCmdThreadAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Fails if a thread is still running maestrocmd code after the wait.
        assertFalse(maestroCmdThreadAlive());
    }

    private static boolean maestroCmdThreadAlive() {
        // Looks at every live thread's stack for a frame of a class in the maestrocmd package.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
            .anyMatch(e -> e.getClassName().startsWith("com.draralin.knime.node.maestrocmd."));
    }

    @Test
    void jaguarSinglePointEnergyRejectsAnInputWithoutMaestroColumn() throws Exception {
        // The input has only a string column, so configure must raise a settings error.
        Node n = NodeTestSupport.node("com.draralin.knime.node.jagsingptenegy.JaguarSinglePointEnergyNodeFactory",
            s -> { });
        DataTableSpec spec = new DataTableSpec(new String[]{"Title"}, new DataType[]{StringCell.TYPE});
        assertThrows(InvalidSettingsException.class, () -> n.configure(new PortObjectSpec[]{spec}));
    }

    /** Run PyMOL with an executable that cannot be started fails instead of reporting Finished. */
    @Test
    void runPymolFailsWhenPymolCannotBeStarted() throws Exception {
        // Skipped on a headless JVM, where no display is available.
        org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "no display");
        File pymol = new File(NodeTestSupport.start(), "pymol");
        // An empty file named pymol, which cannot be started as a program.
        Files.write(pymol.toPath(), new byte[0]);
        Node n = NodeTestSupport.node("com.draralin.knime.node.pymolrun.RunPymolNodeFactory",
            s -> s.addString("pymol_path", pymol.getAbsolutePath()));
        // One in-port whose spec and data are null.
        n.configure(new PortObjectSpec[]{null});
        // Execute must throw IOException instead of ending normally.
        assertThrows(java.io.IOException.class, () -> n.execute(new PortObject[]{null}, new ExecutionContext()));
    }

    /** View CSV doubles a quote inside a string cell, so the field stays one CSV field. */
    @Test
    void viewCsvEscapesAQuoteInAStringCell() throws Exception {
        // The temp folder is listed before the run so the new output file can be told from older
        // ones.
        File tmp = SchroNodeModel.getTempDir();
        Set<String> before = new HashSet<>(Arrays.asList(tmp.list()));
        DataTableSpec spec = new DataTableSpec(new String[]{"Title"}, new DataType[]{StringCell.TYPE});
        // With headers and row IDs off, the file holds just the one cell.
        NodeTestSupport.run(NodeTestSupport.node("com.draralin.knime.node.viewcsv.ViewCSVNodeFactory", s -> {
            s.addBoolean("include_column_headers", false);
            s.addBoolean("include_row_ids", false);
        }), NodeTestSupport.table(spec, new DataCell[]{new StringCell("say \"hi\", ok")}));
        File csv = null;
        for (File f : tmp.listFiles()) {
            // Of several new matching files, the last in the listing wins.
            if (f.getName().startsWith("viewcsv_out_") && !before.contains(f.getName())) {
                csv = f;
            }
        }
        assertNotNull(csv);
        // The field is quoted, its inner quotes are doubled and it is followed by a comma and a
        // newline, giving "say ""hi"", ok",
        assertEquals("\"say \"\"hi\"\", ok\",\n", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
    }
}
