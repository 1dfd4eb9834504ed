package com.draralin.knime.util;

import com.draralin.knime.service.DraralinHosts;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import org.knime.core.node.NodeLogger;

/**
 * Class tracking data for multiple JobHosts
 */
public class JobHostManager {
	
	public enum HOST_TYPE {
		ALL,
		CPUS,
		GPUS
	}

	/**
	 * Whether init() has already run
	 *
	 * @deprecated No longer needed
	 */
	@Deprecated
	static boolean initHasRun = false;
	
	public static final String LOCALHOST = "localhost";
	public static final String LOCALHOST_GPU = "localhost-gpu";
	          
	public final static int CUSTOM_MAX_CPUS = 0;
	
	// map from hostname to JobHOst properties
	private static Map<String, JobHost> nameToJobHost = new LinkedHashMap<String, JobHost>();

	// path to .hosts file
	private static String hostsFile = "";
	
	// path to tmp dir
	private static String tmpdir = System.getProperty("java.io.tmpdir");
	
	//logger for debugging
	private static NodeLogger logger = NodeLogger.getLogger(JobHostManager.class);

	static{
		// Placeholders are registered first so they lead the insertion-ordered map and every host
		// list. Their own count of 0 is not used for lookups, which go through getActualJobHost.
		addJobHost(new JobHost("PRIMARY_HOST", 0));
		addJobHost(new JobHost("SECONDARY_HOST", 0));
		addJobHost(new JobHost(LOCALHOST, 1));
	}
	
	/**
	 * Deprecated method reading the DRARALIN_KNIME_SCRIPTS environment variable
	 *
	 * @param nl Eclipse NodeLogger instance for logging output
	 * @deprecated No longer needed
	 */
	@Deprecated
	public static void checkScriptsVariable(NodeLogger nl) {
		try{
			System.getenv("DRARALIN_KNIME_SCRIPTS");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deprecated method running checkScriptsVariable() once
	 * @param nl logger for output
	 * @deprecated No longer needed
	 */
	@Deprecated
	public static void init(NodeLogger nl) {
		
		if (!initHasRun) {
			initHasRun = true;
			
			checkScriptsVariable(nl);
		}
		
		
	}
	
	/**
	 * Add job host to instance lists
	 *
	 * @param jHost Host job instance to add.
	 */
	public static void addJobHost(JobHost jHost) {
		// Keyed by name: a later host with the same name replaces the earlier one but keeps the
		// earlier position in iteration order.
		nameToJobHost.put(jHost.getName(), jHost);
	}
	
	/**
	 * Clear All hosts from instance lists
	 */
	public static void clearAll() {
		// This also removes the placeholders and localhost added at class load; nothing re-adds
		// them.
		nameToJobHost.clear();
	}

	/**
	 * @return String file pointing to draralin.hosts
	 */
	public static String draralinHostsFile() { return hostsFile; }
	
	public static String tmpdir() { return tmpdir; } 
	
	/**
	 * Check if host with given name is contained in hosts list
	 *
	 * @param hostname Name of host to check
	 * @return True if host contained in hosts list, false otherwise.
	 */
	public static boolean hasHost(String hostname) {
		return nameToJobHost.containsKey(hostname);
	}
	
	/**
	 * Return Job Host for given name if it exists 
	 *
	 * @param name Name of host to check for
	 * @return Optional for Job Host associated with host name
	 */
	public static Optional<JobHost> getJobHost(String name) {
		return Optional.ofNullable(nameToJobHost.get(name));
	}
	
	/**
	 * Return actual hostname translating a PRIMARY or SECONDARY host as needed.
	 *
	 * @param hostname Name of host to return actual hostname for.
	 * @return Actual hostname as string. Will be exactly the same if not PRIMARY or SECONDARY
	 */
	public static String getActualHostname(String hostname) {
		String actualHostname  = hostname;
		if (hostname.equals("PRIMARY_HOST")) {
			// The preference may name a host that is not registered; lookups through
			// getActualJobHost then come back empty.
			actualHostname = DraralinUIPlugin.getPreference("PRIMARY_HOST");
		} else if (hostname.equals("SECONDARY_HOST")) {
			actualHostname = DraralinUIPlugin.getPreference("SECONDARY_HOST");
		}
		return actualHostname;
	}
	
	/**
	 * For given name return a Optional wrapping it's respective job host.
	 *
	 * @param hostname Name of host to look up. 
	 * @return Optional containing job host if found in list.
	 */
	public static Optional<JobHost> getActualJobHost(String hostname) {
		return getJobHost(getActualHostname(hostname));
	}
	
	/**
	 * List of hosts from hosts.list
	 *
	 * @return List of job host objects
	 */
	public static List<JobHost> getHosts() {
		List<JobHost> jHosts = new ArrayList<JobHost>();
	  	nameToJobHost.forEach((name, jhost) -> { 
	  		jHosts.add(jhost);
	  	});
	  	return jHosts;
	}
	
	/**
	 * List of hostnames from hosts list
	 *
	 * @param procs True if list including the num procs, false if just names
	 * @param hostType ALL, CPUS, or GPUS
	 * @return List of job host names as strings
	 */
	public static List<String> getHostNames(boolean procs, HOST_TYPE hostType) {
		List<String> hostnames = new ArrayList<String>();
		nameToJobHost.forEach((name, jhost) -> {
			// Filtering uses the resolved host, so a placeholder is dropped when its preference
			// names an unknown host, and its GPU test follows the real host. The label still comes
			// from the placeholder entry.
			Optional<JobHost> actualHost = getActualJobHost(name);
			
    		if (actualHost.isEmpty()) {
    			return;
    		}
    		if (hostType == HOST_TYPE.GPUS && !actualHost.get().isGPU()) {
    			return;
    		}
    		if (hostType == HOST_TYPE.CPUS && actualHost.get().isGPU()) {
    			return;
    		}
    		
    		String hostname = procs ? jhost.toString() : jhost.getName();
      		hostnames.add(hostname);
  		});
		return hostnames;
	}
	
	/**
	 * List of hostnames from hosts list
	 *
	 * @param procs True if list including the num procs, false if just names
	 * @return List of job host names as strings
	 */
	public static List<String> getHostNames(boolean procs) {
	    return getHostNames(procs, HOST_TYPE.ALL);
	}
	
	// Check for location of draralin.hosts file and put into JobHost objects
	public static void populateDraralinHosts() {
		
		// Get list of JobHost objects from draralin.hosts file
		Optional<DraralinHosts> sHosts = PythonUtils.getDraralinHosts();
		// Without hosts information, hostsFile stays "" and only the built-in hosts remain.
		if (sHosts.isEmpty()) {
			return;
		}

		
		hostsFile = sHosts.get().hostFile();
		logger.infoWithFormat("draralin.hosts file is '%s'", hostsFile);
		
		List<JobHost> jobHosts = sHosts.get().hosts();
		
		jobHosts.forEach(host -> {
		// File entries replace built-ins of the same name, including localhost with its default of
		// 1 processor.
		addJobHost(host);
			if(host.getName().equals("localhost")) { //TODO: Don't do string compare
				Optional<File> localhostTmpdir = host.tmpdir();
				// tmpdir changes only when localhost's first tmpdir exists on disk; otherwise
				// java.io.tmpdir stays.
				if(localhostTmpdir.isPresent()) {
					if(localhostTmpdir.get().exists()) {
						tmpdir = localhostTmpdir.get().getAbsolutePath();
					}
				}
			}
		});
		DraralinUIPlugin.validatePreferences();
		DraralinUIPlugin.setSystemProperties();
		
	}

   
	/**
	 * Return the number of MAX procs as per hosts file or prefs for given name if exists.   
	 *
	 * @param hostname Name of host to check.	 
	 * @return The number of MAX procs for job host or zero if not found
	 */
	public static int getNumProcs(String hostname) {
		// 0 is returned both for an unknown host and for a host registered with 0 processors.
		int numProcs = 0;
		Optional<JobHost> jHost = getActualJobHost(hostname);
		if (jHost.isPresent()) {
			numProcs = jHost.get().getNProcs();
		} else {
			logger.warnWithFormat("No host available with name: %s", getActualHostname(hostname));
		}
		return numProcs;
	}
	
	
	
	/**
	 * Return host string with 'HOST:PROCS' where PROCS is given number procs or overriding value from prefs
	 * if given value is zero.
	 *
	 * @param hostString host string potential of form follow name:prefs
	 * @return Host string of specific form with correct procs count.
	 */
	public static String prepareHostString(String hostString) {
		 boolean returnNumCpus = true;
		 return prepareHostString(hostString, returnNumCpus);
	}
	
	/**
	 * Return host string with 'HOST:PROCS' where PROCS is as provided by caller
	 *
	 * @param hostString host string potential of form follow name:prefs
	 * @param returnNumCpus If False, drop the cpu num from the value
	 * @return Host string of specific form with correct procs count.
	 */
	public static String prepareHostString(String hostString, boolean returnNumCpus) {
		// Gives user chance to override max procs
		Map<String, Integer> nameToProcs = new LinkedHashMap<String, Integer>();
		
		
		// Each comma-separated entry is "name" or "name:procs". The split limit of 2 leaves
		// everything after the first colon for Integer.valueOf, which throws NumberFormatException
		// on non-digits. For repeated names the last count wins but the first position is kept.
		NodeUtils.splitCSVLine(hostString).forEach(host -> {
			if (host.contains(":")) {
				final String[] hostArr = host.split(":", 2);
				nameToProcs.put(hostArr[0], Integer.valueOf(hostArr[1]));
			}
			else {
				nameToProcs.put(host, Integer.valueOf(0));  // 0 sets actual procs by code below
			}
		});
		
		List<String> preparedHosts = new ArrayList<String>();

		nameToProcs.forEach( (name,procs) -> {
			// localhost-gpu maps to localhost, PRIMARY/SECONDARY hosts to their configured names
			final String actualName = name.equals("localhost-gpu") ? LOCALHOST : getActualHostname(name);
			int actualProcs = procs.intValue();
			
			// Check if exists in host list and return number of cpus if available
			Optional<JobHost> comp = getJobHost(actualName);
			
			// Entries whose resolved name is not registered are dropped silently; if none resolve,
			// the result is "".
			if (comp.isPresent()) {
				int numMaxProcs = comp.get().getNProcs();
				
				// A nonzero count from the caller is kept as given, even above numMaxProcs.
				// Example: PRIMARY_HOST set to "node1" (8 procs) with PRIMARY_HOST_CPUS 0 turns
				// "PRIMARY_HOST,node1:2" into "node1:8,node1:2".
				if (actualProcs == 0) {
					
					// Compares the name as given, not actualName, so only the placeholder
					// spellings read the CPU preferences.
					if (name.equals("PRIMARY_HOST")) {
						int primaryCpus = DraralinUIPlugin.getDefault().getPreferenceStore().getInt("PRIMARY_HOST_CPUS");
						// If 0 set to the number of processors on primary host
						actualProcs = (primaryCpus == 0) ? numMaxProcs : primaryCpus ;
					} else if (name.equals("SECONDARY_HOST")) {
						int secCpus = DraralinUIPlugin.getDefault().getPreferenceStore().getInt("SECONDARY_HOST_CPUS");
						// If 0 set to the number of processors on secondary host
						actualProcs = (secCpus == 0) ? numMaxProcs : secCpus ;
					} else {
						actualProcs = numMaxProcs;
					}
				}
				
				final String actualHostStr = returnNumCpus ? String.format("%s:%d", actualName, actualProcs) : actualName;
				preparedHosts.add(actualHostStr);
			}
		});
		return String.join(",", preparedHosts);
	}
	
	
	
	/**
	 * Along alternative of the prepareHostString() function, this method returns host name WITHOUT
	 * the number of procs associated with it if it exists.
	 * @param hostString input host name string possibly with number of procs
	 * @return host name without number of procs associated with string
	 */
	public static String getHostnameOnly(String hostString) {
		
		// Stops at the first space or colon: "node1:4" and "node1 (8)" both give "node1". A string
		// of only delimiters is returned unchanged.
		StringTokenizer toks = new StringTokenizer(hostString, " :");
		  return toks.hasMoreTokens() ? toks.nextToken() : hostString;
	}
	
	
	
	
	/**
	 * Return the number of cpu's associated with string that has been processed with prepareHostString()
	 * @param hostname host query string (i.e. my-machine:4) 
	 * @return number of cpu's associated with string requested, returns 1 if not specified or bad prepared hostString
	 */
	public static int getCalculatedCpus(String hostname) {
		
		int cpus = 1;
		
		// The input is normalised first, so an unknown host becomes "" and yields 1.
		hostname = prepareHostString(hostname);
		
		StringTokenizer toks = new StringTokenizer(hostname, " :");
		// Exactly two tokens are required. A multi-host result like "a:4,b:2" splits into three
		// tokens and also yields 1.
		if (toks.countTokens() == 2) {
			toks.nextToken();	
			try {	
			cpus = Integer.parseInt(toks.nextToken());	
			} catch (NumberFormatException nfe) { }
		}
		return cpus;
	}
	
}
