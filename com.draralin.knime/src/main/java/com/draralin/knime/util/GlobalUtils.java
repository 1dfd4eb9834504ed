package com.draralin.knime.util;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Random;

public class GlobalUtils {
	/**
	 * String from OS name
	 */
	public static String			OS_NAME	= System.getProperty("os.name").toLowerCase();

	/**
	 * String from Eclipse application
	 */
	public final static String		ECLIPSE_APPLICATION		= System.getProperty("eclipse.application");

	/**
	 * String from Eclipse application that should match when running JUnit tests
	 */
	public final static String		JUNITTEST_APPLICATION	= "org.eclipse.tycho.surefire.osgibooter.headlesstest";

	/**
	 * String from Eclipse application that should match when running in a Knime batch mode
	 */
	public final static String		BATCH_APPLICATION	    = "org.knime.product.KNIME_BATCH_APPLICATION";
	
	/**
	 * String from Eclipse application that should match when running in a server execution mode
	 */
	public final static String		REMOTE_APPLICATION	    = "com.knime.enterprise.slave.KNIME_REMOTE_APPLICATION";

	/**
	 * String for Pymol executable
	 */
	public final static String		PYMOL_EXEC 				= MAEFileUtils.getenv("PYMOL_EXEC");

	public static final String DISPLAY = System.getenv("DISPLAY");
	
	// Determine type of OS
	public static boolean isLinux()		{ return OS_NAME.contains("linux"); }

	public static boolean isWindows()	{ return OS_NAME.contains("win"); }

	public static boolean isMac()		{ return OS_NAME.contains("mac"); }
	
	/**
	 * Test for batch execution (headless, or running as the JUnit test application)
	 *
	 * @return True is run from batch, False otherwise
	 */
	public static boolean isBatchMode() 		  {
		// Returns false only for a headed session that is not the JUnit test application; headless
		// runs, or the test runner even with a display, count as batch.
		if (! GraphicsEnvironment.isHeadless()
				&& (   ECLIPSE_APPLICATION == null
	   	    || !ECLIPSE_APPLICATION.equals(JUNITTEST_APPLICATION))) 
		{ return false; } 
		return true;
	}

	/**
	 * Test for action running on remote server
	 * @return true if running as the remote server application
	 */
	public static boolean isServerExecution() {
		if(ECLIPSE_APPLICATION != null 
				&& ECLIPSE_APPLICATION.equals(REMOTE_APPLICATION))
			return true;
		return false;
	}
	
	/**
	 * Checks env var DISPLAY as is needed for many actions
	 * @return true if running on mac, windows or a linux headed session
	 */
	public static boolean hasDisplay()		{ 
		boolean hasDisplay = true;
		// Only Linux consults DISPLAY; Windows and macOS always report a display.
		if(isLinux() && (DISPLAY == null || DISPLAY.isEmpty())) { hasDisplay = false; }
		return hasDisplay; 
	}
	
	/**
	 * Generate unique job name based on prefix value
	 *
	 * @param jobPrefix String prefix for job name
	 * @return Unique job name with 'jobPrefix' as start of name
	 */
	public static String getUniqueName(String jobPrefix) {
		// The suffix is a random int made non-negative, e.g. "job" gives "job48213". Math.abs
		// leaves Integer.MIN_VALUE negative, so that one draw adds a minus sign.
		return jobPrefix + Math.abs((new Random()).nextInt());
	}
	
	/**
	 * Checks to ensure PYMOL_EXEC var is set to a non-empty value
	 * @return true if PYMOL_EXEC is not an empty string
	 */
	public static boolean pymolExecSet() {
		if(PYMOL_EXEC == null || PYMOL_EXEC.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Gets release name without its leading two characters
	 * @return shortened release name, or an empty string if the release name is not six characters long
	 */
	public static String shortReleaseName() {
		// Only six-character names are shortened, e.g. "xy1234" becomes "1234". Any other length,
		// or a blank name, gives "".
		if(!PythonUtils.releaseName.isBlank() && PythonUtils.releaseName.length() == 6) {
			return PythonUtils.releaseName.substring(2);
		}
		return "";
	}

	/**
	 * The values at the kept entries of an array that holds one value per entry, in order. Any
	 * other array (null, or of another length) is returned as it is.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T keepEntries(T array, List<Integer> kept, int numEntries) {
		if (array == null || Array.getLength(array) != numEntries) {
			return array;
		}
		Object res = Array.newInstance(array.getClass().getComponentType(), kept.size());
		for (int i = 0; i < kept.size(); i++) {
			Array.set(res, i, Array.get(array, kept.get(i)));
		}
		return (T) res;
	}
}
