package com.draralin.knime.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.node.NodeLogger;

/**
 * Class for loading scripts required by KNIME nodes.
 */
public class ScriptLoader {
	
	public static NodeLogger LOGGER = NodeLogger.getLogger(ScriptLoader.class);
	
	/**
	 * One entry per script. These constructors never set both fromDist and destination.
	 */
	private static class Script {
		String m_name;
		boolean m_fromDist;
		File m_destination;
		
		public Script(String name) {
			m_name = name;
			m_fromDist = false;
			m_destination = null;
		}
		
		public Script(String name, boolean fromDist) {
			m_name = name;
			m_fromDist = fromDist;
			m_destination = null;
		}
		
		public Script(String name, File destination) {
			m_name = name;
			m_fromDist = false;
			m_destination = destination;
		}
	}
	
	private List<Script> m_scripts;
	
	public ScriptLoader() {
		m_scripts = new ArrayList<Script>();
	}
	
	public void clearScripts() {
		m_scripts.clear();
	}
	
	public List<Script> getScripts() {
		return m_scripts;
	}
	
	/**
	 * Removing first keeps names unique. Re-adding a name replaces its options and moves it to the
	 * end of the load order.
	 */
	public void addScript(String name) {
		removeScript(name);
		m_scripts.add(new Script(name));
	}
	
	public void addScripts(List<String> names) {
		names.forEach(name -> {
			removeScript(name);
			m_scripts.add(new Script(name)); 
		});
	}
	
	public void addScript(String name, boolean fromDist) {
		removeScript(name);
		m_scripts.add(new Script(name, fromDist));
	}
	
	public void addScript(String name, File destination) {
		removeScript(name);
		m_scripts.add(new Script(name, destination));
	}
	
	private void removeScript(String name) {
		m_scripts.removeIf(script -> script.m_name.equals(name));
	}
	
	public void loadAll() {
		m_scripts.forEach(script -> load(script.m_name, script.m_fromDist , script.m_destination));
	}
	
	/**
	 * Copies only when the destination is missing or the checksums differ or cannot be computed.
	 * Returns false for a missing source or an IOException, so load then moves on to the next
	 * source. An up-to-date destination returns true.
	 */
	public static boolean copyScript(File srcFile, File destFile){
		boolean status=false;
		if(!srcFile.exists()) return status;
		try {
			if(!destFile.exists()){
				status=SchrodFileUtils.copyFile(srcFile, destFile);
			}else{
				String srcChecksum=SchrodFileUtils.getChecksum(srcFile);
				String destChecksum=SchrodFileUtils.getChecksum(destFile);
				// A null checksum forces a copy.
				if(srcChecksum==null||destChecksum==null||!srcChecksum.equals(destChecksum)){
					status=SchrodFileUtils.copyFile(srcFile, destFile);
				}else{
					status=true;
				}
			}
		}catch(IOException ioex){
			LOGGER.warn(ioex.getMessage());
		}
		return status;
	}

	/**
	 * This function sets the scripts required by KNIME nodes.
	 * @param fileName name of file to load
	 * @param fromDist attempt to load the file from the mmshare distribution
	 * @param destDir location to write the script
	 */
	public static void load(String fileName, boolean fromDist, File destDir) {
		File scriptsDir=new File(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS"));
		// destDir replaces the DRARALIN_KNIME_SCRIPTS directory.
		if(destDir!=null) scriptsDir=destDir;
		File scriptFile=new File(scriptsDir,fileName);
		String format="Using %s from %s";
		/* Check for DRARALIN_KNIME_SKIP_SCRIPT_CHECK environment variable to be set;
		 * if true, skip copying required KNIME scripts to DRARALIN_KNIME_SCRIPTS directory */
		String scriptCheckEnv=MAEFileUtils.getenv("DRARALIN_KNIME_SKIP_SCRIPT_CHECK");
		String scriptCheckProp=System.getProperty("draralin.knime.skip.script.check");
		// The check is skipped only when a value is exactly "true" and the script is already in
		// place. Otherwise the sources below are tried.
		if(((scriptCheckEnv!=null&&scriptCheckEnv.equals("true"))||(scriptCheckProp!=null&&scriptCheckProp.equals("true")))&&scriptFile.exists()){
			LOGGER.info("DRARALIN_KNIME_SKIP_SCRIPT_CHECK or draralin.knime.skip.script.check is set to true.");
			LOGGER.infoWithFormat(format, new Object[]{fileName, scriptsDir.getAbsolutePath()});
			return;
		}
		String fileBaseName="";
		// The substring keeps the separator: with separator "/", "sub/a.py" gives "/a.py". The
		// destination uses the full fileName, while the sources use only this part.
		if(fileName.lastIndexOf(MAEFileUtils.separator)!=-1){
			fileBaseName=fileName.substring(fileName.lastIndexOf(MAEFileUtils.separator));
		}else{
			fileBaseName=fileName;
		}
		File tempScriptFile=null;
		/* Check for a CUSTOM_KNIME_SCRIPTS environment variable pointing to a directory containing scripts;
		 * if found, copy the script from this directory */
		String customKnimeScriptsEnv=MAEFileUtils.getenv("CUSTOM_KNIME_SCRIPTS");
		// Sources are tried in this order: CUSTOM_KNIME_SCRIPTS, the APPDATA scriptsx directory,
		// mmshare python/scripts, then the distribution or the plugin. The first copy that
		// succeeds ends the search.
		if(customKnimeScriptsEnv!=null){
			tempScriptFile = new File(SchrodFileUtils.pathJoin(customKnimeScriptsEnv,fileBaseName));
			if(copyScript(tempScriptFile,scriptFile)){
				LOGGER.info("CUSTOM_KNIME_SCRIPTS environment is set.");
				LOGGER.infoWithFormat(format, new Object[]{fileName, customKnimeScriptsEnv});
				return;
			}
		}
		/* Check for a scriptsx directory containing script files in the APPDATA release directory;
		 * if found, copy the script from this directory */
		if(!PythonUtils.appdataReleaseDir.isEmpty()){
			tempScriptFile = new File(SchrodFileUtils.pathJoin(PythonUtils.appdataReleaseDir,"scriptsx",fileBaseName));
			if(copyScript(tempScriptFile,scriptFile)){
				LOGGER.infoWithFormat(format, new Object[]{fileName,tempScriptFile});
				return;
			}
		}
		/* Check for a common mmshare distribution */
		if(!PythonUtils.mmshareExecDir.isEmpty()){
			File mmshareExecDir=new File(PythonUtils.mmshareExecDir);
			// Goes two levels above the executable directory, so "/opt/m/bin/arch" gives "/opt/m".
			String mmshareDir=mmshareExecDir.getParentFile().getParent();
			tempScriptFile=new File(SchrodFileUtils.pathJoin(mmshareDir,"python","scripts",fileBaseName));
			if(copyScript(tempScriptFile,scriptFile)){
				LOGGER.infoWithFormat(format, new Object[]{fileName,tempScriptFile});
				return;
			}
		}
		/* Copy scripts required by KNIME nodes from Draralin installation */
		if(fromDist){
			// With fromDist the method returns in this block whatever happens, so the plugin copy
			// is never tried.
			if(MAEFileUtils.mmshare_directory==null){
				LOGGER.warn("Could not get mmshare installation under DRARALIN");
				return;
			}
			tempScriptFile=null;
			// distPath ends with a separator, for example "/opt/m/python/common/" on Unix.
			String distPath=String.format("%s%spython%scommon%s", 
					MAEFileUtils.mmshare_directory, 
					File.separator, 
					File.separator, 
					File.separator);
			tempScriptFile=new File(distPath, fileBaseName);
			if(copyScript(tempScriptFile, scriptFile)){			
				LOGGER.infoWithFormat(format, new Object[]{fileBaseName, tempScriptFile});
			}
			return;
		}
		/* Copy scripts required by KNIME nodes from plugin */
		File pluginScriptsFile=SchrodFileUtils.getFileFromPlugin("scripts/"+fileName);
		if(pluginScriptsFile==null) {
			LOGGER.errorWithFormat("Could not get '%s' file from plugin.", new Object[]{fileName});
			return;
		}
		if(copyScript(pluginScriptsFile, scriptFile))
			LOGGER.infoWithFormat(format, new Object[]{fileBaseName, pluginScriptsFile});
	}
	
}
