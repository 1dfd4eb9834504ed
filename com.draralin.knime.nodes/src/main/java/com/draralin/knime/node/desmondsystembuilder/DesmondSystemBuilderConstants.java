/*
 * Holds default job-settings text for the system-builder node, kept as one Java string.
 */
package com.draralin.knime.node.desmondsystembuilder;

/**
 *   General Constants used in this node.
 *   
 *
 */
public class DesmondSystemBuilderConstants {
	
	/**
	 * Three brace-delimited blocks follow in order: task, build_geometry with nested
	 * add_counterion and box blocks, then assign_forcefield; every line ends in a newline.
	 */
	public static String DEFAULT_MSJ="task {\n" + 
										"  task = \"desmond:auto\"\n" + 
										"}\n" + 
										"\n" + 
										"build_geometry {\n" + 
										"  add_counterion = {\n" + 
										"     ion = Cl\n" + 
										"     number = neutralize_system\n" + 
										"  }\n" + 
										"  box = {\n" + 
										"     shape = orthorhombic\n" + 
										"     size = [10.0 10.0 10.0 ]\n" + 
										"     size_type = buffer\n" + 
										"  }\n" + 
										"  rezero_system = false\n" + 
										"  solvent = SPC\n" + 
										"}\n" + 
										"\n" + 
										"assign_forcefield {\n" +
										"  forcefield = OPLS3 \n" + 
										"}\n";
	

}
