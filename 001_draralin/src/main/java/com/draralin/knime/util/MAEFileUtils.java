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

        if (cellStr == null || cellStr.trim() == "") {
            return null;
        }

        BufferedReader br = null;
        String str = null;
        switch (type) {

            case MAESTRO:
                keyString = getPropertyFromMAEString(MAEFileUtils.KEY_PROPERTY, cellStr).trim();
                break;

            case MOLECULE:
                //first line of the SDF
                keyString = cellStr.substring(0, cellStr.indexOf("\n")).trim();
                break;

            case SDF:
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

            case MOLECULE:
                keyString = MAEFileUtils.setTitleForSdf(keyCell, key);
                break;

            case SDF:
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

}
