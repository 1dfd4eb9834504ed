/*
 * Collects the constants and static helpers that KNIME nodes use to work with LiveDesign: config
 * and flow-variable keys, protocol and template names, column-type maps, and routines that turn a
 * connection into command-line options. getValidatedConnectionInformation checks a port spec
 * through connectionInformationValid. getHostAndLoginOptions then builds host and login option
 * pairs, preferring SSO over credentials in the same way. The logging helpers mask credential
 * options before a command reaches the debug log. Host strings pass through getActualHost and
 * getHostOnly, and deleteAllTokens clears stored SSO tokens in the shared profile preference JSON.
 */
package com.draralin.knime.util;

import com.draralin.knime.port.connection.ConnectionInformation;
import com.draralin.knime.port.connection.ConnectionInformationPortObjectSpec;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.core.node.workflow.ICredentials;
import org.knime.filehandling.core.data.location.cell.SimpleFSLocationCellFactory;

public class LiveDesignUtils {

	// LIVEDESIGN URL = 
	// http(s)://HOST/livedesign/#/projects/PROJECT/livereports/LIVEREPORT_ID

	// LiveDesign Credential Name
	public static final String LD_CREDENTIAL_NAME = "ld_credentials";
	// LiveDesign Host
	public static final String LIVEDESIGN_HOST = "LIVEDESIGN_HOST";
	public static final String LIVEDESIGN_PROJECT_NAME = "LIVEDESIGN_PROJECT_NAME";
	public static final String LIVEDESIGN_PROJECT_ID = "LIVEDESIGN_PROJECT_ID";
	public static final String LIVEREPORT_NAME = "LIVEREPORT_NAME";
	public static final String LIVEREPORT_ID = "LIVEREPORT_ID";
	public static final String LIVEREPORT_COLUMN_IDS = "LIVEREPORT_COLUMN_IDS";
	public static final String LIVEREPORT_COLUMN_NAMES = "LIVEREPORT_COLUMN_NAMES";
	public static final String LIVEREPORT_COLUMN_TYPES = "LIVEREPORT_COLUMN_TYPES";
	public static final String LIVEDESIGN_DATA_TYPE = "DATA_TYPE";
	public static final String LIVEDESIGN_EXPORT_GLOBAL = "EXPORT_GLOBAL";
	
	// LiveDesign special columns
	public static final String LIVEREPORT_COMPOUND_STRUCTURE_COLUMN = "Compound Structure";
	public static final String LIVEREPORT_CORPORATE_ID_COLUMN = "Corporate ID";

	// Login option names
	public static final String USERNAME = "username";
	public static final String PASSWORD_OPTION = "-password";
	public static final String SSOTOKEN_OPTION = "-ssotoken";

	// Option enum
	public enum ProtocolType {
		/**
		 * Each constant carries a key string that get() matches exactly and case-sensitively, and
		 * is keyed in two lookup maps that give its protocol name and its template archive name.
		 */
		COMPOUND_STRUCTURE("compound_structure"), 
		COLUMN_INPUT("column_input"),
		COMPOUND_STRUCTURE_VIA_SDF_READER("compound_structure_sdf");
		private String m_typeValue;
		
		ProtocolType(String typeValue){
			this.m_typeValue = typeValue;
		}
		
		public String value() {
			return m_typeValue;
		}
		
		/**
		 * Linear scan over values(); an unknown or null value is logged as an error and returns
		 * null instead of throwing, so callers must check the result.
		 */
		public static ProtocolType get(String value) {
		    ProtocolType pType = null;
		    
		    for (ProtocolType tObj : ProtocolType.values()) {
		    	if (tObj.value().equals(value)) {
		    		pType = tObj;
		    		break;
		    	}
		    }
		    
		    if (pType == null) {
		    	logger.errorWithFormat("Unsupported ProtocolType '%s'", value);
		    }
		    
		    return pType;
		}

		/**
		 * All three constants are entered in the static block below, so the lookup in
		 * getCurrentProtocolName always finds a format string.
		 */
		private static final Map<ProtocolType,String> TYPE_TO_CURRENT_PROTOCOL_FORMATTER = new HashMap<ProtocolType,String>();
		static {
			TYPE_TO_CURRENT_PROTOCOL_FORMATTER.put(COMPOUND_STRUCTURE, 
					(COMPOUND_STRUCTURE_PROTOCOL_FORMATTER));
			TYPE_TO_CURRENT_PROTOCOL_FORMATTER.put(COLUMN_INPUT, 
					(COLUMN_INPUT_PROTOCOL_FORMATTER));
			TYPE_TO_CURRENT_PROTOCOL_FORMATTER.put(COMPOUND_STRUCTURE_VIA_SDF_READER, 
					(COMPOUND_STRUCTURE_PROTOCOL_SDF_READER_FORMATTER));
		}
		
		/**
		 * Fills the single %s of the type's format with GENERIC_PROTOCOL_VERSION; for example,
		 * COLUMN_INPUT uses "KNIME Workflow - column input%s".
		 */
		public String getCurrentProtocolName() {
			String protocolFormatter = TYPE_TO_CURRENT_PROTOCOL_FORMATTER.get(this);
			return String.format(protocolFormatter, GENERIC_PROTOCOL_VERSION);
		}

		private static final Map<ProtocolType,String> TYPE_TO_TEMPLATE_PROTOCOL_FORMATTER = new HashMap<ProtocolType,String>();
		static {
			TYPE_TO_TEMPLATE_PROTOCOL_FORMATTER.put(COMPOUND_STRUCTURE, 
					(COMPOUND_STRUCTURE_TEMPLATE_PROTOCOL_FORMATTER));
			TYPE_TO_TEMPLATE_PROTOCOL_FORMATTER.put(COLUMN_INPUT, 
					(COLUMN_INPUT_TEMPLATE_PROTOCOL_FORMATTER));
			TYPE_TO_TEMPLATE_PROTOCOL_FORMATTER.put(COMPOUND_STRUCTURE_VIA_SDF_READER, 
					(COMPOUND_STRUCTURE_TEMPLATE_PROTOCOL_SDF_READER_FORMATTER));
		}
		
		/**
		 * Builds the archive name from TEMPLATE_PROTOCOL_VERSION and places it under the KNIME
		 * product directory's data/livedesign_protocols folder when that directory is found;
		 * otherwise the bare file name is returned, which resolves against the working directory.
		 */
		public String getCurrentTemplateProtocolPath() {
			String protocolFormatter = TYPE_TO_TEMPLATE_PROTOCOL_FORMATTER.get(this);
			String templateProtocolName = String.format(protocolFormatter, TEMPLATE_PROTOCOL_VERSION);
			
			// get knime install directory
			Optional<File> knimeProductDir = SchrodFileUtils.getProductDir("knime");
			
			String templateProtocolPath = templateProtocolName;
			
			if(knimeProductDir.isPresent()) {
				templateProtocolPath = SchrodFileUtils.pathJoin(knimeProductDir.get().getAbsolutePath(), "data", "livedesign_protocols", 
					templateProtocolName);
			}else {
				logger.warn("Product KNIME is missing. Could not get template protocol from installation. Using current working directory.");
			}
			
			return templateProtocolPath;
		}
		
		private static NodeLogger logger = NodeLogger.getLogger(ProtocolType.class);

	}

	// List of credentials used in KNIME node
	public static final List<String> CREDENTIAL_OPTIONS = Arrays.asList("-password", "-ssotoken");
	public static final String PASSWORD_STRING = "<password>";

	// LiveDesign Python scripts
	public static final String KNIME_LD_UTILS_SCRIPT = "knime_ld_utils.py";
	public static final String KNIME_LD_BASE_CLASSES_SCRIPT = "knime_ld_base_classes.py";
	public static final String KNIME_LD_IMPORT_GUI_SCRIPT = "knime_ld_import_gui.py";
	public static final String KNIME_LD_EXPORT_GUI_SCRIPT = "knime_ld_export_gui.py";
	public static final String LIVEDESIGN_ADMIN_SCRIPT = "LiveDesign_admin.py";

	// LiveDesign panels
	public static List<String> LD_PANELS = Arrays.asList("LD_IMPORT", "LD_EXPORT");

	// LiveDesign suite directory and URL
	public static final String LIVEDESIGN_DRARALIN_FORMATTER = "/mnt/suites/suite%s";
	/**
	 * getLiveReportURL fills the three %s in order with host, project ID and LiveReport ID; the
	 * host must carry the scheme, since the format starts directly with it.
	 */
	public static final String LIVEREPORT_URL_FORMATTER = "%s/livedesign/#/projects/%s/livereports/%s";

	// LiveDesign protocol type formatter
	public static final String COMPOUND_STRUCTURE_FV = "compound_structure";
	public static final String COLUMN_INPUT_FV = "column_input";
	public static final String COMPOUND_STRUCTURE_SDF_FV = "compound_structure_sdf";

	// LiveDesign protocol template versions
	public static final String GENERIC_PROTOCOL_VERSION = "";
	public static final String TEMPLATE_PROTOCOL_VERSION = "";

	// LiveDesign protocol templates
	public static final String COMPOUND_STRUCTURE_PROTOCOL_FORMATTER = "KNIME Workflow - Compound structure input%s";
	public static final String COLUMN_INPUT_PROTOCOL_FORMATTER = "KNIME Workflow - column input%s";
	public static final String COMPOUND_STRUCTURE_PROTOCOL_SDF_READER_FORMATTER = "KNIME Workflow - Compound structure input via SDF Reader%s";
	public static final String COMPOUND_STRUCTURE_TEMPLATE_PROTOCOL_FORMATTER = "KNIME_Workflow_-_Compound_structure_input-template%s.zip";
	public static final String COLUMN_INPUT_TEMPLATE_PROTOCOL_FORMATTER = "KNIME_Workflow_-_column_input-template%s.zip";
	public static final String COMPOUND_STRUCTURE_TEMPLATE_PROTOCOL_SDF_READER_FORMATTER = "KNIME_Workflow_-_Compound_structure_input_via_SDF_Reader-template%s.zip";
	/**
	 * Group 1 captures the digits after "/protocol/", and at least one character must come before
	 * it; the greedy .+ makes the last such segment win, so "H/protocol/7/x/protocol/42" gives 42.
	 */
	public static final Pattern PROTOCOL_ID_PATTERN = Pattern.compile(".+/protocol/(\\d+).*");

	// LiveDesign node flow variables
	public static final String PROTOCOL_TYPE_FV = "protocol_type";
	public static final String LIVEDESIGN_URL_FLOWVARIABLE = "lr_url";
	public static final String GE_ID_MAPFILE_FLOWVARIABLE = "ge_id_mapfile";
	public static final String GLOBAL_PROJECT = "Global";
	public static final String KNIME_PROJECT = "KNIME";

	// LiveDesign column types
	// Types of columns in LiveDesign and their associated KNIME data types
	public static final String STRING = "string";
	public static final String INTEGER = "integer";
	public static final String REAL = "float";
	public static final String BOOLEAN = "string";
	public static final String IMAGE = "image";
	public static final String OTHER = "attachment";
	public static final String THREE_D = "3D";

	// LiveDesign data converters
	public static final Map<String, String> LR_COLTYPE_TO_MAE_PROPTYPE = new HashMap<String, String>();
	static {
		// Images are written as string properties; attachment and 3D columns have no entry, so a
		// lookup for them returns null.
		LR_COLTYPE_TO_MAE_PROPTYPE.put(STRING, "s");
		LR_COLTYPE_TO_MAE_PROPTYPE.put(INTEGER, "i");
		LR_COLTYPE_TO_MAE_PROPTYPE.put(REAL, "r");
		LR_COLTYPE_TO_MAE_PROPTYPE.put(IMAGE, "s");
	}

	/**
	 * Image has no entry here, while BOOLEAN shares the "string" key and so resolves to
	 * StringCell.
	 */
	public static final Map<String, DataType> LR_COLTYPE_TO_DATATYPE = new HashMap<String, DataType>();
	static {
		LR_COLTYPE_TO_DATATYPE.put(STRING, StringCell.TYPE);
		LR_COLTYPE_TO_DATATYPE.put(INTEGER, IntCell.TYPE);
		LR_COLTYPE_TO_DATATYPE.put(REAL, DoubleCell.TYPE);
		LR_COLTYPE_TO_DATATYPE.put(OTHER, SimpleFSLocationCellFactory.TYPE);
		LR_COLTYPE_TO_DATATYPE.put(THREE_D, MaestroCell.TYPE);
	}
	
	// Logger for static methods
	public static NodeLogger LOGGER = NodeLogger.getLogger(LiveDesignUtils.class);
	
	/**
	 * Takes the first credential whose name equals LD_CREDENTIAL_NAME ignoring case, falling back
	 * to the exact constant when none matches. A null login or password is turned into an empty
	 * string, so a missing field and an empty field end in the same IllegalArgumentException; the
	 * result is a (username, password) pair.
	 */
	public static Map.Entry<String, String> getCredentials(CredentialsProvider credentialsProvider) throws IllegalArgumentException {
		if (credentialsProvider == null) {
			throw new IllegalArgumentException("No credentials available");
		}

		// Check all credentials for the one belonging to this node
		Optional<String> optCredName = credentialsProvider.listNames().stream()
				.filter(name -> name.toLowerCase().equals(LiveDesignUtils.LD_CREDENTIAL_NAME.toLowerCase()))
				.findFirst();
		
		// Default to LiveDesignUtils.LD_CREDENTIAL_NAME if not found in list of credential names
		String credName = optCredName.orElseGet(() -> LiveDesignUtils.LD_CREDENTIAL_NAME);

		// Get credentials using name
		ICredentials credentials = credentialsProvider.get(credName);
		String username = credentials.getLogin() == null ? "" : credentials.getLogin();
		String password = credentials.getPassword() == null ? "" : credentials.getPassword();

		// Check that neither field is empty
		if (username.isEmpty() || password.isEmpty()) {
			throw new IllegalArgumentException("Username or password is not set."); 
		}

		return new AbstractMap.SimpleEntry<String, String>(username, password);
	}

	/**
	 * A null cInfo throws NullPointerException here. SSO mode is tested first, so if both modes
	 * report true, only the token is checked; the user must be non-blank but the password only
	 * non-empty, so a password of spaces passes.
	 */
	public static boolean connectionInformationValid(ConnectionInformation cInfo) {
		String host = cInfo.getHost();
		// Check whether host is valid
		if (host == null || host.isBlank()) {
			return false;
		}

		// Check the login options
		if (cInfo.ssoMode()) {
			// Check SSO token
			String ssotoken = cInfo.getSSOToken();
			if (ssotoken == null || ssotoken.isBlank()) {
				return false;
			}
		} else if (cInfo.credentialsMode()) {
			// Check username and/or password fields
			String user = cInfo.getUser();
			String password = cInfo.getPassword();
            if (user == null || user.isBlank() || password == null || password.isEmpty()) {
            	return false;
            }
		} else {
			// Unknown mode
			return false;
		}
		
		return true;
	}

	/**
	 * Rejects a null spec, a spec of another port type, or information that fails
	 * connectionInformationValid, each with InvalidSettingsException, so a returned value has
	 * always passed validation.
	 */
	public static ConnectionInformation getValidatedConnectionInformation(PortObjectSpec pos)
			throws InvalidSettingsException {
		if (pos == null) {
			throw new InvalidSettingsException("LiveDesign connection port is null");
		}
		if (!(pos instanceof ConnectionInformationPortObjectSpec)) {
			throw new InvalidSettingsException("Invalid connection port type");
		}

		ConnectionInformationPortObjectSpec ciSpec = (ConnectionInformationPortObjectSpec) pos;
		ConnectionInformation connectionInformation = ciSpec.getConnectionInformation();
		if (!LiveDesignUtils.connectionInformationValid(connectionInformation)) {
			throw new InvalidSettingsException("Invalid connection information");
		}
		return connectionInformation;
	}

	/**
	 * Works on a new SCommand built from the given one and sets each listed option that is present
	 * to its own name in angle brackets, e.g. "-password" gets the value "<-password>"; listed
	 * options that are absent are skipped.
	 */
	public static String getCommandWithMaskedOptions(SCommand command, List<String> options) {
		SCommand maskedCommand = new SCommand(command);
		for (String option : options) {
			if (!maskedCommand.hasOption(option)) {
				continue;
			}
			
			maskedCommand.updateOption(option,String.format("<%s>", option));
		}
		
		return maskedCommand.join();
	}

	/**
	 * Parses the raw string into an SCommand, masks both CREDENTIAL_OPTIONS, logs at debug level
	 * and returns the masked string for reuse.
	 */
	public static String logCommandWithoutPassword(String command, NodeLogger logger) {
		
		// Getting modified command with credentials hidden
		String modifiedCommand = getCommandWithMaskedOptions(new SCommand(command), CREDENTIAL_OPTIONS);
		logger.debug(String.format("Command executed:'%s'", modifiedCommand));
		
		return modifiedCommand;
	}

	/**
	 * Same masking and logging as logCommandWithoutPassword, for a command already held as an
	 * SCommand, with nothing returned.
	 */
	public static void logCommandWithoutCredentials(SCommand command, NodeLogger logger) {
		String maskedCommand = getCommandWithMaskedOptions(command, LiveDesignUtils.CREDENTIAL_OPTIONS);
		logger.debug(String.format("Command executed:'%s'", maskedCommand));
	}

	/**
	 * Returns flat option/value pairs, host first, e.g. [-host, H, -ssotoken, T] or [-host, H,
	 * -username, U, -password, P]. Values are added without checks, so a connection should pass
	 * connectionInformationValid first; a connection in neither mode throws.
	 */
	public static List<String> getHostAndLoginOptions(ConnectionInformation cInfo) throws InvalidSettingsException {
		List<String> options = new ArrayList<>();
		// add host
		options.add("-host");
		options.add(cInfo.getHost());

		// add either sso token, username, or password
		if (cInfo.ssoMode()) {
			options.add("-ssotoken");
			options.add(cInfo.getSSOToken());
		} else if (cInfo.credentialsMode()) {
			options.add("-username");
			options.add(cInfo.getUser());
			options.add("-password");
			options.add(cInfo.getPassword());
		} else {
			throw new InvalidSettingsException("Invalid connection mode: " + cInfo.getLoginMode());
		}

		return options;
	}

	/**
	 * A missing key becomes the text "null"; host H, project 5 and report 12 give
	 * "H/livedesign/#/projects/5/livereports/12".
	 */
	public static String getLiveReportURL(Map<String, String> configMap) {
		return String.format(LIVEREPORT_URL_FORMATTER, configMap.get(LIVEDESIGN_HOST), configMap.get(LIVEDESIGN_PROJECT_ID),
			configMap.get(LIVEREPORT_ID));	
	}
	
	/**
	 * Returns the digits captured by PROTOCOL_ID_PATTERN, e.g. 42 from "H/protocol/42/edit", or an
	 * empty string when nothing matches; a null URL throws.
	 */
	public static String getProtocolIDFromURL(String protocolUrl) {
		Matcher matcher = PROTOCOL_ID_PATTERN.matcher(protocolUrl);
		String protocolID = "";
		if (matcher.find()) {
			protocolID = matcher.group(1);
		} 
		return protocolID;
	}
	
	/**
	 * Rejects a blank host, then swaps the "From the Preferences" marker for the ld.host
	 * preference, which must also be non-blank; any other value is returned unchanged, and a null
	 * host throws NullPointerException.
	 */
	public static String getActualHost(String host) throws InvalidSettingsException {
		
		// get actual ld host
		String actualHost = host;

		if (actualHost.isBlank()) {
			throw new InvalidSettingsException("LiveDesign host is empty.");
		}

		if ("From the Preferences".equals(actualHost)) {
			actualHost = DraralinUIPlugin.getPreference("ld.host");
			
			if (actualHost.isBlank()) {
				throw new InvalidSettingsException("LiveDesign host is empty in Preferences.");
			}
		}
		
		return actualHost;
	}
	
	public static String getHostOnly(String hostUrl) {
		
		if (hostUrl.contains("://")) {
			hostUrl = hostUrl.split("://",2)[1];
		}
		
		if (hostUrl.contains("/")) {
			hostUrl = hostUrl.split("/",2)[0];
		}
		
		return hostUrl;
	}
	
	/**
	 * If the ld.profiles preference does not parse, the method logs and returns without writing
	 * anything; host entries whose value is not a JSON object are logged and skipped.
	 */
	public static void deleteAllTokens() {
		JSONObject ldProfiles = null;
		
		try {
			ldProfiles = new JSONObject(DraralinUIPlugin.getPreference("ld.profiles"));
		} catch (JSONException jex) {
			LOGGER.warnWithFormat("Error parsing ld profiles JSON from preferences: %s", jex.getMessage());
			return;
		}
		
		JSONObject ldProfileObj = null;
		
		for (Object hostObj : ldProfiles.keySet()) {
			String host = hostObj.toString();
			try {
				ldProfileObj = ldProfiles.getJSONObject(host);
			} catch (JSONException jex) {
				LOGGER.warn(jex.getMessage());
				continue;
			}
			
			// getJSONObject returns the nested object held inside ldProfiles, so this put changes
			// the JSON that is written back below.
			ldProfileObj.put("ld.ssotoken", "");
		}
		
		DraralinUIPlugin.setPreference("ld.profiles", ldProfiles.toString());
	}
}
