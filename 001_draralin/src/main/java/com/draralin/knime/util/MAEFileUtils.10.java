package com.draralin.knime.util;
import com.draralin.knime.type.alignment.AlignmentCell;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.desmondcms.DesmondCMSCell;
import com.draralin.knime.type.desmondtrajectory.DesmondCell;
import com.draralin.knime.type.fingerprint.FingerPrintCell;
import com.draralin.knime.type.glidegrid.GlideGridCell;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.qsarmodel.QSARModelCell;
import com.draralin.knime.type.sequence.SequenceCell;
import com.draralin.knime.type.surface.SurfaceCell;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.workbench.ui.DraralinUIPlugin;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONWriter;
import org.knime.bio.types.PdbCellFactory;
import org.knime.chem.types.Mol2CellFactory;
import org.knime.chem.types.MolCellFactory;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SmartsCellFactory;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.node.workflow.NodeID;

public class MAEFileUtils {
    public static NodeLogger logger = NodeLogger.getLogger(MAEFileUtils.class);
    public static boolean isWindows;
    public static String separator;
    static boolean schro_has_spaces;
    public static String draralin;

    public static String getPrefix(String prop) {
        // prop must have at least two characters, or charAt(1) throws. For example, "m_foo_bar"
        // gives prefix "foo", and "m_foo" gives null because there is no second "_".
        if (prop.charAt(1) == '_') {
            //Cannot search for "_" from the 1st character because the 1st and 2nd characters are always "m_"
            String prop2 = prop.substring(2);
            int secondPl = prop2.indexOf("_");
            if (secondPl >=0) {
                String prefix = prop2.substring(0, secondPl);
                return prefix;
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
                String prop3 = prop2.substring(secondPl + 1);
                return prop3;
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
            case SDF:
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
            case TEXTFILE:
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
            GlideGridCell ggc = new GlideGridCell(gridFileUrl, save);
            return ggc;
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
            GlideGridCell ggc = new GlideGridCell(gridFile, save);
            return ggc;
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

}
