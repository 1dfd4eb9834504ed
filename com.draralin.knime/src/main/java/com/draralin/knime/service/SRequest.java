/*
 * Request names passed to SJSONRequest.create as the "name" field. Only string constants are
 * defined, each equal to its own field name.
 */
package com.draralin.knime.service;

public class SRequest {

	
	public static final String LICENSE_CHECKOUT = "LICENSE_CHECKOUT";
	public static final String LICENSE_CHECKIN = "LICENSE_CHECKIN";
	public static final String APPDATA_RELEASE_DIR = "APPDATA_RELEASE_DIR";
	public static final String DRARALIN_HOSTS = "DRARALIN_HOSTS";
	public static final String RELEASE_NAME = "RELEASE_NAME";
	public static final String MMSHARE_EXEC_DIR = "MMSHARE_EXEC_DIR";
	public static final String TRAJ_FRAMES_COUNT = "TRAJ_FRAMES_COUNT";
	
	public static final String GET_LD_PROJECTS = "GET_LD_PROJECTS";
	public static final String GET_LD_PROTOCOLS = "GET_LD_PROTOCOLS";
	public static final String GET_LD_PROTOCOL_ID = "GET_LD_PROTOCOL_ID";
	public static final String START_JOBSERVER = "START_JOBSERVER";
}
