package com.draralin.knime.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Class containing properties for single job host
 */
public class JobHost {
	// String name for the host 
	private String m_name = "";
	// Actual hostname (i.e. "FQDN" in draralin.hosts) 
	private String m_host = "";
    // number of processors max for job host 
	private int m_nprocs = 1;
    // list of gpu's available for job host 
	private List<String> m_gpgpu = new ArrayList<String>();
    // temp directory where job scratch files placed 
	private List<File> m_tmpdir = new ArrayList<File>();
	
	/**
	 * JobHost constructor
	 * @param name host-name
	 * @param nproc number of CPU's available
	 */
	public JobHost(String name, int nproc) {
		// The short form uses the name as the real host name too, with no GPUs and no tmpdirs.
		m_name = name;
		m_host = name;
		m_nprocs = nproc;
	}
	
	/**
	 * Constructor for JobHost 
	 * @param name hostName
	 * @param host actual host-name
	 * @param nproc number of CPU'c available
	 * @param gpgpus list of GPUs if any
	 * @param tmpdirs list of temp directories for scratch files
	 */
	public JobHost(String name, String host, int nproc, List<String> gpgpus, List<File> tmpdirs) {
		m_name = name;
		m_host = host;
		m_nprocs = nproc;
		// Both lists are stored as passed, not copied, so later changes by the caller show up
		// here. A null list makes isGPU and tmpdir throw.
		m_gpgpu = gpgpus;
		m_tmpdir = tmpdirs;
	}
	
	@Override
	public String toString() {
		// The two placeholder hosts print as a bare name. Others print as "name (nprocs)", e.g.
		// "node1 (8)", which getInternalHostname reverses.
		if (m_name.equals("PRIMARY_HOST") || m_name.equals("SECONDARY_HOST")) {
			return m_name;
		}
		return String.format("%s (%d)", m_name, m_nprocs); 
	}
	
	
	/**
	 * Static method to return INTERNAL name for Job Host
	 * @param hostname interactive string such as from dialog pulldown
	 * @return Return the actual Job Host name
	 */
	public static String getInternalHostname(String hostname) {
		// Keeps the text before the first space after trimming, so "node1 (8)" gives "node1" and a
		// name without spaces is returned trimmed.
		hostname = hostname.trim();
		
		if (hostname.contains(" ")) {
			hostname = hostname.substring(0, hostname.indexOf(" ")).trim();
		}
		return hostname;
	}
	
	/**
	 * Get name of host
	 * @return host name
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * Get .hosts "HOST" property for namefield
	 * @return host name
	 */
	public String getHost() {
		return m_host;
	}
	
	/**
	 * Test if has a GPU flag
	 * @return true if the host has GPUs
	 */
	public boolean isGPU() {
		return !m_gpgpu.isEmpty();
	}
	
	/**
	 * Test if has a tmpdir directory
	 * @return Optional file for the first tmpdir if specified
	 */
	public Optional<File> tmpdir() {
		// Only the first tmpdir is reported; an empty list gives an empty Optional.
		File tmpdir = m_tmpdir.isEmpty() ? null : m_tmpdir.get(0);
		return Optional.ofNullable(tmpdir);
	}
	
	public List<File> tmpdirs(){
		// Returns the internal list itself, so changes to it alter this host.
		return m_tmpdir;
	}

	/**
	 * Maximum number of processors of job host
	 * @return number of processors available
	 */
	public int getNProcs() {
		return m_nprocs;
	}
    
}
