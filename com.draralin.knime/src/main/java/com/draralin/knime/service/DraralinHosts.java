/*
 * Wraps a parsed hosts JSON object and turns it into JobHost objects. hosts() walks the "hosts"
 * array and builds one JobHost per entry from its name, host and processor count, converting its
 * "gpgpu" and "tmpdir" arrays through gpgpus() and tmpdirs(). hostFile() reads a single top-level
 * string. Nothing is cached, so every call re-reads the held object, and a missing or mistyped key
 * surfaces as org.json's JSONException.
 */
package com.draralin.knime.service;

import com.draralin.knime.util.JobHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Class to parse the 'draralin.hosts' data
 */
public class DraralinHosts {
	
	private JSONObject m_hostsObj;
	
	public static final String HOSTFILE = "hostfile";
	public static final String HOSTS = "hosts";
	public static final String NAME = "name";
	public static final String HOST = "host";
	public static final String PROCESSORS = "processors";
	public static final String GPGPU = "gpgpu";
	public static final String TMPDIR = "tmpdir";
	

	public DraralinHosts(JSONObject hostsObj) {
		m_hostsObj = hostsObj;
	}
	
	public String hostFile() {
		return m_hostsObj.getString(HOSTFILE);
	}
	
	public List<String> gpgpus(JSONArray jsonGpgpus) {
		List<String> gpgpus = new ArrayList<String>();
		for (int idx=0; idx < jsonGpgpus.length(); idx++) {
			JSONArray jsonGpgpu = jsonGpgpus.getJSONArray(idx);
			// Each gpgpu entry must be an array of at least two strings, joined with one space, so
			// ["0","X"] becomes "0 X"; any further elements are ignored.
			gpgpus.add(String.format("%s %s", jsonGpgpu.getString(0), jsonGpgpu.getString(1)));
		}
		return gpgpus;
	}
	
	public List<File> tmpdirs(JSONArray jsonTmpDirs) {
		List<File> tmpDirs = new ArrayList<File>();
		for (int idx=0; idx < jsonTmpDirs.length(); idx++) {
			tmpDirs.add(new File(jsonTmpDirs.getString(idx)));
		}
		return tmpDirs;
	}
	
	public List<JobHost> hosts() {
		List<JobHost> jobHosts = new ArrayList<JobHost>();
		JSONArray jsonHosts = m_hostsObj.getJSONArray(HOSTS);
		for (int idx=0; idx < jsonHosts.length(); idx++) {
			JSONObject jsonHost = jsonHosts.getJSONObject(idx);
			JobHost jobHost = new JobHost(
				jsonHost.getString(NAME),
				jsonHost.getString(HOST),
				jsonHost.getInt(PROCESSORS),
				gpgpus(jsonHost.getJSONArray(GPGPU)),
				tmpdirs(jsonHost.getJSONArray(TMPDIR))
			);
			jobHosts.add(jobHost);
		}
		
		return jobHosts;
	}
		
			
}
