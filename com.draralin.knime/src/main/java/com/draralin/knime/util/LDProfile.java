package com.draralin.knime.util;

import com.draralin.workbench.ui.DraralinUIPlugin;

import java.util.Objects;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;

/**
 * LiveDesign connection settings, stored under the "ld.profiles" preference as one JSON object
 * keyed by host name without port.
 */
public class LDProfile {
	private String m_host = "";
	private String m_draralin = "";
	/**
	 * These defaults apply only to the single-argument constructor; the other constructors
	 * overwrite every field.
	 */
	private String m_project = "Project1";
	private String m_modelBaseFolder = "Computational Models/KNIME";
	private String m_ssoToken = "";
	
	public final static NodeLogger LOGGER = NodeLogger.getLogger(LDProfile.class);
	
	/**
	 * Default LDProfile constructor setting host string
	 * @param host String for name of LiveDesign hostname
	 */
	public LDProfile(String host) {
		m_host = host;
	}
	
	/**
	 * LDProfile constructor for setting individual fields
	 * @param host
	 * @param draralin
	 * @param project
	 * @param folder
	 * @param sso_token
	 */
	public LDProfile(String host, String draralin, String project, String folder, String sso_token) {
		m_host = host;
		m_draralin = draralin;
		m_project = project;
		m_modelBaseFolder = folder;
		m_ssoToken = sso_token;
	}

	/**
	 * Constructor from a JSONObject
	 * @param profileObj json object to copy LDProfile fields from
	 */
	public LDProfile(JSONObject profileObj) throws JSONException {
		// getString throws JSONException when a key is missing, so a stored profile lacking any of
		// the five keys cannot be loaded.
		m_host = profileObj.getString("ld.host");
		m_draralin = profileObj.getString("ld.draralin");
		m_project = profileObj.getString("ld.project");
		m_modelBaseFolder = profileObj.getString("ld.basefolder");
		m_ssoToken = profileObj.getString("ld.ssotoken");
	}
	
	public String host() { return m_host; }
	
	public void setHost(String host) {
		m_host = host;
	}
	
	public String draralin() { return m_draralin; }
	
	public void setDraralin(String draralin) {
		m_draralin = draralin;
	}
	
	public String project() { return m_project; }
	
	public void setProject(String project) {
		m_project = project;
	}
	
	public String modelBaseFolder() { return m_modelBaseFolder; }
	
	public void setModelBaseFolder(String modelBaseFolder) {
		m_modelBaseFolder = modelBaseFolder;
	}
	
	public String ssoToken() { return m_ssoToken; }
	
	public void setSsoToken(String ssoToken) {
		m_ssoToken = ssoToken;
	}
	
	/**
	 * Attempt to retrieve a LDProfile object from plugin preferences
	 * @param hostUrl liveDesign host to grab from plugin preferences
	 * @return if a json was saved in the plugin preferences, return the LDProfile object
	 */
	public static Optional<LDProfile> getFromPreference(String hostUrl) throws InvalidSettingsException {
		if(hostUrl == null) {
			throw new InvalidSettingsException("LiveDesign host is null");
		}
		// Ensure we are only grabbing the host:port name if given
		String actualHost = LiveDesignUtils.getActualHost(hostUrl);
		
		JSONObject ldProfiles = null;
		try {
			// An unparsable preference value gives an empty Optional. Only a null host throws
			// InvalidSettingsException.
			ldProfiles = new JSONObject(DraralinUIPlugin.getPreference("ld.profiles"));
		} catch(JSONException jex) {
			LOGGER.warnWithFormat("Error parsing ld profiles JSON from preferences: %s", jex.getMessage());
			return Optional.empty();
		}
		
		// Uses the same port-free key that saveToPreference writes.
		String host = LiveDesignUtils.getHostOnly(actualHost);

		// Didn't find a profile for the LiveDesign host queried
		if(!ldProfiles.has(host)) {
			LOGGER.debugWithFormat("No profile saved for host: %s in preferences", host);
			return Optional.empty();
		}
		
		JSONObject ldProfileObj = null;
		try {
			ldProfileObj = ldProfiles.getJSONObject(host);
		} catch(JSONException jex) {
			LOGGER.warn(jex.getMessage());
			return Optional.empty();
		}
		// A JSONException from the constructor is not caught here and reaches the caller.
		LDProfile ldProfile = new LDProfile(ldProfileObj);
		return Optional.of(ldProfile);
		
	}
	
	/**
	 * Attempt to save the current LDProfile object to the plugin preferences
	 */
	public void saveToPreference() {

		JSONObject ldProfiles = null;
		try {
			// If the stored map cannot be parsed, the save is skipped and the preference is left
			// unchanged.
			ldProfiles = new JSONObject(DraralinUIPlugin.getPreference("ld.profiles"));
		} catch(JSONException jex) {
			LOGGER.warnWithFormat("Error parsing ld profiles JSON from preferences: %s", jex.getMessage());
			return;
		}
		
		// Get only the actual hostname without potential port value
		ldProfiles.put(LiveDesignUtils.getHostOnly(m_host), this.toJSONObject());
		// The whole map is written back, keeping profiles for other hosts.
		DraralinUIPlugin.setPreference("ld.profiles", ldProfiles.toString());
	}
	

	/**
	 * Return a JSONObject representing the LiveDesign profile
	 * @return JSONObject containing the LiveDesign profile information
	 */
	public JSONObject toJSONObject() {
		JSONObject profileObj = new JSONObject();
		// These keys must match the ones read by the JSONObject constructor, or saved profiles
		// will not load.
		profileObj.put("ld.host", m_host);
		profileObj.put("ld.draralin", m_draralin);
		profileObj.put("ld.project", m_project);
		profileObj.put("ld.basefolder", m_modelBaseFolder);
		profileObj.put("ld.ssotoken", m_ssoToken);
		return profileObj;
	}
	
	/**
	 * Test to see if fields of two profile objects are the same
	 * @param profileObj another LDProfile object to test for equality
	 * @return true if the fields of each object are equivalent
	 */
	@Override 
	public boolean equals(Object profileObj) {
		if(!(profileObj instanceof LDProfile))
			return false;
		LDProfile profile = (LDProfile) profileObj;
		if(m_host.equals(profile.host()) && 
				m_draralin.equals(profile.draralin()) && 
				m_project.equals(profile.project()) && 
				m_modelBaseFolder.equals(profile.modelBaseFolder()) && 
				m_ssoToken.equals(profile.ssoToken())) 
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_host, m_draralin, m_project, m_modelBaseFolder, m_ssoToken);
	}
}
