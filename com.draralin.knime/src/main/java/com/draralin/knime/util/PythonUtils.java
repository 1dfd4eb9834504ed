package com.draralin.knime.util;

import com.draralin.knime.port.connection.ConnectionInformation;
import com.draralin.knime.service.LDItems;
import com.draralin.knime.service.SJSONRequest;
import com.draralin.knime.service.SJSONResponse;
import com.draralin.knime.service.DraralinHosts;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.knime.core.node.NodeLogger;

/**
 * Two request styles are used: SJSONRequest for structured replies, and PythonService.sendRequest
 * for space-separated plain-text commands whose replies mostly start with a status word. Cached
 * values live in static fields shared by every caller.
 */
public class PythonUtils {
	public static NodeLogger logger = NodeLogger.getLogger(PythonUtils.class);

	// Whether the KNIME license has been checked out.
	private static boolean hasLicense = false;
	// Error message reported when checking out the license.
	private static String licErrMsg = "";
	// Application data release directory, fetched from Python.
	public static String appdataReleaseDir = "";
	// Draralin Suite current release name, fetched from Python.
	public static String releaseName = "";
	// Draralin exec directory, fetched from Python.
	public static String mmshareExecDir = "";
	// Number of cores to be provided to the submitted jobs.
	public static int numProcs = 1;

	// jobserver startup message received at server initiation
	private static String jobserverMessageAtStartup = "";

	/**
	 * Status words at the start of plain-text replies, compared exactly and case-sensitively.
	 */
	public final static String SUCCESS = "SUCCESS";

	public final static String FAILURE = "FAILURE";

	public final static String GET_FFLD_NAME = "GET_FFLD_NAME";

	public final static String GET_KNIME_PROTOCOLS = "GET_KNIME_PROTOCOLS";

	/**
	 * Matches the literal command name used in getLDProjects, so change both together.
	 */
	public final static String GET_LD_PROJECTS = "GET_LD_PROJECTS";

	// get the list of properties in Part1 blocks from the CT file (given as input)
	public final static String GET_CT_PROPERTIES = "GET_CT_PROPERTIES";

	// get the properties in the sequence block of a PSP file (given as input)
	public final static String GET_PSP_SEQ_PROPERTIES = "GET_PSP_SEQ_PROPERTIES";

	// Locate Pymol executable ( or shortcut)
	public final static String LOCATE_PYMOL = "LOCATE_PYMOL";

	// Query the version of the jobserver
	public final static String JOBSERVER_VERSION = "JOBSERVER_VERSION";

	// function to check if jobID is of jobserver type
	public final static String IS_JOBSERVER_JOB = "IS_JOBSERVER_JOB";

	// Kill a job
	public final static String JOB_KILL = "JOB_KILL";

	// (jobid) Check if the job with the ID passed to it succeeded or not.
	public final static String JOB_SUCCEEDED = "JOB_SUCCEEDED";

	// Sets a running index in the order they appear in the MAE property.
	public final static String SET_MOLECULE_INDEX = "SET_MOLECULE_INDEX";

	// Generate MCS smiles.
	public final static String LIGALIGN_GENERATE_MCS = "LIGALIGN_GENERATE_MCS";

	public final static String HEARTBEAT = "HEARTBEAT";

	public final static String SHUTDOWN = "SHUTDOWN";

	// Check whether a feature flag is enabled.
	public final static String IS_FEATUREFLAG_ENABLED = "IS_FEATUREFLAG_ENABLED";

	// Maestro python API command for generating 2D structure image.
	public static final String GET2D = "GET2D";

	public static final String SHOW_PYTHON_PANEL = "SHOW_PYTHON_PANEL";

	// Like SHOW_PYTHON_PANEL, but the request can carry a dynamic number of
	// arguments.
	public static final String DYNAMIC_PYTHON_PANEL = "DYNAMIC_PYTHON_PANEL";

	/**
	 * Panel name tokens passed to showPythonPanel. The string value, not the field name, is what
	 * goes into the request.
	 */
	public static final String PANEL_RESIDUE_SCANNING = "RESIDUE_SCANNING";

	public static final String PANEL_CONFORMER_CLUSTER = "CONFORMER_CLUSTER";

	public static final String PANEL_SHAPE_SCREENING = "SHAPE_SCREENING";

	public static final String PANEL_PHASE_SCREENING = "PHASE_SCREENING";

	public static final String PANEL_IFD = "IFD";

	public static final String PANEL_STRAIN_RESCORE = "STRAIN_RESCORE";

	public static final String PANEL_LIGPREP = "LIGPREP";

	public static final String PANEL_EPIKX = "EPIKX";

	public static final String PANEL_AUTOQSAR_BUILD = "AUTOQSAR_BUILD";

	public static final String PANEL_AUTOQSAR_PREDICT = "AUTOQSAR_PREDICT";

	public static final String PANEL_CONFGENX = "CONFGENX";

	public static final String PANEL_COVALENT_DOCKING = "COVALENT_DOCKING";

	public static final String PANEL_SYSTEM_BUILDER = "SYSTEM_BUILDER";

	public final static String PANEL_MOLECULAR_DYNAMICS = "MOLECULAR_DYNAMICS";

	public final static String PANEL_BIOISOSTERE_REPLACEMENT = "BIOISOSTERE_REPLACEMENT";

	public final static String PANEL_GLIDE_LIGAND_DOCKING = "GLIDE_LIGAND_DOCKING";

	public final static String PANEL_REACTION_BASED_ENUM = "REACTION_BASED_ENUM";

	public static final String PANEL_LD_IMPORT = "LD_IMPORT";

	public static final String PANEL_LD_EXPORT = "LD_EXPORT";

	public static final String PANEL_2D_SKETCHER = "2D_SKETCHER";

	public static final String PANEL_LIGAND_ALIGNMENT = "LIGAND_ALIGNMENT";

	public static final String PANEL_PPW2 = "PPW2";

	public static final String PANEL_DEEPAUTOQSAR_BUILD = "DEEPAUTOQSAR_BUILD";

	public static final String PANEL_DEEPAUTOQSAR_PREDICT = "DEEPAUTOQSAR_PREDICT";

	/**
	 * The checkout result is cached: once it succeeds, later calls return at once until
	 * resetLicense. A failed reply leaves hasLicense false so the next call tries again. No reply
	 * at all changes neither the flag nor the last error message.
	 */
	public static void checkoutLicense() {
		if (hasLicense()) {
			return;
		}

		logger.info("Checking out KNIME license...");
		long startTime = System.currentTimeMillis();
		Optional<SJSONResponse> responseOpt = SJSONRequest.create("LICENSE_CHECKOUT").send();
		responseOpt.ifPresent(response -> {
			if (response.success()) {
				hasLicense = true;
				logger.info(response.message());
			} else {
				hasLicense = false;
				licErrMsg = response.message();
			}
		});
		logger.infoWithFormat("Time taken for license checkout: %s", MAEFileUtils.getElapsedTime(startTime));
	}

	/**
	 * Does not clear hasLicense. Call resetLicense as well if a later checkout must ask Python
	 * again.
	 */
	public static void checkinLicense() {
		SJSONRequest.create("LICENSE_CHECKIN").send();
	}

	public static boolean hasLicense() {
		return hasLicense;
	}

	public static void resetLicense() {
		hasLicense = false;
	}

	public static String getLicErrMsg() {
		return licErrMsg;
	}

	public static String getAppdataReleaseDir() {
		// Cached once non-blank. A failed or missing reply leaves the empty string, so the next
		// call asks Python again.
		if (!appdataReleaseDir.isBlank()) {
			return appdataReleaseDir;
		}

		Optional<SJSONResponse> responseOpt = SJSONRequest.create("APPDATA_RELEASE_DIR").send();
		responseOpt.ifPresent(response -> {
			if (response.success()) {
				appdataReleaseDir = response.stringData();
			}
		});
		return appdataReleaseDir;
	}

	public static String getReleaseName() {
		// Same caching rule as getAppdataReleaseDir: a blank value is fetched again on every call.
		if (!releaseName.isBlank()) {
			return releaseName;
		}

		Optional<SJSONResponse> responseOpt = SJSONRequest.create("RELEASE_NAME").send();
		responseOpt.ifPresent(response -> {
			if (response.success()) {
				releaseName = response.stringData();
			}
		});
		return releaseName;
	}

	public static String getMmshareExecDir() {
		// Uses isEmpty, not isBlank like the two getters above, so a whitespace-only reply is
		// cached here.
		if (!mmshareExecDir.isEmpty()) {
			return mmshareExecDir;
		}

		Optional<SJSONResponse> responseOpt = SJSONRequest.create("MMSHARE_EXEC_DIR").send();
		responseOpt.ifPresent(response -> {
			if (response.success()) {
				mmshareExecDir = response.stringData();
			}
		});
		return mmshareExecDir;
	}

	/**
	 * Not cached, so each call asks Python. The result is empty when there is no reply or the
	 * reply reports failure.
	 */
	public static Optional<DraralinHosts> getDraralinHosts() {
		Optional<SJSONResponse> responseOpt = SJSONRequest.create("DRARALIN_HOSTS").send();
		if (responseOpt.isEmpty()) {
			return Optional.empty();
		}

		SJSONResponse response = responseOpt.get();
		if (response.success()) {
			return Optional.of(new DraralinHosts(response.jsonObjectData()));
		}

		return Optional.empty();
	}

	public static int getNumTrajFrames(String trajDir) {
		SJSONRequest request = SJSONRequest.create("TRAJ_FRAMES_COUNT");
		request.addData(SchrodFileUtils.preparePath(trajDir));

		// A result of 0 covers no reply, a failed reply and a real zero-frame count alike.
		int numFrames = 0;
		Optional<SJSONResponse> responseOpt = request.send();
		if (responseOpt.isEmpty()) {
			return numFrames;
		}

		SJSONResponse response = responseOpt.get();
		if (response.success()) {
			numFrames = response.intData();
		}

		return numFrames;
	}

	/**
	 * Get last jobserver start up message
	 */
	public static String getJobserverStartupMessage() {
		return jobserverMessageAtStartup;
	}

	/**
	 * Starts the jobserver daemon and keeps the message of the response.
	 * 
	 * @return true if the jobserver was started or is running
	 */
	public static boolean startJobserver() {
		Optional<SJSONResponse> responseOpt = SJSONRequest.create("START_JOBSERVER").send();
		if (responseOpt.isEmpty()) {
			return false;
		}

		SJSONResponse response = responseOpt.get();
		// The message is stored even on failure, so getJobserverStartupMessage can report why
		// startup failed. With no reply the previous message stays.
		jobserverMessageAtStartup = response.message();
		boolean isSuccess = response.success();
		if (isSuccess) {
			logger.info(jobserverMessageAtStartup);
		}
		return isSuccess;
	}

	/**
	 * Adds required live design connection data as jsondata to the request.
	 */
	private static void addLDConnectionData(SJSONRequest request, ConnectionInformation cInfo) {
		// The host is always sent. SSO mode sends only the token; otherwise the user name and
		// password are sent, never both.
		request.addData("host", cInfo.getHost());
		if (cInfo.ssoMode()) {
			request.addData("token", cInfo.getSSOToken());
		} else {
			request.addData("username", cInfo.getUser());
			request.addData("password", cInfo.getPassword());
		}
	}

	/**
	 * Gets all the Live design projects available for the login credentials
	 */
	public static LDItems getLDProjects(ConnectionInformation cInfo) {
		SJSONRequest request = SJSONRequest.create("GET_LD_PROJECTS");
		addLDConnectionData(request, cInfo);

		logger.infoWithFormat("Fetching projects from %s", cInfo.getHost());
		long startTime = System.currentTimeMillis();
		Optional<SJSONResponse> responseOpt = request.send(false, true);
		logger.debugWithFormat("Time taken to fetch projects: %s", MAEFileUtils.getElapsedTime(startTime));

		// Returns null, not an empty LDItems, when there is no reply or the reply fails, so
		// callers must check.
		LDItems projects = null;
		if (responseOpt.isEmpty()) {
			return projects;
		}

		SJSONResponse response = responseOpt.get();
		if (response.success()) {
			projects = new LDItems(response.jsonArrayData());
		}

		return projects;
	}

	/**
	 * Gets all the Live design protocols available for the login credentials
	 */
	public static LDItems getLDProtocols(ConnectionInformation cInfo, String regex) {
		SJSONRequest request = SJSONRequest.create("GET_LD_PROTOCOLS");
		addLDConnectionData(request, cInfo);

		// A null regex omits the query key entirely rather than sending an empty one.
		if (regex != null) {
			request.addData("query", regex);
		}

		logger.infoWithFormat("Fetching protocols from %s", cInfo.getHost());
		long startTime = System.currentTimeMillis();
		Optional<SJSONResponse> responseOpt = request.send(false, true);
		logger.debugWithFormat("Time taken to fetch protocols: %s", MAEFileUtils.getElapsedTime(startTime));

		// Same null contract as getLDProjects.
		LDItems protocols = null;
		if (responseOpt.isEmpty()) {
			return protocols;
		}

		SJSONResponse response = responseOpt.get();
		if (response.success()) {
			protocols = new LDItems(response.jsonArrayData());
		}

		return protocols;
	}

	/**
	 * Gets id for the given live design protocol.
	 */
	public static String getLDProtocolId(ConnectionInformation cInfo, String protocolName) {
		SJSONRequest request = SJSONRequest.create("GET_LD_PROTOCOL_ID");
		addLDConnectionData(request, cInfo);
		request.addData("protocol_name", protocolName);

		logger.infoWithFormat("Fetching protocol id for protocol '%s' from %s", protocolName, cInfo.getHost());
		long startTime = System.currentTimeMillis();
		Optional<SJSONResponse> responseOpt = request.send(false, true);
		logger.debugWithFormat("Time taken to fetch protocol id: %s", MAEFileUtils.getElapsedTime(startTime));

		// An empty string signals no reply or a failed reply.
		String protocolId = "";
		if (responseOpt.isEmpty()) {
			return protocolId;
		}

		SJSONResponse response = responseOpt.get();
		if (response.success()) {
			protocolId = response.stringData();
		}

		return protocolId;
	}

	/**
	 * Get image of the structure
	 * 
	 * @param structure
	 *          this parameter can be either a smile string or the contents of a
	 *          ct/mae/pdb file.
	 * @param extn
	 *          the extension for structure type
	 * @param width
	 *          width of the output image
	 * @param height
	 *          height of the output image
	 */
	public static BufferedImage get2DImage(String structure, String extn, int width, int height) {
		long startTime = System.currentTimeMillis();
		String tmpDir = DraralinUIPlugin.getPreference("temp.dir");
		String imgExt = ".png";

		File tmpDirFile = new File(tmpDir);
		BufferedImage buffImg = null;
		File inFile = null;
		File outFile = null;
		String request = "";

		try {
			// Creating input and output files
			outFile = new File(tmpDir + MAEFileUtils.separator + "PythonUtils_" + MAEFileUtils.randomAsciiString(5) + imgExt);

			if (!extn.equals(".smi")) {
				inFile = File.createTempFile("PythonUtils_", extn, tmpDirFile);
				// Writing to input file
				FileWriter fw = new FileWriter(inFile);

				try {
					// Content for .mae goes through writeSchroCellString, and every other extension is
					// written verbatim.
					if (extn.equals(".mae"))
						MAEFileUtils.writeSchroCellString(true, structure, fw, false, null, null, null, null);
					else
						fw.write(structure);
				} finally {
					fw.close();
				}

				// File input goes to Python as two single-quoted converted paths followed by width
				// and height as plain numbers, e.g. GET2D '<in>' '<out>' 300 200.
				request = String.format("GET2D '%s' '%s' %s %s", MAEFileUtils.convertFileName(inFile.getAbsolutePath()),
						MAEFileUtils.convertFileName(outFile.getAbsolutePath()), width, height);
			} else { // If Smiles string
				// A SMILES string is sent bare, not quoted, so it must not contain spaces. It is
				// the only GET2D argument not wrapped in quotes.
				request = String.format("GET2D %s '%s' %s %s", structure, MAEFileUtils.convertFileName(outFile.getAbsolutePath()), width, height);
			}

			PythonService.sendRequest(request);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Converting outFile to buffered image
		try {
			// Python is expected to write the PNG to outFile. If it did not, or the request
			// failed, buffImg stays null and the caller gets null.
			if (outFile.exists())
				buffImg = ImageIO.read(outFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// deleting input/output file
		if (inFile != null && inFile.exists()) {
			inFile.delete();
		}

		if (outFile != null && outFile.exists()) {
			outFile.delete();
		}

		// Converts milliseconds to seconds, e.g. 1500 ms is logged as 1.5 seconds.
		logger.debug("Completed time " + (double) (System.currentTimeMillis() - startTime) / 1000 + " seconds");
		return buffImg;
	}

	/**
	 * Sets a running index in the order they appear in the MAE property.
	 * 
	 * @param indexProperty
	 *          name of property to put the integer index in
	 * @param inputFile
	 *          input MAE file
	 * @param outputFile
	 *          output MAE file
	 * @return boolean
	 */
	public static boolean setMoleculeIndex(String indexProperty, String inputFile, String outputFile) {
		// The property name and paths are inserted unquoted after preparePath. The method returns
		// true only for a reply exactly equal to SUCCESS, with no trimming.
		String request = String.format("%s %s %s %s", SET_MOLECULE_INDEX, indexProperty,
				SchrodFileUtils.preparePath(inputFile), SchrodFileUtils.preparePath(outputFile));

		String response = PythonService.sendRequest(request);

		return response.equals(SUCCESS);
	}

	/**
	 * 
	 * Function to get the version of the jobserver running at the given address
	 * 
	 * @return the jobserver version, or an empty string if none could be found
	 */
	public static String jobserverVersion(String serverAddress) {
		String request = String.format("%s %s", JOBSERVER_VERSION, serverAddress);

		String response = PythonService.sendRequest(request);

		// Replies look like STATUS:text. The limit of 2 keeps any further colons inside the text,
		// e.g. 'FAILURE:a:b' splits into 'FAILURE' and 'a:b'.
		String[] responseArr = response.split(":", 2);
		String status = responseArr[0];
		String message = responseArr.length > 1 ? responseArr[1] : "";

		// An explicit FAILURE status yields an empty string. Any other status returns the
		// text after the first colon, or an empty string if there is no colon.
		if (status.equals(FAILURE)) {
			logger.warn(message);
			return "";
		}

		return message;
	}

	/**
	 * 
	 * Function to check if the job passed to python succeeded
	 * 
	 * @return true if the current job was successfully completed
	 * @return false if job has not completed yet, or if job has errors during
	 *         completion
	 */
	public static boolean jobSucceeded(String jobid) {
		String request = String.format("%s %s", JOB_SUCCEEDED, jobid);

		String response = PythonService.sendRequest(request);

		// The part after the status is TRUE or FALSE depending on the job status
		String[] responseArr = response.split(":", 2);
		String status = responseArr[0];
		// Only SUCCESS with text exactly TRUE returns true. 'SUCCESS:FALSE', a non-SUCCESS status
		// or a reply without a colon all return false, so an unfinished job and a failed one look
		// the same.
		if (status.equals(SUCCESS) && (responseArr.length > 1)) {
			logger.debug(response);
			return responseArr[1].equals("TRUE");
		}

		logger.warn(response);
		return false;
	}

	/**
	 * Function to check if the job with the given id was started through the
	 * jobserver.
	 * 
	 * @return true if the job is a jobserver job
	 */
	public static boolean isJobserverJob(String jobid) {
		String request = String.format("%s %s", IS_JOBSERVER_JOB, jobid);
		String response = PythonService.sendRequest(request);
		String[] responseArr = response.split(":", 2);
		String status = responseArr[0];
		// Same rule as jobSucceeded: true only for exactly 'SUCCESS:TRUE'. Any other reply is
		// logged as a warning and treated as false.
		if (status.equals(SUCCESS) && (responseArr.length > 1)) {
			logger.debug(response);
			return responseArr[1].equals("TRUE");
		}
		logger.warn(response);
		return false;
	}

	/**
	 * Check if the FEATURE FLAG is set for the current KNIME session.
	 * 
	 */
	public static boolean featureFlagEnabled(String featureflag) {
		String request = String.format("%s %s", IS_FEATUREFLAG_ENABLED, featureflag);
		String response = PythonService.sendRequest(request);
		String[] responseArr = response.split(":", 2);
		String status = responseArr[0];
		// Same rule as jobSucceeded: true only for exactly 'SUCCESS:TRUE'. Anything else is logged
		// and treated as disabled.
		if (status.equals(SUCCESS) && (responseArr.length > 1)) {
			logger.debug(response);
			return responseArr[1].equals("TRUE");
		}
		logger.warn(response);
		return false;
	}

	/**
	 * Create MCS (Maximum common substructure) of two ligands using python APIs
	 * 
	 * @return -- return True if smiles was generated
	 */
	public static boolean ligalignGenerateMCS(String ligFile, String refFile, String smilesFile) {
		String request = String.format("%s '%s' '%s' '%s'", LIGALIGN_GENERATE_MCS,
				MAEFileUtils.convertFileName(ligFile), MAEFileUtils.convertFileName(refFile),
				MAEFileUtils.convertFileName(smilesFile));

		String response = PythonService.sendRequest(request);

		String[] responseArr = response.split(":", 2);

		// A reply without a colon counts as failure. With one, only the status matters, and the
		// text after the colon is just logged.
		if (responseArr.length != 2) {
			logger.warn(response);
			return false;
		}

		String status = responseArr[0];
		if (status.equals(SUCCESS)) {
			logger.debug(response);
			return true;
		}
		logger.warn(response);
		return false;
	}

	/**
	 * Gets FFLD (force field) name for the given integer value.
	 */
	public static String getFFLDName(int ffld_int) {
		String request = String.format("%s %d", GET_FFLD_NAME, ffld_int);

		String response = PythonService.sendRequest(request);

		// Trimmed only for the comparison. A successful reply is returned as received, including
		// any surrounding whitespace.
		if (response.trim().equals(FAILURE)) {
			logger.warn("Could not get FFLD name for integer value:" + ffld_int);
			return "";
		}

		return response;
	}

	/**
	 * Returns the names of the properties stored in the CT file.
	 */
	public static List<String> getCTProperties(File input_file) {

		// input_file needs to be enclosed in double quotes
		String request = String.format("%s %s", GET_CT_PROPERTIES,
				MAEFileUtils.doubleQuoteString(SchrodFileUtils.preparePath(input_file.getAbsolutePath())));

		String response = PythonService.sendRequest(request);

		// response = list of properties in csv format, with use of quotes
		// ex: "chain","connectivity","parity","alignment.perform_alignment"

		List<String> ctProperties = new ArrayList<>();
		// A blank reply is logged as an error and yields an empty list, which callers cannot tell
		// apart from a file with no properties. Each field loses its enclosing double quotes, e.g.
		// "chain" becomes chain.
		if (!response.isBlank()) {
			NodeUtils.splitCSVLine(response)
					.forEach((quoted_prop) -> ctProperties.add(MAEFileUtils.removeEnclosingQuotes(quoted_prop, "\"")));
		} else {
			logger.warnWithFormat("Error in getting CT properties from '%s'", input_file.getAbsolutePath());
		}

		return ctProperties;
	}

	/**
	 * Returns the names of the properties in the sequence section of the PSP
	 * file.
	 */
	public static List<String> getPSPSequenceProperties(File input_file) {
		// input_file needs to be enclosed in double quotes
		String request = String.format("%s %s", GET_PSP_SEQ_PROPERTIES,
				MAEFileUtils.doubleQuoteString(SchrodFileUtils.preparePath(input_file.getAbsolutePath())));

		String response = PythonService.sendRequest(request);

		// response = list of properties in csv format, with use of quotes
		// ex: "chain","connectivity","parity","alignment.perform_alignment"

		List<String> seqProperties = new ArrayList<>();
		// Same handling as getCTProperties: a blank reply gives an empty list, and each field has
		// its double quotes removed.
		if (!response.isBlank()) {
			NodeUtils.splitCSVLine(response)
					.forEach((quoted_prop) -> seqProperties.add(MAEFileUtils.removeEnclosingQuotes(quoted_prop, "\"")));
		} else {
			logger.warnWithFormat("Error in getting Psp sequence properties from '%s'", input_file.getAbsolutePath());
		}

		return seqProperties;
	}

	// Return the Pymol executable.
	public static String locatePyMOL() {
		String response = PythonService.sendRequest(LOCATE_PYMOL);

		// response = FAILURE,
		// or a path to a file that MIGHT be Pymol
		if (response.trim().equals(FAILURE)) {
			logger.info("Could not get PyMOL executable from standard locations.");
			return "";
		}

		return response;
	}

	/**
	 * Launch the Python Panel in Maestro for the particular module.
	 * 
	 * @param panelName
	 *          Panel that should be launched, one of the PANEL static attributes.
	 * @param inputFile
	 *          Input structure file, this needs to have the molecules that need to
	 *          be loaded
	 * @param jobname
	 *          The jobname header to be added to job, keep it empty ("") in case
	 *          it should not be added
	 * @param settingsFile
	 *          The full file path of the json settings
	 */
	public static void showPythonPanel(String panelName, String inputFile, String jobname, String settingsFile) {
		// The paths are single-quoted but jobname is not, so jobname must be one token. An empty
		// jobname leaves two adjacent spaces in the request.
		String request = String.format("%s %s '%s' %s '%s'", SHOW_PYTHON_PANEL, panelName,
				MAEFileUtils.convertFileName(inputFile), jobname, MAEFileUtils.convertFileName(settingsFile));
		PythonService.sendRequest(request);
	}

	/**
	 * Unlike the four-argument form, jobname comes before the inputs here. Each input becomes a
	 * single-quoted converted path and the trailing space is trimmed, e.g. [a, b] gives 'a' 'b'.
	 * An empty list sends nothing after jobname.
	 */
	public static void showPythonPanel(String panelName, String jobname, List<String> inputList) {
		String inputFiles = "";
		for (String input : inputList) {
			inputFiles += String.format("'%s' ", MAEFileUtils.convertFileName(input));
		}
		inputFiles = inputFiles.trim();

		String request = String.format("%s %s %s %s", SHOW_PYTHON_PANEL, panelName, jobname, inputFiles);
		PythonService.sendRequest(request);
	}

	/**
	 * Launches the panel with the given argument string. It is the caller's
	 * responsibility to send in the correct arguments.
	 * 
	 * @param panelName
	 *          Panel that should be launched, one of the PANEL static attributes.
	 * @param jobname
	 *          The jobname header to be added to job, keep it empty ("") in case
	 *          it should not be added
	 * @param args
	 *          arguments for the panel.
	 */
	public static void showPythonPanel(String panelName, String jobname, String args) {
		// args is appended verbatim, so quoting anything that contains spaces is up to the caller.
		String request = String.format("%s %s %s %s", SHOW_PYTHON_PANEL, panelName, jobname, args);
		// Requests for LiveDesign panels are not logged
		boolean logRequest = !LiveDesignUtils.LD_PANELS.contains(panelName);
		PythonService.sendRequest(request, logRequest, true);
	}

	/**
	 * This method opens up a new dynamic python panel version
	 * 
	 * @args String className -- name of the class in python \n string jobnameHeader
	 *       -- Jobname Header for the job launched from the panel \n List<String>
	 *       argList -- List of arguments to python class, this may/be empty, it is
	 *       assumed that the python script has been written accordingly
	 */
	public static void showDynamicPythonPanel(String className, String jobname, List<String> argList) {
		// Arguments are joined with single spaces and not quoted, so an argument containing a
		// space reaches Python as several. An empty list sends nothing after jobname.
		String otherArgs = String.join(" ", argList).trim();
		String request = String.format("%s %s %s %s", DYNAMIC_PYTHON_PANEL, className, jobname, otherArgs);

		PythonService.sendRequest(request);
	}
}
