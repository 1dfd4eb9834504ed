/*
 * Helper routines for KNIME nodes that pass table data to command-line jobs and turn the job's
 * files back into table rows. A node builds its command line from flow variables with
 * parseCmdForFlowVariables. It checks and picks input columns with the type checks and writes a
 * column to a temp file with prepareFileFromColumn. It then lays out the output spec with
 * createDataTableSpec and fills the table with prepareOutput. Column descriptors carry the state
 * these steps share: createDataTableSpec sets each Column.position, and prepareOutput and
 * rearrangeInputRow read it to place cells, so the spec must be built before output is read. The
 * three mode strings decide whether input columns are kept, replaced or dropped, and two static
 * maps of default property names are filled once when the class loads.
 */
package com.draralin.knime.util;

import com.draralin.knime.type.alignment.AlignmentCell;
import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.canvasmodelnew.CanvasModelCell;
import com.draralin.knime.type.desmondcms.DesmondCMSCell;
import com.draralin.knime.type.desmondtrajectory.DesmondCell;
import com.draralin.knime.type.fingerprint.FingerPrintCell;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.glidegrid.GlideGridCell;
import com.draralin.knime.type.hypothesis.HypothesisCell;
import com.draralin.knime.type.hypothesis.HypothesisValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.qsarmodel.QSARModelCell;
import com.draralin.knime.type.qsarmodel.QSARModelValue;
import com.draralin.knime.type.sequence.SequenceCell;
import com.draralin.knime.type.sequence.SequenceValue;
import com.draralin.knime.type.surface.SurfaceCell;
import com.draralin.knime.type.surface.SurfaceValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.type.textfile.TextFileValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.bio.types.PdbCell;
import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2AdapterCell;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolAdapterCell;
import org.knime.chem.types.MolValue;
import org.knime.chem.types.SdfAdapterCell;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmartsAdapterCell;
import org.knime.chem.types.SmartsCell;
import org.knime.chem.types.SmilesAdapterCell;
import org.knime.chem.types.SmilesCell;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.BooleanCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.VariableType;

public class NodeUtils {

    /**
     * Shared logger. Within this class only the fallback warning in checkInputValidity writes to
     * it; the other methods log through the logger their caller passes in.
     */
    public static NodeLogger LOGGER = NodeLogger.getLogger(NodeUtils.class);
    /**
     * Constants for types that appear as string across the nodes code
     */
    public static final String TYPE_Maestro = "Maestro";
    /**
     * Type name strings that are passed to TypeObject.get and stored in Column.type. Code here
     * compares Column.type with TYPE_Smiles to find outputs that are followed by a title column,
     * and compares it with TYPE_Integer and TYPE_Double to decide when to trim a value before
     * parsing.
     */
    public static final String TYPE_Sequence = "Sequence";
    public static final String TYPE_Alignment = "Alignment";
    public static final String TYPE_Sdf = "Sdf";
    @Deprecated
    public static final String TYPE_Sd = "Sd";
    public static final String TYPE_Mol = "Mol";
    public static final String TYPE_Mol2 = "Mol2";
    public static final String TYPE_Smiles = "Smiles";
    public static final String TYPE_Smarts = "Smarts";
    public static final String TYPE_String = "String";
    public static final String TYPE_Pdb = "Pdb";
    public static final String TYPE_Double = "Double";
    public static final String TYPE_Integer = "Integer";
    public static final String TYPE_Text = "Text";
    public static final String TYPE_FingerPrint = "FingerPrint";
    public static final String TYPE_CanvasMatrix = "CanvasMatrix";
    public static final String TYPE_CanvasPLS = "CanvasPLS";
    public static final String TYPE_CanvasBayes = "CanvasBayes";
    public static final String TYPE_HypothesisPhypo = "Hypothesis .phypo";
    public static final String TYPE_GlideGrid = "GlideGrid";
    public static final String TYPE_Surface = "Surface";
    public static final String TYPE_QSARModel = "QSARModel";
    public static final String TYPE_CMS = "CMS";
    public static final String TYPE_Trajectory = "Trajectory";
    public static final String TYPE_PNG = "PNGImage";
    public static final String TYPE_SVG = "SVGImage";
    public static final String TYPE_PATH = "Path";

    public static final String DEFAULT_COLNAME_MAESTRO = "CT";
    
    // all flow variable types
    public static final VariableType[] ALL_FLOWVAR_TYPES = new VariableType[]{
        	VariableType.StringType.INSTANCE, 
        	VariableType.DoubleType.INSTANCE, 
        	VariableType.IntType.INSTANCE, 
        	VariableType.BooleanType.INSTANCE
        };
    
    /**
     * Output-structure labels, compared by equals against each outColStruct entry. m_outputInclude
     * keeps every input column and adds the outputs after them. m_outputUpdate puts an output
     * column in the slot of the input column it replaces. m_outputJustOutput keeps only output
     * columns. The comparison is by value, so a settings string must match one of these texts
     * exactly to select a mode.
     */
    public static String m_outputInclude  = "Input plus Output";
    public static String m_outputUpdate   = "Output replaces Input";
    public static String m_outputJustOutput = "Output only";

    
    /**
     * Condition constant used in {@link Column}
     *
     */
    public static enum TypeEnum {
        /**
         * Kinds of cell a Column can hold, taken from TypeObject.getTypeEnum. The spec builder and
         * prepareOutput have cases from MAESTRO through TRAJECTORY only. The constants from
         * PNGIMAGE onward reach their default branches, so no column creator is added and no cell
         * is read for them there, although such a Column still gets a position.
         */
        MAESTRO, SEQUENCE, ALIGNMENT, SD, MOL, MOL2, SMILES, SMARTS, STRING, PDB, DOUBLE, INTEGER, TEXT, FINGERPRINT, CANVASMATRIX,
        HYPOTHESIS_PH, GLIDEGRID, SURFACE, QSARMODEL, CANVASPLS, CANVASBAYES, CMS, TRAJECTORY, PNGIMAGE, SVGIMAGE, PATH,
        PROJECT, FORCEFIELD, VARIANT, PDBQT, DESMONDREPORT, PQ
    }

    ;
    
    /**
     * At class load time this set of files is parsed and their properties read into memory
     */
    public static Map<String, String[]> m_default_primary_properties = new HashMap<String, String[]>();
    /**
     * Maps a node name to its list of property names, for the "Primary" and "All" choices of
     * getPropertiesToExtract. Both maps are created in their declarations, which come before the
     * static block. Static initialisers run in text order, so the maps exist when the block fills
     * them. Moving the block above them would make putAll run on null.
     */
    public static Map<String, String[]> m_default_all_properties = new HashMap<String, String[]>();

    static {
    	// When getFileFromPlugin returns null for a file, the matching map stays empty, and
    	// getPropertiesToExtract then returns null for every node name of that choice.
    	File defaultPrimaryPropsFile = SchrodFileUtils.getFileFromPlugin("data/default.primary.properties");
    	File defaultAllPropsFile = SchrodFileUtils.getFileFromPlugin("data/default.all.properties");
    	if (defaultPrimaryPropsFile != null) {
    		m_default_primary_properties.putAll(parsePropertiesFile(defaultPrimaryPropsFile));
    	}
    	if (defaultAllPropsFile != null) {
    		m_default_all_properties.putAll(parsePropertiesFile(defaultAllPropsFile));
    	}
    }
    
    /**
     * Matcher.replaceAll treats '$' and '\' in replaceString as group references and escapes. A
     * literal replacement containing them must first be passed through Matcher.quoteReplacement.
     * Example: pattern "a(b)" on "xab" with "$1!" gives "xb!".
     */
    public static String replacePattern(Pattern pattern, String string, String replaceString) {
        Matcher matcher = pattern.matcher(string);
        return matcher.replaceAll(replaceString);
    }

    /**
     * Backslashes are turned into MAEFileUtils.separator before the pattern runs, so the global
     * pattern only has to match one separator style. Every match is then swapped for the
     * replacement value kept in MAEFileUtils. Because replacePattern is used, that value is read
     * with the replaceAll escape rules.
     */
    public static String replaceDraralin(String backendArg) {
        String tmpArg = backendArg.replace("\\", MAEFileUtils.separator);
        return replacePattern(GlobalConstants.DRARALIN_PATTERN, tmpArg,
                              MAEFileUtils.draralin);
    }

    /**
     * @param inputLine
     * @return
     */
    public static ArrayList<String> splitCSVLine(String inputLine) {
        // Splits on commas that lie outside double quotes; the quote characters stay in the
        // tokens. Example: a,"b,c", gives [a, "b,c", ""], and the trailing empty token is kept.
        return splitLine(inputLine, ",");
    }

    /**
     * Splits line using the delimiter
     *
     * @param inputLine the string to split
     * @return the splitted string
     */
    public static ArrayList<String> splitLine(String inputLine, String delimiter) {

        // Create character class.
        String delimExpr = new StringBuilder("[").append(delimiter).append("]")
                           .toString();

        // Split only on delimiters outside of double quotes
        final String[] tokens =
            inputLine.split(
                delimExpr + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)",
                -1);
        // The split accepts a delimiter only when an even number of double quotes follows it up to
        // the end of the line, that is, when it lies outside any quoted part. Example with ";":
        // x;"p;q";y gives [x, "p;q", y]. The delimiter is placed inside a character class, so each
        // of its characters splits on its own; ", " splits on both comma and space. The limit -1
        // keeps trailing empty tokens.
        return new ArrayList<>(Arrays.asList(tokens));
    }

    /**
     * Searches flow variables for options
     *
     * @param flowVariableMap
     * @param flowVariablePrefix
     * @return
     */
    public static boolean isFlowVarHasOptionFromColumn(
        final Map<String, FlowVariable> flowVariableMap,
        String flowVariablePrefix) {
        // Becomes true once any string flow variable named with the prefix plus "-" holds a
        // trimmed value wrapped in colons. The loop keeps scanning, but the flag never goes back
        // to false. Example: with prefix "job", a variable "job-i" holding " :Input: " gives true.
        // "job-i" holding "Input" does not count, and neither does a variable named "jobi".
        boolean hasOptFromCol = false;
        for (FlowVariable fv : flowVariableMap.values()) {
            String flow_var_name = fv.getName();
            // Only STRING flow variables are checked, so a numeric or boolean variable never marks
            // an option as coming from a column.
            switch (fv.getType()) {
                case STRING:
                    if (flow_var_name.startsWith(flowVariablePrefix + "-")) {
                        String option_value = fv.getStringValue().trim();
                        if (!option_value.isEmpty()) {
                            if (option_value.matches("^:.*:$")) {
                                hasOptFromCol = true;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return hasOptFromCol;
    }

    @Deprecated
    public static String joinList(List<String> list) {
        // Delegates to SCommand.join; parseCmdForFlowVariables below still joins its tokens
        // through this method.
        return SCommand.join(list);
    }

    @Deprecated
    public static ArrayList<String> splitCommand(String inputString) {
        // Delegates to SCommand.split; parseCmdForFlowVariables below still splits the command
        // through this method.
        return SCommand.split(inputString);
    }
    
    /**
     * Updating a command option with the new value
     *
     * @param cmdArray
     * @param optionName
     * @param optionValue
     * @param optValSep
     * @param optionFromColumn
     * @return
     */
    @Deprecated
    public static boolean updateCommandOption(ArrayList<String> cmdArray, String optionName, String optionValue, String optValSep, boolean optionFromColumn) {
        // The list is wrapped in an SCommand with the given separator and updated there. The
        // caller's list is cleared and refilled from the command only when the update reports
        // success, so on failure cmdArray is left exactly as it was.
        SCommand command = new SCommand(cmdArray);
        command.setOptionValueSeparator(optValSep);
        boolean status = command.updateOption(optionName, optionValue);
        if (status) {
            cmdArray.clear();
            cmdArray.addAll(command);
        }
        return status;
    }

    /**
     * Returns the value of an option
     *
     * @param cmdArray
     * @param optionName
     * @param optValSep
     * @return
     */
    @Deprecated
    public static String getCommandOption(String cmd, String optionName,
                                          String optValSep) {
        // Both overloads parse the command with SCommand and let it find the option value for the
        // given separator.
        return new SCommand(cmd).getOption(optionName, optValSep);
    }

    /**
     * Returns the value of an option
     *
     * @param cmdArray
     * @param optionName
     * @param optValSep
     * @return
     */
    @Deprecated
    public static String getCommandOption(ArrayList<String> cmdArray,
                                          String optionName,
                                          String optValSep) {
        return new SCommand(cmdArray).getOption(optionName, optValSep);
    }

    /**
     * Finds an option in the Array
     *
     * @param cmdArray
     * @param optionName
     * @param optionValue
     * @param optValSep
     * @return
     */
    @Deprecated
    private static boolean findCommandOption(ArrayList<String> cmdArray, String optionName, String optionValue, String optValSep) {
        // Decides whether an option is already on the command line. With a space separator, or
        // when the value is "_off_", the option must appear as a token of its own. Otherwise any
        // token that starts with the name plus the separator counts. Example: "-n" with "="
        // matches the token "-n=4"; with " " it matches only a token that is exactly "-n".
        boolean found = false;
        if (optValSep.equals(" ") || optionValue.equals("_off_")) {
            found = cmdArray.contains(optionName);
        } else {
            ListIterator<String> iter = cmdArray.listIterator();
            while (iter.hasNext()) {
                String item = iter.next();
                String optStr = new StringBuilder(optionName)
                        .append(optValSep).toString();
                if (item.startsWith(optStr)) {
                    found = true;
                    break;
                }

            }
        }
        return found;
    }

    /**
     * Goes through the FV and if parameter_FV found then changes the given
     * command
     *
     * @param cmdline
     * @param flow_variable_map
     * @param getFlowVarVal
     * @param nodename
     * @param logger
     * @param optValSep
     * @param lastOption_name
     * @param lastOption_value
     *
     * @return modified cmdline
     *
     * @throws IOException
     */
    @Deprecated
    public static String parseCmdForFlowVariables(String command,
    		String flowVarPrefix,
    		Map<String, FlowVariable> flowVarMap,
    		String nodename, NodeLogger logger)
            throws IOException {
    	// The one-element array receives whether any option came from a column, and this overload
    	// then discards it. Space separates an option from its value here. No table, row or temp
    	// dir is passed, so no cell values are ever appended for options that name a column.
    	boolean[] optionsFromCol = new boolean[1];
    	// default separator
    	String optionValSep = " ";
    	return parseCmdForFlowVariables(flowVarMap, null, null, -1, null, null, optionsFromCol, 
    			command, flowVarPrefix, logger, nodename, true, optionValSep);
    }
    
    /**
     * Goes through the FV and if parameter_FV found then changes the given
     * command
     *
     * @param cmdline
     * @param flow_variable_map
     * @param getFlowVarVal
     * @param nodename
     * @param logger
     * @param optValSep
     * @param lastOption_name
     * @param lastOption_value
     *
     * @return modified cmdline
     *
     * @throws IOException
     */
    @Deprecated
    public static String parseCmdForFlowVariables(Map<String, FlowVariable> flow_variable_map,
            BufferedDataTable inData, DataRow dr, int row_number,
            File tmpDir, String jobname, boolean[] option_from_col,
            String cmdline, String keyword, NodeLogger logger, String nodename, 
            boolean log)
            throws IOException {
    	// Same as the full overload, with "=" between an option and its value, so options added
    	// here are written as name=value.
    	String opt_val_sep = "=";
    	return parseCmdForFlowVariables(flow_variable_map, inData, dr, row_number, 
    			tmpDir, jobname, option_from_col, cmdline, keyword, logger, nodename, log,
    			opt_val_sep);
    }

    /**
     * Goes through the FV and if parameter_FV found then changes the given
     * command
     *
     * @param cmdline
     * @param flow_variable_map
     * @param getFlowVarVal
     * @param nodename
     * @param logger
     * @param optValSep
     * @param lastOption_name
     * @param lastOption_value
     *
     * @return modified cmdline
     *
     * @throws IOException
     */
    @Deprecated
    public static String parseCmdForFlowVariables(Map<String, FlowVariable> flow_variable_map,
            BufferedDataTable inData, DataRow dr, int row_number,
            File tmpDir, String jobname, boolean[] option_from_col,
            String cmdline, String keyword, NodeLogger logger, 
            String nodename, boolean log, String opt_val_sep)
            throws IOException {
        // If parameter option value comes from a cell, then cmd supposed to be updated
        // for each row!
        Map<String, String> option_from_columns_map = new HashMap<String, String>();
        // Works in two passes. First, each flow variable named keyword + "-" becomes an option
        // whose name is the part after the keyword. "_on_" adds a bare flag, "_off_" adds nothing
        // new, and any other value is appended or used to update an option already present. Values
        // of the form ":column:" are held back in option_from_columns_map. The second pass runs
        // only with a table and a row and appends per-row values from those columns. Example:
        // keyword "run", variable "run-n" with value 4 and separator "=" appends "-n=4".
        cmdline = cmdline.trim();
        // Splitting into tokens lets findCommandOption and updateCommandOption work on one option
        // at a time; the tokens are joined again after the loop.
        ArrayList<String> cmdArray = splitCommand(cmdline);
        boolean modifiedStatus = false;
        String flow_variable_options = "";

        boolean option_from_column = false;
        boolean update_option = false;
        String option_name = "";
        String option_value = "";
        for (FlowVariable fv : flow_variable_map.values()) {
            // Reset for each variable, so the success message below refers only to the variable
            // just handled.
            modifiedStatus = false;
            option_from_column = false;
            String flow_var_name = fv.getName();
            if (flow_var_name.startsWith(keyword + "-")) {
                // Removing the keyword keeps the leading dash of the option. Example: keyword
                // "run" with variable "run--out" gives option "--out".
                option_name = flow_var_name.replaceFirst(keyword, "").trim();
                option_value = fv.getValueAsString();
                //if option_value from column than update cmdline differently
                if (option_value.matches("^:.*:$")) {
                    // One colon is stripped from each end, so ":Title:" becomes the column name
                    // "Title". The name is stored under the option name, so a later variable for
                    // the same option replaces it in the map.
                    option_value = option_value.substring(1, option_value.length() - 1);
                    option_from_columns_map.put(option_name, option_value);
                    option_from_column = true;
                }
                // The log names the node and the variable, and says when the value is a column of
                // the input table.
                if (log) {
                	String message = "Detected a " + nodename + " flow variable: " + flow_var_name + "=" + option_value;
                	if (option_from_column) {
                		message += " column in the input table";
                	}
                	logger.info(message);
                }
                // An option already on the command line is updated in place. Otherwise it is
                // collected in flow_variable_options, which is appended after the joined tokens.
                update_option = findCommandOption(cmdArray, option_name, option_value, opt_val_sep);
                if (update_option) {
                    modifiedStatus = updateCommandOption(cmdArray, option_name, option_value, opt_val_sep, option_from_column);
                } else {
                    // "_on_" marks a flag without a value. "_off_" and column-sourced options add
                    // nothing here, yet a space is still appended for every option not already
                    // present, so the tail can hold extra spaces.
                    if (option_value.equals("_on_")) {
                        flow_variable_options += option_name;
                        modifiedStatus = true;
                    } else if (!option_value.equals("_off_") && !option_from_column) {
                        flow_variable_options += option_name + opt_val_sep + option_value;
                        modifiedStatus = true;
                    }
                    flow_variable_options += " ";
                }

            }
            if (log && modifiedStatus) {
				logger.info(new StringBuilder("The command is successfully modified for the parameter flow" +
						                      " variable:")
						                      .append(flow_var_name).append("=").append(option_value)
						                      .toString());
			}
        }
        // The returned command always gains a space and then the collected options, even when none
        // were collected.
        cmdline = joinList(cmdArray);
        cmdline += " " + flow_variable_options;
        //If option value comes from a cell, then cmd supposed to be updated for each row with the cell value.
        option_from_col[0] = option_from_columns_map.size() > 0;
        // Each recorded column is looked up in the table spec by name; a name that is not in the
        // table is skipped without any message.
        if (option_from_col[0] && inData != null && dr != null) {
            for (String colOptionName : option_from_columns_map.keySet()) {
                String column_name = option_from_columns_map.get(colOptionName);
                int col_pos = inData.getDataTableSpec().findColumnIndex(column_name);
                if (col_pos >= 0) {
                    DataType dt = inData.getDataTableSpec().getColumnSpec(column_name).getType();
                    // Cells of these types are written to a temp file of their own, and the option
                    // gets that file's name.
                    if (dt.isCompatible(MaestroValue.class)
                            || dt.isCompatible(SequenceValue.class)
                            || dt.isCompatible(AlignmentValue.class)
                            || dt.isCompatible(SdfValue.class)
                            || dt.isCompatible(MolValue.class)
                            || dt.isCompatible(Mol2Value.class)
                            || dt.isCompatible(PdbValue.class)
                            || dt.isCompatible(TextFileValue.class)
                            || dt.isCompatible(FingerPrintValue.class)
                            || dt.isCompatible(CanvasMatrixValue.class)
                            || dt.isCompatible(SurfaceValue.class)
                            || dt.isCompatible(QSARModelValue.class)) {
                        // The file is tmpDir/jobname_in_row_column plus the type's extension, with
                        // spaces in the column name turned into underscores. Example: jobname
                        // "job", row 3, column "My Col" gives "job_in_3_My_Col" plus the
                        // extension. The option text holds only the file name, without its
                        // directory. deleteOnExit removes the file only when the JVM exits.
                        String ext = TypeObject.get(dt).getExt();
                        File columnName_FILE = new File(tmpDir + MAEFileUtils.separator
                                + jobname + "_in_" + row_number + "_"
                                + column_name.replace(" ", "_") + ext);
                        columnName_FILE.deleteOnExit();
                        MAEFileUtils.writeInputFileForCell(columnName_FILE, dt,
                                dr.getCell(col_pos), -1, row_number, dr);
                        cmdline += " " + colOptionName 
                        		+ opt_val_sep + columnName_FILE.getName();
                    } else if (dt.isCompatible(StringValue.class)
                            || dt.isCompatible(IntValue.class)
                            || dt.isCompatible(DoubleValue.class)
                            || dt.isCompatible(SmilesValue.class)) {
                        // Strings, numbers and SMILES values are appended inline as their toString
                        // text. A missing cell or empty text leaves the option out for this row.
                        String colOptionValue = dr.getCell(col_pos).toString();
                        if (!dr.getCell(col_pos).isMissing()
                                && !colOptionValue.isEmpty()) {
                            cmdline += " " + colOptionName 
                            		+ opt_val_sep + colOptionValue;
                        }
                    } else {
                        // Any other column type is only warned about, and the option is left out
                        // of the command.
                        logger.warn("Column type not supported: "
                                + dt.toString());
                    }
                }

            }

        }
        return cmdline;
    }

    /**
     * @param typeStrArr the array of string representations of Knime types
     * @param valueClassArr the output array which will be populated with corresponding
     *                      DataValue classes; assumed to be the same size as the typeStr array
     *
     */
    public static void convertStringToValueClassArray(
        String[] typeStrArr, Class<? extends DataValue>[] valueClassArr) {
        // valueClassArr must be at least as long as typeStrArr or the loop throws. Each entry
        // comes from the same TypeObject lookup that getTypeObject uses.
        for (int i = 0; i < typeStrArr.length; i++) {
            valueClassArr[i] = TypeObject.get(typeStrArr[i]).getDataValue();
        }
    }

    /**
     * Transforms a list of strings (presumably the table row cell data) into an
     * ArrayList of DataCells according to the provided types.
     *
     * @param colTypes
     * @param strCells
     * @return
     * @throws Exception
     */
    public static void populateRowCells(
        List<DataType> colTypes, List<String> strCells,
        List<DataCell> dataCells, NodeLogger logger) {

        // On a length mismatch nothing is added to dataCells, so the caller's row stays short. The
        // method logs and returns instead of throwing.
        if (colTypes.size() != strCells.size()) {
            logger.error("Type list and value list are of different lengths");
            logger.error("TypeList:" + colTypes);
            logger.error("ValueList:" + strCells);
            return;
        }

        String value = "";
        for (int index = 0; index < strCells.size(); index++) {
            value = strCells.get(index).trim();
            // Values are trimmed first, so a cell holding only spaces becomes a missing cell
            // whatever its type. Example: "  " gives missing, while " 5 " for IntCell.TYPE gives
            // 5.
            if (value.isEmpty()) {
                // insert an empty datacell
                dataCells.add(DataType.getMissingCell());
            } else {
                DataType dt = colTypes.get(index);
                // The checks use exact DataType equality, so a column type that is only compatible
                // with one of these falls to the unknown-type branch and yields a missing cell.
                if (dt.equals(StringCell.TYPE)) {
                    //Removing doublequotes
                    Pattern pattern = Pattern.compile("^\"(.*)\"$");
                    // Only a pair of quotes that wraps the whole value is removed. "x" becomes x,
                    // while x"y" stays as it is and inner quotes are kept.
                    Matcher m = pattern.matcher(value);
                    String strUnquoted = value;
                    if (m.find()) {
                        strUnquoted = m.group(1);
                    }
                    dataCells.add(new StringCell(strUnquoted));
                } else if (dt.equals(IntCell.TYPE)) {
                    // parseInt and parseDouble throw NumberFormatException on text that is not a
                    // number, such as "1.5" for an Integer column, and nothing here catches it.
                    dataCells.add(new IntCell(Integer.parseInt(value)));
                } else if (dt.equals(DoubleCell.TYPE)) {
                    dataCells.add(new DoubleCell(Double.parseDouble(value)));
                } else if (dt.equals(BooleanCell.TYPE)) {
                    // Only "true" or "yes" in any letter case, or exactly "1", give TRUE. "false",
                    // "0", "Y" and any other text give FALSE, never a missing cell.
                    if (value.equalsIgnoreCase("true")
                            || value.equalsIgnoreCase("yes")
                            || value.equals("1")) {

                        dataCells.add(BooleanCell.TRUE);
                    } else {
                        dataCells.add(BooleanCell.FALSE);
                    }
                } else if (dt.equals(SmilesCell.TYPE)) {
                    dataCells.add(MAEFileUtils.createSmilesInstance(value));
                }else if (dt.equals(SmartsCell.TYPE)) {
                    dataCells.add(MAEFileUtils.createSmartsInstance(value));
                } else if (dt.equals(TextFileCell.TYPE)) {
                    dataCells.add(MAEFileUtils.createTextFileInstance(value));
                }/*Not implemented*/ else {
                    // Types without a branch here, such as the Sdf, Mol or Pdb cell types, are
                    // logged as errors and filled with a missing cell, so the row still gets one
                    // cell per type.
                    logger.error("Unknown type:" + colTypes.get(index));
                    dataCells.add(DataType.getMissingCell());
                }
            }
        }

    }

    /**
     * Get the first matched {@link TypeObject}
     *
     * @param inputType input type for which {@link TypeObject} to be retrieved
     * @param allowedTypes allowed types
     * @return matched #TypeObject
     */
    public static TypeObject getTypeObject(DataType inputType, String[] allowedTypes) {
        // check for column type
        TypeObject typeObj = null;
        // Returns the first allowed type, in array order, whose value class the input type is
        // compatible with, so the order of allowedTypes decides between overlapping types. Returns
        // null when none fits.
        for (String typeStr : allowedTypes) {
            TypeObject tempObj = TypeObject.get(typeStr);
            if (inputType.isCompatible(tempObj.getDataValue())) {
                typeObj = tempObj;
                break;
            }
        }
        return typeObj;
    }
    
    /**
     * Check if the column type is allowed.
     *
     * @param columnType data type of the column
     *
     * @param allowedTypes
     * @return true if allowed else false
     */
    public static boolean isColumnTypeAllowed(DataType columnType, String[] allowedTypes) {
        // A raw array is used because Java cannot create generic arrays. It is filled with each
        // allowed type's DataValue class, in the same order as allowedTypes.
        Class<? extends DataValue> allowedClassArr[] = new Class[allowedTypes.length];
        convertStringToValueClassArray(allowedTypes, allowedClassArr);
        for (Class<? extends DataValue> allowedClass : allowedClassArr) {
            boolean isCompatibleCol = false;
            // For the String type the column's preferred value class must be exactly StringValue,
            // so a column whose cells merely also implement StringValue is not accepted as
            // "String". Every other type is accepted by plain isCompatible.
            if (allowedClass.equals(StringValue.class)) {
                //getPreferredType assigns SmilesValue for SmilesCell which is compatibleColumn
                if (columnType.getPreferredValueClass().equals(allowedClass)) {
                    isCompatibleCol = true;
                }
            } else {
                isCompatibleCol = columnType.isCompatible(allowedClass);
            }
            if (isCompatibleCol) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get input columns compatible to the allowed{@link TypeObject}s
     *
     * @param inSpec input spec
     *
     * @param allowedTypes
     * @return compatible columns
     */
    public static List<DataColumnSpec> getCompatibleColumns(DataTableSpec tableSpec, String[] allowedTypes) {
        List<DataColumnSpec> compatibleColumns = new ArrayList<DataColumnSpec>();
        // A null spec gives an empty list, which checkInputValidity reports as having no allowed
        // input.
        if (tableSpec == null) {
            return compatibleColumns;
        }
        for (int colIndex = 0; colIndex < tableSpec.getNumColumns(); colIndex++) {
            DataColumnSpec current = tableSpec.getColumnSpec(colIndex);
            DataType colType = current.getType();
            if (isColumnTypeAllowed(colType, allowedTypes)) {
                compatibleColumns.add(current);
            }
        }
        return compatibleColumns;
    }

    /**
     * Returns columns that have a matching type.
     *
     * @param inSpec Input DataTableSpec
     * @param matchingType the type of the matching column that we are looking for
     * @return columns of the matching type (may be empty)
     */
    public static List<Integer> getMatchingColumns(
        DataTableSpec tableSpec, DataType matchingType) {
        List<Integer> columns = new ArrayList<>();
        // Matches by equals on DataType rather than by compatibility, unlike getCompatibleColumns.
        // The result holds column indexes in table order.
        for (int idx = 0; idx < tableSpec.getNumColumns(); idx++) {
            DataType dType = tableSpec.getColumnSpec(idx).getType();
            if (dType.equals(matchingType)) {
                columns.add(idx);
            }
        }
        return columns;
    }

    /**
     * Names in table order, found with the same exact-type match as getMatchingColumns.
     */
    public static List<String> getMatchingColumnNames(
        DataTableSpec tableSpec, DataType matchingType) {
        List<String> columnNames = new ArrayList<>();
        getMatchingColumns(tableSpec, matchingType).forEach(
            idx -> columnNames.add(tableSpec.getColumnSpec(idx).getName()));
        return columnNames;
    }

    /**
     * Generate not-allowed warning message
     *
     * @param allowedTypes
     * @return
     */
    public static String allowedInputsMessage(String[] allowedTypes) {
        // Example: {"Sdf", "Mol"} gives "Input needs to be one of the allowed types:Sdf,Mol".
        return String.format(
            "Input needs to be one of the allowed types:%s", String.join(",", allowedTypes));
    }

    /**
     * Returns the configured column, or the first allowed column as fallback.
     */
    @Deprecated
    public static String checkInputValidity(DataTableSpec inSpec, String columnName,
                                    String[] allowedTypes)
        throws InvalidSettingsException {
        // The checks run in this order. With no compatible column it throws. An empty or blank
        // name picks the first compatible column. A name that is not in the spec also picks it,
        // with a warning. An existing column of a disallowed type throws. Example: columns A
        // (String) and B (Sdf), allowed {"Sdf"} and name "X" return "B".
        String allowedTypesStr = String.join(",", allowedTypes);
        List<DataColumnSpec> allowedColumns = getCompatibleColumns(inSpec, allowedTypes);
        //Strict check need not be aware of types
        if (allowedColumns.isEmpty()) {
            throw new InvalidSettingsException(allowedInputsMessage(allowedTypes));
        } else {
            // The fallback always takes the first compatible column in table order.
            if (columnName == null || columnName.trim().isEmpty()) {
                columnName = allowedColumns.get(0).getName();
            } else {
                DataColumnSpec dcs = inSpec.getColumnSpec(columnName);
                if (dcs == null) {
                    String configuredColumnName = columnName;
                    columnName = allowedColumns.get(0).getName();
                    LOGGER.warnWithFormat(
                        "The configured column '%s' does not exist in input specs. Choosing the " +
                            "first allowed column '%s' as fallback.", configuredColumnName, columnName);
                } else {
                    DataType colType = dcs.getType();
                    if (!isColumnTypeAllowed(colType, allowedTypes)) {
                        throw new InvalidSettingsException(
                            String.format("Column '%s' is not in allowed types:%s", columnName, allowedTypesStr));
                    }
                }
            }
        }
        return columnName;
    }
    
    /**
     * Strict check for all the columns
     * @param dts - Input DataTableSpec
     * @param allowedTypes - Allowed types
     * @throws InvalidSettingsException
     */
    public static void checkInputValidity(DataTableSpec dts, String[] allowedTypes)
            throws InvalidSettingsException {
        // Every column must pass isColumnTypeAllowed. The first failing column throws with its
        // type name in the message, so an empty spec always passes.
        for (int colIdx = 0; colIdx < dts.getNumColumns(); colIdx++) {
            DataColumnSpec dcs = dts.getColumnSpec(colIdx);
            DataType dType = dcs.getType();
            if (!isColumnTypeAllowed(dType, allowedTypes)) {
                throw new InvalidSettingsException
                    (String.format("%s column is not allowed.", dType.getName()));
            }
        }
    }
    
    /**
     * Return col_name
     *
     * @param output_columns
     * @param input_col
     * @return
     */
    public static String getReplaceColumnName(Vector<Column> output_columns, int input_col) {
        // The first Column whose replace_input_col equals input_col gives the name. An empty
        // result means no output replaces that input column, and createDataTableSpec then keeps
        // the input column.
        String col_name = "";
        for (int col_idx = 0; col_idx < output_columns.size(); col_idx++) {
            int col_replace = output_columns.get(col_idx).replace_input_col;
            if (col_replace == input_col) {
                col_name = output_columns.get(col_idx).name;
                break;
            }
        }
        return col_name;
    }

    /**
     * Extracts data from column and writes to the temp file.
     *
     * @param inData
     * @param jobname
     * @param columnName
     * @param allowedTypes
     * @param tempDir
     * @param logger
     * @return
     * @throws Exception
     */
    public static File prepareFileFromColumn(final BufferedDataTable inData, String jobname, String columnName,
    		String[] allowedTypes, File tempDir, NodeLogger logger) 
    	throws Exception {
    	// Same as the full overload with writeFirstCT false, no temp-file list and no title map.
    	boolean writeFirstCT = false;
    	return prepareFileFromColumn(inData, jobname, columnName, allowedTypes, tempDir, logger, writeFirstCT, null, null);
    }
    
    /**
     * Extracts data from column and writes to the temp file.
     *
     * @param inData
     * @param jobname
     * @param columnName
     * @param allowedTypes
     * @param tempDir
     * @param logger
     * @return
     * @throws Exception
     */
    public static File prepareFileFromColumn(final BufferedDataTable inData, String jobname, String columnName,
    		String[] allowedTypes, File tempDir, NodeLogger logger, boolean writeFirstCT) 
    	throws Exception {
    	// Same as the full overload with no temp-file list and no title map, so titles are written
    	// unchanged.
    	return prepareFileFromColumn(inData, jobname, columnName, allowedTypes, tempDir, logger, writeFirstCT, null, null);
    }
    
    /**
     * Extracts data from column and writes to the temp file.
     *
     * @param inData
     * @param jobname
     * @param columnName
     * @param allowedTypes
     * @param tempDir
     * @param logger
     * @return
     * @throws Exception 
     */
    public static File prepareFileFromColumn(
        final BufferedDataTable inData, String jobname, String columnName,
        String[] allowedTypes, File tempDir, NodeLogger logger,
        boolean writeFirstCT, List<File> allTempFiles,
        HashMap<String, String> keyToTitle) throws Exception {
        // The column must exist by name; otherwise a plain Exception is thrown before any file is
        // created.
        int columnIndex = inData.getDataTableSpec().findColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new Exception("Could not find column name:" + columnName);
        }

        File inputFile = null;
        DataType dType =
        	inData.getDataTableSpec().getColumnSpec(columnIndex).getType();
        // The column's DataType selects the TypeObject, which supplies both the writer's type enum
        // and the file extension. The file is tempDir/jobname plus that extension.
        TypeObject typeObj = TypeObject.get(dType);
        TypeEnum typeEnum = typeObj.getTypeEnum();
        String typeExt = typeObj.getExt();

        inputFile = new File(tempDir, jobname + typeExt);
        // The file is added to the list before writing, so the list already holds it if
        // writeTypeToFileFromColumn throws.
        if (allTempFiles != null) {
            allTempFiles.add(inputFile);
        }
        long startTime = System.currentTimeMillis();
        logger.info("Preparing input file '" + inputFile.getAbsolutePath() + "'");
        HashMap<String, Integer> smilesColToMolCol = new HashMap<String, Integer>();
        // A non-null keyToTitle turns on title rewriting in the writer, and the same map is passed
        // along with it.
        boolean changeInputTitleToRowID = keyToTitle != null;
        MAEFileUtils.writeTypeToFileFromColumn(inputFile, inData, columnIndex, 
    			typeEnum, keyToTitle, changeInputTitleToRowID, 
    			null, 
    			smilesColToMolCol, columnName, writeFirstCT);
        logger.info("Finished preparing file time " + SchroNodeModel.getElapsedTime(startTime));
        return inputFile;
    }
    
    /**
     * Get the row from the given RowIterator, which is not missing at index column.
     * @param rowIter
     * @return
     */
    public static DataRow getNextNonEmptyRow(RowIterator rowIter, int index) {
    	// Rows are consumed from the caller's iterator. Rows with a missing cell at index are
    	// skipped and are lost to the caller, and null is returned once the iterator is exhausted.
    	// Example: if the cells at index are [missing, x], the second row is returned.
    	DataRow nextRow = null;
		while (rowIter.hasNext()) {
			nextRow = rowIter.next();
			if (nextRow.getCell(index).isMissing()) {
				nextRow = null;
				continue;
			} else {
				break;
			}
		}
		return nextRow;
    }
    
    /**
     * Method shared by primary and all node dialogs to parse
     * default property files.
     * 
     * @param propFile
     * @return
     */
    public static Map<String, String[]> parsePropertiesFile(File propFile) {
    	// Each line has the form key:v1,v2. Lines without a colon are skipped, and only the text
    	// between the first and second colon is used: "n:a,b:c" gives n -> [a, b]. A later line
    	// with the same key replaces the earlier one.
    	Map<String, String[]> propertiesMap = new HashMap<String, String[]>();
    	String line = "";
    	BufferedReader propsReader = null;
        try {
        	// On an I/O error the stack trace is printed and whatever was read so far is returned,
        	// so a damaged file yields fewer defaults or none rather than an exception.
        	propsReader = new BufferedReader(new FileReader(propFile));
        	while ((line = propsReader.readLine()) != null) {
        		String[] line_arr = line.split(":");
        		if (line_arr.length > 1) {
        			propertiesMap.put(line_arr[0], line_arr[1].split(","));
        		}
        	}
        	propsReader.close();
        }
        catch (FileNotFoundException e) {
        	e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return propertiesMap;
    }
    
    /**
     * Extract properties that should be extracted.
     * 
     * @param which_props
     * @param node_name
     * @return
     */
    public static String[] getPropertiesToExtract(String which_props, String node_name) {
    	// which_props must be exactly "Primary" or "All", with case counted. Any other value, or a
    	// node name with no entry, gives null, which callers have to handle.
    	String[] prop_names = null;
        if (which_props.equals("Primary")) {
        	if (m_default_primary_properties.containsKey(node_name)) { 
        		prop_names = m_default_primary_properties.get(node_name);
        	}
        } else if (which_props.equals("All")) {
        	if (m_default_all_properties.containsKey(node_name)) { 
        		prop_names = m_default_all_properties.get(node_name);
        	}
        }
        return prop_names;
    }
    
    /**
     * Creates a DataTableSpecs.
     * 
     * @param specs names and corresponding datatypes for table columns
     */
    public static DataTableSpec createTableSpecs(List<org.knime.core.util.Pair<String, DataType>> specs) {
        // Same as the two-argument form with no column properties.
        return createTableSpecs(specs, null);
    }
    
    public static DataTableSpec createTableSpecs(List<org.knime.core.util.Pair<String, DataType>> specs, List<DataColumnProperties> properties) {
        // A properties list of a different length gives null instead of a spec. A null entry in it
        // leaves that column without properties. Example: two specs with properties [p, null] set
        // p only on the first column.
        if (properties != null && specs.size() != properties.size()) {
            return null;
        }
        DataColumnSpec[] colSpecs = new DataColumnSpec[specs.size()];
        for (int idx = 0; idx < specs.size(); idx++) {
            org.knime.core.util.Pair<String, DataType> col = specs.get(idx);
            DataColumnSpecCreator dcsc = new DataColumnSpecCreator(col.getFirst(), col.getSecond());
            if (properties != null) {
                DataColumnProperties dcp = properties.get(idx);
                if (dcp != null) {
                    dcsc.setProperties(dcp);
                }
            }
            colSpecs[idx] = dcsc.createSpec(); 
        }
        return new DataTableSpec(colSpecs);
    }
    
    public static void createDataTableSpec(BufferedDataTable[] inData, int maxOutports,
    		Vector<Column>[] output_columns,
    		String[] outColStruct,
    		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators,
    		boolean[] redoDataTableSpec) {
    	// Input table i feeds output port i. Ports beyond the input array, and every port when
    	// inData is null, get a spec built without input columns.
    	for (int outSlot = 0; outSlot < maxOutports; outSlot++) {
    		if (inData != null && outSlot < inData.length) {
    			createDataTableSpec(inData[outSlot], outSlot, output_columns,
    					outColStruct, dataColumnSpecCreators, redoDataTableSpec);
    		} else {
    			BufferedDataTable in_table = null;
    			createDataTableSpec(in_table, outSlot, output_columns,
						outColStruct, dataColumnSpecCreators, redoDataTableSpec);
    		}
    	}
    }
    
    /**
     * Create Input/Output DataTableSpec
     *
     * @param inData
     * @param i
     */
    public static void createDataTableSpec(BufferedDataTable inData, int outSlot,
                                           Vector<Column>[] output_columns,
                                           String[] outColStruct,
                                           Vector<DataColumnSpecCreator>[] dataColumnSpecCreators,
                                           boolean[] redoDataTableSpec) {
        DataTableSpec inSpec = null;
        // A null table becomes a null spec, which the core method reads as "no input columns to
        // merge".
        if (inData != null) {
            inSpec = inData.getDataTableSpec();
        }
        createDataTableSpec(inSpec, outSlot, output_columns, outColStruct,
                            dataColumnSpecCreators, 
                            redoDataTableSpec);
    }
    
    /**
     * Create Input/Output DataTableSpec
     *
     * @param i_spec
     * @param i
     */
    public static void createDataTableSpec(DataTableSpec inSpec, int outPort, 
    		Vector<Column>[] outputColumns,
    		String[] outColStruct,
    		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators,
    		DataColumnSpec[][] dataColumnSpecs,
    		boolean[] redoDataTableSpec,
    		DataTableSpec[] outSpec) {
    	// The creators are built first. Each creator of this port is then turned into a column
    	// spec, in order, and the specs are wrapped in outSpec[outPort]. dataColumnSpecs[outPort]
    	// is replaced by a fresh array sized to the creators.
    	createDataTableSpec(inSpec, outPort, outputColumns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
    	dataColumnSpecs[outPort] = new DataColumnSpec[dataColumnSpecCreators[outPort].size()];
    	int j = 0;
    	for (DataColumnSpecCreator dcsc : dataColumnSpecCreators[outPort]) {
    		dataColumnSpecs[outPort][j] = dcsc.createSpec();
    		j++;
    	}
    	outSpec[outPort] = new DataTableSpec(dataColumnSpecs[outPort]);
    }
    
    /**
     * Create Input/Output DataTableSpec
     *
     * @param i_spec
     * @param i
     */
    public static void createDataTableSpec(DataTableSpec inSpec, int outSlot,
                                           Vector<Column>[] output_columns,
                                           String[] outColStruct,
                                           Vector<DataColumnSpecCreator>[] dataColumnSpecCreators,
                                           boolean[] redoDataTableSpec) {
        // Works in three phases. First, each output column gets a creator chosen by its type and a
        // position equal to the creator's index; a SMILES column adds a second "_Title" string
        // creator, so later columns shift by two. Next, in include or update mode with an input
        // spec, the output creators are taken out and merged with the input columns. Last,
        // creators for extracted properties go at the end. Example: outputs [SMILES "S", String
        // "N"] give S at 0, S_Title at 1 and N at 2.
        Vector<DataColumnSpecCreator> extractProps_dcsc = new Vector<DataColumnSpecCreator>();
        ArrayList<String> extracted_col_names = new ArrayList<String>();
        for (int col_idx = 0; col_idx < output_columns[outSlot].size(); col_idx++) {
            String col_name = output_columns[outSlot].get(col_idx).name;
            // The position counts the creators already in the vector, so output columns are
            // numbered after whatever the vector held on entry. Include and update modes set
            // positions again when they merge in the input columns.
            output_columns[outSlot].get(col_idx).position = dataColumnSpecCreators[outSlot].size();
            String[] props = output_columns[outSlot].get(col_idx).properties;
            int replaceInputCol = output_columns[outSlot].get(col_idx).replace_input_col;
            switch (output_columns[outSlot].get(col_idx).type_enum) {
                case MAESTRO:
                    // Marks this port's spec as one that changes after reading. prepareOutput
                    // later sets properties on MAESTRO and GLIDEGRID creators once their cells are
                    // read.
                    redoDataTableSpec[outSlot] = true;
                    DataColumnSpecCreator dcsc = null;
                    dataColumnSpecCreators[outSlot].add(dcsc = new DataColumnSpecCreator(col_name, MaestroCell.TYPE));
                    // When this output replaces an input column, the input column's properties are
                    // copied onto the new creator, so they survive the replacement.
                    if ((replaceInputCol >= 0) && inSpec != null) {
                        //Output replaces input is chosen and replaced column is MaestroCell
						final DataColumnSpec dataColumnSpec = inSpec.getColumnSpec(replaceInputCol);
						dcsc.setProperties(dataColumnSpec.getProperties());
                    }
                    break;
                case SEQUENCE:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, SequenceCell.TYPE));
                    break;
                case ALIGNMENT:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, AlignmentCell.TYPE));
                    break;
                case SD:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, SdfAdapterCell.RAW_TYPE));
                    break;
                case MOL:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, MolAdapterCell.RAW_TYPE));
                    break;
                case MOL2:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, Mol2AdapterCell.RAW_TYPE));
                    break;
                case SMILES:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, SmilesAdapterCell.RAW_TYPE));
                    // This string column holds the title that comes with each SMILES value.
                    // prepareOutput fills both cells together at col_pos and col_pos + 1, so the
                    // pair must stay adjacent.
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name + "_Title", StringCell.TYPE));
                    break;
                case SMARTS:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, SmartsAdapterCell.RAW_TYPE));
                    break;
                case STRING:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, StringCell.TYPE));
                    break;
                case PDB:                
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, PdbCell.TYPE));
                    break;
                case DOUBLE:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, DoubleCell.TYPE));
                    break;
                case INTEGER:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, IntCell.TYPE));
                    break;
                case TEXT:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, TextFileCell.TYPE));
                    break;
                case FINGERPRINT:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, FingerPrintCell.TYPE));
                    break;
                case CANVASMATRIX:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, CanvasMatrixCell.TYPE));
                    break;
                case HYPOTHESIS_PH:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, HypothesisCell.TYPE));
                    break;
                case GLIDEGRID:
                    redoDataTableSpec[outSlot] = true;
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, GlideGridCell.TYPE));
                    break;
                case SURFACE:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, SurfaceCell.TYPE));
                    break;
                case QSARMODEL:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, QSARModelCell.TYPE));
                    break;
                case CANVASPLS:
                // Both model kinds share one cell type; prepareOutput tells them apart by the type
                // enum when it builds the cells.
                case CANVASBAYES:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, CanvasModelCell.TYPE));
                    break;
                case CMS:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, DesmondCMSCell.TYPE));
                    break;
                case TRAJECTORY:
                    dataColumnSpecCreators[outSlot].add(new DataColumnSpecCreator(col_name, DesmondCell.TYPE));
                    break;
                default:
                    break;
            }
            // Extracted property names are kept in display form so clashes with input column names
            // can be found. Their creators collect in extractProps_dcsc, which is appended at the
            // very end.
            if (props != null) {
                for (String internalName : props) {
                    extracted_col_names.add(MAEFileUtils.internalToDisplayName(internalName));
                    
                }
                MAEFileUtils.addAllPropertiesToColumnSpecCreator(props,
                        extractProps_dcsc);
            }
           
        }
        // None of the merging below runs in "Output only" mode or without an input spec, so the
        // output creators stay where the first phase put them.
        if (inSpec != null && (outColStruct[outSlot].equals(m_outputInclude) || outColStruct[outSlot].equals(m_outputUpdate))) {
        	Vector<DataColumnSpecCreator> dcscTmp = new Vector<DataColumnSpecCreator>();
            ArrayList<String> col_names = new ArrayList<String>();
            // Every output creator moves into dcscTmp, in order. col_names receives only the main
            // names, never the "_Title" companions, because a SMILES creator pulls its title
            // creator along immediately.
            while (!dataColumnSpecCreators[outSlot].isEmpty()) {
                DataColumnSpecCreator dcsc_tmp = dataColumnSpecCreators[outSlot].remove(0);
                dcscTmp.add(dcsc_tmp);
                col_names.add(dcsc_tmp.createSpec().getName());
                if (dcsc_tmp.createSpec().getType().isCompatible(SmilesValue.class)) {
                    dcscTmp.add(dataColumnSpecCreators[outSlot].remove(0));
                }
            }
            // col_names shrinks as outputs are placed. col_names_orig keeps the starting order and
            // is used to find an output's index in output_columns.
            ArrayList<String> col_names_orig = new ArrayList<String>(col_names);
            // Input names are checked so that a renamed input column does not take a name already
            // used by another input column.
            ArrayList<String> inSpec_names = 
            	new ArrayList<String>(Arrays.asList(inSpec.getColumnNames()));
            for (int inDataVal = 0; inDataVal < inSpec.getNumColumns();inDataVal++) {
                String oldColumnName = inSpec.getColumnSpec(inDataVal).getName();
                String replaceColumnName = getReplaceColumnName(output_columns[outSlot], inDataVal);
                // In update mode, an output that replaces this input column takes its slot. Its
                // creator moves from dcscTmp and its position is updated. Example: input [A, B]
                // with CT replacing column 0 gives [CT, B], and CT's position is 0.
                if((outColStruct[outSlot].equals(m_outputUpdate)) && !replaceColumnName.isEmpty()){
                    int pos = -1;
                    if (!replaceColumnName.isEmpty()) {
                        pos = col_names.indexOf(replaceColumnName);
                    }
                    dataColumnSpecCreators[outSlot].add(dcscTmp.remove(pos));
                    col_names.remove(pos);
                    int out_idx = -1;
                    if (!replaceColumnName.isEmpty()) {
                        out_idx = col_names_orig.indexOf(replaceColumnName);
                    }
                    if (out_idx >= 0) {
                        output_columns[outSlot].get(out_idx).position = dataColumnSpecCreators[outSlot].size() - 1;
                        // For a SMILES replacement the title creator, now at the same index after
                        // the removal, goes next. The following input column is skipped, because
                        // it is taken to be the input's title column.
                        if (output_columns[outSlot].get(out_idx).type.equals(TYPE_Smiles)) {
                            dataColumnSpecCreators[outSlot].add(dcscTmp.remove(pos));
                            inDataVal++;
                        }
                    }
                } else {
                    // A kept input column is copied from its spec. If its name clashes with an
                    // output, "_input" is appended until the name is unused. Example: input "CT"
                    // against output "CT" gives "CT_input", or "CT_input_input" if the input
                    // already has a "CT_input".
                    DataColumnSpecCreator tmpDCSP;
                    dataColumnSpecCreators[outSlot].add(tmpDCSP = new DataColumnSpecCreator(inSpec.getColumnSpec(inDataVal)));
                    if (col_names_orig.contains(oldColumnName)) {
                        String mod_col_name = oldColumnName + "_input";
                        while (inSpec_names.contains(mod_col_name)) {
                        	mod_col_name = mod_col_name + "_input";
                        }
                        tmpDCSP.setName(mod_col_name);
                        // A renamed SMILES input brings the next input column along as its title.
                        // Dropping the last five letters ("input") and adding "Title_input" turns
                        // "S_input" into "S_Title_input".
                        if (tmpDCSP.createSpec().getType().isCompatible(SmilesValue.class)) {
                            inDataVal++;
                            dataColumnSpecCreators[outSlot].add(
                            		tmpDCSP = new DataColumnSpecCreator(inSpec.getColumnSpec(inDataVal)));
                            tmpDCSP.setName(mod_col_name.substring(0, mod_col_name.length() - 5) + "Title_input");
                        }
                    } else if (extracted_col_names.contains(oldColumnName)) {
                        // An input column named like an extracted property is renamed the same
                        // way, because the property columns are added after the inputs.
                        String mod_col_name = oldColumnName + "_input";
                        while (inSpec_names.contains(mod_col_name)) {
                        	mod_col_name = mod_col_name + "_input";
                        }
                        tmpDCSP.setName(mod_col_name);
                    }
                }
            }
            // Outputs not placed in an input slot (all of them in include mode) follow the input
            // columns in their original order. Each takes its new position, and SMILES outputs
            // bring their title creator.
            if (!dcscTmp.isEmpty()) {
                while (!dcscTmp.isEmpty()) {
                    DataColumnSpecCreator dcsc_tmp = dcscTmp.remove(0);
                    String col_name = dcsc_tmp.createSpec().getName();
                    dataColumnSpecCreators[outSlot].add(dcsc_tmp);
                    int out_idx = col_names_orig.indexOf(col_name);
                    if (out_idx >= 0) {
                        output_columns[outSlot].get(out_idx).position = dataColumnSpecCreators[outSlot].size() - 1;
                        if (output_columns[outSlot].get(out_idx).type.equals(TYPE_Smiles)) {
                            dataColumnSpecCreators[outSlot].add(dcscTmp.remove(0));
                        }
                    }
                }
            }
        }

        // Extracted-property creators always end up last, in every mode, which is where
        // rearrangeInputRow puts their cells.
        while (!extractProps_dcsc.isEmpty()) {
            DataColumnSpecCreator dcsc_tmp = extractProps_dcsc.remove(0);
            dataColumnSpecCreators[outSlot].add(dcsc_tmp);
        }
    }
    
    /**
     * Creates an empty data table.
     * 
     * @param exec execution context
     * @return
     */
    public static BufferedDataTable createEmptyTable(ExecutionContext exec) {
        // A table with no columns and no rows.
        final BufferedDataContainer emptyBdc = exec
				.createDataContainer(new DataTableSpec());
        emptyBdc.close();
        return emptyBdc.getTable();
    }
    
    /**
     * Reads from files
     *
     * @param output_columns
     * @throws IOException
     */
    public static boolean prepareOutput(BufferedDataTable[] inData,
    		DataColumnSpec[][] allColumnSpecs,
    		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators,
                                        boolean[] redoDataTableSpec,
                                        boolean forEachRow, int outSlot,
                                        Vector<Column>[] output_columns,
                                        String[] outColStruct,
                                        String[][] outputFileNames,
    									String[][][] outputFileNamesARR,
                                        File tmpDir,
                                        List<Reader> allTempReaders,
    									List<File> allTempFiles,
                                        Thread[] m_thread,
                                        ExecutionContext exec,
                                        HashMap<String, String> keyToTitle,
                                        NodeLogger logger,
                                        boolean[] viewShouldLogOnError,
                                        String[] viewText,
                                        boolean[] hasErrorsForLine,
                                        BufferedDataContainer[] bdc)
    		throws Exception {
        // Same as the next overload with group_output false.
        boolean group_output = false;
        return prepareOutput(inData, allColumnSpecs,
                             dataColumnSpecCreators,
                             redoDataTableSpec, forEachRow,
                             outSlot, output_columns, outColStruct,
                             outputFileNames, outputFileNamesARR, tmpDir,
                             allTempReaders, 
                             allTempFiles,
                             m_thread,
                             exec,
                             keyToTitle,
                             group_output,
                             logger,
                             viewShouldLogOnError,
                             viewText,
                             hasErrorsForLine,
                             bdc);
    }
    
    /**
     * Reads from files
     *
     * @param output_columns
     * @throws IOException
     */
    public static boolean prepareOutput(BufferedDataTable[] inData,
    		DataColumnSpec[][] allColumnSpecs,
    		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators,
                                        boolean[] redoDataTableSpec,
                                        boolean forEachRow, int outSlot,
                                        Vector<Column>[] output_columns,
                                        String[] outColStruct,
                                        String[][] outputFileNames,
    									String[][][] outputFileNamesARR,
                                        File tmpDir,
                                        List<Reader> allTempReaders,
    									List<File> allTempFiles,
                                        Thread[] m_thread,
                                        ExecutionContext exec,
                                        HashMap<String, String> keyToTitle,
                                        boolean group_output, NodeLogger logger,
                                        boolean[] viewShouldLogOnError,
                                        String[] viewText,
                                        boolean[] hasErrorsForLine,
                                        BufferedDataContainer[] bdc)
    		throws Exception {
        // Reads input rows from the table whose index equals the output port and passes an empty
        // node name, so the docking-node branches of the core method never apply.
        int inSlot = outSlot;
        String nodename = "";
    	return prepareOutput(inData, inSlot, allColumnSpecs, 
    			dataColumnSpecCreators, 
                             redoDataTableSpec, forEachRow,
                             outSlot, output_columns, outColStruct,
                             outputFileNames, outputFileNamesARR,
                             tmpDir,
                             allTempReaders, 
                             allTempFiles,
                             m_thread,
                             exec,
                             keyToTitle,
                             group_output, nodename,
                             logger,
                             viewShouldLogOnError,
                             viewText,
                             hasErrorsForLine,
                             bdc);
    }

    /**
     * Reads from files
     *
     * @param output_columns
     * @throws IOException
     */
    public static boolean prepareOutput(BufferedDataTable[] inData,
    		DataColumnSpec[][] allColumnSpecs,
    		Vector<DataColumnSpecCreator>[] dataColumnSpecCreators,
                                        boolean[] redoDataTableSpec,
                                        boolean forEachRow, int outSlot,
                                        Vector<Column>[] output_columns,
                                        String[] outColStruct,
                                        String[][] outputFileNames,
    									String[][][] outputFileNamesARR,
                                        File tmpDir,
                                        List<Reader> allTempReaders,
    									List<File> allTempFiles,
                                        Thread[] m_thread,
                                        ExecutionContext exec,
                                        HashMap<String, String> keyToTitle,
                                        boolean group_output, String nodename,
                                        NodeLogger logger,
                                        boolean[] viewShouldLogOnError,
                                        String[] viewText,
                                        boolean[] hasErrorsForLine,
                                        BufferedDataContainer[] bdc)
    		throws Exception {
        // Reads input rows from the table whose index equals the output port.
        int inSlot = outSlot;
        return prepareOutput(inData, inSlot, allColumnSpecs, dataColumnSpecCreators, 
                             redoDataTableSpec, forEachRow,
                             outSlot, output_columns, outColStruct,
                             outputFileNames, outputFileNamesARR, tmpDir,
                             allTempReaders, 
                             allTempFiles, m_thread, exec, keyToTitle, group_output,
                             nodename, logger,
                             viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
    }

    /**
     * Builds the rows of one output port from the job's files. Without forEachRow, each output
     * column has one file that is read as a stream of items, one per row. With forEachRow,
     * outputFileNamesARR[outSlot][n][col] names the file for row n, and indexing past the end of
     * that array is how the loop learns it is done. Each row's output cells are merged with the
     * matching input row by rearrangeInputRow and added to bdc[outSlot] under a unique key.
     * Returns anyOutput, or false early when a relative output file is missing.
     */
    public static boolean prepareOutput(BufferedDataTable[] inData,
                                        int inSlot,
                                        DataColumnSpec[][] allColumnSpecs,
                                        Vector<DataColumnSpecCreator>[] dataColumnSpecCreators,
                                        boolean[] redoDataTableSpec,
                                        boolean forEachRow,
                                        int outSlot,
                                        Vector<Column>[] output_columns,
                                        String[] outColStruct,
                                        String[][] outputFileNames,
    									String[][][] outputFileNamesARR,
                                        File tmpDir,
                                        List<Reader> allTempReaders,
    									List<File> allTempFiles,
                                        Thread[] m_thread,
                                        ExecutionContext exec,
                                        HashMap<String, String> keyToTitle,
                                        boolean group_output,
                                        String nodename,
                                        NodeLogger logger,
                                        boolean[] viewShouldLogOnError,
                                        String[] viewText,
                                        boolean[] hasErrorsForLine,
                                        BufferedDataContainer[] bdc)
    		throws Exception {
        Iterator[] allCts = null;
        BufferedReader[] allBuffReaders = null;
        BufferedReader br_cts = null;
        File var_out = null;
        File var_out_file = null;

        logger.info("Preparing output for outPort: " + outSlot);
        long prevTime_OUTPUT_0 = System.currentTimeMillis();
        DataColumnSpecCreator dcsc = null;
        // Holds one iterator or one line reader per output column, indexed like
        // output_columns[outSlot].
        int num_out_cols = output_columns[outSlot].size();
        allCts = new Iterator[num_out_cols];
        allBuffReaders = new BufferedReader[num_out_cols];
        int col_pos = -1;
        TypeEnum col_type;

        // Numbers the output items that share one title, giving row keys such as "title#2"; it
        // goes back to 1 when a new title begins.
        int mol_for_row = 1;

        if (!forEachRow) {
            for (int col_idx = 0; col_idx < num_out_cols; col_idx++) {
                col_type = output_columns[outSlot].get(col_idx).type_enum;
                br_cts = null;

                // Relative names are resolved under tmpDir and must exist. An absolute name is
                // used as given, without that check.
                File outFile = new File(outputFileNames[outSlot][col_idx]);
                if (!outFile.isAbsolute()) {
                    outFile = new File(tmpDir, outputFileNames[outSlot][col_idx]);
                    if (!outFile.exists()) {
                        //no handled exception, it comes from cancelling jobs
                        return false;
                    }
                }
                // Readers are opened by kind. Structure and hypothesis files may be compressed,
                // other file kinds are read as plain text, and SMILES and scalar columns get line
                // readers kept in allBuffReaders. Every reader is added to allTempReaders.
                switch (col_type) {
                    case MAESTRO:
                    case SD:
                    case HYPOTHESIS_PH:
                        try {
                        	FileInputStream fis = null;
                    		// The gzip wrapper is tried first, so compressed and plain files share
                    		// one path. If wrapping throws, the stream is closed and the file is
                    		// reopened as plain text.
                    		try {
                    			fis = new FileInputStream(outFile);
                    			br_cts = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(new ByteCountingStream(fis))));
                    		} catch (Exception ex) {
                    			if (fis != null) {
                    				fis.close();
                    			}
                    			br_cts = new BufferedReader(new FileReader(outFile));
                    		}
                    		allTempReaders.add(br_cts);
                        } catch (Exception ex) {
                            // On failure the worker thread in m_thread[0], if still alive, is
                            // joined first. Progress is then set to done with an error note, the
                            // view text is logged, and the exception is rethrown. The same
                            // handling follows each read below.
                            if (m_thread[0] != null) {
                                if (m_thread[0].isAlive()) {
                                    m_thread[0].join();
                                }
                            }
                            exec.setProgress(1.0, "Error parsing output");
                            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                            throw ex;
                        }
                        break;
                    case SEQUENCE:
                    case ALIGNMENT:
                    case MOL:
                    case MOL2:                
                    case PDB:
                    case TEXT:
                    case FINGERPRINT:
                    case CANVASMATRIX:
                    case GLIDEGRID:
                    case SURFACE:
                    case QSARMODEL:
                    case CANVASPLS:
                    case CANVASBAYES:
                    case CMS:
                    case TRAJECTORY:
                        try {
                            br_cts = new BufferedReader(new FileReader(outFile));
                    		allTempReaders.add(br_cts);
                        } catch (Exception ex) {
                            if (m_thread[0] != null) {
                                if (m_thread[0].isAlive()) {
                                    m_thread[0].join();
                                }
                            }
                            exec.setProgress(1.0, "Error parsing output");
                            MAEFileUtils.logViewsOnError(logger,  viewShouldLogOnError, viewText);
                            throw ex;
                        }
                        break;
                    case SMILES:
                    case SMARTS:
                    case STRING:
                    case DOUBLE:
                    case INTEGER:
                        ByteCountingStream bcs_tmp = null;
                        try {
                            bcs_tmp = new ByteCountingStream(new FileInputStream(outFile));
                            // SMILES, SMARTS and scalar columns read one line per row from this
                            // reader rather than from an item iterator.
                            allBuffReaders[col_idx] = new BufferedReader(new InputStreamReader(bcs_tmp));                            
                    		allTempReaders.add(allBuffReaders[col_idx]);
                        } catch (Exception ex) {
                            if (m_thread[0] != null) {
                                if (m_thread[0].isAlive()) {
                                    m_thread[0].join();
                                }
                            }
                            exec.setProgress(1.0, "Error parsing output");
                            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                            throw ex;
                        }
                        break;
                    default:
                        break;
                }
                // Each file kind gets its own item iterator. PDB, QSAR model and CMS files use the
                // plain text iterator, and TRAJECTORY a line iterator. SMILES and scalar kinds get
                // none here.
                try {
                    switch (col_type) {
                        case MAESTRO:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForCTsIterator(
                                    exec, br_cts, outFile, true, true, 1, 100000);
                            break;
                        case SEQUENCE:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForSequenceIterator(
                                    exec, br_cts, outFile, true, true, 1, 100000);
                            break;
                        case ALIGNMENT:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForAlignmentIterator(
                                    exec, br_cts, outFile, true, true, 1, 100000);
                            break;
                        case SD:
                        case MOL:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForSDFIterator(
                                    exec, br_cts, outFile, true, true, 1, 100000);
                            break;
                        case MOL2:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForMOL2Iterator(
                                    exec, br_cts, outFile, true, true, 1, 100000);
                            break;
                        case PDB:                        
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForTextIterator(
                                    exec, br_cts, outFile, true, true, 1, 100000);
                            break;
                        case TEXT:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForTextIterator(exec, br_cts, outFile, 
                            		true, true, 1, 100000);
                            break;
                        case FINGERPRINT:                            
                        case CANVASMATRIX:
                        case SURFACE:
                        case CANVASPLS:
                        case CANVASBAYES:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForBinaryIterator(exec, br_cts, outFile,
                            		true, true, 1, 100000);
                            break;
                        case HYPOTHESIS_PH:
                            allCts[col_idx] = new HypothesisIterator(exec, br_cts);
                            break;
                        case GLIDEGRID:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForGlideGridIterator(exec, br_cts, outFile,
                            		true, true, 1, 100000);
                            break;
                        case QSARMODEL:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForTextIterator(exec, br_cts, outFile,
                            		true, true, 1, 100000);
                            break;
                        case CMS:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForTextIterator(exec, br_cts, outFile,
                            		true, true, 1, 100000);
                            break;
                        case TRAJECTORY:
                            allCts[col_idx] = MAEFileUtils.parseBufferReaderForLineIterator(br_cts);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    if (m_thread[0] != null) {
                        if (m_thread[0].isAlive()) {
                            m_thread[0].join();
                        }
                    }
                    exec.setProgress(1.0, "Error parsing output");
                    MAEFileUtils.logViewsOnError(logger,  viewShouldLogOnError, viewText);
                    throw ex;
                }
            }
        }

        // This loop state lives across rows. prevCT and prevTitle hold a structure read ahead but
        // not yet emitted, and rowIDtoMatch is the title last emitted. moveToNextInputRow says
        // whether the next input row is fetched or the current one reused. The allProps sets
        // collect property names per kind, and the finished flags mark columns whose properties
        // were already written to the spec.
        boolean continueToNextRow = true;
        boolean anyOutput = false;
        String prevCT = null;
        HashSet<String> allProps_mae = new HashSet<String>();
        boolean[] finished_mae = new boolean[num_out_cols];
        Arrays.fill(finished_mae, false);
        HashSet<String> allProps_seq = new HashSet<String>();
        boolean[] finished_seq = new boolean[num_out_cols];
        Arrays.fill(finished_seq, false);
        HashSet<String> allProps_align = new HashSet<String>();
        boolean[] finished_align = new boolean[num_out_cols];
        Arrays.fill(finished_align, false);
        HashSet<String> allPropsHypo = new HashSet<String>();
        boolean[] finishedHypo = new boolean[num_out_cols];
        Arrays.fill(finishedHypo, false);
        HashSet<String> allProps_glide = new HashSet<String>();
        boolean[] finished_glide = new boolean[num_out_cols];
        Arrays.fill(finished_glide, false);
        boolean continueIfForEachRow = true;
        RowIterator rowIterator_inData = null;
        // The input table for inSlot is optional; without it no input row is read in order.
        if (inData != null && inSlot < inData.length && inData[inSlot] != null) {
            rowIterator_inData = inData[inSlot].iterator();
        }
        DataRow currentDataRow = null;
        // For each column, the index of its next per-row file in outputFileNamesARR when
        // forEachRow is set.
        int[] fileNum = new int[num_out_cols];
        Arrays.fill(fileNum, 0);
        // Structure iterator used for forEachRow without group_output. It survives across loop
        // turns, so one per-row file can yield several output rows.
        Iterator outputCts = null;
        String row_prefix = "";
        boolean has_multiple_cts = false;
        int forEachRow_rowID = 0;

        String rowIDtoMatch = null;
        boolean moveToNextInputRow = true; //by default, we move to next Input;
        String prevTitle = null;

        //glide-ligand-docking outputs each row as output table rows
        ArrayList<String> glideRows = new ArrayList<>();
        
        //List of all the row keys added to the output table
        ArrayList<RowKey> tableRowKeys = new ArrayList<>();

        // row_num counts loop turns and appears only in log text.
        int row_num = 0;
        while (continueToNextRow) {
            row_num++;
            // Reset for each row; a missing or unusable per-row file sets it to true.
            hasErrorsForLine[0] = false;
            RowKey rk = null;

            // Read from Files
            Vector<DataCell> allDataCells = new Vector<DataCell>();
            Vector<DataCell> extracted_dataCells = new Vector<DataCell>();
            Vector<DataCell> default_values = new Vector<DataCell>();
            Vector<Integer> default_value_indices = new Vector<Integer>();
            // Each output column adds its cells to allDataCells in column order; a SMILES column
            // adds two.
            for (int col_idx = 0; col_idx < num_out_cols; col_idx++) {
                col_pos = output_columns[outSlot].get(col_idx).position;
                col_type = output_columns[outSlot].get(col_idx).type_enum;
                //Already extracted properties are added if MaestroCell or SdfAdapterCell
                String[] extract_props = output_columns[outSlot].get(col_idx).properties;
                DataCell data_cell = null;
                switch (col_type) {
                    case MAESTRO:
                    case SD:
                    case MOL:
                    case MOL2:
                        if (!forEachRow) { //!forEachRow
                            // A structure column still has data while its iterator has items left
                            // or a read-ahead structure is waiting.
                            if ((allCts[col_idx] != null && allCts[col_idx].hasNext()) || (prevCT != null)) {
                                String cell_str = "";
                                StringBuilder cellStr = new StringBuilder();
                                // With keyToTitle, items whose keys agree before any "|||" belong
                                // to one input row. Trace for keys k1, k1, k2 without
                                // group_output: turn 1 emits the first k1 as "k1#1" and keeps the
                                // second read ahead with mol_for_row 2. Turn 2 emits it as "k1#2"
                                // and reuses the same input row. Turn 3 emits k2 under the bare
                                // key "k2" and moves to the next input row.
                                if (keyToTitle != null) {
                                    if (prevCT == null) {
                                        if(allCts[col_idx].hasNext()) {
                                            prevCT = allCts[col_idx].next().toString();
                                            prevTitle = MAEFileUtils.getKeyStringWithType(col_type, prevCT);
                                        }
                                    }
                                    if (prevCT != null) {
                                        if (group_output) {
                                            rk = new RowKey(prevTitle);
                                        } else {
                                            rk = new RowKey(prevTitle + "#" + mol_for_row);
                                        }
                                        String prevTit_orig;
                                        
                                        // The input's original title is put back into the item. An
                                        // original that is empty or blank is written as "\"\"".
                                        if ((prevTit_orig = keyToTitle.get(prevTitle)) != null) {
                                            if (prevTit_orig.trim().length() == 0) {
                                                prevCT = MAEFileUtils.setKeyStringWithType(col_type, prevCT, "\"\"");
                                            } else {
                                                prevCT = MAEFileUtils.setKeyStringWithType(col_type, prevCT, prevTit_orig);
                                            }
                                        }
                                        cellStr.append(prevCT);
                                        
                                        // If this was the last item, nothing is kept read ahead,
                                        // and a lone item keeps the bare title as its key.
                                        if(!allCts[col_idx].hasNext()){
                                            if (mol_for_row == 1) {
                                                rk = new RowKey(prevTitle);
                                            } 
                                            moveToNextInputRow = !compareRowTitle(prevTitle, rowIDtoMatch);
                                            rowIDtoMatch = prevTitle;
                                            prevCT = null;
                                            prevTitle = null;
                                        }
                                    }
                                    while (allCts[col_idx].hasNext()) {
                                        String currCT = allCts[col_idx].next().toString();
                                        String currTitle = MAEFileUtils.getKeyStringWithType(col_type, currCT);
                                        
                                        // The item has the same key as the one in hand. With
                                        // group_output, MAESTRO items are appended into the same
                                        // cell. Otherwise reading stops, and the item waits for
                                        // the next turn as a further output of the same input row.
                                        if (compareRowTitle(prevTitle, currTitle)) {
                                            if (group_output && col_type.equals(TypeEnum.MAESTRO)) {
                                                String currTit_orig;
                                                
                                                if ((currTit_orig = keyToTitle.get(prevTitle)) != null) {
                                                    if (currTit_orig.trim().length() == 0) {
                                                        currCT = MAEFileUtils.setKeyStringWithType(col_type, currCT, "\"\"");
                                                    } else {
                                                        currCT = MAEFileUtils.setKeyStringWithType(col_type, currCT, currTit_orig);
                                                    }
                                                }
                                                cellStr.append(currCT);
                                                if(!allCts[col_idx].hasNext()){
                                                    if (mol_for_row == 1) {
                                                        rk = new RowKey(prevTitle);
                                                    } 
                                                    rowIDtoMatch = prevTitle;
                                                    prevCT = null;
                                                    prevTitle = null;
                                                }
                                            } else {
                                                moveToNextInputRow = !compareRowTitle(prevTitle, rowIDtoMatch);
                                                rowIDtoMatch = prevTitle;
                                                mol_for_row = mol_for_row + 1;
                                                prevCT = currCT;
                                                prevTitle = currTitle;                   
                                                break;
                                            }
                                           
                                        } else {
                                            // A new key ends the current group. A single item gets
                                            // the bare title as its key, the counter goes back to
                                            // 1 for the next group, and the new item is kept read
                                            // ahead.
                                            if (mol_for_row == 1) {
                                                rk = new RowKey(prevTitle);
                                            } else {
                                                mol_for_row = 1;
                                            }
                                            moveToNextInputRow = !compareRowTitle(prevTitle, rowIDtoMatch);
                                            rowIDtoMatch = prevTitle;
                                            
                                            prevCT = currCT;
                                            prevTitle = currTitle;
                                            
                                            break; //end while loop
                                        }
                                    }
                                } else {
                                    // Without a title map each item becomes one cell, and its key
                                    // is chosen after the column loop.
                                    cell_str = allCts[col_idx].next().toString();
                                    cellStr.append(cell_str);
                                    
                                }
                                // Property names from every cell are collected, so that the column
                                // spec can list them once the column runs out of data.
                                MAEFileUtils.addAllPropertiesInAllToHashSet(col_type,
                                        cellStr.toString(), allProps_mae, exec, logger,
                                        tmpDir, allTempFiles);
                                data_cell = MAEFileUtils.createInstanceWithType
                                   (col_type, cellStr.toString(), null, logger);
                                allDataCells.add(data_cell);
                                
                            } else {
                                // The column has no more data. The next input row will be fetched,
                                // matching is cleared, and for MAESTRO the collected property
                                // names are written to the spec once.
                                moveToNextInputRow = true; //means we definitely should move to next input row
                                rowIDtoMatch = null;
                                data_cell = DataType.getMissingCell();
                                allDataCells.add(data_cell);
                                if (col_type.equals(TypeEnum.MAESTRO) && !finished_mae[col_idx]) {
                                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_mae,
                                            redoDataTableSpec, outSlot, 
                                            dataColumnSpecCreators, col_pos);
                                    finished_mae[col_idx] = true;
                                }
                            }
                        } else { //forEachRow
                            // With group_output, the whole per-row file becomes one cell.
                            if (group_output) {
                                try {
                                    var_out_file = new File(tmpDir + MAEFileUtils.separator + 
                                                            outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                    if (var_out_file.exists()) {                                        
                                        StringBuffer maestroText = new StringBuffer();
                                        BufferedReader maestroReader = null;
                                        FileInputStream fis = null;
                                		try {
                                			// Same gzip-or-plain opening as in the first pass.
                                			fis = new FileInputStream(var_out_file);
                                			maestroReader = new BufferedReader(new InputStreamReader(new MultiMemberGZIPInputStream(new ByteCountingStream(fis))));
                                		} catch (Exception ex) {
                                			if (fis != null) {
                                				fis.close();
                                			}
                                			maestroReader = new BufferedReader(new FileReader(var_out_file));
                                		}
                                		allTempReaders.add(maestroReader);                             
                                        String maestroLine = null;                                        
                                        while ((maestroLine = maestroReader.readLine()) != null) {
                                            maestroText.append(maestroLine + MAEFileUtils.newline);
                                        }
                                        maestroReader.close();
                                        String maestroString = maestroText.toString();
                                        // A file that holds nothing of the column's kind gives a
                                        // missing cell and marks the line as failed.
                                        if((col_type.equals(TypeEnum.MAESTRO) && !MAEFileUtils.hasAnyMaestro(maestroString)) ||
                                            (col_type.equals(TypeEnum.SD) && !MAEFileUtils.hasAnySdf(maestroString)) ||
                                            (col_type.equals(TypeEnum.MOL2) && !MAEFileUtils.hasAnyMol2(maestroString)) ||
                                            (col_type.equals(TypeEnum.MOL) && !MAEFileUtils.hasAnyMol(maestroString))) {
                                            data_cell = DataType.getMissingCell();
                                            allDataCells.add(data_cell);
                                            hasErrorsForLine[0] = true;
                                        } else {
                                            int maestroPlace = -1;
                                            int maestroEndPlace = -1;
                                            String cell_str = "";
                                            // When the "s_m_m2io_version" marker is present,
                                            // everything up to the first "}" after it is dropped,
                                            // and the trimmed rest becomes the cell. Example:
                                            // "head s_m_m2io_version x } body" keeps "body".
                                            if ((maestroPlace = maestroString.indexOf("s_m_m2io_version")) >= 0) {
                                                maestroEndPlace = -1;
                                                maestroEndPlace = maestroString.indexOf("}", maestroPlace);
                                                cell_str = maestroString.substring(maestroEndPlace + 1).trim();
                                                MAEFileUtils.addAllPropertiesInAllToHashSet(col_type,
                                                        cell_str, allProps_mae, exec, 
                                                        logger, tmpDir, 
                                                        allTempFiles);
                                                data_cell = MAEFileUtils.createInstanceWithType
                                                    (col_type, cell_str, null, logger);
                                                allDataCells.add(data_cell);
                                            } else {
                                                cell_str = maestroText.toString();
                                                MAEFileUtils.addAllPropertiesInAllToHashSet(col_type,
                                                        cell_str, allProps_mae, exec, 
                                                        logger, tmpDir, 
                                                        allTempFiles);
                                                data_cell = MAEFileUtils.createInstanceWithType(
                                                        col_type, cell_str, null, logger);
                                                allDataCells.add(data_cell);
                                            }
                                        }
                                        // Per-row files map to titles by file name. Two files in a
                                        // row with the same title keep the same input row.
                                        if (keyToTitle != null) {
                                            if (prevTitle != null
                                                    && prevTitle
                                                           .equals(keyToTitle
                                                                       .get(var_out_file
                                                                                .getName()))) {
                                                moveToNextInputRow = false;
                                            } else {
                                                moveToNextInputRow = true;
                                            }
                                            prevTitle = keyToTitle.get(var_out_file
                                                                           .getName());
                                        }
                                    } else {
                                        moveToNextInputRow = true;
                                        data_cell = DataType.getMissingCell();
                                        allDataCells.add(data_cell);
                                        hasErrorsForLine[0] = true;
                                        logger.debug("Output file not found '" + var_out_file.getAbsoluteFile() + "'");
                                        if (col_type.equals(TypeEnum.MAESTRO) && !finished_mae[col_idx]) {
                                            MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_mae,
                                                                                              redoDataTableSpec, outSlot, 
                                                                                              dataColumnSpecCreators, col_pos);
                                            finished_mae[col_idx] = true;
                                        }
                                    }
                                    fileNum[col_idx]++;
                                } catch (ArrayIndexOutOfBoundsException aibe) {
                                    // Indexing past the per-row file list is the end signal: the
                                    // row loop ends after this turn, and MAESTRO properties are
                                    // written if they were not written yet.
                                    moveToNextInputRow = true;
                                    continueIfForEachRow = false;
                                    if (col_type.equals(TypeEnum.MAESTRO) && !finished_mae[col_idx]) {
                                        MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_mae,
                                                                                          redoDataTableSpec, outSlot,
                                                                                          dataColumnSpecCreators, col_pos);
                                        finished_mae[col_idx] = true;
                                    }
                                }
                            } else { // single ct
                                try {
                                    // A new per-row file is opened only when the previous one has
                                    // no items left, so a file with several structures yields
                                    // several rows that all reuse one input row.
                                    if (outputCts == null || !outputCts.hasNext()) {
										br_cts = null;
										var_out = new File(tmpDir + MAEFileUtils.separator + outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
										if (var_out.exists()) {
											FileInputStream fis = null;
											try {
												fis = new FileInputStream(var_out);
												br_cts = new BufferedReader(new InputStreamReader(
														new MultiMemberGZIPInputStream(new ByteCountingStream(fis))));
											} catch (Exception ex) {
												if (fis != null) {
													fis.close();
												}
												br_cts = new BufferedReader(new FileReader(var_out));
											}
											allTempReaders.add(br_cts);
										}
										// The iterator kind follows the column: MAESTRO, SD or
										// MOL, or MOL2.
										if (col_type.equals(TypeEnum.MAESTRO)) {
											outputCts = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br_cts,
													var_out, true, true, 1, 100000);
										} else if (col_type.equals(TypeEnum.SD) || col_type.equals(TypeEnum.MOL)) {
											outputCts = MAEFileUtils.parseBufferReaderForSDFIterator(exec, br_cts,
													var_out, true, true, 1, 100000);
										} else if (col_type.equals(TypeEnum.MOL2)) {
											outputCts = MAEFileUtils.parseBufferReaderForMOL2Iterator(exec, br_cts,
													var_out, true, true, 1, 100000);
										}
										// A per-row file with no items yields one missing cell for
										// this row.
										if (outputCts != null && !outputCts.hasNext()) {
											allDataCells.add(DataType.getMissingCell());
										}									
										moveToNextInputRow = true;										
										// Each new file gets a key prefix "Row0", "Row1" and so on
										// from its own counter, separate from the container size.
										row_prefix = "Row" + forEachRow_rowID++;
										mol_for_row = 1;
										has_multiple_cts = false;
										fileNum[col_idx]++;
									} else {
                                        moveToNextInputRow = false;
                                    }
                                    if (outputCts != null && outputCts.hasNext()) {
                                        String cell_str = "";
                                        StringBuilder cellStr = new StringBuilder();
                                        cell_str = outputCts.next().toString();
                                        cellStr.append(cell_str);                                        
                                        // A file with one item gives the key "RowN". With more
                                        // items, each gets "RowN#1", "RowN#2" and so on, because
                                        // has_multiple_cts stays set until the next file. Example:
                                        // two items give "Row0#1" and then "Row0#2".
                                        if (!outputCts.hasNext() && !has_multiple_cts) {
                                            rk = new RowKey(row_prefix);
                                        } else {
                                            rk = new RowKey(row_prefix + "#" + mol_for_row++);
                                            has_multiple_cts = true;
                                        }
                                        MAEFileUtils.addAllPropertiesInAllToHashSet(col_type,
                                                                                    cellStr.toString(), allProps_mae, exec, logger,
                                                                                    tmpDir, allTempFiles);
                                        data_cell = MAEFileUtils.createInstanceWithType(col_type, cellStr.toString(), null, logger);
                                        allDataCells.add(data_cell);
                                    }
                                } catch (ArrayIndexOutOfBoundsException aibe) {
                                    moveToNextInputRow = true;
                                    continueIfForEachRow = false;
                                    if (col_type.equals(TypeEnum.MAESTRO) && !finished_mae[col_idx]) {
                                        MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_mae,
                                                                                          redoDataTableSpec, outSlot,
                                                                                          dataColumnSpecCreators, col_pos);
                                        finished_mae[col_idx] = true;
                                    }
                                }
                                catch (Exception ex) {
                                    if (m_thread[0] != null) {
                                        if (m_thread[0].isAlive()) {
                                            m_thread[0].join();
                                        }
                                    }
                                    exec.setProgress(1.0, "Error parsing output");
                                    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                                    throw ex;
                                }
                            }
                        }
                        // The listed properties are copied out of the cell into cells of their
                        // own, which are collected for the end of the row.
                        if (extract_props != null && data_cell != null) {
                            MAEFileUtils.addAllPropertiesToDataCells(extract_props,
                                    extracted_dataCells, data_cell);
                        }
                        break;
                    case SEQUENCE:
                        if (!forEachRow) { //!forEachRow
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                String cell_str = allCts[col_idx].next().toString();
                                // The collected names are written to the spec by
                                // finishPopulatingAllProperties once the column runs out.
                                allProps_seq.addAll(MAEFileUtils.propLister(cell_str, 1));
                                allDataCells.add(MAEFileUtils.createInstanceWithType(
                                        SequenceCell.TYPE, cell_str));
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                                MAEFileUtils
                                    .finishPopulatingAllProperties(allProps_seq,
                                                                   redoDataTableSpec,
                                                                   outSlot,
                                                                   dataColumnSpecCreators,
                                                                   col_pos);
                                finished_seq[col_idx] = true;
                            }
                        } else { //forEachRow
                            try {
                                // The per-row sequence file is read whole, checked for content and
                                // stripped of the marker header in the same way as structure
                                // files.
                                var_out_file = new File(tmpDir +
                                                        MAEFileUtils.separator +
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (var_out_file.exists()) {
                                    StringBuffer seqText = new StringBuffer();
                                    BufferedReader seqReader = null;
                                    seqReader = new BufferedReader(new FileReader(var_out_file));
                                    allTempReaders.add(seqReader);    
                                    String seqLine = null;
                                    while ((seqLine = seqReader.readLine()) != null) {
                                        seqText.append(seqLine + MAEFileUtils.newline);
                                    }
                                    seqReader.close();
                                    String seqString = seqText.toString();
                                    if (!MAEFileUtils.hasAnySequence(seqString)) {
                                        allDataCells.add(DataType.getMissingCell());
                                        hasErrorsForLine[0] = true;
                                    } else {
                                        int seqPlace = -1;
                                        int seqEndPlace = -1;
                                        String cell_str = "";
                                        if ((seqPlace = seqString.indexOf("s_m_m2io_version")) >= 0) {
                                            seqEndPlace = -1;
                                            seqEndPlace = seqString.indexOf("}", seqPlace);
                                            cell_str = seqString.substring(seqEndPlace + 1).trim();
                                            allProps_seq.addAll(MAEFileUtils.propLister(cell_str, 1));
                                            allDataCells.add(MAEFileUtils.createInstanceWithType
                                                (SequenceCell.TYPE, cell_str));
                                        } else {
                                            cell_str = seqText.toString();
                                            allProps_seq.addAll(MAEFileUtils.propLister(cell_str, 1));
                                            allDataCells.add(MAEFileUtils.createInstanceWithType
                                                (SequenceCell.TYPE, cell_str));
                                        }
                                    }
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                    MAEFileUtils.finishPopulatingAllProperties(allProps_seq,
                                                                               redoDataTableSpec, outSlot,
                                                                               dataColumnSpecCreators, col_pos);
                                    finished_seq[col_idx] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                                MAEFileUtils
                                    .finishPopulatingAllProperties(allProps_seq,
                                                                   redoDataTableSpec,
                                                                   outSlot,
                                                                   dataColumnSpecCreators,
                                                                   col_pos);
                            }
                        }
                        break;
                    case ALIGNMENT:
                        if (!forEachRow) { //!forEachRow
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                String cell_str = allCts[col_idx].next().toString();
                                // Alignment columns follow the same pattern as sequence columns,
                                // with their own property set.
                                allProps_align.addAll(MAEFileUtils.propLister(cell_str, 2));
                                allDataCells.add(MAEFileUtils.createInstanceWithType
                                    (AlignmentCell.TYPE, cell_str));
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                                MAEFileUtils.finishPopulatingAllProperties(allProps_align,
                                                                           redoDataTableSpec, outSlot,
                                                                           dataColumnSpecCreators, col_pos);
                                finished_align[col_idx] = true;
                            }
                        } else { //forEachRow
                            try {
                                var_out_file = new File(tmpDir +
                                                        MAEFileUtils.separator +
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (var_out_file.exists()) {
                                    StringBuffer alignText = new StringBuffer();
                                    BufferedReader alignReader = null;
                                    alignReader = new BufferedReader(new FileReader(var_out_file));
                                    allTempReaders.add(alignReader);                                    
                                    String alignLine = null;
                                    while ((alignLine = alignReader.readLine()) != null) {
                                        alignText.append(alignLine + MAEFileUtils.newline);
                                    }
                                    alignReader.close();
                                    String alignString = alignText.toString();
                                    if (!MAEFileUtils.hasAnyAlignment(alignString)) {
                                        allDataCells.add(DataType.getMissingCell());
                                        hasErrorsForLine[0] = true;
                                    } else {
                                        int alignPlace = -1;
                                        int alignEndPlace = -1;
                                        String cell_str = "";
                                        if ((alignPlace = alignString.indexOf("s_m_m2io_version")) >= 0) {
                                            alignEndPlace = -1;
                                            alignEndPlace = alignString.indexOf("}", alignPlace);
                                            cell_str = alignString.substring(alignEndPlace + 1).trim();
                                            allProps_align.addAll(MAEFileUtils.propLister(cell_str, 2));
                                            allDataCells.add(MAEFileUtils.createInstanceWithType
                                                (AlignmentCell.TYPE, cell_str));
                                        } else {
                                            cell_str = alignText.toString();
                                            allProps_align.addAll(MAEFileUtils.propLister(cell_str, 2));
                                            allDataCells.add(MAEFileUtils.createInstanceWithType
                                                (AlignmentCell.TYPE, cell_str));
                                        }
                                    }
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                    MAEFileUtils.finishPopulatingAllProperties(allProps_align,
                                                                               redoDataTableSpec, outSlot,
                                                                               dataColumnSpecCreators, col_pos);
                                    finished_align[col_idx] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                                MAEFileUtils.finishPopulatingAllProperties(allProps_align,
                                                                           redoDataTableSpec, outSlot,
                                                                           dataColumnSpecCreators, col_pos);
                            }
                        }
                        break;
                    case SMILES:
                        // Labels log messages with port, row and column, for example "Port:0 Row:3
                        // Col:1 ".
                        String cell =
                                "Port:" + outSlot + " Row:" + row_num + " Col:" +
                                col_idx + " ";
                        String cell_type = output_columns[outSlot].get(col_idx).type;
                        String dataLine = "";
                        boolean readDataLine = false;
                        // a Smiles output fills the Smiles cell and its title cell
                        int num_cells = cell_type.equals(TYPE_Smiles) ? 2 :
                                        1;
                        // The value goes to col_pos and its title to col_pos + 1, matching the
                        // creator pair from createDataTableSpec.
                        int[] dcsc_places = { col_pos, col_pos + 1 };
                        boolean[] continueToNextRow_ARR = { continueToNextRow };
                        if (!forEachRow) { //!forEachRow
                            if (allBuffReaders[col_idx] != null) {
                                boolean readColumn = true;
                                String inCell = "";
                                try {
                                    inCell = allBuffReaders[col_idx].readLine();
                                    readColumn = inCell != null;
                                } catch (Exception ex) {
                                    readColumn = false;
                                }
                                if (readColumn &&
                                    (cell_type.equals(NodeUtils.TYPE_Integer) ||
                                    	cell_type.equals(NodeUtils.TYPE_Double))) {
                                    inCell = inCell.trim();
                                }
                                dataLine = inCell;
                                // SMILES titles are keys as well, and are restored from keyToTitle
                                // in the same way as structure titles.
                                if (col_type.equals(TypeEnum.SMILES) &&
                                    keyToTitle != null) {
                                    String title = MAEFileUtils.getKeyStringWithType(col_type, dataLine);
                                    String title_orig;
                                    if ((title_orig = keyToTitle.get(title)) != null) {
                                        if (title_orig.trim().length() == 0) {
                                            dataLine = MAEFileUtils.setKeyStringWithType
                                                        (col_type, dataLine, "\"\"");
                                        } else {
                                            dataLine = MAEFileUtils.setKeyStringWithType
                                                        (col_type, dataLine, title_orig);
                                        }
                                    }
                                }
                                try {
                                    anyOutput =
                                            MAEFileUtils.fillCSVCellsFromString(num_cells,
                                                                                readColumn,
                                                                                dataLine,
                                                                                true,
                                                                                allBuffReaders[col_idx],
                                                                                dcsc_places,
                                                                                allDataCells,
                                                                                " ",
                                                                                allColumnSpecs[outSlot],
                                                                                hasErrorsForLine, outSlot,
                                                                                continueToNextRow_ARR,
                                                                                anyOutput,
                                                                                m_thread,
                                                                                logger,
                                                                                viewShouldLogOnError,
                                                                                viewText
                                    );
                                } catch (Exception ex) {
                                    // Any failure while filling the cells is logged with its port,
                                    // row and column, then rethrown as it is.
                                    logger.error("Exception@" + cell +
                                                 
                                                 "Message='" +
                                                 ex.getMessage() + "'");
                                    throw ex;
                                }
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                            }
                        } else { //forEachRow
                            try {
                                var_out_file = new File(tmpDir +
                                                        MAEFileUtils.separator +
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                BufferedReader out_br = null;
                                if (var_out_file.exists()) {
                                    // Only the first line of the per-row file is used; further
                                    // lines trigger a warning.
                                    out_br = new BufferedReader(new FileReader(var_out_file));
                                    allTempReaders.add(out_br);
                                    readDataLine = true;
                                    dataLine = "";
                                    try {
                                        dataLine = out_br.readLine();
                                        if (dataLine == null) {
                                            readDataLine = false;
                                        } else if (out_br.readLine() != null) {
                                            logger.warn("Cell@" + cell + " has more than one row. Ignoring the rest.");
                                        }
                                    } catch (Exception ex) {
                                        readDataLine = false;
                                    }
                                    out_br.close();
                                    if (readDataLine &&
                                        (cell_type.equals(NodeUtils.TYPE_Integer) ||
                                        	cell_type.equals(NodeUtils.TYPE_Double))) {
                                        dataLine = dataLine.trim();
                                    }
                                    anyOutput =
                                            MAEFileUtils.fillCSVCellsFromString(num_cells,
                                                                                readDataLine,
                                                                                dataLine,
                                                                                true,
                                                                                allBuffReaders[col_idx],
                                                                                dcsc_places,
                                                                                allDataCells,
                                                                                " ",
                                                                                allColumnSpecs[outSlot],
                                                                                hasErrorsForLine, outSlot,
                                                                                continueToNextRow_ARR,
                                                                                anyOutput,
                                                                                m_thread,
                                                                                logger,
                                                                                viewShouldLogOnError,
                                                                                viewText
                                    );
                                    continueToNextRow = continueToNextRow_ARR[0];
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    // A missing file still adds two cells for a SMILES column, so
                                    // later cells keep their positions.
                                    if (num_cells == 2) {
                                        allDataCells.add(DataType.getMissingCell());
                                    }
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    case SMARTS:
                    case STRING: //possibility to have default value
                        // A STRING column with a default gets a missing placeholder now, and its
                        // index is remembered. The default replaces the placeholder only once the
                        // row is kept, so a row holding nothing but defaults still counts as
                        // empty. SMARTS, and STRING without a default, fall through to the shared
                        // line reading below.
                        String default_value = "";
                        if (col_type.equals(TypeEnum.STRING)) {
                            default_value = output_columns[outSlot].get(col_idx).defaultValue;
                            if (!default_value.isEmpty()) {
                                default_values.add(new StringCell(default_value));
                                allDataCells.add(DataType.getMissingCell());
                                default_value_indices.add(allDataCells.size() - 1);
                                break;
                            }
                        }
                    case DOUBLE:
                    case INTEGER:
                        // dataLine and cell are declared in the SMILES case. The whole switch body
                        // is one scope, so this code can use them and assigns them before use.
                        if (!forEachRow) { //!forEachRow
                            if (allBuffReaders[col_idx] != null) {
                                try {
                                    // One line per row; a null line, at end of file, gives a
                                    // missing cell.
                                    dataLine = allBuffReaders[col_idx].readLine();
                                    if(dataLine != null) {
                                        allDataCells.add(MAEFileUtils.createInstanceWithType(col_type, dataLine, null, null));
                                    } else {
                                        allDataCells.add(DataType.getMissingCell());
                                    }
                                } catch (Exception ex) {
                                    allDataCells.add(DataType.getMissingCell());
                                    continueToNextRow = false;
                                }
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                            }													
                        } else { //forEachRow
                            cell =
                                    "Port:" + outSlot + " Row:" + row_num + " Col:" +
                                    col_idx + " ";
                            try {
                                // Each row reads a one-line file; further lines trigger a warning.
                                var_out_file = new File(tmpDir,
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                BufferedReader out_br = null;
                                if (var_out_file.exists()) {
                                    out_br =
                                            new BufferedReader(new FileReader(var_out_file));
                                    allTempReaders.add(out_br);
                                    dataLine = "";
                                    try {
                                        dataLine = out_br.readLine();
                                        allDataCells.add(MAEFileUtils.createInstanceWithType
                                            (col_type, dataLine, null, null));
                                        if (dataLine != null) {
                                            if (out_br.readLine() != null) {
                                                logger.warn("Cell@" + cell + " has more than one row. Ignoring the rest.");
                                            }
                                        }
                                    } catch (Exception ex) {
                                        allDataCells.add(DataType.getMissingCell());
                                    }
                                    out_br.close();
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    case PDB:
                        if (!forEachRow) { //!forEachRow
                            // PDB items become one cell per row, and no properties are collected
                            // for them.
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                String cell_str = allCts[col_idx].next().toString();
                                allDataCells.add(MAEFileUtils.createPdbInstance(cell_str));
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                            }
                        } else { //forEachRow
                            try {
                                var_out_file = new File(tmpDir +
                                                        MAEFileUtils.separator +
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (var_out_file.exists()) {
                                    StringBuffer pdbText = new StringBuffer();
                                    BufferedReader pdbReader = null;
                                    pdbReader = new BufferedReader(new FileReader(var_out_file));    
                                    allTempReaders.add(pdbReader); 
                                    String pdbLine = null;
                                    while ((pdbLine = pdbReader.readLine()) != null) {
                                        pdbText.append(pdbLine + MAEFileUtils.newline);
                                    }
                                    pdbReader.close();
                                    String pdbString = pdbText.toString();
                                    if (!MAEFileUtils.hasAnyPdb(pdbString)) {
                                        allDataCells.add(DataType.getMissingCell());
                                        hasErrorsForLine[0] = true;
                                    } else {
                                        int pdbPlace = -1;
                                        int pdbEndPlace = -1;
                                        String cell_str = "";
                                        if ((pdbPlace = pdbString.indexOf("s_m_m2io_version")) >= 0) {
                                            pdbEndPlace = -1;
                                            pdbEndPlace = pdbString.indexOf("}", pdbPlace);
                                            cell_str = pdbString.substring(pdbEndPlace + 1).trim();
                                            allDataCells.add(MAEFileUtils.createPdbInstance(cell_str));
                                        } else {
                                            cell_str = pdbText.toString();

                                            allDataCells.add(MAEFileUtils.createPdbInstance(cell_str));
                                        }
                                    }
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    case TEXT:
                        if (!forEachRow) { //!forEachRow
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                String cell_str = allCts[col_idx].next().toString();
                                allDataCells.add(MAEFileUtils.createTextFileInstance(cell_str));
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                            }
                        } else { //forEachRow
                            try {
                                var_out_file = new File(tmpDir +
                                                        MAEFileUtils.separator +
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (var_out_file.exists()) {
                                    // The per-row text cell is built from the file itself rather
                                    // than from its text.
                                    allDataCells.add(MAEFileUtils.createTextFileInstance(var_out_file));
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    case FINGERPRINT:
                        String precStr = "";
                        if (!forEachRow) { //!forEachRow
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                // Items are raw bytes here. The precision comes from checking the
                                // column's whole output file, and it does so again for each row.
                                byte[] cell_str_byte = (byte[]) allCts[col_idx].next();
                                File fp_out = new File(tmpDir + MAEFileUtils.separator
                                        + outputFileNames[outSlot][col_idx]);
                                int prec = MAEFileUtils
                                        .validateCanvasBinaryFingerprintFile(fp_out
                                                .getAbsolutePath(), exec, logger, tmpDir, allTempFiles);
                                allDataCells.add(new FingerPrintCell(prec,
                                        cell_str_byte));

                                // The fingerprint precision is known only after reading the
                                // output, so the spec is rebuilt with a "fingerprint_precision"
                                // property. The creator at col_pos is replaced by one with the
                                // same name. It repeats for every row.
                                dcsc = new DataColumnSpecCreator(
                                        dataColumnSpecCreators[outSlot].get(col_pos).createSpec().getName(),
                                        FingerPrintCell.TYPE);
                                Hashtable<String, String> outProps =
                                        new Hashtable<String, String>();

                                precStr = String.valueOf(prec);
                                outProps.put("fingerprint_precision", precStr);
                                dcsc.setProperties(new DataColumnProperties(
                                        outProps));
                                dataColumnSpecCreators[outSlot].set(col_pos, dcsc);
                                redoDataTableSpec[outSlot] = true;

                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                            }
                        } else { //forEachRow
                            try {
                                var_out_file = new File(tmpDir +
                                                        MAEFileUtils.separator +
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (var_out_file.exists()) {
                                    byte[] cell_str_byte =
                                        MAEFileUtils.readFileIntoByteArray(var_out_file);

                                    int prec = MAEFileUtils
                                            .validateCanvasBinaryFingerprintFile(var_out_file
                                                    .getAbsolutePath(), exec, logger,
                                                    tmpDir, allTempFiles);
                                    allDataCells.add(new FingerPrintCell(prec,
                                            cell_str_byte));
                                    dcsc = new DataColumnSpecCreator(
                                            dataColumnSpecCreators[outSlot].get(col_pos).createSpec().getName(),
                                            FingerPrintCell.TYPE);
                                    Hashtable<String, String> outProps =
                                            new Hashtable<String, String>();
                                    precStr = String.valueOf(prec);
                                    outProps.put("fingerprint_precision",
                                            precStr);
                                    dcsc.setProperties(
                                            new DataColumnProperties(outProps));
                                    dataColumnSpecCreators[outSlot].set(col_pos, dcsc);
                                    redoDataTableSpec[outSlot] = true;
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    case CANVASMATRIX:
                        if (!forEachRow) { //!forEachRow
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                byte[] cell_str_byte = (byte[]) allCts[col_idx].next();
                                allDataCells.add(new CanvasMatrixCell(cell_str_byte));

                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                            }
                        } else { //forEachRow
                            try {
                                var_out_file = new File(tmpDir +
                                                        MAEFileUtils.separator +
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (var_out_file.exists()) {
                                    byte[] cell_str_byte =
                                        MAEFileUtils.readFileIntoByteArray(var_out_file);

                                    allDataCells.add(new CanvasMatrixCell(cell_str_byte));
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    case HYPOTHESIS_PH:
                        if (!forEachRow) { //!forEachRow
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                String cell_str = allCts[col_idx].next().toString();
                                allDataCells.add(new HypothesisCell(cell_str));
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                            }
                        } else { //forEachRow
                            try {
                                var_out_file = new File(tmpDir, outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                // The cell is built from the file's URL before the existence
                                // check. Only an existing file's cell is added, and its properties
                                // are collected.
                                HypothesisValue hypoCell = new HypothesisCell(var_out_file.toURI().toURL());
                                if (var_out_file.exists()) {
                                    allDataCells.add((DataCell) hypoCell);
                                    MAEFileUtils.addHypothesisProperties(hypoCell, allPropsHypo, false);
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                    if (!finishedHypo[col_idx]) {
                                        // When the column first comes up short, "# atoms" and
                                        // every collected name, each followed by a tab, are stored
                                        // as "ct_fields" over the existing properties;
                                        // finishedHypo keeps this to once. Example: names a and b
                                        // give a, b and "# atoms", each followed by a tab, in the
                                        // set's iteration order.
                                        allPropsHypo.add("# atoms");
                                        String properties = "";
                                        for (String prop : allPropsHypo) {
                                            properties += prop + "\t";
                                        }
                                        Map<String, String> outProps = new HashMap<String, String>();
                                        outProps.put("ct_fields", properties);
                                        dcsc = dataColumnSpecCreators[outSlot].get(col_pos);
                                        DataColumnProperties dcp = dcsc.createSpec().getProperties();
                                        dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
                                        redoDataTableSpec[outSlot] = true;
                                        finishedHypo[col_idx] = true;
                                    }
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                                if (!finishedHypo[col_idx]) {
                                    allPropsHypo.add("# atoms");
                                    String properties = "";
                                    for (String prop : allPropsHypo) {
                                        properties += prop + "\t";
                                    }
                                    Map<String, String> outProps = new HashMap<String, String>();
                                    outProps.put("ct_fields", properties);
                                    dcsc = dataColumnSpecCreators[outSlot].get(col_pos);
                                    DataColumnProperties dcp = dcsc.createSpec().getProperties();
                                    dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
                                    redoDataTableSpec[outSlot] = true;
                                    finishedHypo[col_idx] = true;
                                }
                            }
                        }
                        break;
                    case GLIDEGRID:
                        if (!forEachRow) { //!forEachRow
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                String cell_str = allCts[col_idx].next().toString();
                                // Item text is "gridFile" or "gridFile|save_grid". Only an exact
                                // "save_grid" in the second field sets the save flag. Example:
                                // "g1|save_grid" gives true, and "g1|x" gives false.
                                String[] grid_data = cell_str.split("\\|");
                                String gridFile = grid_data[0];
                                boolean save_grid = false;
                                if (grid_data.length > 1) {
                                    save_grid = grid_data[1].equals("save_grid");
                                }
                                //Prepare GlideGridCell - Convert it to data cell
                                DataCell gridDataCell = MAEFileUtils.createGlideGridInstance(gridFile, save_grid, logger);
                            
                                    
                                // A missing cell from createGlideGridInstance is added as it is;
                                // otherwise the grid's properties are collected first.
                                if (gridDataCell.isMissing()) {
                                    data_cell = gridDataCell;
                                    allDataCells.add(data_cell);
                                } else {
                                    GlideGridCell ggc = (GlideGridCell) gridDataCell;
                                    MAEFileUtils.addAllPropertiesInAllGlideGridToHashSet(ggc, 
                                            allProps_glide, exec, logger, tmpDir, allTempFiles);
                                    data_cell = ggc;
                                    allDataCells.add(data_cell);
                                }
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                                if (!finished_glide[col_idx]) {
                                    Hashtable<String, String> outProps = new Hashtable<String, String>();
                                    try {
                                        String ctFieldsString = "";
                                        String consStr = "";
                                        String consTypeStr = "";
                                        // Each collected entry is "name<TAB>type", and the names
                                        // and types are gathered into two tab-joined lists.
                                        // Example: "c1\tA" and "c2\tB" give "c1\tc2\t" and
                                        // "A\tB\t", in set order. An entry without a tab makes
                                        // substring throw; the exception is printed and neither
                                        // property is set.
                                        for (Iterator it = allProps_glide.iterator(); it.hasNext(); ) {
                                            String cStr = (String) it.next();
                                            int tpl = cStr.indexOf("\t");
                                            consStr += cStr.substring(0, tpl) + "\t";
                                            consTypeStr += cStr.substring(tpl + 1)
                                                    + "\t";
                                        }
                                        outProps.put("glide_constraints", consStr);
                                        outProps.put("glide_constraint_types", consTypeStr);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    dcsc = dataColumnSpecCreators[outSlot].get(col_pos);
                                    DataColumnProperties dcp = dcsc.createSpec().getProperties();
                                    HashMap<String, String> ponletHash = new HashMap<String, String>();
                                    dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
                                    redoDataTableSpec[outSlot] = true;
                                    finished_glide[col_idx] = true;
                                }
                            }
                        } else { //forEachRow
                            try {
                                var_out_file = new File(tmpDir + MAEFileUtils.separator + 
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (var_out_file.exists()) {
                                    br_cts = null;

                                    br_cts = new BufferedReader(new FileReader(var_out_file));
                                    allTempReaders.add(br_cts);

                                    // The first line of the per-row file is the grid descriptor;
                                    // an empty file gives an empty grid path.
                                    String line = br_cts.readLine(); 
                                    br_cts.close();
                                    
                                    String gridFile = "";
                                    boolean save_grid = false;
                                    if (line != null && !line.isEmpty()) {
                                        String[] grid_data = line.split("\\|");
                                        gridFile = grid_data[0];
                                        if (grid_data.length > 1) {
                                            save_grid = grid_data[1].equals("save_grid");
                                        }
                                    }
                                    //Prepare GlideGridCell - Convert it to data cell
                                    DataCell gridDataCell = MAEFileUtils.createGlideGridInstance(gridFile, save_grid, logger);
                                    if (gridDataCell.isMissing()) {
                                        data_cell = gridDataCell;
                                        allDataCells.add(data_cell);
                                    } else {
                                        GlideGridCell ggc = (GlideGridCell) gridDataCell;
                                        MAEFileUtils.addAllPropertiesInAllGlideGridToHashSet(ggc, 
                                                allProps_glide, exec, logger, tmpDir, allTempFiles);
                                        data_cell = ggc;
                                        allDataCells.add(data_cell);
                                    }
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                    if (!finished_glide[col_idx]) {
                                        Hashtable<String, String> outProps = new Hashtable<String, String>();
                                        try {
                                            String ctFieldsString = "";
                                            String consStr = "";
                                            String consTypeStr = "";
                                            for (Iterator it = allProps_glide.iterator(); it.hasNext(); ) {
                                                String cStr = (String) it.next();
                                                int tpl = cStr.indexOf("\t");
                                                consStr += cStr.substring(0, tpl) + "\t";
                                                consTypeStr +=
                                                        cStr.substring(tpl + 1) + "\t";
                                            }
                                            outProps.put("glide_constraints", consStr);
                                            outProps.put("glide_constraint_types", consTypeStr);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        dcsc = dataColumnSpecCreators[outSlot].get(col_pos);
                                        DataColumnProperties dcp = dcsc.createSpec().getProperties();
                                        HashMap<String, String> ponletHash = new HashMap<String, String>();
                                        
                                        dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
                                        redoDataTableSpec[outSlot] = true;
                                        finished_glide[col_idx] = true;
                                    }

                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                                if (!finished_glide[col_idx]) {
                                    Hashtable<String, String> outProps = 
                                        new Hashtable<String, String>();
                                    try {
                                        String consStr = "";
                                        String consTypeStr = "";
                                        for (Iterator it = allProps_glide.iterator(); it.hasNext(); ) {
                                        String cStr = (String) it.next();
                                        int tpl = cStr.indexOf("\t");
                                        consStr += cStr.substring(0, tpl) + "\t";
                                        consTypeStr += cStr.substring(tpl + 1) + "\t";
                                        }
                                        outProps.put("glide_constraints", consStr);
                                        outProps.put("glide_constraint_types", consTypeStr);
                                    } catch (Exception ex) {
                                            ex.printStackTrace();
                                    }
                                    dcsc = dataColumnSpecCreators[outSlot].get(col_pos);
                                    DataColumnProperties dcp = 
                                        dcsc.createSpec().getProperties();
                                    dcsc.setProperties(dcp.cloneAndOverwrite(outProps));
                                    redoDataTableSpec[outSlot] = true;
                                    finished_glide[col_idx] = true;
                                }
                            }
                        }
                        break;
                    case SURFACE:
                        if (!forEachRow) { //!forEachRow
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                byte[] byte_data = (byte[]) allCts[col_idx].next();
                                allDataCells.add(MAEFileUtils.createSurfaceInstance(byte_data));
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                            }
                        } else { //forEachRow
                            try {
                                var_out_file = new File(tmpDir + MAEFileUtils.separator + 
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (var_out_file.exists()) {
                                    byte[] byte_data = MAEFileUtils.readFileIntoByteArray(var_out_file);
                                    allDataCells.add(MAEFileUtils.createSurfaceInstance(byte_data));                                                                           
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    case QSARMODEL:
                        if (!forEachRow) { //!forEachRow
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                // Items are cell-info strings, "path" or "path|save", parsed by
                                // CellInfo.
                                String cellInfoStr = allCts[col_idx].next().toString().trim();
                                CellInfo cellInfo = new CellInfo(cellInfoStr);
                                allDataCells.add(MAEFileUtils
                                        .createQSARModelInstance(SchrodFileUtils.stringToURL(cellInfo.path()),
                                                                                             cellInfo.save()));
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                            }
                        } else { //forEachRow
                            try {
                                // Each per-row file holds one cell-info string and is read whole.
                                File cellInfoFile = new File(tmpDir, outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (cellInfoFile.exists()) {
                                    String cellInfoStr = MAEFileUtils.readFileIntoString(cellInfoFile);
                                    CellInfo cellInfo = new CellInfo(cellInfoStr);
                                    allDataCells.add(MAEFileUtils
                                            .createQSARModelInstance(SchrodFileUtils.stringToURL(cellInfo.path()),
                                                                                                 cellInfo.save()));
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    case CANVASPLS:
                    case CANVASBAYES:
                        if (!forEachRow) { //!forEachRow
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                // The side file is named by outputFileNames[outSlot + 1][col_idx],
                                // the next port's name list. Its first line is the factor count
                                // and its second the comma-separated variable names. Without the
                                // file, factors stay 0 and xvars stays null.
                                File uid_FILE = new File(tmpDir +
                                                         MAEFileUtils.separator +
                                                         outputFileNames[outSlot +
                                                                         1][col_idx] //add uid file
                                );
                                int factors = 0;
                                String[] xvars = null;
                                if (uid_FILE.exists()) {

                                    BufferedReader uid_br = new BufferedReader(new FileReader(uid_FILE));
                                    String factor_line = uid_br.readLine();
                                    factors = Integer.parseInt(factor_line);
                                    String xvariables = uid_br.readLine();
                                    xvars = xvariables.split(",");
                                    uid_br.close();

                                }
                                byte[] cell_str_byte = (byte[]) allCts[col_idx].next();
                                String type = "PLS";
                                String name = "MyPLS";
                                // Type and name follow the column kind: CANVASBAYES gives "BAYES"
                                // and "MyBayes", CANVASPLS gives "PLS" and "MyPLS".
                                if (col_type == TypeEnum.CANVASBAYES) {
                                    type = "BAYES";
                                    name = "MyBayes";
                                }
                                allDataCells.add(new CanvasModelCell(cell_str_byte, name, type, xvars, factors));

                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                            }
                        } else { //forEachRow
                            try {
                                var_out_file = new File(tmpDir +
                                                        MAEFileUtils.separator +
                                                        outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (var_out_file.exists()) {
                                    byte[] cell_str_byte =
                                        MAEFileUtils.readFileIntoByteArray(var_out_file);
                                    // Per-row cells get the fixed name and type shown, with no
                                    // factor count or variable list.
                                    allDataCells.add(new CanvasModelCell(cell_str_byte, "MyPLS", "PLS"));
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    case CMS:
                        if (!forEachRow) {
                            // CMS output is read only per row; in this mode the column gets a
                            // missing cell and an error is logged.
                            logger.error("CMS types should be handled for each row only.");
                            allDataCells.add(DataType.getMissingCell());
                        } else {
                            try {
                                File outCMSFile = new File(tmpDir, outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                // An empty CMS file counts as missing, just like an absent one.
                                if (outCMSFile.exists() && outCMSFile.length() > 0) {
                                    allDataCells.add(MAEFileUtils.createDesmondCMSInstance(outCMSFile));
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    case TRAJECTORY:
                        if (!forEachRow) {
                            if (allCts[col_idx] != null && allCts[col_idx].hasNext()) {
                                Object cell_str = allCts[col_idx].next();
                                allDataCells.add(MAEFileUtils.createDesmondTrajectoryInstance(cell_str.toString()));
                            } else {
                                allDataCells.add(DataType.getMissingCell());
                                continueToNextRow = false;
                            }
                        } else {
                            try {
                                File out_trj = new File(tmpDir, outputFileNamesARR[outSlot][fileNum[col_idx]][col_idx]);
                                if (out_trj.exists()) {
                                    BufferedReader br = null;
                                    br = new BufferedReader(new FileReader(out_trj));
                                    allTempReaders.add(br);

                                    // The first line of the per-row file is the trajectory path.
                                    String trajPath = br.readLine();
                                    br.close();
                                    
                                    allDataCells.add(MAEFileUtils.createDesmondTrajectoryInstance(trajPath));
                                } else {
                                    allDataCells.add(DataType.getMissingCell());
                                    hasErrorsForLine[0] = true;
                                }
                                fileNum[col_idx]++;
                            } catch (ArrayIndexOutOfBoundsException aibe) {
                                continueIfForEachRow = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Read from the input tables
            final String GLIDE_LIGAND_DOCKING_OLD = "GlideLigandDockingOld";
            // For the two docking node names, the row key always comes from the container size,
            // and input rows are found by title rather than taken in order.
            final String GLIDE_LIGAND_DOCKING = "GlideLigandDocking";
            boolean isGlideLigandDockingNode = nodename.equals(GLIDE_LIGAND_DOCKING) || nodename.equals(GLIDE_LIGAND_DOCKING_OLD);
            if(isGlideLigandDockingNode){
                rk = getNextRowKey(bdc[outSlot]);
            }
            // Set to -1 when this slot has no input table, in which case rearrangeInputRow copies
            // no input cells.
            int numInputColumns = inData != null && inSlot < inData.length && inData[inSlot] != null ?
                    inData[inSlot].getDataTableSpec().getNumColumns() : -1;
            
            if (moveToNextInputRow) {
                if(isGlideLigandDockingNode){

                        // we try to match to a specific line from Input table
                    CloseableRowIterator rowIterator = inData != null && inSlot < inData.length && inData[inSlot] != null ?
                            inData[inSlot].iterator() : null;
                    
                    // A fresh iterator scans the whole input from the top for a row whose key
                    // matches rowIDtoMatch before any "|||". Matched keys are collected in
                    // glideRows for the final pass. Without a match this output has no input row.
                    boolean found = false;
                    if(rowIDtoMatch != null && rowIterator != null){
                        while(rowIterator.hasNext()){
                            DataRow dr = rowIterator.next();
                            if(compareRowTitle(dr.getKey().getString(), rowIDtoMatch)){
                                currentDataRow = dr;
                                glideRows.add(dr.getKey().getString());
                                found = true;
                                break;
                            }
                        }
                    }
                    if(!found){
                        currentDataRow = null;
                    }
                    if(rowIterator != null){
                        rowIterator.close();
                        rowIterator = null;
                    }
                    
                    
                } else {
                    // Other nodes take input rows in order, and in "Output only" mode no input row
                    // is read.
                    if (!outColStruct[outSlot].equals(m_outputJustOutput)
                            && rowIterator_inData != null) {
                        currentDataRow =
                                rowIterator_inData.hasNext() ? rowIterator_inData.next() : null;
                        // The matched title's first part, from MAEFileUtils.splitString on "|||",
                        // names the input row. Input rows passed over on the way are added with
                        // missing output cells. Example: with inputs R0, R1 and R2 and an output
                        // matched to R2, rows R0 and R1 are added with empty outputs, and R2 joins
                        // the output.
                        String outputRowId = rowIDtoMatch != null ? MAEFileUtils.splitString(rowIDtoMatch, "|||")[0] : null;
                        // input rows without output are added with empty output cells
                        while (currentDataRow != null
                                && outputRowId != null
                                && !currentDataRow.getKey().getString().equals(outputRowId)) {
                            Vector<DataCell> emptyDataCells = createEmptyCells(allDataCells);
                            Vector<DataCell> emptyExtractedCells = createEmptyCells(extracted_dataCells);
                            rearrangeInputRow(outColStruct[outSlot], emptyDataCells,
                                              numInputColumns,
                                              currentDataRow, output_columns[outSlot], emptyExtractedCells);
                            addRowToTable(emptyDataCells, currentDataRow.getKey(), 
                            		tableRowKeys, bdc[outSlot], logger);
                            currentDataRow = rowIterator_inData.hasNext() ? rowIterator_inData.next() : null;
                        }
                    } else {
                        currentDataRow = null;
                    }
                }
            }
                
            // Whether the loop goes on is decided here. Without forEachRow, a row of only missing
            // cells ends it in "Output only" mode; in the other modes it ends only when no input
            // row is left as well. With forEachRow, the end of the file list decides.
            continueToNextRow = true;
            if (!forEachRow) { //!forEachRow
                boolean all_missing = true;
                for (Iterator<DataCell> cell_it = allDataCells.iterator();
                        cell_it.hasNext(); ) {
                    if (!cell_it.next().isMissing()) {
                        all_missing = false;
                    }
                }
                if (outColStruct[outSlot]
                        .equals(m_outputJustOutput)) {  //"Output only"
                    if (all_missing) {
                        continueToNextRow = false;
                    }
                } else {
                    if (currentDataRow == null && all_missing) {
                        continueToNextRow = false;
                    }
                }
            } else {
                continueToNextRow = continueIfForEachRow;
            }
            //Plug-in default values to the all values after we make sure that it is not empty row
            if (continueToNextRow) {
                // Defaults are filled in only now, after the emptiness check.
                for (int i = 0; i < default_value_indices.size();i++) {
                    allDataCells.set(default_value_indices.get(i), default_values.get(i));
                }
                // Input and output cells are merged into the final column order.
                rearrangeInputRow(outColStruct[outSlot], allDataCells, numInputColumns,
                        currentDataRow, output_columns[outSlot], extracted_dataCells);
            }
            // Checked once per row; cancelling throws CanceledExecutionException here, and the
            // rows already added stay in bdc.
            exec.checkCanceled();
            if (continueToNextRow) {
                anyOutput = true;
                // The key taken from the output is kept unless it is null or group_output is set.
                // Otherwise the input row's key is used, or "Row<n>" from the container size when
                // there is no input row.
                if (rk == null || group_output) {
                    rk =  currentDataRow != null ? currentDataRow.getKey() : 
                    								getNextRowKey(bdc[outSlot]);
                }
                addRowToTable(allDataCells, rk, tableRowKeys, bdc[outSlot], logger);                
            } 
            // When the loop stops and nodename is exactly the text of GLIDE_LIGAND_DOCKING,
            // outside "Output only" mode, input rows that were never matched are added at the end
            // with empty output cells.
            if (!continueToNextRow && 
            		nodename.equals("GlideLigandDocking") && 
            		!outColStruct[outSlot].equals(m_outputJustOutput)) {
                // add the missing rows from the input table
                CloseableRowIterator rowIterator = inData != null && inSlot < inData.length && inData[inSlot] != null ?
                        inData[inSlot].iterator() : null;
                // These rows take container-size keys, and addRowToTable renames any key that is
                // already used.
                if (rowIterator != null) {
                    DataRow inRow = null;
                    String rowKey = "";
                    RowKey rKey = null;
                    while (rowIterator.hasNext()) {
                        inRow = rowIterator.next();
                        rowKey = inRow.getKey().getString();
                        if (!glideRows.contains(rowKey)) {
                            Vector<DataCell> emptyDataCells = createEmptyCells(allDataCells);
                            Vector<DataCell> emptyExtractedCells = createEmptyCells(extracted_dataCells);
                            rearrangeInputRow(outColStruct[outSlot], emptyDataCells,
                                              inData[inSlot].getDataTableSpec().getNumColumns(),
                                              inRow, output_columns[outSlot], emptyExtractedCells);
                            rKey = getNextRowKey(bdc[outSlot]);
                                addRowToTable(emptyDataCells, rKey, tableRowKeys, bdc[outSlot], logger);
                        }
                    }
                }
            }
        }       

        logger.info("Finished preparing output: time " +
                    ((System.currentTimeMillis() - prevTime_OUTPUT_0) / 1000.0) +
                    " seconds");
        return anyOutput;
    }
    
    public static RowKey getNextRowKey(BufferedDataContainer bdc) {
    	// Builds "Row" plus the number of rows already in the container, so an empty container
    	// gives "Row0" and one holding 5 rows gives "Row5".
    	return new RowKey("Row" + bdc.size());
    }

    public static boolean compareRowTitle(String title1, String title2) {
        // Both titles must be non-null; otherwise the result is false, even for two nulls. Only
        // the part before the first "|||" counts: "a|||1" and "a|||2" match, while "a" and "ab" do
        // not.
        if (Optional.ofNullable(title1).isPresent() && Optional.ofNullable(title2).isPresent()) {
            final String quotedTitleDelim = Pattern.quote("|||");
            return (title1.split(quotedTitleDelim)[0].equals(title2.split(quotedTitleDelim)[0]));
        } else {
            return false;
        }
    }
    
    /**
     * Create empty copy of cells in the given Vector.
     * @param dataCells
     * @return
     */
    private static Vector<DataCell> createEmptyCells(Vector<DataCell> dataCells) {
    	// Builds a row of missing cells of the same length, used for input rows that have no
    	// output.
    	int numCells = dataCells.size();
	    Vector<DataCell> emptyDataCells = new Vector<DataCell>();
	    for (int i = 0; i < numCells; i++) {
	    	emptyDataCells.add(DataType.getMissingCell());
	    }
	    return emptyDataCells;
    }
    
    
    /**
     * Add new row to the given table.
     * @param allDataCells
     * @param rKey
     * @param tableRowKeys
     * @param bdc
     * @param logger
     */
    public static void addRowToTable(ArrayList<DataCell> allDataCells, RowKey rKey, 
    		ArrayList<RowKey> tableRowKeys, BufferedDataContainer bdc, NodeLogger logger) {
    	// Converts the list to an array and uses the array form.
    	DataCell[] allDataCells_ARR = allDataCells.toArray(new DataCell[0]);
    	addRowToTable(allDataCells_ARR, rKey, tableRowKeys, bdc, logger);
    }
    /**
     * Add new row to the given table.
     * @param allDataCells
     * @param rKey
     * @param tableRowKeys
     * @param bdc
     * @param logger
     */
    public static void addRowToTable(Vector<DataCell> allDataCells, RowKey rKey, 
    		ArrayList<RowKey> tableRowKeys, BufferedDataContainer bdc, NodeLogger logger) {
    	// Converts the vector to an array and uses the array form.
    	DataCell[] allDataCells_ARR = allDataCells.toArray(new DataCell[0]);
    	addRowToTable(allDataCells_ARR, rKey, tableRowKeys, bdc, logger);
    }
    /**
     * Add new row to the given table.
     * @param allDataCells
     * @param rKey
     * @param tableRowKeys
     * @param bdc
     * @param logger
     */
    public static void addRowToTable(DataCell[] allDataCells, RowKey rKey, 
    		ArrayList<RowKey> tableRowKeys, BufferedDataContainer bdc, NodeLogger logger) {
    	// A null key takes the next "Row<n>" key from the container size.
    	if (rKey == null) {
    		rKey = getNextRowKey(bdc);
    	}
    	// Adjust the RowKey value if it is already being used.
    	if (tableRowKeys != null) {
	    	// A used key gets " (#1)", " (#2)" and so on until it is free. Example: "Row0" becomes
	    	// "Row0 (#1)", or "Row0 (#2)" if that is also taken. Without a key list no check is
	    	// made.
	    	if (tableRowKeys.contains(rKey)) {
	    		logger.info("Duplicate RowKey:" + rKey.getString() + " encountered " + 
	    					"at row " + (bdc.size() + 1) + ". Check the input table row keys " + 
	    					"for consistency. Anyways, generating an unique key to proceed."	
	    				);
	    		int count = 1;
	    		RowKey newKey = rKey;
	    		while (tableRowKeys.contains(newKey)) {
	    			newKey = new RowKey(rKey.getString() + " (#" + count + ")");
	    			count++;
	    		}
	    		rKey = newKey;
	    	}
	    	// Every key chosen is recorded, so the list must see each row added to bdc for the
	    	// duplicate check to stay correct.
	    	tableRowKeys.add(rKey);
    	}
        DataRow row = new DefaultRow(rKey, allDataCells);
        bdc.addRowToTable(row);
    }
    /**
     * Re-organize the order of the columns based on Output Inclusion chosen. Rearranges
     * cells that is going to be replaced.
     *
     * @param outColStruct
     * @param allDataCells
     * @param numInputColumns
     * @param currentDataRow
     * @param outputColumns
     * @param extractedDataCells
     */
    private static void rearrangeInputRow(String outColStruct,
                                          Vector<DataCell> allDataCells,
                                          int numInputColumns,
                                          DataRow currentDataRow,
                                          Vector<Column> outputColumns,
                                          Vector<DataCell> extractedDataCells) {
        // Only include and update modes with output cells are rearranged; in other cases the cells
        // stay as they are and only the extracted cells are appended. The output cells move to
        // datacellsTmp, and each input slot then takes either an output cell or the input row's
        // own cell.
        Vector<DataCell> datacellsTmp;
        if ((outColStruct.equals(m_outputInclude) || outColStruct.equals(m_outputUpdate)) 
                && !allDataCells.isEmpty()) {
            datacellsTmp = new Vector<DataCell>();
            while (!allDataCells.isEmpty()) {
                datacellsTmp.add(allDataCells.remove(0));
            }
            // numInputColumns of -1 or 0 skips this loop, and the output cells are then appended
            // as they were.
            for (int inDataVal = 0; inDataVal < numInputColumns;inDataVal++) {
                Iterator<Column> col_it = outputColumns.iterator();
                boolean has_idx = false;
                boolean is_smiles = false;
                int col_idx = -1;
                while (col_it.hasNext()) {
                    col_idx++;
                    Column col = col_it.next();
                    // An output column whose position equals this input index is the one that
                    // replaces it in update mode; the first such Column wins.
                    if (col.position == inDataVal) {
                        has_idx = true;
                        is_smiles = col.type.equals(TYPE_Smiles);
                        break;
                    }
                }
                if ((outColStruct.equals(m_outputUpdate)) && has_idx) {
                    // The taken cell is replaced by null so that the indexes of the remaining
                    // output cells stay put. Nulls are skipped when the rest are appended.
                    allDataCells.add(datacellsTmp.remove(col_idx));
                    datacellsTmp.add(col_idx, null);
                    // A SMILES replacement also takes its title cell and skips the next input
                    // column.
                    if (is_smiles) {
                        allDataCells.add(datacellsTmp.remove(col_idx + 1));
                        inDataVal++;
                    }
                } else {
                    // Without an input row the input slots are filled with missing cells, so the
                    // row keeps the width of the spec.
                    if(currentDataRow != null) {
                        allDataCells.add(currentDataRow.getCell(inDataVal));
                    }else{
                        allDataCells.add(DataType.getMissingCell());
                    }
                }
            }
            // The remaining output cells follow the input cells in their original order. Example:
            // in include mode, input [A, B] and output [CT] give [A, B, CT]; in update mode with
            // CT at position 0, the result is [CT, B].
            while (!datacellsTmp.isEmpty()) {
                DataCell dc = datacellsTmp.remove(0);
                if (dc != null) {
                    allDataCells.add(dc);
                }
            }

        }
        // Extracted property cells always come last, in every mode, matching the layout built by
        // createDataTableSpec.
        while (!extractedDataCells.isEmpty()) {
            DataCell dc = extractedDataCells.remove(0);
            if (dc != null) {
            allDataCells.add(dc);
            }
        }
    }

    /**
     * Store columnName, column position and column type
     *
     */
    public static class Column {

        /**
         * name is the output column's name, and type the type string that TypeObject resolves into
         * ext and type_enum.
         */
        public String name = "";
        /**
         * Set by createDataTableSpec; rearrangeInputRow also compares it with input indexes to
         * find replacements in update mode.
         */
        public Integer position = -1; //position in the output column specs
        public String type = "";
        public TypeEnum type_enum;
        public String ext = "";
        /**
         * -1 means the column replaces no input column. Otherwise it holds the input column index
         * that update mode fills with this output.
         */
        public Integer replace_input_col = -1;
        /**
         * Property names to pull out of each cell into extra columns at the end of the row; null
         * means none.
         */
        public String[] properties = null;
        /**
         * Read only for STRING outputs, where a non-empty value takes the place of the cell in
         * every row that is kept.
         */
        public String defaultValue = ""; //Only for STRING type outputs

        
        /**
         * The type string alone supplies the default name, the extension and the kind, all through
         * TypeObject.
         */
        public Column(String colType) {
            TypeObject colObj = TypeObject.get(colType);
            name = colObj.getDefaultColumnName();
            type = colType;
            ext = colObj.getExt();
            type_enum = colObj.getTypeEnum();
        }
        
        public Column(String colName, String colType) {
            TypeObject colObj = TypeObject.get(colType);
            name = colName;
            type = colType;
            ext = colObj.getExt();
            type_enum = colObj.getTypeEnum();
        }

        /**
         * Like the two-argument form, and also lists the properties to extract into extra columns.
         */
        public Column(String colName, String colType, String[] props) {
            TypeObject colObj = TypeObject.get(colType);
            name = colName;
            type = colType;
            ext = colObj.getExt();
            type_enum = colObj.getTypeEnum();
            this.properties = props;
        }

        /**
         * type is taken from the TypeObject itself, so it always matches the object's own type
         * string.
         */
        public Column(TypeObject colObj) {
            name = colObj.getDefaultColumnName();
            type = colObj.getTypeStr();
            ext = colObj.getExt();
            type_enum = colObj.getTypeEnum();
        }
        
        public Column(String colName, TypeObject colObj) {
            name = colName;
            type = colObj.getTypeStr();
            ext = colObj.getExt();
            type_enum = colObj.getTypeEnum();
        }

        public Column(String col_name, TypeObject colObj, String[] props) {
            name = col_name;
            type = colObj.getTypeStr();
            ext = colObj.getExt();
            type_enum = colObj.getTypeEnum();
            this.properties = props;
        }

        /**
         * Marks this output as the replacement for the input column at col_idx in update mode.
         */
        public void setReplaceInputColumn(int col_idx) {
            this.replace_input_col = col_idx;
        }
    }
	
    
    /**
     * Holder of cell info for QSAR model files
     * 
     * The info string has the form "path" or "path|save".
     */
    public static class CellInfo {

        /**
         * Parsed from, and written as, "path" or "path|save".
         */
        private String   path    = "";
        private boolean  save    = false;
        
        /**
         * The only second field that sets save.
         */
        public static final String SAVE    = "save";
        
        public CellInfo(String path, boolean save) {
            this.path = path;
            this.save = save;
        }
        
        public CellInfo(String cellInfo) {
            // A null or blank string keeps path "" and save false. Only a second field equal to
            // "save" after trimming sets save. Example: "/m|save" gives path "/m" with save true,
            // "/m|keep" gives save false, and "/m|" gives path "/m", because split drops the
            // trailing empty part.
            if (cellInfo != null && !cellInfo.isBlank()) {
                String[] infoArr = cellInfo.split("\\|");
                path = infoArr[0];
                if (infoArr.length > 1) {
                    if (infoArr[1].trim().equals(SAVE)) {
                        save = true;
                    }
                }
            }
        }        

        public String path() {
            return path;
        }
        
        public boolean save() {
            return save;
        }
        
        public void write(File cellInfoFile) throws IOException {
            // Writes toString, so the file can be parsed back by the one-string constructor, as
            // prepareOutput does for per-row QSAR model files.
            MAEFileUtils.writeStringToFile(cellInfoFile, toString());
        }
        
        @Override
        public String toString() {
            // Mirrors the parsing constructor: ("/m", true) gives "/m|save", and ("/m", false)
            // gives "/m".
            if (save) {
                return String.format("%s|%s", path, SAVE);
            } else {
                return path;
            }  
        }
    }
    
    /**
     * Store column names and their positions.
     *
     */
    public static class FlowColumn {
        /**
         * Holds column names with their positions, plus one type and one pattern shared by all of
         * them.
         */
        public List<String> names = null;
        public List<Integer> positions = null;
        public String type = "";
        public String pattern = "";
        
        public FlowColumn(List<String> col_names, List<Integer> col_positions, String col_type, String col_pattern) {
            // The lists are copied into new ArrayLists, so later changes to the caller's lists do
            // not reach this object.
            names = new ArrayList<String>(col_names);
            Collections.copy(names, col_names);
            positions = new ArrayList<Integer>(col_positions);
            Collections.copy(positions, col_positions);
            type = col_type;
            pattern = col_pattern;
        }
        
    }

}
