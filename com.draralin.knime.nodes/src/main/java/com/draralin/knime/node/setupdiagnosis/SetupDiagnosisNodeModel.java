/*
 * Runs a fixed series of environment checks for a KNIME node with no input and builds a report,
 * returning it as one table row. execute creates a fresh HTML document and calls the inspect
 * methods in a set order. Each of them appends a section to that shared m_document and may set the
 * shared status flag to false. execute then turns the HTML into plain text, writes a .txt and an
 * .html file, shows the HTML as the node view, and outputs the text together with the path of the
 * .txt file. The document has to exist before any inspect method runs, because all of them append
 * to it.
 */
package com.draralin.knime.node.setupdiagnosis;

import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.GlobalUtils;
import com.draralin.knime.util.Html2Text;
import com.draralin.knime.util.JobHost;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodCommandUtils;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.SchrodHTMLDocument;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.swing.text.html.HTML;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.Pair;

/**
 * Keeps per-run state in status and m_document, and execute sets both again at the start of every
 * run.
 */
public class SetupDiagnosisNodeModel extends SchroNodeModel {

	/**
	 * Zero inputs and one output. NUM_OUT_PORTS sets the size of the output arrays in both execute
	 * and configure.
	 */
	static final int NUM_IN_PORTS = 0;
	static final int NUM_OUT_PORTS = 1;

	static final String DRARALIN = "DRARALIN";
	/**
	 * inspectPath picks one of these three variables by platform: PATH on Windows,
	 * DYLD_LIBRARY_PATH on Darwin, and LD_LIBRARY_PATH otherwise.
	 */
	static final String LD_LIBRARY_PATH = "LD_LIBRARY_PATH";
	static final String PATH = "PATH";
	static final String DYLD_LIBRARY_PATH = "DYLD_LIBRARY_PATH";


	/**
	 * Set to true at the start of every execute and set to false by failing checks. Not every
	 * reported error clears it: a stopped job server, a standalone startup or a missing release
	 * name is only written to the report. execute reads it once, at the end, to decide whether to
	 * set a warning.
	 */
	boolean status = true;

	/**
	 * Stays null until execute creates it, so the inspect methods only work when they are called
	 * from execute.
	 */
	private SchrodHTMLDocument m_document = null;

	/**
	 * The jsc path is double-quoted so that a DRARALIN path containing spaces stays one command
	 * token.
	 */
	static final String JSC = MAEFileUtils.doubleQuoteString(MAEFileUtils.draralin + MAEFileUtils.separator + "jsc");

	/**
	 * numViews goes to the base class. The node name is set here and not in the settings.
	 */
	protected SetupDiagnosisNodeModel(int numViews) {
		super(NUM_IN_PORTS, NUM_OUT_PORTS, numViews);
		m_nodeName = "SetupDiagnosis";
		// The node does not require DRARALIN, because reporting a missing DRARALIN is itself
		// one of the checks.
		setAsFreeNode(true);
		requireDraralin(false);
	}

	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData) throws Exception {
		m_tempFileObj.setCleanAllWithJobname(false);
		// The field outlives a run, so without this reset a failure from an earlier run would
		// trigger the warning again.
		this.status = true;
		logger.info("Starting setup diagnosis...");

		this.m_document = new SchrodHTMLDocument();
		m_document.appendElement(HTML.Tag.H2, "Draralin setup diagnosis results");

		// The order of the checks sets the order of sections in the report. It also matters
		// because inspectSoftwareVersions runs the compatibility check only if status is still
		// true when it is reached.
		inspectEnvironments();

		inspectSoftwareVersions();

		inspectJobServerDetails();

		inspectStartupMode();

		inspectLicenses();

		inspectPythonServiceStatus();

		inspectPath();

		inspectTempDirs();

		inspectVMArguments();

		inspectSchrodMachid();

		inspectDraralinHostsInfo();
		
		logger.info("Completed setup diagnosis...");
		
		// Plain text is made only after every check has appended its section, so the text and the
		// HTML files hold the same report.
		Html2Text htmlToText = new Html2Text(this.m_document.toString());
		String plainText = htmlToText.getText();

		File outFile = null;
		File htmlFile = null;

		// If the Draralin temp dir is not writable, both files go to the system temp dir with
		// generated names.
		if (m_tempDir.canWrite()) {
			// Both names come from the job name, so a new run of the same job overwrites the
			// earlier files.
			outFile = new File(m_tempDir, m_jobname + ".txt");
			htmlFile = new File(m_tempDir, m_jobname + ".html");
		} else {
			outFile = File.createTempFile("SetupDiagnosis_", ".txt");
			htmlFile = File.createTempFile("SetupDiagnosis_", ".html");
		}

		// Only the HTML file is registered with m_tempFileObj. The path of the text file is passed
		// on in the output table.
		m_tempFileObj.addFile(htmlFile);

		// Creating the node data
		MAEFileUtils.writeStringToFile(outFile, plainText);
		logger.info("Diagnosis results are written to file: " + outFile.getAbsolutePath());

		// adding node view, maybe HTML
		clearAllViews();
		// The HTML is written after clearAllViews and before the ViewData is registered, so the
		// view always points to the current report.
		MAEFileUtils.writeStringToFile(htmlFile, this.m_document.toString());
		ViewData vData = new ViewData(this, htmlFile, m_viewDest.NODEVIEW, 0);
		vData.setHTML(true);
		m_views.add(vData);
		this.checkAndUpdateViews();

		// creating output port
		BufferedDataContainer bdc = m_exec.createDataContainer(createDataTableSpec());
		// The cell order has to match createDataTableSpec: the text-file cell for "Output" first,
		// then the path for "Results File".
		DataCell[] cells = { MAEFileUtils.createTextFileInstance(plainText),
				new StringCell(outFile.getAbsolutePath()) };

		DataRow row = new DefaultRow(new RowKey("Row0"), cells);
		bdc.addRowToTable(row);
		bdc.close();

		BufferedDataTable[] outputBT = new BufferedDataTable[NUM_OUT_PORTS];
		outputBT[0] = bdc.getTable();

		if (!status) {
			setWarningMessage("One of the diagnostic checks failed. See View for more details.");
		}

		return outputBT;
	}

	/**
	 * A missing DRARALIN clears status. A missing job-server startup message is reported but
	 * leaves status unchanged.
	 */
	private void inspectEnvironments() {
		m_document.appendElement(HTML.Tag.H3, "Environments");

		if (MAEFileUtils.draralin != null) {
			m_document.appendLine(String.format("DRARALIN = %s", MAEFileUtils.draralin));
		} else {
			m_document.appendErrorLine("DRARALIN is not set");
			status = false;
		}

		// JobServer status at startup
		m_document.appendLine("Jobserver status at startup:");
		// The message is trimmed, so a message made only of whitespace counts as not available.
		String jobserverStartupMessage = PythonUtils.getJobserverStartupMessage().trim();
		if (!jobserverStartupMessage.isEmpty()) {
			m_document.appendLine(jobserverStartupMessage);
		} else {
			m_document.appendErrorLine("Jobserver status not available.");
		}
	}

	/**
	 * The checks go in order: DRARALIN set, mmshare directory known, compatibility file present,
	 * product version readable. The first failure writes an error, clears status and returns, so
	 * the checks after it are skipped.
	 */
	private void inspectSoftwareVersions() throws Exception {
		m_document.appendLineBreak();
		m_document.appendElement(HTML.Tag.H3, "Software versions");

		// KNIME version
		m_document.appendLine(String.format("KNIME = %d.%d.%d", KNIMEConstants.MAJOR, KNIMEConstants.MINOR,
				KNIMEConstants.REV));

		// Draralin KNIME extensions version
		m_document.appendLine(String.format("Draralin KNIME extensions = %s",
				DraralinUIPlugin.draralinPluginVersion));

		String errorString = "Error in getting mmshare version.";

		if (!MAEFileUtils.isDraralinSet()) {
			m_document.appendErrorLine(errorString + " DRARALIN is not set.");
			status = false;
			return;
		}

		if (MAEFileUtils.mmshare_directory == null) {
			m_document.appendErrorLine(errorString + " mmshare installation is not found.");
			status = false;
			return;
		}

		File compatibility_file = new File(MAEFileUtils.mmshare_directory, "compatibility");
		if (!compatibility_file.exists()) {
			m_document.appendErrorLine(errorString + " compatibility file is missing.");
			status = false;
			return;
		}

		Optional<String> mmshareVersionOpt = SchrodFileUtils.getProductVersion("mmshare");

		if (mmshareVersionOpt.isPresent()) {
			m_document.appendLine(String.format("mmshare = %s", mmshareVersionOpt.get()));
			// The compatibility check is skipped when an earlier check has already cleared status.
			if (status) {
				checkVersionCompatibility();
			}
		} else {
			m_document.appendErrorLine(errorString);
			status = false;
			return;
		}
	}

	/**
	 * Compares the major.minor part of the plugin version with the release name. An empty release
	 * name is reported but leaves status unchanged. A mismatch clears status.
	 */
	private void checkVersionCompatibility() {

		if (PythonUtils.releaseName.isEmpty()) {
			m_document.appendErrorLine("Could not get DRARALIN Release name");
			return;
		}

		m_document.appendLine(String.format("Release name = %s", PythonUtils.releaseName));

		// The version is split on literal dots, and parseInt drops leading zeros. For example
		// "4.02.1" becomes "4.2".
		String[] pluginVersionArr = DraralinUIPlugin.draralinPluginVersion.split("\\.");
		String pluginVersion = String.format("%d.%d", Integer.parseInt(pluginVersionArr[0]),
				Integer.parseInt(pluginVersionArr[1]));

		// The first two characters are dropped and dashes become dots. For example "ab4-2" becomes
		// "4.2", which is then compared with the plugin's major.minor.
		String releaseVersion = PythonUtils.releaseName.substring(2).replace('-', '.');

		if (!pluginVersion.equals(releaseVersion)) {
			m_document.appendErrorLine(
					"Draralin KNIME extensions version is not compatible with mmshare version. It is strongly recomended to use the same version for the extensions and the Draralin suite it is linked to.");
			status = false;
		}
	}

	@SuppressWarnings("unused")
	private void inspectJobServerDetails() {
		m_document.appendElement(HTML.Tag.H3, "Jobserver details");
		String cmdStr = "local-server-status";
		SCommand serverStatusCommand = new SCommand(Arrays.asList(JSC, cmdStr));

		String serverStatus = "";

		try {
			// Only standard output, the first element of the pair, is used. Standard error is
			// ignored.
			serverStatus = serverStatusCommand.getOutput(m_tempDir).getFirst().trim();
		} catch (IOException | InterruptedException e) {
			m_document.appendErrorLine("Error in getting the output of 'jsc " + cmdStr + "'");
			logger.warn(e.getMessage());
			status = false;
			return;
		}

		// A STOPPED server is shown in red but does not clear status.
		if (serverStatus.contains("STOPPED")) {
			m_document.appendErrorLine(serverStatus);
		} else {
			m_document.appendMultilineText(serverStatus);
		}

		cmdStr = "cert list";
		SCommand certListCommand = new SCommand(Arrays.asList(JSC, "cert", "list"));

		String certListString = "";

		try {
			certListString = certListCommand.getOutput(m_tempDir).getFirst().trim();
		} catch (IOException | InterruptedException e) {
			m_document.appendErrorLine("Error in getting the output of 'jsc " + cmdStr + "'");
			logger.warn(e.getMessage());
			status = false;
			return;
		}

		// The first line of the cert list output is treated as a header and printed as it is.
		boolean firstLine = true;
		for (String line : certListString.split("\n")) {
			line = line.trim();
			if (firstLine) {
				m_document.appendLineBreak();
				m_document.appendLine(line);
				firstLine = false;
			} else {
				// lines of the form host:port name a job server
				if (!Pattern.matches(".+?:\\d+?", line)) {
					m_document.appendLine(line);
				} else {
					// Pattern.matches has to match the whole line, so "host:8080" is queried,
					// while "host:8080 extra" or "host" is printed verbatim.
					SCommand serverInfoCommand = new SCommand(Arrays.asList(JSC, "server-info", line));
					String serverInfoString = "";
					try {
						serverInfoString = serverInfoCommand.getOutput(m_tempDir).getFirst().trim();
					} catch (IOException | InterruptedException e) {
						m_document.appendErrorLine("Error in getting the output of 'jsc " + "server-info " + line + "'");
						logger.warn(e.getMessage());
						status = false;
					}

					m_document.appendLineBreak();
					m_document.appendMultilineText(serverInfoString);
				}
			}
		}

	}

	@SuppressWarnings("unused")
	private void appendKNIMEServerVersion() throws IOException, InterruptedException {
		String command = "curl -i https://knime.server.example/knime/rest -k";
		String output = SchrodCommandUtils.getCommandOutput(command, m_tempDir).getFirst();
	}

	/**
	 * Only a DRARALIN_KNIME_STARTUP value of exactly "1" counts as a start through the startup
	 * script. Anything else, including an unset variable, is shown as an error but leaves status
	 * unchanged. Batch mode is checked before server execution.
	 */
	private void inspectStartupMode() {
		// startup script
		String isStartupScript = System.getenv("DRARALIN_KNIME_STARTUP");
		m_document.appendLineBreak();
		if (isStartupScript != null && isStartupScript.equals("1")) {
			m_document.appendBoldText("KNIME is started through startup script");
		} else {
			m_document.appendErrorLine("KNIME is started as a standalone program");
		}
		m_document.appendLineBreak();

		if (GlobalUtils.isBatchMode()) {
			m_document.appendBoldText("Workflow runs in batch");
		} else if (GlobalUtils.isServerExecution()) {
			m_document.appendBoldText("Workflow runs on KNIME Server");
		} else {
			m_document.appendBoldText("Workflow runs in the Workbench");
		}
		m_document.appendLineBreak();

	}

	private void inspectLicenses() {
		m_document.appendElement(HTML.Tag.H3, "Checking Licenses");

		// This returns without clearing status; the missing DRARALIN is already counted by the
		// earlier checks.
		if (!MAEFileUtils.isDraralinSet()) {
			m_document.appendErrorLine("License checking aborted as DRARALIN is not set.");
			return;
		}

		// An empty MMLIBS error string means the checkout succeeded. A failure adds the extended
		// license diagnosis before status is cleared.
		if (PythonService.MMLIBS_LICENSE_ERROR.isEmpty()) {
			m_document.appendLine("MMLIBS license has been checked out successfully.");
		} else {
			m_document.appendErrorLine("Error in checking out MMLIBS license:");
			m_document.appendErrorLine(PythonService.MMLIBS_LICENSE_ERROR);
			appendLicenseFailureDiagnosis();
			status = false;
		}

		if (DraralinUIPlugin.getHasLicense()) {
			m_document.appendLine("KNIME_MAIN license has been checked out successfully.");
		} else {
			m_document.appendErrorLine("Error in checking out KNIME_MAIN license:");
			m_document.appendErrorLine(PythonUtils.getLicErrMsg());
			status = false;
		}
	}

	/**
	 * Records the user name and SCHROD_LICENSE_FILE, then runs the licadmin and lictest commands
	 * through appendCommandOutput. Each command string is used as its own heading.
	 */
	private void appendLicenseFailureDiagnosis() {
		m_document.appendElement(HTML.Tag.H3, "License diagnosis output");
		m_document.appendLine("Username:" + System.getProperty("user.name"));
		String schrodLicenseFile = System.getenv("SCHROD_LICENSE_FILE");
		if (schrodLicenseFile == null) {
			schrodLicenseFile = "<not set>";
		}
		m_document.appendLine("SCHROD_LICENSE_FILE:" + schrodLicenseFile);
		// The quoted DRARALIN path and the separator are put directly in front of the tool name,
		// so the command string stays one line that can be split.
		String command = String.format("%s%slicadmin STAT",
				MAEFileUtils.doubleQuoteString(MAEFileUtils.draralin), MAEFileUtils.separator);
		m_document.appendElement(HTML.Tag.H3, command);
		appendCommandOutput(command);
		command = String.format("%slictest -d -l MMLIBS", MAEFileUtils
				.doubleQuoteString(MAEFileUtils.DRARALIN_UTILITIES));
		m_document.appendElement(HTML.Tag.H3, command);
		appendCommandOutput(command);
	}

	/**
	 * If the service is down and DRARALIN is set, this check also calls PythonService.start(), so
	 * running the diagnosis can start the service. Status is cleared in both not-running cases,
	 * even after the restart.
	 */
	private void inspectPythonServiceStatus() throws IOException, InterruptedException {
		m_document.appendElement(HTML.Tag.H3, "Checking the status of python service");

		if (PythonService.checkServerStatus()) {
			m_document.appendLine("Python service is running");
		} else {
			if (!MAEFileUtils.isDraralinSet()) {
				m_document.appendErrorLine("Python service is not running as DRARALIN is not set.");
			} else {
				m_document.appendErrorLine("Python service is not running.");

				// restart the service again
				PythonService.start();

				String message = "Triggered a service restart now. It might take a while for the service to be up and running.";
				logger.info(message);
				m_document.appendErrorLine(message);
			}
			status = false;
		}
	}

	/**
	 * The mmshare path check needs the Python service to be running, because mmshareExecDir comes
	 * from PythonUtils. On Windows it also looks for unxutils in PATH.
	 */
	private void inspectPath() throws Exception {
		String pathEnv = LD_LIBRARY_PATH;
		if (MAEFileUtils.isWindows) {
			pathEnv = PATH;
		} else if (MAEFileUtils.isDarwin) {
			pathEnv = DYLD_LIBRARY_PATH;
		}
		String libraryPath = MAEFileUtils.getenv(pathEnv);

		m_document.appendElement(HTML.Tag.H3, "Checking the path");

		if (!PythonService.checkServerStatus()) {
			m_document.appendErrorLine("MMSHARE path check failed as the python service is not running.");
			status = false;
		} else {
			if (MAEFileUtils.isDraralinSet()) {
				if (!PythonUtils.mmshareExecDir.isEmpty()) {
					String mmshare_exec_dir = PythonUtils.mmshareExecDir;
					File mmshare_exec_FILE = new File(mmshare_exec_dir);
					// The lib directory is derived from the exec directory. For example,
					// "/a/mmshare/bin/Linux-x86_64" has grandparent "/a/mmshare", and its tail
					// from the last "bin" becomes "lib/Linux-x86_64", which gives
					// "/a/mmshare/lib/Linux-x86_64".
					String mmshare_lib_dir = mmshare_exec_FILE.getParentFile().getParent() + MAEFileUtils.separator
							+ mmshare_exec_dir.substring(mmshare_exec_dir.lastIndexOf("bin")).replaceFirst("bin",
									"lib");

					// Windows checks the exec directory itself. Other platforms check the derived
					// lib directory.
					String mmshare_path = MAEFileUtils.isWindows ? mmshare_exec_dir : mmshare_lib_dir;
					if ((new File(mmshare_path)).exists()) {
						m_document.appendLine(String.format("The path %s exists.", mmshare_path));
					} else {
						m_document.appendErrorLine(String.format("The path %s does not exist.", mmshare_path));
						status = false;
					}
				} else {
					m_document.appendErrorLine("Could not get path.");
					status = false;
				}
			} else {
				m_document.appendErrorLine("Could not check path, as $DRARALIN is not set.");
				status = false;
			}
		}
		if (MAEFileUtils.isWindows) {
			// This is a plain, case-sensitive substring test. An unset variable counts as unxutils
			// being absent.
			if (libraryPath != null && libraryPath.indexOf("unxutils") >= 0) {
				m_document.appendLine(String.format("unxutils is in %s", pathEnv));
			} else {
				m_document.appendErrorLine(String.format("unxutils is not in %s", pathEnv));
				status = false;
			}
		}
	}

	/**
	 * Used percent is (total − usable) / total × 100, rounded. For example, 100 GB total with 25
	 * GB usable shows 75 %. A total of zero gives 0.0/0 = NaN, which Math.round turns into 0.
	 */
	private void inspectDiskUsage(File directory) {
		m_document.appendLine(String.format("Total disk space : %s",
				SchrodFileUtils.readableFileSize(directory.getTotalSpace())));
		m_document.appendLine(String.format("Available disk space : %s",
				SchrodFileUtils.readableFileSize(directory.getUsableSpace())));
		double used_percent = ((double) (directory.getTotalSpace() - directory.getUsableSpace()))
				/ (directory.getTotalSpace()) * 100.0;
		m_document.appendLine(String.format("Used : %d %%", (int) Math.round(used_percent)));
	}

	/**
	 * Reports on both java.io.tmpdir and the node's m_tempDir: whether there is a draralin.hosts
	 * file, whether the directory is writable and its disk usage. Only m_tempDir is also checked
	 * for being listable.
	 */
	private void inspectTempDirs() {
		m_document.appendElement(HTML.Tag.H3, "Temporary directories and disk space usage");

		String knimeTempDir = System.getProperty("java.io.tmpdir");
		File knimeTempDirFILE = new File(knimeTempDir);
		m_document.appendLine(String.format("KNIME temporary directory : '%s'", knimeTempDir));

		// A draralin.hosts file here is only noted, not treated as an error.
		if ((new File(knimeTempDirFILE, "draralin.hosts")).exists()) {
			m_document.appendLine(String.format("%s file found in KNIME temporary directory.", "draralin.hosts"));
		}

		if (!knimeTempDirFILE.canWrite()) {
			m_document.appendErrorLine(
					"Write permission is denied on this directory. Please select a different directory (with write permission) from Preferences.");
			status = false;
		}

		inspectDiskUsage(knimeTempDirFILE);

		m_document.appendLine(String.format("Draralin temporary directory : '%s'", m_tempDir.getAbsolutePath()));

		if ((new File(m_tempDir, "draralin.hosts")).exists()) {
			m_document
					.appendLine(String.format("%s file found in Draralin temporary directory.", "draralin.hosts"));
		}

		if (!m_tempDir.canWrite()) {
			m_document.appendErrorLine(
					"Write permission is denied on this directory. Please select a different directory (with write permission) from Preferences.");
			status = false;
		}

		// listFiles returns null when the path is not a directory or when an I/O error occurs.
		if (m_tempDir.listFiles() == null) {
			m_document.appendErrorLine(
					"Could not list the files under this directory. Please select a different directory (with proper permissions) from Preferences.");
			status = false;
		}
		inspectDiskUsage(m_tempDir);
	}

	/**
	 * Reports only -Xms, -Xmx and -XX:MaxPermSize arguments. If none was passed, the section stays
	 * empty. This check never changes status.
	 */
	private void inspectVMArguments() {
		m_document.appendElement(HTML.Tag.H3, "VM arguments");

		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> inputArgs = runtimeMxBean.getInputArguments();

		for (String vmarg : inputArgs) {
			if (vmarg.startsWith("-Xms")) {
				m_document.appendLine(String.format("Minimum heap size : %s", vmarg));
			} else if (vmarg.startsWith("-Xmx")) {
				m_document.appendLine(String.format("Maximum heap size : %s", vmarg));
			} else if (vmarg.startsWith("-XX:MaxPermSize")) {
				m_document.appendLine(String.format("Maximum PermGen space : %s", vmarg));
			}
		}
	}

	/**
	 * A missing DRARALIN skips machid without clearing status.
	 */
	private void inspectSchrodMachid() {
		m_document.appendElement(HTML.Tag.H3, "$DRARALIN/machid output");

		if (!MAEFileUtils.isDraralinSet()) {
			m_document.appendErrorLine("Could not execute machid as DRARALIN is not set.");
			return;
		}

		String command = String.format("%s%smachid",
				MAEFileUtils.doubleQuoteString(MAEFileUtils.draralin), MAEFileUtils.separator);
		appendCommandOutput(command);
	}
	
	private void inspectDraralinHostsInfo() {
		m_document.appendElement(HTML.Tag.H3, "Draralin Hosts");
		// An empty hosts-file string means no draralin.hosts was found, and the table is
		// skipped.
		if(JobHostManager.draralinHostsFile().isEmpty()) {
			m_document.appendErrorLine("No schodinger.hosts file information available");
			return;
		}
		
		m_document.appendLine(String.format("schodinger.hosts file: %s",JobHostManager.draralinHostsFile()));
		m_document.appendLineBreak();
		m_document.appendLine("Hosts list:");
		// add table headers
		StringBuilder hostsTable = new StringBuilder("");
		hostsTable.append("<table>");
		
		String tableRowForm = "<tr> <th>Name</th> <th>Host</th> <th>Processors</th> <th>TempDir</th> </tr>";
		hostsTable.append(String.format(tableRowForm));
		
		String tableDataRowForm = "<tr> <td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td> </tr>";
		for(JobHost jHost : JobHostManager.getHosts()) {
			// The PRIMARY_HOST and SECONDARY_HOST entries are left out of the table.
			if(!jHost.getName().equals("PRIMARY_HOST") && !jHost.getName().equals("SECONDARY_HOST")) {
				// A host without a temp directory gets an empty cell.
				String jHostTempDir = jHost.tmpdir().isPresent()?jHost.tmpdir().get().getAbsolutePath():"";
				hostsTable.append(String.format(tableDataRowForm,jHost.getName(),jHost.getHost(),jHost.getNProcs(),jHostTempDir));
			}
		}
		hostsTable.append("</table>");
		
		// The table is added as raw HTML, so that it shows up as a table in the view and in the
		// text conversion.
		m_document.appendHtml(hostsTable.toString());
	}

	/**
	 * Runs one command in m_tempDir and appends its standard output and standard error, in that
	 * order.
	 */
	private void appendCommandOutput(String commandStr) {
		// A missing DRARALIN or an unwritable temp dir is reported per command without clearing
		// status. Only an execution failure clears it.
		if (!MAEFileUtils.isDraralinSet() || !m_tempDir.canWrite()) {
			if (!MAEFileUtils.isDraralinSet()) {
				{
					m_document.appendErrorLine(
							String.format("Could not execute '%s', as $DRARALIN is not set.", commandStr));
				}
			} else if (!m_tempDir.canWrite()) {
				m_document.appendErrorLine(String.format(
						"Could not execute '%s', as Draralin temporary directory '%s' is not writable.", commandStr,
						this.m_tempDir.getAbsolutePath()));
			}
		} else {
			try {
				// The whole command string goes to SCommand as one string, so the quoting added by
				// the callers keeps paths with spaces together.
				SCommand command = new SCommand(commandStr);
				Pair<String, String> cmdOutErr = command.getOutput(m_tempDir);

				m_document.appendMultilineText(cmdOutErr.getFirst());
				m_document.appendMultilineText(cmdOutErr.getSecond());

			} catch (IOException | InterruptedException e) {
				// An execution failure prints the stack trace, writes an error line and clears
				// status. The report then continues with the next check.
				e.printStackTrace();
				m_document.appendErrorLine(String.format("Error in executing '%s'", commandStr));
				status = false;
			}
		}
	}

	/**
	 * Nothing to reset here, because execute sets status and m_document again itself.
	 */
	@Override
	protected void reset() {
	}

	/**
	 * configure and execute both build their spec here, so the announced columns and the written
	 * row always agree: "Output" as a text file and "Results File" as a string.
	 */
	private DataTableSpec createDataTableSpec() {

		DataColumnSpec[] dcs = new DataColumnSpec[2];
		int numCols = 2;

		DataColumnSpecCreator dcsc = null;

		dcsc = new DataColumnSpecCreator("Output", TextFileCell.TYPE);
		dcs[0] = dcsc.createSpec();

		dcsc = new DataColumnSpecCreator("Results File", StringCell.TYPE);
		dcs[1] = dcsc.createSpec();

		return new DataTableSpec(dcs);
	}

	/**
	 * With no inputs, the output spec is fixed and known before execution.
	 */
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException {

		DataTableSpec[] dts = new DataTableSpec[NUM_OUT_PORTS];

		dts[0] = createDataTableSpec();

		return dts;
	}

	/**
	 * The node has no settings, so saving, loading and validating do nothing.
	 */
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
	}

	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
	}

	@Override
	protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
	}
}
