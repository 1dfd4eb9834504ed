package com.draralin.knime.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.knime.core.node.NodeLogger;

/**
 * A class to handle the logic for FFLD settings used in various nodes
 *
 */
public class FFLDUtils {

	public static NodeLogger logger = NodeLogger.getLogger(FFLDUtils.class);

	public static final String FFLD_MM2 = "MM2";
	public static final String FFLD_MM3 = "MM3";
	public static final String FFLD_AMBER = "AMBER";
	public static final String FFLD_OPLS = "OPLS";
	public static final String FFLD_AMBER94 = "AMBER94";
	public static final String FFLD_MMFF = "MMFF";
	public static final String FFLD_MMFFs = "MMFFs";
	public static final String FFLD_OPLS_AA_2001 = "OPLS-AA-2001";
	public static final String FFLD_OPLS_2001 = "OPLS_2001";
	public static final String FFLD_OPLS_AA_2005 = "OPLS-AA-2005";
	public static final String FFLD_OPLS_2005 = "OPLS_2005";
	public static final String FFLD_OPLS2_1 = "OPLS2.1";
	public static final String FFLD_OPLS3 = "OPLS3";
	public static final String FFLD_OPLS3e = "OPLS3e";
	public static final String FFLD_OPLS4 = "OPLS4";
	//default OPLS for 16
	public static String FFLD_OPLS_16 = "";

	//command line names for OPLS 2001 and 2005 forcefields
	public static final String FFLD_2001 = "2001";
	public static final String FFLD_2005  = "2005"; 
	public static final String FFLD_2_1 = "2.1";
	public static final String FFLD_3 = "3";


	/*
	 * Alternative names for the MMFF and OPLS force fields.
	 */
	public static final String FFLD_MMFF94 = "MMFF94"; 
	public static final String FFLD_MMFF94s = "MMFF94s";
	public static final String FFLD_OPLS2001 = "OPLS2001"; 
	public static final String FFLD_OPLS2005 = "OPLS2005";

	/*
	 * Numeric codes for FFLDs used by some command line interfaces
	 */
	private static final String INT_FFLD_MMFFs  = "10";
	private static final String INT_FFLD_OPLS_2001 = "11";
	private static final String INT_FFLD_OPLS_2005  = "14";
	private static final String INT_FFLD_16 = "16";
	
	/*
	 * A map from string values to int values for force fields
	 */
	private static HashMap<String, String> FFLDToInt = new HashMap<String, String>();
	/**
	 * Both spellings of OPLS 2001 map to the same code, and so do both spellings of OPLS 2005.
	 * OPLS2.1, OPLS3, OPLS3e and OPLS4 all share code "16".
	 */
	static
	{
		FFLDToInt.put(FFLD_MMFFs,INT_FFLD_MMFFs);
		FFLDToInt.put(FFLD_OPLS2001,INT_FFLD_OPLS_2001);
		FFLDToInt.put(FFLD_OPLS_2001,INT_FFLD_OPLS_2001);
		FFLDToInt.put(FFLD_OPLS2005,INT_FFLD_OPLS_2005);
		FFLDToInt.put(FFLD_OPLS_2005,INT_FFLD_OPLS_2005);
		FFLDToInt.put(FFLD_OPLS2_1,INT_FFLD_16);
		FFLDToInt.put(FFLD_OPLS3,INT_FFLD_16);
		FFLDToInt.put(FFLD_OPLS3e,INT_FFLD_16);
		FFLDToInt.put(FFLD_OPLS4,INT_FFLD_16);
	}
	
	/**
	 * Force field names that map to ffld number 16.
	 * This list is used along with the function validateFFLD
	 */
	private static final List<String> FFLD_16_NAMES = new ArrayList<>(Arrays.asList(FFLD_OPLS2_1,FFLD_OPLS3,FFLD_OPLS3e,FFLD_OPLS4));
	
	
	/**
	 * Represents the Allowed FFLDs for a node.
	 */
	private static HashMap<FFLDNode, ArrayList<String>> nodeFFLDsMap = new HashMap<>();
	static {
		// Every FFLDNode value has an entry here, so getFFLDs never gets null from this map.
		// getFFLDs hands out these same lists, so any change made to them persists.
		nodeFFLDsMap.put(FFLDNode.EMBRACE_MINIMIZATION, new ArrayList<>(Arrays.asList(FFLD_MM2, FFLD_MM3,
				FFLD_AMBER, FFLD_OPLS, FFLD_AMBER94, FFLD_MMFF, FFLD_MMFFs, FFLD_OPLS_2005)));
		nodeFFLDsMap.put(FFLDNode.IMPREF, new ArrayList<>(Arrays.asList(FFLD_OPLS_2005)));
		nodeFFLDsMap.put(FFLDNode.LIGPREP, new ArrayList<>(Arrays.asList(FFLD_OPLS_2005, FFLD_MMFFs)));
		nodeFFLDsMap.put(FFLDNode.MM_CONFGEN, new ArrayList<>(Arrays.asList(FFLD_MMFF, FFLD_MMFFs, FFLD_OPLS_2005)));
		nodeFFLDsMap.put(FFLDNode.MM_CONF_SEARCH, new ArrayList<>(Arrays.asList(FFLD_MM2, FFLD_MM3,
				FFLD_AMBER, FFLD_OPLS, FFLD_AMBER94, FFLD_MMFF, FFLD_MMFFs, FFLD_OPLS_2005)));
		nodeFFLDsMap.put(FFLDNode.MM_COORD_SCAN, new ArrayList<>(Arrays.asList(FFLD_MM2, FFLD_MM3,
				FFLD_AMBER, FFLD_OPLS, FFLD_AMBER94, FFLD_MMFF, FFLD_MMFFs, FFLD_OPLS_2005)));
		nodeFFLDsMap.put(FFLDNode.MM_MINIMIZATION, new ArrayList<>(Arrays.asList(FFLD_MM2, FFLD_MM3,
				FFLD_AMBER, FFLD_OPLS, FFLD_AMBER94, FFLD_MMFF, FFLD_MMFFs, FFLD_OPLS_2005)));
		nodeFFLDsMap.put(FFLDNode.MM_SPE, new ArrayList<>(Arrays.asList(FFLD_MM2, FFLD_MM3,
				FFLD_AMBER, FFLD_OPLS, FFLD_AMBER94, FFLD_MMFF, FFLD_MMFFs, FFLD_OPLS_2005)));
		nodeFFLDsMap.put(FFLDNode.PREMIN, new ArrayList<>(Arrays.asList(FFLD_MMFFs, FFLD_OPLS_2001, FFLD_OPLS_2005)));
		nodeFFLDsMap.put(FFLDNode.PRIME_ENERGY, new ArrayList<>(Arrays.asList(FFLD_OPLS_2005)));
		nodeFFLDsMap.put(FFLDNode.RRHO_ENTROPY, new ArrayList<>(Arrays.asList(FFLD_MM2, FFLD_MM3,
				FFLD_AMBER, FFLD_OPLS, FFLD_AMBER94, FFLD_OPLS_2005)));
		nodeFFLDsMap.put(FFLDNode.SITEMAP, new ArrayList<>(Arrays.asList(FFLD_OPLS_2005)));
	}
	
	private static boolean hasOPLS3License = false;

	//license feature names for checking opls 3/3e/4 availability
	
	private static final String OPLS_FEATURE = "FFLD_OPLS";
	private static final String OPLS_MAIN_FEATURE = "FFLD_OPLS_MAIN";
	private static final String OPLS_ACADEMIC_FEATURE = "FFLD_ACADEMIC";

	/**
	 * Static blocks run in text order, so FFLDToInt and nodeFFLDsMap are already filled when this
	 * block adds to them. FFLD_OPLS_16 stays an empty string until this block runs.
	 */
	static
	{
		// "16" parses to 16. If the lookup returns an empty name, OPLS3e is used instead.
		FFLD_OPLS_16 = PythonUtils.getFFLDName(Integer.parseInt(INT_FFLD_16));

		if (FFLD_OPLS_16.isEmpty()) {
			//couldn't find a standard default for opls 16, so setting default to opls3e
			logger.warn(String.format("Assigning default(%s) for ffld number %s", FFLD_OPLS3e, INT_FFLD_16));
			FFLD_OPLS_16 = FFLD_OPLS3e;
		}

		//Map the resolved opls 16 name to INT_FFLD_16
		FFLDToInt.put(FFLD_OPLS_16,INT_FFLD_16);

		//Check license for opls 3
		checkOPLSLicense();
		
	}

	/**
	 * Checks for opls 3/3e/4 license. The license features FFLD_OPLS_MAIN, FFLD_OPLS and
	 * FFLD_ACADEMIC are checked in that order and it is recorded whether one of them exists.
	 */
	private static void checkOPLSLicense()
	{
		
		//Check for OPLS_MAIN_FEATURE
		logger.info("Checking for "+OPLS_MAIN_FEATURE+" license...");
		//Check for opls 3/3e and set the defaults accordingly
		hasOPLS3License = MAEFileUtils.checkLicense(OPLS_MAIN_FEATURE, logger);
		// The checks stop at the first feature found.
		if(hasOPLS3License)
		{
			logger.info(OPLS_MAIN_FEATURE+" license exist.");
			return;
		}
		
		//Check for OPLS_FEATURE
		logger.info("Checking for "+OPLS_FEATURE+" license...");
		hasOPLS3License = MAEFileUtils.checkLicense(OPLS_FEATURE, logger);
		if(hasOPLS3License)
		{
			logger.info(OPLS_FEATURE+" license exist.");
			return;
		}
		
		//Check for OPLS_ACADEMIC_FEATURE
		logger.info("Checking for "+OPLS_ACADEMIC_FEATURE+" license...");
		hasOPLS3License = MAEFileUtils.checkLicense(OPLS_ACADEMIC_FEATURE, logger);
		if(hasOPLS3License)
		{
			logger.info(OPLS_ACADEMIC_FEATURE+" license exist.");
			return;
		}
		
		//OPLS 3/3e/4 and 2.1 are not allowed if OPLS_FEATURE or OPLS_MAIN_FEATURE or OPLS_ACADEMIC_FEATURE do not exist.
		if(!hasOPLS3License) {
			logger.info(String.format("License feature %s or %s or %s does not exist",  OPLS_MAIN_FEATURE, OPLS_FEATURE,OPLS_ACADEMIC_FEATURE));
		}
	}
	
	/**
	 * Returns the default FFLD for any node. It is the opls 16 force field if its license is available,
	 * otherwise OPLS_2005.
	 * @return the default FFLD
	 */
	public static String getDefault() {
		// With the license this is the resolved opls 16 name, for example OPLS3e. Without it the
		// result is OPLS_2005.
		return (hasOPLS3License ? FFLD_OPLS_16 : FFLD_OPLS_2005);
	}
	/**
	 * Returns the default ffld for a specific node. RRHO_ENTROPY always uses
	 * OPLS_2005, the other nodes use the general default.
	 * 
	 * @param node the node to get the default FFLD for
	 * @return the default force-field for the node
	 */
	public static String getDefault(FFLDNode node) {
		// special case for RRHO_ENTROPY which always uses OPLS_2005
		if (node == FFLDNode.RRHO_ENTROPY) {
			return FFLD_OPLS_2005;
		}
		return getDefault();
	}
	/**
	 * Returns the allowed list of FFLDs depending on if OPLS 3/3e exists.
	 * 
	 * @param node the node to get the allowed FFLDs for
	 * @return list of string representing the force-fields
	 */
	public static ArrayList<String> getFFLDs(FFLDNode node) {
		ArrayList<String> allowedFFLDs = nodeFFLDsMap.get(node);
		// RRHO_ENTROPY never gets the opls 16 force field added, even when the license exists.
		if(node == FFLDNode.RRHO_ENTROPY) {
			return allowedFFLDs;
		}
		else if(hasOPLS3License && !allowedFFLDs.contains(FFLD_OPLS_16)) {
			// The list being added to is the one stored in nodeFFLDsMap, so the entry stays for
			// later calls. The contains check keeps it from being added twice.
			allowedFFLDs.add(FFLD_OPLS_16);
		}
		return allowedFFLDs;
	}
	
	/**
	 * Get the forcefield value to be sent to the command line based on the force field name and ffldnode.
	 * Based on the enumerated FFLDnode, this function will return the opls 2001, opls 2005, opls 2.1, opls 3,
	 * or other types of force fields.
	 * @param node the node the value is meant for
	 * @param ffld the force field name
	 * @return the force field value for the command line
	 */
	public static String getFFLDValueForCommandline(FFLDNode node,String ffld) {
		String convertedValue = ffld;
		switch (node) {
			case IMPREF:
				//Translating the name to the version number used on the IMPREF command line
				if (ffld.equals(FFLD_OPLS_2005)) {
					convertedValue = FFLD_2005;
					break;
				}
				// OPLS2.1 is tested before the opls 16 name. If the resolved name is OPLS2.1, the
				// result is "2.1", not "3".
				if (ffld.equals(FFLD_OPLS2_1)) {
					convertedValue = FFLD_2_1;
					break;
				}
				//If selected force field is OPLS3 or the opls 16 force field, we are using '3'
				if (ffld.equals(FFLD_OPLS3) || ffld.equals(FFLD_OPLS_16)) {
					convertedValue = FFLD_3;
					break;
				}
				// Any other name, for example MMFFs, is passed on unchanged.
				break;
			case LIGPREP:
			case PREMIN:
				//Using int value for LIGPREP and Premin
				convertedValue=FFLDToInt.get(ffld);
				break;
			default:
				convertedValue = ffld;
		}
		return convertedValue;
	}


	/**
	 * Validate the force field that is passed in and return either the force field that is passed in,
	 * the opls16 default, OPLS_2005 for the older opls 2005 names, or the general default
	 * if the force field is not allowed
	 * @param ffld -- forcefield to be validated.
	 * @param allowedFFLDs -- the force fields that this node allows the user to select
	 * @return ffld - the forcefield value.
	 */
	public static String validateFFLD(String ffld,List<String> allowedFFLDs) {
		// ffld must not be null. The old 2005 names ("OPLS-AA-2005", "2005", "OPLS2005") become
		// OPLS_2005 without the allowed-list check, so OPLS_2005 is returned even when
		// allowedFFLDs lacks it.
		String newffld = ffld;
		
		//If the forcefield is an older opls2005 name, we are restoring to opls2005 instead of setting to the opls16 default value.
		if(ffld.equals(FFLD_OPLS_AA_2005) || ffld.equals(FFLD_2005) || ffld.equals(FFLD_OPLS2005)) {
			newffld = FFLD_OPLS_2005;
		}
		else {
			//Replace an opls16 force field (2.1, 3, 3e or 4) with the default opls16 ffld
			if(FFLD_16_NAMES.contains(ffld)) {
				// For example, "OPLS3" becomes the resolved opls 16 name. If that name is not in
				// allowedFFLDs, the general default is used instead.
				newffld = FFLD_OPLS_16;
			}
			if (!allowedFFLDs.contains(newffld)) {
				newffld = getDefault();
			}
		}
		return newffld;
	}


	/**
	 * Used for doing a simple lookup of forcefields to return the correct set of
	 * forcefields to be used depending on the node type
	 */
	public static enum FFLDNode {
		EMBRACE_MINIMIZATION, IMPREF, LIGPREP, MM_CONFGEN, MM_CONF_SEARCH, MM_COORD_SCAN, MM_MINIMIZATION, MM_SPE,
		PREMIN, PRIME_ENERGY, RRHO_ENTROPY, SITEMAP
	};
}
