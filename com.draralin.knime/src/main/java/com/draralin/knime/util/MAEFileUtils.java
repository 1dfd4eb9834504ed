package com.draralin.knime.util;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.workbench.ui.DraralinUIPlugin;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JComboBox;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.node.NodeLogger;
import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.sequence.SequenceValue;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import org.knime.chem.base.util.sdf.DataItem;
import org.knime.chem.base.util.sdf.SDFAnalyzer;
import org.knime.chem.base.util.sdf.SDFBlock;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.util.Pair;
import com.draralin.knime.type.glidegrid.GlideGridCell;
import com.draralin.knime.type.hypothesis.HypothesisValue;
import java.util.Iterator;
import java.util.Set;
import org.knime.core.node.ExecutionContext;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolValue;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import org.knime.chem.types.SmilesCell;
import org.knime.core.data.DataColumnSpec;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;
import org.knime.core.node.InvalidSettingsException;
import com.draralin.knime.type.BinaryArrayCell;
import com.draralin.knime.type.desmondtrajectory.DesmondValue;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Optional;
import org.apache.commons.codec.binary.Base64;
import org.knime.base.node.util.BufferedFileReader;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.util.FileUtil;
import com.draralin.knime.type.glidegrid.GlideGridValue;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.knime.core.node.CanceledExecutionException;
import com.draralin.knime.type.alignment.AlignmentCell;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.desmondcms.DesmondCMSCell;
import com.draralin.knime.type.desmondtrajectory.DesmondCell;
import com.draralin.knime.type.fingerprint.FingerPrintCell;
import com.draralin.knime.type.qsarmodel.QSARModelCell;
import com.draralin.knime.type.sequence.SequenceCell;
import com.draralin.knime.type.surface.SurfaceCell;
import com.draralin.knime.type.textfile.TextFileCell;
import org.json.JSONException;
import org.json.JSONWriter;
import org.knime.bio.types.PdbCellFactory;
import org.knime.chem.types.Mol2CellFactory;
import org.knime.chem.types.MolCellFactory;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SmartsCellFactory;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.node.workflow.NodeID;
import java.io.SequenceInputStream;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.node.BufferedDataContainer;
import java.util.Arrays;
import java.util.Hashtable;
import org.knime.core.data.DataColumnProperties;

@SuppressWarnings({"unchecked"})
public class MAEFileUtils {

    public static final Pattern HTML_ENTITIES_PATTERN;
    public static Map<String, String> HTML_TO_STRING;
    public static final String HTML_ENTITIES_PATTERN_STRING;
    public static NodeLogger logger = NodeLogger.getLogger(MAEFileUtils.class);

    //Utility functions

    public static final String titleDelimiter = "|||";

    /**
     * Separator to split Maestro String by molecule (_m_ct)
     */
    public static final String ctsDelimiter = "_m_ct {";

    /**
     * Key string used to retrieve all the property names available in each of
     * the imported _m_ct block.
     */
    public static final String CT_FIELDS = "ct_fields";

    /**
     * Name of the Maestro type title property
     */
    public static final String KEY_PROPERTY = "s_m_title";

    /**
     * Name of a property to add to a cell string to indicate the molecule
     * position within an MAE file
     */
    public static final String CELL_MOLECULE_INDEX_PROP = "i_knime_cell_molecule_index";

    /**
     * Property family: molecular descriptor data block.
     */
    public static final String FAMILY_SD = "sd";

    /**
     * URL file protocol prefix
     */
    public static final String FILE_PROTOCOL = "file";

    /**
     * Name of the structconvert executable
     */
    public static final String STRUCT_CONVERTER = "structconvert";

    public static String LICENSE_ERROR_MESSAGE = "";

    public static String commandLineExec = "";
    public static String commandLineExecArg = "";

    public static boolean isWindows = false;
    public static boolean isLinux = false;
    public static boolean isDarwin = false;

    public static String separator = "/";

    public static String newline = "\n";

    /**
     * The version block is followed by an empty line.
     */
    public static final String maestroHeader = new StringBuilder("{").append(newline)
            .append("  s_m_m2io_version").append(newline)
            .append("  :::").append(newline)
            .append("  2.0.0").append(newline)
            .append("}").append(newline)
            .append(newline).toString();

    static {
        HTML_TO_STRING = new HashMap<String, String>();
        HTML_TO_STRING.put("&nbsp;", " ");
        HTML_TO_STRING.put("&nbsp;&nbsp;&nbsp;&nbsp;", "\t");
        HTML_TO_STRING.put("&lt;", "<");
        HTML_TO_STRING.put("&gt;", ">");
        HTML_TO_STRING.put("&amp;", "&");
        HTML_TO_STRING.put("<br>", "\n");
        // The keys are joined unescaped into one alternation, which works only because none of
        // them holds a regex metacharacter; a new key that does would need Pattern.quote.
        HTML_ENTITIES_PATTERN_STRING = String.format("(%s)", String.join("|", HTML_TO_STRING.keySet()));
        HTML_ENTITIES_PATTERN = Pattern.compile(HTML_ENTITIES_PATTERN_STRING);
    }

    //detect the platform and the shell used to run command lines
    static {
        String osName = System.getProperty("os.name");
        if (osName.equals("Linux")) {
            isLinux = true;
        }
        if (osName.toLowerCase().startsWith("mac os x")) {
            isDarwin = true;
        }
        // Linux is matched exactly and macOS case-insensitively; any other system besides Windows
        // leaves the shell command empty.
        if (osName.equals("Linux") || osName.toLowerCase().startsWith("mac os x")) {
            commandLineExec = "sh";
            commandLineExecArg = "-c";
        } else if (osName.indexOf("Windows") >= 0) {
            commandLineExec = "cmd";
            commandLineExecArg = "/c";
            isWindows = true;
        }
    }

    public static String stripTitleDelimiter(String str) {
        if (str == null) {
            return null;
        }
        // Everything from the first "|||" on is dropped, e.g. "abc|||2" gives "abc"; null passes
        // through.
        int delInd = str.indexOf(titleDelimiter);
        if (delInd >= 0) {
            return str.substring(0, delInd);
        } else {
            return str;
        }
    }

    public static String HTML2PlainText(String htmlText) {

        Matcher matcher = HTML_ENTITIES_PATTERN.matcher(htmlText);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String matchString = matcher.group(1);
            // appendReplacement treats '$' and '\' in the replacement as group syntax, so every
            // mapped value must stay free of them.
            matcher.appendReplacement(sb, HTML_TO_STRING.get(matchString));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static String prepareStringForHTML(String str) {
        if (isWindows) {
            // '<' and '>' are escaped before "<br>" and "&nbsp;" are inserted, so the generated
            // markup is not escaped again; HTML2PlainText reverses these same entities.
            return str.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replace("\n", "<br>").replace(newline, "<br>")
                    .replace(" ", "&nbsp;");
        } else {
            return str.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replace("\n", "<br>").replace(" ", "&nbsp;");
        }
    }

    static HashSet<String> maestroTypeName = new HashSet<String>();

    static {
        maestroTypeName.add("Maestro");
        maestroTypeName.add("Sequence");
        maestroTypeName.add("Alignment");
    }

    public static boolean isMaestroType(String typeName) {
        // The comparison is exact and case-sensitive.
        return maestroTypeName.contains(typeName);
    }

    /**
     * Get the executable command as an array based on the current platform and
     * the given command line.
     *
     * @param cmdline
     * @return command as an array
     */
    public static String[] getExecArrayFromCmdLine(String cmdline) {
        // The whole command line is passed as one argument, so the shell started with "-c" or "/c"
        // does the word splitting and quoting.
        return new String[] { commandLineExec, commandLineExecArg, cmdline };
    }

    static boolean schro_has_spaces = false;

    public static String draralin = null;

    public static String mmshare_directory = null;

    static {
        setDraralin();
        SchrodFileUtils.getProductDir("mmshare").ifPresent(dir -> mmshare_directory = dir.getAbsolutePath());

        String pymol4maestro = System.getenv("PYMOL4MAESTRO");
        if (pymol4maestro != null && !pymol4maestro.isEmpty()) {
            logger.info(new StringBuilder("Detected PYMOL4MAESTRO environment variable. ")
                    .append("PyMOL installation is read from the environment instead of the one in the Preferences. ")
                    .append("PYMOL4MAESTRO='").append(pymol4maestro).append("'").toString());
            logger.info("To enable the Preference, restart KNIME after unsetting PYMOL4MAESTRO environment variable");
        }
    }
    
    public static int mmshareVersion = -1;
    public static String buildVersion;
    public static String scriptsDIR;

    static {
        if (mmshare_directory != null) {
            File compatibilityFile = new File(mmshare_directory + File.separator + "compatibility");
            if (compatibilityFile.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(compatibilityFile));
                    br.readLine();
                    String second_line = br.readLine();
                    br.close();
                    // The version is the third space-separated token of the second line, e.g. "x y
                    // 123" gives 123; only IOException is caught, and mmshareVersion stays -1 when
                    // the directory or file is absent.
                    second_line = second_line.trim();
                    String[] tokens = second_line.split(" ");
                    String versionStr = tokens[2];
                    mmshareVersion = Integer.parseInt(versionStr);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            } else {
                logger.warn(new StringBuilder("compatibility file is missing in mmshare directory: ").append(mmshare_directory).toString());
            }
        }

        buildVersion = DraralinUIPlugin.draralinPluginVersion;

        try {
            String[] tokens = DraralinUIPlugin.draralinPluginVersion.split("\\.", 4);
            // Major and minor are concatenated and the third part is zero-padded to three digits,
            // e.g. "5.1.2.qualifier" gives "51002"; if parsing fails, buildVersion keeps the raw
            // plugin version.
            buildVersion = String.format("%s%s%03d", tokens[0], tokens[1], Integer.parseInt(tokens[2]));
        } catch (Exception ex) {
            logger.warnWithFormat("Parsing plugin version failed: %s", ex.getMessage());
        }

        // Spaces in the user name become underscores, e.g. user "a b" with build 51002 gives
        // "knime_scripts_a_b_51002".
        scriptsDIR = String.format("knime_scripts_%s_%s",
                System.getProperty("user.name").replace(" ", "_"), buildVersion);
    }

    /**
     * Set draralin directory either through the preference or the environment. {@link #isDraralinSet()} returns
     * true if Draralin installation location is set. 
     * 
     */
    public static void setDraralin() {
        draralin = System.getenv("DRARALIN");
        if (draralin == null || draralin.isEmpty()) {
            draralin = DraralinUIPlugin.getPreference("draralin");
            if (draralin == null || draralin.isEmpty()) {
                // An empty preference is treated like an unset one, so isDraralinSet returns
                // false.
                draralin = null;
                logger.error("Draralin Knime plugins: Neither DRARALIN environment nor preference is set. "
                        + "You can set DRARALIN installation location in the Draralin Preferences.");
            } else {
                logger.info("Draralin installation is read from Preferences. DRARALIN='" + draralin + "'");
            }
        } else {
            logger.info(new StringBuilder("Detected DRARALIN environment variable. ")
                    .append("Draralin installation is read from the environment instead of the one in the Preferences. ")
                    .append("DRARALIN='").append(draralin).append("'").toString());
            logger.info("To enable the Preference, restart KNIME after unsetting DRARALIN environment variable");
        }

        if (draralin == null) {
            return;
        }

        // Spaces are detected after trimming, and backslashes become '/' on Windows so paths join
        // with separator.
        draralin = draralin.trim();
        schro_has_spaces = draralin.contains(" ");

        if (isWindows) {
            draralin = draralin.replace("\\", "/");
        }

        // Only one trailing '/' is removed, so "%s/run" joins with a single slash.
        if (draralin.endsWith("/")) {
            draralin = draralin.substring(0, draralin.length() - 1);
        }
    }

  /*
   * Check to see if DRARALIN is set
   */
    public static boolean isDraralinSet() {
        if (draralin != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Built once at class load from the value setDraralin left during the earlier static block,
     * so a later setDraralin call does not change this path or DRARALIN_UTILITIES.
     */
    public final static String DRARALIN_RUN = String.format("%s%srun", draralin, separator);

    public final static String DRARALIN_UTILITIES = String.format("%s%sutilities%s", draralin, separator, separator);

    @SuppressWarnings("unchecked")
    static HashMap<String, String>[] creationLookup = new HashMap[2];
    @SuppressWarnings("unchecked")
    static HashMap<String, String>[] typeLookup = new HashMap[2];
    @SuppressWarnings("unchecked")
    static HashMap<String, Integer>[] whichOutputLookup = new HashMap[2];
    /**
     * refColumnName is keyed by the type names from typeLookup, not by block names.
     */
    @SuppressWarnings("unchecked")
    static HashMap<String, String>[] refColumnName = new HashMap[2];
    @SuppressWarnings("unchecked")
    static HashMap<String, String>[] uniqueColumnName = new HashMap[2];

    /**
     * Matches a property type prefix: one of s, i, r, b, m, or "sd", followed by an underscore.
     */
    static String pattern = "^([sirbm]|sd)_";
    static Pattern p = Pattern.compile(pattern);

    // index 0: structure (CT) blocks, index 1: sequence blocks
    static {
        creationLookup[0] = new HashMap<String, String>();
        creationLookup[0].put("f_m_ct", "CTTable-map");
        creationLookup[0].put("p_m_ct", "CTTable-map");
        creationLookup[0].put("m_atom", "Atom-map");
        creationLookup[0].put("m_bond", "Bond-map");
        creationLookup[1] = new HashMap<String, String>();
        creationLookup[1].put("m_psp_seq", "Sequence-map");
        creationLookup[1].put("f_psp_seq", "Sequence-map");
        creationLookup[1].put("psp_sequence", "SequenceData-map");

        typeLookup[0] = new HashMap<String, String>();
        typeLookup[0].put("f_m_ct", "CTTable");
        typeLookup[0].put("p_m_ct", "CTTable");
        typeLookup[0].put("m_atom", "Atom");
        typeLookup[0].put("m_bond", "Bond");
        typeLookup[1] = new HashMap<String, String>();
        typeLookup[1].put("m_psp_seq", "Sequence");
        typeLookup[1].put("f_psp_seq", "Sequence");
        typeLookup[1].put("psp_sequence", "SequenceEntry");

        whichOutputLookup[0] = new HashMap<String, Integer>();
        whichOutputLookup[0].put("f_m_ct", new Integer(0));
        whichOutputLookup[0].put("p_m_ct", new Integer(0));
        whichOutputLookup[0].put("m_atom", new Integer(1));
        // The values are output indices, so blocks mapped to the same number share one output.
        whichOutputLookup[0].put("m_bond", new Integer(2));
        whichOutputLookup[1] = new HashMap<String, Integer>();
        whichOutputLookup[1].put("f_psp_align", new Integer(0));
        whichOutputLookup[1].put("m_psp_seq", new Integer(1));
        whichOutputLookup[1].put("f_psp_seq", new Integer(1));
        whichOutputLookup[1].put("psp_sequence", new Integer(2));

        uniqueColumnName[0] = new HashMap<String, String>();
        uniqueColumnName[0].put("m_atom", "atom-id");
        uniqueColumnName[0].put("m_bond", "bond-id");
        uniqueColumnName[1] = new HashMap<String, String>();
        uniqueColumnName[1].put("psp_sequence", "sequence-id");

        refColumnName[0] = new HashMap<String, String>();
        refColumnName[0].put("CTTable", "ct-id");
        refColumnName[0].put("Atom", "ct-id");
        refColumnName[0].put("Bond", "ct-id");
        refColumnName[1] = new HashMap<String, String>();
        refColumnName[1].put("Sequence", "seq-id");
        refColumnName[1].put("SequenceEntry", "seq-entry-id");
    }

    static Random rand = new Random();

    static int exitVal = -1;

    // binary nibble to hexadecimal digit
    static HashMap<String, String> hexLookup = new HashMap<String, String>();

    static {
        // Keys must be exactly four binary digits, zero-padded on the left.
        hexLookup.put("0000", "0");
        hexLookup.put("0001", "1");
        hexLookup.put("0010", "2");
        hexLookup.put("0011", "3");
        hexLookup.put("0100", "4");
        hexLookup.put("0101", "5");
        hexLookup.put("0110", "6");
        hexLookup.put("0111", "7");
        hexLookup.put("1000", "8");
        hexLookup.put("1001", "9");
        hexLookup.put("1010", "A");
        hexLookup.put("1011", "B");
        hexLookup.put("1100", "C");
        hexLookup.put("1101", "D");
        hexLookup.put("1110", "E");
        hexLookup.put("1111", "F");
    }

    public static String prepareScriptCmd(String script) {
        return String.format("%s %s%s%s", DRARALIN_RUN, getenv("DRARALIN_KNIME_SCRIPTS"), separator, script);
    }

    /**
     * Only DRARALIN_KNIME_SCRIPTS and DRARALIN are resolved here; any other name comes from
     * the process environment and may be null.
     */
    public static String getenv(String env) {

        String ret = "";
        if (env.equals("DRARALIN_KNIME_SCRIPTS")) {
            String tmpDir = DraralinUIPlugin.getPreference("temp.dir");
            File scriptsDir = new File(tmpDir, scriptsDIR);
            ret = scriptsDir.getAbsolutePath();
        } else {
            if (env.equals("DRARALIN")) {
                ret = draralin;
            } else {
                ret = System.getenv(env);
            }
        }

        if (isWindows && ret != null) {
            ret = ret.replace("\\", "/");
        }

        return ret;
    }

    /*
     * convert the file name to use forward slashes on Windows
     */
    public static String convertFileName(String fn) {
        if (MAEFileUtils.isWindows) {
            String ret = fn;
            ret = ret.replace("\\", "/");
            return ret;
        } else {
            return fn;
        }
    }

    /**
     * Short form the property name with only the property name without the type and family.
     * For example, shortenPropertyName("s_sd_name") will return "name".
     * @param propertyName Full name of the property.
     * @return The property name without its type and family.
     */
    public static String shortenPropertyName(String propertyName) {
        String ret = propertyName;
        // The lazy family group stops at the second underscore, so "s_m_my_prop" gives "my_prop";
        // a name with no match, such as "title", is returned unchanged.
        String pattern = "[irsb]_.+?_(.+)";
        Matcher m = Pattern.compile(pattern).matcher(propertyName);
        if(m.find()) {
            ret = m.group(1);
        }
        return ret;
    }

    /**
     * Make property name more human readable.
     * Delegated to shortenPropertyName.
     *
     * @param internalName Internal property name, e.g. b_sd_list_0
     * @return Human readable form
     */
    public static String internalToDisplayName(String internalName) {
        String displayName = shortenPropertyName(internalName);
        String nonExistingSeq = "$$$$";
        // An escaped "\_" survives as a literal underscore and every other underscore becomes a
        // space, e.g. "s_sd_a\_b_c" gives "a_b c"; the placeholder must never occur in a property
        // name.
        return displayName.replace("\\_", nonExistingSeq).replace("_", " ").replace(nonExistingSeq, "_");
    }

    /**
     * Convert property name back to the internal form
     * Reverses internalToDisplayName.
     *
     * @param displayName Human readable name
     * @return Internal name
     */
    public static String displayToInternalName(String displayName) {
        // Underscores are escaped before spaces turn into underscores, otherwise the new
        // underscores would be escaped too; "a_b c" gives "a\_b_c".
        return displayName.replace("_", "\\_").replace(" ", "_");
    }

    /**
     * Convert display name (already without _type_ and family) to internal name (with _ and _) via displayToInternalName
     * And construct the full name property name.
     *
     * @param displayName Human readable name
     * @param type One letter type code
     * @param family Family
     * @return Full internal property name
     */
    public static String displayToInternalName(String displayName, String type, String family) {
        // For example "name", "s" and "sd" give "s_sd_name".
        return String.format("%s_%s_%s", type, family, displayToInternalName(displayName));
    }


    /*
     * #############################################################
     * ############### Utilities on JComboBox        ###############
     * #############################################################
     */


    /*
     * Remove the item from the combo box if it is already available at location different than 0.
     * Then, insert it at location 0.
     */
    @SuppressWarnings("unchecked")
    public static void addItemAtBeginning(JComboBox cb, String item) {

        //remove the item if available
        for (int i = 0; i < cb.getItemCount(); i++) {
            // Only the first equal entry is removed, and the item is always reinserted at index 0,
            // so one copy ends up at the top.
            if (cb.getItemAt(i).equals(item)) {
                cb.removeItemAt(i);
                break;
            }
        }

        //insert at 0
        cb.insertItemAt(item, 0);
    }

    public static String getKeyString(DataCell keyCell) {
        // The cell must implement StringValue; its text is trimmed before the key is read.
        String strValue = ((StringValue)keyCell).getStringValue().trim();
        return getKeyStringWithType(keyCell.getType(), strValue);
    }

        public static String getKeyStringWithType(DataType dType, String cellStr) {
        TypeObject cellType = TypeObject.get(dType);
        NodeUtils.TypeEnum dataType = cellType.getTypeEnum();
        return getKeyStringWithType(dataType, cellStr);
    }

    public static String getKeyStringWithType(NodeUtils.TypeEnum type, String cellStr) {
        String keyString = "";

        if (cellStr == null || cellStr.trim().isEmpty()) {
            return null;
        }

        BufferedReader br = null;
        String str = null;
        switch (type) {

            case MAESTRO:
                keyString = getPropertyFromMAEString(MAEFileUtils.KEY_PROPERTY, cellStr);
                if (keyString != null) {
                    keyString = keyString.trim();
                }
                break;

            case MOL:
                //first line of the SDF
                keyString = cellStr.substring(0, cellStr.indexOf("\n")).trim();
                break;

            case SD:
                //first line of the SDF
                keyString = cellStr.substring(0, cellStr.indexOf("\n")).trim();
                break;

            case MOL2:
                //first line after the first @ record line
                boolean cont2 = true;
                br = new BufferedReader(new StringReader(cellStr));
                try {
                    while (cont2 && br.ready()) {
                        str = br.readLine();
                        if (str == null) {
                            break;
                        }

                        // Blank and '#' comment lines are skipped; the line after the first '@'
                        // record is the name, and without any '@' line the key stays empty.
                        if ((str.trim().length() == 0) || str.startsWith("#")) {
                            continue;
                        }

                        if (str.startsWith("@")) {
                            keyString = br.readLine();
                            if (keyString != null) {
                                keyString = keyString.trim();
                            }
                            cont2 = false;
                        }
                    }
                    br.close();
                } catch (IOException e) {
                }
                break;

            case SMILES:
                // A second whitespace token is taken as the title, e.g. "CCO ethanol" gives
                // "ethanol"; a lone SMILES such as "CCO" is its own key.
                StringTokenizer st = new StringTokenizer(cellStr, " \t", false);
                keyString = st.nextToken();
                if (st.hasMoreTokens()) {
                    String nextTok = st.nextToken().trim();
                    keyString = nextTok;
                }
                break;

            case PDB:
                boolean cont = true;
                br = new BufferedReader(new StringReader(cellStr));
                try {
                    while (cont && br.ready()) {
                        str = br.readLine();
                        if (str == null) {
                            cont = false;
                        } else if (str.indexOf("TITLE") >= 0) {
                            st = new StringTokenizer(str);
                            st.nextToken();
                            keyString = st.nextToken().trim();

                            cont = false;
                            break;
                        }
                    }
                    br.close();
                } catch (IOException e) {
                }
                break;

            default:
                keyString = cellStr.trim();
                break;
        }

        // An empty key is returned as "", not null; only null or blank input gives null.
        if (keyString != null && keyString.isEmpty()) {
            logger.debug("Cell's key string is empty.");
        }

        return keyString;
    }

        public static String setKeyStringWithType(DataType dt, String keyCell, String key) {
        TypeObject cellType = TypeObject.get(dt);
        NodeUtils.TypeEnum dataType = cellType.getTypeEnum();
        return setKeyStringWithType(dataType, keyCell, key);
    }

    /**
     * Set to essentially nothing but still not be an empty string
     */
    public static String setKeyStringToNothingWithType(DataType dt, String keyCell) {
        if (dt.isCompatible(MaestroValue.class)) {
            // Maestro gets a literal pair of double quotes as its empty title, so the s_m_title
            // value in the block is not blank; other types get an empty key.
            return setKeyStringWithType(NodeUtils.TypeEnum.MAESTRO, keyCell, "\"\"");
        } else {
            return setKeyStringWithType(dt, keyCell, "");
        }


    }

        public static String setKeyString(DataCell dCell, String key) {
        TypeObject cellType = TypeObject.get(dCell.getType());
        NodeUtils.TypeEnum typeEnum = cellType.getTypeEnum();
        String cellStr = ((StringValue)dCell).getStringValue();
        return setKeyStringWithType(typeEnum, cellStr, key);
    }

        public static String setKeyStringWithType(NodeUtils.TypeEnum dataType, String keyCell, String key) {
        String keyString = "";

        if (keyCell == null || keyCell.equals(DataType.getMissingCell())) {
            return null;
        }

        switch (dataType) {

            case MAESTRO:
                String keyStr = key;
                // A key with spaces is wrapped in double quotes, and a quoted key without spaces
                // is unquoted, e.g. my title becomes "my title" and "abc" becomes abc; the literal
                // "" is kept as the empty title.
                if (key != null && !(key.startsWith("\"") && key.endsWith("\"") ) && key.contains(" ")) {
                    keyStr = "\"" + key + "\"";
                }                
                if (key != null && key.startsWith("\"") && key.endsWith("\"")
                        && !key.contains(" ") && !key.equals("\"\"") ) {
                    keyStr = key.substring(1, key.length() - 1);
                }
                // A failure here is swallowed and the empty keyString is returned.
                try {
                    keyString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString(MAEFileUtils.KEY_PROPERTY, keyStr, keyCell);
                } catch (Exception e) {
                }
                break;

            case MOL:
                keyString = MAEFileUtils.setTitleForSdf(keyCell, key);
                break;

            case SD:
                // The SDF record terminator "$$$$" is appended only when the record does not
                // already end with it.
                if (keyCell.trim().endsWith("$$$$")) {
                    keyString = MAEFileUtils.setTitleForSdf(keyCell, key);
                } else {
                    keyString = MAEFileUtils.setTitleForSdf(keyCell, key) + "$$$$" + newline;
                }
                break;

             case MOL2:
                 keyString = MAEFileUtils.setTitleForMol2(keyCell, key);
                break;

            case SMILES:
                // The first token (the SMILES) is kept and the rest is replaced by the key, e.g.
                // "CCO old name" with key "x" gives "CCO x".
                StringTokenizer st = new StringTokenizer(keyCell, " \t", false);
                keyString = st.nextToken();
                keyString += " " + key;
                break;

            case PDB:
                StringBuffer sb = new StringBuffer();
                String str = null;

                boolean cont2 = true;
                BufferedReader br = new BufferedReader(new StringReader(keyCell));

                try {
                    while (cont2 && br.ready()) {
                        str = br.readLine();

                        if (str != null) {
                            if (str.indexOf("TITLE") >= 0) {
                                st = new StringTokenizer(str);
                                st.nextToken();
                                // "TITLE" plus five spaces is ten characters, so the key starts in
                                // column 11 as PDB TITLE records require; every line containing
                                // "TITLE" is replaced.
                                sb.append("TITLE     " + key + newline);
                            } else {
                                // Lines are rewritten with newline, so the output uses "\n" line
                                // ends whatever the input used.
                                sb.append(str + newline);
                            }
                        } else {
                            cont2 = false;
                        }
                    }
                    br.close();
                } catch (IOException e) {
                }
                keyString = sb.toString();
                break;

            default:
                keyString = keyCell;
                break;
        }

        return keyString;
    }


    /**
     * The title serves as the key. Null when the text has no s_m_title field.
     */
    public static String getKeyStringMAEFromString(String keyString)
    {
        String kS = MAEFileUtils.getPropertyFromMAEString("s_m_title",
                keyString);
        return kS;
    }

    public static void computeMaestroValueInfo(MaestroValue mc) {
        computeMaestroValueInfo(mc, null);
    }

    /**
     * Counts non-overlapping occurrences anywhere in the text, so any block name ending in "_m_ct
     * {" counts. Empty text gives 0.
     */
    public static int computeMaestroNumCTsInString(String mcstr) {
        String ctStart = "_m_ct {";
        int pl;
        int numCTs = 0;
        int currPlace = 0;
        while ((pl=mcstr.indexOf(ctStart, currPlace))>=0) {
            numCTs++;
            currPlace = pl + ctStart.length();
        }
        return numCTs;
    }


    /**
     * Results are cached on the value: once the CT info flag is set, later calls do nothing.
     * mcstrArg lets a caller pass text it already has instead of reading it from the value again.
     */
    public static void computeMaestroValueInfo(MaestroValue mc,
                                                String mcstrArg) {
        if (!mc.isCTInfoSet()) {
            int numCTs = 0;
            String mcstr = "";
            if (mcstrArg == null)
                mcstr = mc.getStringValue();
            else
                mcstr = mcstrArg;

            numCTs = computeMaestroNumCTsInString(mcstr);
            mc.setNumberOfCts(numCTs);
            // Title, atom and bond counts are set only for a single CT. With several CTs, only the
            // CT count is set.
            if (numCTs == 1) {
                Object titleValue =
                    getPropertyFromMAEString("s_m_title", mcstr);
                if (titleValue instanceof String)
                    mc.setTitle((String)titleValue);
                else
                    mc.setTitle(null);

                mc.setNumberOfAtoms(
                    getMAENumberOf("m_atom[", mcstr));
                mc.setNumberOfBonds(
                        getMAENumberOf("m_bond[", mcstr));

            }
            mc.setCTInfoSet(true);
        }
    }

    public static void computeMaestroValueInfo(AlignmentValue ac) {
        computeMaestroValueInfo(ac, null);
    }

    /**
     * Like the Maestro version: counts "f_psp_align" occurrences, and for exactly one alignment
     * also counts every "m_psp_seq" substring as a sequence.
     */
    public static void computeMaestroValueInfo(AlignmentValue ac,
                                                String acstrArg) {
        if (!ac.isAlignmentInfoSet()) {
            String alignmentStart = "f_psp_align";
            int pl;
            int numAlignments = 0;
            int currPlace = 0;
            String acstr = "";
            if (acstrArg == null)
                acstr = ac.getStringValue();
            else
                acstr = acstrArg;

            while ((pl=acstr.indexOf(alignmentStart, currPlace))>=0) {
                numAlignments++;
                currPlace = pl + alignmentStart.length();
            }
            ac.setNumberOfAlignments( numAlignments );
            if (numAlignments == 1) {
                int numSequences = 0;
                String seqStart = "m_psp_seq";
                currPlace = 0;
                while ((pl=acstr.indexOf(seqStart, currPlace))>=0) {
                    numSequences++;
                    currPlace = pl + seqStart.length();
                }
                ac.setNumberOfSequences(numSequences);
            }
            ac.setAlignmentInfoSet(true);
        }
    }


    public static void computeMaestroValueInfo(SequenceValue sc) {
        computeMaestroValueInfo(sc, null);
    }

    /**
     * Sequence name and length are filled only when exactly one "f_psp_seq" occurs. The length is
     * the bracketed number after "psp_sequence[", or -1 when there is none.
     */
    public static void computeMaestroValueInfo(SequenceValue sc,
                                                String scstrArg) {
        if (!sc.isSeqInfoSet()) {
            String seqStart = "f_psp_seq";
            int numSeqs = 0;
            int pl;
            int currPlace = 0;
            String scstr = "";
            if (scstrArg == null)
                scstr = sc.getStringValue();
            else
                scstr = scstrArg;
            while ((pl=scstr.indexOf(seqStart, currPlace))>=0) {
                numSeqs++;
                currPlace = pl + seqStart.length();
            }
            sc.setNumberOfSeq(numSeqs);

            if (numSeqs == 1) {
                Object seqNameValue =
                    getPropertyFromMAEString("s_psp_seq_name", scstr);
                if (seqNameValue instanceof String)
                    sc.setSeqName((String)seqNameValue);
                else
                    sc.setSeqName( null);

                sc.setSequenceLength(getMAENumberOf("psp_sequence[",scstr));
            }
            sc.setSeqInfoSet(true);
        }
    }

    /**
     * Returns the integer between propertyString and the next "]" on the first line containing
     * propertyString, e.g. "m_atom[24] {" with "m_atom[" gives 24. Returns -1 when no line matches
     * or when a line has no "]" after the match. A line whose number does not parse is reported
     * and the search goes on.
     */
    public static int getMAENumberOf(String propertyString,
                                     String maeString) {
        BufferedReader br =
            new BufferedReader(new StringReader(maeString));

        String str;

        try {
            while ((str = br.readLine()) != null) {
                int len = 0;
                StringTokenizer st = new StringTokenizer(str,
                                                         " \n\r", true);
                String firstTok = "";
                while (st.hasMoreElements()) {
                    firstTok = st.nextToken();
                    len += firstTok.length();
                    if (firstTok.trim().length() > 0)
                        break;
                }

                int idxOf = -1;
                if (!(str.trim().startsWith("\"") && str.trim().endsWith("\"")))
                if ((idxOf = str.indexOf("#", len)) >= 0)
                    str = str.substring(0, idxOf);

                int idxOf1 = -1;
                if (str.trim().length() != 0)
                    if ((idxOf1 = str.trim().indexOf(propertyString)) >= 0) {
                        str = str.trim().substring(idxOf1 + propertyString.length());
                        str = str.substring(0,str.indexOf("]"));
                        try {
                            return Integer.parseInt(str);
                        }
                        catch (NumberFormatException nfe) {
                            System.out.println("str=" + str);
                            nfe.printStackTrace();
                        }
                    }
            }

            br.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Null when the property is not found in the first CT.
     */
    public static String getPropertyFromMAECell(String propertyString,
                                         MaestroValue maeCell) {
        Object ret = getPropertyFromMAEString( propertyString, 
             maeCell.getStringValue());
        if (ret != null)
            return ret.toString();
        return null;
    }
    
    public static DataCell getPropertyDataCellFromSD(
              DataType dt, String propertyString, DataValue sdCell) {
        try {
            if (sdCell instanceof SdfValue) {
                SdfValue sdVal = (SdfValue)sdCell;
                SDFBlock sdfBlock = SDFAnalyzer.analyzeSDF(sdVal.toString());
                sdfBlock.getProperties();
            }
         } catch (Exception e) {
        }
        return DataType.getMissingCell();
    }

    
    /**
     * Column type follows the name prefix: i_ gives int, r_ gives double, s_ gives string. Names
     * with any other prefix add no column.
     */
    public static void addAllPropertiesToColumnSpecCreator(String allProps[],
            Vector<DataColumnSpecCreator> dataColumnSpecCreator) {
        String displayName = "";
        for (String prop:allProps) {
            displayName = internalToDisplayName(prop);
            if (prop.startsWith("i_"))
                    dataColumnSpecCreator.add(
	                    new DataColumnSpecCreator(displayName,
	                            IntCell.TYPE));
            else if (prop.startsWith("r_"))
                    dataColumnSpecCreator.add(
                           new DataColumnSpecCreator(displayName,
                                   DoubleCell.TYPE));
            else if (prop.startsWith("s_"))
                    dataColumnSpecCreator.add(
                           new DataColumnSpecCreator(displayName,
                                   StringCell.TYPE));
        }
    }

    /**
     * Infers a column type per SDF property: "12" becomes Int, "1.5" or "3000000000" becomes
     * Double, anything else becomes String. Returns null when the SDF block cannot be parsed.
     */
    public static List<Pair<String, DataType>> getProperties(SdfValue sdfCell) {
     // the list that contains the properties and the types
        List<Pair<String, DataType>> properties = new ArrayList<Pair<String, DataType>>();
       
        SDFBlock sdfBlock = null;
        Map<String, DataItem> props = null;
        try {
           sdfBlock = SDFAnalyzer.analyzeSDF(sdfCell.getSdfValue());
           props = sdfBlock.getProperties();
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
            return null;
        }
        for (String property : sdfBlock.getProperties().keySet()) {
            DataItem dItem = props.get(property);
            try {
              Integer.parseInt(dItem.getValue().toString());
              properties.add(Pair.create(property, IntCell.TYPE)); 
            } catch (NumberFormatException nfEx) {
                try {
                 Double.parseDouble(dItem.getValue().toString());
                 properties.add(Pair.create(property, DoubleCell.TYPE)); 
                } catch (NumberFormatException nfEx1) {
                    properties.add(Pair.create(property, StringCell.TYPE)); 
                }
            }
            
        }  
        return properties;
    }
    
    
    /**
     * Yields exactly one cell per entry in properties, in the same order; absent or null values
     * become missing cells. Returns null when the SDF block cannot be parsed.
     */
    public static List<DataCell> getPropertiesAsCells(SdfValue sdfCell,
            List<Pair<String, DataType>> properties, boolean tryConversion) {
        List<DataCell> cells = new ArrayList<DataCell>();
        SDFBlock sdfBlock = null;
        Map<String, DataItem> sdfProperties = null;
        try {
           sdfBlock = SDFAnalyzer.analyzeSDF(sdfCell.getSdfValue());
           sdfProperties = sdfBlock.getProperties();
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
            return null;
        }
        for (Pair<String, DataType> property : properties) {
            DataItem dItem = sdfProperties.get(property.getFirst());
            if (dItem == null || dItem.getValue() == null) {
                cells.add(DataType.getMissingCell()); 
                continue;
            }
            String value = dItem.getValue().toString();
            DataType dType = property.getSecond();
            // For the Maestro type, the property value is passed to readFileIntoString and that
            // result is passed to createMaestroInstance.
            if (dType.equals(MaestroCell.TYPE)) {
                cells.add(createMaestroInstance(readFileIntoString(value)));
                continue;
            }
            if (dType.equals(IntCell.TYPE)) {
                DataCell cell = DataType.getMissingCell();
                try {
                  cell = new IntCell(Integer.valueOf(value));
                } catch (NumberFormatException nfEx) {
                    // With tryConversion, an int value written as a whole number with zeros after
                    // the point, e.g. "42.000", is accepted as 42, and any other bad value is
                    // rethrown. Without tryConversion, the error is logged and the cell stays
                    // missing.
                    if (tryConversion)  {
                        Matcher m1 = Pattern.compile("^(\\d+)\\.0+$").matcher(value);
                        if (m1.find()) { cell = new IntCell(Integer.valueOf(m1.group(1))); } else {throw nfEx;}  
                    } else  { 
                      logger.error(nfEx.getMessage());
                    }
                }
                cells.add(cell); 
                continue;
            }
            if (dType.equals(DoubleCell.TYPE)) {
                DataCell cell = DataType.getMissingCell();
                try {
                   cell = new DoubleCell(Double.valueOf(value));
                } catch (NumberFormatException nfEx) {
                    // With tryConversion, a bad double is rethrown instead of becoming a logged
                    // missing cell.
                    if (tryConversion) throw nfEx;
                    else logger.error(nfEx.getMessage());
                } 
                cells.add(cell); 
                continue;
            }
            if (dType.equals(StringCell.TYPE)) {
                cells.add(new StringCell(value)); 
                continue;
            }
            logger.warnWithFormat("Unsupported DataType:%s", dType.toPrettyString());
            cells.add(DataType.getMissingCell()); 
        }
        return cells;
    }
    
    /**
     * Every branch adds one cell per entry in allProps, in order. Unknown prefixes, absent
     * properties, cells that are neither Maestro nor SDF, and an SDF block that cannot be parsed
     * all yield missing cells.
     */
    public static void addAllPropertiesToDataCells(String allProps[],
            Vector allDataCells, DataCell dataCell) {
        if (dataCell instanceof MaestroValue) {
            for (int i=0; i < allProps.length; i++) {
               String prop = allProps[i];
               if (prop.startsWith("i_"))
                  allDataCells.add( 
                           getPropertyDataCellFromMAE(
                              DataType.getType(IntCell.class), prop, dataCell));
               else if (prop.startsWith("r_")) {
                   allDataCells.add(getPropertyDataCellFromMAE(
                              DataType.getType(DoubleCell.class), prop,
                              dataCell));
               } else if (prop.startsWith("s_")) {
                   allDataCells.add(getPropertyDataCellFromMAE(
                          DataType.getType(StringCell.class), prop, dataCell));
               } else {
                   allDataCells.add(DataType.getMissingCell());
               }
            }
        } else if (dataCell instanceof SdfValue) {
            SdfValue sdVal = (SdfValue)dataCell;

            SDFBlock sdfBlock = null;
            Map<String, DataItem> props = null;
            try {
              sdfBlock = SDFAnalyzer.analyzeSDF(sdVal.toString());
              props = sdfBlock.getProperties();
            } catch (Exception ex) {
                for (int k=0; k < allProps.length; k++) {
                    allDataCells.add(DataType.getMissingCell());
                }
                return;
            }
            
            for (int i=0; i < allProps.length; i++) {
                String prop = allProps[i];
                DataItem di = props.get(prop);
                if (di != null) {
                    // Unlike the Maestro branch, a value that does not parse as its prefix's type
                    // throws out of this method, leaving only the earlier cells added.
                    if (prop.startsWith("i_"))
                      allDataCells.add(
                       new IntCell(
                         Integer.valueOf(di.getValue().toString())));
                    else if (prop.startsWith("r_"))
                      allDataCells.add(
                       new DoubleCell(
                         Double.valueOf(di.getValue().toString())));
                    else
                      if (prop.startsWith("s_"))
                       allDataCells.add(new StringCell(di.getValue().toString()));
                      else 
                        allDataCells.add(DataType.getMissingCell());
                }
                else
                   allDataCells.add(DataType.getMissingCell());
            }
        } else {
            for (int i=0; i < allProps.length; i++) {
                allDataCells.add(DataType.getMissingCell());
            }
        }
    }

    /**
     * Any failure gives a missing cell, including an absent property or text that does not parse,
     * such as "3.0" for an int type.
     */
    public static DataCell getPropertyDataCellFromMAE(
            DataType dt, String propertyString, DataValue maeCell) {
        try {
            if (maeCell instanceof MaestroValue) {
                Object propObj = getPropertyFromMAECell(propertyString, (MaestroValue)maeCell);
                String propStr = propObj.toString(); 
                // IntCell also implements DoubleValue, so the int test must come before the double
                // test, or int columns would get DoubleCells.
                if (dt.isCompatible(IntValue.class)) {
                	int val = Integer.valueOf(propStr);
                    return new IntCell(val);
                } else if (dt.isCompatible(DoubleValue.class)) {
                	double val = Double.valueOf(propStr);
                    return new DoubleCell(val);
                } else if (dt.isCompatible(StringValue.class)) {
                	return new StringCell(propStr);
                }
            }
        } catch (Exception e) { }
        return DataType.getMissingCell();
    }

    
    /**
     * Walks only the first CT block: its header lines up to ":::" name the fields, and the lines
     * after it hold the values in the same order. For a header of s_m_title, r_x and values "foo",
     * 1.5, asking for r_x gives fieldNumber 1 and returns "1.5". Returns null when the text is
     * null or the value is not reached.
     */
    public static String getPropertyFromMAEString(String propertyString,
                                                  String maeString)
    {
        if (maeString == null)
            return null;

        BufferedReader br = new BufferedReader(new StringReader(maeString));

        String str;

        try
        {
            boolean inside_ct = false;
            boolean gettingFieldNumber = false;
            boolean gotoSeparator = false;
            boolean getField = false;
            int fieldNumber = -1;

            int currField = 0;

            while ((str = br.readLine()) != null)
            {
                int len = 0;
                StringTokenizer st = new StringTokenizer(str, " \n\r", true);
                String firstTok = "";
                while (st.hasMoreElements()) {
                    firstTok = st.nextToken();
                    len += firstTok.length();
                    if (firstTok.trim().length() > 0)
                        break;
                }

                int idxOf = -1;
                // Text after '#' is dropped as a comment, but the search starts after the first
                // token and skips lines that are wholly quoted, so a '#' inside a quoted value
                // survives.
                if (!(str.trim().startsWith("\"") && str.trim().endsWith("\"")))
                if ((idxOf = str.indexOf("#", len)) >= 0)
                    str = str.substring(0, idxOf);

                // Once values are being read, lines that are blank after comment stripping still
                // reach the value counter.
                if (getField || (str.trim().length() != 0))
                {
                    if (!inside_ct)
                    {
                        // Matches only when "_m_ct {" starts at the second character, so the block
                        // line must begin at column 0 with a one-character prefix such as "f_m_ct
                        // {".
                        if (str.startsWith("_m_ct {", 1))
                        {
                            inside_ct = true;
                            gettingFieldNumber = true;
                            fieldNumber = 0;
                        }
                    }
                    else
                    {
                        if (gettingFieldNumber)
                        {
                            // Counts every header line before the requested name, so fieldNumber
                            // becomes that name's zero-based position. If the name is absent,
                            // counting runs to the end of the text and the method returns null.
                            if (!str.trim().equals(propertyString))
                                fieldNumber++;
                            else
                            {
                                gettingFieldNumber = false;
                                gotoSeparator = true;
                            }
                        }
                        else
                        {
                            if (gotoSeparator)
                            {
                                if (str.trim().equals(":::"))
                                {
                                    gotoSeparator = false;
                                    getField = true;
                                    if (fieldNumber < 0)
                                    {
                                        System.out.println("WARNING: " +
                                                           "Field '" +
                                                           propertyString +
                                                           "' not found in CT");
                                        return null;
                                    }
                                }
                            }
                            else
                            {
                                if (getField)
                                {
                                    String strC = str.trim();
                                    String origStr = strC;
                                    // A fully quoted single-line value loses its quotes. A value
                                    // whose closing quote is on a later line is returned with its
                                    // quotes and with the lines joined by newline.
                                    if (strC.startsWith("\"")) {
                                        // in MAE files quoted strings can
                                        // span multiple lines so it is
                                        // necessary to take this special
                                        // care

                                        if (strC.endsWith("\"")) {
                                            origStr = strC.substring(
                                                            1,strC.length()-1);
                                        } else {
                                            String tmpStr = "";
                                            strC = strC + newline;
                                            tmpStr = br.readLine();
                                            if (tmpStr != null)
                                                strC = strC +
                                                       tmpStr +
                                                       newline;
                                            while (
                                                   tmpStr != null &&
                                                   !tmpStr.trim().
                                                      endsWith("\"")) {
                                                tmpStr = br.readLine();
                                                if (tmpStr != null)
                                                    strC = strC + tmpStr +
                                                           newline;
                                            }
                                            origStr = strC;
                                        }
                                    }
                                    if (currField == fieldNumber)
                                    {
                                        return origStr;
                                    }
                                    else
                                        currField++;
                                }
                            }
                        }
                    }
                }
            }
            br.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;

    }

   
    /**
     * Adds propertyName as the last header line of the first CT block and propertyValue after that
     * block's existing values; every later line is copied unchanged. Output lines always end in
     * "\n", including the last one. With no CT block the input is returned re-joined. After an
     * exception, only the lines collected so far are returned.
     */
    public static String addPropertyToMAEString(String propertyName,
                                                String propertyValue,
                                                String maeString)
    {
        if (maeString == null)
            return null;

        Vector<String> allRetStr = new Vector<String>();
        int allRetStrLength = 0;

        BufferedReader br = new BufferedReader(new StringReader(maeString));
        String str, origStr;

        try
        {
            boolean inside_ct = false;
            boolean gettingFieldNumber = false;
            boolean gotoSeparator = false;
            boolean getField = false;
            boolean finishByCopyingRest = false;
            boolean settingField = false;
            int fieldNumber = -1;
            int countFields = 0;

            int currField = 0;

            while ((str = br.readLine()) != null)
            {
                origStr = str + "\n";

                if (finishByCopyingRest)
                {
                    allRetStr.add(origStr);
                    allRetStrLength += origStr.length();
                    continue;
                }
                int len = 0;
                StringTokenizer st = new StringTokenizer(str, " \n\r", true);
                String firstTok = "";
                while (st.hasMoreElements()) {
                    firstTok = st.nextToken();
                    len += firstTok.length();
                    if (firstTok.trim().length() > 0)
                        break;
                }

                int idxOf = -1;
                if (!(str.trim().startsWith("\"") && str.trim().endsWith("\"")))
                if ((idxOf = str.indexOf("#", len)) >= 0)
                    str = str.substring(0, idxOf);

                if (str.trim().length() == 0)
                {
                    allRetStr.add(origStr);
                    allRetStrLength += origStr.length();
                }
                else
                {

                    if (!inside_ct)
                    {
                        if (str.startsWith("_m_ct {", 1))
                        {
                            inside_ct = true;
                            gettingFieldNumber = true;
                            fieldNumber = 0;
                        }
                    }
                    else
                    {
                        if (gettingFieldNumber)
                        {
                            // fieldNumber ends as the count of non-blank header lines, which is
                            // also the index the new value must take.
                            if (!str.trim().equals(":::"))
                            {
                                fieldNumber++;
                            }
                            else
                            {
                                // now add the new propertyString
                                String appendedStr = ("  " + propertyName +
                                                      "\n");
                                allRetStr.add(appendedStr);
                                allRetStrLength += ("    " + propertyName +
                                                    "\n").length();

                                gettingFieldNumber = false;

                                settingField = true;
                                countFields = 0;
                                gotoSeparator = true;
                            }
                        }
                        else
                        {
                            if (settingField)
                            {
                                // Inserted before the current line once fieldNumber value lines
                                // have passed. With three header keys, values v0, v1 and v2 are
                                // passed first, and the new value goes in front of the line after
                                // v2.
                                if (countFields == fieldNumber)
                                {
                                    // now add the new propertyValue
                                    String appendedStr = ("  " + propertyValue + "\n");
                                    allRetStr.add(appendedStr);
                                    allRetStrLength += ("  " + propertyValue +
                                                        "\n").length();
                                    finishByCopyingRest = true;
                                }
                                countFields++;
                            }
                            else
                            {
                                if (gotoSeparator)
                                {
                                    if (str.trim().equals(":::"))
                                    {
                                        gotoSeparator = false;
                                        getField = true;
                                        if (fieldNumber < 0)
                                        {
                                            System.out.
                                                println(
                                                    "WARNING: Field not found in CT");
                                            return null;
                                        }
                                    }
                                }
                                else
                                {
                                    if (getField)
                                    {
                                        str = str.trim();
                                        if (str.length() > 0)
                                            if (currField != fieldNumber)
                                            {
                                                currField++;
                                            }
                                    }
                                }
                            }
                        } // else

                    }
                    allRetStr.add(origStr);
                    allRetStrLength += origStr.length();
                }
            } // while
            br.close();
        } // try
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // allRetStrLength only sets the buffer's initial capacity; inserting at pl, the running
        // length, is the same as appending in list order.
        StringBuffer sb = new StringBuffer(allRetStrLength);
        int pl = 0;
        String strR;
        for (Enumeration en = allRetStr.elements(); en.hasMoreElements(); )
        {
            strR = (String)en.nextElement();
            sb.insert(pl, strR);
            pl += strR.length();
        }

        return sb.toString();
    }

    public static void addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum typeEnum,
            String maeString, HashSet<String> hashSet) throws Exception {
        addAllPropertiesInAllToHashSet(typeEnum,
                maeString, hashSet, null,null,null, null);
    }

/*
 * Static helpers that read and edit property blocks in Maestro text: CT blocks ("_m_ct {"),
 * sequence blocks ("_psp_seq") and alignment blocks ("_psp_align"). In each block the property
 * names come first, then a ":::" line, then the values. Values are matched to names by position.
 */
  /**
   *  Adds the property names of all entries in maeString to hashSet, according to the TypeEnum type
   */
  public static void addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum typeEnum, String maeString, HashSet<String> hashSet, ExecutionContext exec, NodeLogger logger, File tmpDir, List<File> allTempFiles) throws Exception {
    // Types other than these three add nothing to the set.
    switch (typeEnum) {
      case MAESTRO:   addAllPropertiesInAllMaestroToHashSet(maeString, hashSet); break;
      case SEQUENCE:  addAllPropertiesInAllSequenceToHashSet(maeString, hashSet); break;
      case ALIGNMENT: addAllPropertiesInAllAlignmentToHashSet(maeString, hashSet); break;
      default: break;
    }
  }
 
  public static void addAllPropertiesInAllGlideGridToHashSet(GlideGridCell ggc, HashSet<String> hashSet, ExecutionContext exec, NodeLogger logger, File tmpDir, List<File> allTempFiles) throws Exception {
		// A missing cell adds nothing. Each entry is stored as the name and the type joined by a
		// tab.
		if (ggc.isMissing())
			return;
		GlideConstraint[] allCons = getGlideConstraintsFromGrid(ggc, exec, logger, tmpDir, allTempFiles);
		for (int i=0; i<allCons.length; i++)
			hashSet.add(allCons[i].name + "\t" + allCons[i].type);
  }
  
  public static void addAllPropertiesInAllMaestroToHashSet(String maeString, HashSet<String> hashSet, ExecutionContext exec, NodeLogger logger, File tmpDir, List<File> allTempFiles) throws Exception {
    addAllPropertiesInAllMaestroToHashSet(maeString, hashSet);
  }
  
  public static void addAllPropertiesInAllMaestroToHashSet(String maeString, HashSet<String> hashSet) throws Exception {
	 BufferedReader br = new BufferedReader(new StringReader(maeString));
   // Every CT is scanned, so the set holds the union of names over all CTs. A name found in
   // several CTs is kept once.
   MatchStringFileIterator it = new MatchStringFileIterator("_m_ct {", br, true, true, 1, 10000);
   while (it.hasNext()) {
     String ctString = it.next();
     addAllPropertiesToHashSet(ctString, hashSet);
 }	      
   br.close();
  }
  
  public static void addHypothesisProperties(HypothesisValue cell, HashSet<String> hashSet, boolean getLigandProps) throws Exception {
	  BufferedReader br = new BufferedReader(new StringReader(MAEFileUtils.convertZippedByteArrayToString(cell.getByteArray())));
		    MatchStringFileIterator it = new MatchStringFileIterator("_m_ct {", br, true, true, 1, 100000);
		    while (it.hasNext()) {
		          String ctString = it.next();
		          addAllPropertiesToHashSet(ctString, hashSet);
		          // With getLigandProps false, only the first CT is read.
		          if (!getLigandProps)
		        	  break;
		        }     
		    br.close();
  }
  
  public static void addAllPropertiesInAllSequenceToHashSet(String maeString, HashSet<String> hashSet, ExecutionContext exec, NodeLogger logger, File tmpDir, Vector<File> allTempFiles) throws Exception {
    addAllPropertiesInAllSequenceToHashSet(maeString, hashSet);
  }
  
  public static void addAllPropertiesInAllSequenceToHashSet(String maeString, HashSet<String> hashSet) throws Exception {
  	 BufferedReader br = new BufferedReader(new StringReader(maeString));
     MatchStringFileIterator it = new MatchStringFileIterator("_psp_seq", br, true, true, 1, 10000);
     while (it.hasNext()) {
       String ctString = it.next();
       addAllPropertiesToHashSet(ctString, hashSet, "_psp_seq");
   }	      
     br.close();
  }
    
  public static void addAllPropertiesInAllAlignmentToHashSet(String maeString, HashSet<String> hashSet, ExecutionContext exec, NodeLogger logger, File tmpDir, Vector<File> allTempFiles) throws Exception {
    addAllPropertiesInAllAlignmentToHashSet(maeString, hashSet);
  }

  public static void addAllPropertiesInAllAlignmentToHashSet(String maeString, HashSet<String> hashSet) throws Exception {
    	 BufferedReader br = new BufferedReader(new StringReader(maeString));
       MatchStringFileIterator it = new MatchStringFileIterator("_psp_align", br, true, true, 1, 10000);
       while (it.hasNext()) {
         String ctString = it.next();
         addAllPropertiesToHashSet(ctString, hashSet, "_psp_align");
     }	      
       br.close();
   }
  
  public static void addAllPropertiesToHashSet(String maeString, HashSet<String> hashSet) {
  	addAllPropertiesToHashSet(maeString, hashSet, "_m_ct {");
  }
  
  /**
   * Collects trimmed property names from the first block whose line contains tok, stopping at the
   * first ":::" line. Later blocks are not read. Null input adds nothing. A read error is printed,
   * and any names already added stay in the set.
   */
  public static void addAllPropertiesToHashSet(String maeString, Set<String> hashSet, String tok) {
    if (maeString == null)
      return;
    BufferedReader br = new BufferedReader(new StringReader(maeString));
    String str;
    StringTokenizer st;
    String firstTok = "";
    int len;
    boolean inside_ct = false;
    boolean gettingProperties = false;

    try {
      while ((str = br.readLine()) != null) {
        // Delimiters come back as tokens, so len ends as the offset just past the first non-blank
        // token. Example: "  s_m_title # note" yields " ", " ", "s_m_title", so len is 11.
        st = new StringTokenizer(str, " \n\r", true);
        firstTok = "";
        len = 0;
        while (st.hasMoreElements()) {
          firstTok = st.nextToken();
          len += firstTok.length();
          if (firstTok.trim().length() > 0) {
            break;
          }
        }
        // strip comments unless the whole line is a quoted string
        if (!(str.trim().startsWith("\"") && str.trim().endsWith("\""))) {
          // The search starts after the first token, so a '#' inside the first token is kept. In
          // the example the line is cut to "  s_m_title ".
          int idxOf = str.indexOf("#", len);
          if (idxOf >= 0) {
            str = str.substring(0, idxOf);
          }
        }
         
        if (str.trim().length() == 0) {
          // skip blank lines
        } else if (!inside_ct) {
          if (str.indexOf(tok) >= 0) {
            inside_ct = true;
            gettingProperties = true;
          }
        } else if (gettingProperties) {
          // the property names end at the ':::' separator
          if (str.trim().equals(":::")) {
            break;
          }
          else {
            hashSet.add(str.trim());
          }
        }
      }
      br.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  

  /**
   *  Adds or updates the property in every CT of maeString; values of 's_' properties are quoted
   */
  public static String addOrUpdatePropertyInAllCTsInMAEString(String propertyName, String propertyValue, String maeString) throws Exception {
    String propertyValueSTR = propertyValue;
    // String values are wrapped in quotes unless already quoted: abc becomes "abc", and null
    // becomes "". Names with other prefixes get their value as given.
    if (propertyName.startsWith("s_")) {
    	if (propertyValueSTR == null) propertyValueSTR = ""; 
      if (!propertyValueSTR.startsWith("\"") || !propertyValueSTR.endsWith("\""))
        propertyValueSTR = "\"" + propertyValueSTR + "\"";
    }
	  BufferedReader br = new BufferedReader(new StringReader(maeString));
    MatchStringFileIterator it = new MatchStringFileIterator("_m_ct {", br, true, true, 1, 10000);
    // Text with no CT is returned unchanged.
    if (!it.hasNext())
      return maeString;
    StringBuffer retStr = new StringBuffer();
    while (it.hasNext()) {
      String ctString = it.next();
      ctString = MAEFileUtils.addOrUpdatePropertyInMAEString(propertyName, propertyValueSTR, ctString);
      retStr.append(ctString);
    }	      
    br.close();
    return retStr.toString();
  } // end addOrUpdatePropertyInAllCTsInMAEString
  
  public static String addOrUpdateMoleculeIndexInAllCTsInMAEString(String maeString) throws Exception
  {
    File tempDir = SchroNodeModel.getTempDir();
    File inputFile = File.createTempFile("CellMoleculeIndex_", ".mae", tempDir);
    File outputFile = File.createTempFile("CellMoleculeIndex_", ".mae", tempDir);
    String modifiedMaeString = maeString;
    try {
      MAEFileUtils.writeStringToFile(inputFile, MAEFileUtils.maestroHeader + maeString);
      PythonUtils.setMoleculeIndex("i_knime_cell_molecule_index", inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
      modifiedMaeString = MAEFileUtils.readFileIntoString(outputFile);
    } catch (Exception e) {
    	e.printStackTrace();
    	throw e;
    } finally {
      SchrodFileUtils.deleteFile(inputFile); 
      SchrodFileUtils.deleteFile(outputFile);
    }
    return modifiedMaeString;
  }
  
  public static String addOrUpdateSequenceIndexInAllSequencesInMAEString(String maeString) throws Exception {
   	BufferedReader br = new BufferedReader(new StringReader(maeString));
    Iterator<String> it = parseBufferReaderForSequenceIterator(null, br, true, true, 1, 10000);
    if (!it.hasNext())
    	return maeString;
      StringBuffer retStr = new StringBuffer();
      // Numbering is 1-based, in the order the sequences appear.
      int seqNum = 1;
      while (it.hasNext()) {
        String ctString = it.next();
        ctString = MAEFileUtils.addOrUpdatePropertyInSequenceString("i_knime_cell_sequence_index", String.valueOf(seqNum), ctString);
        retStr.append(ctString);
        seqNum++;
      }	      
      br.close();
      return retStr.toString();
  }
  
  public static String addOrUpdateAlignmentIndexInAllAlignmentsInMAEString(String maeString) throws Exception {
     	BufferedReader br = new BufferedReader(new StringReader(maeString));
      Iterator<String> it = parseBufferReaderForAlignmentIterator(null, br, true, true, 1, 10000);
      if (!it.hasNext())
      	return maeString;
      StringBuffer retStr = new StringBuffer();
      int alignNum = 1;
      while (it.hasNext()) {
        String ctString = it.next();
        // Every sequence inside one alignment gets the same alignment number.
        ctString = MAEFileUtils.addOrUpdatePropertyInAllSequencesWithinAlignmentInMAEString("i_knime_cell_alignment_index", String.valueOf(alignNum), ctString);
        retStr.append(ctString);
        alignNum++;
      }	      
      br.close();
      return retStr.toString();
  }

  
  public static String addOrUpdatePropertyInAllSequencesWithinAlignmentInMAEString(String propertyName, String propertyValue, String maeString) throws Exception {
   
  	String propertyValueSTR = propertyValue;
    if (propertyName.startsWith("s_")) {
    	if (propertyValueSTR == null) propertyValueSTR = ""; 
      if (!propertyValueSTR.startsWith("\"") || !propertyValueSTR.endsWith("\""))
        propertyValueSTR = "\"" + propertyValueSTR + "\"";
    }
   	BufferedReader br = new BufferedReader(new StringReader(maeString));
   	StringBuffer retStr = new StringBuffer();
   	// Text before the first "m_psp_seq" is kept as is. When the marker is absent, nothing is
   	// copied here.
   	int indx = maeString.indexOf("m_psp_seq");
   	if (indx >= 0)
   		retStr.append(maeString.substring(0, indx));
    Iterator<String> it = parseBufferReaderForSequenceWithinAlignmentIterator(null, br, true, true, 1, 10000);
    if (!it.hasNext())
    	return maeString;
    // the first entry is copied unchanged
    retStr.append(it.next());
    while (it.hasNext()) {
      String ctString = it.next();
      ctString = MAEFileUtils.addOrUpdatePropertyInSequenceString(propertyName, propertyValueSTR, ctString);
      retStr.append(ctString);
    }	      
    br.close();
    return retStr.toString();
  }

  public static String addOrUpdatePropertyInAllSequencesInMAEString(String propertyName, String propertyValue, String maeString) throws Exception {
    String propertyValueSTR = propertyValue;
    if (propertyName.startsWith("s_")) {
    	if (propertyValueSTR == null) propertyValueSTR = ""; 
      if (!propertyValueSTR.startsWith("\"") || !propertyValueSTR.endsWith("\""))
        propertyValueSTR = "\"" + propertyValueSTR + "\"";
    }
   	BufferedReader br = new BufferedReader(new StringReader(maeString));
    Iterator<String> it = parseBufferReaderForSequenceIterator(null, br, true, true, 1, 10000);
    if (!it.hasNext())
    	return maeString;
    StringBuffer retStr = new StringBuffer();
    while (it.hasNext()) {
      String ctString = it.next();
      ctString = MAEFileUtils.addOrUpdatePropertyInSequenceString(propertyName, propertyValueSTR, ctString);
      retStr.append(ctString);
    }	      
    br.close();
    return retStr.toString();
  }

	public static String addOrUpdatePropertyInAllAlignmentsInMAEString(String propertyName, String propertyValue, String maeString) throws Exception {
 	 	String propertyValueSTR = propertyValue;
    if (propertyName.startsWith("s_")) {
    	if (propertyValueSTR == null) propertyValueSTR = ""; 
      if (!propertyValueSTR.startsWith("\"") || !propertyValueSTR.endsWith("\""))
        propertyValueSTR = "\"" + propertyValueSTR + "\"";
    }
   		BufferedReader br = new BufferedReader(new StringReader(maeString));
    	Iterator<String> it = parseBufferReaderForAlignmentIterator(null, br, true, true, 1, 10000);
    	if (!it.hasNext())
    		return maeString;
    	StringBuffer retStr = new StringBuffer();
    	while (it.hasNext()) {
    		String ctString = it.next();
      	ctString = MAEFileUtils.addOrUpdatePropertyInAlignmentString(propertyName, propertyValueSTR, ctString);
    		retStr.append(ctString);
    	}	      
    	br.close();
    	return retStr.toString();
  }
  
  public static String addOrUpdatePropertyInMAEString(String propertyName, String propertyValue, String maeString) {
  	return addOrUpdatePropertyInDraralinString("_m_ct {", propertyName, propertyValue, maeString);
  }
  
  public static String addOrUpdatePropertyInSequenceString(String propertyName, String propertyValue, String maeString) {
  	return addOrUpdatePropertyInDraralinString("_psp_seq", propertyName, propertyValue, maeString);
  }
  
  public static String addOrUpdatePropertyInAlignmentString(String propertyName, String propertyValue, String maeString) {
  	return addOrUpdatePropertyInDraralinString("_psp_align", propertyName, propertyValue, maeString);
  }
  
  /**
   * Rewrites the first block whose line contains segmentString. It counts the names up to ":::" to
   * find the position of propertyName, adds the name before ":::" if it is absent, then replaces
   * the value at that position or inserts a new one. Every later line is copied verbatim. Text
   * with no matching block is returned unchanged, and null gives null. A read error is printed,
   * and the lines gathered so far are returned.
   */
  public static String addOrUpdatePropertyInDraralinString(String segmentString, String propertyName, String propertyValue, String maeString) {
    if (maeString == null)
    return null;
    String str;
    StringTokenizer st;
    String firstTok = "";
    int len;

    Vector<String> allRetStr = new Vector<String>();
    int allRetStrLength = 0;

    BufferedReader br = new BufferedReader(new StringReader(maeString));
    boolean inside_ct = false;
    boolean gettingFieldNumber = false;
    boolean gotoSeparator = false;
    boolean getField = false;
    boolean finishByCopyingRest = false;
    boolean settingField = false;

    int countFields = 0;
    int fieldNumber = -1;
    int fieldNumberToReplace = -1;
    int currField = 0;
    
    try {
      while ((str = br.readLine()) != null) {  
        // Output lines always end in "\n", whatever line ends the input had.
        String origStr = str + "\n";
        if (finishByCopyingRest) {
          allRetStr.add(origStr); 
          allRetStrLength += origStr.length();
          continue;
        }
 
        st = new StringTokenizer(str, " \n\r", true);
        firstTok = "";
        len = 0;
        while (st.hasMoreElements()) {
          firstTok = st.nextToken();
          len += firstTok.length();
          if (firstTok.trim().length() > 0) {
            break;
          }
        }
        if (!(str.trim().startsWith("\"") && str.trim().endsWith("\""))) {
          int idxOf = str.indexOf("#", len);
            if (idxOf >= 0) {
              str = str.substring(0, idxOf);
            }
        }
      
        // Before the value section, blank lines are copied through. Once settingField is on, blank
        // lines are counted as values like any other line.
        if (!settingField && str.trim().length() == 0) {

          allRetStr.add(origStr); 
          allRetStrLength += origStr.length();
        }
        else {
        if (!inside_ct) {
          if (str.indexOf(segmentString) >= 0) {
            inside_ct = true;
            gettingFieldNumber = true;
            fieldNumber = 0;
          }
        } else if (gettingFieldNumber) {
            if (str.trim().equals(propertyName)) {
              // If the name occurs more than once, the later position wins.
              fieldNumberToReplace = fieldNumber;
              
            }
            if (!str.trim().equals(":::")) {
              // fieldNumber ends as the number of names before ":::". Example: names a, b, c give
              // 3, which is also the index a newly added name takes.
              fieldNumber++;
            } else {
              // property not present yet: add its name before the separator
              if (fieldNumberToReplace < 0) {
                allRetStr.add(" " + propertyName + "\n");
                allRetStrLength += (" " + propertyName + "\n").length();
              }
              
              gettingFieldNumber = false;
              // The ":::" line itself is copied by the common append at the end of the loop.
              settingField = true;

              countFields = 0;
              gotoSeparator = true;
           }

        }         
          
        else if (settingField) {

          // a quoted value that is not closed on this line continues on the following lines
          String strC = str.trim();
          if (strC.startsWith("\"") && !strC.endsWith("\"")) {
            String tmpStr = "";

            strC += MAEFileUtils.newline;
            tmpStr = br.readLine();
            if (tmpStr != null) {
              strC += tmpStr + MAEFileUtils.newline;
            }
          
            while (tmpStr != null && !tmpStr.trim().endsWith("\"")) {  
              tmpStr = br.readLine();
              if (tmpStr != null) {
                strC += tmpStr + MAEFileUtils.newline;
              } 
            }

            // The extra lines were consumed from the reader, so the whole quoted value counts as
            // one field and is copied or replaced as a unit.
            origStr = strC;
          }
          // Replacing: the continue drops the old value line, and everything after it is copied
          // unchanged.
          if (countFields == fieldNumberToReplace) {
            allRetStr.add(" " + propertyValue + "\n");
            allRetStrLength += (" " + propertyValue + "\n").length();
            
            finishByCopyingRest = true;
            countFields++;
            continue;
          }
          else if (countFields == fieldNumber) {
            // New property: its value goes before the line at index fieldNumber. For names a, b, c
            // that is the line after the third value. That line is still copied below.
            allRetStr.add(" " + propertyValue + "\n");
            allRetStrLength += (" " + propertyValue + "\n").length();
            finishByCopyingRest = true;
          }
          countFields++;
        }
        else if (gotoSeparator) {
          if (str.trim().equals(":::")) {
              gotoSeparator = false;
              settingField = true;
              
              if (fieldNumber < 0) {
                System.out.println("WARNING: Field not found in CT");
                return null;
              }
            }
          }
        else if (getField) {
          str = str.trim();
          if (str.length() > 0 && currField != fieldNumber) {
            currField++;
          }
          
        }
       
        allRetStr.add(origStr); 
        allRetStrLength += origStr.length();
        }
      }
      br.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Parts are taken in order and inserted at the running length pl, which is the same as
    // appending. The capacity is presized to the summed length.
    StringBuffer sb = new StringBuffer(allRetStrLength);
    int pl = 0;
    Enumeration en = allRetStr.elements();
    while (en.hasMoreElements()) {
      String strR = (String)en.nextElement();
      sb.insert(pl, strR);
      pl += strR.length();
    }

    return sb.toString();
   }

/*
 * Utilities for reading and manipulating Maestro (MAE) and related molecular data.
 */
/* ------------------------------------------------------------------------------------------------------ */	

	/** Remove the given properties from a MAE string
	 * 
	 * @param propertyNames 
	 * @param maeString
	 * @return the MAE string without the given properties, or null if maeString is null
	 */
	public static String removePropertiesInMAEString(HashSet propertyNames, String maeString) {

	    // A null input gives null, and an empty string gives an empty string.
	    if (maeString == null) return null;
	    
		// Determine which fields have to be deleted
		HashSet<Integer> allRemovedProps = new HashSet<Integer>();
        Vector<String> allRetStr = new Vector<String>();
        int allRetStrLength = 0;
        BufferedReader br = new BufferedReader(new StringReader(maeString));
        try {
            String nS = null;
            boolean inside_ct = false;
            boolean gettingFieldNumbers = false;
            boolean finishByCopyingRest = false;
            boolean settingField = false;
            int countFields = 0;
            int fieldNumber = -1;
            
            
            while ((nS = br.readLine()) != null) {
                // readLine strips the line ending, so "\n" is put back. The output always uses
                // "\n", whatever the input used.
                String origStr = nS + "\n";
                if (finishByCopyingRest) {
                    allRetStr.add(origStr);
                    allRetStrLength += origStr.length();
                    continue;
                }


                // find the end of the first token of the line
                String str = origStr;
                // Delimiters come back as tokens, so len adds up the leading spaces plus the first
                // non-blank token. For "  abc # x", len is 5. This means a "#" inside the first
                // token never starts a comment.
                StringTokenizer st = new StringTokenizer(str, " \n\r", true);
                String firstTok = "";
                int len = 0;
                while (st.hasMoreElements()) {
                    firstTok = st.nextToken();
                    len += firstTok.length();
                    if (firstTok.trim().length() > 0) 
                        break;
                }
                    
                // strip a trailing "#" comment, unless the whole line is a quoted value
                int idxOf = 0;
                // A line that is wholly a quoted value keeps any "#" inside it. Otherwise only the
                // working copy str is cut at the first "#" after the first token. origStr, which
                // is what gets written, keeps the comment.
                if ( !((str.trim().startsWith("\"") && (str.trim().endsWith("\""))))) { 
                    if ((idxOf = str.indexOf("#", len)) >= 0) {
                        // get string up to the start 
                        str = str.substring(0, idxOf);
                    }
                }
                // While values are being read, blank lines do not return early here. They go on to
                // the value branch and use up a value index.
                if (!settingField && (str.trim().length() == 0)) {
                    // keep blank lines as they are
                    allRetStr.add(origStr);
                    allRetStrLength += origStr.length();
                    continue;
                }
                
                if (!inside_ct) {
                    // The header is only recognised when "_m_ct {" starts at the second character,
                    // so exactly one character must come before it. A header in the first column
                    // is missed, and then nothing is removed from the string.
                    if (str.startsWith("_m_ct {", 1)) {
                        inside_ct = true;
                        gettingFieldNumbers = true;
                        fieldNumber = 0;
                    }
                } else {
                    if (gettingFieldNumbers) {
                        boolean rem = false;
                        // continue to get the field names
                        if (propertyNames.contains(str.trim())) {
                            allRemovedProps.add(new Integer(fieldNumber));
                            rem = true;
                        }
                        if (!str.trim().equals(":::")) {
                            fieldNumber++;
                        } else {
                            // The ":::" line ends the list of field names and is itself kept. From
                            // here on every line counts as a value. inside_ct and settingField are
                            // never cleared, so only the first block's name list decides which
                            // value indices are dropped.
                            gettingFieldNumbers = false;
                            settingField = true;
                            countFields = 0;
                        }
                        if (rem)
                            continue;
                    } else if (settingField) {
                        String strC = str.trim();
                        // a quoted value may span several lines
                        if (strC.startsWith("\"") && (!strC.endsWith("\""))) {
                            String tmpStr = "";
                            strC = strC +  newline;
                            tmpStr = br.readLine();
                            if (tmpStr != null)
                                strC += (tmpStr + newline);
                            while (tmpStr != null && (!tmpStr.trim().endsWith("\""))) {
                                tmpStr = br.readLine();
                                if (tmpStr != null)
                                    strC += (tmpStr + newline);
                            }
                            origStr = strC;
                        }
                            
                        // Values are matched to names by position: the Nth value after ":::" is
                        // dropped when the Nth name was removed. With names a, b, c and b removed,
                        // values 1, 2, 3 become 1, 3. countFields is never reset, so lines after
                        // the value section count past the last name and are always kept.
                        if (allRemovedProps.contains(new Integer(countFields))) {
                            countFields++;
                            continue;
                        }
                        countFields++;
                    }
                }
                allRetStr.add(origStr);
                allRetStrLength += origStr.length();

            }
            br.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        StringBuffer sb = new StringBuffer(allRetStrLength);
        int pl = 0;
        for (Enumeration en = allRetStr.elements(); en.hasMoreElements(); ) {
            String strR = (String)en.nextElement();
            // pl always equals the current buffer length, so each insert is an append and the
            // lines keep their order. The capacity is preset to the summed length.
            sb.insert(pl, strR);
            pl += strR.length();
        }

        return sb.toString();
	}

	/** Create a buffer from an array of lines and add to AllCts 
	 * 
	 * @param allCts
	 * @param totalLength
	 * @param allLines
	 */
	public static void createAndAddBuffer(Vector<String> allCts, int totalLength, Vector allLines) {
		// Joins the lines in order and adds the result only when it contains "_m_ct {". A run of
		// lines without a header is discarded.
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			sb.insert(pl, str);
			pl += str.length();
		}
		// only add the buffer if it holds a ct block
		if (sb.toString().indexOf("_m_ct {") >= 0) {
			allCts.add(sb.toString());
		}
	}

	/** Create a buffer from an array of lines and add to AllCts 
	 * 
	 * @param matchString
	 * @param allCts
	 * @param totalLength
	 * @param allLines
	 */
	private static void createAndAddBufferWithMatchString(String matchString, Vector<String> allCts, 
		int totalLength, Vector allLines) {
		// Same join as createAndAddBuffer, but filtered on matchString. A null matchString fails
		// at the indexOf test.
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			sb.insert(pl, str);
			pl += str.length();
		}
		// only add the buffer if it holds the match string
		if (sb.toString().indexOf(matchString) >= 0) {
			allCts.add(sb.toString());
		}
	}
	
	/** Create a buffer from an array of lines and return it
	 * 
	 * @param matchString
	 * @param totalLength
	 * @param allLines
	 * @return the buffer, or null if it does not hold the match string
	 */
	public static String createAndAddBufferWithMatchStringReturn(String matchString, int totalLength, Vector allLines) {
		
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			sb.insert(pl, str);
			pl += str.length();
		}
		// A null matchString accepts any non-empty list, even one whose lines are all empty, so ""
		// can be returned. With a match string, null means it was not found.
		if ((matchString == null && !allLines.isEmpty())
			|| (matchString != null) && (sb.toString().indexOf(matchString) >= 0)) {
			return sb.toString();
		}
		return null;
	}	
	
	/** Create a buffer from an array of lines, with the match string at the end, and return it
	 * 
	 * @param matchString
	 * @param totalLength
	 * @param allLines
	 * @return the buffer, or null if it is empty
	 */
	public static String createAndAddBufferWithMatchStringIncludeAtEnd(String matchString, int totalLength, Vector allLines) {
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			// we exclude matchString from str if it exists
			if (str.indexOf(matchString) < 0) {
				sb.insert(pl, str);
				pl += str.length();
			}
		}
		// only return the buffer if it is not empty
		if (sb != null && sb.length() > 0) {
		    String mS = matchString;
		    // "\0" marks a delimiter that is removed but not appended back.
		    if (matchString.equals("\0"))
		        mS = "";
			return sb.toString() + mS;
		}
		return null;
	}	
	
	/** Create a buffer from an array of lines, without the match string, and add to AllCts 
	 * 
	 * @param matchString
	 * @param allCts
	 * @param totalLength
	 * @param allLines
	 */
	private static void createAndAddBufferWithMatchStringDoNotInclude(String matchString, Vector<String> allCts, 
		int totalLength, Vector allLines) { 
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			// we exclude matchString from str if it exists
			if (str.indexOf(matchString) < 0) {
				sb.insert(pl, str);
				pl += str.length();
			}
		}
		String str = sb.toString();
		// only add the buffer if it is not blank
		if (str.trim().length() > 0) {
			allCts.add(sb.toString());
		}
	}	
	
	/** Create a buffer from an array of lines, with the match string at the end, and add to AllCts 
	 * 
	 * @param matchString
	 * @param allCts
	 * @param totalLength
	 * @param allLines
	 */
	private static void createAndAddBufferWithMatchStringIncludeAtEnd(String matchString, Vector<String> allCts, 
		int totalLength, Vector allLines) {
		StringBuffer sb = new StringBuffer(totalLength);
		int pl = 0;
		for (Enumeration en = allLines.elements(); en.hasMoreElements(); ) {
			String str = (String)en.nextElement();
			// we exclude matchString from str if it exists
			if (str.indexOf(matchString) < 0) {
				sb.insert(pl, str);
				pl += str.length();
			}
		}
		String str = sb.toString();
		// only add the buffer if it is not blank
		if (str.trim().length() > 0) {
		    String mS = matchString;
		    // As above, "\0" is removed without being appended back.
		    if (matchString.equals("\0"))
		        mS = "";
			allCts.add(sb.toString() + mS);
		}
	}	
	
	
	/** Get the number of molecules within a string with certain delimeters
	 * 
	 * @param dataType
	 * @param dc
	 * @return the number of molecules, 0 for a missing cell
	 */
	public static int getNumberOfInside(NodeUtils.TypeEnum dataType, DataCell dc) {
		
		int numStructs = 0;
		
		// A missing cell counts as zero before any cast. dc must not be null, and dataType must
		// match the cell's class or the cast below throws.
		if (dc.isMissing()) 
			return numStructs;
		
		switch (dataType) {
		
		case MAESTRO: {
			MaestroValue mc = (MaestroValue) dc;
			computeMaestroValueInfo(mc);
			numStructs = mc.getNumberOfCts();
			break;
		}

		case SEQUENCE: {
			SequenceValue sc = (SequenceValue) dc;
			computeMaestroValueInfo(sc);
			numStructs = sc.getNumberOfSeq();
			break;
		}

		case ALIGNMENT: {
			AlignmentValue ac = (AlignmentValue) dc;
			computeMaestroValueInfo(ac);
			numStructs = ac.getNumberOfAlignments();
			break;
		}
		
		case SD: {
			String sdfStr = ((SdfValue)dc).getSdfValue();
			int numMols = 0;
			int pl = 0;
			int strLen = "$$$$".length();
			// This counts "$$$$" terminators, not records. "A\n$$$$\nB\n$$$$\n" gives 2, and a
			// last record without "$$$$" is not counted. A null value gives 0. The loop ends only
			// once no terminator is left.
			while ((sdfStr != null) && (sdfStr.length() >= 0)) {
				pl = sdfStr.indexOf("$$$$");
				if (pl >= 0) {
					sdfStr = sdfStr.substring(pl + strLen);
					if (sdfStr.startsWith("\n"))
						sdfStr = sdfStr.substring(1);
					numMols++;
				} else {
					sdfStr = null;
				}
			}
			numStructs = numMols;
			break;
		}

		case MOL: {
			String molStr = ((MolValue)dc).getMolValue();
			int numMols = 0;
			int pl = 0;
			int strLen = "$$$$".length();
			// Counted the same way as SDF, so a single molfile without "$$$$" gives 0.
			while ((molStr != null) && (molStr.length() >= 0)) {
				pl = molStr.indexOf("$$$$");
				if (pl >= 0) {
					molStr = molStr.substring(pl + strLen);
					if (molStr.startsWith("\n"))
						molStr = molStr.substring(1);
					numMols++;
				} else {
					molStr = null;
				}
			}
			numStructs = numMols;
			break;
		}

		case MOL2: {
			String mol2Str = ((Mol2Value)dc).getMol2Value();
			int numMols = 0;
			int pl = 0;
			int strLen = "@<TRIPOS>MOLECULE".length();
			// This counts "@<TRIPOS>MOLECULE" headers, so each molecule is counted at its start
			// and any text before the first header is ignored.
			while ((mol2Str != null) && (mol2Str.length() >= 0)) {
				pl = mol2Str.indexOf("@<TRIPOS>MOLECULE");
				if (pl >= 0) {
					mol2Str = mol2Str.substring(pl + strLen);
					if (mol2Str.startsWith("\n"))
						mol2Str = mol2Str.substring(1);
					numMols++;
				} else {
					mol2Str = null;
				}
			}
			numStructs = numMols;
			break;
		}

		// Any other type gives 0.
		default: break;

		}

		return numStructs;

	}

	/** Return value based on the type of molecular data it is
	 * 
	 * @param typeEnum
	 * @param br
	 * @param exec
	 * @return iterator over the parsed entries
	 * @throws Exception 
	 */
	private static Iterator<String> parseBufferedReaderForMoleculesWithTypeIterator(NodeUtils.TypeEnum typeEnum, 
		BufferedReader br, ExecutionContext exec) throws Exception {
		
		// Starting with an empty iterator means an unhandled type returns an empty iterator, not
		// null.
		Iterator<String> iterator = new Vector<String>().iterator();
		
		switch(typeEnum) {
		
			case MAESTRO: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br,
	            	true, true, 1, 10000);
				break;
			}
	
			case ALIGNMENT: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForAlignmentIterator(exec, br,
	            	true, true, 1, 10000);
				break;
			}
		
			case SD: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForSDFIterator(exec, br,
	            	true, true, 1, 10000);
				break;
			}
		
			case MOL2: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForMOL2Iterator(exec, br,
		     		true, true, 1, 10000);
				break;
			}

			// SEQUENCE, MOL and any other type are not parsed here. They get the empty
			// iterator plus a warning.
			default: logger.warnWithFormat("Type not supported: %s",typeEnum.toString()); break;

		}		
		
		return iterator;
		
	}
	
	/** Return value based on the type of molecular data it is
	 * 
	 * @param typeEnum
	 * @param structFile gzipped or plain input file
	 * @param exec
	 * @return iterator over the parsed entries
	 */
	private static Iterator<String> parseFileForMoleculesWithTypeIterator(NodeUtils.TypeEnum typeEnum, File structFile, ExecutionContext exec) 
	    throws Exception {
		
		FileInputStream fis = null;
		BufferedReader br =  null;
		
		try {
			fis = new FileInputStream(structFile);
			// The gzip wrapper is tried first. If building it throws, the raw stream is closed and
			// the file is reopened as plain text. A file that cannot be opened at all fails again
			// at the FileReader, and that exception goes to the caller.
			br = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(new ByteCountingStream(fis))));
		} catch (Exception ex) {
			// not gzipped, read the file as plain text
			if (fis != null) fis.close();
			br =  new BufferedReader(new FileReader(structFile));
		}
		
		// The reader is not closed here; it is passed on to the returned iterator.
		return MAEFileUtils.parseBufferedReaderForMoleculesWithTypeIterator(typeEnum, br, exec);
		
	}
	
	/** Return value based on the type of molecular data it is
	 * 
	 * @param typeEnum
	 * @param exec
	 * @param data
	 * @return iterator over the parsed entries
	 * @throws IOException 
	 */
	private static Iterator<String> parseStringForMoleculesWithTypeIterator(NodeUtils.TypeEnum typeEnum, ExecutionContext exec, String data) throws IOException {
		
		ByteCountingStream bcs = null;

		BufferedReader br =  new BufferedReader(new StringReader(data));

		Iterator<String> iterator = new Vector<String>().iterator();
		
		switch(typeEnum) {
		
	 		// bcs stays null because the data comes from a string, not a byte stream.
	 		case MAESTRO: {
	            iterator = MAEFileUtils.parseBufferReaderForCTsIterator(exec, bcs, br,
	            	true, true, 1, 10000);
				break;
			}
	
			case ALIGNMENT: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForAlignmentIterator(exec, br,
	            	true, true, 1, 10000);
				break;
			}
		
			case SD: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForSDFIterator(exec, br,
	            	true, true, 1, 10000);
				break;
			}
		
			case MOL2: {
				// input all structures
	            iterator = MAEFileUtils.parseBufferReaderForMOL2Iterator(exec, br,
		     		true, true, 1, 10000);
				break;
			}
		
			// Unhandled types return the empty iterator silently, unlike the reader variant, which
			// logs a warning.
			default: break;

		}		
		
		return iterator;
		
	}
	
	
	/** Read in a buffered reader, and split it into maestro ct strings
	 * 
	 * @param exec
	 * @param br
	 * @return Vector with string values of the parsed out items
	 */
	public static Vector<String> parseBufferReaderForCTs(ExecutionContext exec, 
		BufferedReader br, boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand) {

		return MAEFileUtils.parseBufferReaderWithMatchString("_m_ct {", exec, br, 
			importAllStructures, importToEnd, startLigand, totalLigand);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param inF
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, ByteCountingStream bcs, 
		BufferedReader br, File inF, boolean importAllStructures, boolean importToEnd, int startLigand, 
		int totalLigand) throws Exception {

		// -1L goes in the place where the WithSize variants pass sizeBuffer.
		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, ByteCountingStream bcs, 
		BufferedReader br, boolean importAllStructures, boolean importToEnd, int startLigand, int totalLigand) 
		throws IOException {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param inF
	 * @param numDone
	 * @param numTotal
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, ByteCountingStream bcs, 
		BufferedReader br, File inF, boolean importAllStructures, boolean importToEnd, int startLigand, 
		int totalLigand, int numDone, int numTotal) throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L, numDone, numTotal);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param numDone
	 * @param numTotal
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, ByteCountingStream bcs, 
		BufferedReader br, boolean importAllStructures, boolean importToEnd, int startLigand, int totalLigand, 
		int numDone, int numTotal) throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L, numDone, numTotal);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param br
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, BufferedReader br, 
		boolean importAllStructures, boolean importToEnd, int startLigand, int totalLigand) throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, null, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L);

	}

	/** Read in a buffered reader, and return an iterator over all maestro ct strings
	 * 
	 * @param exec
	 * @param br
	 * @param inF
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, BufferedReader br, File inF) 
		throws Exception {

		// Uses the same true, true, 1, 10000 arguments as the type dispatchers.
		return MAEFileUtils.parseBufferReaderForCTsIterator(exec, br, inF, true, true, 1, 10000);

	}

	/** Read in a buffered reader, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param br
	 * @param inF
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIterator(ExecutionContext exec, BufferedReader br, File inF, 
		boolean importAllStructures, boolean importToEnd, int startLigand, int totalLigand) throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, null, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, -1L);

	}

	/** Read in a buffered reader of known size, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param br
	 * @param sizeBuffer size of the input
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIteratorWithSize(ExecutionContext exec, BufferedReader br, 
		boolean importAllStructures, boolean importToEnd, int startLigand, int totalLigand, long sizeBuffer) 
		throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, null, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, sizeBuffer);

	}

	/** Read in a buffered reader of known size, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param sizeBuffer size of the input
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIteratorWithSize(ExecutionContext exec, 
		ByteCountingStream bcs, BufferedReader br, boolean importAllStructures, boolean importToEnd, 
		int startLigand, int totalLigand, long sizeBuffer) throws Exception {

		// numDone 0 and numTotal 1 are passed when the caller supplies neither.
		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, sizeBuffer, 0, 1);

	}

	/** Read in a buffered reader of known size, and return an iterator over the maestro ct strings
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param sizeBuffer size of the input
	 * @param numDone
	 * @param numTotal
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForCTsIteratorWithSize(ExecutionContext exec, 
		ByteCountingStream bcs, BufferedReader br, boolean importAllStructures, boolean importToEnd, 
		int startLigand, int totalLigand, long sizeBuffer, int numDone, int numTotal) throws Exception {

		return MAEFileUtils.parseBufferReaderWithMatchStringIterator("_m_ct {", exec, bcs, br, 
			importAllStructures, importToEnd, startLigand, totalLigand, sizeBuffer, numDone, numTotal);

	}
		
	public static Iterator<String> parseBufferReaderForSDIteratorWithSize(ExecutionContext exec, 
		final ByteCountingStream bcs, 
		final BufferedReader br, 
		boolean importAllStructures, 
		final boolean importToEnd, final int startLigand, int totalLigand, final long sizeOfInput, 
		final int numDone, final int numTotal) {

		String matchString = "$$$$\n";
		
		return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEndIterator(matchString, exec, bcs, br,
			importAllStructures, importToEnd, startLigand, totalLigand, sizeOfInput, numDone, numTotal);
		
	}
	
	/** Read in a buffered reader, and split it into SD file entries
	 * 
	 * @param exec
	 * @param br
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForSDFIterator(ExecutionContext exec, 
		BufferedReader br, boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand) {
		
        return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEndIterator("$$$$\n", exec, null, br, 
		    importAllStructures, importToEnd, startLigand, totalLigand, 0, 0, 1);
		
	}
	
	/** Read in a buffered reader, and split it into SD file entries
	 * 
	 * @param exec
	 * @param br
	 * @param inF
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForSDFIterator(ExecutionContext exec, 
		BufferedReader br, File inF, boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand) {
		
        return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEndIterator("$$$$\n", exec, null, br, 
		    importAllStructures, importToEnd, startLigand, totalLigand, 0, 0, 1);
		
	}

	/** Read in a buffered reader of known size, and split it into SD file entries
	 * 
	 * @param exec
	 * @param bcs
	 * @param br
	 * @param inF
	 * @param sizeOfInput
	 * @return Iterator with string values of the parsed out items
	 */
	public static Iterator<String> parseBufferReaderForSDFIterator(ExecutionContext exec, 
		ByteCountingStream bcs, BufferedReader br, File inF, boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand, long sizeOfInput) throws Exception {
		
        // Unlike the other SD overloads, the whole parse finishes before the iterator is taken
        // from its result.
        return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEnd("$$$$\n", exec, bcs, br, 
		    importAllStructures, importToEnd, startLigand, totalLigand, sizeOfInput).iterator();
		
	}
	
	/** Read in a buffered reader, and split it into the sequences within an alignment
	 * 
	 * @param exec
	 * @param br
	 * @param importAllStructures
	 * @param importToEnd
	 * @param startLigand
	 * @param totalLigand
	 * @return Iterator with the sequence strings
	 * @throws Exception 
	 */
	public static Iterator<String> parseBufferReaderForSequenceWithinAlignmentIterator(ExecutionContext exec, BufferedReader br, 
		boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand) throws Exception {
		
		Iterator<String> listOfCts = MAEFileUtils.parseBufferReaderWithMatchStringIterator("m_psp_seq", exec, 
			br, importAllStructures, importToEnd, startLigand, totalLigand);
		return listOfCts;
		
	}
	
	/** Read in a buffered reader, and split it into sequences
     * 
     * @param exec
     * @param br
     * @param importAllStructures
     * @param importToEnd
     * @param startLigand
     * @param totalLigand
     * @return Iterator with MAESTRO sequence strings
     * @throws Exception
     */
	public static Iterator<String> parseBufferReaderForSequenceIterator(ExecutionContext exec, 
		BufferedReader br, 
		boolean importAllStructures, boolean importToEnd, int startLigand, 
		int totalLigand) throws Exception {
		
		Iterator<String> listOfCts = MAEFileUtils.parseBufferReaderWithMatchStringIterator("f_psp_seq", 
			exec, br, importAllStructures, importToEnd, startLigand, totalLigand);	
		return listOfCts;
		
	}
	
	/** Read in a buffered reader and file and write the sequences out in a string format
	 * 
	 * @param exec
	 * @param br
	 * @param inF
	 * @return Iterator with MAESTRO sequence strings
	 */
	public static Iterator<String> parseBufferReaderForSequenceIterator(ExecutionContext exec, 
		BufferedReader br, File inF, 
		boolean importAllStructures, 
		boolean importToEnd, int startLigand, int totalLigand) throws Exception {
		
        return MAEFileUtils.parseBufferReaderWithMatchStringIterator("f_psp_seq", exec, 
            br, importAllStructures, importToEnd, startLigand, totalLigand);
		
	}
/* ------------------------------------------------------------------------------------------------------ */	

    public static Iterator<String> parseBufferReaderForAlignmentIterator(
      final ExecutionContext exec, final BufferedReader br, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) throws IOException {
  
      // Delegates with a null file.
      return MAEFileUtils.parseBufferReaderForAlignmentIterator(exec, br, null,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }
    public static Iterator<String> parseBufferReaderForAlignmentIterator(
      final ExecutionContext exec, final BufferedReader br, File inF, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) throws IOException {
  
       // inF is not passed on; splitting is by lines containing "f_psp_align".
       return MAEFileUtils.parseBufferReaderWithMatchStringIterator("f_psp_align", exec, br,
         importAllStructures, importToEnd, startLigand, totalLigand);
    }
 
    public static byte[] readFileIntoByteArray(final File inFile) throws IOException {
      // read in the file into a Binary File Array
      FileInputStream fis = new FileInputStream(inFile);
      byte[] b;
      Vector allB = new Vector();
      int numBytes = 0;
      int r = 0;
      // Any exception during reading ends the loop quietly, and the bytes gathered up to that
      // point are still returned.
      try {
        do {
          // A fresh array is needed on every pass because full chunks are stored by reference;
          // reusing one buffer would overwrite chunks already in allB.
          b = new byte[132];
          r = fis.read(b);
          if (r == b.length) {
            // Handle input streams of buffers 
            allB.add(b);
          }
          else if (r > 0) {
            // handle input that are individual chunks - may return fewer than the 132 requested in the above 
            byte[] b2 = new byte[r];
            System.arraycopy(b, 0, b2, 0, r);
            allB.add(b2);
          }
          // read returns -1 at end of stream, so only positive counts are added to the total.
          if(r>0) numBytes += r;
        } while (r > 0);
      } catch (Exception ex) {
        // eat ex
      }
      fis.close();
  
      // The output is sized from the summed read counts, so the copies below fill it exactly in
      // chunk order.
      byte[] retB = new byte[numBytes];
      Enumeration en = allB.elements();
  
      int pl = 0;
      while(en.hasMoreElements()) {
        byte[] ba = (byte[]) en.nextElement();
        try {
          System.arraycopy(ba, 0, retB, pl, ba.length);
        }
        catch (Exception ex) {
          System.out.println("pl=" + pl + " numBytes=" + numBytes + " ba.length=" + ba.length);
        }
        pl += ba.length;
      }

      // return the binary format for the file
      return retB;
    }

    /**
     * Read in the binary file as the sole row element
     */
    public static Iterator parseBufferReaderForBinaryIterator(
      final ExecutionContext exec, final BufferedReader br, File inF, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) throws Exception {

      // handle empty input
      if(inF == null) return (new Vector()).iterator();
      // br is not used; the whole file becomes one byte array. An empty file yields a single
      // zero-length array, while a null file yields no rows at all.
      byte[] retB = readFileIntoByteArray(inF);
      Vector retL = new Vector();
      retL.add(retB);
      return retL.iterator();
    }

    public static Vector<String> parseBufferReaderForMOL2(
      final ExecutionContext exec, final BufferedReader br, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand,  final int totalLigand) {

      // Splits at lines containing "<TRIPOS>MOLECULE"; each such line opens a new structure.
      return MAEFileUtils.parseBufferReaderWithMatchString("<TRIPOS>MOLECULE", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      final boolean importAllStructures, final boolean importToEnd, 
      final int startLigand, final int totalLigand, long sizeOfInput, 
      final int numDone, final int numTotal) throws Exception {

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE",
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, 
        sizeOfInput, numDone, numTotal);
    }

 
    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      final boolean importAllStructures, final boolean importToEnd, 
      final int startLigand, final int totalLigand, long sizeOfInput) throws Exception {

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE",
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, sizeOfInput);
    }

    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, File inf, 
      final boolean importAllStructures, final boolean importToEnd, 
      final int startLigand, final int totalLigand, long sizeOfInput) throws Exception {

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE",
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, sizeOfInput);
    }


    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final BufferedReader br, 
      final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws IOException { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final BufferedReader br, 
      File inf, final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception {
  
      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForMOL2Iterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception {
  
      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("<TRIPOS>MOLECULE", exec, bcs, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Vector<String> parseBufferReaderForPDB(
      final ExecutionContext exec, final BufferedReader br, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) {

      // Splits at lines containing "MODEL"; each such line opens a new structure.
      return MAEFileUtils.parseBufferReaderWithMatchString("MODEL", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }


    public static Iterator<String> parseBufferReaderForPDBIterator(
      final ExecutionContext exec, final BufferedReader br, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) throws Exception {
      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("MODEL", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForPDBIterator(
      final ExecutionContext exec, final BufferedReader br, 
      File inf, final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator("MODEL", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForGetPDBIterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator(null,
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForGetPDBIterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      File inf, final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator(null,
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Iterator<String> parseBufferReaderForGetPDBIterator(
      final ExecutionContext exec, final ByteCountingStream bcs, final BufferedReader br, 
      final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand, long sizeOfInput,
      final int numDone, final int numTotal)
      throws Exception { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator(null,
        exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, 
        sizeOfInput, numDone, numTotal);
    }

    public static Iterator<String> parseBufferReaderForGetPDBIterator(
      final ExecutionContext exec, final BufferedReader br, 
      final boolean importAllStructures,
      final boolean importToEnd, 
      final int startLigand, final int totalLigand)
      throws Exception { 

      return MAEFileUtils.parseBufferReaderWithMatchStringIterator(null, exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand);
    }

    public static Vector<String> parseBufferReaderForSDF(
      final ExecutionContext exec, final BufferedReader br, final boolean importAllStructures,
      final boolean importToEnd, final int startLigand, final int totalLigand) {

      // "$$$$\n" matches only lines ending in "$$$$", because each line has '\n' appended before
      // matching.
      return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEnd("$$$$\n", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand, -1);
    }

    public static Iterator<String> parseBufferReaderForLineIterator( BufferedReader br) {
      String lineStr = null;
      ArrayList<String> allLines = new ArrayList<String>();
  
      try {
        // All lines are held in memory. A read failure stops reading and the lines read so far are
        // still returned.
        while( (lineStr = br.readLine()) != null) {
          allLines.add(lineStr);
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      return allLines.iterator();
    }

    public static Iterator<String> parseBufferReaderForHypothesisIterator(
        final ExecutionContext exec, final BufferedReader br, File inf, 
        final boolean importAllStructures, final boolean importToEnd, 
        final int startLigand, final int totalLigand) {

      String lineStr = null;
      Vector<String> allHC = new Vector<String>();
  
      try {
        // A read failure is ignored and the lines read so far are returned.
        while( (lineStr = br.readLine()) != null) {
          allHC.add(lineStr);
        }
      }
      catch (Exception ex) {
        // do nothing
      }
      return allHC.iterator();
    }

    public static Iterator<String> parseBufferReaderForGlideGridIterator(
        final ExecutionContext exec, final BufferedReader br, File inf, 
        final boolean importAllStructures, final boolean importToEnd, 
        final int startLigand, final int totalLigand) {

      String lineStr = null;
      Vector<String> allHC = new Vector<String>();

      try {
        // A read failure is ignored and the lines read so far are returned.
        while( (lineStr = br.readLine()) != null) {
          allHC.add(lineStr);
        }
      }
      catch (Exception ex) {
        // do nothing
      }
      return allHC.iterator();
    }

    public static Iterator<String> parseBufferReaderForTextIterator(
        final ExecutionContext exec, final BufferedReader br, File inf,
        final boolean importAllStructures,
        final boolean importToEnd,
        final int startLigand, final int totalLigand) {
  
      // Input is split only at lines containing a NUL character. When there are none, the only
      // buffer is the final flush, so the result holds at most one entry with the whole text.
      return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEnd("\0", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand, -1).iterator();
    }


    public static Iterator<String> parseBufferReaderForTextIterator(
        final ExecutionContext exec, final BufferedReader br, 
        final boolean importAllStructures,
        final boolean importToEnd, 
        final int startLigand, final int totalLigand) {
  
      return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEnd("\0", exec, br,
        importAllStructures, importToEnd, startLigand, totalLigand, -1).iterator();
    }
  

  public static Vector<String>  parseBufferReaderWithMatchString(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand) {

    String line;
    int numCT = 0;
    // Three flags drive the split. waitToStart skips leading structures when startLigand > 1,
    // started allows emitting, and waitToTotal caps the count at totalLigand. The cap starts armed
    // only when emitting from the first structure and neither importAllStructures nor importToEnd
    // is set.
    boolean waitToStart = (!importAllStructures) && (startLigand > 1);
    boolean started = importAllStructures || (startLigand == 1);
    boolean waitToTotal = (!importAllStructures) && (!importToEnd) &&
      (startLigand == 1);

    Vector<String> allLines = new Vector<String>();
    Vector<String> allCts = new Vector<String>();

    int totalLength = 0;
    int lineNumber = 0;
     
    try {
      while ((line=br.readLine())!=null) {
        // readLine strips the terminator, so '\n' is put back. This keeps line breaks inside each
        // structure and counts them in totalLength. The SDF match string "$$$$\n" relies on it to
        // match lines that end in "$$$$".
        line += '\n';

        // before adding the line, we check for a match
        if (line.indexOf(matchString) >= 0) {
          // With nothing buffered, for example a match on the very first line, no structure is
          // closed and numCT is not advanced.
          if (totalLength > 0) {
            if (waitToStart) {
              // we have buffered up CT's, and have previously finished
              //  reading a structure
              if (numCT >= startLigand) {
                waitToStart = false;
                started = true;
                // allCts is still empty here because nothing is added while waiting, so this arms
                // the cap exactly when totalLigand > 0.
                waitToTotal = (!importToEnd) && (totalLigand > allCts.size());
              }
            }

            if (!waitToStart) {
              // we are past the start, so we must have found matchString
              if(started) {            
                createAndAddBufferWithMatchString( matchString, allCts, 
                  totalLength, allLines);
              }
            }

            // Clearing must follow the emit, because the helper reads allLines and totalLength.
            allLines.clear();
            totalLength = 0;
            
            // now we check if we only need the first 'x' molecules
            if (waitToTotal)  {
              // With totalLigand = 2, reading stops right after the second emitted structure. The
              // current matching line is dropped.
              if (totalLigand <= allCts.size()) {
                // Clearing started keeps the final flush after the loop from adding the partly
                // read buffer.
                started = false;
                break;
              }
            }
            // Incremented after the start check, so the check sees only buffers closed before this
            // one.
            numCT++;
          }
        }

        allLines.add(line);
        totalLength += line.length();
        lineNumber++;

        // Progress is reported every 10240 lines with a fixed fraction; only the message changes.
        if ((lineNumber%10240)==0) {
          exec.setProgress(0.01,"Parsing row #"+lineNumber);
        } 
      }
    } 
    catch (IOException ex) {
      ex.printStackTrace();
      exec.setProgress(1.0, "Error parsing input");
      ex.printStackTrace();
      return new Vector<String>();
    }    
    // The last structure has no following match to close it, so it is flushed here, unless reading
    // stopped at the totalLigand cap.
    if (started) {
      createAndAddBufferWithMatchString(matchString, allCts, 
        totalLength, allLines);
    }     
    allLines.clear();
    totalLength = 0;
    return allCts;
  }

  public static Iterator<String>  parseBufferReaderWithMatchStringIterator(
    final String matchString,
    final ExecutionContext exec,
    final ByteCountingStream bcs, 
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand) throws Exception {
    return MAEFileUtils.parseBufferReaderWithMatchStringIterator(matchString,
      exec, bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, -1);
  }

  public static Iterator<String>  parseBufferReaderWithMatchStringIterator(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand)
    throws IOException {
    return MAEFileUtils.parseBufferReaderWithMatchStringIterator(matchString,
      exec, null, br, importAllStructures, importToEnd, startLigand, totalLigand, -1);
  }

  public static Iterator<String>  parseBufferReaderWithMatchStringIteratorWithSize(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand,
    long sizeOfInput) throws Exception {
    return MAEFileUtils.parseBufferReaderWithMatchStringIterator(matchString, 
      exec, null, br, importAllStructures, importToEnd, startLigand, totalLigand, 
      sizeOfInput);
  }

  public static Iterator<String>  parseBufferReaderWithMatchStringIterator(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand,
    long sizeOfInput) throws Exception {
    return MAEFileUtils.parseBufferReaderWithMatchStringIterator(matchString, 
      exec, null, br, importAllStructures, importToEnd, startLigand, totalLigand, 
      sizeOfInput);
  }
    
  public static Iterator<String>  parseBufferReaderWithMatchStringIterator(
    final String matchString,
    final ExecutionContext exec, 
    final ByteCountingStream bcs, 
    final BufferedReader br, 
    final boolean importAllStructures, final boolean importToEnd,
    final int startLigand, final int totalLigand,
    long sizeOfInput) throws IOException { 

    // Defaults numDone = 0 and numTotal = 1, treating the input as a single item of a batch.
    return MAEFileUtils.parseBufferReaderWithMatchStringIterator(matchString,
      exec, bcs, br, importAllStructures, importToEnd, 
      startLigand, totalLigand, sizeOfInput, 0, 1);
  }

  public static Iterator<String>  parseBufferReaderWithMatchStringIterator(
    final String matchString,
    final ExecutionContext exec, 
    final ByteCountingStream bcs, 
    final BufferedReader br, 
    final boolean importAllStructures, final boolean importToEnd,
    final int startLigand, final int totalLigand,
    long sizeOfInput,
    int numDone, int numTotal) throws IOException { 

    MatchStringFileIterator it = new MatchStringFileIterator(matchString, bcs, br, importAllStructures, 
      importToEnd, startLigand, totalLigand, numDone, numTotal);
    // Progress is tied to size only when reading to the end with a known positive size. Otherwise
    // it is tied to totalLigand when the count is capped. In all other cases the iterator gets no
    // ExecutionContext.
    if ((importAllStructures || importToEnd) && (sizeOfInput > 0)) {
      it.exec = exec;
      it.sizeBuffer = sizeOfInput;
    }
    else if (!importToEnd) {
      if (totalLigand > 0) {
        it.exec = exec;
        it.setProgressByTotalLigand = true;
      }
    }
    return it;
  }

  /**
   * Splits the input into structures at lines holding the matchString; the
   * structures are built by createAndAddBufferWithMatchStringDoNotInclude.
   */
  public static Vector<String>  parseBufferReaderWithMatchStringDoNotInclude(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand) {

    String line;
    int numCT = 0;
    boolean waitToStart = (!importAllStructures) && (startLigand > 1);
    boolean started = importAllStructures || (startLigand == 1);
    boolean waitToTotal = (!importAllStructures) && (!importToEnd) &&
      (startLigand == 1);

    Vector<String> allLines = new Vector<String>();
    Vector<String> allCts = new Vector<String>();

    int totalLength = 0;
    int lineNumber = 0;
     
    try {
      // The terminator is put back as in parseBufferReaderWithMatchString, so lengths and matches
      // include '\n'.
      while ((line=br.readLine())!=null) {
        line += '\n';

        // before adding the line, we check for a match
        if (line.indexOf(matchString) >= 0) {
          if (totalLength > 0) {
            if (waitToStart) {
              // we have buffered up CT's, and have previously finished
              //  reading a structure
              if (numCT >= startLigand) {
                waitToStart = false;
                started = true;
                // allCts is still empty here, so this arms the cap exactly when totalLigand > 0.
                waitToTotal = (!importToEnd) && (totalLigand > allCts.size());
              }
            }

            if (!waitToStart) {
              // we are past the start, so we must have found matchString
              if(started) {            
                createAndAddBufferWithMatchStringDoNotInclude( matchString, 
                  allCts, totalLength, allLines);
              }
            }

            // Reset buffers
            allLines.clear();
            totalLength = 0;
            
            // now we check if we only need the first 'x' molecules
            if (waitToTotal)  {
              if (totalLigand <= allCts.size()) {
                started = false;
                // Clearing started keeps the final flush from adding the partly read buffer.
                break;
              }
            }
            numCT++;
          }
        }

        allLines.add(line);
        totalLength += line.length();
        lineNumber++;

        if ((lineNumber%10240)==0) {
          exec.setProgress(0.01,"Parsing row #"+lineNumber);
        } 
      }
    } 
    catch (IOException ex) {
      ex.printStackTrace();
      exec.setProgress(1.0, "Error parsing input");
      ex.printStackTrace();
      return new Vector<String>();
    }    
    // The last structure has no closing match, so it is flushed here unless the cap stopped
    // reading.
    if (started) {
      createAndAddBufferWithMatchStringDoNotInclude(matchString, allCts, 
        totalLength, allLines);
    }     
    allLines.clear();
    totalLength = 0;
    return allCts;
  }  

  /**
   * Overload without a byte counter; progress then comes from the characters read divided by
   * sizeOfInput.
   */
  public static Vector<String>  parseBufferReaderWithMatchStringIncludeAtEnd(
    final String matchString,
    final ExecutionContext exec,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand, long sizeOfInput) {
    return MAEFileUtils.parseBufferReaderWithMatchStringIncludeAtEnd(matchString,
      exec, null, br, importAllStructures, importToEnd, startLigand, totalLigand, 
      sizeOfInput);
  }

  /**
   * Same progress wiring as parseBufferReaderWithMatchStringIterator, but with an iterator that
   * builds structures through the IncludeAtEnd rule.
   */
  public static Iterator<String>  parseBufferReaderWithMatchStringIncludeAtEndIterator(
    final String matchString,
    final ExecutionContext exec,
    final ByteCountingStream bcs,
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand, 
    long sizeOfInput,
    int numDone, int numTotal) {
    MatchStringAtEndFileIterator it = new MatchStringAtEndFileIterator(matchString,
      bcs, br, importAllStructures, importToEnd, startLigand, totalLigand, numDone, numTotal);
    if ((importAllStructures || importToEnd) && (sizeOfInput > 0)) {
      it.exec = exec;
      it.sizeBuffer = sizeOfInput;
    }
    else if (!importToEnd) {
      if (totalLigand > 0) {
        it.exec = exec;
        it.setProgressByTotalLigand = true;
      }
    }
    return it;
  }
 
  /**
   * Splits at matching lines like parseBufferReaderWithMatchString, with each structure built by
   * createAndAddBufferWithMatchStringIncludeAtEnd. Progress is reported on every line.
   */
  public static Vector<String>  parseBufferReaderWithMatchStringIncludeAtEnd(
    final String matchString,
    final ExecutionContext exec,
    final ByteCountingStream bcs, 
    final BufferedReader br, 
    final boolean importAllStructures,
    final boolean importToEnd,
    final int startLigand, final int totalLigand, long sizeOfInput) {

    String line;
    int numCT = 0;
    boolean waitToStart = (!importAllStructures) && (startLigand > 1);
    boolean started = importAllStructures || (startLigand == 1);
    boolean waitToTotal = (!importAllStructures) && (!importToEnd) &&
      (startLigand == 1);

    Vector<String> allLines = new Vector<String>();
    Vector<String> allCts = new Vector<String>();

    int totalLength = 0;
    // completeLength runs across the whole input and is never reset, unlike totalLength, which
    // covers only the current buffer. It is the numerator for progress when no byte counter is
    // given.
    long completeLength = 0;
    int lineNumber = 0;
     
    try {
      while ((line=br.readLine())!=null) {
        line += '\n';

        // before adding the line, we check for a match
        if (line.indexOf(matchString) >= 0) {

          if (totalLength > 0) {
            if (waitToStart) {
              // we have buffered up CT's, and have previously finished
              //  reading a structure
              if (numCT >= startLigand) {
                waitToStart = false;
                started = true;
                // allCts is still empty here, so this arms the cap exactly when totalLigand > 0.
                waitToTotal = (!importToEnd) && (totalLigand > allCts.size());
              }
            }

            if (!waitToStart) {
              // we are past the start, so we must have found matchString
              if(started) {            
                createAndAddBufferWithMatchStringIncludeAtEnd( matchString, 
                  allCts, totalLength, allLines);
              }
            }

            // Reset buffers
            allLines.clear();
            totalLength = 0;
            
            // now we check if we only need the first 'x' molecules
            if (waitToTotal)  {
              if (totalLigand <= allCts.size()) {
                // Clearing started keeps the final flush from adding the partly read buffer.
                started = false;
                break;
              }
            }
            numCT++;
          }
        }

        allLines.add(line);
        totalLength += line.length();
        completeLength += line.length();
        lineNumber++;

        // The byte counter, when present, reports bytes actually consumed from the source.
        // Otherwise the count of characters read, including the re-added '\n', stands in for it.
        if(bcs != null) {
          exec.setProgress((double)bcs.bytesRead()/sizeOfInput, "Parsing row #"+lineNumber);
        }
        else {
          exec.setProgress((double)completeLength/sizeOfInput, "Parsing row #"+lineNumber);
        }
      }
    } 
    catch (IOException ex) {
      ex.printStackTrace();
      exec.setProgress(1.0, "Error parsing input");
      ex.printStackTrace();
      return new Vector<String>();
    }    
    // The last structure is flushed here, since no later match closes it.
    if (started) {
      createAndAddBufferWithMatchStringIncludeAtEnd(matchString, allCts, 
        totalLength, allLines);
    }     
    allLines.clear();
    totalLength = 0;
    return allCts;
  }

/*
 * Helpers that detect block markers in cell text and parse one block's property names and values
 * into table cells. newline must be set before values spanning several lines are parsed.
 */
/**
 * True when any of the strings occurs anywhere in the text. A null text or an empty matchStrs
 * array gives false.
 */
public static boolean hasAny(String cellString, String[] matchStrs) {
    if(cellString == null)
        return false;
    for (int i=0; i<matchStrs.length; i++) {
        if(cellString.indexOf(matchStrs[i]) >= 0) {
            return true;
        }
    }
    return false;
}

public static boolean hasAnyMaestro(String cellString) {
    return hasAny(cellString, new String[]{"f_m_ct", "p_m_ct"});
}

public static boolean hasAnyLog(String cellString) {
    // Only null counts as absent here, so an empty or blank string still returns true.
    return (cellString == null) ? false : true;
}

public static boolean hasAnyOut(String cellString) {
    return (cellString == null) ? false : true;
}

public static boolean hasAnyText(String cellString) {
    return (cellString == null) ? false : true;
}

public static boolean hasAnyPdb(String cellString) {
    // Trimmed before the length test, so whitespace-only text counts as absent.
    return (cellString == null || cellString.trim().length() <= 0) ? false : true;
}

public static boolean hasAnyHypothesis(String cellString) {
    return (cellString == null || cellString.trim().length() <= 0) ? false : true;
}

public static boolean hasAnyTrajectory(String cellString) {
    return (cellString == null || cellString.trim().length() <= 0) ? false : true;
}

public static boolean hasAnyGlideGrid(String cellString) {
        return (cellString == null || cellString.trim().length() <= 0) ? false : true;
}

public static boolean hasAnyCanvasMatrix(String cellString) {
        // Not trimmed, unlike the checks above, so whitespace-only text counts as present.
        return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnyFingerPrint(String cellString) {
    return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnySurface(String cellString) {
    return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnyMol2(String cellString) {
    return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnySdf(String cellString) {
    return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnyMol(String cellString) {
    return (cellString == null || cellString.length() <= 0) ? false : true;
}

public static boolean hasAnySequence(String cellString) {
    return hasAny(cellString, new String[]{"f_psp_seq"});
}

public static boolean hasAnyAlignment(String cellString) {
    return hasAny(cellString, new String[]{"f_psp_seq", "m_psp_seq"});
}

public static DataCell []  readStringAndSetCellsForCt(String cellString, DataColumnSpec [] properties, DataCell[] newCells, HashMap<String,Integer> fieldNameToColumnNumber, boolean shortColumnNames) {
    return readStringAndSetCellsForCell(cellString, properties, newCells, fieldNameToColumnNumber, new String[]{"f_m_ct", "p_m_ct"}, false, true, shortColumnNames);
}

public static DataCell []  readStringAndSetCellsForSeq(String cellString, DataColumnSpec [] properties, DataCell[] newCells, HashMap<String,Integer> fieldNameToColumnNumber, boolean shortColumnNames) {
    return readStringAndSetCellsForCell(cellString, properties, newCells, fieldNameToColumnNumber, new String[]{"f_psp_seq"}, false, true, shortColumnNames);
}

public static DataCell []  readStringAndSetCellsForAlignment(String cellString, DataColumnSpec [] properties, DataCell[] newCells, HashMap<String,Integer> fieldNameToColumnNumber, boolean shortColumnNames) {
    BufferedReader br = new BufferedReader(new StringReader(cellString));
    Iterator<String> it = null;
    // The same array is passed through every block, so later blocks overwrite earlier values and
    // columns no block fills stay as they were.
    DataCell [] retDC = newCells;

    try{
        it = parseBufferReaderForAlignmentIterator(null, br, true, true, 1, 10000);
        while (it.hasNext()) {
            String cStr = it.next();
            retDC = readStringAndSetCellsForCell(cStr, properties, retDC, fieldNameToColumnNumber, new String[]{"f_psp_seq", "m_psp_seq"}, true, true, shortColumnNames);
        }
        br.close();
    }
    catch(Exception e){
    }
    return retDC;
}

/**
 * stripHeader drops everything before the earliest marker. withCheck narrows the text to the later
 * marker blocks. Marker lines, blank lines and lines starting with "#" never count as property
 * names.
 */
public static DataCell []  readStringAndSetCellsForCell(String cellString, DataColumnSpec [] properties, DataCell[] newCells, HashMap<String,Integer> fieldNameToColumnNumber, String[] lookForStrings, boolean withCheck, boolean stripHeader, boolean shortColumnNames) {
    String actCellString = cellString;
    if(stripHeader) {
        String actStr = "";
        int position = -1;
        // MAX_VALUE means no marker was found. The length test below then leaves the text
        // unchanged.
        int minPosition = Integer.MAX_VALUE;

        for (int i=0; i<lookForStrings.length; i++) {
            if( (position = actCellString.indexOf(lookForStrings[i])) >= 0) {
                if (position < minPosition ) {
                    minPosition = position;
            	}
            }
        }
        if (minPosition < actCellString.length()) {
            actCellString = actCellString.substring(minPosition);
        }
    }
    if(withCheck) {
            boolean isLast = false;
            int lastPlace, nextPlace, first=-1, position=-1;
            String actStr="", actNextStr="", actLastStr="";
            for (int i=0; i < lookForStrings.length; i++) {
                if( (position = actCellString.indexOf(lookForStrings[i])) >= 0) {
                    if ((first < 0) || (position < first)) {
                        first = position;
                        actStr = lookForStrings[i];
                    }
                }
            }

            lastPlace = first;
            // The search resumes past the marker just found, so that marker is not matched again.
            int startLookingPlace = lastPlace + actStr.length();

            while (!isLast) {
                nextPlace = -1;
                actNextStr = "";
                for (int i=0; i<lookForStrings.length; i++) {
                    if( (position = actCellString.substring(startLookingPlace).indexOf(lookForStrings[i])) >= 0) {
                        if ((nextPlace < 0) || (position < nextPlace)) {
                            nextPlace = position;
                            actNextStr = lookForStrings[i];
                        }
                    }
                }

                // The offset is relative to startLookingPlace, not to the whole string.
                if(nextPlace > 0) {
                    actCellString = actCellString.substring(lastPlace);
                    startLookingPlace = actNextStr.length();
                }
                else {
                    isLast = true;
                }

                if (actNextStr.length() > 0) {
                    lastPlace = -1;
                    actLastStr = "";
                    for (int i=0; i < lookForStrings.length; i++) {
                        if( (position = actCellString.substring(actNextStr.length()).indexOf(lookForStrings[i])) >= 0) {
                            if ((lastPlace < 0) || ((position+actNextStr.length()) < lastPlace)) {
                                lastPlace = position+actNextStr.length();
                                actLastStr = lookForStrings[i];
                            }
                        }
                    }
                }
                else {
                    lastPlace = -1;
                }
            }

    }
    BufferedReader br = new BufferedReader(new StringReader(actCellString));
    String line=null;
    int columnNum=0;
    int [] columnsForProperties=new int[properties.length];
    HashMap<Integer,Integer> columnToPropHash = new HashMap<Integer,Integer>();
    DataColumnSpec prop;

    String tmpStr;
    int numValuesReadIn;
    try {
        // property names come first, up to the ":::" separator
        while (br.ready()) {
            line=br.readLine();
            if (line == null) {
                break;
            }
            line=line.trim();
            if(line.trim().indexOf("#") == 0) {
                continue;
            }
            if(line.length() == 0) {
                continue;
            }
            boolean shouldCont=false;
            for (int i=0; i<lookForStrings.length; i++) {
                if(line.indexOf(lookForStrings[i]) >= 0) {
                    shouldCont=true;
                    break;
                }
            }
            if (shouldCont)
                continue;
            // The ":::" line separates the property names from their values.
            if(line.indexOf(":::") >= 0) {
                break;
            }
            if (shortColumnNames) {
                line = shortenPropertyName(line);
            }
            Integer columnIndex;
            if ((columnIndex=fieldNameToColumnNumber.get(line) ) != null) {
                // Maps an output column to its property's position in the name list.
                // columnToPropHash keeps the reverse, which the value loop uses.
                columnsForProperties[columnIndex.intValue()] = columnNum;
                columnToPropHash.put (new Integer(columnNum), new Integer(columnIndex.intValue()));
            }

            columnNum++;
        }
        // then one value per property, in the same order; quoted values may span several lines
        numValuesReadIn=0;
        while(br.ready()) {
            line=br.readLine();
            if (line == null) {
                break;
            }
            line=line.trim();
            if(line.indexOf("#") == 0) {
                continue;
            }
            // Lines beyond the number of names read are ignored. They do not advance the count.
            if(numValuesReadIn >= columnNum) {
                continue;
            }
            Integer propIndex;
            if ((propIndex=columnToPropHash.get(new Integer(numValuesReadIn))) != null) {
                int propNum = propIndex.intValue();
                prop=properties[propNum];
                if(prop.getType().equals(IntCell.TYPE)) {
                    // A malformed number throws NumberFormatException, which the IOException
                    // handler below does not catch, so it reaches the caller.
                    newCells[propNum]=new IntCell(Integer.valueOf(line).intValue());
                }
                else if(prop.getType().equals(DoubleCell.TYPE)) {
                    newCells[propNum]=new DoubleCell(Double.valueOf(line).doubleValue());
                }
                else if(prop.getType().equals(StringCell.TYPE) || prop.getType().equals(SmilesCell.TYPE) ) {
                    // A quoted value ending on the same line loses its quotes. Otherwise lines are
                    // joined with newline until one ends with a quote. For example, "a b then c"
                    // becomes a b, newline, c.
                    if(line.startsWith("\"")) {
                        if(line.endsWith("\"")) {
                            line=line.substring(1,line.length()-1);
                        } else {
                            tmpStr="";
                            line = line + newline;
                            tmpStr=br.readLine();
                            if (tmpStr != null) {
                                line = line + tmpStr + newline;
                            }
                            while ((tmpStr != null) && (!tmpStr.trim().endsWith("\""))) {
                                tmpStr=br.readLine();
                                if (tmpStr != null) {
                                    line = line + tmpStr + newline;
                                }
                            }
                            line = line.trim();
                            if( line.startsWith("\"") && line.endsWith("\"") ) {
                                line=line.substring(1,line.length()-1);
                            }
                        }
                        // Doubled backslashes collapse to one, e.g. C:\\x becomes C:\x.
                        line=line.replace("\\\\", "\\");

                    }
                    if(prop.getType().equals(StringCell.TYPE)) {
                        newCells[propNum] = new StringCell(line);
                    }
                    else if(prop.getType().equals(SmilesCell.TYPE)) {
                        newCells[propNum] = createSmilesInstance(line);
                    }
                }
            }
            else {
                // Values without a column must still swallow every line of a quoted value.
                // Otherwise the value count drifts out of step with the names.
                if(line.startsWith("\"") && !line.endsWith("\"") ) {
                   tmpStr="";
                   line = line + newline;
                   tmpStr=br.readLine();
                   if (tmpStr != null) {
                      line = line + tmpStr + newline;
                   }
                   while ((tmpStr != null) && (!tmpStr.trim().endsWith("\"") ) ) {
                      tmpStr=br.readLine();
                      if (tmpStr != null) {
                          line = line + tmpStr + newline;
                      }
                   }
                   line = line.trim();
                }
            }
            numValuesReadIn++;
        }
        // Only columns still null become missing cells. Cells set by an earlier call are kept.
        for (int i=0; i<properties.length; i++) {
            prop = properties[i];
            if (newCells[i] == null) {
                newCells[i] = DataType.getMissingCell();
            }
        }
        br.close();
        return newCells;
    }
    catch (IOException ex) {
          ex.printStackTrace();
    }
    return newCells;
}

public static Vector<String> propLister(InputStream is) {
    return propLister(is, 0);
}

public static Vector<String> propLister(String data, int which) {
    ByteArrayInputStream bIS = null;
    try{
        // Every Java platform supports UTF-8, so this handler is not reached in practice.
        bIS = new ByteArrayInputStream(data.getBytes("UTF-8"));
    } catch(UnsupportedEncodingException e){
        e.printStackTrace();
    }
    return propLister(bIS, which);
}

public static Vector<String> propLister(InputStream is, int which) {
    // Wraps the single stream so the iterator overload handles both cases.
    Vector argList = new Vector();
    argList.add(is);
    return propLister(argList.iterator(), which);
}

public static Vector<String> propLister(Iterator it) {
    return propLister(it, 0);
}

/*
 * Utility class for MAE file
 */
	/**
	 * Reads MAE files and returns properties encountered when we scan the file
	 * 
	 * @return Vector of properties which one encounters while reading file, or null if reading fails
	 */

	@SuppressWarnings("resource")
	public static Vector<String> propLister(Iterator inputs, int which) {
		
		HashSet<String> propertiesUNIQUE = new HashSet<String>();
		Vector<String> propertiesOrdered = new Vector<String>();

		int propertiesFromOutputNumber = 0;
		
		// Holds the state of one open table; an instance is pushed on readInTypeMAEStack when the
		// table opens and removed when it closes.
		class ReadInTypeMAE {
			
			int outputNumber;
			
			String typeName;
			
			String createTableMapping;
			
			Vector<String> columnNames = new Vector<String>();		// fieldnames : Title etc
			
			int colPlace = -1; // -1 means a new row has to be created before the next value is set;
							   // otherwise it is the current index into colNumberArray

			Vector<Integer> colNumberList = new Vector<Integer>();
			Object[] colNameArray;
			Object[] colNumberArray;

			TreeMap<Integer, Object> currColumnData = null;
			TreeMap<Integer, TreeMap<Integer, Object>> columnData = new TreeMap<Integer, TreeMap<Integer, Object>>();  // rows keyed by unique id; each row maps column offsets to values
			
			Integer currUniqueVal = null;
			Integer parentReadInTypeMAEuniqueVal = null;

		}


		// Keep track of stack of the different types as one gets into and out of each type 

		ReadInTypeMAE currentReadInTypeMAE = null;
		Vector<ReadInTypeMAE> readInTypeMAEStack = new Vector<ReadInTypeMAE>();

		
		int whichLookup = 0;
		
		// which 1 and 2 both read with lookup 1 and collect from output 1. Any other value behaves
		// like 0.
		if(which == 0){
			whichLookup = 0;
		}
		if(which == 1){
			whichLookup = 1;
			propertiesFromOutputNumber = 1;
		}
		if(which == 2){
			whichLookup = 1;
			propertiesFromOutputNumber = 1;
		}

		//
		// Start by reading file
		//

		
		long totalAllocTime = 0;
		long totalTokenTime = 0;
		long totalSettingTime = 0;
		
		
		StringTokenizer st;
		int len; 
		String firstTok; 
		int uids[] = new int[3];  // one unique id counter per output
		Vector[] allColumns   = { new Vector(), new Vector(), new Vector()};
		HashMap[] allColumnsThatExist = { new HashMap(), new HashMap(), new HashMap()};
		
		int place;
		
		String line = null;
		
		String fieldName;
		String tmpStr;
		
		String createTableMapping;

		
		boolean insideDummyParens = false;
		boolean insideTableParens = false;
		boolean insideTableParensGetFieldNames = false;
		boolean insideTableParensGetFieldValues = false;
		boolean hasMore = false;
		boolean nextRow = false;

		
		hasMore = inputs.hasNext();
		nextRow = true;

		int idx; // Where are we currently?
		
		BufferedReader cellReader = null;
		
		// Parser state and the table stack carry over from one input to the next; a new input only
		// replaces the reader.
		while(hasMore){
			
			if(nextRow){
				
				Object inputObj =  inputs.next();
				
				if (inputObj instanceof String) {
										
					cellReader = new BufferedReader(new StringReader(inputObj.toString()+ '\n'));
				}
				 else if (inputObj instanceof InputStream) {
										
					cellReader = new BufferedReader(new InputStreamReader((InputStream)inputObj));
					
				}
					
				nextRow = false;
			}
				
			
			try{
				// A read error makes the whole method return null, and properties already found
				// are discarded.
				line = cellReader.readLine();
			}
			catch(Exception ex){
				ex.printStackTrace();
				return null;
			}
			
			
			while((line != null)){
				
				line += '\n';
				

				// Strip '#' comments, but not a '#' inside double quotes
				
				if((line.indexOf("\"") >= 0) && (line.trim().indexOf("#") > 0)){
					// Reached only when the line holds a double quote and a '#' somewhere after
					// its first non-blank character.
					int sidx;
					int eidx;

					// move sidx to the last double quote on the line
					
					for(sidx = line.indexOf("\""); sidx >= 0; sidx = eidx + sidx + 1){
						
						eidx = -1;
						if((eidx = line.substring((sidx+1)).indexOf("\"")) < 0){
							 break;
						}
					}
					
					// a '#' after the last double quote starts a comment
					
					int hidx;
					
					
					// sidx ends on the last double quote of the line, so a '#' before it, inside
					// or between quoted values, is kept as data.
					if((hidx = line.substring((sidx+1)).indexOf("#")) >= 0)
					{
						line = line.substring(0, (sidx+1+hidx));  
					}
					

				}
				else{
					// Here a '#' inside the first non-blank token never starts a comment; len
					// counts the leading delimiters plus that token, so the search begins just
					// after it.
					st = new StringTokenizer(line, " \n\r", true);
					firstTok = "";
					len = 0;
					while(st.hasMoreElements()){
						firstTok = st.nextToken();
						len += firstTok.length();
						if(firstTok.trim().length() > 0)
							break;
					}
					idx = line.indexOf("#", len);
				
					if(idx >= 0){
						line = line.substring(0, idx);
					}

				}
				
				
				// Lines left empty after comment removal are skipped.
				if(line.trim().length() == 0){
					
					try{
						line = cellReader.readLine();
					}
					catch(Exception ex){
						ex.printStackTrace();
						return null;
					}
					
					continue;
				}
			
			
				// search for some token within parentheses, or the end of parentheses
				
				
				if(insideDummyParens){  // If inside dummy parentheses then ignore any line information
					
					
					// Skipping ends at the first line containing '}'; everything before it,
					// including any '{', is ignored.
					if((idx = line.indexOf("}")) >= 0){
						insideDummyParens = false;
					}
					
					// continue onto next iteration of while loop
					
					try{
						line = cellReader.readLine();
					}
					catch(Exception ex){
						ex.printStackTrace();
						return null;
					}
					
					continue;
				}
				
				
				
				// if currently not inside any parentheses 
				
				if((insideDummyParens == false) && (insideTableParens == false)){
				
					if((idx = line.indexOf("{")) >= 0){
					
						// Attempt to guess the type of output before proceeding 
						
						line = line.substring(0, idx).trim();
						
						// A '{' with no name in front of it opens a block that is skipped as a
						// whole.
						if(line.length() == 0){
							
							insideDummyParens = true;
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}
							
							continue;

						}
						
						
						
						// look up the table type
						
						createTableMapping = creationLookup[whichLookup].get(line);
						
						
						// Unknown table: skip it up to its closing brace
						
						if(createTableMapping == null){
							
							// A name missing from creationLookup marks a table that is not read.
							insideDummyParens = true;
							
							// continue onto next iteration of while loop
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}
							
							continue;

						}

						
						insideTableParens = true;
						insideTableParensGetFieldNames = true;
						
						currentReadInTypeMAE = new ReadInTypeMAE();
					
						
						currentReadInTypeMAE.typeName = typeLookup[whichLookup].get(line);
						currentReadInTypeMAE.outputNumber = whichOutputLookup[whichLookup].get(line);
						currentReadInTypeMAE.createTableMapping = createTableMapping;
						
						// handle reference columns
						
						
						String colName = null;
					
					
						
						// Registering the reference column here gives it a fixed index in this
						// output's column list before any field of the table.
						if((colName = refColumnName[whichLookup].get(currentReadInTypeMAE.typeName)) != null){


							HashMap<String, Integer> currAllColumnsThatExist = (HashMap<String, Integer>)allColumnsThatExist[currentReadInTypeMAE.outputNumber];
							Integer colPlace =  null;
						
						
							
								if( (colPlace =  currAllColumnsThatExist.get(colName)) == null){
									
									
									Vector<String> currAllColumns = (Vector<String>)allColumns[currentReadInTypeMAE.outputNumber];

									colPlace = new Integer(currAllColumns.size());  // guaranteed to start at 0 and go up by 1
									
									
									allColumnsThatExist[currentReadInTypeMAE.outputNumber].put(colName, colPlace);
									currAllColumns.add(colName);
					
								}
								else{
									colPlace = (Integer)allColumnsThatExist[currentReadInTypeMAE.outputNumber].get(colName);
								}
						
					
							}
					
						// handle unique columns
						
							if((colName = uniqueColumnName[whichLookup].get(line)) != null){

								HashMap<String, Integer> currAllColumnsThatExist = (HashMap<String, Integer>)allColumnsThatExist[currentReadInTypeMAE.outputNumber];
								Integer colPlace =  null;
							
								if( (colPlace =  currAllColumnsThatExist.get(colName)) == null){
									
									
									Vector<String> currAllColumns = (Vector<String>)allColumns[currentReadInTypeMAE.outputNumber];

									colPlace = new Integer(currAllColumns.size());  // guaranteed to start at 0 and go up by 1
									
									
									allColumnsThatExist[currentReadInTypeMAE.outputNumber].put(colName, colPlace);
									currAllColumns.add(colName);
						
								}
								else{
									colPlace = (Integer)allColumnsThatExist[currentReadInTypeMAE.outputNumber].get(colName);
								}
							
							
								}
								
								readInTypeMAEStack.add(currentReadInTypeMAE); // stack tracks the nesting of the tables
							
						}
					else{  // skip over this line, it is outside of any table
						
						
					}
					
					// continue onto next iteration of while loop
					
					try{
						line = cellReader.readLine();
					}
					catch(Exception ex){
						ex.printStackTrace();
						return null;
					}
					
					continue;

				}
				else if(insideTableParens){  // truly inside table parentheses 
					
					
					
					if(insideTableParensGetFieldNames){ // get all field names before you get all the field values !!!
					
					
						if((idx = line.indexOf(":::")) >= 0){
							
							if(insideTableParensGetFieldValues == false){
							
								insideTableParensGetFieldNames = false; 
								insideTableParensGetFieldValues = true;
							
								// colNumberArray[i] holds this output's column index for
								// columnNames[i]. A name already seen in another table of the same
								// output reuses its index.
								currentReadInTypeMAE.colNameArray = new Object[currentReadInTypeMAE.columnNames.size()];
							
								place= 0;
								Enumeration fieldNames = currentReadInTypeMAE.columnNames.elements();
			
							
								while (fieldNames.hasMoreElements()) {
									
									String origColName =  (String)fieldNames.nextElement();
									
									
									// Properties are collected only from tables of the selected
									// output. They are deduplicated by the raw name, before
									// unescaping and pattern removal, and kept in first-seen
									// order.
									if((currentReadInTypeMAE.outputNumber == propertiesFromOutputNumber) && !propertiesUNIQUE.contains(origColName)){
										propertiesOrdered.add(origColName);
										propertiesUNIQUE.add(origColName);
									}
									
									String colName = origColName.replace("\\_", "_");
									
									
									Matcher m = p.matcher(colName); 
									
									// Removing matches can join the remaining text into a new
									// match, so the removal repeats until p finds nothing.
									while(m.find()){
										colName = colName.replaceAll(pattern, "");
										m = p.matcher(colName); 
									}
									
						
									HashMap<String, Integer> currAllColumnsThatExist = (HashMap<String, Integer>)allColumnsThatExist[currentReadInTypeMAE.outputNumber];
									Integer colPlace =  null;
									
									
									
									if( (colPlace =  currAllColumnsThatExist.get(colName)) == null){
							
										Vector<String> currAllColumns = (Vector<String>)allColumns[currentReadInTypeMAE.outputNumber];

										colPlace = new Integer(currAllColumns.size());  // guaranteed to start at 0 and go up by 1
										allColumnsThatExist[currentReadInTypeMAE.outputNumber].put(colName, colPlace);
										currAllColumns.add(colName);
										
									}
									else{
										colPlace = (Integer)allColumnsThatExist[currentReadInTypeMAE.outputNumber].get(colName);
									}
							
								
									currentReadInTypeMAE.colNumberList.add(colPlace);
							
									place++;
								}
							
								currentReadInTypeMAE.colNumberArray = currentReadInTypeMAE.colNumberList.toArray();
						
								// continue onto next iteration of while loop
						
								try{
									line = cellReader.readLine();
								}
								catch(Exception ex){
									ex.printStackTrace();
									return null;
								}
								continue;
							}
							
							
							
						}
						else{
							
							
							if((idx = line.indexOf("}")) >= 0){  // end of tables with no value fields
								
								insideTableParensGetFieldValues = false;
								insideTableParensGetFieldNames = false;
								insideTableParens = false;
								
								readInTypeMAEStack.remove(currentReadInTypeMAE);
								  
								if(readInTypeMAEStack.isEmpty() == true){  // i.e. it is zero
									
									currentReadInTypeMAE = null;
								}
								else{
									currentReadInTypeMAE = readInTypeMAEStack.lastElement();
								}
								
								// continue onto next iteration of while loop
								
								try{
									line = cellReader.readLine();
								}
								catch(Exception ex){
									ex.printStackTrace();
									return null;
								}
								continue;

							}
							
							
							fieldName = line.trim();
							currentReadInTypeMAE.columnNames.add(fieldName);
							
							// continue onto next iteration of while loop
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}
							continue;
						}
					
					}
					else if(insideTableParensGetFieldValues){  // now get field values !!!
					
						
							
						line = line.trim();
								
							
						// Inside values, a '[' opens a subtable named by the text before it.
						// Unknown names are skipped the same way as unknown top-level blocks.
						if((idx = line.indexOf("[")) >= 0){
							
							// start of a sub table
							
							line = line.substring(0, idx).trim(); 
								
							
							createTableMapping = creationLookup[whichLookup].get(line);
							
							
							// Unknown table: skip it up to its closing brace
							
							if(createTableMapping == null){
								
								insideDummyParens = true;
								
								// continue onto next iteration of while loop
								
								try{
									line = cellReader.readLine();
								}
								catch(Exception ex){
									ex.printStackTrace();
									return null;
								}
								continue;

							}

							
							insideTableParens = true;
							insideTableParensGetFieldNames = true;
							insideTableParensGetFieldValues = false;
								
							
							// Save info necessary to build mapping from sub data table 
							// back to superordinate table 
							
							Integer parentReadInTypeMAEuniqueVal = currentReadInTypeMAE.currUniqueVal;
							
				
							currentReadInTypeMAE = new ReadInTypeMAE();

							currentReadInTypeMAE.typeName = typeLookup[whichLookup].get(line);
							currentReadInTypeMAE.outputNumber = whichOutputLookup[whichLookup].get(line);
							currentReadInTypeMAE.createTableMapping = createTableMapping;
							currentReadInTypeMAE.parentReadInTypeMAEuniqueVal = parentReadInTypeMAEuniqueVal;

	
						
							String colName = null;
						
							if((colName = refColumnName[whichLookup].get(currentReadInTypeMAE.typeName)) != null){  // if this thing is a reference table
								
								// For a subtable the reference and unique column names are placed
								// in front of the field names, so the first values of each row
								// fill them before the listed fields.
								currentReadInTypeMAE.columnNames.add(colName);


								
								HashMap<String, Integer> currAllColumnsThatExist = (HashMap<String, Integer>)allColumnsThatExist[currentReadInTypeMAE.outputNumber];
								Integer colPlace =  null;
								
								
								
								if( (colPlace =  currAllColumnsThatExist.get(colName)) == null){
									
									Vector<String> currAllColumns = (Vector<String>)allColumns[currentReadInTypeMAE.outputNumber];
									colPlace = new Integer(currAllColumns.size());  // guaranteed to start at 0 and go up by 1
									allColumnsThatExist[currentReadInTypeMAE.outputNumber].put(colName, colPlace);
									currAllColumns.add(colName);
								}
								else{
									colPlace = (Integer)allColumnsThatExist[currentReadInTypeMAE.outputNumber].get(colName);
								}
								
								
								
							}
							
							if((colName = uniqueColumnName[whichLookup].get(line)) != null){  // any fields that are connected to the root name
								
								currentReadInTypeMAE.columnNames.add(colName);


								
								HashMap<String, Integer> currAllColumnsThatExist = (HashMap<String, Integer>)allColumnsThatExist[currentReadInTypeMAE.outputNumber];
								Integer colPlace =  null;
								
								
								
								if( (colPlace =  currAllColumnsThatExist.get(colName)) == null){
									
									Vector<String> currAllColumns = (Vector<String>)allColumns[currentReadInTypeMAE.outputNumber];
									colPlace = new Integer(currAllColumns.size());  // guaranteed to start at 0 and go up by 1
									allColumnsThatExist[currentReadInTypeMAE.outputNumber].put(colName, colPlace);
									currAllColumns.add(colName);
								}
								else{
									colPlace = (Integer)allColumnsThatExist[currentReadInTypeMAE.outputNumber].get(colName);
								}
								
								
								
							}
						
								readInTypeMAEStack.add(currentReadInTypeMAE); // stack tracks the nesting of the tables 
							
							

						
							// continue onto next iteration of while loop
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}
							continue;

							
						}
						else if((idx = line.indexOf(":::")) >= 0){
							
							// new row is going to be read in !!!
							
							
							// continue onto next iteration of while loop
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}
							continue;

							
						}
						else if((idx = line.indexOf("}")) >= 0){
							
							// end of the current table
							
							readInTypeMAEStack.remove(currentReadInTypeMAE);
							  
							// The parser leaves table mode only when the outermost table closes.
							// Closing a subtable hands control back to its parent, which stays in
							// its values section.
							if(readInTypeMAEStack.isEmpty() == true){
								currentReadInTypeMAE = null;
								insideTableParensGetFieldValues = false;
								insideTableParensGetFieldNames = false;
								insideTableParens = false;
							}
							else{
								currentReadInTypeMAE = readInTypeMAEStack.lastElement();
							}
							
							
							// continue onto next iteration of while loop
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}

							continue;
						}
								
						// any other line holds field values, potentially multiple of them
							
						StringTokenizer valueTokens = new StringTokenizer(line, " ", false);
						
						try{
							while(valueTokens.hasMoreElements()){
								
								
								long startTokenTime = System.currentTimeMillis();
								tmpStr = valueTokens.nextToken(" "); 
							
								// A quoted value with spaces arrives split over several tokens.
								// For "abc def" the first token is "\"abc"; with no closing quote
								// in it, nextToken("\"") returns " def" because the tokenizer
								// still stands on the space, giving "abc def". The following
								// nextToken(" ") then consumes the closing quote. An empty ""
								// yields an empty value.
								if(tmpStr.startsWith("\"")){
								
									// check to see if this is a double quoted string
								
									tmpStr = tmpStr.substring(1);
									if(tmpStr.length() > 0){
										place = tmpStr.indexOf("\"");
										if(place >= 0){
											tmpStr = tmpStr.substring(0, place);
										}
										else{
											tmpStr += valueTokens.nextToken("\"");  // what is between the double quotes
											// following is to get rid of the space
											valueTokens.nextToken(" ");
										}
									}
									else{
										tmpStr += valueTokens.nextToken("\"");  // what is between the double quotes
										// following is to get rid of the space
										valueTokens.nextToken(" ");
									}
								}
								else{
									if(tmpStr.trim().length() == 0){
										continue;
									}
								}
								
								totalTokenTime += (System.currentTimeMillis() - startTokenTime);
								
								
								boolean setCol = true;
								
								// A colPlace below 0 means the previous row is full, so this value
								// opens a new row. uids start at 0 and are pre-incremented, so ids
								// begin at 1 and keep counting across all tables and inputs of the
								// same output.
								if(currentReadInTypeMAE.colPlace < 0){  //  Only run this when the col place gets reset to -1
									
									long startCreationTime = System.currentTimeMillis();
									
									currentReadInTypeMAE.currUniqueVal = new Integer(++uids[currentReadInTypeMAE.outputNumber]);
									
									currentReadInTypeMAE.columnData.put(currentReadInTypeMAE.currUniqueVal,  currentReadInTypeMAE.currColumnData = new TreeMap<Integer, Object>());  
									
									
									totalAllocTime += (System.currentTimeMillis() - startCreationTime);
									
									
									currentReadInTypeMAE.colPlace++;
									
									
									// In a block with a reference column, the first value of a new
									// row is stored under colNumberArray[0] and then again under
									// colNumberArray[1] by the generic store below, so one value
									// fills two columns.
									if(refColumnName[whichLookup].get(currentReadInTypeMAE.typeName) != null){ // if this is a block with a reference column  
										
										
										// the first value goes into the reference column, column 0 links the row to its parent
										
										Integer colOffset = (Integer)currentReadInTypeMAE.colNumberArray[currentReadInTypeMAE.colPlace++];
										
										currentReadInTypeMAE.currColumnData.put(colOffset,  tmpStr.trim());

										if(currentReadInTypeMAE.parentReadInTypeMAEuniqueVal != null){
											
											currentReadInTypeMAE.currColumnData.put(new Integer(0),  currentReadInTypeMAE.parentReadInTypeMAEuniqueVal.toString());
											
										}
										else{  // no parent row: use the row's own unique id 
											currentReadInTypeMAE.currColumnData.put(new Integer(0),  currentReadInTypeMAE.currUniqueVal.toString());
										}
										
									}
									
								}
								
								
								if(setCol){
									
									long startSettingTime = System.currentTimeMillis();
									
									Integer colOffset = (Integer)currentReadInTypeMAE.colNumberArray[currentReadInTypeMAE.colPlace++];

									if((currentReadInTypeMAE != null) && (currentReadInTypeMAE.currColumnData != null) && (colOffset != null) ) {
										// Values are stored trimmed, so spaces just inside quotes
										// are dropped.
										currentReadInTypeMAE.currColumnData.put(colOffset,  tmpStr.trim());
									} else {
										// This generally shouldn't happen, but might suggest an invalid MAE file
										System.out.println("WARNING: currentReadInTypeMAE.typeName=" + currentReadInTypeMAE.typeName + " colOffset=" + colOffset + " tmpStr=" + tmpStr);
									}
									
									totalSettingTime += (System.currentTimeMillis() - startSettingTime);
									
								}
									
								// Once every column is filled the row is closed. A row takes
								// colNameArray.length values, which may be spread over several
								// lines.
								if(currentReadInTypeMAE.colPlace >= currentReadInTypeMAE.colNameArray.length){
									currentReadInTypeMAE.colPlace = -1;
								}
								
							} // end of valueTokens.hasMoreElements()
						}
						catch(Exception ex){
							System.out.println("str=" + line);
							ex.printStackTrace();
						}
						
						// continue onto next iteration of while loop
						
						try{
							line = cellReader.readLine();
						}
						catch(Exception ex){
							ex.printStackTrace();
							return null;
						}
						continue;
						
					} // inside space block getting field values 
				}// Table parens case
				
			} // line == null
			
			// current input is exhausted, go on with the next one
			
			nextRow = true;
			hasMore = inputs.hasNext();
		}// while has more
		
		try{
			cellReader.close();
		}
		catch(Exception ex){
			
		}
		
		return(propertiesOrdered);
		
	}

	/**
	 * Returns a random string of length
	 * 
	 * @param length
	 * @return
	 */
	public static String randomAsciiString(int length) {
		// Each character is drawn uniformly from the 26 lowercase letters. A length of 0 or less
		// gives an empty string.
		String alphabets = "abcdefghijklmnopqrstuvwxyz";
		String randStr = "";

		for (int i = 0; i < length; i++) {
			randStr = randStr + alphabets.charAt(rand.nextInt(alphabets.length()));
		}
		return randStr;
	}

	/**
	 * Replaces the title (first line) of an SDF record.
	 */
	public static String setTitleForSdf(String sdfString, String moleculeTitle) {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new StringReader(sdfString));
		// The new title always becomes the first line. Every copied line gets "\n", so the result
		// always ends with a newline, and an empty record becomes just the title line.
		sb.append(moleculeTitle + "\n");
		try {
			br.readLine();  // skip the old title
			boolean cont = true;
			while (cont) {
				String str = br.readLine();
				if (str != null) {
					sb.append(str + "\n");
					continue;
				}
				cont = false;
			}
			br.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Replaces the title (line after @<TRIPOS>MOLECULE) of a MOL2 record.
	 */
	public static String setTitleForMol2(String mol2String, String moleculeTitle) {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new StringReader(mol2String));
		try {
			String line;
			// The record must contain a line that, after trimming and upper-casing, starts with
			// "@<TRIPOS>MOLECULE". Without one, readLine returns null and line.trim() throws a
			// NullPointerException, which is not caught here.
			for (line = br.readLine(); !line.trim().toUpperCase().startsWith("@<TRIPOS>MOLECULE"); line = br.readLine()) {
				sb.append(line + "\n");
			}
			sb.append(line + "\n");
			sb.append(moleculeTitle + "\n");
			// The line right after the marker is taken as the old title and dropped.
			br.readLine();  // skip the old title
			boolean cont = true;
			while (cont) {
				String str = br.readLine();
				if (str != null) {
					sb.append(str + "\n");
					continue;
				}
				cont = false;
			}
			br.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Delegates to SchrodFileUtils.stringToURL.
	 */
	@Deprecated
	public static URL textToURL(String sUrl) throws MalformedURLException {
		return SchrodFileUtils.stringToURL(sUrl);
	}

	@Deprecated
	public static boolean isURLExist(URL url) {
		return SchrodFileUtils.urlExists(url);
	}

	@Deprecated
	public static boolean isURLExist(String sUrl) {
		return SchrodFileUtils.urlExists(sUrl);
	}

	/**
	 * Same as checkFromHostString with returnNumJobs set to true.
	 */
	public static String checkFromHostString(String hostString, NodeLogger logger) throws InvalidSettingsException {
		return checkFromHostString(hostString, logger, true);
	}

    /**
     * Check the 'fromHost' setting to see if it corresponds to valid hosts.
     * Invalid entries are dropped; if no entry is valid, the default jobcontrol host is used,
     * and an InvalidSettingsException is thrown if that one is not found either.
     *
     * @param hostString - comma-separated host names, each optionally followed by ":numJobs"
     * @param logger - node logger for warning messages
     * @param returnNumJobs - whether a default host is returned together with its processor count
     * @return the host string to use
     * @throws InvalidSettingsException if neither a valid host nor the default host is found
     */
    public static String checkFromHostString(String hostString, NodeLogger logger, boolean returnNumJobs) throws InvalidSettingsException {
        // When every host is valid, the input is returned unchanged, so "h" stays "h". Only the
        // mixed valid/invalid case rebuilds the string, where "h" becomes "h:0".
        String retHostString = hostString;
        // StringTokenizer skips empty tokens, so "a,,b" gives two names. An empty string gives
        // none, which leads to the default host.
        StringTokenizer st = new StringTokenizer(hostString, ",");
        HashMap<String, Integer> nameToNumJobs = new HashMap<String, Integer>();
        Vector<String> allNames = new Vector<String>();
        while(st.hasMoreTokens()){
            String tok = st.nextToken();
            int colPlace = tok.indexOf(":");
            String name = null;
            Integer numJobs = null;
            if(colPlace >= 0){
                // name + numJobs format
                name = tok.substring(0, colPlace);
                // The count after the colon must be an integer. "h:" or "h:x" throws
                // NumberFormatException out of this method.
                numJobs = Integer.valueOf(tok.substring(colPlace + 1));
            } else {
                // only name format
                name = tok;
                numJobs = 0;
            }
            allNames.add(name);
            // A repeated name stays twice in allNames but keeps only its last count in the map, so
            // "a:2,a:4" is rebuilt as "a:4,a:4".
            nameToNumJobs.put(name, numJobs);
        }

        // Sort the host names into valid and invalid ones
        List<String> validHosts = new ArrayList<String>();
        List<String> invalidHosts = new ArrayList<String>();
        for (String name : allNames){
            int numJobs = nameToNumJobs.get(name);
            Optional<JobHost> host = JobHostManager.getJobHost(name);
            // Every entry is rebuilt in name:count form, so "a,b:4" gives "a:0" and "b:4".
            String hostStr = String.format("%s:%d", name, numJobs);
            if (host.isPresent()){
                validHosts.add(hostStr);
            } else {
                invalidHosts.add(hostStr);
            }
        }
        String validHostsStr = String.join(",", validHosts);
        String invalidHostsStr = String.join(",", invalidHosts);

        // Handle various scenarios
        if (validHosts.isEmpty()){
            // No hosts found, use the default
            String defaultName = JobHost.getInternalHostname(DraralinUIPlugin.getPreference("default.host"));
            Optional<JobHost> optHost = JobHostManager.getJobHost(defaultName);
            if (optHost.isPresent()){
                JobHost jHost = optHost.get();
                // With returnNumJobs the default host comes back as name:nprocs, for example
                // "host:8"; otherwise it is just the name.
                retHostString = (returnNumJobs ? String.format("%s:%s", jHost.getName(), jHost.getNProcs()) : jHost.getName());
                if (!invalidHosts.isEmpty()){
                    logger.warn("No correct host names (" + invalidHostsStr + ") set for jobcontrol, setting to default host '" + retHostString + "'");
                } else {
                    logger.warn("No host names set for jobcontrol, setting to default host '" + retHostString + "'");
                }
            } else {
                if (!invalidHosts.isEmpty()){
                    throw new InvalidSettingsException("No correct host names (" + invalidHostsStr + ") set for jobcontrol, and default host '" + defaultName + "' not found");
                } else {
                    throw new InvalidSettingsException("No host names set for jobcontrol, and default host '" + defaultName + "' not found");
                }
            }
        } else if (!validHosts.isEmpty() && !invalidHosts.isEmpty()){
            // Some hosts available, but not all
            logger.warn(String.format("Removing some incorrect host names (%s) specified for jobcontrol", invalidHostsStr));
            // Only the valid entries survive, in their original order and in name:count form.
            retHostString = validHostsStr;
        }
        return retHostString;
    }


    /**
     * Read in a file into a string. Will first check to see if it exists as a local file,
     * otherwise it is opened as a URL.
     *
     * @param path - path to a local file, or a URL
     *
     * @return the content of the file, or an empty string on error
     */
    public static String readFileIntoString(String path) {
        String ret = ""; // return string
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        try {
            Reader reader;
            // An existing local path takes precedence over reading the string as a URL.
            if (new File(path).exists()){
                FileReader fr = new FileReader(path);
                reader = br = new BufferedReader(fr);

            } else {
                URL url = new URL(path);
                reader = br = BufferedFileReader.createNewReader(url);
            }

            String line = "";
            while ((line = br.readLine()) != null) {
                // Every line is followed by the configured newline, so CRLF input is normalised. A
                // final newline is added even if the file had none.
                sb.append(line + newline);
            }
            ret = sb.toString();

            if (ret == null) {
                ret = "";
            }

            br.close();

        }
        catch (Exception e) {
            // do nothing
        }
        // Any failure returns "" rather than partial content, because ret is set only after the
        // whole read. This includes a path that is neither an existing file nor a valid URL.
        return ret;
    }

    public static String readFileIntoString(File f) {
        String ret = ""; // return string
        BufferedReader br = null;
        FileInputStream fis = null;
        FileReader fr = null;
        try {
            // The file is first read through the gzip stream. If setting that up throws, the file
            // is reopened as plain text.
            fis = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(
                                        new MultiMemberGZIPInputStream(
                                                new ByteCountingStream(fis))));
        } catch (Exception ex){
            try{
                fr = new FileReader(f);
                br = new BufferedReader(fr);
            } catch (FileNotFoundException e){
                e.printStackTrace();
            }
        }

        try{
            StringBuffer sb = new StringBuffer();
            while (br.ready()) {
                sb.append(br.readLine() + newline);
            }
            ret = sb.toString();

            if (ret == null) {
                ret = "";
            }

            br.close();
            if (fis != null){
                fis.close();
            }
            if (fr != null){
                fr.close();
            }
        }
        catch (Exception e) {
            // do nothing
        }
        return ret;
    }

    public static String readFileIntoBase64String(File inputFile){
        String base64Str = "";
        try {
            byte fileData[] = MAEFileUtils.readFileIntoByteArray(inputFile);
            // Returns "" when reading the file fails; the error is logged only at debug level.
            base64Str = Base64.encodeBase64String(fileData);
        } catch (Exception ex) {
            logger.debug(ex.getMessage());
        }
        return base64Str;
    }

    public static byte[] readBinaryFileIntoArray(URL url){
        return readBinaryFileIntoArray(url.toString());
    }

    public static byte[] readBinaryFileIntoArray(String sUrl){
        byte[] data = new byte[8192];
        int bytesRead = 0;
        BufferedInputStream bis = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            File file = new File(sUrl);
            if (file.exists()){
                bis = new BufferedInputStream(new FileInputStream(file));
            } else {
                URL url = new URL(sUrl);
                // Opening a URL goes through a timeout, so an unreachable host ends in the catch
                // and yields an empty array.
                bis = new BufferedInputStream(FileUtil.openStreamWithTimeout(url));
            }
            while((bytesRead = bis.read(data, 0, data.length)) != -1){
                baos.write(data, 0, bytesRead);
            }
            bis.close();
        } catch (Exception ex){
            logger.debug(ex.getMessage());
        }
        // On failure the bytes read before the error are returned, possibly none. The result is
        // never null, unlike the File overload.
        return baos.toByteArray();
    }

    public static byte[] readBinaryFileIntoArray(File f) {
        int lengthOfData = 0;
        int availOffset = 0;
        byte[] ret = null; // return byte array
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            int fileLength = (int)(f.length());
            ret = new byte[fileLength];
            while((availOffset = bis.available()) > 0){
                bis.read(ret, lengthOfData, availOffset);
                lengthOfData += availOffset;
            }
            bis.close();
        }
        catch (Exception e) {
            // do nothing
        }
        // If opening the file fails, this returns null because ret is still unassigned.
        return ret;
    }

    /**
     * Write a string to a file.
     *
     * @param f - location of output file
     * @param str - string to write
     *
     * @throws IOException
     */
    public static void writeStringToFile(File f, String str) throws IOException {
        FileWriter fw;
        // FileWriter truncates an existing file and encodes with the platform default charset.
        fw = new FileWriter(f);
        fw.write(str);
        fw.close();
    }

    public static void writeBase64StringToFile(File outFile, String base64Str){
        byte[] base64Data = Base64.decodeBase64(base64Str);
        try {
            MAEFileUtils.writeBinaryArrayToFile(outFile, base64Data);
        } catch (Exception ex){
            logger.debug(ex.getMessage());
        }
    }

    public static String base64StringToString(String base64Str){
        byte[] base64Data = Base64.decodeBase64(base64Str);
        // Both directions use the platform default charset, so non-ASCII text round-trips only
        // under the same platform settings.
        return new String(base64Data);
    }

    public static String stringTobase64String(String str){
        return Base64.encodeBase64String(str.getBytes());
    }

    public static boolean isBase64(String str){
        return Base64.isBase64(str);
    }

    public static void writeBinaryArrayToFile(File f, byte[] str) throws Exception {
        // An existing file is overwritten, not appended to.
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(str);
        fos.close();
    }

    public static void writeOneInputFile(File newInputFile, BufferedDataTable inData, NodeUtils.TypeEnum typeEnum, int col, Vector<File> allTempFiles, String tmpDirStrF) throws IOException {
        String actualNewLine = newline;

        FileWriter fw = null;
        switch (typeEnum) {
        case MAESTRO:
        case SEQUENCE:
        case ALIGNMENT:
            fw = new FileWriter(newInputFile);

            // The header is written once before all records, not once per row.
            fw.write(maestroHeader);

            RowIterator ri = inData.iterator();
            while(ri.hasNext()){
                DataRow dr = ri.next();
                DataCell cell = dr.getCell(col);
                if (cell.isMissing()){
                    continue;
                }
                // Missing cells are skipped in every branch, so the file holds only the
                // non-missing rows.
                fw.write(cell.toString() + newline);
            }
            fw.close();
            break;
        case MOL:
            fw = new FileWriter(newInputFile);
            int actual_numrows = 0;
            RowIterator ri3 = inData.iterator();
            while(ri3.hasNext()){
                DataRow dr = ri3.next();
                DataCell cell = dr.getCell(col);
                if (cell.isMissing()){
                    continue;
                }
                actual_numrows++;
                String str = cell.toString().trim();
                // Check if entry ends with a $$$$ string -- otherwise, need to add one to the end
                if (actual_numrows == 1 && !ri3.hasNext()){
                    // do nothing -- only 1 mol, so we don't need a $$$$
                } else if (!str.endsWith("$$$$")){
                    // For records "A" and "B" with newline "\n", each is written as "A\n$$$$\n\n".
                    // A record that already ends in "$$$$" only gets one newline added.
                    str = str + actualNewLine + "$$$$" + actualNewLine;
                }
                fw.write(str + actualNewLine);
            }
            fw.close();
            break;
        case SMILES:
            fw = new FileWriter(newInputFile);

            // Search for a molecule title column after this one
            int moleculeNameIndex = -1;
            // The column right after col is used as the molecule title only if it holds strings or
            // integers; otherwise titles are generated.
            if(inData.getDataTableSpec().getNumColumns() > col + 1){
                DataType mol_dt = inData.getDataTableSpec().getColumnSpec(col + 1).getType();
                if(mol_dt.isCompatible(StringValue.class) || mol_dt.isCompatible(IntValue.class)) {
                    moleculeNameIndex = col + 1;
                }
            }
            if (moleculeNameIndex < 0){
                // Generated titles count only non-missing cells, so missing rows leave no gaps:
                // mol_1, mol_2, and so on.
                int molnum = 1;
                RowIterator ri5 = inData.iterator();
                while(ri5.hasNext()){
                    DataRow dr = ri5.next();
                    DataCell cell = dr.getCell(col);
                    if (cell.isMissing()){
                        continue;
                    }
                    String str = cell.toString();
                    fw.write(str + " mol_" + molnum + actualNewLine);
                    molnum++;
                }
            } else {
                RowIterator ri5 = inData.iterator();
                while(ri5.hasNext()){
                    DataRow dr = ri5.next();
                    DataCell cell = dr.getCell(col);
                    if (cell.isMissing()){
                        continue;
                    }
                    String str = cell.toString();
                    DataCell molcell = dr.getCell(moleculeNameIndex);
                    String molstr = molcell.toString();
                    fw.write(str + " " + molstr + actualNewLine);
                }
            }
            fw.close();
            break;
        case FINGERPRINT:
        case CANVASMATRIX:
        case HYPOTHESIS_PH:
        case SURFACE:
            FileOutputStream fos = new FileOutputStream(newInputFile);
            RowIterator ri4 = inData.iterator();
            while(ri4.hasNext()){
                DataRow dr = ri4.next();
                DataCell cell = dr.getCell(col);
                if (cell.isMissing()){
                    continue;
                }
                // Binary cells are concatenated as raw bytes with no separator. Each non-missing
                // cell must be a BinaryArrayCell or the cast fails.
                byte[] b = ((BinaryArrayCell)cell).getByteArray();
                fos.write(b);
            }
            fos.close();

            break;
        default:
            fw = new FileWriter(newInputFile);

            // For SD the records are joined with no newline, so each value must carry its own line
            // endings.
            if (typeEnum.equals(NodeUtils.TypeEnum.SD)){
                // Skip the newlines for SD files
                actualNewLine = "";
            }

            RowIterator ri6 = inData.iterator();
            while(ri6.hasNext()){
                DataRow dr = ri6.next();
                DataCell cell = dr.getCell(col);
                if (cell.isMissing()){
                    continue;
                }
                String str = cell.toString();
                fw.write(str + actualNewLine);
            }
            fw.close();
            break;
        }
    }

    public static void writeInputFileForCell(File newInputFile, DataType dt, DataCell cell, int moleculeNameIndex, int rowNum, DataRow dr) throws IOException {
        writeInputFileForCell(newInputFile, dt, cell, moleculeNameIndex, rowNum, dr, null, false);
    }

    public static void writeInputFileForCell(File newInputFile, NodeUtils.TypeEnum dataType, DataCell cell, int moleculeNameIndex, int rowNum, DataRow dr) throws IOException {
        writeInputFileForCell(newInputFile, dataType, cell, moleculeNameIndex, rowNum, dr, null, false);
    }

    public static void writeInputFileForCell(File newInputFile, DataType dt, DataCell cell, int moleculeNameIndex, int rowNum, DataRow dr, HashMap<String, String> keyToTitle, boolean changeInputTitleToRowID) throws IOException {
        TypeObject to = TypeObject.get(dt);
        NodeUtils.TypeEnum typeEnum = to.getTypeEnum();
        writeInputFileForCell(newInputFile, typeEnum, cell, moleculeNameIndex, rowNum, dr, keyToTitle, changeInputTitleToRowID);
    }

    public static void writeInputFileForCell(File newInputFile, NodeUtils.TypeEnum dataType, DataCell cell, int moleculeNameIndex, int rowNum, DataRow dr, HashMap<String, String> keyToTitle, boolean changeInputTitleToRowID) throws IOException {
        // A missing cell still produces a file, holding only the header, whatever the data type.
        if(cell.isMissing()){
            // Write just the header
            FileWriter fw = new FileWriter(newInputFile);
            fw.write(maestroHeader);
            fw.close();
            return;
        }
        FileWriter fw = null;
        String str = "";
        switch (dataType) {
        case MAESTRO:
        case SEQUENCE:
        case ALIGNMENT:
        case CMS:
            fw = new FileWriter(newInputFile);
            // writeM2ioHeader is false only for CMS, so every other type in this group gets the
            // header.
            boolean writeM2ioHeader = (dataType != NodeUtils.TypeEnum.CMS);
            MAEFileUtils.writeSchroCell(writeM2ioHeader, cell, fw, changeInputTitleToRowID, keyToTitle, dr.getKey(), dataType, null);
            fw.close();
            break;
        case SD:
        case MOL:
        case MOL2:
            fw = new FileWriter(newInputFile);


            String actualNewLine = newline;

            if (dataType.equals(NodeUtils.TypeEnum.MOL)){
                str = ((MolValue)cell).getMolValue();
            } else if (dataType.equals(NodeUtils.TypeEnum.SD)){
                // SD records are written without a trailing newline, matching the SD handling in
                // writeOneInputFile.
                actualNewLine = "";
                str = ((SdfValue)cell).getSdfValue();
            } else if (dataType.equals(NodeUtils.TypeEnum.MOL2)){
                str = ((Mol2Value)cell).getMol2Value();
            }
            fw.write(str + actualNewLine);
            fw.close();
            break;
        case SMILES:
            fw = new FileWriter(newInputFile);
            str = ((SmilesValue)cell).getSmilesValue();
            // In this mode keyToTitle must be non-null, and moleculeNameIndex is ignored. The map
            // records "mol_<rowNum>" under the row key, while the written line carries the row key
            // itself as the title.
            if (changeInputTitleToRowID){
                String molstr = "mol_" + rowNum;
                keyToTitle.put(dr.getKey().toString(), molstr);
                fw.write(str + " " + dr.getKey().toString() + newline);
            } else if (moleculeNameIndex < 0){
                fw.write(str + " mol_" + rowNum + newline);
            } else {
                DataCell molcell = dr.getCell(moleculeNameIndex);
                String molstr = molcell.toString();
                fw.write(str + " " + molstr + newline);
            }
            fw.close();
            break;
        case FINGERPRINT:
        case CANVASMATRIX:
        case HYPOTHESIS_PH:
        case SURFACE:
        case QSARMODEL:
            FileOutputStream fos = new FileOutputStream(newInputFile);
            byte[] b = ((BinaryArrayCell)cell).getByteArray();
            fos.write(b);
            fos.close();
            break;
        default:
            fw = new FileWriter(newInputFile);
            str = cell.toString();
            fw.write(str + newline);
            fw.close();
            break;
        }

    }

    public static void writeCMSOutFileForTrajectoryCell(File destFile, DataCell dCell){
        DesmondValue trajCell = (DesmondValue)dCell;
        // The CMS file is looked up inside the trajectory cell's own directory.
        File cmsFilePath = new File(trajCell.getDirectoryName(), trajCell.getCMSFile());
        copyFile(cmsFilePath, destFile);
    }

    public static int writeMaeMultiInputFilesForCell(File newInputFile, DataType dt, DataCell cell, DataRow dr, HashMap<String, String> keyToTitle, boolean changeInputTitleToRowID) throws IOException {
        // Returns the number of files written. It is 0 for a missing cell or when the iterator
        // cannot be set up.
        if(cell.isMissing()){
            return 0;
        }
        BufferedReader br = null;
        MatchStringFileIterator mfi = null;
        try{
            br = new BufferedReader(new StringReader(cell.toString()));
            mfi = new MatchStringFileIterator("_m_ct {", br, true, true, 1, 100000);
        } catch (Exception ex){
            ex.printStackTrace();
            return 0;
        }
        int numMols = 0;
        while(mfi.hasNext()){
            String cellstr = mfi.next();
            // Each "_m_ct {" block goes to its own .mae file, numbered from 1 in order of
            // appearance. newInputFile itself is never written.
            String inputFile = substringUntilLast(newInputFile.toString(), ".") + "_" + (numMols + 1) + ".mae";
            FileWriter fw = new FileWriter(inputFile);
            TypeObject to = TypeObject.get(dt);
            NodeUtils.TypeEnum typeEnum = to.getTypeEnum();
            writeSchroCellString(true, cellstr, fw, changeInputTitleToRowID, keyToTitle, dr.getKey(), typeEnum, null);
            fw.close();
            numMols++;
        }
        br.close();
        return numMols;
    }
    public static String getDateString(){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex){
            // The fallback format uses the default locale, with a short date and a long time.
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
    }

    /**
     *   Runs the fpinfo script on the given file and returns the integer it writes
     *   to its output file, or -1 if that cannot be read.
     */
    public static int validateCanvasBinaryFingerprintFile(String fileName, ExecutionContext exec, NodeLogger logger, File tmpDir, List<File> allTempFiles) {
        int ret = -1;

        // The random suffix keeps runs sharing tmpDir from picking the same output name.
        File tmpOutFile = new File(tmpDir.getAbsolutePath() + File.separator + "fpinfo_" + randomAsciiString(4) + ".txt");

        try {
            final ExecutionContext m_exec = exec;
            
            String fpinfoScript = "fpinfo.py";

            MAEFileUtils.loadFileToScriptTempIfNotExists(fpinfoScript, logger);

            String cmdLine = String.format("%s %s -o %s",
                    MAEFileUtils.prepareScriptCmd(fpinfoScript),
                    quoteShellArgument(fileName),
                    quoteShellArgument(tmpOutFile.getAbsolutePath()));

            // Run the fpinfo script
            final Process proc = exec(cmdLine, null, tmpDir);

            BufferedReader procIS = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader procES = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            final NodeLogger flogger = logger;

            // Reset so that a code from an earlier run is never reported for this one.
            exitVal = -1;
            final BufferedReader fprocIS = procIS;
            final BufferedReader fprocES = procES;

            logger.info(getDateString() +  ": Running cmdLine='" + cmdLine + "'");

            // empty these out as you read
            Thread thread = new Thread() {
                // Polls once a second: exit status first, then at most one line from each stream,
                // then cancellation. readLine blocks until a line or end of stream arrives. The
                // loop ends on the pass that sees the process has exited, or after destroy() on
                // cancel.
                public void run() {
                    boolean cont = true;
                    while(cont){
                        try {
                            exitVal = proc.exitValue();
                            cont = false;
                        } catch (IllegalThreadStateException e) {
                            // do nothing - process not yet terminated
                        }
                        
                        try {
                            String line = fprocIS.readLine();
                            if (line != null)
                              flogger.info("STDOUT: " + line);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            String line = fprocES.readLine();
                            if (line != null)
                                flogger.warn("STDERR: " + line);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try{
                        	sleep(1000);
                        }
                        catch (Exception ex){
                        	ex.printStackTrace();
                        }
                        boolean isCan = false;
                        try {
                            // may be null if being run from unit test
                            if (m_exec != null) {
                                m_exec.checkCanceled();
                            }
                        } catch (CanceledExecutionException execIgnore) {
                            isCan = true;
                        }
                        // Destroying the process lets the caller's waitFor() return.
                        if (isCan) {  //KNIME killed the node
                            cont = false;
                            proc.destroy();
                        }
                    }
                } // end of run

            }; // end of thread

            thread.start();

            // wait for the process
            proc.waitFor();

            // wait for the threads to finish up reading stderr/stdout
            thread.join();

            try {
                // Re-read after join so exitVal holds the final code even when the watcher stopped
                // on cancel.
                exitVal = proc.exitValue();
            } catch (IllegalThreadStateException e) {
                // do nothing - process not yet terminated
            }

            // log any remaining output
            String line = null;
            try {
                // The watcher takes at most one line per stream per second, so output still
                // buffered is logged here.
                while((line = fprocIS.readLine()) != null){
                  flogger.info("STDOUT: " + line);
                }
            } catch (IOException ex2) {}
            try {
                while((line = fprocES.readLine()) != null){
                    flogger.warn("STDERR: " + line);
                }
            } catch (IOException ex2) {}

            procIS.close();
            procES.close();

        } // end of try block

        catch (IOException ioe) {
            logger.warn("IO Exception: Cannot read fpinfo from file " + fileName + " message=" + ioe.getMessage());
            return -1;
        } catch (InterruptedException ie) {
            logger.warn("Interrupted: Cannot read fpinfo from file " + fileName + " message=" + ie.getMessage());
            return -1;
        }

        // The result depends only on this file; the exit code is not checked. A missing file, an
        // empty first line or a non-integer leaves -1.
        if (tmpOutFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(tmpOutFile));
                String inline = br.readLine();
                ret = Integer.valueOf(inline);
                br.close();
            } catch (Exception e) {
            }
            // The file is handed over for later cleanup when a list is given, and removed now
            // otherwise.
            if (allTempFiles != null)
                allTempFiles.add(tmpOutFile);
            else
                tmpOutFile.delete();
        }
        return ret;

    }

    /**
     *  Read the ligand constraints of a glide grid.
     *  The glide_read_constraints.py script writes one tab separated line per constraint:
     *        name1    type1
     *        name2    type2
     *        ...
     */
    public static GlideConstraint[] getGlideConstraintsFromGrid(GlideGridValue ggc,
                ExecutionContext exec, NodeLogger logger, File tmpDir, List<File> allTempFiles) {

        File tmpOutFile = new File(tmpDir.getAbsolutePath() + File.separator + "glide_grid_constraints_" + randomAsciiString(4) + ".txt");

        // This is registered before the script runs, so the list must be non-null and gets the
        // path even if the file is never written.
        allTempFiles.add(tmpOutFile);

        try {
            final ExecutionContext m_exec = exec;
            
            File gridFile = ggc.getGridFile();
            // No grid file means no constraints, not an error.
            if (gridFile == null)
                return new GlideConstraint[0];
            
            String glideConstraintsScript = "glide_read_constraints.py";

            MAEFileUtils.loadFileToScriptTempIfNotExists(glideConstraintsScript, logger);

            String cmdline = String.format("%s %s %s",
                   MAEFileUtils.prepareScriptCmd(glideConstraintsScript),
                   quoteShellArgument(gridFile.getAbsolutePath()),
                   quoteShellArgument(tmpOutFile.getAbsolutePath()));

            // Run the glide_read_constraints script
            final Process proc = exec(cmdline, null, tmpDir);

            BufferedReader procIS = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader procES = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            final NodeLogger flogger = logger;

            exitVal = -1;
            final BufferedReader fprocIS = procIS;
            final BufferedReader fprocES = procES;

            logger.info(getDateString() +  ": Running cmdLine='" + cmdline + "'");
            // empty these out as you read
            Thread thread = new Thread() {
                // Same polling loop as in validateCanvasBinaryFingerprintFile.
                public void run() {
                    boolean cont = true;
                    while(cont){
                        try {
                            exitVal = proc.exitValue();
                            cont = false;
                        } catch (IllegalThreadStateException e) {
                            // do nothing - process not yet terminated
                        }

                        try {
                            String line = fprocIS.readLine();
                            if (line != null)
                              flogger.info("STDOUT: " + line);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            String line = fprocES.readLine();
                            if (line != null)
                                flogger.warn("STDERR: " + line);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try{
                            sleep(1000);
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                        boolean isCan = false;
                        try {
                            // may be null if being run from unit test
                            if (m_exec != null) {
                                m_exec.checkCanceled();
                            }
                        } catch (CanceledExecutionException execIgnore) {
                            isCan = true;
                        }
                        if (isCan) {  //KNIME killed the node
                            cont = false;
                            proc.destroy();
                        }
                    }
                } // end of run

            }; // end of thread

            thread.start();

            // wait for the process
            proc.waitFor();

            // wait for the threads to finish up reading stderr/stdout
            thread.join();

            try {
                exitVal = proc.exitValue();
            } catch (IllegalThreadStateException e) {
                // do nothing - process not yet terminated
            }

            // log any remaining output
            String line = null;
            try {
                while((line = fprocIS.readLine()) != null){
                  flogger.info("STDOUT: " + line);
                }
            } catch (IOException ex2) {}
            try {
                while((line = fprocES.readLine()) != null){
                    flogger.warn("STDERR: " + line);
                }
            } catch (IOException ex2) {}

            procIS.close();
            procES.close();

        } // end of try block

        catch (IOException ioe) {
            logger.warn("IO Exception: Cannot read constraints from grid " + ggc.getGridFileUrl()  + " message=" + ioe.getMessage());
            return new GlideConstraint[0];
        } catch (InterruptedException ie) {
            logger.warn("Interrupted: Cannot read constraints from grid " + ggc.getGridFileUrl() + " message=" + ie.getMessage());
            return new GlideConstraint[0];
        }

        // A nonzero exit is only logged; whatever the script wrote is still parsed.
        if (exitVal != 0)
            logger.warn("glide_read_constraints.py returns unexpected value " + exitVal);

        // define the buffered readers we will read from
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(tmpOutFile));
        } catch (FileNotFoundException fnf) {
            logger.warn("Cannot read constraints exitVal=" + exitVal + " from grid " + ggc.getGridFileUrl());
            return new GlideConstraint[0];
        }

        Vector<GlideConstraint> allCons = new Vector<GlideConstraint>();
        // An IOException ends parsing and returns the constraints read so far.
        try {
            while (br.ready()) {
                String cons = br.readLine();
                // StringTokenizer collapses repeated tabs and skips empty fields. Tokens after the
                // second are ignored, and lines with fewer than two are logged and skipped.
                StringTokenizer st = new StringTokenizer(cons, "\t");
                GlideConstraint gc = new GlideConstraint();
                if (st.hasMoreElements()) {
                    gc.name = (String) st.nextElement();
                    if (st.hasMoreElements()) {
                        gc.type = (String) st.nextElement();
                        allCons.add(gc);
                    } else {
                        logger.warn("invalid glide constraint line='" + cons + "'");
                    }
                } else {
                    logger.warn("invalid glide constraint line='" + cons + "'");
                }
            }
            br.close();
        } catch (IOException ioEX) {}

        return allCons.toArray(new GlideConstraint[0]);
    }

    /** Wraps the argument in single quotes, keeping any single quotes it contains literal. */
    private static String quoteShellArgument(String arg) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b becomes
        // 'a'\''b'. In sh-style quoting the value stays one word with spaces and quotes literal.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /** Returns a minimal hexString for a given binary input bitString 
     * 
     */
    public static String binaryToHex(String binaryString) {
        // Each run of 32 input chars becomes 8 hex digits, so the result is ceil(numBits/32)*8
        // long and bits past the end count as 0. For example, "1000" gives "00000001", "0001"
        // gives "00000008" and an empty string gives "".
        int numBits = binaryString.length();
        // This is only the buffer's starting capacity: 8 for 4 bits, 16 for 32 bits.
        int nrHexChars = (((numBits/4+1)/8)+1)*8;
        assert (nrHexChars % 8 == 0);
        assert (nrHexChars > ((numBits/4)+1));
        StringBuffer buf = new StringBuffer(nrHexChars);

        for (int b = 0; b<numBits; b+=32) {
            // A block's digits are written from its last nibble (chars 28-31) back to its first
            // (chars 0-3).
            for (int blockId=7; blockId>=0; blockId--) {
                int i = 0;
                for (int k =0; k<4; k++) {
                    int bitIndex = b + k + blockId*4; 
                    if (bitIndex < numBits) {
                        // Within a nibble the first char is the lowest bit, so "0011" is 12 and is
                        // written as C.
                        i += (1<<k)*((binaryString.charAt(bitIndex)=='1') ? 1 : 0);
                    }
                }
                assert (i>=0 && i<16);
                int charI = 0x30 + i;
                // Skips the seven chars between '9' and 'A', so 10 to 15 come out as uppercase A
                // to F.
                if (charI > 0x39)
                    charI += 7;
                buf.append((char) charI);
            }
        }
        return buf.toString();
    }

    /** Returns a minimal hexString for a given binary input bitString
     * 
     */
    public static String binaryToHexOLD (String binaryString) {
        int i=0;
        int binaryStringLength = binaryString.length();
        StringBuffer sb = new StringBuffer(binaryStringLength/4);
        String subStr, ch = "";
        while (i < binaryStringLength) {
            subStr = "";
            try {
                subStr = binaryString.substring(i, i+4);
            } catch (StringIndexOutOfBoundsException ex) {
                subStr = binaryString.substring(i);
            }
            // A 4-char group is looked up as is. A shorter final group is padded on the right with
            // '0', and a group that still has no entry adds nothing.
            if ((ch = hexLookup.get(subStr)) == null) {
                while (subStr.length() < 4)
                    subStr += "0";
                if ((ch = hexLookup.get(subStr)) != null)
                    sb.append(ch);
            } else {
                sb.append(ch);
            }
            i = i+4;
        }
        sb.length();
        return sb.toString();
    }

    /** Split the string into tokens based on the separator '\n', returns an array of Strings. */
    public static String[] splitString (String inStr) {
        return splitString(inStr, "\n");
    }
    /**
     * The delimiter is a set of chars, not a sequence. Tokens stay untrimmed, but empty or blank
     * ones are dropped, so "a\n\n  \nb" gives [a, b].
     */
    public static String[] splitString (String inStr, String delimiter){
        Vector<String> v = new Vector<String>();
        StringTokenizer st = new StringTokenizer(inStr, delimiter);
        while(st.hasMoreElements()){
            String str = (String) st.nextElement();
            if(str.trim().length() > 0){
                v.add(str);
            }
        }
        return v.toArray( new String[0] );
    }

    public static Vector<String> splitStringVect (String inStr) {
        return splitStringVect(inStr, "\n");
    }

    /**
     * Same rules as splitString, returned as the Vector itself.
     */
    public static Vector<String> splitStringVect (String inStr, String delimiter){
        Vector<String> v = new Vector<String>();
        StringTokenizer st = new StringTokenizer(inStr, delimiter);
        while(st.hasMoreElements()){
            String str = (String) st.nextElement();
            if(str.trim().length() > 0){
                v.add(str);
            }
        }
        return v;
    }

    public static void addXPInfoFromFileToHashMap(File inFile, HashMap<String, String> xpInfoHash, NodeLogger logger, ExecutionContext exec){
        BufferedReader br=null;
        try{
            //start reading the file
            br = new BufferedReader(new FileReader(inFile) );
            MatchStringFileIterator it = new MatchStringFileIterator("Molecule", br, true, true, 1,10000);
            while(it.hasNext()){
                String molString = it.next();
                // A record without a newline makes substring throw. The catch below then ends the
                // whole file, keeping the entries already added.
                String firstLine = molString.substring(0, molString.indexOf("\n"));
                StringTokenizer st = new StringTokenizer(firstLine, " ");
                Vector<String> alltoks = new Vector<String>();
                while(st.hasMoreTokens()){
                    alltoks.add(st.nextToken());
                }
                String molTitle = "";
                String poseNum = "";
                String ligNum = "";

                // With exactly four space-separated tokens, token 0 is skipped and the rest are
                // title, ligNum and poseNum.
                if(alltoks.size() != 4){
                    // Otherwise the line is re-split with the spaces kept as tokens. The last two
                    // entries go to poseNum and ligNum, and everything left, spaces included, is
                    // joined back into molTitle. Fewer than two entries throws.
                    StringTokenizer st2 = new StringTokenizer(firstLine, " ", true);
                    alltoks.removeAllElements();
                    while(st2.hasMoreTokens()){
                        alltoks.add(st2.nextToken());
                    }
                    poseNum = alltoks.remove( alltoks.size() - 1);
                    ligNum = alltoks.remove( alltoks.size() - 1);
                    while(!alltoks.isEmpty()){
                        molTitle += alltoks.remove(0);
                    }
                }else{
                    molTitle = alltoks.elementAt(1);
                    ligNum = alltoks.elementAt(2);
                    poseNum = alltoks.elementAt(3);
                }
                // Keyed as ligNum-poseNum, e.g. "3-1". The first record with a key wins.
                if( ! xpInfoHash.containsKey(ligNum+"-"+poseNum) ){
                    xpInfoHash.put(ligNum+"-"+poseNum,molString);
                }else{
                    logger.warn(".xpdes file has multiple molecules with same ligNum=" + ligNum + " and poseNum=" + poseNum);
                }
            }
            br.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * String.substring(0,String.indexOf(lastStr)) returns blank if string doesnt contain lastStr.
     * this method will return entire string if lastStr is not contained.
     */
    public static String substringUntilLast(String str, String lastStr){
        // A null string yields "" rather than null.
        if(str != null){
            if(str.indexOf(lastStr) >= 0){
                return str.substring(0, str.lastIndexOf(lastStr));
            }else{
                return str;
            }
        }else{
            return "";
        }
    }

    /**
     * Cuts at the last dot of the file name only: a.tar.gz gives a.tar, .bashrc gives "", and a
     * dot in a directory name is ignored.
     */
    public static String getBasename(File filepath) {
        String basename = "";
        String filename = filepath.getName();
        if (filename.indexOf(".")>=0)
            basename = filename.substring(0, filename.lastIndexOf("."));
        else
            basename = filename;
        return basename;
    }

    public static String getBasename(String filepath) {
        return getBasename(new File(filepath));
    }

    /** Zips all files directly inside srcDir into zipFile. */
    public static void createZipFileFromDirectory(File srcDir, File zipFile) throws Exception {
        // The buffer for reading from files
        byte[] buf = new byte[1024];

        // Create a new Zip file
        FileOutputStream fos = new FileOutputStream( zipFile );

        // Create a new Zip output stream
        ZipOutputStream zos = new ZipOutputStream( fos );

        // The files to compress
        File[] files = srcDir.listFiles();

        // Compress the files
        for ( File file : files ) {
            // srcDir must hold only regular files: listFiles() is null for a non-directory, and a
            // subdirectory cannot be opened as a stream. Entries are flat and named by file name.
            BufferedInputStream bis = new BufferedInputStream( new FileInputStream( file ) );

            // Add Zip entry to output stream.
            zos.putNextEntry( new ZipEntry( file.getName() ) );

            // Transfer bytes from the file to the ZIP file
            int bytesRead;
            while ((bytesRead = bis.read( buf )) > 0) {
                zos.write( buf, 0, bytesRead );
            }

            // Complete the entry
            zos.closeEntry();
            bis.close();
        }

        // Complete the ZIP file
        zos.close();
    }

    /**
     * Converts a String to a zipped ByteArray
     */
    public static byte[] convertStringToZippedByteArray(String str) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(baos);
            gos.write(str.getBytes());
            // finish() writes the gzip trailer; without it the bytes are not a complete gzip
            // stream. Both directions use the platform default encoding.
            gos.finish();
            return baos.toByteArray();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     Reverse method to the one above
     */
    public static String convertZippedByteArrayToString(byte[] ba) {
        ByteArrayInputStream bais = new ByteArrayInputStream(ba);
        GZIPInputStream gis = null;
        try {

            gis = new MultiMemberGZIPInputStream(bais);
            BufferedReader br = new BufferedReader(new InputStreamReader(gis));
            StringBuffer sb = new StringBuffer();
            String str = "";
            // Every line, the last included, gets newline appended. Original line ends become
            // newline, and a missing final one is added.
            while((str = br.readLine()) != null) {
                sb.append(str + newline);
            }
            br.close();

            return (sb.toString());

        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }


    /**
     * Writes the whole InputStream to outFile, replacing an existing file
     * and creating the parent directories.
     */
    public static void saveInputStreamToFile(InputStream is, File outFile) throws IOException {
    	// outFile must have a parent path, since getParentFile() is null otherwise. The caller
    	// keeps ownership of is and closes it.
    	if (outFile.exists())
    		outFile.delete();
    	outFile.getParentFile().mkdirs();
    	int numBytes = 0;
    	FileOutputStream fos = new FileOutputStream(outFile);
    	int r = 0;

    	do {
    		byte b[] = new byte[132];
    		r = is.read(b);
    		// A short read is copied to an exact-length array so that no stale bytes from an
    		// earlier chunk are written.
    		if (r==b.length) {
    			fos.write(b);
    		} else if (r>0) {
    			byte b2[] = new byte[r];
    			System.arraycopy(b,0,b2,0,r);
    			fos.write(b2);
    		}
    		if (r>0)
    			numBytes += r;
    	} while (r>0);
    	fos.close();
    }


    /**
     * CRC32 of the file contents as a value in 0..2^32-1, so -1 can only mean a missing or
     * unreadable file.
     */
    public static long getChecksum(File file) {
        try {
        CheckedInputStream cis = null;
        // Compute CRC32 checksum
        try {
            cis = new CheckedInputStream( new FileInputStream(file), new CRC32());
        } catch (FileNotFoundException fnfEx) {
            logger.debug("File not found." + fnfEx.getMessage());
            return -1;
        }

        byte[] buf = new byte[128];
        while(cis.read(buf) >= 0) {
        }
        long checksum = cis.getChecksum().getValue();
        cis.close();
        return checksum;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * CRC32 of the string's bytes in the platform default encoding.
     */
    public static long getChecksum(String str) {
        try {
            CheckedInputStream cis = null;
            // Compute CRC32 checksum
            StringReader sreader = null;

            long fileSize = 0;
            try {
                sreader = new StringReader(str);

                byte[] b = str.getBytes();

                cis = new CheckedInputStream(new ByteArrayInputStream(b), new CRC32());

                fileSize = b.length;
            } catch (Exception e) {
                System.err.println("Error computing checksum");
                return -1;
            }

            byte[] buf = new byte[128];
            while(cis.read(buf) >= 0) {
            }

            return cis.getChecksum().getValue();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Creates the destFile if required */
    public static boolean copyFile(File src, File dest) {
        boolean status = false;
        if (src!=null && src.exists()) {
            try {
                InputStream is = new FileInputStream(src);
                long srcCRC = getChecksum(src);
                long destCRC = getChecksum(dest);
                // A missing dest gives -1 and forces the copy, while equal checksums skip the
                // write. The result is true when src existed and no IOException occurred, whether
                // copied or not.
                if (srcCRC==-1 || destCRC==-1 || srcCRC!=destCRC) {
                    MAEFileUtils.saveInputStreamToFile(is, dest);
                }
                is.close();
                status = true;
            } catch (IOException ex) {
                logger.warn(ex.getMessage());
                ex.printStackTrace();
            }
        }
        return status;
     }
    
    
    @Deprecated
    public static void loadFileToScriptTempIfNotExists(String fileName, NodeLogger logger) {
    	loadFileToScriptTempIfNotExists(fileName, logger, false, null);
    }

    @Deprecated
    public static void loadFileToScriptTempIfNotExists(String fileName, NodeLogger logger, boolean fromDist) {
        loadFileToScriptTempIfNotExists(fileName, logger, fromDist, null);
    }
    
    @Deprecated    
    private static void loadFileToScriptTempIfNotExists(String fileName, NodeLogger logger, boolean fromDist, File destDir) {
    	ScriptLoader.load(fileName, fromDist, destDir);
    }
    
    /**
     *  Extracts fileName from jarFile into destDir unless a file with the same
     *  checksum is already there, and returns the destination file.
     */
    public static File extractFileFromJar(File jarFile, String fileName, File destDir) throws IOException {
    	ZipFile zf = new ZipFile(jarFile);
    	ZipEntry ze = zf.getEntry(convertFileName(fileName));
    	File destFile = new File(destDir, fileName);
    	
        String extractMsg = String.format("Extracting '%s' from '%s' to '%s'",
                fileName,
                jarFile,
                destDir.getAbsolutePath());

    	if (!destFile.exists()) {
    		saveInputStreamToFile(zf.getInputStream(ze), destFile);
    		logger.debug(extractMsg);
    	} else {
    		// we see if the CRC is the same, if yes we do nothing
    		long zeCRC = ze.getCrc();
    		long fileCRC = MAEFileUtils.getChecksum(destFile);
    		if (zeCRC != -1 && fileCRC != -1 && zeCRC == fileCRC) {
    			logger.debugWithFormat("Checksum of '%s' is same as in '%s'", destFile, jarFile);
    		} else {
    			saveInputStreamToFile(zf.getInputStream(ze), destFile);
    			logger.debug(extractMsg);
    		}
    	}
    	zf.close();
    	return destFile;
    }

    public static String getPrefix(String prop) {
        // prop must have at least two characters, or charAt(1) throws. For example, "m_foo_bar"
        // gives prefix "foo", and "m_foo" gives null because there is no second "_".
        if (prop.charAt(1) == '_') {
            //Cannot search for "_" from the 1st character because the 1st and 2nd characters are always "m_"
            String prop2 = prop.substring(2);
            int secondPl = prop2.indexOf("_");
            if (secondPl >=0) {
                return prop2.substring(0, secondPl);
            }
        }
        return null;
    }

    public static String getProperty(String prop) {
        // For example, "m_foo_bar" gives "bar". "m_foo", "m_foo_" and any prop whose second
        // character is not "_" are returned unchanged.
        if (prop.charAt(1) == '_') {
            //Cannot search for "_" from the 1st character because the 1st and 2nd characters are always "m_"
            String prop2 = prop.substring(2);
            int secondPl = prop2.indexOf("_");
            if (secondPl>=0 && prop2.length() > secondPl + 1) {
                return prop2.substring(secondPl + 1);
            }
        }
        return prop;
    }

    public static DataCell createInstanceWithType(DataType dt, String str) {
        return createInstanceWithType(dt, str, null, null);
    }

    public static DataCell createInstanceWithType(DataType dt, String str, NodeLogger logger) {
        return createInstanceWithType(dt, str, null, logger);
    }

    public static DataCell createInstanceWithType(DataType dt, String str, String xpInfo, NodeLogger logger) {
        NodeUtils.TypeEnum tEnum = TypeObject.get(dt).getTypeEnum();
        return createInstanceWithType(tEnum, str, xpInfo, logger);
    }

    public static DataCell createInstanceWithType(NodeUtils.TypeEnum tEnum, String str,
            String xpInfo, NodeLogger logger) {
        // Null or blank input always yields a missing cell, whatever the type.
        if (str == null || str.trim().length() == 0) {
            return DataType.getMissingCell();
        }

        DataCell dCell = DataType.getMissingCell();
        switch (tEnum) {
            case MAESTRO:
                dCell = createMaestroInstance(str, xpInfo, logger);
                break;
            case SEQUENCE:
                dCell = new SequenceCell(str);
                break;
            case ALIGNMENT:
                dCell = new AlignmentCell(str);
                break;
            case SD:
                dCell = createSdfInstance(str);
                break;
            case MOL:
                dCell = createMolInstance(str);
                break;
            case MOL2:
                dCell = createMol2Instance(str);
                break;
            case SMILES:
                dCell = createSmilesInstance(str);
                break;
            case SMARTS:
                dCell = createSmartsInstance(str);
                break;
            case STRING:
                dCell = new StringCell(str);
                break;
            case PDB:
                dCell = createPdbInstance(str);
                break;
            case DOUBLE:
                // A value that is not numeric throws NumberFormatException to the caller; only the
                // GLIDEGRID branch converts failures into a missing cell.
                dCell = new DoubleCell(Double.valueOf(str));
                break;
            case INTEGER:
                // Integer.valueOf does not trim, so " 5" throws even though it passed the blank
                // check.
                dCell = new IntCell(Integer.valueOf(str));
                break;
            case TEXT:
                dCell = createTextFileInstance(str);
                break;
            case GLIDEGRID:
                try {
                    dCell = createGlideGridInstance(str, false, logger);
                } catch (Exception e) {
                    e.printStackTrace();
                    dCell = DataType.getMissingCell();
                }
                break;
            // Any type not listed, including the byte-based ones, yields a missing cell.
            default:
                dCell = DataType.getMissingCell();
                break;
        }
        return dCell;
    }

    public static DataCell createSdfInstance(String str) {
        if (str == null || str.trim().length() == 0) {
            return DataType.getMissingCell();
        }
        return SdfCellFactory.createAdapterCell(str);
    }

    public static DataCell createPdbInstance(String str) {
        if (str == null || str.trim().length() == 0) {
            return DataType.getMissingCell();
        }
        return PdbCellFactory.create(str);
    }

    public static DataCell createSmilesInstance(String str) {
        if (str == null || str.trim().length() == 0) {
            return DataType.getMissingCell();
        }
        return SmilesCellFactory.createAdapterCell(str);
    }

    public static DataCell createSmartsInstance(String str) {
        if (str == null || str.trim().length() == 0) {
            return DataType.getMissingCell();
        }
        return SmartsCellFactory.createAdapterCell(str);
    }

    public static DataCell createMolInstance(String str) {
        if (str == null || str.trim().length() == 0) {
            return DataType.getMissingCell();
        }
        return MolCellFactory.createAdapterCell(str);
    }

    public static DataCell createMol2Instance(String str) {
        if (str == null || str.trim().length() == 0) {
            return DataType.getMissingCell();
        }
        return Mol2CellFactory.createAdapterCell(str);
    }

    public static DataCell createMaestroInstance(String str) {
        if (str == null || str.trim().length() == 0) {
            return DataType.getMissingCell();
        }
        return new MaestroCell(str);
    }

    public static DataCell createMaestroInstance(String str, String xpInfo,
            NodeLogger logger) {
        if (str == null || str.trim().length() == 0) {
            return DataType.getMissingCell();
        }
        return new MaestroCell(str);
    }

    public static DataCell createGlideGridInstance(URL gridFileUrl, boolean save, NodeLogger logger) {
        try {
            return new GlideGridCell(gridFileUrl, save);
        } catch (IOException | IllegalArgumentException ex) {
            // IO and argument failures are logged and turned into a missing cell instead of
            // propagating.
            logger.warn(ex.getMessage());
        }
        return DataType.getMissingCell();
    }

    public static DataCell createGlideGridInstance(String gridFile, boolean save, NodeLogger logger) {
        // An empty path gives a missing cell without trying to construct the cell; a null path
        // throws on isEmpty.
        if (gridFile.isEmpty()) {
            return DataType.getMissingCell();
        }
        try {
            return new GlideGridCell(gridFile, save);
        } catch (IOException | IllegalArgumentException  ex) {
            logger.warn(ex.getMessage());
        }
        return DataType.getMissingCell();
    }

    public static DataCell createTextFileInstance(File filepath) {
        DataCell textCell = null;
        try {
            textCell = new TextFileCell(filepath);
        } catch (Exception ex) {
            ex.printStackTrace();
            textCell = DataType.getMissingCell();
        }
        return textCell;
    }

    public static DataCell createTextFileInstance(String text) {
        return new TextFileCell(text);
    }

    public static DataCell createInstanceWithType(DataType dt, byte[] dataBytes) {
        if (dataBytes == null || dataBytes.length == 0) {
            return DataType.getMissingCell();
        }

        // Only FINGERPRINT, CANVASMATRIX and SURFACE are built from bytes; every other type yields
        // a missing cell.
        NodeUtils.TypeEnum typeEnum = TypeObject.get(dt).getTypeEnum();
        DataCell dCell = null;
        switch (typeEnum) {
            case FINGERPRINT:
                dCell = new FingerPrintCell(dataBytes);
                break;
            case CANVASMATRIX:
                dCell = new CanvasMatrixCell(dataBytes);
                break;
            case SURFACE:
                dCell = new SurfaceCell(dataBytes);
                break;
            default:
                dCell = DataType.getMissingCell();
                break;
        }
        return dCell;
    }

    public static DataCell createSurfaceInstance(byte[] surfaceData) {
        if (surfaceData == null || surfaceData.length == 0) {
            return DataType.getMissingCell();
        }
        return new SurfaceCell(surfaceData);
    }

    public static DataCell createSurfaceInstance(URL filepath) {
        return new SurfaceCell(filepath);
    }

    public static DataCell createQSARModelInstance(byte[] qmodData) {
        if (qmodData == null || qmodData.length == 0) {
            return DataType.getMissingCell();
        }
        return new QSARModelCell(qmodData);
    }

    public static DataCell createQSARModelInstance(URL filepath, boolean save) {
        return new QSARModelCell(filepath, save);
    }

    public static DataCell createDesmondCMSInstance(URL filepath) {
        try {
            return new DesmondCMSCell(filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return DataType.getMissingCell();
    }

    public static DataCell createDesmondCMSInstance(File filepath) {
        try {
            return new DesmondCMSCell(filepath.toURI().toURL());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return DataType.getMissingCell();
    }

    public static DataCell createDesmondCMSInstance(String cmsData) {
        return new DesmondCMSCell(cmsData);
    }

    public static DataCell createDesmondTrajectoryInstance(URL url) {
        try {
            return new DesmondCell(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return DataType.getMissingCell();
    }

    public static DataCell createDesmondTrajectoryInstance(String filepath) {
        // A trajectory is referenced through its "-out.cms" file, so "run1" becomes "run1-out.cms"
        // while "run1-out.cms" is kept as is.
        if (!filepath.endsWith("-out.cms")) {
            filepath += "-out.cms";
        }
        File traj = new File(filepath);
        try {
            // The trajectory is referenced through its "-out.cms" file.
            return new DesmondCell(traj.toURI().toURL());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return DataType.getMissingCell();
    }

    /**
     * Writes one JSON object that maps each flow variable name to its value. Only INTEGER, DOUBLE
     * and STRING values are written.
     */
    public static void writeFlowVariableFile(Map<String, FlowVariable> flow_variable_map,
            File flowVariableFile_FILE, NodeLogger logger) throws IOException {
        FileWriter json_fl = new FileWriter(flowVariableFile_FILE);
        JSONWriter json_writer = new JSONWriter(json_fl);
        try {
            json_writer.object();
            for (FlowVariable fv : flow_variable_map.values()) {
                // write each flow variable as entry in JSON object
                json_writer.key(fv.getName());
                switch (fv.getType()) {
                    case INTEGER:
                        json_writer.value(fv.getIntValue());
                        break;
                    case DOUBLE:
                        json_writer.value(fv.getDoubleValue());
                        break;
                    case STRING:
                        json_writer.value(fv.getStringValue());
                        break;
                    default:
                        logger.warn("Unknown variable type: " + fv.getType());
                }
            }
            json_writer.endObject();
            // The writer is closed only after the whole object has been written.
            json_fl.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* A single-element array is run as a command string (through run.bat on Windows);
     * a longer array is passed directly to Runtime.exec.
     */
    @Deprecated
    public static Process exec(String[] execArr, String[] envp, File tmpDir) {
        // Returns null when an IOException occurs, so callers must check the result before using
        // it.
        Process proc = null;
        try {
            // A single-element array is one whole command string. On Windows the caller's
            // execArr[0] is rewritten in place to run through run.bat.
            if (execArr.length == 1) { //i.e a normal command string
                if (isWindows) {
                    loadFileToScriptTempIfNotExists("run.bat", logger);
                    execArr[0] = String.format("%s%srun.bat %s", MAEFileUtils.getenv(//
                        "DRARALIN_KNIME_SCRIPTS"), MAEFileUtils.separator,//
                        execArr[0]);
                }
                logger.info(MAEFileUtils.getDateString() + ": "
                    + MAEFileUtils.getNodeInfo() + ": Running cmdline ='" + execArr[0] + "'");
                proc = MAEFileUtils.exec(execArr[0], envp, tmpDir);
            } else { //i.e a new form of command
                proc = Runtime.getRuntime().exec(execArr, envp, tmpDir);
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            logger.error(ioex.getMessage());
        }
        return proc;
    }

    public static String doubleQuoteString(String str) {
        // No escaping is done, so a str that already contains a double quote is wrapped as is.
        return String.format("\"%s\"", str);
    }

    public static String quotePathInCommand(String command, String path) {
        // If command starts with the path, single quote it to do path substitution.
        if (command.startsWith(path)) {
            // Only the first occurrence is handled here. An occurrence at index 0 has no preceding
            // space or "=", so the two replaceAll calls below would miss it.
            command = command.replaceFirst(Pattern.quote(path), Matcher.quoteReplacement("'" + path + "'"));
        }
        // Single quote the path where it follows a space or "=".
        // without " =", patterns will match substrings containing path.
        command = command.replaceAll(Pattern.quote(" " + path), Matcher.quoteReplacement(" '" + path + "'"));
        command = command.replaceAll(Pattern.quote("=" + path), Matcher.quoteReplacement("='" + path + "'"));
        return command;
    }

    public static String removeEnclosingQuotes(String text, String quoteStr) {
        String quoteRemovedText = text;
        // quoteStr goes into the regex unescaped, which works for the ' and " that the
        // one-argument overload passes but not for a character with regex meaning.
        String patternStr = "^" + quoteStr + "(.*)" + quoteStr + "(.*)$";
        Pattern qp = Pattern.compile(patternStr);
        Matcher qmat = qp.matcher(text);
        if (qmat.find()) {
            // The match is greedy, so group 1 runs to the last quote character and anything after
            // it is kept. For example, "'a'b'c" becomes "a'bc" and "'x y'z" becomes "x yz". Text
            // with an opening quote but no closing one is returned unchanged.
            quoteRemovedText = qmat.group(1) + qmat.group(2);
        }
        return quoteRemovedText;
    }

    public static String removeEnclosingQuotes(String text) {
        // This routine removes quotes operations, if any, in text.
        if (text.isEmpty())
            return text;

        // Only a leading ' or " counts as an opening quote; any other first character returns the
        // text unchanged.
        String quoteStr = text.substring(0, 1);
        if ((quoteStr.equals("'")) || (quoteStr.equals("\"")))
            return removeEnclosingQuotes(text, quoteStr);
        else
            return text;
    }

    @Deprecated
    public static Process exec(String command, String[] envp, File dir) throws IOException {
        return exec(command, envp, dir, null, null, true);
    }

    @Deprecated
    public static Process exec(String command, String[] envp, File dir, //
        File outFile, File errFile, boolean logCommand) throws IOException {
        // A null working directory and a blank command are rejected before anything else is
        // touched.
        if (dir == null) {
            MAEFileUtils.logger.error("Working directory is null.");
            throw new IllegalArgumentException("Working directory is null.");
        }
        command = command.trim();
        if (command.isEmpty()) {
            throw new IllegalArgumentException("Empty command");
        }
        // The DRARALIN path is quoted before the command is split, so a path containing spaces
        // stays one argument.
        if (MAEFileUtils.schro_has_spaces && (MAEFileUtils.draralin != null)) {
            command = quotePathInCommand(command, MAEFileUtils.draralin);
        }

        // Get the temp dir setting in Draralin Preferences:General.
        // Need to check if the TEMP directory pointed to has spaces. If so, enclose it in quotes.
        String tmpDir = DraralinUIPlugin.getPreference("temp.dir").trim();

        // Handle special cases like tmpDir = c:\TEMP with path = c:\\TEMP.
        String tmpDirConverted = tmpDir;
        if (MAEFileUtils.isWindows) {
            // The preference may hold either slash style, so on Windows both the raw and the
            // forward-slash form are quoted. For example, "C:\My Temp" is also matched as "C:/My
            // Temp".
            tmpDirConverted = tmpDir.replace("\\", "/");
        }
        Boolean tmpDirHasSpaces = tmpDir.contains(" ");
        if (tmpDirHasSpaces) {
            command = quotePathInCommand(command, tmpDir);
            command = quotePathInCommand(command, tmpDirConverted);
        }

        ArrayList<String> cmdArray = NodeUtils.splitCommand(command);
        // If all elements in the cmd list are quoted with enclosing single/double quotes,
        // ProcessBuilder fails. So, remove these enclosing quotes from elements of cmdArray.
        for (int i=0; i<cmdArray.size(); i++) {
            String arrayElement = cmdArray.get(i);
            arrayElement = removeEnclosingQuotes(arrayElement);
            // On Windows an argument left empty after quote removal is passed as a literal pair of
            // double quotes rather than an empty string.
            if (MAEFileUtils.isWindows && arrayElement.isEmpty()) {
                cmdArray.set(i, "\"\"");
            } else {
                cmdArray.set(i, arrayElement);
            }
        }

        if (logCommand) {
            MAEFileUtils.logger.debug("Command list: " + cmdArray.toString());
            MAEFileUtils.logger.info("Command to be executed:'" + command.trim() + "'");
        }

        ProcessBuilder pb = new ProcessBuilder(cmdArray);
        Map<String, String> pb_env = pb.environment();
        if (MAEFileUtils.draralin != null) {
            pb_env.put("DRARALIN", MAEFileUtils.draralin);
        }
        // Pass on the temp directory to process to be run
        pb_env.put("DRARALIN_KNIME_TMPDIR", tmpDir);
        // The process environment map rejects null values, so DRARALIN_KNIME_SCRIPTS has to
        // resolve to a non-null string here.
        pb_env.put("DRARALIN_KNIME_SCRIPTS", //
            MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS"));
        if ((envp != null) && (envp.length > 0)) {
            for (String env : envp) {
                //split on first = only
                String[] nameValue = env.split("=", 2);
                // Each envp entry is split at its first "=" only, so "A=b=c" sets A to "b=c"; an
                // entry with no "=" throws ArrayIndexOutOfBoundsException. These entries are
                // applied last, so they override DRARALIN and the two DRARALIN_KNIME_*
                // values set above.
                pb_env.put(nameValue[0], nameValue[1]);
            }
        }
        if (!dir.exists()) {
            MAEFileUtils.logger.info(//
                "The working directory for the subprocess does not exist: '"
                    + dir.getAbsolutePath() + "'. Creating the same.");

            // A failed mkdirs is only logged, and the process is still started with this
            // directory.
            if (!dir.mkdirs()) {
                MAEFileUtils.logger.error(//
                    "Could not create the working directory for the subprocess:'" + dir.getAbsolutePath() + "'");
            }
        }
        pb.directory(dir);
        // Append stdout/stderr to the given files, if any
        Optional.ofNullable(outFile).ifPresent(file -> pb.redirectOutput(ProcessBuilder.Redirect.appendTo(file)));
        Optional.ofNullable(errFile).ifPresent(file -> pb.redirectError(ProcessBuilder.Redirect.appendTo(file)));
        return pb.start();
    }

    /**
     * Builds "<node id>-<custom name>". The name part is dropped when it is empty, and the result
     * is an empty string when there is no node context or container.
     */
    public static String getNodeInfo() {
        StringBuilder nodeInfo = new StringBuilder();
        NodeID nodeId = null;
        String nodeName = "";

        NodeContext nodeContext = NodeContext.getContext();
        // Sometimes, Knime doesn't end the nodecontext after the node finishes
        // execution leading to null pointer exception. So, just check if context
        // returned is valid or not.
        if (nodeContext != null) {
            NodeContainer nodeCont = nodeContext.getNodeContainer();
            if (nodeCont != null) {
                nodeId = nodeCont.getID();
                nodeName = nodeCont.getCustomName();
            }
        }
        String nodeIdStr = (nodeId != null) ? nodeId.toString() : "";
        // getCustomName may return null, which is treated as no name.
        nodeName = (nodeName != null) ? nodeName : "";
        if (!nodeIdStr.isEmpty()) {
            nodeInfo.append(nodeIdStr);
            if (!nodeName.isEmpty()) {
                nodeInfo.append("-" + nodeName);
            }
        }
        return nodeInfo.toString();
    }

    public static void logAndWaitForProcWithoutCancel(NodeLogger logger,
            Process proc, ExecutionContext exec) throws InterruptedException {
        // The final true selects waiting without cancel checks; logAndWaitForProc passes false.
        logAndWaitForProc(logger, proc, exec, true);
    }

    public static void logAndWaitForProc(NodeLogger logger,
            Process proc, ExecutionContext exec) throws InterruptedException {
        logAndWaitForProc(logger, proc, exec, false);
    }

/*
 * Static helpers for running external processes: they log the processes' stdout and stderr to a
 * NodeLogger, wait for them to exit, pick a job ID out of stdout, and move process or file output
 * into view text.
 */
  /**
   * Logs the process's stdout as info and its stderr as warnings while it runs, and returns once
   * it has exited. Before each call returns there is a fixed two-second delay, even if the process
   * has already ended.
   */
  public static void logAndWaitForProc(final NodeLogger logger, final Process proc, final ExecutionContext exec,
      final boolean withoutCancel) throws InterruptedException
  {
    // Check if there is some output or error, report before exit

    final NodeLogger flogger = logger;
    final Process fproc = proc;
    final NonBlockingBufferedReader procIS = new NonBlockingBufferedReader(new InputStreamReader(proc.getInputStream()));
    final NonBlockingBufferedReader procES = new NonBlockingBufferedReader(new InputStreamReader(proc.getErrorStream()));
    final ExecutionContext fexec = exec;
    final boolean fwithoutCancel = withoutCancel;

    // Stays -1 until the polling thread sees the process exit.
    exitVal=-1;
    final Thread thread = new Thread() {
      @Override
      public void run() {
        boolean cont = true;
        while(cont) {
          try {
            // Polls every 10 ms. exitValue() throws IllegalThreadStateException while the process
            // runs, so the loop keeps going until it stops throwing.
            sleep(10);
            exitVal = fproc.exitValue();
            cont = false;
          } catch(IllegalThreadStateException | InterruptedException e1) {
          }
          try {
            // At most one line per stream is taken each round. A null result means no complete
            // line was available.
            String line = procIS.readLineDoNotBlock();
            if(line != null) {
              flogger.info("STDOUT: " + line);
            }
          } catch(IOException e1) {
          }
          try {
            String line = procES.readLineDoNotBlock();
            if(line != null) {
              flogger.warn("STDERR: " + line);
            }
          } catch(IOException e1) {
          }

          // check if the execution was canceled
          if(!fwithoutCancel) {
            // Cancelling ends this polling loop and destroys the process, so the calling thread's
            // waitFor() returns.
            boolean isCan = false;
            try {
              if(fexec != null) {
                fexec.checkCanceled();
              }
            } catch(CanceledExecutionException cee) {
              isCan = true;
            }
            if(isCan) {
              // user canceled (pressed cancel)
              cont = false;
              fproc.destroy();
            }
          } // if (!fwithoutCancel) {
        }
      }
    };

    thread.start();

    Thread.currentThread();
    Thread.sleep(2000);
    proc.waitFor();

    // show the output and error that is still left to read
    try {
      // Drains what the poller left behind. ready() guards each readLine() so that it cannot
      // block.
      while(procIS != null && procIS.ready()) {
        logger.info("STDOUT: " + procIS.readLine());
      }
    } catch(final IOException ex2) {
    }
    try {
      while(procES != null && procES.ready()) {
        logger.warn("STDERR: " + procES.readLine());
      }
    } catch(final IOException ex2) {
    }

    try {
      procIS.close();
      procES.close();
    } catch(Exception e) {
    }

  }


  /**
   * Waits until procs[proc] exits with code 0. On a nonzero exit, the polling thread logs the
   * buffered output and clears the slot. It then calls execThread.run() on its own thread, which
   * blocks that thread until run() returns. The main thread waits for the slot to hold a process
   * again, then waits on that process.
   */
  public static void logAndWaitForProcIfNonZeroReRunThread(final NodeLogger logger, final Process[] procs, final int proc,
      final ExecutionContext exec, final boolean withoutCancel, final Thread execThread) throws InterruptedException
  {
    // Check if there is some output or error, report before exit

    final NodeLogger flogger = logger;
    final Process[] fprocs = procs;
    final int fproc = proc;
    final NonBlockingBufferedReader[] procBuffers = new NonBlockingBufferedReader[2];
    procBuffers[0] = new NonBlockingBufferedReader(new InputStreamReader(procs[proc].getInputStream()));
    procBuffers[1] = new NonBlockingBufferedReader(new InputStreamReader(procs[proc].getErrorStream()));
    final ExecutionContext fexec = exec;
    final Thread fexecThread = execThread;
    final boolean fwithoutCancel = withoutCancel;

    // This is a one-element array so that the anonymous thread can write to it.
    final int[] exVal = { -1 };

    final Thread thread = new Thread() {
      @Override
      public void run() {
        boolean cont = true;
        while(cont) {
          // A null slot means a re-run is in progress.
          if(fprocs[fproc] == null) {
            try {
              Thread.currentThread();
              Thread.sleep(10);
            } catch(InterruptedException e1) {
            }
            continue;
          }
          // After a re-run the readers were nulled, so they are rebuilt here on the streams of the
          // new process.
          if(procBuffers[0] == null)
            procBuffers[0] = new NonBlockingBufferedReader(new InputStreamReader(fprocs[fproc].getInputStream()));
          if(procBuffers[1] == null)
            procBuffers[1] = new NonBlockingBufferedReader(new InputStreamReader(fprocs[fproc].getErrorStream()));
          try {
            exVal[0] = fprocs[fproc].exitValue();
            if(exVal[0] != 0) {
              flogger.debug("return value exVal[0]=" + exVal[0] + " need to re-run thread");
              try {
                while(procBuffers[0] != null && procBuffers[0].ready()) {
                  flogger.info("STDOUT: " + procBuffers[0].readLine());
                }
              } catch(IOException e1) {
              }
              try {
                while(procBuffers[1] != null && procBuffers[1].ready()) {
                  flogger.warn("STDERR: " + procBuffers[1].readLine());
                }
              } catch(IOException e1) {
              }

              procBuffers[0] = null;
              procBuffers[1] = null;
              fprocs[fproc] = null;
              // This is run(), not start(): the re-run happens on this polling thread.
              fexecThread.run();

              // Loops back to pick up the process that run() put in the slot.
              continue;
            }

            cont = false;
          } catch(IllegalThreadStateException e1) {

          }
          try {
            String line = procBuffers[0].readLineDoNotBlock();
            if(line != null) {
              flogger.info("STDOUT: " + line);
            }
          } catch(IOException e1) {
          }
          try {
            String line = procBuffers[1].readLineDoNotBlock();
            if(line != null) {
              flogger.warn("STDERR: " + line);
            }
          } catch(IOException e1) {
          }

          // check if the execution was canceled
          if(!fwithoutCancel) {
            boolean isCan = false;
            try {
              if(fexec != null) {
                fexec.checkCanceled();
              }
            } catch(CanceledExecutionException cee) {
              isCan = true;
            }
            if(isCan) {
              // user canceled (pressed cancel)
              cont = false;
            }
          } // if (!fwithoutCancel) {
        }
      }
    };

    thread.start();

    Process prc = procs[proc];
    prc.waitFor();
    int prcExitValue = prc.exitValue();
    while(prcExitValue != 0) {
      // The slot is null while the polling thread is re-running, so this waits in 10 ms steps for
      // a replacement.
      while(procs[proc] == null) {
        Thread.currentThread();
        Thread.sleep(10);
      }

      prc = procs[proc];
      prc.waitFor();
      prcExitValue = prc.exitValue();
    }
    // show the output and error that is still left to read
    try {
      // The readers may be null here if the polling thread cleared them.
      while(procBuffers[0] != null && procBuffers[0].ready()) {
        logger.info("STDOUT: " + procBuffers[0].readLine());
      }
    } catch(final IOException ex2) {
    }
    try {
      while(procBuffers[1] != null && procBuffers[1].ready()) {
        logger.warn("STDERR: " + procBuffers[1].readLine());
      }
    } catch(final IOException ex2) {
    }

    try {
      procBuffers[0].close();
      procBuffers[1].close();
    } catch(Exception e) {
    }

  }

  /**
   * Returns the token that follows a case-insensitive "JobId:" on stdout, and stops reading at
   * that point. Returns null if the process ends and stdout yields nothing more without such a
   * token. Stderr lines are logged as warnings without a prefix.
   */
  public static String logAndGetJobIDFromStdOutFromProc(final NodeLogger logger, final Process proc, final ExecutionContext exec)
      throws InterruptedException, IOException
  {
    final NonBlockingBufferedReader br_proc = new NonBlockingBufferedReader(new InputStreamReader(proc.getInputStream()));
    final NonBlockingBufferedReader errorStream = new NonBlockingBufferedReader(new InputStreamReader(proc.getErrorStream()));

    String errorLine = "";
    String currentJobId = null;
    boolean cont = true;
    boolean procFinished = false;
    while(cont) {
      errorLine = errorStream.readLineDoNotBlock();
      if(errorLine != null) {
        logger.warn(errorLine);
      }

      String currentJobIdLine = null;
      // The precedence is (!isWindows && ready()) || isWindows. On Windows the read is tried
      // without checking ready() first.
      if(!isWindows && br_proc.ready() || isWindows) {
        currentJobIdLine = br_proc.readLineDoNotBlock();
      }
      // The loop ends only after a null read in a round after the exit was seen. That extra round
      // catches lines written just before the exit.
      if(procFinished == true && currentJobIdLine == null) {// check that after proc is finished there is nothing more to read
        cont = false;
      }
      if(currentJobIdLine == null) {
        Thread.currentThread();
        Thread.sleep(100);
        try {
          // Works as a probe: it throws while the process is still running.
          proc.exitValue();// Make sure proc is finished
          procFinished = true;
        } catch(final Exception e) {
        }

      } else {
        boolean hasJobID = false;
        final StringTokenizer currentJobIdST = new StringTokenizer(currentJobIdLine);
        while(currentJobIdST.hasMoreTokens() && !hasJobID) {
          final String temp = currentJobIdST.nextToken();
          if(temp.equalsIgnoreCase("JobId:")) {
            currentJobId = currentJobIdST.nextToken();
            logger.info("Created job: currentJobId='" + currentJobId + "'");
            cont = false;
            hasJobID = true;
          }
        } // while (currentJobIdST.hasMoreTokens() && !hasJobID) {
        // Non-empty lines without a job ID are logged as ordinary stdout.
        if(!hasJobID && currentJobIdLine != null && currentJobIdLine.length() > 0) {
          logger.info("STDOUT: " + currentJobIdLine);
        }

      } // if (currentJobIdLine == null) {
    } // while (cont) {

    br_proc.close();
    errorStream.close();

    return currentJobId;
  }


  /**
   * Returns "<script command> <jobID>" for waitforjobid.py, after loading the script.
   */
  public static String getWaitForJobIDCmdLine(final NodeLogger logger, final String jobID) {
    final String waitforjobidScript = "waitforjobid.py";
    loadFileToScriptTempIfNotExists(waitforjobidScript, logger);
    return String.format("%s %s", prepareScriptCmd(waitforjobidScript), jobID);

  }

  @Deprecated
  public static void killCurrentJobId(NodeLogger logger, ExecutionContext exec, String currentJobId, final Vector<String> allJobIdsToWaitFor, final File tmpDir)
  {
    // kill currentJobId

    SJob.kill(currentJobId);
    SJob.kill(allJobIdsToWaitFor);

  }



  /** Reads the available output of process procNum into its views and add-to views, logs the
   * executables' stdout and stderr and closes the read streams. Returns whether any view text changed. */
  public static boolean clearProc(InputStream[] viewFilesIS,
      InputStream[] viewFilesIS2,
      int[] viewStreamFromExec,
      int[] addToViewStreamFromExec,
      int[] viewStream,
      String[] viewText,
      int[] addToViewStream,
      int[] addToViewStreamViewNumber,
      InputStream[] addToViewFilesIS,
      InputStream[] addToViewFilesIS2,
      boolean[] viewTextIsHTML,
      InputStream[] execISout,
      InputStream[] execISerr,
      NodeLogger logger,
      int procNum)
  {

    final int numberOfExecutables = execISout.length;
    final int numberOfViews = viewStreamFromExec.length;
    final int numberOfAddToViews = addToViewStreamFromExec.length;

    boolean shouldNotify = false;

    // Only entries fed by process procNum and still holding an open stream are read.
    for(int i = 0 ; i < numberOfViews ; i++) {
      if(viewFilesIS[i] == null || viewStreamFromExec[i] != procNum) {
        continue;
      }
      InputStream vFIS = viewFilesIS[i];
      InputStream vFIS2 = viewFilesIS2[i];

      // The slots are cleared before reading, so each stream is consumed once. reloadProc reopens
      // only slots that are null.
      viewFilesIS[i] = null;
      viewFilesIS2[i] = null;

      // Stream modes: 0 is stdout, 1 is stderr, 2 is stdout and stderr as HTML (stdout in blue,
      // stderr in red), and 3 is stdout followed by stderr in one stream.
      if(viewStream[i] == 2) { // both stderr and stdout
        try {
          // Only the bytes that available() reports right now are taken. Anything arriving later
          // is lost when the stream is closed below. Bytes are decoded with the platform default
          // charset.
          final byte[] b = new byte[vFIS.available()];
          vFIS.read(b);
          viewText[i] += "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
          shouldNotify = true;
        } catch(final IOException ex2) {
          ex2.printStackTrace();
        }
        try {
          final byte[] b = new byte[vFIS2.available()];
          vFIS2.read(b);
          viewText[i] += "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
          // write stderr to log as warnings
          final StringTokenizer st = new StringTokenizer(new String(b), newline);
          while(st.hasMoreElements()) {
            final String logStr = st.nextToken();
            if(logStr != null && logStr.length() > 0) {
              logger.warn("STDERR: " + logStr);
            }
          }

          shouldNotify = true;
        } catch(final IOException ex2) {
          ex2.printStackTrace();
        }
      } else { // stderr or stdout
        try {
          final byte[] b = new byte[vFIS.available()];
          vFIS.read(b);
          // Single-stream view text is appended unescaped. Only add-to views escape it, and only
          // when the target view is HTML.
          viewText[i] += new String(b);
          // Only mode 1 is logged. Modes 0 and 3 go to the view only.
          if(viewStream[i] == 1) {
            // write stderr to log as warnings
            final StringTokenizer st = new StringTokenizer(new String(b), newline);
            while(st.hasMoreElements()) {
              final String logStr = st.nextToken();
              if(logStr != null && logStr.length() > 0) {
                logger.warn("STDERR: " + logStr);
              }
            }
          } // if (viewStream[i] == 1) {

          shouldNotify = true;
        } catch(final IOException ex2) {
          ex2.printStackTrace();
        }

      } // if(viewStream[i] == 2) {

      try {
        vFIS.close();
      } catch(final Exception e) {
      }
      try {
        // vFIS2 is null except in mode 2. The NullPointerException that close() then raises is
        // swallowed.
        vFIS2.close();
      } catch(final Exception e) {
      }

    } // for (int i=0; i < numberOfViews; i++) {


    // add to views added too
    for(int i = 0 ; i < numberOfAddToViews ; i++) {
      if(addToViewFilesIS[i] == null || addToViewStreamFromExec[i] != procNum) {
        continue;
      }
      final InputStream vFIS = addToViewFilesIS[i];
      final InputStream vFIS2 = addToViewFilesIS2[i];

      addToViewFilesIS[i] = null;
      addToViewFilesIS2[i] = null;

      if(addToViewStream[i] == 2) { // both stderr and stdout
        try {
          final byte[] b = new byte[vFIS.available()];
          vFIS.read(b);
          // addToViewStreamViewNumber[i] is the index of the view whose text this add-to entry
          // extends.
          viewText[addToViewStreamViewNumber[i]] += "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
          shouldNotify = true;
        } catch(final Exception e) {
        }
        try {
          final byte[] b = new byte[vFIS2.available()];
          vFIS2.read(b);
          viewText[addToViewStreamViewNumber[i]] +=
              "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
          // write stderr to log as warnings
          final StringTokenizer st = new StringTokenizer(new String(b), newline);
          while(st.hasMoreElements()) {
            final String logStr = st.nextToken();
            if(logStr != null && logStr.length() > 0) {
              logger.warn("STDERR: " + logStr);
            }
          }

          shouldNotify = true;
        } catch(final Exception e) {
        }
      } else { // stderr or stdout
        try {
          final byte[] b = new byte[vFIS.available()];
          vFIS.read(b);
          if(viewTextIsHTML[addToViewStreamViewNumber[i]])
          {
            String str = new String(b);
            str = prepareStringForHTML(str);
            viewText[addToViewStreamViewNumber[i]] += str;
          } else {
            viewText[addToViewStreamViewNumber[i]] += new String(b);
          }

          if(addToViewStream[i] == 1) {
            // write stderr to log as warnings
            final StringTokenizer st = new StringTokenizer(new String(b), newline);
            while(st.hasMoreElements()) {
              final String logStr = st.nextToken();
              if(logStr != null && logStr.length() > 0) {
                logger.warn("STDERR: " + logStr);
              }
            }
          } // if (addToViewStream[i] == 1) {

          shouldNotify = true;
        } catch(final IOException ex2) {
          ex2.printStackTrace();
        }

      } // if(addToViewStream[i] == 2) {

      try {
        vFIS.close();
      } catch(final Exception e) {
      }
      try {
        vFIS2.close();
      } catch(final Exception e) {
      }

    } // for (int i=0; i < numberOfAddToViews; i++) {

    // write stdout and stderr to log
    for(int i = 0 ; i < numberOfExecutables ; i++) {
      // Logs each executable's available stdout line by line, then closes the stream.
      if(execISout[i] != null) {
        try {
          final byte[] b = new byte[execISout[i].available()];
          execISout[i].read(b);
          final StringTokenizer st = new StringTokenizer(new String(b), newline);
          while(st.hasMoreElements()) {
            final String logStr = st.nextToken();
            if(logStr != null && logStr.length() > 0) {
              logger.info("STDOUT: " + logStr);
            }
          }
        } catch(final IOException ex2) {
        }
        try {
          execISout[i].close();
        } catch(final Exception e) {
        }

      }

      if(execISerr[i] != null) {
        try {
          final byte[] b = new byte[execISerr[i].available()];
          execISerr[i].read(b);
          final StringTokenizer st = new StringTokenizer(new String(b), newline);
          while(st.hasMoreElements()) {
            final String logStr = st.nextToken();
            if(logStr != null && logStr.length() > 0) {
              logger.warn("STDERR: " + logStr);
            }
          }
        } catch(final IOException ex2) {
        }
        try {
          execISerr[i].close();
        } catch(final Exception e) {
        }

      } // if(execISerr[i] != null) {

    } // for (int i=0; i < numberOfExecutables; i++) {

    // True whenever a matching view stream was read without an exception, even if it supplied zero
    // bytes.
    return shouldNotify;

  }

  /**
   * Opens streams for the views, add-to views and executables of process procNum whose slots are
   * null. Stream views read from the process, and the others from their files. Slots that are
   * already open are left alone.
   */
  public static void reloadProc(InputStream[] viewFilesIS,
      InputStream[] viewFilesIS2,
      int[] viewStreamFromExec,
      int[] addToViewStreamFromExec,
      int[] viewStream,
      int[] addToViewStream,
      InputStream[] addToViewFilesIS,
      InputStream[] addToViewFilesIS2,
      boolean[] viewTextIsHTML,
      boolean[] viewIsStream,
      boolean[] addToViewIsStream,
      String[] beforeViewText,
      String[] afterViewText,
      File[] viewFiles,
      File[] addToViewFiles,
      boolean[] executableHasViewThatReadsFromStream,
      InputStream[] execISout,
      InputStream[] execISerr,
      Process[] procs,
      int procNum)
  {
    final int numberOfExecutables = execISout.length;
    final int numberOfViews = viewStreamFromExec.length;
    final int numberOfAddToViews = addToViewStreamFromExec.length;

    // set streams for views that are not set yet
    for(int i = 0 ; i < numberOfViews ; i++) {
      if(viewFilesIS[i] != null || viewStreamFromExec[i] != procNum) {
        continue;
      }

      if(viewIsStream[i]) {
        try {
          if(viewStream[i] == 0) // stdout
          {
            // procs is indexed by viewStreamFromExec[i], which equals procNum here.
            viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
          } else if(viewStream[i] == 1) // stderr
          {
            viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
          } else if(viewStream[i] == 2) // both, shown as HTML
          {
            // Mode 2 renders as HTML, so the view gets a monospace HTML wrapper.
            viewTextIsHTML[i] = true;
            viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
            viewFilesIS2[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
            beforeViewText[i] = "<html><BODY STYLE=\"font-family: courier\">";
            afterViewText[i] = "</BODY></html>";
          } else if(viewStream[i] == 3) // both, stdout followed by stderr
          {
            // SequenceInputStream yields stderr only after stdout reaches end of stream, so stderr
            // is not seen until the process closes stdout.
            viewFilesIS[i] = new BufferedInputStream(new SequenceInputStream(procs[viewStreamFromExec[i]].getInputStream(),
                procs[viewStreamFromExec[i]].getErrorStream()));
          }

        } catch(final Exception e) {
        }
      } else // is a file
      {
        try {
          // If the file is missing, the slot stays null and the open is tried again on the next
          // call.
          viewFilesIS[i] = new FileInputStream(viewFiles[i]);
        } catch(final IOException ex2) {
        }
      } // if (viewIsStream[i]) {
    } // for (int i=0; i < numberOfViews; i++) {

    // set streams for addToViews if they are not set yet
    for(int i = 0 ; i < numberOfAddToViews ; i++) {
      if(addToViewFilesIS[i] != null || addToViewStreamFromExec[i] != procNum) {
        continue;
      }

      if(addToViewIsStream[i]) {

        try {
          if(addToViewStream[i] == 0) // stdout
          {
            addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
          } else if(addToViewStream[i] == 1) // stderr
          {
            addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
          } else if(addToViewStream[i] == 2) // both, shown as HTML
          {
            viewTextIsHTML[i] = true;
            addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
            addToViewFilesIS2[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
            beforeViewText[i] = "<html><BODY STYLE=\"font-family: courier\">";
            afterViewText[i] = "</BODY></html>";
          } else if(addToViewStream[i] == 3) // both, stdout followed by stderr
          {
            addToViewFilesIS[i] = new BufferedInputStream(new SequenceInputStream(procs[addToViewStreamFromExec[i]].getInputStream(),
                procs[addToViewStreamFromExec[i]].getErrorStream()));
          }

        } catch(final Exception e) {
        }
      } else // is a file
      {
        try {
          addToViewFilesIS[i] = new FileInputStream(addToViewFiles[i]);
        } catch(final IOException ex2) {
        }
      } // if (addToViewIsStream[i]) {
    } // for (int i=0; i < numberOfAddToViews; i++) {

    // set streams for executables that don't read from stream that are not set yet
    for(int i = 0 ; i < numberOfExecutables ; i++) {
      // Executables flagged as having a stream-reading view get no log streams here, leaving their
      // process streams to the views.
      if(executableHasViewThatReadsFromStream[i]) {
        continue;
      }
      if(execISout[i] == null) {
        try {
          execISout[i] = new BufferedInputStream(procs[i].getInputStream());
        } catch(final Exception e) {
        }
      }
      if(execISerr[i] == null) {
        try {
          execISerr[i] = new BufferedInputStream(procs[i].getErrorStream());
        } catch(final Exception e) {
        }
      }
    } // for (int i=0; i < numberOfExecutables; i++) {

  }

/*
 * Utility methods for managing external processes and their input streams: closing view streams,
 * waiting on job IDs, and pumping process output into views and the logger.
 */
	/**
	 * Closes only the first numberOfClassViews, numberOfAddToViews and numberOfExecutables
	 * entries. Each paired array must be at least that long. A failed close is ignored, so the
	 * remaining streams still get closed.
	 */
	public void closeAllViewInputStreams(int numberOfClassViews, int numberOfAddToViews, int numberOfExecutables, InputStream[] viewFilesIS, InputStream[] viewFilesIS2, InputStream[] addToViewFilesIS, InputStream[] addToViewFilesIS2, InputStream[] execISout, InputStream[] execISerr){
		for(int i = 0; i < numberOfClassViews; i++){
			if(viewFilesIS[i] != null){try{viewFilesIS[i].close();}catch(Exception e){}} 
			if(viewFilesIS2[i] != null){try{viewFilesIS2[i].close();}catch(Exception e){}}
		}
		for(int i = 0; i < numberOfAddToViews; i++){
			if(addToViewFilesIS[i] != null){try{addToViewFilesIS[i].close();}catch(Exception e){}}
			if(addToViewFilesIS2[i] != null){try{addToViewFilesIS2[i].close();}catch(Exception e){}}
		}
		for(int i = 0; i < numberOfExecutables; i++){
			if(execISout[i] != null){try{execISout[i].close();}catch(Exception e){}}
			if(execISerr[i] != null){try{execISerr[i].close();}catch(Exception e){}}
		}
	}
	
	public static void waitForAllJobIds(Vector<String> allJobIdsToWaitFor, NodeLogger logger, ExecutionContext m_exec, File tmpDir){
		while(!allJobIdsToWaitFor.isEmpty()){
			Process p = null;
			try{
				// Ids are taken from the front of the vector until it is empty. Null or empty ids
				// are dropped. An IOException or InterruptedException is printed, and the loop
				// moves on to the next id.
				String jobID = allJobIdsToWaitFor.remove(0);
				if(jobID != null && jobID.length() > 0){
					String cmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, jobID);
					logger.info("cmdLine=" + cmdLine);
					
					p = MAEFileUtils.exec(cmdLine, null, tmpDir);
					// This uses logAndWaitForProcWithoutCancel, whereas waitForJobId uses
					// logAndWaitForProc.
					MAEFileUtils.logAndWaitForProcWithoutCancel(logger, p, m_exec);
				}
			}catch(IOException ioe){
				ioe.printStackTrace();
			}catch(InterruptedException ie){
				ie.printStackTrace();
			}
		}
	}
	
	public static void waitForJobId(String jobID, NodeLogger logger, ExecutionContext m_exec, File tmpDir){
		Process p = null;
		try{
			// A null or empty jobID does nothing.
			if(jobID != null && jobID.length() > 0){
				String cmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, jobID);
				logger.info("cmdLine=" + cmdLine);
				
				p = MAEFileUtils.exec(cmdLine, null, tmpDir);
				logger.info("created jobID='" + jobID + "'");
				MAEFileUtils.logAndWaitForProc(logger, p, m_exec);
			}
		}catch(IOException ioe){
			ioe.printStackTrace();
		}catch(InterruptedException ie){
			ie.printStackTrace();
		}
	}
	
	public static void waitForExecThreadAndUpdateViews(Process[] m_procArr, Thread execThread, boolean[] viewIsStream, int[] viewStream, InputStream[] viewFilesIS, InputStream[] viewFilesIS2, boolean[] viewTextIsHTML, int[] viewStreamFromExec, String[] beforeViewText, String[] afterViewText, Process[] procs, File[] addToViewFiles, InputStream[] addToViewFilesIS, InputStream[] addToViewFilesIS2, boolean[] addToViewIsStream, int[] addToViewStream, int[] addToViewStreamViewNumber, InputStream[] execISout, InputStream[] execISerr, boolean[] executableHasViewThatReadsFromStream, File[] viewFiles, int[] addToViewStreamFromExec, String[] viewText, NodeLogger logger, SchroNodeModel thisNodeModel, boolean[] m_stopThread, Thread[] m_thread, File tmpDir){
		
		boolean cont = true;
		byte[] b = null;
		
		// Polls once per pass until the work ends. exitValue() throws IllegalThreadStateException
		// while the process runs, which leaves cantGetExitValue true. With no process in
		// m_procArr[0], the loop instead ends once execThread is no longer alive.
		while(cont){
			boolean cantGetExitValue = true;
			try{
				if(m_procArr[0] != null){
					m_procArr[0].exitValue();
					cont = false;
					cantGetExitValue = false;
				}else if(execThread != null && !execThread.isAlive()){
					cont = false;
					cantGetExitValue = false;
				}
			}catch(IllegalThreadStateException ex){
			
			}
			
			// Streams are drained only while the work is still running. When the exit is seen,
			// this pass skips the reading below and goes straight to the cancel check.
			if(cantGetExitValue){				
				// Streams are opened lazily. A slot that is still null, for example because the
				// file does not exist yet or the process is missing, is retried on every pass.
				for(int i = 0; i < viewFilesIS.length; i++){
					if(viewFilesIS[i] == null){
						if(viewIsStream[i]){
							try{
								// viewStream codes: 0 reads stdout, 1 reads stderr, 2 reads both
								// into an HTML view, and 3 reads stdout followed by stderr. Any
								// other value leaves the slot null.
								if(viewStream[i] == 0){
									viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
								}else if(viewStream[i] == 1){
									viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
								}else if(viewStream[i] == 2){
									viewTextIsHTML[i] = true;
									viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
									viewFilesIS2[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
									beforeViewText[i] = "<html><BODY STYLE=\"font-family: courier\">";
									afterViewText[i] = "</BODY></html>";
								}else if(viewStream[i] == 3){
									// SequenceInputStream yields stderr only after stdout reaches
									// end of stream, so this view shows all of stdout before any
									// stderr.
									viewFilesIS[i] = new BufferedInputStream(new java.io.SequenceInputStream(procs[viewStreamFromExec[i]].getInputStream(), procs[viewStreamFromExec[i]].getErrorStream()));
								}
							}catch(Exception e){
								
							}
						}else{
							try{
								viewFilesIS[i] = new FileInputStream(viewFiles[i]);
							}catch(IOException ioe){
								
							}
						}
					}
				}
				
				for(int i = 0; i < addToViewFilesIS.length; i++){
					if(addToViewFilesIS[i] == null){
						if(addToViewIsStream[i]){
							try{
								if(addToViewStream[i] == 0){
									addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
								}else if(addToViewStream[i] == 1){
									addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
								}else if(addToViewStream[i] == 2){
									addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
									addToViewFilesIS2[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
								}else if(addToViewStream[i] == 3){
									addToViewFilesIS[i] = new BufferedInputStream(new java.io.SequenceInputStream(procs[addToViewStreamFromExec[i]].getInputStream(), procs[addToViewStreamFromExec[i]].getErrorStream()));
								}
							}catch(Exception e){
							
							}
						}else{
							try{
								addToViewFilesIS[i] = new FileInputStream(addToViewFiles[i]);
							}catch(IOException ioe){
								
							}
						}
					}
				}
				
				// Executables whose output no view reads are drained here into the logger under
				// STDOUT/STDERR.
				for(int i = 0; i < executableHasViewThatReadsFromStream.length; i++){
					if(!executableHasViewThatReadsFromStream[i]){ //Since this one has no view that reads from the stream, we will grab the stream ourselves
						if(execISout[i] == null){try{execISout[i] = new BufferedInputStream(procs[i].getInputStream());}catch(Exception e){}}
						if(execISerr[i] == null){try{execISerr[i] = new BufferedInputStream(procs[i].getErrorStream());}catch(Exception e){}}
					}
				}
				
				String str;
				boolean shouldNotify = false;
				
				for(int i = 0; i < viewFilesIS.length; i++){
					if(viewFilesIS[i] != null){
						if(viewStream[i] == 2){
							try{
								// The buffer is sized by available(), so this read takes only what
								// is already pending. With nothing pending it reads zero bytes and
								// sets no notify.
								b = new byte[viewFilesIS[i].available()];
								viewFilesIS[i].read(b);
								// In mode 2, stdout is escaped and shown in blue, and stderr is
								// escaped and shown in red.
								viewText[i] += "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
								
								if(b.length > 0){ shouldNotify = true; }
							}catch(IOException ioe){
								// A null slot is reopened by the opening loop on the next pass.
								viewFilesIS[i] = null;
							}
							try{
								b = new byte[viewFilesIS2[i].available()];
								viewFilesIS2[i].read(b);
								viewText[i] += "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
								
								// Every character of newline acts as a delimiter, so empty lines
								// are never logged.
								StringTokenizer st = new StringTokenizer((new String(b)), newline);
								while(st.hasMoreElements()) logger.info("STDERR: " + st.nextToken());
								
								if(b.length > 0){ shouldNotify = true; }
							}catch(IOException ioe){
								viewFilesIS2[i] = null;
							}
						}else{
							try{
								b = new byte[viewFilesIS[i].available()];
								viewFilesIS[i].read(b);
								viewText[i] += new String(b);
								if(viewStream[i] == 1){ //Write stderr out to the log as well
									StringTokenizer st = new StringTokenizer((new String(b)), newline);
									while(st.hasMoreElements()) logger.info("STDERR: " + st.nextToken());
								}
								if(b.length > 0){ shouldNotify = true; }
							}catch(IOException ioe){
								viewFilesIS[i] = null;
							}
						}
					}
				}
				
				for(int i = 0; i < addToViewFilesIS.length; i++){
					if(addToViewFilesIS[i] != null){
						if(addToViewStream[i] == 2){
							try{
								b = new byte[addToViewFilesIS[i].available()];
								addToViewFilesIS[i].read(b);
								// addToViewStreamViewNumber maps each added stream to the index of
								// the view whose text it extends.
								viewText[addToViewStreamViewNumber[i]] += "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
								
								if(b.length > 0){ shouldNotify = true; }
							}catch(Exception ioe){
								addToViewFilesIS[i] = null;
							}
							try{
								b = new byte[addToViewFilesIS2[i].available()];
								addToViewFilesIS2[i].read(b);
								viewText[addToViewStreamViewNumber[i]] += "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
								
								StringTokenizer st = new StringTokenizer((new String(b)), newline);
								while(st.hasMoreElements()) logger.info("STDERR: " + st.nextToken());
								
								if(b.length > 0){ shouldNotify = true; }
							}catch(Exception ioe){
								addToViewFilesIS2[i] = null;
							}
						}else{
							try{
								b = new byte[addToViewFilesIS[i].available()];
								addToViewFilesIS[i].read(b);
								// Text is HTML-escaped only when the target view was put in HTML
								// mode, which is view mode 2.
								if(viewTextIsHTML[addToViewStreamViewNumber[i]]){
									str = new String(b);
									str = MAEFileUtils.prepareStringForHTML(str);
									viewText[addToViewStreamViewNumber[i]] += str;
								}else{
									viewText[addToViewStreamViewNumber[i]] += new String(b);
								}
								if(addToViewStream[i] == 1){ //Write stderr out to the log as well
									StringTokenizer st = new StringTokenizer((new String(b)), newline);
									while(st.hasMoreElements()) logger.info("STDERR: " + st.nextToken());
								}
								if(b.length > 0){ shouldNotify = true; }
							}catch(IOException ioe){
								addToViewFilesIS[i] = null;
							}
						}
					}
				}
				
				for(int i = 0; i < execISout.length; i++){
					if(execISout[i] != null){
						try{
							b = new byte[execISout[i].available()];
							execISout[i].read(b);
							StringTokenizer st = new StringTokenizer((new String(b)), newline);
							while(st.hasMoreElements()){
								str = st.nextToken();
								if(str != null && str.length() > 0) logger.info("STDOUT: " + str);
							}
						}catch(IOException ioe){}
					}
					if(execISerr[i] != null){
						try{
							b = new byte[execISerr[i].available()];
							execISerr[i].read(b);
							StringTokenizer st = new StringTokenizer((new String(b)), newline);
							while(st.hasMoreElements()){
								str = st.nextToken();
								if(str != null && str.length() > 0) logger.info("STDERR: " + str);
							}
						}catch(IOException ioe){}
					}
				}
				
				// Views are notified at most once per pass, and only if some stream delivered
				// bytes.
				if(shouldNotify) thisNodeModel.notifyViewsFromOutside();
				try{
					// A one-second pause between polls.
					m_thread[0].sleep(1000); //after all views are updated, we sleep and check again. this is just to prevent this while loop from spinning out of control and using the cpu into oblivion.
					if(m_stopThread[0]){
						cont = false;
						m_stopThread[0] = true;
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			boolean isCan = false;
			try{
				// The cancel check runs on every pass, including the pass that sees the exit.
				if(thisNodeModel.getExecutionContext() != null) thisNodeModel.getExecutionContext().checkCanceled(); //was the execution canceled
				if(thisNodeModel.isCanceled()) isCan = true; //did the user press the cancel button
			}catch(CanceledExecutionException cee){
				isCan = true;
			}
			if(isCan){
				cont = false;
				// On cancel, view text is wiped, the job is killed, every local process is
				// destroyed, and the model is marked canceled.
				for(int i = 0; i < viewText.length; i++){
					viewText[i] = "";
				}
				MAEFileUtils.killCurrentJobId(logger, thisNodeModel.getExecutionContext(), thisNodeModel.currentJobId, thisNodeModel.allJobIdsToWaitFor, tmpDir);
				for(int procNum = 0; procNum < procs.length; procNum++){
					if(procs[procNum] != null){
						procs[procNum].destroy();
					}
				}
				
				thisNodeModel.setIsRunning(false);
				thisNodeModel.setStatus("Canceled");
				thisNodeModel.setIsCanceled(true);
				thisNodeModel.notifyViewsFromOutside();
			}
		}
		
		m_thread = null;
		thisNodeModel.setExecutionContext(null);
		
		// Clears the shared slot, so later polling cannot pick up this finished process.
		m_procArr[0] = null;
	}
	


	/**
	 * Closes all input streams to the different external program views
	 * @param viewFilesIS The main streams of the views
	 * @param viewFilesIS2 The secondary streams whose associated views are in html mode and only reads in the stderr
	 * @param addToViewFilesIS The main streams that are added to views
	 * @param addToViewFilesIS2 The secondary streams that are added to views in html mode and only read in the stderr
	 * @param execISout The input streams that are attached to an external executable's output stream
	 * @param execISerr The input streams that are attached to an external executable's error stream
	 */
	public static void closeAllViewInputStreams(InputStream[] viewFilesIS, InputStream[] viewFilesIS2, InputStream addToViewFilesIS[], InputStream addToViewFilesIS2[], InputStream[] execISout, InputStream[] execISerr){
		// The loop bounds come from the first array of each pair, so viewFilesIS2,
		// addToViewFilesIS2 and execISerr must be at least as long as their partners.
		for(int i = 0; i < viewFilesIS.length; i++){
			if(viewFilesIS[i] != null){try{viewFilesIS[i].close();}catch(Exception e){}} 
			if(viewFilesIS2[i] != null){try{viewFilesIS2[i].close();}catch(Exception e){}}
		}
		for(int i = 0; i < addToViewFilesIS.length; i++){
			if(addToViewFilesIS[i] != null){try{addToViewFilesIS[i].close();}catch(Exception e){}}
			if(addToViewFilesIS2[i] != null){try{addToViewFilesIS2[i].close();}catch(Exception e){}}
		}
		for(int i = 0; i < execISout.length; i++){
			if(execISout[i] != null){try{execISout[i].close();}catch(Exception e){}}
			if(execISerr[i] != null){try{execISerr[i].close();}catch(Exception e){}}
		}
	}

	// Stream codes: 0 = stdout, 1 = stderr, 2 = stdout and stderr as HTML, 3 = stdout and stderr merged
	public static void checkAndUpdateViews(SchroNodeModel thisObj, NodeLogger logger, InputStream viewFilesIS[], InputStream viewFilesIS2[], int viewStreamFromExec[], int addToViewStreamFromExec[], int viewStream[], String viewText[], int addToViewStream[], int addToViewStreamViewNumber[], InputStream addToViewFilesIS[], InputStream addToViewFilesIS2[], boolean viewTextIsHTML[], boolean viewIsStream[], boolean addToViewIsStream[], String beforeViewText[], String afterViewText[], File viewFiles[], File addToViewFiles[], boolean[] executableHasViewThatReadsFromStream, InputStream execISout[], InputStream execISerr[], Process procs[]) {
		boolean shouldNotify = false;
		int numberOfExecutables = execISout.length;
		int numberOfViews = viewStreamFromExec.length;
		int numberOfAddToViews = addToViewStreamFromExec.length;

		for (int i = 0; i < viewFilesIS.length; i++) {
			if (viewFilesIS[i] == null) {
				if (viewIsStream[i]) {
					try {
						if (viewStream[i] == 0) {
							viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
						} else if (viewStream[i] == 1) {
							viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
						} else if (viewStream[i] == 2) {
							// HTML mode shows stdout in blue and stderr in red between the before
							// and after wrapper text. Add-to-view streams check viewTextIsHTML to
							// escape their own text.
							viewTextIsHTML[i] = true;
							viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
							viewFilesIS2[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
							beforeViewText[i] = "<html><BODY STYLE=\"font-family: courier\">";
							afterViewText[i] = "</BODY></html>";
						}
					} catch (Exception ex) {
					}
				} else {
					try {
						viewFilesIS[i] = new FileInputStream(viewFiles[i]);
					} catch (IOException ex) {
					}
				}
			}
		}

		for (int i = 0; i < addToViewFilesIS.length; i++) {
			if (addToViewFilesIS[i] == null) {
				if (addToViewIsStream[i]) {
					try {
						if (addToViewStream[i] == 0) {
							addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
						} else if (addToViewStream[i] == 1) {
							addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
						} else if (addToViewStream[i] == 2) {
							addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
							addToViewFilesIS2[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
						} else if (addToViewStream[i] == 3) {
							// Code 3 chains stdout then stderr in a SequenceInputStream, so
							// nothing from stderr is read until stdout reaches end of stream,
							// usually when the process exits.
							addToViewFilesIS[i] = new BufferedInputStream(new SequenceInputStream(procs[addToViewStreamFromExec[i]].getInputStream(), procs[addToViewStreamFromExec[i]].getErrorStream()));
						}
					} catch (Exception ex) {
					}
				} else {
					try {
						addToViewFilesIS[i] = new FileInputStream(addToViewFiles[i]);
					} catch (IOException ex) {
					}
				}
			}
		}

		// Executables whose output no view reads still have stdout and stderr opened here, so
		// their output is drained into the log below instead of being left unread.
		for (int i = 0; i < executableHasViewThatReadsFromStream.length; i++) {
			if (!executableHasViewThatReadsFromStream[i]) {
				if (execISout[i] == null) {
					try {
						execISout[i] = new BufferedInputStream(procs[i].getInputStream());
					} catch (Exception ex2) {
					}
				}
				if (execISerr[i] == null) {
					try {
						execISerr[i] = new BufferedInputStream(procs[i].getErrorStream());
					} catch (Exception ex2) {
					}
				}
			}
		}

		for (int i = 0; i < viewFilesIS.length; i++) {
			if (viewFilesIS[i] != null) {
				if (viewStream[i] == 2) {
					try {
						byte[] b;
						// available() keeps each poll from blocking on a running process. Only
						// bytes already buffered are appended, and the rest are picked up on a
						// later call.
						if (viewFilesIS[i] != null && viewFilesIS[i].available() > 0) {
							b = new byte[viewFilesIS[i].available()];
							viewFilesIS[i].read(b);
							viewText[i] = viewText[i] + "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
							if (b.length > 0) {
								shouldNotify = true;
							}
						}
					} catch (IOException ex) {
						// Nulling the stream makes the first loop open it again on the next call.
						viewFilesIS[i] = null;
					}
					try {
						byte[] b;
						if (viewFilesIS2[i] != null && viewFilesIS2[i].available() > 0) {
							b = new byte[viewFilesIS2[i].available()];
							viewFilesIS2[i].read(b);
							viewText[i] = viewText[i] + "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
							StringTokenizer st = new StringTokenizer(new String(b), newline);
							while (st.hasMoreElements()) {
								logger.warn("STDERR: " + st.nextToken());
							}
							if (b.length > 0) {
								shouldNotify = true;
							}
						}
					} catch (IOException ex) {
						viewFilesIS2[i] = null;
					}
				} else {
					try {
						byte[] b;
						if (viewFilesIS[i] != null && viewFilesIS[i].available() > 0) {
							b = new byte[viewFilesIS[i].available()];
							viewFilesIS[i].read(b);
							viewText[i] = viewText[i] + new String(b);
							if (viewStream[i] == 1) {
								StringTokenizer st = new StringTokenizer(new String(b), newline);
								while (st.hasMoreElements()) {
									logger.warn("STDERR: " + st.nextToken());
								}
							}
							if (b.length > 0) {
								shouldNotify = true;
							}
						}
					} catch (Exception ex) {
						viewFilesIS[i] = null;
					}
				}
			}
		}

		for (int i = 0; i < addToViewFilesIS.length; i++) {
			if (addToViewFilesIS[i] != null) {
				if (addToViewStream[i] == 2) {
					try {
						byte[] b = new byte[addToViewFilesIS[i].available()];
						addToViewFilesIS[i].read(b);
						viewText[addToViewStreamViewNumber[i]] = viewText[addToViewStreamViewNumber[i]] + "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
						if (b.length > 0) {
							shouldNotify = true;
						}
					} catch (Exception ex) {
					}
					try {
						byte[] b = new byte[addToViewFilesIS2[i].available()];
						addToViewFilesIS2[i].read(b);
						viewText[addToViewStreamViewNumber[i]] = viewText[addToViewStreamViewNumber[i]] + "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
						StringTokenizer st = new StringTokenizer(new String(b), newline);
						while (st.hasMoreElements()) {
							logger.warn("STDERR: " + st.nextToken());
						}
						if (b.length > 0) {
							shouldNotify = true;
						}
					} catch (Exception ex) {
					}
				} else {
					try {
						byte[] b = new byte[addToViewFilesIS[i].available()];
						addToViewFilesIS[i].read(b);
						String str = new String(b);
						if (viewTextIsHTML[addToViewStreamViewNumber[i]]) {
							str = prepareStringForHTML(new String(str));
							viewText[addToViewStreamViewNumber[i]] = viewText[addToViewStreamViewNumber[i]] + str;
						} else {
							viewText[addToViewStreamViewNumber[i]] = viewText[addToViewStreamViewNumber[i]] + new String(b);
						}
						if (addToViewStream[i] == 1) {
							StringTokenizer st = new StringTokenizer(new String(b), newline);
							while (st.hasMoreElements()) {
								logger.warn("STDERR: " + st.nextToken());
							}
						}
						if (b.length > 0) {
							shouldNotify = true;
						}
					} catch (IOException ex) {
					}
				}
			}
		}
		for (int i = 0; i < execISout.length; i++) {
			if (execISout[i] != null) {
				try {
					byte[] b = new byte[execISout[i].available()];
					execISout[i].read(b);
					String str = new String(b);
					StringTokenizer st = new StringTokenizer(str, newline);
					while (st.hasMoreElements()) {
						String logStr = st.nextToken();
						if (logStr != null && logStr.length() > 0) {
							logger.info("STDOUT: " + logStr);
						}
					}
				} catch (IOException ex) {
				}
			}
			if (execISerr[i] != null) {
				try {
					byte[] b = new byte[execISerr[i].available()];
					execISerr[i].read(b);
					String str = new String(b);
					StringTokenizer st = new StringTokenizer(str, newline);
					while (st.hasMoreElements()) {
						String logStr = st.nextToken();
						if (logStr != null && logStr.length() > 0) {
							logger.info("STDERR: " + logStr);
						}
					}
				} catch (IOException ex) {
				}
			}
		}
		if (shouldNotify) {
			thisObj.notifyViewsFromOutside();
		}
	}

	/**
	 * Polls once a second until the stop thread is gone, the node stops running, or a cancel is
	 * seen. Along the way it logs runner stdout and copies the progress ratio from the job's
	 * status file.
	 */
	public static void checkCmdRunnerStatusAndCreateStopIfCanceled(SchroNodeModel thisObj, NodeLogger logger, BufferedReader m_cmdRunnerStdOut, ExecutionContext m_exec, File tmpDir, String m_jobname, Process[] cmdRunnerProc, boolean setProgress) {
		boolean cont = (thisObj.m_cmdRunnerStopThread[0] != null && m_exec != null && thisObj.m_isRunning);
		boolean isCan = false;
		while (cont) {
			try {
				Thread thread = thisObj.m_cmdRunnerStopThread[0];
				Thread.sleep(1000);
				try {
					while (m_cmdRunnerStdOut != null && m_cmdRunnerStdOut.ready()) {
						logger.info(m_cmdRunnerStdOut.readLine());
					}
					File statusFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + ".status");
					long currLastModified = statusFile.lastModified();
					// By operator precedence this reads as isWindows || (newer && setProgress), so
					// on Windows the status file is read on every poll even when setProgress is
					// false.
					if (isWindows || currLastModified > thisObj.cmdRunnerStatusLastModified && setProgress) {
						BufferedReader statusFileBR = new BufferedReader(new FileReader(statusFile));
						while (statusFileBR.ready()) {
							String line = statusFileBR.readLine();
							// Only the first "ratio=" line is used; for example "ratio=0.25" sets
							// progress to 0.25. A value that does not parse throws
							// NumberFormatException, which the IOException handler does not catch.
							if (line.startsWith("ratio=")) {
								double ratio = Double.valueOf(line.substring(6));
								if (m_exec != null) {
									m_exec.setProgress(ratio, "Processing Jobs...");
								}
								statusFileBR.close();
								break;
							}
						}
						statusFileBR.close();
						// Recording the timestamp means the file is reread on non-Windows only
						// after it changes.
						thisObj.cmdRunnerStatusLastModified = currLastModified;
					}
				} catch (IOException ex2) {
				}

				if (m_exec != null) {
					m_exec.checkCanceled();
				}
				if (thisObj.m_isCanceled) {
					isCan = true;
				} else {
					cont = (thisObj.m_cmdRunnerStopThread[0] != null && m_exec != null && thisObj.m_isRunning);
				}
			} catch (CanceledExecutionException cee) {
				isCan = true;
			} catch (InterruptedException ie) {
				isCan = true;
			}
			// Cancel is signalled to the runner by creating the ".stop" file beside the job list.
			// The runner process is then waited on, so this method returns only after it exits.
			if (isCan) {
				File stopFile = new File(thisObj.joblist_filename + ".stop");
				boolean created = false;
				try {
					// If the stop file already exists, createNewFile returns false, and
					// cancellation proceeds the same way.
					created = stopFile.createNewFile(); // don't do anything with this boolean
				} catch (java.io.IOException ioe) {
					ioe.printStackTrace();
				}
				logger.info("Created Stop File " + stopFile);
				cont = false;
				thisObj.m_isRunning = false;
				thisObj.m_status = "Canceled";
				thisObj.m_isCanceled = true;
				thisObj.notifyViewsFromOutside();
				if (cmdRunnerProc[0] != null) {
					try {
						cmdRunnerProc[0].waitFor();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	public static void logViewsOnError(NodeLogger logger, boolean viewShouldLogOnError[], String viewText[]) {
		int numLines = DraralinUIPlugin.getDefault().getPreferenceStore().getInt("number.loglines");
		for (int i = 0; i < viewShouldLogOnError.length; i++) {
			if (viewShouldLogOnError[i]) {
				Vector<String> logLines = new Vector<String>();
				StringTokenizer st = new StringTokenizer(viewText[i], newline);
				while (st.hasMoreElements()) {
					logLines.add(st.nextElement().toString());
					// Keeps a sliding window of the last numLines lines. With numLines 3 and five
					// lines of text, only lines 3 to 5 are logged. With numLines 0 or less, every
					// line is removed and nothing is logged.
					while (logLines.size() > 0 && logLines.size() > numLines) {
						logLines.remove(0);
					}
				}
				Enumeration en = logLines.elements();
				while (en.hasMoreElements()) {
					logger.warn("LOGFILE: " + en.nextElement());
				}
			}
		}
	}

	public static void clearAllFilesInDirectoryStartingWith(NodeLogger logger, String startsWith, File dir) {
		// Trimming first means a whitespace-only prefix is refused as well, since an empty prefix
		// would match every file.
		startsWith = startsWith.trim();
		if (startsWith.isEmpty()) {
			logger.debug("Got an empty string for startWith. So just exiting without deleting any " +
					"files as it will delete all files in the directory.");
			return;
		}

		/** get list of files starting with startsWith in dir and then delete them */
		SchrodFileUtils.listFilesStartingWith(dir, startsWith).ifPresent(filesList -> MAEFileUtils.clearFiles(filesList));
	}

	public static void clearReaders(List<Reader> allReaders) {
		if (allReaders == null || allReaders.isEmpty()) { // null check
			return;
		}

		// A failed close is logged and the loop goes on, so every reader gets a close attempt
		// before the list is emptied.
		for (Reader reader : allReaders) {
			try {
				reader.close();
			} catch (Exception ex) {
				logger.debug(ex.getMessage());
				ex.printStackTrace();
			}
		}
		allReaders.clear();
	}

	public static void clearFiles(List<File> allFiles) {
		if (allFiles == null || allFiles.isEmpty()) { // null check
			return;
		}

		// A failed delete is printed and the loop goes on to the remaining files.
		for (File file : allFiles) {
			try {
				SchrodFileUtils.deletePath(file, true);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void populateDataContainers(BufferedDataContainer bdc[], DataColumnSpec[][] allColumnSpecs, Vector<DataColumnSpecCreator>[] dataColumnSpecCreators, ExecutionContext exec) {
		DataColumnSpecCreator dcsc = null;
		for (int i = 0; i < allColumnSpecs.length; i++) {
			// The creators for table i define its columns in order, so column j of the spec comes
			// from the j-th creator.
			allColumnSpecs[i] = new DataColumnSpec[dataColumnSpecCreators[i].size()];
			int j = 0;
			Enumeration en = dataColumnSpecCreators[i].elements();
			while (en.hasMoreElements()) {
				dcsc = (DataColumnSpecCreator) en.nextElement();
				allColumnSpecs[i][j] = dcsc.createSpec();
				j++;
			}
			bdc[i] = exec.createDataContainer(new DataTableSpec(allColumnSpecs[i]));
			// A limit of 0 stops the container from collecting nominal possible values for the
			// column domains.
			bdc[i].setMaxPossibleValues(0);
		}
	}

	public static void populateDataContainers(BufferedDataContainer bdc[], DataColumnSpec[][] allColumnSpecs, List<DataColumnSpecCreator>[] dataColumnSpecCreators, ExecutionContext exec) {
		for (int i = 0; i < allColumnSpecs.length; i++) {
			allColumnSpecs[i] = new DataColumnSpec[dataColumnSpecCreators[i].size()];
			int j = 0;
			for (DataColumnSpecCreator dcsc : dataColumnSpecCreators[i]) {
				allColumnSpecs[i][j] = dcsc.createSpec();
				j++;
			}
			bdc[i] = exec.createDataContainer(new DataTableSpec(allColumnSpecs[i]));
			bdc[i].setMaxPossibleValues(0);
		}
	}

	public static void populateDataContainers(BufferedDataContainer bdc[], DataTableSpec dts[], ExecutionContext exec) {
		// bdc and dts are paired by index, so dts must be at least as long as bdc.
		for (int i = 0; i < bdc.length; i++) {
			bdc[i] = exec.createDataContainer(dts[i]);
			bdc[i].setMaxPossibleValues(0);
		}
	}

	public static void populateOutputDataTables(BufferedDataTable outputBT[], BufferedDataContainer bdc[], boolean redoDataTableSpec[], DataColumnSpec[][] allColumnSpecs, Vector<DataColumnSpecCreator>[] dataColumnSpecCreators, ExecutionContext exec) {
		DataColumnSpecCreator dcsc = null;
		for (int i = 0; i < allColumnSpecs.length; i++) {
			// The container must be closed before getTable. When columns were added or changed
			// during execution, the spec is rebuilt from the creators and put on the closed table
			// with createSpecReplacerTable.
			bdc[i].close();
			if (redoDataTableSpec[i]) {
				allColumnSpecs[i] = new DataColumnSpec[dataColumnSpecCreators[i].size()];
				int j = 0;
				Enumeration en = dataColumnSpecCreators[i].elements();
				while (en.hasMoreElements()) {
					dcsc = (DataColumnSpecCreator) en.nextElement();
					allColumnSpecs[i][j] = dcsc.createSpec();
					j++;
				}
				outputBT[i] = exec.createSpecReplacerTable(bdc[i].getTable(), new DataTableSpec(allColumnSpecs[i]));
			} else {
				outputBT[i] = bdc[i].getTable();
			}
		}
	}

	public static void writeFirstCT(MaestroValue cell, FileWriter fileWriter, ExecutionContext exec) throws IOException {
		// A single-CT cell is written whole. Otherwise only the first parsed molecule is written.
		// The two newlines separate it from the next block.
		if (cell.getNumberOfCts() == 1) {
			fileWriter.write(cell.toString() + newline + newline);
		} else {
			Iterator<String> it = parseStringForMoleculesWithTypeIterator(NodeUtils.TypeEnum.MAESTRO, exec, cell.toString());
			if (it.hasNext()) {
				String molStr = it.next();
				fileWriter.write(molStr + newline + newline);
			}
		}
	}

	/**
	 * ctIndex is zero-based. With three CTs and ctIndex 1, CTs 0 and 2 are written back. A
	 * negative index leaves the file untouched, and an index past the end rewrites every CT.
	 */
	public static void removeCT(NodeUtils.TypeEnum typeEnum, File structFile, int ctIndex) throws Exception {
		if (ctIndex < 0) {
			return;
		}
		final File origFile = new File(structFile.getAbsolutePath() + ".orig");
		// The source is moved to ".orig" first, so the rewrite can stream from it into the
		// original name. If the rename fails, the method returns with the file unchanged.
		final boolean renameStatus = structFile.renameTo(origFile);
		if (!renameStatus) {
			logger.warnWithFormat("Could not rename '%s' to '%s'", structFile.getAbsolutePath(),
					origFile.getAbsolutePath());
			return;
		}

		final MatchStringFileIterator iterator = (MatchStringFileIterator) parseFileForMoleculesWithTypeIterator(
				typeEnum, origFile, null);
		final FileWriter fw = new FileWriter(structFile);
		// Entries from the iterator do not include the Maestro file header, so it is written once
		// before them.
		if (typeEnum == NodeUtils.TypeEnum.MAESTRO) {
			fw.write(maestroHeader);
		}

		int index = 0;
		while (iterator.hasNext()) {
			if (index == ctIndex) {
				iterator.next();
			} else {
				fw.write(iterator.next());
			}
			index++;
		}
		fw.close();
		iterator.closeStreams();
	}

	public static void writeSchroCell(DataCell cell, FileWriter fw, boolean changeInputTitleToRowID, HashMap<String, String> keyToTitle, RowKey key, NodeUtils.TypeEnum typeEnum, ExecutionContext m_exec) throws IOException {
		writeSchroCell(false, cell, fw, changeInputTitleToRowID, keyToTitle, key, typeEnum, m_exec);
	}

/*
 * Writes one column of a KNIME table to a file in the format of its molecule type, optionally
 * putting each row key in place of each molecule's title and recording the old titles in
 * keyToTitle.
 */
    public static void writeSchroCell(boolean writingStartFile, DataCell cell,
            FileWriter fw,
            boolean changeInputTitleToRowID, HashMap<String, String> keyToTitle,
            RowKey key, NodeUtils.TypeEnum typeEnum, ExecutionContext m_exec) throws IOException {

        // A missing cell writes nothing, not even the header, even when writingStartFile is set.
        if (cell.isMissing()) {
            return;
        }

        if (writingStartFile) {
            fw.write(maestroHeader);
        }
        // With zero molecules inside, nothing is written when renaming, although without renaming
        // the whole cell text would be written.
        if (changeInputTitleToRowID) {
            int numInside = getNumberOfInside(typeEnum, cell);
            switch (numInside) {
                case 0:
                    break;
                case 1:
                    String prevKey = getKeyString(cell);  /*getting previous title*/
                    if (prevKey == null || prevKey.length() == 0) {
                        // An empty or absent title is stored as two double-quote characters, so
                        // keyToTitle never holds an empty value for a Maestro title.
                        prevKey = "\"\"";
                    }
                    keyToTitle.put(key.toString(), prevKey);  /*storing previous title, so that we can restore at the end*/
                    fw.write(setKeyString(cell, key.toString())  /* setting new title */ + newline);
                    break;
                default:
                    // Each molecule gets its own key, the row key plus "|||" and a count starting
                    // at 1, e.g. "Row3|||1", "Row3|||2", so each old title can be found again.
                    Iterator<String> it = parseStringForMoleculesWithTypeIterator(typeEnum, m_exec, cell.toString());
                    int molCnt = 1;
                    while (it.hasNext()) {
                        String molStr = it.next();
                        prevKey = getKeyStringWithType(typeEnum, molStr);
                        String tmpKey = key.toString() + "|||" + molCnt;
                        if (prevKey == null || prevKey.trim().length() == 0) {
                            prevKey = "\"\"";
                        }
                        keyToTitle.put(tmpKey, prevKey);
                        fw.write(setKeyStringWithType(cell.getType(), molStr, tmpKey) + newline);
                        molCnt++;
                    }
                    break;
            }
        } else {
            fw.write(cell.toString() + newline);
        }
    }

    public static void writeSchroCellString(boolean writingStartFile, String cellstr,
            FileWriter fw,
            boolean changeInputTitleToRowID, HashMap<String, String> keyToTitle,
            RowKey key, NodeUtils.TypeEnum typeEnum, ExecutionContext m_exec) throws IOException {

        // A blank string writes nothing, not even the header.
        if (cellstr.trim().length() == 0) {
            return;
        }

        if (writingStartFile) {
            fw.write(maestroHeader);
        }
        if (changeInputTitleToRowID) {
            // The CT count comes from the text itself rather than from the cell type.
            int numInside = computeMaestroNumCTsInString(cellstr);
            switch (numInside) {
                case 0:
                    break;
                case 1:
                    // Reads the s_m_title property, the Maestro title, as the old name.
                    String prevKey = getPropertyFromMAEString("s_m_title", cellstr);  /*getting previous title*/
                    if (prevKey != null) {
                        prevKey = prevKey.trim();
                    }
                    if (prevKey == null || prevKey.length() == 0) {
                        prevKey = "\"\"";
                    }
                    keyToTitle.put(key.toString(), prevKey);  /*storing previous title, so that we can restore at the end*/
                    fw.write(setKeyStringWithType(MaestroCell.TYPE, cellstr, key.toString())
                            + newline);
                    break;
                default:
                    Iterator<String> it = parseStringForMoleculesWithTypeIterator(typeEnum,
                            m_exec, cellstr);
                    int molCnt = 1;
                    while (it.hasNext()) {
                        String molStr = it.next();
                        prevKey = getKeyStringWithType(typeEnum, molStr);
                        String tmpKey = key.toString() + "|||" + molCnt;
                        if (prevKey == null || prevKey.trim().length() == 0) {
                            prevKey = "\"\"";
                        }
                        keyToTitle.put(tmpKey, prevKey);
                        fw.write(setKeyStringWithType(MaestroCell.TYPE, molStr, tmpKey) + newline);
                        molCnt++;
                    }
                    break;
            }
        } else {
            fw.write(cellstr + newline);
        }
    }

    public static void writeSchroFileFromColumn(File outFile, BufferedDataTable inTable,
            int columnIndex,
            HashMap<String, String> keyToTitle,
            NodeUtils.TypeEnum typeEnum,
            boolean changeInputTitleToRowID, ExecutionContext m_exec) throws Exception {

        // False means every CT of each cell is written, not just the first.
        boolean writeFirstCT = false; // We only write the first CT from the maestro cell if true
        writeSchroFileFromColumn(outFile, inTable, columnIndex, keyToTitle, typeEnum,
                changeInputTitleToRowID, m_exec, writeFirstCT);
    }

    /**
     * The header is written once before any row, so rows are appended after it without their own
     * headers.
     */
    public static void writeSchroFileFromColumn(File outFile, BufferedDataTable inTable,
            int columnIndex,
            HashMap<String, String> keyToTitle,
            NodeUtils.TypeEnum typeEnum,
            boolean changeInputTitleToRowID, ExecutionContext m_exec, boolean writeFirstCT) throws Exception {

        FileWriter fw = new FileWriter(outFile);
        DataRow dr = null;
        DataCell cell = null;

        /* Write the maestro header */
        fw.write(maestroHeader);

        RowIterator ri = inTable.iterator();
        while (ri.hasNext()) {
            dr = ri.next();
            cell = dr.getCell(columnIndex);
            if (!writeFirstCT) {
                writeSchroCell(cell, fw,
                        changeInputTitleToRowID, keyToTitle, dr.getKey(), typeEnum, m_exec);
            } else {
                // With writeFirstCT set, the column must hold MaestroValue cells, since
                // non-missing cells are cast to it.
                if (!cell.isMissing()) {
                    writeFirstCT((MaestroValue) cell, fw, m_exec);
                }
            }
        }
        fw.close();
    }

    /**
     * SD records are terminated with "$$$$" if they lack it; MOL2 text is written as it is apart
     * from a final line ending.
     */
    public static void writeSDorMOL2FileFromColumn(File outFile, BufferedDataTable inTable,
            int columnIndex,
            HashMap<String, String> keyToTitle, NodeUtils.TypeEnum typeEnum,
            boolean changeInputTitleToRowID,
            ExecutionContext m_exec) throws Exception {

        FileWriter fw = new FileWriter(outFile);
        DataCell cell = null;
        DataRow dr = null;
        String key_str = "", str = "", temp_str = "";

        RowIterator ri = inTable.iterator();

        while (ri.hasNext()) {
            dr = ri.next();

            cell = dr.getCell(columnIndex);
            key_str = dr.getKey().toString();

            // Continue to the next value if this value is missing.
            if (cell.isMissing()) {
                continue;
            }

            if (typeEnum.equals(NodeUtils.TypeEnum.SD)) {
                str = ((SdfValue) cell).getSdfValue();
            } else if (typeEnum.equals(NodeUtils.TypeEnum.MOL2)) {
                str = ((Mol2Value) cell).getMol2Value();
            }

            if (changeInputTitleToRowID) {
                int numInside = getNumberOfInside(typeEnum, cell);
                switch (numInside) {
                    case 0:
                        // A cell with no molecules inside is dropped, because an empty string is
                        // skipped by the write step below.
                        str = "";
                        break;
                    case 1:

                        // In SD the first line of a record is the molecule name, so it is read up
                        // to the first '\n' and trimmed, e.g. "benzene \n..." gives "benzene".
                        if (typeEnum.equals(NodeUtils.TypeEnum.SD)) {
                            int i = 0;
                            temp_str = "";
                            final int cell_len = str.length();
                            while (i < cell_len) {
                                final char ch = str.charAt(i++);
                                if (ch == '\n') {
                                    break;
                                }
                                temp_str += ch;
                            }
                            temp_str = temp_str.trim();
                        } else {
                            temp_str = getKeyStringWithType(typeEnum, str);
                        }

                        keyToTitle.put(key_str, temp_str);
                        // The row key replaces the title in the text written out; the old one
                        // stays in keyToTitle for later restoring.
                        str = setKeyStringWithType(typeEnum, str, key_str);
                        break;
                    default:
                        // All molecules of the cell are joined into one string, each titled with
                        // its own "|||" key.
                        StringBuffer strBuf = new StringBuffer();
                        Iterator<String> it = parseStringForMoleculesWithTypeIterator(typeEnum, m_exec, cell.toString());
                        int molCnt = 1;
                        while (it.hasNext()) {
                            String molStr = it.next();
                            String prevKey = getKeyStringWithType(typeEnum, molStr);
                            String tmpKey = key_str + "|||" + molCnt;
                            keyToTitle.put(tmpKey, prevKey);
                            strBuf.append(setKeyStringWithType(typeEnum, molStr, tmpKey));
                            molCnt++;
                        }

                        str = strBuf.toString();

                        break;
                }
            }

            // The check if the string doesn't end in "$$$$" is done
            // for SD values only; MOL2 values are written as they are.
            if (str != null && str.length() > 0) {
                // Only SD records need the "$$$$" terminator.
                boolean shouldAddString = (typeEnum.equals(NodeUtils.TypeEnum.SD)
                        && !str.trim().endsWith("$$$$")) ? true : false;

                if (shouldAddString) {
                    // Text after the last line break that is not blank means the record does not
                    // end with a line break, so one is added first. E.g. "...M  END" becomes "...M
                    // END" + newline + "$$$$" + newline, while "...M  END" + newline gets only
                    // "$$$$" + newline.
                    if (str.substring(str.lastIndexOf(newline)).trim().length() > 0) {
                        fw.write(str + newline + "$$$$" + newline);
                    } else {
                        fw.write(str + "$$$$" + newline);
                    }
                } else {
                    // Ensures each record ends with a line break, so the next record starts on a
                    // new line.
                    if (str.substring(str.lastIndexOf(newline)).trim().length() > 0) {
                        fw.write(str + newline);
                    } else {
                        fw.write(str);
                    }
                }
            }
        }

        fw.close();
    }

    /**
     * Bytes of each non-missing cell are written back to back with no separator; titles are not
     * changed here.
     */
    public static void writeBinaryFileFromColumn(File outFile, BufferedDataTable inTable, int columnIndex,
                                                 HashMap<String, String> keyToTitle,
                                                 boolean changeInputTitleToRowID,
                                                 ExecutionContext m_exec) throws Exception {

        DataRow dr = null;
        DataCell cell = null;
        FileOutputStream fos = new FileOutputStream(outFile);

        RowIterator ri = inTable.iterator();
        while (ri.hasNext()) {
            dr = ri.next();
            cell = dr.getCell(columnIndex);

            // Continue to the next value if this value is missing.
            if (cell.isMissing()) {
                continue;
            }

            /* DataCell is of type BinaryArrayCell. */
            fos.write(((BinaryArrayCell) cell).getByteArray());
        }

        fos.close();
    }

    /**
     * This method writes default types to output file
     * @param outFile
     * @param inTable
     * @param columnIndex
     * @param keyToTitle
     * @param typeEnum
     * @param changeInputTitleToRowID
     * @param m_exec
     * @throws Exception
     */
    public static void writeDefaultTypeFileFromColumn(File outFile,
            BufferedDataTable inTable, int columnIndex,
            HashMap<String, String> keyToTitle, NodeUtils.TypeEnum typeEnum,
            boolean changeInputTitleToRowID,
            ExecutionContext m_exec) throws Exception {

        // Each non-missing cell is written as its string form followed by one newline.
        FileWriter fw = new FileWriter(outFile);


        DataRow dr;
        DataCell cell;
        RowIterator ri = inTable.iterator();

        while (ri.hasNext()) {
            dr = ri.next();
            cell = dr.getCell(columnIndex);
            // Continue to the next value if this value is missing.
            if (cell.isMissing()) {
                continue;
            }
            String str = cell.toString();
            if (changeInputTitleToRowID) {
                int numInside = getNumberOfInside(typeEnum, cell);
                switch (numInside) {
                    case 0:
                        // With no molecules inside, the text is kept unchanged, unlike in the
                        // SD/MOL2 writer where it is dropped.
                        break;
                    case 1:
                        String prevKey = getKeyStringWithType(typeEnum, str);
                        keyToTitle.put(dr.getKey().toString(), prevKey);
                        str = setKeyStringWithType(typeEnum, str, dr.getKey().toString());
                        break;
                    default:
                        StringBuffer strBuf = new StringBuffer();
                        Iterator<String> it = parseStringForMoleculesWithTypeIterator(typeEnum, m_exec, cell.toString());
                        int molCnt = 1;
                        while (it.hasNext()) {
                            String molStr = it.next();
                            prevKey = getKeyStringWithType(
                                    typeEnum, molStr);
                            String tmpKey = dr.getKey().toString() + "|||" + molCnt;
                            keyToTitle.put(tmpKey, prevKey);
                            strBuf.append(setKeyStringWithType(typeEnum, molStr, tmpKey));
                            molCnt++;
                        }
                        str = strBuf.toString();
                        break;
                }
            }
            fw.write(str + newline);
        }

        fw.close();
    }


    /**
     * This method writes smiles files to output
     * @param outFile
     * @param inTable
     * @param columnIndex
     * @param keyToTitle
     * @param changeInputTitleToRowID
     * @param m_exec
     * @param smilesColToMolCol
     * @param columnName
     * @throws Exception
     */
    public static void writeSmilesFileFromColumn(File outFile,
            BufferedDataTable inTable, int columnIndex,
            HashMap<String, String> keyToTitle, boolean changeInputTitleToRowID,
            ExecutionContext m_exec, HashMap<String, Integer> smilesColToMolCol,
            String columnName) throws Exception {

        // 1st check if Molecule_name column exists or not
        // If molecule column is present encode it in the smiles file
        int moleculeNameIndex = -1;
        boolean shouldPrintMoleculeName = true;

        Integer molNameColumn = null;
        // An entry in smilesColToMolCol for this column overrides the guess from the next column.
        if (smilesColToMolCol != null) {
            molNameColumn = smilesColToMolCol.get(columnName);
        }
        if (molNameColumn == null) {
            // If the smiles<->molecule pair is not found
            if (inTable.getDataTableSpec().getNumColumns() > columnIndex + 1) {
                DataType mol_dt = inTable.getDataTableSpec().
                        getColumnSpec(columnIndex + 1).
                        getType();
                if (mol_dt.equals(DataType.getType(StringCell.class))
                        || mol_dt.equals(DataType.getType(IntCell.class))) {
                    moleculeNameIndex = columnIndex + 1;
                }
            }
        } else {
            moleculeNameIndex = molNameColumn.intValue();
            // Special index provided: if  "-1" is prvided then we don't need to print the molecule name
            if (molNameColumn == -1) {
                shouldPrintMoleculeName = false;
            }
        }

        if (moleculeNameIndex >= 0 && shouldPrintMoleculeName) {
            FileWriter fw = new FileWriter(outFile);
            String actualNewLine = newline;
            DataRow dr;
            DataCell cell;
            DataCell molcell;
            RowIterator ri = inTable.iterator();

            while (ri.hasNext()) {
                dr = ri.next();
                cell = dr.getCell(columnIndex);
                // Continue to the next value if this value is missing.
                if (cell.isMissing()) {
                    continue;
                }
                String str = cell.toString();
                molcell = dr.getCell(moleculeNameIndex);
                String molstr = molcell.toString();
                if (shouldPrintMoleculeName) {
                    if (changeInputTitleToRowID) {
                        // The row key is written as the name, and the name from the table is
                        // stored so it can be restored.
                        keyToTitle.put(dr.getKey().toString(), molstr);

                        fw.write(str + " " + dr.getKey().toString()
                                + actualNewLine);
                    } else {
                        fw.write(str + " " + molstr + actualNewLine);
                    }
                } else {
                    fw.write(str + actualNewLine);
                }
            }
            fw.close();
        } else {
            // Reached when there is no name column or names are turned off. Names are generated as
            // "mol_1", "mol_2", and so on.
            int molnum = 1;
            FileWriter fw = new FileWriter(outFile);
            String actualNewLine = newline;
            DataRow dr;
            DataCell cell;
            String molstr;
            RowIterator ri = inTable.iterator();
            while (ri.hasNext()) {
                dr = ri.next();
                cell = dr.getCell(columnIndex);
                // Continue to the next value if this value is missing.
                if (cell.isMissing()) {
                    continue;
                }
                String str = cell.toString();
                // The count moves only for rows that are written. With a missing first row and
                // then rows B and C, B gets "mol_1" and C gets "mol_2".
                molstr = "mol_" + molnum;
                if (shouldPrintMoleculeName) {
                    if (changeInputTitleToRowID) {
                        keyToTitle.put(dr.getKey().toString(), molstr);
                        fw.write(str + " " + dr.getKey().toString() + actualNewLine);
                    } else {
                        fw.write(str + " " + molstr + actualNewLine);
                    }
                } else {
                    fw.write(str + actualNewLine);
                }
                molnum++;
            }
            fw.close();
        }
    }


    public static void writeTypeToFileFromColumn(File outFile,
            BufferedDataTable inTable, int columnIndex,
            HashMap<String, String> keyToTitle,
            boolean changeInputTitleToRowID,
            ExecutionContext m_exec, HashMap<String, Integer> smilesColToMolCol,
            String columnName) throws Exception {
        // Uses the column's declared type to pick the format.
        DataType dType = inTable.getDataTableSpec().getColumnSpec(columnIndex).getType();
        writeTypeToFileFromColumn(outFile, inTable, columnIndex, dType, keyToTitle,
                changeInputTitleToRowID, m_exec, smilesColToMolCol, columnName);
    }

    /**
     * This method writes the column's values to the output file according to the given data type
     * @param outFile
     * @param inTable
     * @param columnIndex
     * @param dataType
     * @param keyToTitle
     * @param changeInputTitleToRowID
     * @param m_exec
     * @param smilesColToMolCol
     * @param columnName
     * @throws Exception
     */
    public static void writeTypeToFileFromColumn(File outFile,
            BufferedDataTable inTable, int columnIndex, DataType dataType,
            HashMap<String, String> keyToTitle,
            boolean changeInputTitleToRowID,
            ExecutionContext m_exec, HashMap<String, Integer> smilesColToMolCol,
            String columnName) throws Exception {
        boolean writeFirstCT = false; // We only write the first CT from the maestro cell if true

        // Maps the KNIME data type to the format enum that chooses the writer.
        NodeUtils.TypeEnum typeEnum = TypeObject.get(dataType).getTypeEnum();
        writeTypeToFileFromColumn(outFile, inTable, columnIndex, typeEnum, keyToTitle,
                changeInputTitleToRowID, m_exec, smilesColToMolCol, columnName, writeFirstCT);
    }

    public static void writeTypeToFileFromColumn(File outFile,
            BufferedDataTable inTable, int columnIndex, NodeUtils.TypeEnum typeEnum,
            HashMap<String, String> keyToTitle,
            boolean changeInputTitleToRowID,
            ExecutionContext m_exec, HashMap<String, Integer> smilesColToMolCol,
            String columnName) throws Exception {
        boolean writeFirstCT = false; // We only write the first CT from the maestro cell if true

        writeTypeToFileFromColumn(outFile, inTable, columnIndex, typeEnum, keyToTitle,
                changeInputTitleToRowID, m_exec, smilesColToMolCol, columnName, writeFirstCT);

    }

    public static void writeTypeToFileFromColumn(File outFile,
                                                 BufferedDataTable inTable, int columnIndex, NodeUtils.TypeEnum typeEnum,
                                                 HashMap<String, String> keyToTitle,
                                                 boolean changeInputTitleToRowID,
                                                 ExecutionContext m_exec, HashMap<String, Integer> smilesColToMolCol,
                                                 String columnName, boolean writeFirstCT) throws Exception {


        // Maestro-family types share the Maestro writer, byte types are copied raw, and any other
        // type (PDB among them) is written as text, one cell per line.
        switch (typeEnum) {
            case PROJECT:
            case MAESTRO:
            case FORCEFIELD:
            case VARIANT: {
                writeSchroFileFromColumn(outFile, inTable, columnIndex, keyToTitle, typeEnum,
                        changeInputTitleToRowID, m_exec, writeFirstCT);
                break;
            }

            case SD:
            case MOL2: {
                writeSDorMOL2FileFromColumn(outFile, inTable, columnIndex,
                        keyToTitle, typeEnum, changeInputTitleToRowID, m_exec);
                break;
            }
            case SMILES: {
                writeSmilesFileFromColumn(outFile, inTable, columnIndex,
                        keyToTitle, changeInputTitleToRowID, m_exec,
                        smilesColToMolCol, columnName);
                break;
            }

            case PDBQT:
            case FINGERPRINT:
            case DESMONDREPORT:
            case PQ: {
                writeBinaryFileFromColumn(outFile, inTable, columnIndex,
                        keyToTitle, changeInputTitleToRowID, m_exec);
                break;
            }
            default: {
                writeDefaultTypeFileFromColumn(outFile, inTable, columnIndex, keyToTitle,
                        typeEnum, changeInputTitleToRowID, m_exec);
                break;
            }
        }
    }

	/**
	 * Fills the remaining cells of one row from a delimited data line.
	 */
	public static boolean fillOneCSVRowFromString(boolean readDataLine, String dataLine, boolean missingCellIfNoData, BufferedReader br, boolean csvReaderingContinuesToFillIfEndIsReached, 
			Vector allDataCells, int dataColumnSpecCreatorsSize, String delimiter,  DataColumnSpec[] allColumnSpecs, 
			boolean[] hasErrorsForLine, int outputSlot, boolean[] continueToNextRow, boolean anyOutputIN, 
			Thread[] m_thread, NodeLogger logger, boolean[] viewShouldLogOnError, String[] viewText) throws Exception {

		boolean anyOutput = anyOutputIN;
		if (!readDataLine) {
			if (missingCellIfNoData) {  
				// no more lines: pad the row with missing cells
				for(int i = allDataCells.size(); i < dataColumnSpecCreatorsSize; i++) 
					allDataCells.add(DataType.getMissingCell());  

				hasErrorsForLine[outputSlot] = true; // mark the line as having errors
			} else { 
				// no more lines and should quit
				if(br != null) {
					try { 
						br.close();
					} catch(Exception ex) {}
				}
				continueToNextRow[0] = false;
			}
		} else {
			ArrayList<String> tokens = NodeUtils.splitLine(dataLine,delimiter);
			int numTokens = tokens.size(); 
			int i = allDataCells.size();
			// tokenIndex starts at 0 while i starts at the number of cells already in the row, so
			// the first token fills the first unfilled column. With 2 cells present, 5 columns and
			// tokens "a","b", columns 2 and 3 get a and b, and column 4 goes to the short-line
			// branch.
			for(int tokenIndex = 0; continueToNextRow[0] && i < dataColumnSpecCreatorsSize; i++, tokenIndex++) {
				// loop per columns
				DataColumnSpec dcs = allColumnSpecs[allDataCells.size()];
				DataType dType = dcs.getType();
				if(tokenIndex < numTokens) {

					String token = tokens.get(tokenIndex);

					try {
						if (token.isEmpty()) {
							allDataCells.add(DataType.getMissingCell());
						} else {
							// strip a leading and a trailing quote
							token = token.replaceAll("^\"|\"$","");

							DataCell cell = createInstanceWithType(dType, token);
							allDataCells.add(cell); 
						}

						anyOutput = true;
					} catch(Exception ex) {
						// Only "-" in a double-compatible column is tolerated. Any other
						// conversion failure waits for m_thread[0] to end, logs the views and
						// throws.
						if(!dType.isCompatible(DoubleValue.class)
								// a "-" in a double column becomes NaN
								|| token == null || !token.equals("-")) {
							if(m_thread[0] != null && m_thread[0].isAlive()) {
								m_thread[0].join();
							} 

							logViewsOnError(logger, viewShouldLogOnError, viewText);

							throw new Exception("Error: output has incorrect format: "
									+ "dcs=" + dcs + " is not correct from output");
						} else {
							allDataCells.add(new DoubleCell(Double.NaN));
						}
					}
				} else {
					// When the line has fewer tokens than columns, this either returns with the
					// row still short or pads the remaining columns with missing cells.
					if (!csvReaderingContinuesToFillIfEndIsReached)
						return anyOutput;

					allDataCells.add(DataType.getMissingCell()); 
				}
			}
		}
		return anyOutput;
	}

	/**
	 * Fills the given number of cells, at the column positions in dcs_place, from a delimited data line.
	 */
	public static boolean fillCSVCellsFromString(int cells, boolean readDataLine, String dataLine, boolean missingCellIfNoData, BufferedReader br, 
			int[] dcs_place, Vector allDataCells, String delimiter, DataColumnSpec[] allColumnSpecs, 
			boolean[] hasErrorsForLine, int outputSlot, boolean[] continueToNextRow, boolean anyOutputIN, 
			Thread[] m_thread, NodeLogger logger, boolean[] viewShouldLogOnError, String[] viewText) throws Exception {

		boolean anyOutput = anyOutputIN;
		if (!readDataLine) {
			if (missingCellIfNoData) {  
				// no more lines: add missing cells
				for(int i = 0; i < cells; i++) 
					allDataCells.add(DataType.getMissingCell());  

				hasErrorsForLine[outputSlot] = true; // mark the line as having errors
			} else { 
				// no more lines and should quit
				if(br != null) {
					try { 
						br.close();
					} catch(Exception ex) {}
				}
				continueToNextRow[0] = false;
			}
		} else {
			ArrayList<String> tokens = NodeUtils.splitLine(dataLine,delimiter);
			int numTokens = tokens.size();
			for(int i = 0, tokenIndex = 0; continueToNextRow[0] && i < cells; i++, tokenIndex++) {
				// loop per columns
				DataColumnSpec dcs = allColumnSpecs[dcs_place[i]];
				DataType dType = dcs.getType();
				if(tokenIndex < numTokens) {

					String token = tokens.get(tokenIndex);

					try {
						if (token.isEmpty()) {
							allDataCells.add(DataType.getMissingCell());
						} else {
							// strip a leading and a trailing quote
							token = token.replaceAll("^\"|\"$","");

							DataCell cell = createInstanceWithType(dType, token);
							allDataCells.add(cell); 
						}
						anyOutput = true;
					} catch(Exception ex) {
						if(!dType.isCompatible(DoubleValue.class)
								// a "-" in a double column becomes NaN
								|| token == null || !token.equals("-")) {
							if(m_thread[0] != null && m_thread[0].isAlive()) {
								m_thread[0].join();
							} 

							logViewsOnError(logger, viewShouldLogOnError, viewText);

							throw new Exception("Error: output has incorrect format: "
									+ "dcs=" + dcs + " is not correct from output");
						} else {
							allDataCells.add(new DoubleCell(Double.NaN));
						}
					}

				} else {

					// A short line is always padded here, so the row receives one cell per
					// requested column.
					allDataCells.add(DataType.getMissingCell()); 
				}
			}
		}

		return anyOutput;
	}

	public static void finishPopulatingAllPropertiesMaestro(HashSet<String> allProps, boolean[] redoDataTableSpec, int outputSlot, Vector<DataColumnSpecCreator>[] dataColumnSpecCreators, int dcsc_place) {
		// update .ct_fields
		Hashtable<String,String> outProps = new Hashtable<String,String>();

		try {
			String ctFieldsString = "";
			Iterator it = allProps.iterator();
			while (it.hasNext()) {
				// HashSet order is unspecified, so the field order in ct_fields is not fixed.
				// Every name, including the last, is followed by a tab.
				ctFieldsString += it.next() + "\t";  
			}

			// The Maestro variant always lists "# atoms" and "# bonds" last, so an empty set still
			// gives "# atoms\t# bonds\t".
			ctFieldsString += "# atoms" + "\t";
			ctFieldsString += "# bonds" + "\t";

			outProps.put("ct_fields" , ctFieldsString);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		// update the column spec with the ct_fields property
		DataColumnSpecCreator dcsc = dataColumnSpecCreators[outputSlot].get(dcsc_place);

		DataColumnProperties dcp = dcsc.createSpec().getProperties();

		Map<String,String> outProps2 = new HashMap<String,String>();
		// cloneAndOverwrite replaces only the ct_fields key and keeps the other existing column
		// properties.
		dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
		// This marks the table spec for this slot as needing to be rebuilt.
		redoDataTableSpec[outputSlot] = true;
	}

	public static void finishPopulatingAllProperties(HashSet<String> allProps, boolean[] redoDataTableSpec, int outputSlot, Vector<DataColumnSpecCreator>[] dataColumnSpecCreators, int dcsc_place) {
		// update .ct_fields
		Hashtable<String,String> outProps = new Hashtable<String,String>();

		try {
			String ctFieldsString = "";
			Iterator it = allProps.iterator();
			while (it.hasNext()) {
				ctFieldsString += it.next() + "\t";  
			}

			outProps.put("ct_fields", ctFieldsString);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		// update the column spec with the ct_fields property
		DataColumnSpecCreator dcsc = dataColumnSpecCreators[outputSlot].get(dcsc_place);

		DataColumnProperties dcp = dcsc.createSpec().getProperties();

		Map<String,String> outProps2 = new HashMap<String,String>();
		dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
		redoDataTableSpec[outputSlot] = true;
	}

	public static boolean isEmptyOrAllMissingCells(Vector cellvec) {
		if (cellvec.isEmpty()) return true;

		Enumeration en = cellvec.elements();
		while(en.hasMoreElements()) {
			DataCell dc = null;
			try{
				// Null or non-DataCell elements throw and are skipped, so a vector holding only
				// those counts as all missing.
				dc = (DataCell)en.nextElement();         
				if (dc.isMissing()) continue;
				return false;
			} catch(Exception ex){}
		}
		return true;
	}

	public static DataCell convertAllTitlesOfMoleculesInCell(DataCell dataCell, ExecutionContext m_exec, HashMap<String,String> keyToTitleTMP, NodeLogger logger) {
		Iterator<String> allMols = null;
		// Missing cells, and cells whose content cannot be parsed into molecules, are returned
		// unchanged.
		if(dataCell.isMissing())
			return dataCell;

		NodeUtils.TypeEnum typeEnum = TypeObject.get(dataCell.getType()).getTypeEnum();

		try {
			allMols = parseStringForMoleculesWithTypeIterator(typeEnum, m_exec, dataCell.toString());
		} catch(Exception ex) {
			return dataCell;
		}

		StringBuffer sb = new StringBuffer();
		while(allMols.hasNext()) {
			String dataCellStr = allMols.next();
			String dataCellKey = getKeyStringWithType(dataCell.getType(), dataCellStr);
			String title = null;

			// Molecules with no title in keyToTitleTMP are appended as they are.
			if((title = keyToTitleTMP.get(dataCellKey)) != null) {
				sb.append(setKeyStringWithType(dataCell.getType(), dataCellStr, title)); 
			} else {
				sb.append(dataCellStr);
			}
		}

		return createInstanceWithType(dataCell.getType(),sb.toString(),"",logger); 
	}

	public static void setMessageAndLogWarning(String message, ExecutionContext exec, NodeLogger logger, String[] messageARR) {
		if (exec != null) {
			exec.setMessage(message);
		}

		if (logger != null) {
			logger.warn(message);
		}

		// messageARR[0] acts as an out parameter. Each of the three targets is skipped when it is
		// null, or empty for the array.
		if (messageARR != null && messageARR.length > 0) {
			messageARR[0] = message;
		}
	}

	public static String readAvailableDataFromStream(BufferedInputStream stream, String linePrefix) {
		StringBuilder streamData = new StringBuilder("");

		try {
			// This reads only what is already available and does not wait for more. Output
			// arriving after available() returns 0 is not captured.
			while (stream != null && stream.available() > 0) {
				byte[] buffer = new byte[stream.available()];
				stream.read(buffer);
				// StringTokenizer treats each separator character as a delimiter and drops empty
				// tokens. Blank lines disappear, and every kept line gets the prefix and a
				// trailing separator.
				StringTokenizer st = new StringTokenizer(new String(buffer), GlobalConstants.LINE_SEPARATOR);

				while (st.hasMoreElements()) {
					streamData.append(linePrefix + st.nextToken() + GlobalConstants.LINE_SEPARATOR);
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}

		return streamData.toString();
	}

	public static String readAvailableDataFromStream(BufferedInputStream stream) {
		return readAvailableDataFromStream(stream, "");
	}

	public static void logAvailableDataFromStream(BufferedInputStream stream, String linePrefix, NodeLogger logger, NodeLogger.LEVEL level) {
		try {
			while (stream != null && stream.available() > 0) {
				byte[] buffer = new byte[stream.available()];
				stream.read(buffer);
				StringTokenizer st = new StringTokenizer(new String(buffer), GlobalConstants.LINE_SEPARATOR);

				while (st.hasMoreElements()) {
					String line = linePrefix + st.nextToken();
					// A level not listed here logs nothing.
					switch (level) {
						case DEBUG:
							logger.debug(line);
							break;
						case INFO:
							logger.info(line);
							break;
						case WARN:
							logger.warn(line);
							break;
						case ERROR:
							logger.error(line);
							break;
						case FATAL:
							logger.fatal(line);
							break;
					}
				}
			}
		} catch (IOException ioex) {
		}
	}

	/**
	 * Runs lictest for the given feature.
	 *
	 * @return whether the license check succeeded
	 */
	public static boolean checkLicense(String feature, NodeLogger logger) {
		logger.debug(String.format("Checking for the existence of %s license...", feature));

		// Without DRARALIN set, the check fails before any process is started.
		if (!SchrodFileUtils.checkDraralin()) {
			logger.warn("Checking for license failed as DRARALIN is not set.");
			return false;
		}

		boolean status = true;
		String command = String.format("%s -t %s", SchrodFileUtils.pathJoin(DRARALIN_UTILITIES, "lictest"), feature);
		String tmpDir = DraralinUIPlugin.getPreference("temp.dir");
		File tmpDirF = new File(tmpDir);
		long startTime = System.currentTimeMillis();

		Process lictestProc;
		BufferedInputStream errBuffer;

		try {
			String env[] = { "DRARALIN_LICENSE_DEBUG=1" };
			// This runs lictest -t with the feature from the temp directory, with license debug
			// output turned on.
			lictestProc = exec(command, env, tmpDirF);

			errBuffer = null;
			try {
				// This blocks until lictest exits, and only a nonzero exit code counts as failure.
				// stderr is read only in that case, after the process has ended.
				if (lictestProc.waitFor() != 0) {
					errBuffer = new BufferedInputStream(lictestProc.getErrorStream());
					// The static message is overwritten on each failing check and left unchanged
					// on success.
					LICENSE_ERROR_MESSAGE = MAEFileUtils.readAvailableDataFromStream(errBuffer);
					logger.warn(LICENSE_ERROR_MESSAGE);
					status = false;
				}
			} catch (InterruptedException iex) {
				iex.printStackTrace();
			} finally {
				if (errBuffer != null) {
					try {
						errBuffer.close();
					} catch (IOException ioex) {
						ioex.printStackTrace();
					}
				}
			}

			if (status) {
				logger.debug(String.format("%s exists.", feature));
			}

			logger.debug(String.format("Time to run lictest for %s license: %s ", feature, getElapsedTime(startTime)));
			return status;
		} catch (IOException e) {
			e.printStackTrace();
			// A failure to start lictest counts as no license.
			return false;
		}
	}

	public static final String getElapsedTime(long startTime) {
		// For example, a start 1500 ms ago gives "1.5 seconds".
		return String.format("%s seconds", (System.currentTimeMillis() - startTime) / 1000.0);
	}

	/**
	 * Parses lines of the form "name value" into a map.
	 */
	public static Map<String, String> parseInputConfig(String inpConfigData) {
		Map<String, String> inputConfigMap = new HashMap<String, String>();
		// split treats newline as a regular expression.
		Arrays.stream(inpConfigData.split(newline))
		.map(String::trim)
		.forEach(line -> {
			// This splits at the first whitespace character only, and the value is trimmed, so
			// "name  a b" gives name -> "a b". Lines without whitespace are dropped, and a
			// repeated name keeps its last value.
			String[] nameValue = line.split("\\s", 2);
			if (nameValue.length == 2) {
				inputConfigMap.put(nameValue[0], nameValue[1].trim());
			}
		});
		return inputConfigMap;
	}

}
