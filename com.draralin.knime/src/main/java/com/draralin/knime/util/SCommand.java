/*
 * Builds, edits and runs an external command held as a list of argument strings. An option is
 * stored as two elements (name, then value) when the separator is a single space, or as one
 * element "name<sep>value" otherwise. addOption, hasOption, updateOption and the column-filling
 * step all branch on the current separator, so it should be set before options are added. Flow
 * variables named prefix plus "-" add, change or remove options, and values written as ":column:"
 * are filled from a table row, with typed cells written to temp files. exec strips quotes, sets
 * environment variables and starts the process; getOutput also drains both output streams until
 * the process ends.
 */
package com.draralin.knime.util;

import com.draralin.knime.type.alignment.AlignmentValue;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.qsarmodel.QSARModelValue;
import com.draralin.knime.type.sequence.SequenceValue;
import com.draralin.knime.type.surface.SurfaceValue;
import com.draralin.knime.type.textfile.TextFileValue;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.util.Pair;

public class SCommand extends ArrayList<String> {

    private static NodeLogger LOGGER = NodeLogger.getLogger(SCommand.class);
    /**
     * A single space means the two-element layout; any other string joins name and value into one
     * element.
     */
    private String m_optionValueSeparator = " ";

	public static final String HOST_OPTION  = "-HOST";
	public static final String NJOBS_OPTION = "-NJOBS";
	
    /**
     * Holds one option as parsed from a flow variable or option string; its value may be plain
     * text, one of the ON/OFF/RM markers, or a ":column:" reference to an input table column.
     */
    public class Option {

        private String m_name = "";
        private String m_value = "";
        private String m_valueColumn = "";
        private boolean m_fromColumn = false;

        public Option() {
            
        }
        
        public Option(String name) {
            m_name = name;
        }
        
        public Option(String name, String value) {
            m_name  = name;
            m_value = value;
            // The value must start and end with a colon, e.g. ":Title:" gives column "Title"; "::"
            // also matches and gives an empty column name.
            m_fromColumn = m_value.matches("^:.*:$");
            if (m_fromColumn)
                m_valueColumn = m_value.substring(1,m_value.length()-1);
        }

        public String name() {
            return m_name;
        }
        
        public String value() {
            return m_value;
        }
        
        public String valueColumn() {
            return m_valueColumn;
        }

        public boolean valueFromColumn() {
            return m_fromColumn;
        }

        /**
         * An empty value, ON or OFF marks a bare flag that takes no value; RM and column
         * references do not count.
         */
        public boolean isBooleanOption() {
            if ((m_value.isEmpty()) ||
                 (m_value.equals(Option.ON)) ||
                 (m_value.equals(Option.OFF)))
                return true;
            return false;
        }

        /**
         * Marker values: ON adds a bare flag, OFF removes it, RM removes an option together with
         * its value.
         */
        public static final String ON  = "_on_";
        public static final String OFF = "_off_";
        public static final String RM  = "_rm_";
    }


    public SCommand() {
        super();
    }

    /**
     * The string is tokenized by split, so quoted parts stay as one element with their quotes kept
     * until exec strips them.
     */
    public SCommand(String command) {
        super(split(command));
    }

    public SCommand(List<String> cmdList) {
        super(cmdList);
    }
    
    /**
     * For example ("-n", "4") adds "-n" and "4" with the default separator, but the single element
     * "-n=4" when the separator is "=".
     */
    public void addOption(String name, String value) {
        if (optionValueSeparator().equals(" ")) {
            this.add(name);
            this.add(value);
        }
        else
            this.add(String.format("%s%s%s", name, optionValueSeparator(), value));
    }

    public void addOption(Option option) {
        this.addOption(option.name(), option.value());
    }

    public void setKNIMEScript(String script) {
        // Inserts the runner and the script path at positions 0 and 1, before any arguments
        // already present; the path comes from the DRARALIN_KNIME_SCRIPTS environment value.
        this.add(0, MAEFileUtils.DRARALIN_RUN);
        this.add(1, String.format("%s%s%s", MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS"), MAEFileUtils.separator, script));
    }

    public String optionValueSeparator() {
        return m_optionValueSeparator;
    }

    public void setOptionValueSeparator(String optValSeparator) {
        m_optionValueSeparator = optValSeparator;
    }
    
    public static ArrayList<String> split(String command) {
        ArrayList<String> list = new ArrayList<>();
        // A token is either a run of non-space text that does not start with a quote, or quoted
        // text up to the next matching quote plus any text glued after it. For example, run -t "a
        // b" x gives run, -t, "a b" and x. An empty command gives an empty list.
        String pattern = "([^\"']\\S*|\".*?\"\\S*|'.*?'\\S*)\\s*"; // Regex to split the string by whitespaces, keeping quoted text together
        Matcher m = Pattern.compile(pattern).matcher(command.trim());
        while (m.find())
            list.add(m.group(1));
        return list;
    }

    public static String join(List<String> cmdList) {
        // Elements are joined with single spaces and no quoting is added, so the result is meant
        // for display and logging.
        return String.join(" ", cmdList).trim();
    }

    public String join() {
        return join(this);
    }

    public boolean hasOption(Option option) {
        // An exact element match covers both bare flags and the two-element layout.
        if (this.contains(option.name()))
            return true;
        
        // In the one-element layout the name followed by the separator, e.g. "-n=", is matched as
        // a prefix.
        if (!optionValueSeparator().equals(" ")) {
            for (String arg : this) {
                if (arg.startsWith(option.name() + optionValueSeparator()))
                    return true;
            }
        }

        return false;
    }

    public boolean hasOption(String optionName) {
        return this.hasOption(new Option(optionName));
    }

    /**
     * Uses the separator given here rather than the instance setting. Returns null when the option
     * is absent, and "" when the name is the last element in the two-element layout.
     */
    public String getOption(String optionName, String optValSep) {
        String value = null;
        ListIterator<String> iter = this.listIterator();
        while (iter.hasNext()) {
            String item = iter.next();
            if (optValSep.equals(" ")) {
                if (item.trim().equals(optionName)) {
                    value = iter.hasNext() ? iter.next() : ""; // Get the next item
                    break;
                }
            }
            else {
                if (item.trim().startsWith(optionName + optValSep)) {
                    // The separator is applied as a regular expression, and only the text between
                    // the first and second separator is returned: "-o=a=b" with "=" gives "a".
                    value = item.split(optValSep, -1)[1]; // 1st element is the option name appearing just before first occurence of Option value separator
                    break;
                }
            }
        }
        return value;
    }

    public String getOption(String optionName) {
        return this.getOption(optionName, " ");
    }

    /**
     * Picks one of three actions by value. A plain value replaces every existing value of the
     * option. RM, and also a ":column:" reference, removes the option with its value, so the
     * caller can add it again later with the row's value. OFF removes a bare flag. ON changes
     * nothing and returns false, as does an option that is not found.
     */
    public boolean updateOption(Option option) {
        boolean modifiedStatus = false;
        if (!(option.value().equals(Option.OFF)) &&
            !(option.value().equals(Option.RM)) &&
            !option.valueFromColumn()) {
            // An "on" option has no value to update
            if (!option.value().equals(Option.ON)) {
                ListIterator<String> iter = this.listIterator();
                while (iter.hasNext()) {
                    String item = iter.next();
                    if (optionValueSeparator().equals(" ")) {
                        // Each occurrence followed by another element has that element replaced; a
                        // name that is the last element is left unchanged.
                        if (item.equals(option.name()) && iter.hasNext()) {
                            iter.next(); // Get the next item
                            iter.set(option.value()); // Add the new value in the command argument list instead
                            modifiedStatus = true;
                        }
                    }
                    else {
                        // For example "-n=2" becomes "-n=4" for option ("-n", "4"). Every element
                        // with this prefix is rewritten.
                        String optStr = option.name() + optionValueSeparator();
                        String optVal = optStr + option.value();
                        if (item.startsWith(optStr)) {
                            iter.set(optVal);
                            modifiedStatus = true;
                        }
                    }
                }
            }
        }
        else if (!option.value().equals(Option.OFF)) {
            // Remove the option together with its value
            ListIterator<String> iter = this.listIterator();
            // For each match, the first remove drops the name, next moves to its value and the
            // second remove drops that value, so the pair goes together.
            while (iter.hasNext()) {
                String item = iter.next();
                if (optionValueSeparator().equals(" ")) {
                    if (item.equals(option.name()) && iter.hasNext()) {
                        iter.remove();
                        iter.next();
                        iter.remove();
                        modifiedStatus = true;
                    }
                }
                else {
                    // In the one-element layout the name and value are a single element, so one
                    // remove is enough.
                    String optStr = option.name() + optionValueSeparator(); // The option string to match
                    if (item.startsWith(optStr)) {
                        iter.remove();
                        modifiedStatus = true;
                    }
                }
            }
        }
        else if (this.contains(option.name())) {
            // Removes every bare element equal to the name; elements in the "name<sep>value" form
            // are not matched here.
            this.removeAll(Arrays.asList(option.name()));
            modifiedStatus = true;
        }
        if (!modifiedStatus)
            LOGGER.warnWithFormat("Could not update commmand option %s", option.name());
        return modifiedStatus;
    }

    public boolean updateOption(String optionName, String optionValue) {
        return this.updateOption(new Option(optionName, optionValue));
    }

    /**
     * Parses a string such as "-a 1 -b -c x". Here "-a" and "-c" get their values updated, or
     * appended as two elements if absent, and "-b" is added as a flag only if missing. A token
     * starting with "-", such as a negative number, is always read as the next option name, not as
     * a value.
     */
    public void updateOptions(String commandOpts) {
        List<String> optsList = split(commandOpts.trim());
        int idx = 0;
        int argsLen = optsList.size();
        while (idx < argsLen) {
            String optionName = "";
            String optionValue = "";
            String arg = optsList.get(idx++);
            if (arg.startsWith("-")) {
                optionName = arg;
                // Check next argument only if there is any
                if (idx < argsLen) {
                    String argNext = optsList.get(idx);
                    if (!argNext.startsWith("-")) {
                        optionValue = argNext;
                        idx++; // go to next option
                    }
                }

                Option option = new Option(optionName, optionValue);
                if (option.isBooleanOption()) {
                    if (!this.hasOption(option))
                        this.add(optionName);
                }
                else {
                    boolean modified = updateOption(option);
                    if (!modified) {
                        this.add(optionName);
                        this.add(optionValue);
                    }
                }
            }
            else {
                LOGGER.infoWithFormat("Got an argument '%s' to update. Just appending to the command.", arg);
                // Tokens that are not option names are kept by appending them unchanged at the
                // end.
                this.add(arg);
            }
        }
    }

    // Helper method to create a thread for reading streams
    public static Thread createStreamReaderThread(final InputStream inStream,
            final ByteArrayOutputStream outStream) {
        // The thread is returned unstarted; the caller must start it and join it before reading
        // outStream. The copy ends at end of stream, and a read error stops it with a printed
        // stack trace.
        Thread readerThread = new Thread(() -> {
            final byte[] buffer = new byte[1024];
            int length;
            try {
                while ((length = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        return readerThread;
    }

    // Method to get process outputs
    // Get the output and error returned as string without needing to redirect them to a file
    public Pair<String, String> getOutput(File tempDir) throws IOException, InterruptedException {
        // Starts the process with default settings, so output is not redirected to files and both
        // pipes can be read here.
        final Process proc = this.exec(tempDir);
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        final ByteArrayOutputStream errStream = new ByteArrayOutputStream();
        Thread outThread = createStreamReaderThread(proc.getInputStream(), outStream);
        Thread errThread = createStreamReaderThread(proc.getErrorStream(), errStream);
        // Both streams are drained at the same time, so the child cannot block on a full pipe for
        // one stream while the other is being read.
        outThread.start();
        errThread.start();
        proc.waitFor();
        // Joining after waitFor makes sure every byte has been copied before the buffers are
        // turned into strings with the platform default charset.
        outThread.join();
        errThread.join();
        return Pair.create(outStream.toString(), errStream.toString());
    }

    // Method to parse command options from Flow Variables
    public boolean parseCommandForFlowVariables(Map<String, FlowVariable> fvMap, String fvPrefix,
            String nodename, boolean logMessage) throws IOException {
        // Passes no table or row, so column-referenced options are only collected and never
        // filled; the result is still true when any such option was seen.
        return this.parseCommandForFlowVariables(fvMap, fvPrefix, nodename, logMessage, null, null, -1, "", null);
    }

    // Method to parse command options from Flow Variables
    public boolean parseCommandForFlowVariables(Map<String, FlowVariable> fvMap, String fvPrefix, String nodename, boolean logMessage,
            BufferedDataTable inData, DataRow dr, int rowNumber, String jobname, File tmpDir) throws IOException { 
        boolean modifiedStatus = false;
        // For input column arguments
        List<Option> optionsFromColumn = new ArrayList<>();
        for (FlowVariable fv : fvMap.values()) {
            // The flag is reset for every variable and is used only for the success log below, not
            // as the return value.
            modifiedStatus = false; // Reset the value
            String fvName = fv.getName();
            Option option = null;
            if (fvName.startsWith(fvPrefix + "-")) {
                // For example prefix "job" with variable "job-HOST" valued "cpu1" gives option
                // "-HOST" with value "cpu1". replaceFirst reads the prefix as a regular
                // expression.
                String optionName = fvName.replaceFirst(fvPrefix, "").trim();
                String optionValue = fv.getValueAsString();
                option = new Option(optionName, optionValue);
                if (option.valueFromColumn())
                    optionsFromColumn.add(option);

                if (logMessage) {
                    String value = (option.valueFromColumn()) ? option.valueColumn() : option.value();
                    String message = String.format("Detected a %s flow variable: %s=%s", nodename, fvName, value);
                    if (option.valueFromColumn()) 
                        message += " column in the input table";
                    LOGGER.info(message);
                }

                // An existing option is updated. An absent option gets ON added as a flag and a
                // plain value appended, while OFF and column references are not added at this
                // step.
                if (this.hasOption(option))
                    modifiedStatus = this.updateOption(option);
                else {
                    if (option.value().equals(Option.ON)) {
                        this.add(option.name());
                        modifiedStatus = true;
                    }
                    else {
                        if (!(option.value().equals(Option.OFF)) &&
                             !(option.valueFromColumn())) {
                            this.addOption(option);
                            modifiedStatus = true; 
                        }
                    }
                }
            }
            // Variables without the prefix leave modifiedStatus false, so option, which is still
            // null for them, is not read here.
            if (logMessage) {
                if (modifiedStatus)
                    LOGGER.infoWithFormat("The command is successfully modified for the parameter flow variable: %s=%s", fvName, option.value());
            }
        }

        //Value of these column arguments will be taken from the same row as input table
        if (!optionsFromColumn.isEmpty() && (inData != null) && (dr != null))  {
            for (Option colOption : optionsFromColumn) {
                String columnName = colOption.valueColumn();
                String value = ""; 
                // A column that is missing from the table is skipped, and its option stays out of
                // the command.
                int colIndex = inData.getDataTableSpec().findColumnIndex(columnName);
                DataType dt = (colIndex >= 0) ? inData.getDataTableSpec().getColumnSpec(columnName).getType() : null;
                if (colIndex >= 0) {
                    if ((dt.isCompatible(MaestroValue.class)) ||
                        (dt.isCompatible(SequenceValue.class))  ||
                        (dt.isCompatible(AlignmentValue.class)) ||
                        (dt.isCompatible(SdfValue.class)) ||
                        (dt.isCompatible(MolValue.class)) ||
                        (dt.isCompatible(Mol2Value.class)) ||
                        (dt.isCompatible(PdbValue.class)) ||
                        (dt.isCompatible(TextFileValue.class)) ||
                        (dt.isCompatible(FingerPrintValue.class)) ||
                        (dt.isCompatible(CanvasMatrixValue.class)) ||
                        (dt.isCompatible(SurfaceValue.class)) ||
                        (dt.isCompatible(QSARModelValue.class))) {
                        // Create separate input files for dedicated KNIME Draralin types
                        String ext = TypeObject.get(dt).getExt();
                        // For example job "job1", row 3 and column "My Col" give
                        // "job1_in_3_My_Col" followed by the type's extension. Only the file name
                        // goes into the command, so it resolves against the process working
                        // directory.
                        File columnFile = new File(tmpDir, jobname + "_in_" + rowNumber + "_" + columnName.replace(" ", "_") + ext);
                        // The file is removed only when the JVM exits.
                        columnFile.deleteOnExit();
                        MAEFileUtils.writeInputFileForCell(columnFile, dt, dr.getCell(colIndex), -1, rowNumber, dr);
                        value = columnFile.getName();
                    }
                    else if ((dt.isCompatible(StringValue.class)) ||
                             (dt.isCompatible(IntValue.class)) ||
                             (dt.isCompatible(DoubleValue.class)) ||
                             (dt.isCompatible(SmilesValue.class))) {
                        String colValue = dr.getCell(colIndex).toString();
                        // A missing cell or empty text gives "", and the option is then not added.
                        value = (!dr.getCell(colIndex).isMissing() && !colValue.isEmpty()) ? colValue : "";
                    }
                    else {
                        LOGGER.warn("Column type not supported: " + dt.toString());
                    }

                    // The value is added with the current separator, after updateOption has
                    // already removed any earlier copy of the option.
                    if (!value.isEmpty())
                        this.addOption(colOption.name(), value);
                }
            }
        }

        // Reports whether column-referenced options were found, not whether the command changed.
        return !optionsFromColumn.isEmpty();
    }

    public Process exec(File workingDir) throws IOException {
        // No extra environment, no output redirection, and the command is logged.
        return this.exec(workingDir, null, null, null, true);
    }

    public Process exec(File workingDir, Map<String, String> envMap) throws IOException {
        return this.exec(workingDir, envMap, null, null, true);
    }

    public Process exec(File workingDir, Map<String, String> envMap, File outFile, File errFile, boolean logCommand) throws IOException {

        // Both checks throw IllegalArgumentException before anything is changed.
        if (workingDir == null) {
            LOGGER.error("Working directory is null.");
            throw new IllegalArgumentException("Working directory is null.");
        }

        if (this.isEmpty())
            throw new IllegalArgumentException("Empty command");

        // Remove the enclosing quotes, if any; on Windows keep empty arguments as a quoted empty string
        for (int i=0;i<this.size();i++) {
            // This list is changed in place, so the stripped form stays after exec. On Windows an
            // empty argument is kept as "\"\"" so that it is still passed to the process.
            String arrayElement = this.get(i);
            arrayElement = MAEFileUtils.removeEnclosingQuotes(arrayElement);
            if (MAEFileUtils.isWindows && arrayElement.isEmpty())
                this.set(i, "\"\"");
            else
                this.set(i, arrayElement);
        }

        if (logCommand) {
            LOGGER.debugWithFormat("Command list: %s", this.toString());
            LOGGER.infoWithFormat("Command to be executed: '%s'", this.join());
        }

        final ProcessBuilder pb = new ProcessBuilder(this);
        Map<String, String> pb_env = pb.environment();
        // DRARALIN is set only when a value for it is known.
        if (MAEFileUtils.draralin != null)
            pb_env.put("DRARALIN", MAEFileUtils.draralin);

        // Set the KNIME temp dir
        String tmpDir = DraralinUIPlugin.getPreference("temp.dir").trim();

        pb_env.put("DRARALIN_KNIME_TMPDIR", tmpDir);
        pb_env.put("DRARALIN_KNIME_SCRIPTS", MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS"));

        // Applied last, so caller entries override DRARALIN and the KNIME variables set above.
        if (envMap != null)
            envMap.forEach((key, value) -> pb_env.put(key, value));

        // Create the working dir, if it does not exist
        if (!workingDir.exists()) {
            LOGGER.infoWithFormat("The working directory '%s' for the subprocess does not exist. Creating the same.", workingDir.getAbsolutePath());
            // A failure is only logged; ProcessBuilder.start then throws an IOException for the
            // missing directory.
            if (!workingDir.mkdirs())
                LOGGER.errorWithFormat("Could not create the working directory '%s' for the subprocess.", workingDir.getAbsolutePath());
        }
        pb.directory(workingDir);

        // Appending the output and errors to the process output and error log files 
        Optional.ofNullable(outFile).ifPresent(file -> pb.redirectOutput(ProcessBuilder.Redirect.appendTo(file)));
        // Given files receive appended output; a redirected stream of the returned Process then
        // yields no data, so getOutput, which passes no files, is the way to capture the text.
        Optional.ofNullable(errFile).ifPresent(file -> pb.redirectError(ProcessBuilder.Redirect.appendTo(file)));
        return pb.start();
    }
}
